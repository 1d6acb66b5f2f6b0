// Stand-in for the VeltaNex ad network SDK's reward (an ad network's SDK, not rebuilt here).
package com.veltanex.sdk;

public class VeltaNexAdReward {
    private final boolean success;

    VeltaNexAdReward(boolean success) {
        this.success = success;
    }

    public boolean success() {
        return success;
    }
}
