/*
 * Receives a broadcast and posts a notification that shows its "MESSAGE" extra under the id from
 * its "NOTIFICATION_ID" extra, and tapping it opens the PurchasePlugin class with clear-top. Both
 * icons are looked up by drawable name at run time. On Oreo and newer the builder is filled inside
 * a try block and posted on the "updates" channel; older versions take a separate path that sets
 * the accent color only from Lollipop on.
 */
package com.talvonia.pine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * 通知を受け取った時の処理
 */
public class ReceiveLocalNotification extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent i = new Intent(context, PurchasePlugin.class);

        String msg = intent.getStringExtra("MESSAGE");
        // A missing id extra falls back to 0, so every message sent without one replaces the same
        // notification.
        int id_num = intent.getIntExtra("NOTIFICATION_ID", 0);

        Log.e("LocalNotification", msg);

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code and target intent are the same on every receipt, so FLAG_CANCEL_CURRENT
        // cancels the PendingIntent made by the previous receipt before a new one is created.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,i, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // getIdentifier returns 0 when the package has no drawable with that name.
        int iconId = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        int smallIconId = context.getResources().getIdentifier("notification_material_icon", "drawable", context.getPackageName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("Unity", "onReceive Oreo");
            // If any setter throws, the error is only logged and the setters after it are skipped,
            // but the builder is still built and posted below.
            try {
                builder.setContentIntent(contentIntent)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(msg)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId))
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setTicker(msg)
                        .setAutoCancel(true)
                        .setChannelId("updates")
                        .setSmallIcon(smallIconId)
                        .setColor(Color.rgb(125, 125, 125));
            } catch (Exception e) {
                Log.d("Unity", "onReceive Oreo Error : " + e);
            }

        } else {
            Log.d("Unity", "onReceive");
            builder.setContentIntent(contentIntent)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(msg)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId))
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setTicker(msg)
                    .setAutoCancel(true);
            // The accent color is set only on Lollipop and newer; older versions get just the
            // small icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(smallIconId)
                        .setColor(Color.rgb(125, 125, 125));
            } else {
                builder.setSmallIcon(smallIconId);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("updates");
            }
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already on screen replaces that notification instead of adding a
        // second one.
        nm.notify(id_num, builder.build());
    }
}
