/*
 * Wraps one MagicContext storage named CONFIG, opened in multi-process mode, so Config,
 * Authentication and any other instance read and write the same keys from every process. Only the
 * application context is kept, whatever context is passed in.
 */
package com.evmelin.android.edu.tjzyxx;

import android.content.Context;

import net.himagic.android.utils.MagicContext;

/**
 * Persisted settings. Every instance reads and writes the same store.
 */
public class ConfigBase {
    public static final String APP_PREFERENCES = "CONFIG";

    protected Context context;
    private MagicContext magicContext;

    public ConfigBase(Context context) {
        this.context = context.getApplicationContext();
        this.magicContext = new MagicContext(this.context);
        this.magicContext.appStorage(APP_PREFERENCES, Context.MODE_MULTI_PROCESS);
    }

    public String getValue(String key, String defValue) {
        return this.magicContext.appStorageGet(key, defValue);
    }

    public void setValue(String key, String value) {
        this.magicContext.appStorageSet(key, value);
    }
}
