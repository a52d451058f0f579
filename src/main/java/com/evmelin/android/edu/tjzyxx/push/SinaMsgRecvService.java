/*
 * Receives events from a push SDK through its receiver-service base class and logs them.
 * onActionResult logs the payload of type-1 events as an ActionResult. onPush switches on the
 * event type and logs a string payload, a PushDataPacket's fields, or anything else as unknown.
 * The broadcast helper tags a bundle with this engine's id and passes it to Push.notifyService.
 */
package com.evmelin.android.edu.tjzyxx.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.sina.push.model.ActionResult;
import com.sina.push.receiver.PushMsgRecvService;
import com.sina.push.receiver.event.IEvent;
import com.sina.push.response.PushDataPacket;

public class SinaMsgRecvService extends PushMsgRecvService {
	private final String LOG_TAG = Push.APP_LOG_TAG;
	private String messageService;

	@Override
	public void onActionResult(IEvent<?> event) {
		// The payload is cast to ActionResult only for type 1, and the cast value is only logged.
		if (event.getType() == 1) {
			ActionResult result = (ActionResult) event
					.getPayload();
			Log.d(LOG_TAG, "onBind:" + result);
			if (result.getResultCode() == 1) {
			}
		}
	}

	@Override
	public void onPush(IEvent<?> event) {
		try {
			int type = event.getType();

			switch (type) {
			case 1005: {
				// Each known type casts its payload to a different class.
				String aid = (String) event.getPayload();
				Log.d(LOG_TAG, "onAid: " + aid);
			}
				break;

			case 1002: {
				PushDataPacket payload = (PushDataPacket) event
						.getPayload();
				Log.d(LOG_TAG, "onMessage: [appid=" + payload.getAppID()
						+ ",msgID=" + payload.getMsgID() + ",srcJson="
						+ payload.getSrcJson());
			}
				break;

			default:
				Log.d(LOG_TAG,
						"onPush: Got unkown type=" + type + " payload="
								+ event.getPayload());
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void broadcast(Context context, String key, String value) {
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		bundle.putString(Push.BUNDLE_FROM_PUSH_ENG_KEY, Push.APP_PUSH_ENG_SINA);
		Push.notifyService(context.getApplicationContext(), bundle);
	}
}
