/*
 * Holds the app's constants and one shared settings object that supplies the two sites, each push
 * engine's key and id, and the header and parameter maps sent with HTTP requests. All values go
 * through ConfigBase's CONFIG store, so any instance sees the same settings. init only fills a
 * site that is still empty, so a site saved earlier survives a restart; until init or a save has
 * run, the site getters return "". Push keys and ids are looked up by a prefix with the engine
 * name appended.
 */
package com.evmelin.android.edu.tjzyxx;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import net.himagic.android.utils.MagicContext;

/**
 * The app's settings: the sites, the push engines' keys and the service's timing rules. The
 * sites' defaults come from res/values/config.xml and are written to the settings by init().
 */
public class Config extends ConfigBase {
    public static final String APP_LOG_TAG = "TJZYXX";

    /**
     * Polling periods in milliseconds: 5 × 60 × 1000 = 300000 on Wi-Fi and 15 × 60 × 1000 = 900000
     * on mobile data.
     */
    public static final long RULE_SERVICE_POOLING_INTERVAL_WIFI = 5 * 60 * 1000L;
    public static final long RULE_SERVICE_POOLING_INTERVAL_MOBI = 15 * 60 * 1000L;
    /**
     * Delay before the first poll, 10000 ms; PushServiceTest idles the main looper this long
     * before it expects missed messages to be fetched.
     */
    public static final long RULE_SERVICE_POOLING_STARTUP = 10 * 1000L;

    public static final boolean CONF_PUSHDEBUG_BD = false;
    public static final boolean CONF_PUSHDEBUG_XG = false;

    public static final String CONF_SITE_MAIN = "CONF_SITE_MAIN";
    public static final String CONF_SITE_PUSH = "CONF_SITE_PUSH";
    /**
     * The engine name is appended to these prefixes, so each engine keeps its own key and id
     * setting.
     */
    public static final String CONF_PUSH_KEY = "CONF_PUSH_KEY_";
    public static final String CONF_PUSH_ID = "CONF_PUSH_ID_";

    private static Config instance;

    public Config(Context context) {
        super(context);
    }

    /**
     * The first caller's context builds the instance and later contexts are ignored; ConfigBase
     * keeps only its application context.
     */
    public synchronized static Config getInstance(Context context) {
        if (instance == null) {
            instance = new Config(context);
        }
        return instance;
    }

    public void init() {
        // Only an empty value is replaced by the resource default, so a site set at runtime is not
        // overwritten.
        if (TextUtils.isEmpty(getValue(CONF_SITE_MAIN, ""))) {
            setValue(CONF_SITE_MAIN, this.context.getString(R.string.conf_site_main));
        }
        if (TextUtils.isEmpty(getValue(CONF_SITE_PUSH, ""))) {
            setValue(CONF_SITE_PUSH, this.context.getString(R.string.conf_site_push));
        }
    }

    public HashMap<String, String> makeHttpHeader() {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Accept", "application/json");
        header.put("X-App", this.context.getPackageName());
        return header;
    }

    public HashMap<String, String> makeHttpParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("app", this.context.getPackageName());
        params.put("did", new MagicContext(this.context).getDeviceId());
        return params;
    }

    public String getMainSiteCache() {
        return getValue(CONF_SITE_MAIN, "");
    }

    public String getPushSite() {
        return getValue(CONF_SITE_PUSH, "");
    }

    /**
     * An unset or empty key comes back as null, so callers test for null rather than "".
     */
    public String getPushKey(String engine) {
        String key = getValue(CONF_PUSH_KEY + engine, "");
        return TextUtils.isEmpty(key) ? null : key;
    }

    /**
     * A missing id reads as "0" and gives 0; a stored value that is not a number, such as "abc",
     * also gives 0 instead of throwing.
     */
    public long getPushId(String engine) {
        try {
            return Long.parseLong(getValue(CONF_PUSH_ID + engine, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
