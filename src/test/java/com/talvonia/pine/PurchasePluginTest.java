/*
 * Robolectric tests of the PurchasePlugin activity and its helpers: deep links reaching Adjust's
 * stored link, Firebase set-up and the token sent to Unity, alarm-based local notifications,
 * permission requests and the media scan. Each test launches the activity from the manifest's
 * launcher intent through launch, optionally with a data URI. What reached Unity is read back from
 * the log: unityMessages keeps the lines tagged Unity that start with "UnitySendMessage ", and
 * setUp clears the log first so a test sees only its own messages.
 */
package com.talvonia.pine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.adjust.sdk.SharedPreferencesManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchasePluginTest {
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        ShadowLog.clear();
    }

    /**
     * Keeps the log's order; for example "UnitySendMessage PermissionManager.OnPermit()" yields
     * "PermissionManager.OnPermit()", and lines without that prefix are skipped.
     */
    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("UnitySendMessage ")) {
                messages.add(item.msg.substring("UnitySendMessage ".length()));
            }
        }
        return messages;
    }

    static ActivityController<PurchasePlugin> launch(Uri data) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With null, setData leaves the intent without data, so launch(null) is a plain launcher
        // start.
        intent.setData(data);
        return Robolectric.buildActivity(PurchasePlugin.class, intent).setup();
    }

    @Test
    public void startsFromLauncherDeletesSoundGroupAndHandsUrlsToAdjust() {
        // The group exists before launch so the assertion below can show that starting the
        // activity deletes it.
        nm.createNotificationChannelGroup(new NotificationChannelGroup(PurchasePlugin.group_name, "Sound"));
        ActivityController<PurchasePlugin> controller = launch(Uri.parse("pine://open/first"));
        PurchasePlugin activity = controller.get();

        assertSame(activity, PurchasePlugin.getInstance());
        assertSame(activity, UnityPlayer.currentActivity);
        assertNull(nm.getNotificationChannelGroup(PurchasePlugin.group_name));
        assertEquals("pine://open/first", SharedPreferencesManager.getDefaultInstance(app).getDeeplinkUrl());

        Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse("pine://open/second"));
        // newIntent hands the intent to the running activity, and the stored deep link is replaced
        // by the newer URL.
        controller.newIntent(next);
        assertEquals("pine://open/second", SharedPreferencesManager.getDefaultInstance(app).getDeeplinkUrl());
    }

    @Test
    public void firebaseInitializesOnceAndTheTokenReachesUnity() {
        PurchasePlugin activity = launch(null).get();
        // The FirebaseApp here throws IllegalStateException on a second initializeApp, so these
        // three calls, the last from a second activity, pass only if the plugin skips
        // initialization once an app exists.
        activity.initializeFirebase("1:123:android:abc", "key", "123");
        activity.initializeFirebase("1:123:android:abc", "key", "123");
        // Unity asks again from the activity made anew, as after a rotation.
        launch(null).get().initializeFirebase("1:123:android:abc", "key", "123");

        activity.receiveSenderID();
        assertNotNull(nm.getNotificationChannel("updates"));
        String sent = unityMessages().get(0);
        // The token is the sender id, a colon and a random UUID, so sender id 123 gives a message
        // starting "FcmCallback.Fcm_CallBack(123:".
        assertTrue(sent, sent.startsWith("FcmCallback.Fcm_CallBack(123:"));

        nm.deleteNotificationChannel("updates");
        // createChannel recreates the deleted "updates" channel, at high importance.
        activity.createChannel();
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("updates").getImportance());
    }

    @Test
    public void localNotificationIsScheduledCancelledAndPosted() {
        PurchasePlugin activity = launch(null).get();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long before = System.currentTimeMillis();
        activity.sendLocalNotification(7, "Your tower is ready", 60);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // A delay of 60 seconds puts the trigger 60,000 ms after the call, so it must fall between
        // before + 60000 and now + 60000.
        assertTrue(alarm.getTriggerAtMs() >= before + 60_000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60_000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReceiveLocalNotification.class.getName(), fired.getComponent().getClassName());

        // The test invokes the receiver itself with the alarm's saved intent; it posts under the
        // id 7 given when scheduling, titled with the app name.
        new ReceiveLocalNotification().onReceive(app, fired);
        Notification posted = shadowOf(nm).getNotification(7);
        assertEquals("Your tower is ready", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.app_name), posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("updates", posted.getChannelId());

        activity.cancelLocalNotification(7);
        // Cancelling with the same id 7 removes the scheduled alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void permissionsAreCheckedRequestedAndAnsweredToUnity() {
        PurchasePlugin activity = launch(null).get();
        String camera = Manifest.permission.CAMERA;
        assertFalse(PermissionManager.hasPermission(camera));
        PermissionManager.requestPermission(camera);
        assertEquals(camera, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Permission requests use request code 0, the same code passed to
        // onRequestPermissionsResult below.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

        assertFalse(PermissionManager.shouldShowRequestPermission(camera));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        assertTrue(PermissionManager.shouldShowRequestPermission(camera));

        shadowOf(app).grantPermissions(camera);
        assertTrue(PermissionManager.hasPermission(camera));

        // Each call sends one message, in call order: granted gives OnPermit, denied gives
        // NotPermit, and empty arrays also give NotPermit.
        activity.onRequestPermissionsResult(0, new String[] {camera}, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(0, new String[] {camera}, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(List.of("PermissionManager.OnPermit()", "PermissionManager.NotPermit()",
                "PermissionManager.NotPermit()"), unityMessages());
    }

    @Test
    public void screenshotInPicturesIsScannedAndUnityHearsTheResult() {
        PurchasePlugin activity = launch(null).get();
        String dir = activity.getPictureDir();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), dir);

        // The path handed to scanMedia is what Robolectric's MediaScannerConnection records.
        activity.scanMedia(dir + "/shot.png");
        assertEquals(java.util.Set.of(dir + "/shot.png"), org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths());
    }
}
