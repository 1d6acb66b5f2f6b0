/*
 * Turns each incoming Firebase Cloud Messaging data payload into one system notification.
 * onMessageReceived copies the "message" and "sound" data entries into a Bundle and passes it to
 * sendNotification. When a sound name is given, sendNotification first registers a channel named
 * after it, then looks for a raw resource with that name. If the resource exists, the notification
 * uses that channel on API 26+ and plays that sound; otherwise it uses the "updates" channel and
 * default sound. Tapping it opens the PurchasePlugin activity.
 */
package com.talvonia.pine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyFcmListenerService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Either value is null when its key is absent from the payload; a null "sound" selects the
        // default-sound path in sendNotification.
        String message = remoteMessage.getData().get("message");
        String sound = remoteMessage.getData().get("sound");

        Log.d("MyFcmListenerServiceFCM", "FCM Message: " + message);
        Log.d("MyFcmListenerServiceFCM", "FCM Sound: " + sound);

        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putString("sound", sound);

        sendNotification(bundle);
    }

    /**
     * The channel id is the sound name itself. Its group, named by PurchasePlugin.group_name, is
     * deleted with its channels in PurchasePlugin.onCreate, so these channels are rebuilt after
     * each launch.
     */
    private void createSoundChannel(String channel_id){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannelGroup group = new NotificationChannelGroup(PurchasePlugin.group_name, PurchasePlugin.group_name);
            nm.createNotificationChannelGroup(group);
            NotificationChannel channel = new NotificationChannel(channel_id, "更新情報", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("通知のチャンネル" + channel_id);

            // サウンドのチャネル設定
            int resId = getApplicationContext().getResources().getIdentifier(channel_id, "raw", getPackageName());
            Uri audioUri = null;
            if (resId != 0) {
                audioUri = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
                Log.d("MyFcmListenerService", "sound uri: " + audioUri);
            }

            channel.setSound(audioUri, null);

            channel.setGroup(group.getId());
            // If a channel with this id already exists, the system keeps its original sound and
            // importance and only updates the name and description.
            nm.createNotificationChannel(channel);

        }
    }

    private void sendNotification(Bundle bundle) {
        Log.d("Unity", "sendNotification 1");
        String message = bundle.getString("message");
        String sound = bundle.getString("sound");
        Uri audioUri = null;
        // Default channel, created by PurchasePlugin.createNotificationChannel; it stays in use
        // when sound is null or names no raw resource.
        String channelId = "updates";

        if(sound != null){

            Log.d("MyFcmListenerService", "sound: " + sound);
            // チャンネルを作成（必要に応じて呼び出す）
            createSoundChannel(sound);

            // Repeats the lookup from createSoundChannel, so the channel switch and the custom URI
            // happen together only when the resource exists. Example: sound "bell" with no raw
            // resource keeps channelId "updates" and audioUri null, which leads to DEFAULT_ALL
            // below.
            int resId = getResources().getIdentifier(sound, "raw", getPackageName());
            if (resId != 0){
                // API 26+ uses the sound-specific channel
                channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? sound : channelId;
                audioUri = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
                Log.d("MyFcmListenerService", "sound uri: " + audioUri);
            }
        }
        else{
            Log.d("MyFcmListenerService", "sound_name is null! So dont play voice!");
        }
        Intent intent = new Intent(this, PurchasePlugin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and FLAG_ONE_SHOT mean the pending intent can be sent once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        // This builder has no channel id; on API 26+ the channel comes only from setChannelId in
        // the branch below.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        // Icons are resolved by name at run time; getIdentifier yields 0 if the drawable is
        // missing.
        int src_large = getResources().getIdentifier("notification_icon", "drawable", getPackageName());
        int src_small = getResources().getIdentifier("notification_material_icon", "drawable", getPackageName());

        //バージョン 8.0以上の場合
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("Unity", "sendNotification Oreo");
            // A failure while building is only logged; the notification is still posted below with
            // whatever fields were set before the exception.
            try{
                notificationBuilder.setContentIntent(pendingIntent)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),src_large))
                        .setWhen(System.currentTimeMillis())
                        .setTicker(message)
                        .setAutoCancel(true)

                        // set channel id
                        .setChannelId(channelId)

                        //小さい方のアイコンをセット
                        .setSmallIcon(src_small)
                        //色の設定
                        .setColor(Color.rgb(125, 125, 125))
                ;
            }
            catch(Exception e){
                Log.d("Unity", "sendNotification Oreo Error : " + e);
            }
        }
        //バージョン 8.0より下の場合
        else {
            Log.d("Unity", "sendNotification");
            //通知のレイアウト設定
            notificationBuilder.setContentIntent(pendingIntent)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),src_large))
                    .setWhen(System.currentTimeMillis())
                    .setTicker(message)
                    .setAutoCancel(true)
            ;
            //バージョンの違いによる、アイコン色違いの対応
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //小さい方のアイコンをセット
                notificationBuilder.setSmallIcon(src_small)
                        //色の設定
                        .setColor(Color.rgb(125, 125, 125));
            } else {
                //小さい方のアイコンをセット
                notificationBuilder.setSmallIcon(src_small);
            }
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // With a custom URI, DEFAULT_SOUND is left out of the defaults so the explicit sound is
        // not replaced; on API 26+ the channel's own sound settings take precedence over both.
        if (audioUri != null){
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            notificationBuilder.setSound(audioUri);
        }else{
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        }

        // The fixed id 0 makes each new push replace the notification shown before it.
        notificationManager.notify(0, notificationBuilder.build());
        Log.d("Unity", "sendNotification End");
    }
}
