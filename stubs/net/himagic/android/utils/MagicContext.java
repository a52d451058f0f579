/*
 * Stand-in for net.himagic.android.utils.MagicContext, a utility library that no registry serves.
 * Written from this project's callers: named app storage, network state, device id and
 * package/service/activity lookups, each done for real through the Android framework.
 */
package net.himagic.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import java.util.List;

public class MagicContext {
    public static final int CONNECT_ETHERNET = 1;
    public static final int CONNECT_WIFI = 2;
    public static final int CONNECT_MOBI = 4;

    private Context context;
    private SharedPreferences storage;

    public MagicContext(Context context) {
        this.context = context;
    }

    public SharedPreferences appStorage(String name, int mode) {
        this.storage = this.context.getSharedPreferences(name, mode);
        return this.storage;
    }

    public String appStorageGet(String key, String defValue) {
        return this.storage.getString(key, defValue);
    }

    public void appStorageSet(String key, String value) {
        this.storage.edit().putString(key, value).commit();
    }

    public boolean isNetworkAvailable(int types) {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            return false;
        }
        return ((types & CONNECT_ETHERNET) != 0 && caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                || ((types & CONNECT_WIFI) != 0 && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                || ((types & CONNECT_MOBI) != 0 && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    public String getDeviceId() {
        String id = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public boolean isServiceRunning(String className) {
        ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    public boolean isAppInstalled(String packageName) {
        try {
            this.context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isActivityTop(String packageName) {
        ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return !tasks.isEmpty() && tasks.get(0).topActivity != null
                && packageName.equals(tasks.get(0).topActivity.getPackageName());
    }
}
