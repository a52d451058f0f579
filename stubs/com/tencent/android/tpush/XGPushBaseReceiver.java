/*
 * Stand-in for Tencent's Xinge push SDK (not served; its cloud can't be reached). Dispatches the
 * stand-in's broadcasts to the app's callbacks: a register result (FEEDBACK) and a text message
 * with its content and custom content (PUSH_MESSAGE).
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_CODE = "errorCode";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    public static final String TYPE_REGISTER = "register";

    @Override
    public void onReceive(Context context, Intent intent) {
        // This stub dispatches only register feedback and text messages, so the other abstract
        // callbacks are never called here, whereas the SDK's receiver also reports clicks, tag
        // changes, unregistering and shown notifications.
        if (ACTION_FEEDBACK.equals(intent.getAction())
                && TYPE_REGISTER.equals(intent.getStringExtra(EXTRA_TYPE))) {
            onRegisterResult(context, intent.getIntExtra(EXTRA_CODE, -1),
                    new XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN)));
        } else if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(EXTRA_CONTENT),
                    intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);
}
