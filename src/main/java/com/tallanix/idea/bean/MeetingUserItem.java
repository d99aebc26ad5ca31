/*
 * Plain holder for one meeting participant's id, avatar, name and admin flag.
 */
package com.tallanix.idea.bean;

public class MeetingUserItem {
    public String user_id;
    public String user_avatar;
    public String user_conf_name;
    public boolean isAdmin;
}
