/*
 * Stores notifications as one JSON array string in SharedPreferences under storageKey and delivers
 * them by HTTP POST from a background thread. addNotification appends to the stored list and
 * starts the worker, while resume starts it only when something is stored. Each worker round
 * reloads the list, skips expired entries, sends each one repeatedly while sends succeed and
 * shouldSend allows, then writes back only those whose shouldSave is true. The worker sleeps
 * retryIntervalMs between rounds and ends once the stored list is empty. stateLock serializes
 * whole load-modify-save sequences between callers and the worker, and listLock wraps each single
 * read or write of the preference.
 */
package com.cyvenor.common;

import android.content.SharedPreferences;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationQueue {
    
    /**
     * Replaced by a new thread whenever it is null or no longer alive; both starting paths run
     * under stateLock.
     */
    private Thread workerThread = null;
    
    /**
     * Held around each load-modify-save and each sending round, so an added notification cannot be
     * overwritten when the worker saves its list.
     */
    private Object stateLock = new Object();
    
    /**
     * Guards single reads and writes of the stored string; it is taken inside stateLock, never the
     * other way round.
     */
    private Object listLock = new Object();
    
    private SharedPreferences preferences;
    
    private String storageKey;
    
    /**
     * Each stored entry is offered to every class here; a class must expose a static
     * buildFromJSON(JSONObject) returning a PendingNotification.
     */
    private List<Class<?>> notificationClasses = null;
    
    /**
     * Pause between rounds; zero makes the worker exit at once without sending.
     */
    private long retryIntervalMs;
    
    private HttpRequester httpRequester = null;
    
    public NotificationQueue(List<Class<?>> notificationClasses,
            SharedPreferences preferences, String storageKey,
            long retryIntervalMs) {
        this.notificationClasses = notificationClasses;
        this.httpRequester = new HttpRequester();
        this.preferences = preferences;
        this.storageKey = storageKey;
        this.retryIntervalMs = retryIntervalMs;
    }
    
    /**
     * Calls the static builder with a null receiver; any failure, including a missing method, a
     * failed cast or an exception from the builder, is logged and yields null.
     */
    private PendingNotification createNotification(Class<?> clazz,
            JSONObject json) {
        PendingNotification notification = null;
        try {
            Method buildMethod = clazz.getMethod("buildFromJSON",
                    JSONObject.class);
            // The classes are package-private in another package.
            buildMethod.setAccessible(true);
            notification = (PendingNotification) buildMethod.invoke(null, json);
        } catch (Exception e) {
            Logger.log(NotificationQueue.class.toString(),
                    "Error when instantiate from JSON", e);
        }
        return notification;
    }
    
    /**
     * Replaces the whole stored array; a null or empty list stores an empty array, which later
     * loads as an empty queue. commit writes synchronously, so the next load sees the new value.
     */
    private void saveNotifications(List<PendingNotification> notifications) {
        synchronized (this.listLock) {
            JSONArray array = new JSONArray();
            if (notifications != null) {
                for (PendingNotification notif : notifications) {
                    array.put(notif.toJSON());
                }
            }
            SharedPreferences.Editor prefsEditor = this.preferences.edit();
            prefsEditor.putString(this.storageKey, array.toString());
            prefsEditor.commit();
        }
    }
    
    /**
     * Decodes the full list only to test emptiness; an unreadable stored value counts as empty.
     */
    private boolean hasPendingNotifications() {
        List<PendingNotification> notifications;
        boolean result = false;
        synchronized (this.stateLock) {
            notifications = loadNotifications();
            result = !notifications.isEmpty();
        }
        return result;
    }
    
    /**
     * Creation time and validity period are both in seconds, and a period of zero or less means
     * the entry never expires. Example: created at 1000, period 60, now 1060 gives 60 - 60 = 0, so
     * the entry is too old.
     */
    private boolean isTooOld(PendingNotification notification) {
        // Too old ?
        long timeToLive = notification.getValidityPeriod();
        if (timeToLive > 0) {
            long nowInSec = System.currentTimeMillis() / 1000;
            long createdInSec = notification.getCreationTime();
            if (timeToLive > 0 && timeToLive - (nowInSec - createdInSec) <= 0) {
                Logger.log(
                        NotificationQueue.class.toString(),
                        "This notification " + notification.getTag()
                                + " is too old");
                return true;
            }
        }
        return false;
    }
    
    /**
     * Callers hold stateLock, so two callers cannot both start a worker.
     */
    private void ensureThreadRunning() {
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new NotificationThread();
            workerThread.start();
        }
    }
    
    /**
     * True only when both the numeric code and the status text are 200. The caller keeps resending
     * while this is true and shouldSend allows it. A non-200 reply passes on the server's no-retry
     * flag, and a NetworkException marks the notification as not retryable; both return false.
     */
    private boolean sendNotification(PendingNotification notification) {
        // Stays false on every failure path, which ends the caller's resend loop.
        boolean retry = false;
        String data = notification.getQueryContent();
        try {
            HttpRequester.HttpResponse response = this.httpRequester.send(
                    notification.getInstallUrl(), data, "application/json", "POST");
            // The HTTP status and the resultCode string from the response must both be 200.
            if (response.statusCode == 200
                    && response.resultCode.equals(String.valueOf(200))) {
                notification.onNotified(response.json);
                retry = true;
            } else {
                Logger.warn(
                        NotificationQueue.class.toString(),
                        "Notification failed - no retry ? "
                                + response.message);
                notification.setNoRetry(response.noRetry);
            }
        } catch (NetworkException e) {
            notification.setNoRetry(true);
            Logger.log(NotificationQueue.class.toString(),
                    "Notification failed", e);
        }
        return retry;
    }
    
    /**
     * An entry accepted by two registered classes is added twice. A JSONException stops decoding
     * and returns the entries built so far; a missing key reads as an empty string and gives an
     * empty list.
     */
    private List<PendingNotification> loadNotifications() {
        synchronized (this.listLock) {
            List<PendingNotification> notifications = new ArrayList<PendingNotification>();
            String value = this.preferences.getString(this.storageKey, "");
            if (value.length() > 0) {
                try {
                    JSONArray array = new JSONArray(value);
                    for (int i = 0; i < array.length(); i++) {
                        for (Class<?> cls : notificationClasses) {
                            PendingNotification notification = createNotification(
                                    cls, array.getJSONObject(i));
                            if (notification != null) {
                                notifications.add(notification);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Logger.log(NotificationQueue.class.toString(),
                            "Failed to decode stored JSON Object", e);
                }
            }
            return notifications;
        }
    }
    
    /**
     * Runs on the worker under stateLock, so no add can interleave between the load and the final
     * save.
     */
    private void sendPending() {
        boolean retryable = false;
        List<PendingNotification> retryAgain = new ArrayList<PendingNotification>();
        List<PendingNotification> notifications = loadNotifications();
        if (notifications != null && !notifications.isEmpty()) {
            Logger.log(NotificationQueue.class.toString(),
                    "********* There are " + notifications.size()
                            + " notifications to send *********");
            for (PendingNotification notification : notifications) {
                Logger.log(NotificationQueue.class.toString(),
                        "---> Try to notify : " + notification.getTag());
                // Expired entries are never added to retryAgain, so the save below drops them from
                // storage.
                if (isTooOld(notification)) {
                    continue;
                }
                // Send
                retryable = true;
                // shouldSend sees the whole loaded list, so it can decide based on the other
                // queued notifications.
                while (retryable && notification.shouldSend(notifications)) {
                    retryable = sendNotification(notification);
                }
                // shouldSave alone decides whether the entry is kept, whatever the last send
                // returned.
                if (notification.shouldSave()) {
                    retryAgain.add(notification);
                    Logger.log(NotificationQueue.class.toString(),
                            "-x- Notification failed : " + notification.getTag());
                } else {
                    Logger.log(NotificationQueue.class.toString(),
                            "-o- Notification succeed : " + notification.getTag());
                }
            }
            // Only the failed notifications are kept for the next round
            saveNotifications(retryAgain);
        }
    }
    
    /**
     * Checks the thread first so the stored list is decoded only when no worker is running;
     * re-entering stateLock in the helpers is allowed because Java monitors are reentrant.
     */
    public synchronized void resume() {
        synchronized (this.stateLock) {
            if (workerThread == null || !workerThread.isAlive()) {
                if (hasPendingNotifications()) {
                    ensureThreadRunning();
                }
            }
        }
    }
    
    /**
     * Blocks while a worker round holds stateLock, then appends to the end of the stored list and
     * saves before making sure the worker runs.
     */
    public void addNotification(PendingNotification notification) {
        synchronized (this.stateLock) {
            List<PendingNotification> notifications = loadNotifications();
            Logger.log(NotificationQueue.class.toString(),
                    "Add this notification to the list "
                            + notification.getTag());
            notifications.add(notification);
            saveNotifications(notifications);
            ensureThreadRunning();
        }
    }
    
    /**
     * Loops send round, sleep, then emptiness check; an emptiness check that finds nothing stored
     * ends the thread.
     */
    final class NotificationThread extends Thread {
        
        @Override
        public void run() {
            boolean continueNotification = true;
            // One step below Thread.NORM_PRIORITY, which is 5.
            setPriority(4);
            if (retryIntervalMs == 0) {
                Logger.print("Error in initialization of notification thread");
                Logger.warn(NotificationQueue.class.toString(),
                        "Notification thread can't be started because sleep time is set to 0");
                return;
            }
            while (continueNotification) {
                synchronized (stateLock) {
                    sendPending();
                }
                try {
                    Logger.log(NotificationQueue.class.toString(),
                            "********* Sleeping " + retryIntervalMs + " ms *********");
                    Thread.sleep(retryIntervalMs);
                } catch (InterruptedException e) {
                    Logger.log(
                            NotificationQueue.class.toString(),
                            "Exception in notification thread why waiting for next loop",
                            e);
                }
                synchronized (stateLock) {
                    // Checked under stateLock so the decision uses the list as saved by the last
                    // round and any adds since.
                    continueNotification = hasPendingNotifications();
                    if (!continueNotification) {
                        Logger.log(NotificationQueue.class.toString(),
                                "Will finish : No more to notify");
                        break;
                    }
                    Logger.log(NotificationQueue.class.toString(),
                            "Will continue : Still to notify");
                }
            }
        }
    }
}
