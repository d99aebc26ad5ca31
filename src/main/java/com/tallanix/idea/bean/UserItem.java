/*
 * Plain holder for a user's profile strings and membership flag.
 */
package com.tallanix.idea.bean;

public class UserItem {
    public String userName;
    public String phone;
    public String avatar;
    public String signature;
    public String endDate;

    public boolean isMember;
}
