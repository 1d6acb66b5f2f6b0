// Stand-in for the nend ad SDK's rewarded video listener (an ad network's SDK, not rebuilt here).
package net.nend.android;

public interface NendAdRewardedActionListener extends NendAdVideoActionListener {
    void onRewarded(NendAdVideo video, NendAdRewardItem item);
}
