/*
 * Static helpers, called from Unity code, that check and request one runtime permission on
 * UnityPlayer.currentActivity. Below API 23 permissions are granted at install, so hasPermission
 * returns true and no request is made. Requests use code 0, whose result
 * PurchasePlugin.onRequestPermissionsResult reports to Unity as OnPermit or NotPermit.
 */
package com.talvonia.pine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class PermissionManager extends UnityPlayerActivity {
    public static void requestPermission(String permissionName){
        Log.e("Unity", "requestPermission : " + permissionName);
        Activity activity = UnityPlayer.currentActivity;

        // 既に許可されているかを確認
        if (!hasPermission(permissionName)) {
            // 許可されていなければ許可リクエストを出す
            if(Build.VERSION_CODES.M <= Build.VERSION.SDK_INT){
                activity.requestPermissions(new String[] {permissionName}, 0);
            }
        }
    }

    public static boolean hasPermission(String permissionName){
        Log.e("Unity", "hasPermission : " + permissionName);
        Activity activity = UnityPlayer.currentActivity;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context ctx = activity.getApplicationContext();
            // checkCallingOrSelfPermission here checks this app's own grant.
            int permission = ctx.checkCallingOrSelfPermission(permissionName);
            return permission == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public static boolean shouldShowRequestPermission(String permissionName){
        Log.e("Unity", "shouldShowRequestPermission : " + permissionName);
        Activity activity = UnityPlayer.currentActivity;
        boolean result = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Android returns true only after the user has denied once without choosing not to be
            // asked again.
            result = activity.shouldShowRequestPermissionRationale(permissionName);
            Log.e("Unity", "shouldShowRequestPermission result : " + result);
            return result;
        }
        return result;
    }
}
