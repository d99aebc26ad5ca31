/*
 * Holds a project's current fields next to their old-prefixed counterparts, with one create and
 * one update date.
 */
package com.tallanix.idea.bean;

public class ConflictItem {
    public long projectId;
    public long oldProjectId;

    public String pid;
    public String oldPid;

    public String projectName;
    public String oldProjectName;

    public int version;
    public int oldVersion;

    public int status;
    public int oldStatus;

    public String createDate;
    public String updateDate;
}
