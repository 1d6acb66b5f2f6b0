package com.cyvenor.common;

import java.util.List;

import org.json.JSONObject;

/**
 * A report to the SDK's server that NotificationQueue keeps, saves and sends until it is done.
 * The implementing class also has a static buildFromJSON(JSONObject) that reads toJSON()'s form.
 */
public interface PendingNotification {
    JSONObject toJSON();

    /** Seconds it stays worth sending after its creation; zero or less never expires. */
    long getValidityPeriod();

    /** Seconds since the epoch. */
    long getCreationTime();

    String getTag();

    /** The JSON body that is posted. */
    String getQueryContent();

    /** Where it is posted. */
    String getInstallUrl();

    void onNotified(JSONObject result);

    boolean shouldSend(List<PendingNotification> notifications);

    boolean shouldSave();

    void setNoRetry(boolean noRetry);
}
