/*
 * Plain holder for one meeting's ids, name, admin, start and end strings, and two access flags.
 */
package com.tallanix.idea.bean;

public class MeetingItem {
    public String conference_id;
    public String conference_name;
    public String admin_id;
    public String start_at;
    public String end_at;
    public boolean isOpen;
    public boolean canEnter;
    public String shortConference;
}
