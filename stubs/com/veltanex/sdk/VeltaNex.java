// Stand-in for the VeltaNex ad network SDK (an ad network's SDK, not rebuilt here). A load of a
// zone it was initialized with fills; a show reports start, finish and close on the UI thread, as
// if nobody watched, and a rewarded show reports its reward.
package com.veltanex.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.veltanex.listener.VeltaNexAdAvailabilityListener;
import com.veltanex.listener.VeltaNexAdListener;
import com.veltanex.listener.VeltaNexAdRewardListener;
import com.veltanex.listener.VeltaNexLoadListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Zone ids from initialize collect in one static set, and load marks a known zone ready. Each show
 * removes that mark, so a second show without a new load posts NO_READY. The reward goes to the
 * listener set when the show was called, not a later one.
 */
public class VeltaNex {
    public enum VeltaNexError {
        NO_AD, NO_READY, NETWORK_ERROR, UNKNOWN
    }

    private static final String TAG = "VeltaNex";
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<String> zones = new HashSet<>();
    private static final Set<String> ready = new HashSet<>();
    private static final List<VeltaNexAdAvailabilityListener> availabilityListeners = new CopyOnWriteArrayList<>();
    private static VeltaNexAdRewardListener rewardListener;

    public static synchronized void initialize(Activity activity, String options, String appId, String[] zoneIds) {
        Log.d(TAG, "initialize " + appId + " " + Arrays.toString(zoneIds));
        zones.addAll(Arrays.asList(zoneIds));
    }

    public static void addAdAvailabilityListener(VeltaNexAdAvailabilityListener listener) {
        availabilityListeners.add(listener);
    }

    public static synchronized void load(final String zoneId, final VeltaNexLoadListener listener) {
        final boolean fills = zones.contains(zoneId);
        if (fills) {
            ready.add(zoneId);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fills) {
                    for (VeltaNexAdAvailabilityListener l : availabilityListeners) {
                        l.onVeltaNexAdAvailabilityChange(zoneId, true);
                    }
                    listener.onVeltaNexLoadSuccess(zoneId);
                } else {
                    listener.onVeltaNexLoadFail(zoneId, VeltaNexError.NO_AD);
                }
            }
        });
    }

    public static synchronized boolean isReady(String zoneId) {
        return ready.contains(zoneId);
    }

    public static void setAdRewardListener(VeltaNexAdRewardListener listener) {
        rewardListener = listener;
    }

    public static void showVideo(String zoneId, VeltaNexAdListener listener) {
        play(zoneId, listener, false);
    }

    public static void showRewardVideo(String zoneId, VeltaNexAdListener listener) {
        play(zoneId, listener, true);
    }

    private static synchronized void play(final String zoneId, final VeltaNexAdListener listener, final boolean rewarded) {
        final boolean playable = ready.remove(zoneId);
        final VeltaNexAdRewardListener reward = rewardListener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!playable) {
                    listener.onVeltaNexVideoPlayError(zoneId, VeltaNexError.NO_READY);
                    return;
                }
                listener.onVeltaNexVideoStart(zoneId);
                listener.onVeltaNexVideoFinish(zoneId, rewarded);
                if (rewarded && reward != null) {
                    reward.onVeltaNexAdReward(new VeltaNexAdReward(true));
                }
                listener.onVeltaNexVideoClose(zoneId);
            }
        });
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
    }

    public static void onResume() {
        Log.d(TAG, "onResume");
    }
}
