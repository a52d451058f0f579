/*
 * Stand-in for Tencent's Xinge push SDK (not served; its cloud can't be reached). registerPush
 * makes a token from the access id and the device and delivers the register result to the app's
 * declared XGPushBaseReceiver as a broadcast; without an access id and key it delivers a failure.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.UUID;

public class XGPushManager {

    public static void registerPush(Context context) {
        long accessId = XGPushConfig.getAccessId(context);
        String accessKey = XGPushConfig.getAccessKey(context);
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(context.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, XGPushBaseReceiver.TYPE_REGISTER);
        if (accessId == 0 || accessKey == null) {
            intent.putExtra(XGPushBaseReceiver.EXTRA_CODE, -1);
        } else {
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String token = UUID.nameUUIDFromBytes((accessId + "|" + device).getBytes()).toString().replace("-", "");
            intent.putExtra(XGPushBaseReceiver.EXTRA_CODE, 0).putExtra(XGPushBaseReceiver.EXTRA_TOKEN, token);
        }
        context.sendBroadcast(intent);
    }
}
