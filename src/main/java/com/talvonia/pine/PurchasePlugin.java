/*
 * Main Unity activity that keeps a static reference to itself so Unity-invoked methods can reach
 * it. It bridges Unity to Firebase Cloud Messaging setup, alarm-based local notifications, media
 * scanning and permission results. Replies go back through UnityPlayer.UnitySendMessage to named
 * GameObjects. tokenRefresh reads the token from the default FirebaseApp that initializeFirebase
 * sets up.
 */
package com.talvonia.pine;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class PurchasePlugin extends MessagingUnityPlayerActivity {
    static final String TAG = "PurchasePlugin";
    static final String group_name = "Sound";

    /**
     * Set in onCreate and never cleared, so getInstance returns null until the first onCreate and
     * the latest activity afterwards.
     */
    private static PurchasePlugin instance;
    private static Boolean initializedFCM = false;

    public static PurchasePlugin getInstance() {
        Log.e(TAG, "getInstance を読んだよ");
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "起動したよ" + getPackageName());
        instance = this;
        try{
            // バージョン 8.0以上の場合
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = getApplicationContext().getSystemService(NotificationManager.class);
                // Deletes the "Sound" group together with the per-sound channels
                // MyFcmListenerService created; they are recreated on the next push that names a
                // sound.
                nm.deleteNotificationChannelGroup(group_name);
            }
        }
        catch(Exception e){
            Log.d("Unity", "sendNotification Oreo Error : " + e);
        }

        // Passes any deep-link data from the launch intent, possibly null, to Adjust for
        // attribution.
        Adjust.appWillOpenUrl(getIntent().getData(), getApplicationContext());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same hand-off for intents delivered to the already-running activity.
        Adjust.appWillOpenUrl(intent.getData(), getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void tokenRefresh() {
        createNotificationChannel();
        Log.d(TAG, "FCM tokenRefresh start: ");
        // getToken returns null while no token has been generated yet, and that null is then
        // passed on to Unity.
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "FCM tokenRefresh end: ");
        // Delivered to method Fcm_CallBack on the GameObject "FcmCallback".
        UnityPlayer.UnitySendMessage("FcmCallback", "Fcm_CallBack", token);
    }

    /**
     * Goes through the static instance rather than this.
     */
    public void receiveSenderID(){
        PurchasePlugin.getInstance().tokenRefresh();
    }

    public void createChannel(){
        PurchasePlugin.getInstance().createNotificationChannel();
    }

    public void initializeFirebase(String appId, String apiKey, String gcmSenderId){
        // FirebaseApp.initializeApp throws if the default app already exists, so it runs at most
        // once per process, as long as the default app does.
        if(initializedFCM == true){
            Log.d(TAG, "FCM initialize Already exception: ");
            return;
        }
        // The flag is set before initializeApp, so even if that call throws, later calls return
        // early instead of retrying.
        initializedFCM = true;
        Log.d(TAG, "FCM initialize start: ");
        FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
                .setApplicationId(appId)
                .setApiKey(apiKey)
                .setGcmSenderId(gcmSenderId);
        FirebaseApp.initializeApp(PurchasePlugin.getInstance(), builder.build());
        Log.d(TAG, "FCM initialize end: ");
    }

    private void createNotificationChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            Log.e(TAG, "createChannel: " );
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The id "updates" matches the default channel in
            // MyFcmListenerService.sendNotification.
            NotificationChannel channel = new NotificationChannel("updates", "更新情報", importance);
            channel.setDescription("通知のチャンネル");
            // Register the channel with the system. You can't change the importance nor
            // other notification behaviors after this.
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Using notificationID as the request code gives each id its own PendingIntent, and
     * FLAG_CANCEL_CURRENT replaces any earlier one for that id. Example: id 3 with seconds 3600
     * fires ReceiveLocalNotification about an hour later.
     */
    public void sendLocalNotification(final int notificationID, final String message, final int seconds){
        Log.e(TAG, message);
        Context ctx = UnityPlayer.currentActivity.getApplicationContext();
        Intent alarmIntent = new Intent(ctx, ReceiveLocalNotification.class);
        alarmIntent.putExtra("MESSAGE", message);
        alarmIntent.putExtra("NOTIFICATION_ID", notificationID);
        //指定秒数後にセット
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, seconds);

        System.out.println(calendar.toString());

        PendingIntent p = PendingIntent.getBroadcast(ctx, notificationID, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at that wall-clock time; on API 19+ set() lets the system
        // deliver it inexactly.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), p);
    }

    public void cancelLocalNotification(final int notificationID){
        Log.e(TAG, "cancelLocalNotification");

        Context ctx = UnityPlayer.currentActivity.getApplicationContext();
        Intent alarmIntent = new Intent(ctx, ReceiveLocalNotification.class);
        // Extras are ignored when matching, so the same component and request code rebuild the
        // PendingIntent that sendLocalNotification registered.
        PendingIntent p = PendingIntent.getBroadcast(ctx, notificationID, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

        am.cancel(p);
        // Cancels the PendingIntent itself as well as the alarm.
        p.cancel();
    }

    /** スキャン完了時の処理 */
    private MediaScannerConnection.OnScanCompletedListener mScanSavedFileCompleted = new MediaScannerConnection.OnScanCompletedListener() {
        // An empty msg reports success; a null uri means the scan failed and sends "ScanError" to
        // CaptureScreenShot.DidImageWriteToAlbum.
        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.e("Unity", "OnScanCompletedListener");
            String msg = "";
            // スキャン失敗
            if (uri == null) {
                msg = "ScanError";
            }

            // Call Unity Plugin
            UnityPlayer.UnitySendMessage("CaptureScreenShot", "DidImageWriteToAlbum", msg);
        }
    };

    public void scanMedia(String scanFilePath){
        Log.e("Unity", "ScanMedia-Feature");
        // A null MIME type lets the scanner infer the type from the file extension.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[] { scanFilePath }, null, mScanSavedFileCompleted);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.e("Unity", "リクエストコード：" + requestCode);

        // Only code 0, the code PermissionManager uses, is handled; other codes are ignored. An
        // empty grantResults, as from an interrupted request, counts as NotPermit.
        switch(requestCode)
        {
            case 0:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                    UnityPlayer.UnitySendMessage("PermissionManager", "OnPermit", "");
                }
                else{
                    UnityPlayer.UnitySendMessage("PermissionManager", "NotPermit", "");
                }
                break;
        }
    }

    public String getPictureDir(){
        // Returns the path of the shared Pictures directory on external storage.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
    }
}
