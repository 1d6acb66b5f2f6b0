/*
 * Drives one spot through a waterfall: load waits for the server configs, keeps the ones of this
 * ad's type that list the spot, then creates and fetches one adapter at a time. Adapter callbacks
 * are posted to the main looper and handled in dispatch, which accepts a load or failure only from
 * the adapter now fetching. The first load ends the waterfall and is held until show hands it on;
 * running out of candidates reports the last error. Together, candidates, current and loaded mark
 * a load as idle, running or done.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.jalreza.common.BellevioErrorCode;
import com.jalreza.common.BellevioErrorNumber;
import com.jalreza.common.Log;
import com.jalreza.interstitial.mediationadapter.AdapterBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one spot's ad by trying the spot's adapters of its type in the server's order: the first
 * that loads is shown; when all fail the listener hears onFailed. Adapter events reach the
 * listener on the UI thread.
 */
public class BellevioInterstitial {
    private final Activity activity;
    private final int spot;
    private final String type;
    /**
     * Every adapter event goes through this main-looper handler, so dispatch and the state it
     * changes run on the UI thread, whatever thread the adapter reports from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BellevioInterstitialListener listener;
    /**
     * Every adapter this ad has set up, including ones that failed, so pause and resume reach them
     * all.
     */
    private final List<AdapterBase> adapters = new ArrayList<AdapterBase>();
    /**
     * Configs still to try; null when no load is running, and an empty list while a load waits for
     * configs.
     */
    private List<BellevioInterstitialConfig> candidates;
    private AdapterBase current;
    private AdapterBase loaded;
    private BellevioErrorCode lastError;

    public BellevioInterstitial(Activity activity, String media, int spot) {
        this(activity, media, spot, "instl");
    }

    protected BellevioInterstitial(Activity activity, String media, int spot, String type) {
        this.activity = activity;
        this.spot = spot;
        this.type = type;
    }

    public void setBellevioInterstitialListener(BellevioInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        // The empty list is set before waiting, so a second call while configs are pending or a
        // fetch runs returns here, as does a call while an ad is loaded.
        if (candidates != null || loaded != null) {
            return;
        }
        candidates = new ArrayList<BellevioInterstitialConfig>();
        BellevioVideoAds.whenInitialized(new Runnable() {
            @Override
            public void run() {
                for (BellevioInterstitialConfig config : BellevioVideoAds.getConfigs()) {
                    if (config.getType().equals(type) && config.findSpot(spot) != null) {
                        candidates.add(config);
                    }
                }
                // Example: with two candidates, the first reports Timeout and the second's class
                // fails to load; onFailed then gets 6, not NoFill's 2.
                lastError = BellevioInterstitialErrorCode.NoFill;
                fetchNext();
            }
        });
    }

    private void fetchNext() {
        // Resetting candidates and current lets a later load start over, and it makes dispatch
        // drop late events from old adapters.
        if (candidates.isEmpty()) {
            candidates = null;
            current = null;
            if (listener != null) {
                listener.onFailed(lastError.getIntCode());
            }
            return;
        }
        BellevioInterstitialConfig config = candidates.remove(0);
        try {
            AdapterBase adapter = (AdapterBase) Class.forName(BellevioVideoAds.ADAPTER_PACKAGE + config.getClassName()).newInstance();
            // A class that does not allow this type is skipped without touching lastError; each
            // skip or exception recurses once into the next candidate.
            if (!java.util.Arrays.asList(adapter.getAllowedTypes()).contains(type)) {
                fetchNext();
                return;
            }
            adapter.setup(this, activity, type, config.findSpot(spot).getParam().parameters);
            adapters.add(adapter);
            // current is set before fetch so that the posted load or failed event, which runs
            // later on the main looper, matches it.
            current = adapter;
            Log.d("fetch " + config.getClassName() + " for spot " + spot);
            adapter.fetch(spot);
        } catch (Exception e) {
            Log.e(e);
            fetchNext();
        }
    }

    public boolean canShow() {
        return loaded != null;
    }

    public void show() {
        if (loaded == null) {
            return;
        }
        AdapterBase adapter = loaded;
        // Cleared before show, so canShow turns false at once and a new load can begin.
        loaded = null;
        adapter.show(spot);
    }

    public void pause(Activity activity) {
        for (AdapterBase adapter : adapters) {
            adapter.pause();
        }
    }

    public void resume(Activity activity) {
        for (AdapterBase adapter : adapters) {
            adapter.resume(activity);
        }
    }

    public int getSpot() {
        return spot;
    }

    /** Called by the adapters, from any thread. */
    public void onAdapterEvent(final AdapterBase adapter, final String event, final BellevioErrorCode error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(adapter, event, error);
            }
        });
    }

    private void dispatch(AdapterBase adapter, String event, BellevioErrorCode error) {
        if (event.equals("load")) {
            // A load from an adapter that is no longer current, or a second load, is dropped.
            if (adapter == current && loaded == null) {
                loaded = adapter;
                current = null;
                candidates = null;
                if (listener != null) {
                    listener.onLoad(0);
                }
            }
        } else if (event.equals("failed")) {
            if (adapter == current) {
                Log.d("fetch failed: " + error.getMessage());
                lastError = error;
                fetchNext();
            }
        } else if (listener != null) {
            // Other events need a listener; the status is the error's int code, or 0 when there is
            // no error. Names not matched below, such as the reward events, go to onRewardEvent.
            int status = error == null ? 0 : error.getIntCode();
            if (event.equals("start")) {
                listener.onStart(status);
            } else if (event.equals("startFailed")) {
                listener.onStartFailed(status);
            } else if (event.equals("finished")) {
                listener.onFinished(status);
            } else if (event.equals("close")) {
                listener.onClose(status);
            } else {
                onRewardEvent(event);
            }
        }
    }

    /** The rewarded video hears "reward" and "rewardCanceled" here. */
    protected void onRewardEvent(String event) {
    }

    public BellevioErrorCode errorCode(BellevioErrorNumber number) {
        // Maps by valueOf on the name; every BellevioErrorNumber name exists in this enum, so the
        // lookup finds a match.
        return BellevioInterstitialErrorCode.valueOf(number.name());
    }
}
