/*
 * Column names for the single-idea table, used to build its queries; each idea row links to a
 * project through local_project_id and to a parent idea through local_parent_id.
 */
package com.tallanix.idea.database.tables;

public class SINGLE_IDEA_TABLE {
    public static final String TABLE_NAME = "SINGLE_IDEA";
    public static final String ID = "idea_id";
    public static final String LOCAL_PROJECT_ID = "local_project_id";
    public static final String PROJECT_UPDATE_ID = "project_update_id";
    /**
     * DataModel stores -1 here for cards whose pre_pointer equals their article id.
     */
    public static final String LOCAL_PARENT_ID = "local_parent_id";
    public static final String NAME = "name";
    public static final String CONTENT = "content";
    public static final String TYPE = "type";
    public static final String VERSION = "version";
    public static final String STATUS = "status";
    public static final String CREATE_DATE = "create_date";
    public static final String UPDATE_DATE = "update_date";
}
