/*
 * Robolectric tests that drive the Unity-facing plugin against the AdServer test server. Results
 * are judged by the messages logged under the "Unity" and "VeltaNex" tags. Background work and
 * main-looper posts are advanced by await, which idles the looper in a loop until a condition
 * holds or 20 seconds pass. Each test starts from cleared logs, a fresh activity and a plugin
 * initialized for media "pine" with spots 1 to 5. Message counts add up across one test.
 */
package com.bellevio.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalreza.interstitial.mediationadapter.AdCorsa;
import com.jalreza.interstitial.mediationadapter.IMobile;
import com.jalreza.webview.BellevioMraidView;

import adserver.AdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BellevioPluginTest {
    private AdServer server;
    private Activity activity;
    private BellevioPlugin plugin;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        server.clear();
        // Clears captured logs, so every count below starts at zero.
        ShadowLog.clear();
        // setup() creates, starts and resumes the activity, so it has a decor view and a content
        // layout for the banner test.
        activity = Robolectric.buildActivity(com.talvonia.pine.PurchasePlugin.class).setup().get();
        plugin = new BellevioPlugin();
        plugin._BellevioVideoAds_init("pine", new int[] {1, 2, 3, 4, 5});
    }

    /**
     * Returns what follows the prefix in that tag's matching messages: a message that is exactly
     * "onPause", read with prefix "onPause", yields "".
     */
    private static List<String> logs(String tag, String prefix) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                found.add(item.msg.substring(prefix.length()));
            }
        }
        return found;
    }

    private static List<String> unity() {
        return logs("Unity", "UnitySendMessage ");
    }

    /** Runs the UI thread until Unity has heard the message. */
    private static void awaitUnity(String message) throws InterruptedException {
        awaitUnity(message, 1);
    }

    /** Runs the UI thread until Unity has heard the message that many times. */
    private static void awaitUnity(String message, int times) throws InterruptedException {
        // Counts every matching message since setUp, so waiting for a spot's second load needs
        // times set to 2.
        await("Unity to hear " + message, () -> Collections.frequency(unity(), message) >= times);
    }

    /** Runs the UI thread until the condition holds. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // A 20 s deadline. Each pass idles the main looper to run posted events, then sleeps 20 ms
        // so background threads such as the config fetch can make progress.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; Unity heard " + unity());
            }
            Thread.sleep(20);
        }
    }

    private static List<String> unityFor(String spot) {
        List<String> found = new ArrayList<>();
        for (String message : unity()) {
            // A message belongs to the spot when it ends in "(spot:N)", and only the name before
            // "(" is kept. For "spot:1", "BellevioInterstitial.Internal_OnLoad(spot:1)" gives
            // "BellevioInterstitial.Internal_OnLoad", while "(spot:10)" does not match.
            if (message.endsWith("(" + spot + ")")) {
                found.add(message.substring(0, message.indexOf('(')));
            }
        }
        return found;
    }

    @Test
    public void interstitialLoadsAndShowsForItsSpotOnly() throws Exception {
        assertFalse(plugin._BellevioInterstitial_canShow(1));
        plugin._BellevioInterstitial_load(1);
        awaitUnity("BellevioInterstitial.Internal_OnLoad(spot:1)");
        assertTrue(plugin._BellevioInterstitial_canShow(1));

        plugin._BellevioInterstitial_show(1);
        awaitUnity("BellevioInterstitial.Internal_OnClose(spot:1)");
        assertEquals(List.of("BellevioInterstitial.Internal_OnLoad", "BellevioInterstitial.Internal_OnStart",
                "BellevioInterstitial.Internal_OnClose"), unityFor("spot:1"));
        // Showing used up the loaded ad, so the spot cannot show again without a new load.
        assertFalse(plugin._BellevioInterstitial_canShow(1));

        // Spot 9 is not among the spots given to init; at this point its load and show have
        // produced no Unity message and nothing to show.
        plugin._BellevioInterstitial_load(9);
        plugin._BellevioInterstitial_show(9);
        assertFalse(plugin._BellevioInterstitial_canShow(9));
        assertTrue(unityFor("spot:9").isEmpty());
    }

    @Test
    public void loadingALoadedSpotAgainLeavesItLoadableAfterShow() throws Exception {
        plugin._BellevioInterstitial_load(1);
        awaitUnity("BellevioInterstitial.Internal_OnLoad(spot:1)");
        // A load while an ad is loaded must neither start a second fetch nor drop the loaded ad;
        // the idle lets any such effect show up before show.
        plugin._BellevioInterstitial_load(1);
        shadowOf(Looper.getMainLooper()).idle();
        plugin._BellevioInterstitial_show(1);
        awaitUnity("BellevioInterstitial.Internal_OnClose(spot:1)");

        // After show the spot loads again, giving the second OnLoad, and the order proves the
        // ignored load added no event.
        plugin._BellevioInterstitial_load(1);
        awaitUnity("BellevioInterstitial.Internal_OnLoad(spot:1)", 2);
        assertEquals(List.of("BellevioInterstitial.Internal_OnLoad", "BellevioInterstitial.Internal_OnStart",
                "BellevioInterstitial.Internal_OnClose", "BellevioInterstitial.Internal_OnLoad"), unityFor("spot:1"));
        assertTrue(plugin._BellevioInterstitial_canShow(1));
    }

    @Test
    public void rewardedVideosPlayThroughEachAdapterAndCallBackWithTheUser() throws Exception {
        // The user id is sent URL-encoded, so its space arrives as "+" in the callback query.
        plugin._BellevioVideoAds_setMediaUserID("player 42");

        plugin._BellevioVideoReward_load(3);
        awaitUnity("BellevioVideoReward.Internal_OnLoad(spot:3)");
        plugin._BellevioVideoReward_show(3);
        awaitUnity("BellevioVideoReward.Internal_OnClose(spot:3)");
        // This adapter reports OnComplete before OnFinish, and the spot 2 adapter below reports
        // them the other way round; each order is pinned.
        assertEquals(List.of("BellevioVideoReward.Internal_OnLoad", "BellevioVideoReward.Internal_OnStart",
                "BellevioVideoReward.Internal_OnComplete", "BellevioVideoReward.Internal_OnFinish",
                "BellevioVideoReward.Internal_OnClose"), unityFor("spot:3"));
        // The query carries the spot, the encoded user and the spot's parameters, and it must
        // reach the test server within the given wait.
        assertNotNull(server.awaitRequest("GET /video/reward/callback/nend_sdk?spid=3&nid=7&user=player+42&ifa=&rwd_id=coin&rwd_currency=coin&rwd_amount=10&validation=nend-3", 5000));

        // Nend's parameters for spot 2 are empty, so AdCorsa, next in the config, serves it.
        plugin._BellevioVideoReward_load(2);
        awaitUnity("BellevioVideoReward.Internal_OnLoad(spot:2)");
        plugin._BellevioVideoReward_show(2);
        awaitUnity("BellevioVideoReward.Internal_OnClose(spot:2)");
        assertEquals(List.of("BellevioVideoReward.Internal_OnLoad", "BellevioVideoReward.Internal_OnStart",
                "BellevioVideoReward.Internal_OnFinish", "BellevioVideoReward.Internal_OnComplete",
                "BellevioVideoReward.Internal_OnClose"), unityFor("spot:2"));
        assertNotNull(server.awaitRequest("GET /video/reward/callback/adcorsa_sdk?spid=2&nid=5&user=player+42", 5000));
    }

    @Test
    public void failuresReachUnity() throws Exception {
        plugin._BellevioInterstitial_show(4);
        plugin._BellevioVideoReward_load(5);
        awaitUnity("BellevioVideoReward.Internal_OnFailToLoad(spot:5)");
        assertFalse(plugin._BellevioVideoReward_canShow(5));

        // Spots 1 and 4 share one i-mobile spot: once 1 has shown it, 4 has nothing to show. A
        // load of it that failed before is tried again.
        IMobile.spotLoading.put("877230", false);
        plugin._BellevioInterstitial_load(1);
        awaitUnity("BellevioInterstitial.Internal_OnLoad(spot:1)");
        plugin._BellevioInterstitial_load(4);
        awaitUnity("BellevioInterstitial.Internal_OnLoad(spot:4)");
        plugin._BellevioInterstitial_show(1);
        awaitUnity("BellevioInterstitial.Internal_OnClose(spot:1)");
        plugin._BellevioInterstitial_show(4);
        awaitUnity("BellevioInterstitial.Internal_OnFailToStart(spot:4)");
        // Spot 4's first show, before any load, produced no message, since the list holds only the
        // later load and the failed start.
        assertEquals(List.of("BellevioInterstitial.Internal_OnLoad", "BellevioInterstitial.Internal_OnFailToStart"),
                unityFor("spot:4"));

        // While 1 shows it, 4 can't show it too.
        plugin._BellevioInterstitial_load(1);
        awaitUnity("BellevioInterstitial.Internal_OnLoad(spot:1)", 2);
        plugin._BellevioInterstitial_load(4);
        awaitUnity("BellevioInterstitial.Internal_OnLoad(spot:4)", 2);
        plugin._BellevioInterstitial_show(1);
        // Both shows are issued back to back, so spot 4 starts while spot 1's ad is still showing.
        plugin._BellevioInterstitial_show(4);
        awaitUnity("BellevioInterstitial.Internal_OnClose(spot:1)", 2);
        // Counts add up across the test, so the list holds both rounds.
        assertEquals(List.of("BellevioInterstitial.Internal_OnLoad", "BellevioInterstitial.Internal_OnFailToStart",
                "BellevioInterstitial.Internal_OnLoad", "BellevioInterstitial.Internal_OnFailToStart"), unityFor("spot:4"));
    }

    @Test
    public void adCorsaStartsItsSdkWithTheAppIdOfItsSpots() throws Exception {
        // AdCorsa's static state is reset so the init below is the one whose start is observed.
        AdCorsa.initStatus = 0;
        AdCorsa.AppId = null;
        new BellevioPlugin()._BellevioVideoAds_init("pine", new int[] {2});
        await("the SDK to start", () -> !logs("VeltaNex", "initialize ").isEmpty());
        List<String> started = logs("VeltaNex", "initialize ");
        // At least one start must be logged, and every logged start must use an app id beginning
        // "pine-app [".
        assertTrue(started.toString(), !started.isEmpty() && started.stream().allMatch(appId -> appId.startsWith("pine-app [")));
    }

    @Test
    public void pauseAndResumeReachTheLoadedAdsOncePerChange() throws Exception {
        plugin._BellevioVideoReward_load(2);
        awaitUnity("BellevioVideoReward.Internal_OnLoad(spot:2)");
        // Two pauses and two resumes each give exactly one log that is just "onPause" or
        // "onResume", so a repeated call with no change is not passed on.
        plugin._BellevioVideoReward_pause();
        plugin._BellevioVideoReward_pause();
        assertEquals(List.of(""), logs("VeltaNex", "onPause"));
        plugin._BellevioVideoReward_resume();
        plugin._BellevioVideoReward_resume();
        assertEquals(List.of(""), logs("VeltaNex", "onResume"));
    }

    @Test
    public void bannerIsPlacedOnceAndHidden() throws Exception {
        // Expected pixel values are dp times density, truncated to int.
        float density = activity.getResources().getDisplayMetrics().density;
        plugin._BellevioPlugin_show("pine", 10, 20, 30, 320, 50);
        // A second show while a banner is placed must neither add another nor move the first, so
        // the first call's position and size are checked.
        plugin._BellevioPlugin_show("pine", 10, 0, 0, 300, 250);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The ad layout is the last child of the content view.
        ViewGroup adLayout = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals(1, adLayout.getChildCount());
        FrameLayout frame = (FrameLayout) adLayout.getChildAt(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
        assertEquals((int) (20 * density), params.leftMargin);
        assertEquals((int) (30 * density), params.topMargin);
        assertEquals((int) (320 * density), params.width);
        assertEquals((int) (50 * density), params.height);
        BellevioMraidView banner = (BellevioMraidView) frame.getChildAt(0);
        // The banner's URL comes from the manifest server URL, which here is the test server's
        // address.
        assertEquals(server.address() + "/bellevio/banner/pine/10.html", shadowOf(banner).getLastLoadedUrl());

        plugin._BellevioPlugin_hide();
        assertEquals(0, adLayout.getChildCount());
        // Hide also detaches the frame from the layout.
        assertNull(frame.getParent());

        // Screen size is reported in dp: decor view pixels divided by density, within 0.01.
        assertEquals(activity.getWindow().getDecorView().getWidth() / density, BellevioPlugin._BellevioPlugin_width(), 0.01);
        assertEquals(activity.getWindow().getDecorView().getHeight() / density, BellevioPlugin._BellevioPlugin_height(), 0.01);
    }
}
