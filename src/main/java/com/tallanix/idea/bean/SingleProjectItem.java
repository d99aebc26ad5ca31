/*
 * Serializable record of one project; version 0 matches the SINGLE_PROJECT column default, and
 * status starts as IDeaStatus.NEW.
 */
package com.tallanix.idea.bean;

import java.io.Serializable;

public class SingleProjectItem implements Serializable {
    private static final long serialVersionUID = -4127650547600464832L;

    public long projectId;
    public String pid;
    public String projectName;
    public String createDate;
    public String updateDate;
    public String brief;
    public int version = 0;
    public int status = IDeaStatus.NEW;
    public boolean isPinned = false;
}
