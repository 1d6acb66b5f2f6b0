// Stand-in for the i-mobile ad SDK's listener (an ad network's SDK, not rebuilt here).
package jp.co.imobile.sdkads.android;

public abstract class ImobileSdkAdListener {
    public void onAdReadyCompleted() {
    }

    public void onFailed(FailNotificationReason reason) {
    }

    public void onAdShowCompleted() {
    }

    public void onAdCliclkCompleted() {
    }

    public void onAdCloseCompleted() {
    }
}
