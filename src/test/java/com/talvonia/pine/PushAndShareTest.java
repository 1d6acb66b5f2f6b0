/*
 * Tests push handling in MyFcmListenerService and image sharing through SocialManager. push sends
 * a messaging intent with a message and an optional sound extra to the service, whose base class
 * turns the extras into the RemoteMessage handed to onMessageReceived, and returns the
 * notification posted under id 0. share builds a fresh PurchasePlugin, asks SocialManager to
 * share, idles the main looper so the chooser gets started, and returns the intent wrapped inside
 * it after checking the text.
 */
package com.talvonia.pine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PushAndShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    private Notification push(String message, String sound) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", message);
        if (sound != null) {
            intent.putExtra("sound", sound);
        }
        // create() then startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, which
        // delivers the message and stops the service.
        Robolectric.buildService(MyFcmListenerService.class, intent).create().startCommand(0, 1);
        // Every push is looked up under id 0, so a later push replaces the earlier one; that is
        // why the second test still counts one notification.
        return shadowOf(nm).getNotification(0);
    }

    @Test
    public void pushWithKnownSoundGoesToItsOwnChannelInTheSoundGroup() {
        Notification n = push("Wave 3 is coming", "se_clear");
        assertEquals("se_clear", n.getChannelId());
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Wave 3 is coming", n.extras.getString(Notification.EXTRA_TEXT));
        NotificationChannel channel = nm.getNotificationChannel("se_clear");
        assertEquals(PurchasePlugin.group_name, channel.getGroup());
        Uri expected = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + app.getPackageName() + "/"
                + app.getResources().getIdentifier("se_clear", "raw", app.getPackageName()));
        assertEquals(expected, channel.getSound());
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void pushWithUnknownOrNoSoundUsesUpdatesAndDefaultSound() {
        Notification unknown = push("first", "no_such_sound");
        assertEquals("updates", unknown.getChannelId());
        // An unknown sound still creates a channel named after it, only without sound; were there
        // no such channel, the lookup would give null and getSound would throw.
        assertNull(nm.getNotificationChannel("no_such_sound").getSound());

        Notification silent = push("second", null);
        assertEquals("updates", silent.getChannelId());
        assertEquals("second", silent.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, shadowOf(nm).size());
    }

    private Intent share(String path, boolean debug, String appId) {
        PurchasePlugin activity = Robolectric.buildActivity(PurchasePlugin.class).setup().get();
        SocialManager.sendMessageAndImage("I cleared stage 5!", path, debug, appId);
        ShadowLooper.idleMainLooper();
        // The chooser is recorded on the activity built above; the send intent it offers travels
        // in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I cleared stage 5!", sent.getStringExtra(Intent.EXTRA_TEXT));
        return sent;
    }

    @Test
    public void shareSendsAnExistingImageThroughTheFileProvider() throws IOException {
        File shot = new File(app.getFilesDir(), "shot.png");
        // An empty file is enough: only its existence decides whether an image is attached.
        new FileOutputStream(shot).close();

        Intent release = share(shot.getPath(), false, "ignored");
        assertEquals("image/png", release.getType());
        Uri uri = release.getParcelableExtra(Intent.EXTRA_STREAM);
        // In release the authority is com.example.pine.towerdefense.fileprovider whatever the
        // appId; debug shares put appId before ".fileprovider", as the two debug calls below show.
        assertEquals("content://com.example.pine.towerdefense.fileprovider/files/shot.png", uri.toString());

        Intent debug = share(shot.getPath(), true, "com.example.pine.towerdefense");
        assertEquals(uri, debug.getParcelableExtra(Intent.EXTRA_STREAM));

        Uri own = share(shot.getPath(), true, app.getPackageName()).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.garvebex.pine.towerdefense.fileprovider/files/shot.png", own.toString());

        // As on a device, the public folders lie in the external storage (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // getPictureDir works on an activity made with new, without any lifecycle.
        File album = new File(new PurchasePlugin().getPictureDir(), "pine_shot.png");
        album.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(album)) {
            out.write("PNG".getBytes());
        }
        Intent fromAlbum = share(album.getPath(), false, "");
        assertEquals("image/png", fromAlbum.getType());
        Uri albumUri = fromAlbum.getParcelableExtra(Intent.EXTRA_STREAM);
        try (Cursor file = app.getContentResolver().query(albumUri, null, null, null, null)) {
            file.moveToFirst();
            assertEquals("pine_shot.png", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The three bytes of "PNG" give a size of 3.
            assertEquals(3, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void shareWithoutImageSendsText() {
        // An empty path and a path to a missing file both fall back to a text share with no
        // stream.
        assertEquals("text/plain", share("", false, null).getType());
        Intent missing = share(new File(app.getFilesDir(), "gone.png").getPath(), false, null);
        assertEquals("text/plain", missing.getType());
        assertNull(missing.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(UnityPlayer.currentActivity.getClass(), PurchasePlugin.class);
    }
}
