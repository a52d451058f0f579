/*
 * Runs in the background as a started service that listens for push-engine broadcasts and acts on
 * each according to which bundle key it carries: binding and registering a user id,
 * re-registering, unregistering, toggling foreground mode, clearing notifications, running makeup,
 * or handling a message. Message handling runs on its own thread. It takes the content from an
 * inline payload or fetches it from the engine, copies a fixed set of fields out of its JSON,
 * drops repeats using the in-memory id table and stored messages, and saves the message. It then
 * either broadcasts it to a receiver action or posts a notification. onCreate builds push,
 * magicContext and notifier, which every later callback uses.
 */
package com.evmelin.android.edu.tjzyxx.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.tjzyxx.Config;
import com.evmelin.android.edu.tjzyxx.Notifier;

import java.util.HashMap;
import java.util.Hashtable;

import net.himagic.android.utils.MagicContext;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {
	private final String LOG_TAG = Config.APP_LOG_TAG;
	private MagicContext magicContext;
	private Notifier notifier;
	private EduPush push;
	private PushReceiver pushReceiver;
	/**
	 * Ensures registerEngine runs once per service instance, however many times onStartCommand is
	 * called.
	 */
	private boolean isEngineLoaded = false;
	/**
	 * Acts as a set of recently seen message ids; values are always empty strings. It is cleared
	 * in full at RULE_MAX_TABLE_SIZE entries, so older ids are caught only by the stored-message
	 * check.
	 */
	private Hashtable<String, String> pushUIDTable = new Hashtable<String, String>();
	private static final int RULE_MAX_TABLE_SIZE = 256;
	/**
	 * The lock is static, so the check-then-put in isDuplicatedMessage is serialized across all
	 * handler threads and instances, and two threads given the same id cannot both see it as new.
	 */
	private static final Object saveMsgLock = new Object();

	/**
	 * onReceive runs on the main thread; binding, registering, clearing, makeup and message
	 * handling are each moved onto a fresh thread.
	 */
	public class PushReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			// The foreground notification is refreshed on every incoming intent, showing the
			// nickname when set and otherwise the login name.
			String loggedInName = push.getCurrentUser();
			Log.d(LOG_TAG,
					"current name:" + loggedInName + ", fore="
							+ push.isForeService());
			if (push.isForeService()) {
				if (TextUtils.isEmpty(loggedInName)) {
					notifier.notifyFore("");
				} else {
					String nickname = push.getCurrentNickname();
					notifier.notifyFore(TextUtils.isEmpty(nickname) ? loggedInName
							: nickname);
				}
			}

			// Keys are tested in a fixed order, and only the first key present in the bundle is
			// handled.
			final Bundle bundle = intent.getExtras();
			final String pushEngine = bundle.getString(Push.BUNDLE_FROM_PUSH_ENG_KEY);
			if (bundle.containsKey(Push.BUNDLE_FROM_PUSH_UID_KEY)) {
				Log.d(LOG_TAG, "[PushReceiver:UID]Bind response receiver");
				// The engine name is prefixed to the uid, e.g. engine "E" and uid "42" give "E42".
				final String userId = pushEngine
						+ bundle.getString(Push.BUNDLE_FROM_PUSH_UID_KEY);

				Thread runner = new Thread() {

					@Override
					public void run() {
						// Binding and registering run in this order on the same thread, so
						// registration sees the new binding.
						push.bindEngine(pushEngine, userId);
						push.registerPush(pushEngine, userId);
					}
				};
				runner.start();

			} else if (bundle.containsKey(Push.BUNDLE_FROM_PUSH_CHECK_KEY)) {
				Log.d(LOG_TAG, "[PushReceiver:CHECK]Check engines receiver");
				push.registerEngine(getApplicationContext());
			} else if (bundle.containsKey(Push.BUNDLE_FROM_PUSH_REG_KEY)) {
				String currentUser = bundle.getString(Push.BUNDLE_FROM_PUSH_REG_KEY, "");
				Log.d(LOG_TAG, "[PushReceiver:REG]Re-register receiver for "
						+ currentUser);

				// Every engine in the map is re-registered with its stored uid, one thread per
				// engine; an empty user name does nothing.
				if (!TextUtils.isEmpty(currentUser)) {
					HashMap<String, String> map = push.getEngineMap();
					for (final String engine : map.keySet()) {
						final String uid = map.get(engine);
						Thread runner = new Thread() {

							@Override
							public void run() {
								push.registerPush(engine, uid);
							}
						};
						runner.start();
					}
				}
			} else if (bundle.containsKey(Push.BUNDLE_FROM_PUSH_DEL_KEY)) {
				String user = bundle.getString(Push.BUNDLE_FROM_PUSH_DEL_KEY);
				if (user != null) {
					Log.d(LOG_TAG, "[PushReceiver:DEL]Remove account receiver");
					push.unregisterPush(user);
					if (push.isForeService()) {
						notifier.notifyFore(null);
					}
				}
			} else if (bundle.containsKey(Push.BUNDLE_FROM_PUSH_FORE_KEY)) {
				// The default applies only when the stored value is null; any value other than
				// exactly "ON" turns foreground mode off.
				String setting = bundle.getString(Push.BUNDLE_FROM_PUSH_FORE_KEY, "ON");
				notifier.enfore(setting.equals("ON"));
				Log.d(LOG_TAG, "[PushReceiver:FORE]change fore status : "
						+ setting);
			} else if (bundle.containsKey(Push.BUNDLE_FROM_PUSH_CLEAN_KEY)) {
				Thread runner = new Thread() {
					@Override
					public void run() {
						notifier.clear();
					}
				};
				runner.start();
			} else if (bundle.containsKey(Push.BUNDLE_FROM_PUSH_MAKEUP_KEY)) {
				// Makeup runs only while someone is logged in.
				if (!TextUtils.isEmpty(loggedInName)) {
					Thread runner = new Thread() {
						@Override
						public void run() {
							push.makeup();
						}
					};
					runner.start();
				}

			} else if (bundle.containsKey(Push.BUNDLE_FROM_PUSH_MSG_KEY)) {
				Log.d(LOG_TAG, "[PushReceiver:MSG]Message receiver");
				String msgGUID = bundle.getString(Push.BUNDLE_FROM_PUSH_MSG_KEY);
				int msgIndex = 0;

				if (TextUtils.isEmpty(loggedInName)) {
					Log.d(LOG_TAG,
							"[PushReceiver:MSG]Current user not logged in, IGNORE!");
				} else if (msgGUID.indexOf(Push.APP_PUSH_MSGID_TARGET_SPLITER) != -1) {
					String[] messages = msgGUID.split(Push.APP_PUSH_MSGID_TARGET_SPLITER, -1);
					msgGUID = messages[0];

					try {
						// Parses the last 8 characters as a decimal index, never starting before
						// position 4. A 20-character guid uses substring(12); a 10-character guid
						// uses substring(4), i.e. its last 6 characters. Non-digits, or a guid
						// shorter than 4 characters, throw and leave the index at 0.
						msgIndex = Integer
								.parseInt(
										msgGUID
												.substring(Math.max(4,
														msgGUID.length() - 8)),
										10);
					} catch (Exception e) {

					}

					final String msgid = msgGUID;
					final int msgIdx = msgIndex;
					String toApp = messages[1];
					boolean toNotify = false;

					// "*" addresses any app; otherwise the named package must be installed on the
					// device.
					if (toApp.equals("*")) {
						toNotify = true;
					} else if (magicContext.isAppInstalled(toApp)) {
						toNotify = true;
					} else {
						Log.d(LOG_TAG, "[PushReceiver:MSG]Not found toApp");
					}

					if (toNotify) {
						Thread runner = new Thread() {
							@Override
							public void run() {
								boolean toBroadcast = true;
								String payload = null;
								String content = null;

								if (bundle.containsKey(Push.BUNDLE_FROM_PUSH_PAYLOAD_KEY)) {
									payload = bundle
											.getString(Push.BUNDLE_FROM_PUSH_PAYLOAD_KEY);
								}

								// An inline payload takes precedence; the engine is asked for the
								// content by message id only when the payload is missing or empty.
								if (TextUtils.isEmpty(payload)) {
									content = push .retrievePush(pushEngine,
													msgid);
								}else{
									content = payload;
								}

								HashMap<String, String> params = new HashMap<String, String>();

								if (TextUtils.isEmpty(content)) {
									toBroadcast = false;
									Log.d(LOG_TAG,
											"[PushReceiver:MSG]content is empty");
								} else {
									try {
										JSONObject detailJson = new JSONObject(
												content);

										// initial common param
										params.put("owner", loggedInName);
										params.put("msgid", msgid);
										params.put("target", "");
										params.put("title", "");
										params.put("body", "");
										params.put("receiver", "");
										params.put("launcher", "");
										params.put("sender", "");
										params.put("ctd", "");
										params.put("operation", "");

										// Only values of existing keys are replaced, so iterating
										// keySet is not disturbed. JSON nulls and absent keys keep
										// the defaults, and the JSON may override owner and msgid
										// too.
										for (String k : params.keySet()) {
											if (!detailJson.isNull(k)) {
												params.put(k,
														detailJson.getString(k));
											}
										}
										if (detailJson.has("body")
												&& detailJson.has("title")) {
											// The key data should never be
											// empty
											if (isDuplicatedMessage(msgid, true)) {
												if (push.isSilentMessage(params)) {
													push.saveMessage(params);
												}
												toBroadcast = false;
											} else {
												if (push.isSilentMessage(params)) {
													toBroadcast = false;
												}
												push.saveMessage(params);
											}
										} else {
											toBroadcast = false;
										}
									} catch (JSONException e) {
										toBroadcast = false;
										Log.d(LOG_TAG,
												"[PushReceiver:MSG]parse message to json failed");
										e.printStackTrace();
									}
								}

								if (toBroadcast) {
									String sender = params.get("sender");
									if (!TextUtils.isEmpty(sender)) {
										if (push.isMyself(sender)) {
											// target in myself,treat as dummy
											Log.d(LOG_TAG, "sender is myself");
											params.put("target", "");
										}
									}

									// Without a target nothing is sent. A receiver gets a
									// broadcast with target as the package and launcher as the
									// entry.
									if (!params.get("target").equals("")) {
										if (!params.get("receiver").equals("")) {
											broadcast(
													params.get("receiver"),
													msgIdx,
													msgid,
													params.get("body"),
													params.get("target"),
													params.get("launcher"));
										}
										if (!params.get("launcher").equals("")) {
											// The launcher must be "package:entry" with exactly
											// one colon: "a.b:c.Main" posts a notification, while
											// "a:b:c" splits into three parts and is skipped.
											String[] launcher = params.get(
													"launcher").split(":");
											if (launcher.length == 2) {
												broadcast(null, msgIdx, msgid,
														params.get("body"),
														launcher[0], launcher[1]);
											}
										}
									} else {
										Log.d(LOG_TAG,
												"[PushReceiver:MSG]not found target, dummy message");
									}
								}
							}
						};
						runner.start();
					} else {
						Log.d(LOG_TAG,
								"[PushReceiver:MSG]the message is passed by");
					}

				} else {
					Log.d(LOG_TAG,
							"[PushReceiver:MSG]Illegal message format! "
									+ msgGUID);
				}
			}
		}
	}

	/**
	 * Checks memory first, then stored messages; toPut records the id only when both report it
	 * unseen.
	 */
	private boolean isDuplicatedMessage(String msgId, boolean toPut) {
		boolean result = false;
		synchronized (saveMsgLock) {
			if (pushUIDTable.containsKey(msgId)) {
				result = true;
				Log.v(LOG_TAG, "Duplicated message id in mem!");
			} else {
				if (push.existMessage(msgId)) {
					result = true;
					Log.v(LOG_TAG, "Duplicated message id in db!");
				} else {
					if (toPut) {
						Log.v(LOG_TAG, "Unique message id:" + msgId);
						if (pushUIDTable.size() >= RULE_MAX_TABLE_SIZE) {
							pushUIDTable.clear();
						}
						pushUIDTable.put(msgId, "");
					}
				}
			}
		}

		return result;
	}

	/**
	 * A null receiver means a local notification; otherwise an intent with the receiver as its
	 * action carries content, package, entry and id, and idx is not used.
	 */
	private void broadcast(String receiver, int idx, String mid, String content,
			String pkgName, String pkgMain) {
		if (receiver == null) {
			// The notification is suppressed while the app's own activity is on top.
			if (magicContext
					.isActivityTop("com.evmelin.android.edu.tjzyxx")) {
				Log.d(Config.APP_LOG_TAG,
						"Main Activity is running, silence please.");
			} else {
				// Both flags passed as breath become false for a dummy service or dummy content.
				boolean breath = true;
				if (push.isDummyService()) {
					breath = false;
				}
				if (breath) {
					if (push.isDummyMessage(content)) {
						breath = false;
					}
				}
				notifier.notifyMessage(idx, mid, content, pkgName, pkgMain,
						breath, breath, true);
			}
		} else {
			Intent intent = new Intent(receiver);
			Bundle bundle = new Bundle();
			bundle.putString(Push.BUNDLE_FROM_NOTIFI_MSG_KEY, content);
			bundle.putString(Push.BUNDLE_FROM_NOTIFI_PKG_KEY, pkgName);
			bundle.putString(Push.BUNDLE_FROM_NOTIFI_ENT_KEY, pkgMain);
			bundle.putString(Push.BUNDLE_FROM_NOTIFI_MID_KEY, mid);
			intent.putExtras(bundle);
			Log.d(LOG_TAG, "To broadcast " + receiver);
			getApplicationContext().sendBroadcast(intent);
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The receiver is created and registered once; senders must hold Push.APP_PUSH_PERMISSION,
		// and the filter asks for high priority.
		if (pushReceiver == null) {
			pushReceiver = new PushReceiver();
			IntentFilter pushFilter = new IntentFilter();
			pushFilter.addAction(Push.APP_PUSH_RECEIVER);
			pushFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			Log.d(LOG_TAG, "Push Receiver is registered");
			registerReceiver(pushReceiver, pushFilter, Push.APP_PUSH_PERMISSION, null);
		}

		if (push.isForeService()) {
			notifier.notifyFore("");
		}

		if (!isEngineLoaded) {
			push.registerEngine(getApplicationContext());
			isEngineLoaded = true;
		}

		super.onStartCommand(intent, flags, startId);
		// START_STICKY makes the system recreate the service after it is killed; the receiver and
		// engine guards then run again on the new instance.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		Context context = getApplicationContext();

		push = new EduPush(context);
		magicContext = new MagicContext(context);
		magicContext.appStorage(Push.APP_PREFERENCES, Context.MODE_MULTI_PROCESS);

		notifier = new Notifier(context, this);

		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onDestroy() {
		// The notifier is cleaned up before the receiver is unregistered.
		notifier.clearUp();
		unregisterReceiver(pushReceiver);

		super.onDestroy();
	}
}
