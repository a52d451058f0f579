/*
 * Stand-in for Baidu's push SDK settings (not served): records the debug mode it was given.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {
    public static boolean debugMode;

    public static void enableDebugMode(Context context, boolean debugMode) {
        PushSettings.debugMode = debugMode;
    }
}
