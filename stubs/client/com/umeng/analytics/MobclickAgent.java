// Stand-in for Umeng analytics: the served jar fails the bytecode verifier under Robolectric.
// It records nothing the app can see.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onEvent(Context context, String eventId) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
