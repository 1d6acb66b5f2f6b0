/*
 * Holds a reward result's status, whose only value is SHOWN.
 */
package com.jalreza.videoreward;

public class BellevioVideoRewardResult {
    public enum Status {
        SHOWN
    }

    private Status status;

    public void setStatus(Status status) {
        this.status = status;
    }
}
