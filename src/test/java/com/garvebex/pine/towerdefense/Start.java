/*
 * Launches the app's launcher activity under Robolectric, then drives both ad integrations through
 * a fixed script and prints what the local ad server recorded. main runs this one test through
 * JUnitCore so the class can also be started as a plain program. Between calls, runUiFor drains
 * the main looper for a set time so work the calls posted gets to run, keeping load before show
 * and initialize before launch.
 */
package com.garvebex.pine.towerdefense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the app in Robolectric from the manifest's launcher intent and prints what it did. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // and the next line then fails with a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        System.out.println("Started " + activity.getClass().getName() + " in " + activity.getPackageName()
                + ", resumed: " + !activity.isFinishing());

        // The game's scripts, against the ad server stand-in: a rewarded video and a banner.
        adserver.AdServer.start();
        com.bellevio.unity.BellevioPlugin ads = new com.bellevio.unity.BellevioPlugin();
        ads._BellevioVideoAds_init("pine", new int[] {3});
        ads._BellevioVideoAds_setMediaUserID("player-1");
        ads._BellevioVideoReward_load(3);
        runUiFor(3000);
        ads._BellevioVideoReward_show(3);
        ads._BellevioPlugin_show("pine", 10, 0, 0, 320, 50);
        runUiFor(1000);

        // The cyvenor SDK: start it, show a banner, open the offerwall.
        com.cyvenor.common.Cyvenor.initialize(activity, "pine-app");
        new com.cyvenor.ads.AdSpot.Banner(activity, "banner").show(activity);
        new com.cyvenor.ads.AdSpot.Offerwall(activity, "pine-app").setTestMode(true).initialize();
        runUiFor(2000);
        com.cyvenor.ads.AdSpot.Offerwall.launch(activity, "player-1", "menu");
        // Robolectric records the intent that launch() started but does not start it, so the
        // offerwall activity is built from that intent here; with no started intent, wall is null
        // and the test fails.
        Intent wall = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(wall.getComponent().getClassName()).asSubclass(Activity.class), wall).setup();
        runUiFor(1000);
        // start() returns the instance made above, so this lists every request since then.
        adserver.AdServer.start().requests().forEach(request -> System.out.println("Ad server heard: " + request));
    }

    private static void runUiFor(long ms) throws InterruptedException {
        // Idles the main looper about every 20 ms until ms have passed; with ms of 0 or less the
        // body never runs.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }
}
