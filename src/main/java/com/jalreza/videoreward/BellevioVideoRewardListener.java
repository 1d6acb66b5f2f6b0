package com.jalreza.videoreward;

/**
 * Hears one rewarded video's events; a failure's status is its error's int code, else 0.
 */
public interface BellevioVideoRewardListener {
    void onLoad(int status);

    void onFailed(int status);

    void onStart(int status);

    void onStartFailed(int status);

    void onFinished(int status);

    void onClose(int status);

    void onReward(int status);

    void onRewardCanceled(int status);
}
