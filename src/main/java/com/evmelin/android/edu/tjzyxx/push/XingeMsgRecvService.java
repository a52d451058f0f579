/*
 * Adapts a push SDK's broadcast receiver so that its results are forwarded as bundles to
 * Push.notifyService, with every bundle tagged with this engine's id. A successful registration
 * forwards the token under the UID key, which PushService handles by binding and registering with
 * the engine name prefixed. Every text message is forwarded under the message key; its custom
 * content is only parsed and logged. Click, tag, unregister and shown callbacks are left empty.
 */
package com.evmelin.android.edu.tjzyxx.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class XingeMsgRecvService extends XGPushBaseReceiver {
	private final String LOG_TAG = Push.APP_LOG_TAG;
	private String messageService;

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		// A missing context or result is ignored, because the token and the application context
		// both come from them.
		if (context == null || message == null) {
			return;
		}

		String msg = "";
		// Only error code 0 forwards the token; any other code is only logged.
		if (errorCode == 0) {
			msg = message.getToken();
			Log.d(LOG_TAG, "onBind(XG PUSH): Success " + msg);
			broadcast(context, Push.BUNDLE_FROM_PUSH_UID_KEY, msg);
		} else {
			msg = "onBind(XG PUSH): Fail";
			Log.d(LOG_TAG, msg);
		}
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		Log.d(LOG_TAG, "onTextMessage: " + message.toString());

		String customContent = message.getCustomContent();
		// Custom content is optional; a JSON parse failure is printed and does not stop the
		// forward below.
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				if (!obj.isNull("key")) {
					String value = obj.getString("key");
					Log.d(LOG_TAG, "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The content is forwarded as-is; PushService expects a guid and target app joined by its
		// separator and logs any other form as illegal.
		broadcast(context, Push.BUNDLE_FROM_PUSH_MSG_KEY, message.getContent());
	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {

	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult notifiShowedRlt) {

	}

	/**
	 * The engine id is added next to the key, so the receiving side knows which engine produced
	 * the value.
	 */
	private void broadcast(Context context, String key, String value) {
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		bundle.putString(Push.BUNDLE_FROM_PUSH_ENG_KEY, Push.APP_PUSH_ENG_XINGE);
		Push.notifyService(context.getApplicationContext(), bundle);
	}
}
