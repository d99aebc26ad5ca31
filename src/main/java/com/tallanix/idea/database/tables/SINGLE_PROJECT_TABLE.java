/*
 * Column names for the single-project table, which holds each project's id, name, update id,
 * version, status, and create and update times.
 */
package com.tallanix.idea.database.tables;

public class SINGLE_PROJECT_TABLE {
    public static final String TABLE_NAME = "SINGLE_PROJECT";
    public static final String PROJECT_ID = "project_id";
    public static final String PROJECT_NAME = "project_name";
    public static final String PROJECT_UPDATE_ID = "project_update_id";
    public static final String VERSION = "version";
    public static final String STATUS = "status";
    public static final String CREATE_DATE = "create_date";
    public static final String UPDATE_DATE = "update_date";
}
