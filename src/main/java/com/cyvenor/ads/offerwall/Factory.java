/*
 * Holds the offerwall's process-wide state in static fields and drives its background work.
 * initialize() stores the app key, test mode and receiver, then a new thread reads the advertising
 * id, the android_id and the settings; initializationFinished turns true only when
 * onSettingsLoaded() is called. runInstallReport() posts to the settings' install_report URL on a
 * worker thread and hands the parsed answer to the receiver on the main thread. The device getters
 * and getInvalids() read the stored application context, so initialize() must run before them.
 */
package com.cyvenor.ads.offerwall;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.widget.Toast;

import com.cyvenor.common.AdvertisingIdHandler;
import com.cyvenor.common.Logger;
import com.cyvenor.common.NetworkException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The offerwall's state: the app key, test mode and receiver that initialize() was given, the
 * device's ids, and the install report.
 */
public final class Factory {
    /**
     * Set by each initialize(); runInstallReport() does nothing while it is null.
     */
    static Factory instance;
    /**
     * The application context, not the activity passed in, so holding it in a static field keeps
     * no activity alive.
     */
    static Context context;
    /**
     * Test mode as given to initialize(); Const.getMode() reads it.
     */
    static int mode;

    private static String appId;
    /**
     * Kept across initialize() calls that pass null, so JSController.start() leaves an earlier
     * receiver in place.
     */
    private static AdSpotOfferwallReceiver receiver;
    private static String mid;
    private static String googleAid;
    private static boolean googleAdTrackingEnabled;
    /**
     * Volatile so that a write made on one thread is seen by isInitializationFinished() on
     * another.
     */
    private static volatile boolean initializationFinished;
    /**
     * Bound to the main looper, so the runnables posted through it run on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private Factory() {
    }

    /**
     * Can be called again; each call replaces the key, mode and instance, resets
     * initializationFinished to false and starts a new background load.
     */
    public static void initialize(Context activity, AdSpotOfferwallReceiver offerwallReceiver, String appKey, int testMode) {
        synchronized (Factory.class) {
            context = activity.getApplicationContext();
            appId = appKey;
            mode = testMode;
            if (offerwallReceiver != null) {
                receiver = offerwallReceiver;
            }
            instance = new Factory();
            initializationFinished = false;
        }
        // The advertising id, android_id and settings are read off the calling thread, since the
        // Play services lookup and the settings request can block.
        new Thread() {
            @Override
            public void run() {
                AdvertisingIdHandler ids = AdvertisingIdHandler.getInstance(context);
                googleAid = ids.getAdvertisingId();
                // Tracking counts as enabled only with an id and without the limit-ad-tracking
                // flag; with no Play services the id is null, so this is false.
                googleAdTrackingEnabled = googleAid != null && !ids.isLimitAdTrackingEnabled();
                loadMid();
                SettingsCache.setExpireTime(0);
                try {
                    SettingsCache.refreshSettings();
                } catch (NetworkException e) {
                    // A failed load is only logged; the thread then ends without retrying.
                    Logger.warn("Failed to load the offerwall settings - message:" + e.getMessage());
                }
            }
        }.start();
    }

    public static boolean isInitializationFinished() {
        return initializationFinished;
    }

    static void onSettingsLoaded() {
        initializationFinished = true;
    }

    public static void launchOfferWall(Activity activity, String pointName, String videoAnchorCode) {
        Intent intent = new Intent(activity, WallActivity.class);
        intent.putExtra("cuid", pointName);
        intent.putExtra("scn", videoAnchorCode);
        activity.startActivity(intent);
    }

