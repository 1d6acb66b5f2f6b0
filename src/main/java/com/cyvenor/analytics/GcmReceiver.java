/*
 * Turns an incoming push broadcast into a status-bar notification. onReceive drops anything that
 * is not a GCM receive action or that PushUtil rejects, then wraps the message's
 * "com.cyvenor.analytics" extra in a tap broadcast to ReadReceiver. createNotification uses the
 * Builder path from Honeycomb on and the field-based path before it. Both paths URL-decode the
 * body, render it as HTML, resolve icons through getLargeIconId and add sound when
 * PushUtil.hasSound agrees.
 */
package com.cyvenor.analytics;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;

import com.cyvenor.common.Logger;
import com.cyvenor.common.PushUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * <p>
 * GCMのイベント受信のクラスです。
 * </p>
 */
public class GcmReceiver extends BroadcastReceiver {

    /**
     * ラージアイコンのリソースを取得します。
     *
     * @param context コンテキスト
     * @return ラージアイコンのリソースID
     */
    private int getLargeIconId(Context context) {
        // Lookup order is an app drawable with this name, then the app's own icon, then the
        // platform default icon. getIdentifier returns 0 when the name is not found.
        int largeIcon = context.getResources().getIdentifier(
            "cyvenor_analytics_notification_large_icon", "drawable", context.getPackageName());
        if (largeIcon != 0) {
            Logger.info("Use cyvenor_analytics_notification_large_icon for notification large icon.");
        } else {
            try {
                ApplicationInfo app = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0);
                if (app != null) {
                    largeIcon = app.icon;
                }
                // ApplicationInfo.icon is 0 when the app declares no icon, so the platform default
                // takes its place.
                if (largeIcon == 0) {
                    largeIcon = android.R.drawable.sym_def_app_icon;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.warn("Failed to get app icon for notification icon.");
                largeIcon = android.R.drawable.sym_def_app_icon;
            }
        }
        return largeIcon;
    }

    /**
     * 通知インスタンスを生成します。
     *
     * @param context コンテキスト
     * @param contentIntent 通知インテント
     * @param intent カスタムインテント
     * @return Notification
     */
    private Notification createNotification(Context context, PendingIntent contentIntent, Intent intent) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
            buildModernNotification(context, contentIntent, intent) :
            buildLegacyNotification(context, contentIntent, intent);
    }

    /**
     * GCMメッセージを取得します。
     *
     * @param intent GCMインテント
     * @return 本文
     */
    private String getBody(Intent intent) {
        // The body arrives URL-encoded, so "Hello+%3Cb%3Eworld%3C%2Fb%3E" decodes to "Hello
        // <b>world</b>", which the builders then render as HTML. A missing body becomes an empty
        // string.
        String message = intent.getStringExtra("body");
        if (message == null) {
            message = "";
        } else {
            try {
                message = URLDecoder.decode(message, "UTF-8");
            } catch (IllegalArgumentException ex) {
                // On a malformed escape such as a trailing "%", the error is logged and the raw,
                // undecoded text is returned.
                Logger.error(getClass().toString(), ex.getMessage());
            } catch (UnsupportedEncodingException ex) {
            }
        }
        return message;
    }

    /**
     * Android 3.0以降用の通知を生成します。
     *
     * @param context コンテキスト
     * @param contentIntent 通知インテント
     * @param intent カスタムインテント
     * @return Notification
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Notification buildModernNotification(Context context,
            PendingIntent contentIntent, Intent intent) {
        Resources res = context.getResources();

        String message = getBody(intent);
        // The title extra serves as both ticker and content title.
        Notification.Builder builder = new Notification.Builder(context)
            .setTicker(intent.getStringExtra("title"))
            .setWhen(System.currentTimeMillis())
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(Html.fromHtml(message))
            .setContentIntent(contentIntent);

        int largeIcon = getLargeIconId(context);
        // With a dedicated small icon, the resolved large icon is shown as a bitmap beside it.
        // Without one, the large icon id doubles as the small icon and no bitmap is set.
        int smallIcon = res.getIdentifier("cyvenor_analytics_notification_small_icon", "drawable", context.getPackageName());
        if (smallIcon != 0) {
            Logger.info("Use cyvenor_analytics_notification_small_icon for notification small icon.");
            Bitmap bmp = BitmapFactory.decodeResource(res, largeIcon);
            builder.setLargeIcon(bmp).setSmallIcon(smallIcon);
        } else {
            builder.setSmallIcon(largeIcon);
        }

        int color = res.getIdentifier("cyvenor_analytics_notification_background_color", "color", context.getPackageName());
        // The color resource must exist, and setColor is applied only on Lollipop and later.
        if (color != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.info("Use cyvenor_analytics_notification_background_color for notification background color.");
            builder.setColor(res.getColor(color));
        }

        Notification notification = builder.getNotification();
        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (PushUtil.hasSound(intent)) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        return notification;
    }

    /**
     * Android 3.0未満用の通知を生成します。
     *
     * @param context コンテキスト
     * @param contentIntent 通知インテント
     * @param intent カスタムインテント
     * @return Notification
     */
    @SuppressLint("deprecation")
    private Notification buildLegacyNotification(Context context,
            PendingIntent contentIntent, Intent intent) {
        String message = getBody(intent);
        Notification notification = new Notification();
        // This notification has a single icon, so the large-icon lookup supplies it and neither
        // the small-icon nor the color resource is consulted.
        notification.icon = getLargeIconId(context);
        notification.tickerText = intent.getStringExtra("title");
        notification.when = System.currentTimeMillis();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (PushUtil.hasSound(intent)) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        // Sets the title, the HTML-rendered body and the tap intent in one call.
        notification.setLatestEventInfo(context,
            intent.getStringExtra("title"), Html.fromHtml(message), contentIntent);

        return notification;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String myAction = intent.getAction();
        if (!myAction.equals("com.google.android.c2dm.intent.RECEIVE")) {
            return;
        }
        // Broadcasts with the right action that PushUtil does not recognize are ignored here.
        if(!PushUtil.isCyvenorMessage(intent)) {
            return;
        }
        String payload = intent.getStringExtra("com.cyvenor.analytics");
        // Tapping the notification sends this explicit broadcast to ReadReceiver with the action
        // it checks for, carrying the payload under the same extra key.
        Intent notify = new Intent(context, ReadReceiver.class);
        notify.setAction("com.cyvenor.analytics.READ_NOTIFICATION");
        notify.putExtra("com.cyvenor.analytics", payload);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap delivers the latest message's payload.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, notify, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = createNotification(context, contentIntent, intent);

        if (notification != null) {
            NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 means each new message replaces the previous notification instead of
            // stacking.
            manager.notify(0, notification);
        }
    }

}
