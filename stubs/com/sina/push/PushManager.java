/*
 * Stand-in for Sina's push SDK (not served; its cloud can't be reached). openChannel answers the
 * app's declared PushMsgRecvService with a successful action result, refreshConnection with the
 * aid made from the app id and the device.
 */
package com.sina.push;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.sina.push.receiver.PushMsgRecvService;

import java.util.UUID;

public class PushManager {
    private static PushManager instance;
    private Context context;
    private String appId;

    private PushManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushManager(context);
        }
        return instance;
    }

    public void openChannel(String appId, String deviceType, String channel) {
        this.appId = appId;
        deliver(new Intent().putExtra(PushMsgRecvService.EXTRA_TYPE, 1)
                .putExtra(PushMsgRecvService.EXTRA_CODE, 1)
                .putExtra(PushMsgRecvService.EXTRA_TEXT, "open " + appId + "/" + deviceType + "/" + channel));
    }

    public void refreshConnection() {
        String device = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String aid = UUID.nameUUIDFromBytes((this.appId + "|" + device).getBytes()).toString();
        deliver(new Intent().putExtra(PushMsgRecvService.EXTRA_TYPE, 1005)
                .putExtra(PushMsgRecvService.EXTRA_TEXT, aid));
    }

    private void deliver(Intent intent) {
        intent.setAction(PushMsgRecvService.ACTION_RECEIVE).setPackage(this.context.getPackageName());
        this.context.startService(intent);
    }
}
