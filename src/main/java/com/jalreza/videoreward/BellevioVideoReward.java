/*
 * Limits the waterfall to "vrm" configs and maps adapter errors to the video-reward codes. It also
 * turns the reward events that dispatch passes on into onReward and onRewardCanceled, each with
 * status 0.
 */
package com.jalreza.videoreward;

import android.app.Activity;

import com.jalreza.common.BellevioErrorCode;
import com.jalreza.common.BellevioErrorNumber;
import com.jalreza.interstitial.BellevioInterstitial;

/**
 * A rewarded video: loads like BellevioInterstitial through the spot's "vrm" adapters, and its
 * listener also hears the reward.
 */
public class BellevioVideoReward extends BellevioInterstitial {
    /**
     * Kept under its own type so reward events can reach onReward; the same object is also the
     * base listener.
     */
    private BellevioVideoRewardListener listener;

    public BellevioVideoReward(Activity activity, String media, int spot) {
        super(activity, media, spot, "vrm");
    }

    public void setBellevioVideoRewardListener(BellevioVideoRewardListener listener) {
        this.listener = listener;
        setBellevioInterstitialListener(listener);
    }

    public void showRewardVideo() {
        show();
    }

    @Override
    protected void onRewardEvent(String event) {
        if (event.equals("reward")) {
            listener.onReward(0);
        } else if (event.equals("rewardCanceled")) {
            listener.onRewardCanceled(0);
        }
    }

    @Override
    public BellevioErrorCode errorCode(BellevioErrorNumber number) {
        return BellevioVideoRewardErrorCode.valueOf(number.name());
    }
}
