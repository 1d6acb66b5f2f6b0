package com.jalreza.interstitial;

/**
 * Hears one interstitial's events; a failure's status is its error's int code, else 0.
 */
public interface BellevioInterstitialListener {
    void onLoad(int status);

    void onFailed(int status);

    void onStart(int status);

    void onStartFailed(int status);

    void onFinished(int status);

    void onClose(int status);
}
