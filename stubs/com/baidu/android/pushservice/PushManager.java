/*
 * Stand-in for Baidu's push SDK (not served; its cloud can't be reached). It records what it was
 * started with, so that the app's code runs; no Baidu receiver is in the project.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    public static int loginType;
    public static String apiKey;

    public static void startWork(Context context, int loginType, String apiKey) {
        PushManager.loginType = loginType;
        PushManager.apiKey = apiKey;
    }
}
