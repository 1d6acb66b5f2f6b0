/*
 * Handles a tap on a pushed notification. It ignores other actions, reports the read through
 * Analytics and PushUtil when the intent qualifies, and then opens the app's launch activity.
 */
package com.cyvenor.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvenor.common.PushUtil;

import org.json.JSONObject;

public class ReadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String myAction = intent.getAction();
        if (!myAction.equals("com.cyvenor.analytics.READ_NOTIFICATION")) {
            return;
        }
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // SINGLE_TOP reuses the launch activity when it is already on top instead of stacking a
        // new copy.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Read tracking runs only for cyvenor messages, but the app is launched either way.
        if(PushUtil.isCyvenorMessage(intent)) {
            JSONObject json = PushUtil.getPayload(intent);
            Analytics.handleNotificationRead(json);
            PushUtil.handleRead(json);
        }
        context.startActivity(launchIntent);
    }

}
