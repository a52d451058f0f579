/*
 * Reads the signed-in account's name, token and nickname from the shared CONFIG store through its
 * own ConfigBase, each "" when unset; nothing in this class writes them. getInstance builds one
 * instance from the first context it receives. Group.update sends the name and token from here
 * with its request, and stores the reply under the upper-cased name.
 */
package com.evmelin.android.edu.tjzyxx.auth;

import android.content.Context;

import com.evmelin.android.edu.tjzyxx.ConfigBase;

/**
 * The signed-in account, as the sign-in keeps it in the settings. The sign-in itself is not part
 * of this project.
 */
public class Authentication {
    public static final String CONF_AUTH_NAME = "CONF_AUTH_NAME";
    public static final String CONF_AUTH_TOKEN = "CONF_AUTH_TOKEN";
    public static final String CONF_AUTH_NICKNAME = "CONF_AUTH_NICKNAME";

    private static Authentication instance;
    private ConfigBase config;

    public Authentication(Context context) {
        this.config = new ConfigBase(context);
    }

    public synchronized static Authentication getInstance(Context context) {
        if (instance == null) {
            instance = new Authentication(context);
        }
        return instance;
    }

    public String getName() {
        return this.config.getValue(CONF_AUTH_NAME, "");
    }

    public String getToken() {
        return this.config.getValue(CONF_AUTH_TOKEN, "");
    }

    public String getNickname() {
        return this.config.getValue(CONF_AUTH_NICKNAME, "");
    }
}
