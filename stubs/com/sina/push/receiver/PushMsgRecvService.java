/*
 * Stand-in for Sina's push SDK (not served; its cloud can't be reached). The app's subclass is
 * started with an intent that carries one event: type 1 an ActionResult (onActionResult), type
 * 1005 an aid, type 1002 a PushDataPacket, anything else its text (onPush).
 */
package com.sina.push.receiver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sina.push.model.ActionResult;
import com.sina.push.receiver.event.IEvent;
import com.sina.push.response.PushDataPacket;

public abstract class PushMsgRecvService extends Service {
    public static final String ACTION_RECEIVE = "com.sina.push.action.RECEIVE";
    public static final String EXTRA_TYPE = "event_type";
    public static final String EXTRA_CODE = "result_code";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_APPID = "appid";
    public static final String EXTRA_MSGID = "msgid";
    public static final String EXTRA_JSON = "src_json";

    public abstract void onActionResult(IEvent<?> event);

    public abstract void onPush(IEvent<?> event);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_TYPE)) {
            final int type = intent.getIntExtra(EXTRA_TYPE, 0);
            String text = intent.getStringExtra(EXTRA_TEXT);
            final Object payload = type == 1 ? new ActionResult(intent.getIntExtra(EXTRA_CODE, 0), text)
                    : type == 1002 ? new PushDataPacket(intent.getStringExtra(EXTRA_APPID),
                            intent.getStringExtra(EXTRA_MSGID), intent.getStringExtra(EXTRA_JSON))
                    : text;
            IEvent<Object> event = new IEvent<Object>() {
                public int getType() {
                    return type;
                }

                public Object getPayload() {
                    return payload;
                }
            };
            if (type == 1) {
                onActionResult(event);
            } else {
                onPush(event);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
