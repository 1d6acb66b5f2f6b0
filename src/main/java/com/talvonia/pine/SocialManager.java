/*
 * Lets Unity open the system share chooser with a message and, when given, a PNG image. The static
 * entry point runs its work on the UI thread of Unity's current activity. On Nougat and newer the
 * image path becomes a FileProvider content URI, and its authority depends on the debug flag. On
 * older versions it becomes a file URI.
 */
package com.talvonia.pine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

/**
 * Nothing here uses the activity instance; the shared work is in the static method.
 */
public class SocialManager extends UnityPlayerActivity {

    static final String TAG = "SocialManager";

    // Unityの呼び出し
    public static void sendMessageAndImage(String tweetMessage, String path, boolean IsDebug, String appId) {
        // The Runnable captures all four parameters, so they are read later on the UI thread.
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {

                Uri uriPath = null;

                // An empty path means a text-only share.
                boolean IsFile = !path.equals("");

                // FILE_PROVIDER で共有できる形式に変換
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File imagePath = new File(path);
                    // The file is checked for existence only on Nougat and newer; older versions
                    // attach any non-empty path even if no file is there.
                    if(imagePath.exists()) {
                        Log.d(TAG, "ファイルが存在する path:" + path);
                    } else {
                        Log.d(TAG, "ファイルが存在しない path:" + path);
                        IsFile = false;
                    }
                    if(IsFile) {
                        // ImagePathからPathを生成
                        if (IsDebug) {
                            Log.d(TAG, "debug : send image");
                            // The authority is appId plus ".fileprovider", so an appId of "a.b"
                            // gives "a.b.fileprovider", which must match a provider declared by
                            // the app; FileProvider throws IllegalArgumentException for files
                            // outside its configured paths.
                            uriPath = FileProvider.getUriForFile(activity.getApplicationContext(), appId + ".fileprovider", imagePath);
                        } else {
                            Log.d(TAG, "releae : send image");
                            uriPath = FileProvider.getUriForFile(activity.getApplicationContext(), "com.example.pine.towerdefense" + ".fileprovider", imagePath);
                        }
                    }
                } else {
                    File imagePath = new File(path);
                    // ImagePathからPathを生成
                    uriPath = Uri.fromFile(imagePath);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT,    tweetMessage);

                // 画像ファイルがある時
                if (IsFile) {
                    intent.putExtra(Intent.EXTRA_STREAM, uriPath);
                    // The MIME type is always image/png, whatever format the file has.
                    intent.setType("image/png");
                    // 画像ファイルがない時
                } else {
                    intent.setType("text/plain");
                }
                activity.startActivity(Intent.createChooser(intent, ""));
            }
        });
    }
}
