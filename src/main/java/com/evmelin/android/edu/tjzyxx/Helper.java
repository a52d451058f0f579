package com.evmelin.android.edu.tjzyxx;

import android.content.Context;
import android.content.Intent;

public class Helper {
    public static final String APP_EVENT_ACTION = "com.evmelin.android.edu.tjzyxx.APP_EVENT";
    public static final String APP_EVENT_NAME = "event";
    public static final String APP_EVENT_ARGS = "args";

    /**
     * Hands an event to the app's UI as a broadcast that only this app receives.
     */
    public static void emitAppEvent(Context context, String event, String... args) {
        // Receivers get the arguments as a String[] extra through getStringArrayExtra. Passing no
        // arguments sends an empty array.
        Intent intent = new Intent(APP_EVENT_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(APP_EVENT_NAME, event);
        intent.putExtra(APP_EVENT_ARGS, args);
        context.sendBroadcast(intent);
    }
}
