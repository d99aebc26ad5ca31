/*
 * Shared values: base URLs for the web, conference socket and pay servers and for the bucket, SDK
 * app ids, a permission request code, launch-source codes, Intent extra keys for the meeting,
 * mind-map and tidy-up screens, and the database file names and schema version that
 * BaseDatabaseHelper reads.
 */
package com.tallanix.idea.common;

public class Constants {
    public static final String SERVER_URL = "http://www.idea-server.example:8081/idea_web/mb";
    public static final String WSSOCKET_SERVER_URL = "ws://www.idea-server.example:8081/idea_web/conference_server";    // conference socket
    public static final String SERVER_PAY_URL = "http://www.idea-server.example:8081/idea_pay/mb";    // pay server
    public static final String DEBUG_SERVER_URL = "http://www.idea-server.example:8081/idea_web/mb";

    public static final String BUCKET_URL = "http://bucket.idea-server.example/";

    public static final String SPEECH_APP_ID = "YOUR_SPEECH_APP_ID";

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static final int PERMISSION_REQUEST_FILE = 0x1001;

    public static final int LAUNCH_FROM_RECORD_LIST = 0;
    public static final int LAUNCH_FROM_PROJECT_LIST = 1;

    public static final String MEETING_CREATE_EXTRA = "NMI_MEETING_CREATE_EXTRA";
    public static final String MEETING_ID_EXTRA = "NMI_MEETING_ID_EXTRA";
    public static final String MEETING_NAME_EXTRA = "NMI_MEETING_NAME_EXTRA";
    public static final String MEETING_PASSWORD_EXTRA = "NMI_MEETING_PASSWORD_EXTRA";
    public static final String MEETING_IS_MANAGER_EXTRA = "NMI_MEETING_IS_MANAGER_EXTRA";
    public static final String MEETING_DATE_EXTRA = "NMI_MEETING_DATE_EXTRA";
    public static final String MEETING_SHORT_EXTRA = "NMI_MEETING_SHORT_EXTRA";

    public static final String MINDMAP_LAUNCH_EXTRA = "NMI_MINDMAP_LAUNCH_EXTRA";
    public static final String MINDMAP_LAUNCH_EXTRA_DATE = "NMI_MINDMAP_LAUNCH_EXTRA_DATE";
    public static final String MINDMAP_LAUNCH_EXTRA_IS_MEETING = "MINDMAP_LAUNCH_EXTRA_IS_MEETING";
    public static final String MINDMAP_LAUNCH_EXTRA_NAME = "NMI_MINDMAP_LAUNCH_EXTRA_NAME";
    public static final String LEVEL_IS_PRO_EXTRA = "NMI_LEVEL_IS_PRO_EXTRA";

    public static final String TIDY_UP_LAUNCH = "NMI_TIDY_UP_LAUNCH";
    public static final String TIDY_UP_LAUNCH_EXTRA = "NMI_TIDY_UP_LAUNCH_EXTRA";

    /**
     * BaseDatabaseHelper's two-argument constructor uses this, and its updateDatabase only alters
     * tables when the new version is 2, so any other value needs its own upgrade branch there.
     */
    public static final int DB_VERSION = 2;
    /**
     * Unlike DB_DEFAULT_NAME this is not final and can be reassigned at run time, while
     * DB_DEFAULT_NAME keeps the starting name.
     */
    public static String DB_NAME = "lm_idea.db";
    public static final String DB_DEFAULT_NAME = "lm_idea.db";
}
