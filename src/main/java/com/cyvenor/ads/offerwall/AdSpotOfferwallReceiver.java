package com.cyvenor.ads.offerwall;

/**
 * Hears the result of an install report (AdSpot.Offerwall.confirmRewards()).
 */
public interface AdSpotOfferwallReceiver {
    /** The server granted these points for installs since the last report. */
    void rewardAdded(int point);

    /** The server refused the report. */
    void rewardFailed();

    /** No readable answer came back. */
    void summaryNotReceived();
}