    /**
     * Reports installs to the server and tells the receiver the result on the UI thread.
     */
    public static void runInstallReport() {
        if (instance == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // Stays null when the request or the JSON parse fails, which the receiver hears as
                // summaryNotReceived().
                JSONObject answer = null;
                try {
                    String body = new ApiRequest().postRequest(SettingsCache.getUrl("install_report"),
                            new ArrayList<Pair<String, String>>(), true);
                    answer = new JSONObject(body);
                } catch (Exception e) {
                    Logger.warn("Failed to report installs - message:" + e.getMessage());
                }
                // Copied to a final local so the main-thread runnable can read it.
                final JSONObject result = answer;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no receiver registered, the answer is dropped.
                        if (receiver == null) {
                            return;
                        }
                        // For example {"result":"ok","point":5} calls rewardAdded(5) and
                        // {"result":"NG"} calls rewardFailed(); an OK answer with point 0 or no
                        // point calls nothing.
                        if (result == null) {
                            receiver.summaryNotReceived();
                        } else if (!"OK".equalsIgnoreCase(result.optString("result"))) {
                            receiver.rewardFailed();
                        } else if (result.optInt("point") > 0) {
                            receiver.rewardAdded(result.optInt("point"));
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * True when the device is online; otherwise the user is told so.
     */
    public static boolean isAvailable(Activity activity) {
        // Only the active network counts; one that exists but is not connected also shows the
        // message.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            return true;
        }
        // The toast text comes from the loaded settings, so its wording depends on SettingsCache.
        Toast.makeText(activity, SettingsCache.getMessage("no_network_error"), Toast.LENGTH_LONG).show();
        return false;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getMid() {
        return mid;
    }

    public static void loadMid() {
        // Needs context, so it works only after initialize(), whose background thread also calls
        // it.
        mid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getGoogleAid() {
        return googleAid;
    }

    public static boolean isGoogleAdTrackingEnabled() {
        return googleAdTrackingEnabled;
    }

    /**
     * No null check on context: calling the operator getters before initialize() throws a
     * NullPointerException.
     */
    private static TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getNetworkOperator() {
        return telephony().getNetworkOperator();
    }

    public static String getNetworkOperatorName() {
        return telephony().getNetworkOperatorName();
    }

    public static String getSimOperator() {
        return telephony().getSimOperator();
    }

    public static String getSimOperatorName() {
        return telephony().getSimOperatorName();
    }

    public static String getMediaPackageName() {
        // Unlike the other getters, this one tolerates a missing context and returns null.
        return context == null ? null : context.getPackageName();
    }

    /**
     * The settings' checklist items found on this device: running processes (invalids_1),
     * executables on the path (invalids_2), files (invalids_3) and installed packages (invalids_4).
     */
    public static Map<String, List<String>> getInvalids() {
        // All four keys are always present, each mapped to an empty list when nothing matched.
        Map<String, List<String>> invalids = new HashMap<String, List<String>>();
        List<String> running = new ArrayList<String>();
        ActivityManager activities = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null list is treated as no running processes.
        List<ActivityManager.RunningAppProcessInfo> processes = activities.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                running.add(process.processName);
            }
        }
        List<String> found = new ArrayList<String>();
        for (String process : SettingsCache.getProcesses()) {
            // Only exact process names match.
            if (running.contains(process)) {
                found.add(process);
            }
        }
        invalids.put("invalids_1", found);

        found = new ArrayList<String>();
        String path = System.getenv("PATH");
        for (String executable : SettingsCache.getExecutables()) {
            // An unset PATH becomes one empty segment, which the length check skips; for PATH
            // "/a::/b" only /a and /b are searched.
            for (String dir : (path == null ? "" : path).split(":")) {
                if (dir.length() > 0 && new File(dir, executable).exists()) {
                    found.add(executable);
                    // Stops at the first directory that has it, so each executable is listed once.
                    break;
                }
            }
        }
        invalids.put("invalids_2", found);

        found = new ArrayList<String>();
        for (String file : SettingsCache.getFiles()) {
            if (new File(file).exists()) {
                found.add(file);
            }
        }
        invalids.put("invalids_3", found);

        found = new ArrayList<String>();
        PackageManager packages = context.getPackageManager();
        for (String name : SettingsCache.getPackageNames()) {
            try {
                // A successful lookup means installed; a NameNotFoundException leaves the name
                // out.
                packages.getApplicationInfo(name, 0);
                found.add(name);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        invalids.put("invalids_4", found);
        return invalids;
    }
}
