// Stand-in for the i-mobile ad SDK (an ad network's SDK, not rebuilt here). A start of a spot
// registered with its publisher, media and spot ids fills; a show reports shown, then closed, on
// the UI thread.
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A spot fills only if all three ids were non-empty when it was registered. The listener is read
 * when start or showAd is called, so a spot with none reports nothing.
 */
public class ImobileSdkAd {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<String> registered = new HashSet<>();
    private static final Map<String, ImobileSdkAdListener> listeners = new HashMap<>();

    public static synchronized void registerSpotFullScreen(Activity activity, String publisherId, String mediaId, String spotId) {
        if (!isEmpty(publisherId) && !isEmpty(mediaId) && !isEmpty(spotId)) {
            registered.add(spotId);
        }
    }

    public static synchronized void setImobileSdkAdListener(String spotId, ImobileSdkAdListener listener) {
        listeners.put(spotId, listener);
    }

    public static synchronized void start(final String spotId) {
        final ImobileSdkAdListener listener = listeners.get(spotId);
        final boolean fills = registered.contains(spotId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (fills) {
                    listener.onAdReadyCompleted();
                } else {
                    listener.onFailed(FailNotificationReason.PARAM);
                }
            }
        });
    }

    public static synchronized void showAd(Activity activity, final String spotId) {
        final ImobileSdkAdListener listener = listeners.get(spotId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdShowCompleted();
                    listener.onAdCloseCompleted();
                }
            }
        });
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
