// Stand-in for the nend ad SDK's video ad (an ad network's SDK, not rebuilt here). A load of a
// spot with its api key fills (error 204 otherwise); a show reports shown, then closed, on the UI
// thread.
package net.nend.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class NendAdVideo {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int spotId;
    private final String apiKey;
    private NendAdVideoActionListener listener;
    private volatile boolean loaded;

    NendAdVideo(Context context, int spotId, String apiKey) {
        this.spotId = spotId;
        this.apiKey = apiKey;
    }

    void setListener(NendAdVideoActionListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final boolean fills = spotId > 0 && apiKey != null && !apiKey.isEmpty();
        loaded = fills;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (fills) {
                    listener.onLoaded(NendAdVideo.this);
                } else {
                    listener.onFailedToLoad(NendAdVideo.this, 204);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void showAd(Activity activity) {
        final boolean playable = loaded;
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!playable) {
                    listener.onFailedToPlay(NendAdVideo.this);
                    return;
                }
                listener.onShown(NendAdVideo.this);
                played(listener);
                listener.onClosed(NendAdVideo.this);
            }
        });
    }

    /** What a played video reports between shown and closed. */
    void played(NendAdVideoActionListener listener) {
    }

    public void releaseAd() {
        loaded = false;
        listener = null;
    }
}
