/*
 * Video-reward error codes. The first six match the interstitial codes one for one.
 * DidNotInitialize (7) has no BellevioErrorNumber name, so errorCode never returns it.
 */
package com.jalreza.videoreward;

import com.jalreza.common.BellevioErrorCode;

/**
 * One constant for every BellevioErrorNumber name, so an adapter can map by name.
 */
public enum BellevioVideoRewardErrorCode implements BellevioErrorCode {
    UnKnown(1, "Unknown error"),
    NoFill(2, "No fill"),
    Internal(3, "Internal error"),
    InvalidSpot(4, "Invalid spot"),
    FailedToPlayback(5, "Failed to playback"),
    Timeout(6, "Timeout"),
    DidNotInitialize(7, "The SDK did not initialize");

    private final int code;
    private final String message;

    BellevioVideoRewardErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getIntCode() {
        return code;
    }
}
