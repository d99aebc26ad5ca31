/*
 * Plain holder for payment request fields, each one a string, timestamp included.
 */
package com.tallanix.idea.bean;

public class PayItem {
    public String prepayid;
    public String appid;
    public String partnerid;
    public String packageValue;
    public String timestamp;
    public String noncestr;
    public String sign;
    public String orderid;
}
