// Stand-in for the nend ad SDK's rewarded video (an ad network's SDK, not rebuilt here): a played
// video reports its reward.
package net.nend.android;

import android.content.Context;

public class NendAdRewardedVideo extends NendAdVideo {
    public NendAdRewardedVideo(Context context, int spotId, String apiKey) {
        super(context, spotId, apiKey);
    }

    public void setActionListener(NendAdRewardedActionListener listener) {
        setListener(listener);
    }

    @Override
    void played(NendAdVideoActionListener listener) {
        ((NendAdRewardedActionListener) listener).onRewarded(this, new NendAdRewardItem("coin", 1));
    }
}
