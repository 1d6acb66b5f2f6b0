package com.jalreza.videoreward;

import android.app.Activity;

import com.jalreza.common.BellevioErrorCode;
import com.jalreza.common.BellevioErrorNumber;
import com.jalreza.interstitial.BellevioInterstitial;
import com.jalreza.interstitial.BellevioInterstitialListener;

/**
 * A rewarded video: loads like BellevioInterstitial through the spot's "vrm" adapters, and its
 * listener also hears the reward.
 */
public class BellevioVideoReward extends BellevioInterstitial {
    private BellevioVideoRewardListener listener;

    public BellevioVideoReward(Activity activity, String media, int spot) {
        super(activity, media, spot, "vrm");
    }

    public void setBellevioVideoRewardListener(final BellevioVideoRewardListener listener) {
        this.listener = listener;
        setBellevioInterstitialListener(new BellevioInterstitialListener() {
            @Override
            public void onLoad(int status) {
                listener.onLoad(status);
            }

            @Override
            public void onFailed(int status) {
                listener.onFailed(status);
            }

            @Override
            public void onStart(int status) {
                listener.onStart(status);
            }

            @Override
            public void onStartFailed(int status) {
                listener.onStartFailed(status);
            }

            @Override
            public void onFinished(int status) {
                listener.onFinished(status);
            }

            @Override
            public void onClose(int status) {
                listener.onClose(status);
            }
        });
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
