/*
 * Local fallback started by Push.registerEngine when no started engine has a stored UID. Starting
 * it broadcasts an empty UID tagged with the self engine code.
 */
package com.evmelin.android.edu.tjzyxx.push;

import android.content.Context;
import android.os.Bundle;

public class MeMsgRecvService {
    private final String LOG_TAG = Push.APP_LOG_TAG;

    public void startWork(Context context) {
        this.broadcast(context, Push.BUNDLE_FROM_PUSH_UID_KEY, "");
    }

    public void onTextMessage(Context context) {
    }

    /**
     * Each broadcast carries one key/value mark plus the engine code, sent through the application
     * context.
     */
    private void broadcast(Context context, String keyMark, String valueMark) {
        Bundle bundle = new Bundle();
        bundle.putString(keyMark, valueMark);
        bundle.putString(Push.BUNDLE_FROM_PUSH_ENG_KEY, Push.APP_PUSH_ENG_SELF);
        Push.notifyService(context.getApplicationContext(), bundle);
    }
}
