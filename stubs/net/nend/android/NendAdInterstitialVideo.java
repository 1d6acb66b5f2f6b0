// Stand-in for the nend ad SDK's interstitial video (an ad network's SDK, not rebuilt here).
package net.nend.android;

import android.content.Context;

public class NendAdInterstitialVideo extends NendAdVideo {
    public NendAdInterstitialVideo(Context context, int spotId, String apiKey) {
        super(context, spotId, apiKey);
    }

    public void setActionListener(NendAdVideoActionListener listener) {
        setListener(listener);
    }
}
