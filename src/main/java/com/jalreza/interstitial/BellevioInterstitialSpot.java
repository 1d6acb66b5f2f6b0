/*
 * Pairs a spot number with the parameters the server gave an adapter for it; both are fixed at
 * construction.
 */
package com.jalreza.interstitial;

public class BellevioInterstitialSpot {
    private final int spot;
    private final BellevioInterstitialParam param;

    BellevioInterstitialSpot(int spot, BellevioInterstitialParam param) {
        this.spot = spot;
        this.param = param;
    }

    public int getSpot() {
        return spot;
    }

    public BellevioInterstitialParam getParam() {
        return param;
    }
}
