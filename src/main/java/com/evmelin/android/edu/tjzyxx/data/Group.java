/*
 * Keeps each user's group list as the JSON array text sent back by the main site, in the GROUP
 * store under GROUPS_ plus the upper-cased user name, so "alice" and "ALICE" share one list.
 * update posts the account's name and token and stores the reply's data field only when it parses
 * as an array, so a failed or bad reply leaves the old list in place. get and getStatus search the
 * stored array by id. update always ends with an updateInfo event to the UI, whether or not a list
 * was stored.
 */
package com.evmelin.android.edu.tjzyxx.data;

import android.content.Context;
import android.util.Log;

import com.evmelin.android.edu.tjzyxx.Config;
import com.evmelin.android.edu.tjzyxx.Helper;
import com.evmelin.android.edu.tjzyxx.HelperPush;
import com.evmelin.android.edu.tjzyxx.auth.Authentication;

import java.util.HashMap;

import net.himagic.android.utils.MagicContext;
import net.himagic.android.utils.MagicUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's groups as the main site lists them, kept per user (upper-cased) in the GROUP store.
 */
public class Group {
  private static Group instance;
  public static final String APP_PREFERENCES = "GROUP";
  public static final String KEY_GROUPS = "GROUPS_";
  private Context context;
  private MagicContext magicContext;

  public Group(Context context) {
    this.context = context;
    magicContext = new MagicContext(context);
    magicContext.appStorage(APP_PREFERENCES, Context.MODE_MULTI_PROCESS);
  }

  public synchronized static Group getInstance(Context context) {
    if(instance == null)
      instance = new Group(context);
    return instance;
  }

  /**
   * The group's fields, or null when the user has no such group.
   */
  public HashMap<String, String> get(String user, String groupId) {
    try {
      // A user with no stored list reads as "[]" and so has no groups; stored text that does not
      // parse is logged and gives null.
      JSONArray groups = new JSONArray(magicContext.appStorageGet(KEY_GROUPS + user.toUpperCase(), "[]"));
      for(int i = 0; i < groups.length(); i++) {
        JSONObject group = groups.getJSONObject(i);
        // optString turns a missing id into "", and the first group whose id matches wins.
        if(group.optString("id").equals(groupId))
          return HelperPush.parseBizJSON(group.toString());
      }
    }
    catch(JSONException ex) {
      Log.w(Config.APP_LOG_TAG, "[Group:get]Got exception when parsing groups " + ex.getMessage());
    }
    return null;
  }

  public String getStatus(String user, String groupId) {
    HashMap<String, String> group = get(user, groupId);
    // Both an unknown group and a group without a status give "".
    return group == null || group.get("status") == null ? "" : group.get("status");
  }

  /**
   * Fetches the user's groups from the main site and keeps them, then tells the UI.
   */
  public void update(Authentication auth, Config config) {
    HashMap<String, String> param = config.makeHttpParams();
    param.put("name", auth.getName());
    param.put("token", auth.getToken());
    // The path is appended to the stored main site directly, with no separator added.
    String content = MagicUtils.httpPost(config.getMainSiteCache() + "rpc/user/groups/", param, config.makeHttpHeader());
    String data = HelperPush.parseBizJSON(content).get("data");
    try {
      if(data != null) {
        // Parsed only to check that the data is an array: for example "{}" throws, and nothing is
        // stored.
        new JSONArray(data);
        magicContext.appStorageSet(KEY_GROUPS + auth.getName().toUpperCase(), data);
      }
    }
    catch(JSONException ex) {
      Log.w(Config.APP_LOG_TAG, "[Group:update]Got no group list " + ex.getMessage());
    }
    emitUpdateInfo();
  }

  public void emitUpdateInfo() {
    Helper.emitAppEvent(this.context, "updateInfo", "group", "");
  }
}
