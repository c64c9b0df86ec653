package ixnolix.app.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;

import app.stream.AppLog;

/**
 * The application: device facts and player switches the screens read, and the analytics tracker.
 */
public class App extends Application {

    public static Context context;
    public static int sdk = Build.VERSION.SDK_INT, sdkVersion = Build.VERSION.SDK_INT;
    // Nothing sets it, so DeviceInfo keeps its stored or random ID.
    public static String macAddress;
    public static String source = "";
    public static int version;
    public static boolean isAmazon = "Amazon".equals(Build.MANUFACTURER);
    public static boolean extraPlayerOptions, showMenuButtonOption, menuButtonEnabled, menuButtonUsed, menuExits;
    // The labels of AccessActivity's refresh indexes: 0 every start, 1 never, then the intervals.
    public static ArrayList<String> plistRefreshOptions = new ArrayList<>(Arrays.asList("Every Start", "Never",
            "1 Hour", "3 Hours", "6 Hours", "12 Hours", "1 Day", "3 Days", "1 Week"));

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logError(e);
        }
        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        source = installer == null ? "" : installer;
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
