// Stand-in for the i-mobile ad SDK's failure reason (an ad network's SDK, not rebuilt here).
package jp.co.imobile.sdkads.android;

public enum FailNotificationReason {
    PARAM, AD_NOT_READY, RESPONSE, UNKNOWN
}
