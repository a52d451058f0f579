/*
 * Core of the push client. It keeps each engine's UID in memory and in preferences, starts the
 * configured push SDKs (Baidu, Sina, Xinge) and calls the push server over HTTP. Results reach the
 * push service only as broadcast intents through notifyService, whose action can be redirected by
 * an alias found in a message id. A Handler loop calls makeup periodically to fetch missed
 * messages and rebroadcast them, and makeup and retrievePush both reset the timestamp the loop
 * uses to skip early polls. The user, token and message hooks return empty defaults here, and
 * subclasses such as EduPush supply real values.
 */
package com.evmelin.android.edu.tjzyxx.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.evmelin.android.edu.tjzyxx.Config;
import com.evmelin.android.edu.tjzyxx.ConfigBase;
import com.evmelin.android.edu.tjzyxx.HelperPush;
import com.evmelin.android.edu.tjzyxx.data.Message;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.himagic.android.utils.MagicContext;
import net.himagic.android.utils.MagicSQLite;
import net.himagic.android.utils.MagicUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Push {
    public static final String APP_LOG_TAG = Config.APP_LOG_TAG;

    /**
     * Preference store name shared with EduPush; both open it with MODE_MULTI_PROCESS.
     */
    public static final String APP_PREFERENCES = "PUSH";
    /**
     * Joins message id and target in the MSG bundle value, so id M1 and target T2 give M1:T2.
     */
    public static final String APP_PUSH_MSGID_TARGET_SPLITER = ":";
	public static final String APP_PUSH_SERVICE = "com.evmelin.android.edu.tjzyxx.push.PushService";
	public static final String APP_PUSH_RECEIVER = "COM.EVMELIN.ANDROID.EDU.PUSHRECEIVER.TJZYXX";
    /**
     * notifyService appends the alias taken from a message id to this prefix to build a receiver
     * action.
     */
    public static final String APP_PUSH_RECEIVER_PRE = "COM.EVMELIN.ANDROID.EDU.PUSHRECEIVER.";
    public static final String APP_PUSH_PERMISSION = "com.evmelin.android.edu.permission.PUSH";
    /**
     * Mutable cache, filled lazily by getAlias and overwritten by setPushTag.
     */
    public static String APP_PUSH_RECEIVER_ALIAS = "";

    /**
     * The engine code is appended to form a preference key, for example PUSH_ENG_UID_BD.
     */
    public static final String APP_PUSH_ENG_UID = "PUSH_ENG_UID_";
    public static final String APP_PUSH_ENG_NONE = "NONE";
    public static final String APP_PUSH_ENG_BAIDU = "BD";
    public static final String APP_PUSH_ENG_SELF = "ME";
    public static final String APP_PUSH_ENG_XINGE = "XG";
    public static final String APP_PUSH_ENG_SINA = "SN";

    public static final String BUNDLE_FROM_PUSH_ENG_KEY = "STRING_ENGINE";
    public static final String BUNDLE_FROM_PUSH_UID_KEY = "STRING_UID";
    public static final String BUNDLE_FROM_PUSH_MAKEUP_KEY = "STRING_MAKEUP";
    public static final String BUNDLE_FROM_PUSH_CLEAN_KEY = "STRING_CLEAN";
	public static final String BUNDLE_FROM_PUSH_FORE_KEY = "STRING_FORE";
    public static final String BUNDLE_FROM_PUSH_REG_KEY = "STRING_REG";
    public static final String BUNDLE_FROM_PUSH_DEL_KEY = "STRING_DEL";
    public static final String BUNDLE_FROM_PUSH_MSG_KEY = "STRING_MSG";
	public static final String BUNDLE_FROM_PUSH_PAYLOAD_KEY = "STRING_PAYLOAD";
	public static final String BUNDLE_FROM_PUSH_CHECK_KEY = "STRING_CHECK";

    public static final String BUNDLE_FROM_NOTIFI_MID_KEY = "STRING_MID";
    /**
     * Same key text as BUNDLE_FROM_PUSH_MSG_KEY, so both name one bundle entry.
     */
    public static final String BUNDLE_FROM_NOTIFI_MSG_KEY = "STRING_MSG";
    public static final String BUNDLE_FROM_NOTIFI_PKG_KEY = "STRING_PKG";
    public static final String BUNDLE_FROM_NOTIFI_ENT_KEY = "STRING_ENT";
    public static final String BUNDLE_FROM_NOTIFI_IDX_KEY = "STRING_IDX";


	private Context context;
	private MagicContext magicContext;
	private MagicSQLite magicSQLite;
	private HashMap<String, String> httpHeader;
	private HashMap<String, String> httpParam;

	private HashMap<String, String> engineMap;
	protected Config appConfig;
    private Message dataMessager;

	/**
	 * Zero means no makeup or retrieve has happened yet, which lets the first loop run poll at
	 * once.
	 */
	private long lastMakeupTimestamp = 0l;
	private Handler makeupHandler;
	private Runnable makeupRunnable;

	public Push(Context context) {
		this.context = context;
		this.magicContext = new MagicContext(context.getApplicationContext());
		this.magicContext.appStorage(APP_PREFERENCES, Context.MODE_MULTI_PROCESS);
		this.appConfig = Config.getInstance(context);
        this.dataMessager = Message.getInstance(context);
		this.httpHeader = this.appConfig.makeHttpHeader();
		this.httpParam = this.appConfig.makeHttpParams();

		this.engineMap = new HashMap<String, String>();

        /**********************************************************************************
         * 定时重连处理
         *****************************************************************/
		this.makeupHandler = new Handler();

		this.makeupRunnable = new Runnable() {

			@Override
			public void run() {
				Log.d(Config.APP_LOG_TAG, "[Push:runnable] Service makeup...");
				// Starts from the longer interval, which applies when no network is seen. Wi-Fi or
				// Ethernet picks the Wi-Fi interval; otherwise mobile data picks the mobile one.
				long roundTimeMillis = Math.max(
						Config.RULE_SERVICE_POOLING_INTERVAL_MOBI,
						Config.RULE_SERVICE_POOLING_INTERVAL_WIFI);
				if (magicContext.isNetworkAvailable(MagicContext.CONNECT_ETHERNET |
						MagicContext.CONNECT_WIFI)) {
				    roundTimeMillis = Config.RULE_SERVICE_POOLING_INTERVAL_WIFI;
				} else if (magicContext.isNetworkAvailable(MagicContext.CONNECT_MOBI)) {
                    roundTimeMillis = Config.RULE_SERVICE_POOLING_INTERVAL_MOBI;
				}
				long curTimestamp = System.currentTimeMillis();
				// A recent poll means this run waits only for the remainder. With a 60000 ms
				// interval and a poll 15000 ms ago, the next run comes in 45000 ms.
				if (lastMakeupTimestamp != 0 &&
						(curTimestamp - lastMakeupTimestamp) < roundTimeMillis) {
				    roundTimeMillis -= (curTimestamp - lastMakeupTimestamp);
				    Log.d(Config.APP_LOG_TAG, "[Push:runnable] Need rest...");
				} else {
					makeup();
				}
				// Reposting keeps the loop running until finalize removes the callback.
				makeupHandler.postDelayed(this, roundTimeMillis);
			}
		};
		// A startup delay of zero or less leaves the loop unstarted.
		if (Config.RULE_SERVICE_POOLING_STARTUP > 0) {
            this.makeupHandler.postDelayed(this.makeupRunnable,
                    Config.RULE_SERVICE_POOLING_STARTUP);
        }
    }

	public void updateMakeupTimestamp() {
		this.lastMakeupTimestamp = System.currentTimeMillis();
	}

	public void makeup() {
		// The timestamp is set before the user check, so a skipped makeup still delays the next
		// loop poll by a full interval.
		this.updateMakeupTimestamp();
		String usr = getUsername();
		if (TextUtils.isEmpty(usr)) {
			return;
		}

		// Cloned so per-request fields stay out of the shared base parameters.
		final HashMap<String, String> param = (HashMap<String, String>) this.httpParam.clone();
		param.put("usr", usr);
		param.put("name", usr);
		param.put("token", getToken());

		// The network call runs on a new thread. Its results leave only as broadcasts.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String serviceUrl = getMakeupUrl();
				String content = MagicUtils.httpPost(serviceUrl, param, httpHeader);

				Log.d(APP_LOG_TAG, "[Push:makeup] " + serviceUrl + " : " + content);
				if (TextUtils.isEmpty(content)) {
					Log.d(Push.APP_LOG_TAG, "[Push:makeup] Missed nothing");
				} else {
					// 有返回
					String data = content;
					HashMap<String, String>	map = HelperPush.parseBizJSON(content);
					// The reply is unwrapped when its business JSON has a non-null data field;
					// otherwise the raw content is parsed as the array.
					if (map.containsKey("data") && map.get("data") != null) {
						data = map.get("data");
					}
					if (TextUtils.isEmpty(data)) {
						Log.d(Push.APP_LOG_TAG, "[Push:makeup] Got empty content, missed nothing");
					} else {
						// 有更新
						try {
							JSONArray arrMsg = new JSONArray(data);
							Log.d(APP_LOG_TAG, "[Push:makeup] Got " + arrMsg.length() + " msg(s)");

							// 此处，是最近一条优先
							for (int i =  arrMsg.length() - 1; i >= 0; i--) {
								// Each element needs mid and target. A missing one throws
								// JSONException, which ends the loop and drops the elements not
								// yet sent.
								JSONObject objMsg = arrMsg.getJSONObject(i);
                                String msgid = objMsg.getString("mid");
                                String target = objMsg.getString("target");
                                
								Bundle bundle = new Bundle();
								bundle.putString(BUNDLE_FROM_PUSH_MSG_KEY, msgid + APP_PUSH_MSGID_TARGET_SPLITER + target);
								// Polled messages carry the NONE engine code plus their full JSON
								// as payload.
								bundle.putString(BUNDLE_FROM_PUSH_ENG_KEY, APP_PUSH_ENG_NONE);
								bundle.putString(BUNDLE_FROM_PUSH_PAYLOAD_KEY, objMsg.toString());
								Push.notifyService(context, bundle);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Log.d(APP_LOG_TAG, "[Push:makeup] Got exception when parse JSONArray");
						}
					}
				}
			}}).start();
	}

	// 用于Override处理
	public String getMakeupUrl() {
		return this.appConfig.getMainSiteCache() + "rpc/system/message/missed/";
	}

	public String getUsername( ) {
		return "";
	}

    public void setUsername(String usr) {
        return;
    }
    
	public String getToken( ) {
		return "";
	}

	/**
	 * A name is returned only when a token exists, so registerPush does nothing before login.
	 */
	public String getCurrentUser( ) {
		// 只有登录过了，才返回username
		return TextUtils.isEmpty(getToken()) ? "" : this.getUsername();
	}

    public String getCurrentNickname( ) {
        return "";
    }

    public void saveMessage(HashMap<String, String> mapMessage) {
	}

	public boolean isDummyMessage(String msgid) {
		return false;
	}

	public boolean isSilentMessage(HashMap<String, String> mapMessage) {
		return false;
	}

	@SuppressWarnings("deprecation")
	public String retrievePush(String engine, String msgid)
	{
		String pushUID = getEngineUid(engine);
		String pushSite = this.appConfig.getPushSite();
		// With engine UID u7 and msgid 42 the URL ends in message/42/u7/. An engine with no UID
		// leaves that segment empty.
		String serviceUrl = pushSite + "message/" + msgid + "/" + pushUID + "/";

		Log.d(APP_LOG_TAG, "[Push:retrieve] retrieve Url=" + serviceUrl);
		String content = MagicUtils.httpGet(serviceUrl, this.httpHeader);

		if (TextUtils.isEmpty(content)) {
			Log.d(APP_LOG_TAG, "[Push:retrieve] Got nothing");
		} else {
			Log.d(APP_LOG_TAG, "[Push:retrieve] Got  " + content);
		}
		// A retrieval counts as server contact, so the polling loop defers its next makeup.
		this.updateMakeupTimestamp();
		return content;
	}

	public void registerPush(final String engine, final String uid) {
		String user = getCurrentUser();
		if (TextUtils.isEmpty(user)) {
			return;
		}

		try {
			final HashMap<String, String> param = (HashMap<String, String>) this.httpParam.clone();
			param.put("usr", user);
			param.put("uid", uid);

			new Thread() {
				@Override
				public void run() {
					// The UID is appended straight after user/UID, so uid abc gives user/UIDabc.
					String serviceURL = appConfig.getPushSite() + "user/UID" + uid;
					String bindResult = MagicUtils.httpPost(serviceURL,	param, httpHeader);
					Log.d(APP_LOG_TAG, "[Push:register] Bind result: " + serviceURL + ", " + param + "=" + bindResult);
				}
			}.start();

		} catch (Exception ex) {
			Log.d(APP_LOG_TAG, "[Push:register] Bind failed!");
		}
	}

	public void unregisterPush(String usr) {
		HashMap<String, String> myHttpParm = (HashMap<String, String>) this.httpParam.clone();
		myHttpParm.put("usr", usr);
		setUsername("");
		this.appConfig.getPushSite();
	}

	public void bindEngine(String engine, String uid) {
		// 绑定到map中
		this.engineMap.put(engine, uid);
		Log.d(APP_LOG_TAG, "[Push:bind] Bind Engine(" + engine + "=" + uid + ")");
		this.magicContext.appStorageSet(APP_PUSH_ENG_UID + engine, uid);
	}

	public boolean isMyself(String did) {
		// did must not be null, which is why EduPush passes an empty string for a missing sender.
		return did.equals(this.magicContext.getDeviceId());
	}

	public HashMap<String, String> getEngineMap() {
		// A copy, so callers cannot change the bound engines.
		return (HashMap<String, String>) this.engineMap.clone();
	}

	// 前台后台不能不同步
	public static void setForeService(ConfigBase config, Context context, String value) {
        // Anything but a case-insensitive ON, including null, is stored as OFF, while the raw
        // value is still broadcast to the service.
        config.setValue("FORESERVICE",
                value != null && value.toUpperCase().equals("ON") ? "ON" : "OFF");
        Push.enfore(context, value);
	}

	public static String getForeService(ConfigBase config) {
		// Defaults to ON when unset, while the dummy setting defaults to OFF.
		return config.getValue("FORESERVICE", "ON");
	}

	public boolean isForeService() {
		return Push.getForeService(this.appConfig).equals("ON");
	}

	public static void setDummyService(ConfigBase config, String value) {
        config.setValue("DUMMYSERVICE",
                value != null && value.toUpperCase().equals("ON") ? "ON" : "OFF");
	}

	public static String getDummyService(ConfigBase config) {
		return config.getValue("DUMMYSERVICE", "OFF");
	}

    public static String getAlias(Context context) {
        // Read from config once per process. After that, setPushTag updates the cached value
        // directly.
        if (!Push.isAliasLoaded) {
            Push.isAliasLoaded = true;
            Push.APP_PUSH_RECEIVER_ALIAS = (new ConfigBase(context)).getValue("CONF_SETTINGS_PUSHTAG", "");
        }
	    return Push.APP_PUSH_RECEIVER_ALIAS;
    }

	public static boolean isAliasLoaded = false;
    public static void setPushTag(ConfigBase config, String tag) {
        Push.APP_PUSH_RECEIVER_ALIAS = tag;
        config.setValue("CONF_SETTINGS_PUSHTAG", tag);
    }

	public boolean isDummyService() {
		return Push.getDummyService(this.appConfig).equals("ON");
	}

	public String getEngineUid(String engine) {
		String result = "";
		if (this.engineMap.containsKey(engine)) {
			result = this.engineMap.get(engine);
		}
		return result;
	}

	public void registerEngine(Context context) {
        // An engine is skipped when its key is null; Xinge is also skipped when its id is 0.
        String baiduApiKey = this.appConfig.getPushKey(Push.APP_PUSH_ENG_BAIDU);
        String sinaApiKey = this.appConfig.getPushKey(Push.APP_PUSH_ENG_SINA);
        long xingeApiId = this.appConfig.getPushId(Push.APP_PUSH_ENG_XINGE);
        String xingeApiKey = this.appConfig.getPushKey(Push.APP_PUSH_ENG_XINGE);

        // 启动服务
        boolean bindNothing = true;
		Log.d(APP_LOG_TAG, "[Push:engine] To start Engine");

		// 百度推送
        if (baiduApiKey != null) {
            String baiduUid = this.magicContext.appStorageGet(APP_PUSH_ENG_UID + APP_PUSH_ENG_BAIDU, "");
            // Only a non-empty stored UID counts as bound. An engine with an empty UID is still
            // started.
            if (!TextUtils.isEmpty(baiduUid)) {
                bindNothing = false;
            }
            // The stored UID goes into the map even when empty, and stays until bindEngine
            // replaces it.
            engineMap.put(Push.APP_PUSH_ENG_BAIDU, baiduUid);
            Log.d(APP_LOG_TAG, "[Push:engine] Starting Baidu Push Engine(" + baiduUid + ")");
            PushSettings.enableDebugMode(context, Config.CONF_PUSHDEBUG_BD);
            PushManager.startWork(context, 0, baiduApiKey);
        }

		// 新浪推送
        if (sinaApiKey != null) {
            String sinaUid = this.magicContext.appStorageGet(APP_PUSH_ENG_UID + APP_PUSH_ENG_SINA, "");
            if (!TextUtils.isEmpty(sinaUid)) {
                bindNothing = false;
            }
            engineMap.put(Push.APP_PUSH_ENG_SINA, sinaUid);
            Log.d(APP_LOG_TAG, "[Push:engine] Starting Sina Push Engine");
            com.sina.push.PushManager sinaPushManager = com.sina.push.PushManager.getInstance(context);
            sinaPushManager.openChannel(sinaApiKey, "100", "100");
            sinaPushManager.refreshConnection();
        }

		// 信鸽推送
        if (xingeApiKey != null && xingeApiId != 0) {
            String xingeUid = this.magicContext.appStorageGet(APP_PUSH_ENG_UID + APP_PUSH_ENG_XINGE, "");
            if (!TextUtils.isEmpty(xingeUid)) {
                bindNothing = false;
            }
            engineMap.put(Push.APP_PUSH_ENG_XINGE, xingeUid);
            Log.d(APP_LOG_TAG, "[Push:engine] Starting Xinge Push Engine");
            XGPushConfig.enableDebug(context, Config.CONF_PUSHDEBUG_XG);
            XGPushConfig.setAccessId(context, xingeApiId);
            XGPushConfig.setAccessKey(context, xingeApiKey);
            XGPushManager.registerPush(context);
        }

		// 用本地推送
        if (bindNothing) {
            MeMsgRecvService me = new MeMsgRecvService();
            me.startWork(context);
        }
	}

	@Override
	public void finalize() {
		Log.d(APP_LOG_TAG, "[Push:finalize] Finalize Push Instance");
		// Removing the pending run stops the polling loop.
		if (this.makeupHandler != null && this.makeupRunnable != null) {
			this.makeupHandler.removeCallbacks(this.makeupRunnable);
		}
	}

	public static void notifyService(Context context, Bundle bundle) {
		String receiver = Push.APP_PUSH_RECEIVER;
        String alias = Push.getAlias(context);
        // A MSG value shaped MID<a>-<b>-<c> is routed by its middle field. For MID1-abc-9 with
        // alias xyz the action becomes the prefix plus abc. A match with the local alias, or any
        // other shape, keeps the default receiver.
        if (bundle != null && bundle.containsKey(Push.BUNDLE_FROM_PUSH_MSG_KEY)) {
            String msgid = bundle.getString(Push.BUNDLE_FROM_PUSH_MSG_KEY);
            if (!TextUtils.isEmpty(msgid)) {
                final Pattern aliasRegex = Pattern.compile("MID(.*)-(.*)-(.*)");
                Matcher matcher = aliasRegex.matcher(msgid);
                if (matcher.find() && !alias.equals(matcher.group(2)))
                {
                    receiver = Push.APP_PUSH_RECEIVER_PRE + matcher.group(2);
                }
            }
        }

		Intent intent = new Intent(receiver);
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}

	public static void notifyService(Context context, String key, String value) {
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		Push.notifyService(context, bundle);
	}

	public static void register(Context context, String name) {
		Push.notifyService(context, Push.BUNDLE_FROM_PUSH_REG_KEY, name);
	}

	public static void unregister(Context context, String name) {
		Push.notifyService(context, Push.BUNDLE_FROM_PUSH_DEL_KEY, name);

	}

	public static void makeup(Context context) {
		Push.notifyService(context, Push.BUNDLE_FROM_PUSH_MAKEUP_KEY, "TRUE");
	}

	public static void clear(Context context) {
		Push.notifyService(context, Push.BUNDLE_FROM_PUSH_CLEAN_KEY, "TRUE");
	}

	public static void enfore(Context context, String value) {
        Push.notifyService(context, Push.BUNDLE_FROM_PUSH_FORE_KEY, value);
	}

	public static void hello(Context context) {
		// Empty key and value send a broadcast with no command in it.
		Push.notifyService(context, "", "");
	}

	public static void check(Context context) {
		Log.v(Push.APP_LOG_TAG, "[Push:check] Push.check");
		Push.init(context);
		Push.notifyService(context, Push.BUNDLE_FROM_PUSH_CHECK_KEY, "TRUE");
	}

	public static void init(final Context context) {
		Log.d(APP_LOG_TAG, "[Push:init] do init");

		// 启动服务
		MagicContext magicContext = new MagicContext(context);
		// Config setup and startService run on a new thread, so init returns before the service
		// has started.
		if (!magicContext.isServiceRunning(Push.APP_PUSH_SERVICE)) {
			Log.d(APP_LOG_TAG, "[Push:init] To start PushService");
            new Thread() {
                @Override
                public void run() {
                    Config config = Config.getInstance(context);
                    config.init();
                    Intent psi = new Intent(context, PushService.class);
                    context.startService(psi);
                }
            }.start();
		}
	}
}
