/*
 * Plain holder for one chat message; messageType takes a MessageType value telling whether this
 * user or another sent it.
 */
package com.tallanix.idea.bean;

public class MessageItem {
    public interface MessageType {
        int MESSAGE_FROM_ME = 0;
        int MESSAGE_FROM_OTHER = 1;
    }

    public String recordId;
    public String sender;
    public String userId;
    public String avatar;
    public String content;
    public String date;
    public boolean isImage;
    public int messageType;
    public boolean voted;
}
