/*
 * Holds state shared across the SDK. init reads the server URL from manifest meta-data and fetches
 * the media's configs for the given spots on a background thread. Then, on the main looper, it
 * calls each adapter class's static init once and publishes the configs. Loads queued by
 * whenInitialized run right after that, in the order they arrived. get is the shared HTTP helper,
 * and the media user id is kept here for reward callbacks.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.jalreza.common.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the media's adapter configs from the SDK's server and initializes each adapter class
 * with them. Loads asked for before the configs arrive wait for them.
 */
public class BellevioVideoAds {
    /** The manifest meta-data that names the SDK's server. */
    static final String SERVER_URL_KEY = "com.jalreza.SERVER_URL";
    /**
     * The prefix joined to a config's class name to load the adapter by reflection; the trailing
     * dot is needed.
     */
    static final String ADAPTER_PACKAGE = "com.jalreza.interstitial.mediationadapter.";

    private static String mediaUserID;
    /**
     * Null until initAdapters runs, and that null is what makes whenInitialized queue loads.
     */
    private static ArrayList<BellevioInterstitialConfig> configs;
    private static final List<Runnable> waiting = new ArrayList<Runnable>();

    public static void init(final Activity activity, final String media, final int[] spots) {
        final String serverUrl = getServerUrl(activity);
        final StringBuilder spotList = new StringBuilder();
        for (int spot : spots) {
            // Comma-joins the spots: {1, 2, 3} gives "1,2,3", and an empty array gives an empty
            // list.
            spotList.append(spotList.length() == 0 ? "" : ",").append(spot);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<BellevioInterstitialConfig> list = new ArrayList<BellevioInterstitialConfig>();
                try {
                    JSONArray array = new JSONObject(get(serverUrl + "/bellevio/config/" + media + ".json?spots=" + spotList))
                            .getJSONArray("configs");
                    for (int i = 0; i < array.length(); i++) {
                        list.add(new BellevioInterstitialConfig(array.getJSONObject(i)));
                    }
                } catch (Exception e) {
                    // A failure keeps the configs parsed before it in the list. The main-looper
                    // step below still runs, so queued loads are released; with no matching
                    // configs they end in NoFill.
                    Log.e(e);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        initAdapters(activity, list);
                    }
                });
            }
        }).start();
    }

    private static void initAdapters(Activity activity, ArrayList<BellevioInterstitialConfig> list) {
        // The LinkedHashSet keeps first-seen order and gives each adapter class one init call,
        // which receives the full config list.
        Set<String> classNames = new LinkedHashSet<String>();
        for (BellevioInterstitialConfig config : list) {
            classNames.add(config.getClassName());
        }
        for (String className : classNames) {
            try {
                Class.forName(ADAPTER_PACKAGE + className).getMethod("init", Activity.class, ArrayList.class)
                        .invoke(null, activity, list);
            } catch (Exception e) {
                Log.e(e);
            }
        }
        // Published after the adapter inits, so no queued load creates an adapter before its class
        // was initialized.
        configs = list;
        for (Runnable load : waiting) {
            load.run();
        }
        waiting.clear();
    }

    /** Runs the load on the UI thread once the configs are there. */
    static void whenInitialized(Runnable load) {
        if (configs != null) {
            load.run();
        } else {
            waiting.add(load);
        }
    }

    static ArrayList<BellevioInterstitialConfig> getConfigs() {
        return configs;
    }

    public static void setMediaUserID(String mediaUserID) {
        BellevioVideoAds.mediaUserID = mediaUserID;
    }

    public static String getMediaUserID() {
        return mediaUserID;
    }

    public static String getServerUrl(Context context) {
        try {
            // A missing meta-data bundle or key, or a failed lookup, yields null.
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(SERVER_URL_KEY);
        } catch (Exception e) {
            Log.e(e);
            return null;
        }
    }

    /** A GET's body, or an exception when the server can't be reached or answers no 200. */
    public static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop; the body is then
            // decoded as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
