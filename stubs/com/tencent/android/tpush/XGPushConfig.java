/*
 * Stand-in for Tencent's Xinge push SDK (not served; its cloud can't be reached): keeps the
 * settings that registerPush reads.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    private static final String STORE = "XG_PUSH_CONFIG";

    public static void enableDebug(Context context, boolean debug) {
        store(context).edit().putBoolean("debug", debug).commit();
    }

    public static void setAccessId(Context context, long accessId) {
        store(context).edit().putLong("accessId", accessId).commit();
    }

    public static void setAccessKey(Context context, String accessKey) {
        store(context).edit().putString("accessKey", accessKey).commit();
    }

    static long getAccessId(Context context) {
        return store(context).getLong("accessId", 0);
    }

    static String getAccessKey(Context context) {
        return store(context).getString("accessKey", null);
    }

    private static android.content.SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
}
