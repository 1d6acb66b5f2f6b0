package com.jalreza.videoreward;

import com.jalreza.interstitial.BellevioInterstitialListener;

/**
 * Hears one rewarded video's events: an interstitial's, and the reward.
 */
public interface BellevioVideoRewardListener extends BellevioInterstitialListener {
    void onReward(int status);

    void onRewardCanceled(int status);
}
