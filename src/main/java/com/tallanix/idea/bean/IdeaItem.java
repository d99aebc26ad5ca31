/*
 * Serializable record of one idea whose defaults match the SINGLE_IDEA column defaults: local ids
 * -1, status NEW, version 0.
 */
package com.tallanix.idea.bean;

import java.io.Serializable;

public class IdeaItem implements Serializable{
    public long localParentId = -1;
    public long localProjectId = -1;

    public interface IdeaType {
        int LOCAL_IMAGE = 1;
        int TEXT = 2;
        int REMOTE_IMAGE = 3;
    }

    public long id;
    public String projectId;
    public String createDate;
    public String updateDate;
    public String content;
    /**
     * Takes an IdeaType value.
     */
    public int type;
    public int status = IDeaStatus.NEW;
    public int version = 0;
    public float alpha = 1.0f;
    public boolean isChecked = false;
    public boolean isPinned = false;

    private static final long serialVersionUID = -2061370544600464432L;
}
