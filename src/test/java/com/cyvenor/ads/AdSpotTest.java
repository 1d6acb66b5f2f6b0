/*
 * Robolectric tests for the ad SDK. Each test starts a local ad server, clears its log, resets the
 * SDK singleton and builds a resumed activity. It then drives banners, icons, interstitials and
 * queued notifications, and checks both the requests the server recorded and the views the SDK
 * built. The helpers step the main looper until a condition holds, walk view trees, and make ad
 * windows visible and their WebViews draw as a device would. The "mADS" preferences key
 * "notifs.list" holds queued posts, so tests seed it before calling Cyvenor.initialize, which must
 * run before any spot asks for ads.
 */
package com.cyvenor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.cyvenor.common.Cyvenor;

import adserver.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import testing.RenderingShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdSpotTest {
    /**
     * The Robolectric application; the SDK reads its preferences and package manager, so the tests
     * change those through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    AdServer server;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        // Without clearing, requests logged by an earlier test could satisfy awaitRequest here.
        server.clear();
        // Each test starts the SDK as a new app process does.
        ReflectionHelpers.setStaticField(AdSpot.class, "instance", null);
        // setup() takes the activity through create, start and resume before any ad is shown into
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the UI thread, as time goes by, until the condition holds. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The 20 s deadline is wall-clock time. Each round, idleFor also advances Robolectric's
        // clock by 20 ms, so delays the SDK posts to the main looper (refreshes, retries) elapse,
        // while the sleep gives background threads real time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
        // Runs whatever the change that met the condition posted to the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns every logged request containing text, in the order the server saw them, or an empty
     * list if none does.
     */
    List<String> requests(String text) {
        List<String> found = new ArrayList<>();
        for (String request : server.requests()) {
            if (request.contains(text)) {
                found.add(request);
            }
        }
        return found;
    }

    String awaitRequest(String text) throws InterruptedException {
        await(text, () -> !requests(text).isEmpty());
        // The first match is the earliest such request.
        return requests(text).get(0);
    }

    /**
     * Depth-first search that checks the root before its children, which are visited in index
     * order.
     */
    static List<View> find(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * The window manager shows the view's window, as a device's does. Robolectric leaves a window
     * added while its view is invisible marked GONE; a device's reports the view's visibility.
     */
    static void showWindow(View view) throws InterruptedException {
        // The view root exists only once the window manager has added the view.
        await("the ad's window", () -> view.getViewRootImpl() != null);
        view.getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Sets the window's visibility from the view's own, so a spot the SDK made GONE still
        // reports a hidden window.
        ReflectionHelpers.setField(ReflectionHelpers.getField(view, "mAttachInfo"), "mWindowVisibility", view.getVisibility());
    }

    /** Once its page has arrived, the view's window shows and the page draws. */
    static void display(View view) throws InterruptedException {
        // The WebView exists only after the page has arrived, so its presence is the signal.
        await("the ad's page", () -> !find(view, WebView.class).isEmpty());
        showWindow(view);
        for (View web : find(view, WebView.class)) {
            ((RenderingShadowWebView) Shadow.extract(web)).render();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String page(View view) {
        // Uses the first WebView and throws IndexOutOfBoundsException if the view has none.
        WebView web = (WebView) find(view, WebView.class).get(0);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Takes Object because several builder types keep the view in a field named adView, which is
     * set asynchronously.
     */
    static AdSpotView adView(Object builder) throws InterruptedException {
        await("the ad view", () -> ReflectionHelpers.getField(builder, "adView") != null);
        return ReflectionHelpers.getField(builder, "adView");
    }

    /**
     * impression_time is in epoch seconds, ageSeconds in the past; for example, impression(7200)
     * is two hours old and has the id "imp-7200", which the tests search for.
     */
    static JSONObject impression(long ageSeconds) throws Exception {
        return new JSONObject().put("impression_id", "imp-" + ageSeconds).put("spot_code", "banner")
                .put("ads", new JSONArray()).put("impression_time", System.currentTimeMillis() / 1000 - ageSeconds);
    }

    /** What an earlier run of the app left queued. */
    void storePending(JSONObject... pending) {
        // commit() writes synchronously, so the queue is on disk before initialize reads it.
        app.getSharedPreferences("mADS", 0).edit().putString("notifs.list", new JSONArray(java.util.Arrays.asList(pending)).toString()).commit();
    }

    void installTowerQuest() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.towerquest";
        // Registers the package with the shadow package manager, which is where the SDK looks for
        // the detect_value package name.
        shadowOf(app.getPackageManager()).installPackage(installed);
    }

    @Test
    public void initializeLoadsSettingsAndResumesQueuedNotifications() throws Exception {
        // An install ad saved with no impression id waits beside an impression.
        JSONObject install = new JSONObject().put("ad_type", 3).put("code", "TQ1").put("conversion_action", 2).put("detect_via", 2)
                .put("creative_id", 1).put("detect_value", "com.example.towerquest").put("creation_time", System.currentTimeMillis() / 1000);
        // Queues a 10 s old impression and the install ad.
        storePending(impression(10), install);
        // The game is installed before initialize, so the queued install can be posted at once.
        installTowerQuest();
        Cyvenor.initialize(app, "pine-app");
        // The list URL keeps its {spot_code} and {app_key} placeholders in the loaded config.
        assertEquals(server.address() + "/ads/list/{spot_code}.json?app_key={app_key}", AdSpot.getAdLoader().getConfig().getString("list"));
        assertEquals(server.address() + "/offerwall/bootstrap.html", OfferwallConfig.getBootstrap());
        assertTrue(awaitRequest("POST /ads/impression?app_key=pine-app").contains("\"impression_id\":\"imp-10\""));
        awaitRequest("POST /ads/install?app_key=pine-app&ad=TQ1");
        // "[]" means each queued entry was sent and removed.
        await("the queue to empty", () -> "[]".equals(app.getSharedPreferences("mADS", 0).getString("notifs.list", "")));
    }

    @Test
    public void failedPostsAreKeptAndRetriedAndExpiredOnesDropped() throws Exception {
        // A two-hour-old and a five-second-old impression. With app key pine-busy, the test
        // expects the fresh one to be sent, retried and kept, and the old one to be dropped.
        storePending(impression(7200), impression(5));
        Cyvenor.initialize(app, "pine-busy");
        awaitRequest("\"impression_id\":\"imp-5\"");
        await("a retry", () -> requests("\"impression_id\":\"imp-5\"").size() >= 2);
        // The expired impression is never sent at all.
        assertTrue(requests("imp-7200").isEmpty());
        String stored = app.getSharedPreferences("mADS", 0).getString("notifs.list", "");
        // The retried impression stays queued and the expired one is gone from the file.
        assertTrue(stored, stored.contains("imp-5") && !stored.contains("imp-7200"));
        // Empties the queue file so the kept impression does not remain queued.
        app.getSharedPreferences("mADS", 0).edit().clear().commit();
    }

    @Test
    public void bannersShowTheServedAdAtTheirSizeAndRefresh() throws Exception {
        Cyvenor.initialize(app, "pine-app");
        // Density converts the dp sizes below to pixels.
        float density = app.getResources().getDisplayMetrics().density;
        // Sizes in dp, in the same order as the three banner types below.
        int[][] sizes = {{320, 50}, {320, 100}, {300, 250}};
        AdSpot.BannerBase[] banners = {new AdSpot.Banner(activity, "banner"), new AdSpot.BigBanner(activity, "banner"),
                new AdSpot.RectangleBanner(activity, "banner")};
        for (int i = 0; i < 3; i++) {
            // Clearing each round makes awaitRequest match this banner's requests, not those of
            // the previous banner.
            server.clear();
            banners[i].setPosition(Gravity.BOTTOM).show(activity);
            AdSpotView view = adView(banners[i]);
            String list = awaitRequest("GET /ads/list/banner.json");
            assertTrue(list, list.contains("app_key=pine-app") && list.contains("device_id_type=android_id")
                    && list.contains("os_name=Android") && list.contains("ads_count=1") && list.contains("sdk=3.0.2"));
            display(view);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            // The cast truncates: at density 1.5, 320 dp gives 480 px and 50 dp gives 75 px.
            assertEquals((int) (sizes[i][0] * density), params.width);
            assertEquals((int) (sizes[i][1] * density), params.height);
            assertEquals(Gravity.BOTTOM, params.gravity);
            String html = page(view);
            // A page with no "{" left has every template placeholder filled.
            assertTrue(html, html.contains("tapAppProcess('TQ1')") && html.contains(server.address() + "/ads/img/TQ1.png")
                    && !html.contains("{"));
            String impression = awaitRequest("\"code\":\"TQ1\"");
            // The impression post names both the spot and the ad it showed.
            assertTrue(impression, impression.contains("\"spot_code\":\"banner\"") && impression.contains("\"code\":\"TQ1\""));
        }
        // The server's refresh_rate of 1 s asks again, naming the ad shown.
        awaitRequest("prev_ad_code=TQ1");
        banners[0].dismiss();
        // adView stays set after dismiss, so the removed view can still be checked.
        AdSpotView first = adView(banners[0]);
        await("the banner to go", () -> !first.isAttachedToWindow());

        // Fit-to-width replaces the 320 dp width with MATCH_PARENT.
        AdSpot.Banner wide = new AdSpot.Banner(activity, "banner").setFitScreenWidth(true).show(activity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, adView(wide).getLayoutParams().width);
        // An idle builder keeps no thread.
        ThreadPoolExecutor worker = ReflectionHelpers.getField(ReflectionHelpers.getField(wide, "worker"), "executor");
        // The pool size falls to 0 once the worker's idle thread ends.
        await("the idle worker to end", () -> worker.getPoolSize() == 0);

        // A link in the ad that no app opens leaves the game running.
        shadowOf(app).checkActivities(true);
        WebView web = (WebView) find(adView(banners[1]), WebView.class).get(0);
        // Calls the page's WebViewClient directly, as a tap on a link in the page would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nowhere://offer");
        shadowOf(app).checkActivities(false);
    }

    @Test
    public void dismissFromThePageLetsTheUiThreadHaveTheViewWhileItWaits() throws Exception {
        Cyvenor.initialize(app, "pine-app");
        AdSpotView view = adView(new AdSpot.Banner(activity, "banner").show(activity));
        display(view);
        // Runs dismiss off the UI thread, as a call from the page would.
        Thread page = new Thread(view::dismiss);
        page.start();
        long end = System.currentTimeMillis() + 5_000;
        // WAITING means dismiss is blocked waiting for the UI thread; the loop gives up after 5 s.
        while (page.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // What a render on the UI thread needs first: the view's lock.
        Thread render = new Thread(() -> {
            synchronized (view) {
            }
        });
        render.start();
        // If the thread is still alive after 2 s, it is stuck on the view's monitor.
        render.join(2_000);
        assertFalse("the view's lock is held while the dismiss waits for the UI thread", render.isAlive());
        // Lets the UI thread run the work dismiss posted, which releases the waiting thread.
        shadowOf(Looper.getMainLooper()).idle();
        page.join(5_000);
        // Once the page thread ends, the view has left its window.
        assertFalse(view.isAttachedToWindow());
    }

    @Test
    public void stopHidesTheSpotAndNoFillAsksAgainLater() throws Exception {
        // Shown before initialize.
        AdSpot.Banner early = new AdSpot.Banner(activity, "banner").show(activity);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // After 300 ms and an idle, the spot still has no view and the server has logged nothing.
        assertNull(ReflectionHelpers.getField(early, "adView"));
        assertTrue(server.requests().isEmpty());

        Cyvenor.initialize(app, "pine-app");
        AdSpot.Banner stopped = new AdSpot.Banner(activity, "stopped").show(activity);
        AdSpotView hidden = adView(stopped);
        // For the spot code "stopped", the test expects the view to be built and then set to GONE.
        await("the spot to hide", () -> hidden.getVisibility() == View.GONE);

        AdSpot.Banner empty = new AdSpot.Banner(activity, "empty").show(activity);
        AdSpotView view = adView(empty);
        // The window must be visible for the spot to ask again.
        showWindow(view);
        // The idleFor steps in await let the ads.api.retry delay pass on the looper clock.
        await("a retry after ads.api.retry", () -> requests("GET /ads/list/empty.json").size() >= 2);
        // Without an ad, no page and so no WebView is ever added.
        assertTrue(find(view, WebView.class).isEmpty());
    }

    @Test
    public void withNothingToInstallTheHouseAdFillsAndItsImpressionSaysSo() throws Exception {
        Cyvenor.initialize(app, "pine-app");
        AdSpotView view = adView(new AdSpot.Banner(activity, "house").show(activity));
        display(view);
        String html = page(view);
        // The page holds ad HS9 and not PN0.
        assertTrue(html, html.contains("'HS9'") && !html.contains("'PN0'"));
        // The fill_empty flag appears both in the query and in the posted body.
        String impression = awaitRequest("POST /ads/impression?app_key=pine-app&fill_empty=1");
        assertTrue(impression, impression.contains("\"fill_empty\":1") && impression.contains("\"code\":\"HS9\""));
    }

    @Test
    public void iconsAndLayoutViewsAreBuiltFromTheirOptions() throws Exception {
        Cyvenor.initialize(app, "pine-app");
        float density = app.getResources().getDisplayMetrics().density;
        AdSpot.Icon icons = new AdSpot.Icon(activity, "icons").setCount(3).setOrientation(LinearLayout.HORIZONTAL)
                .setPosition(Gravity.TOP | Gravity.RIGHT).show(activity);
        AdSpotView view = adView(icons);
        // setCount(3) is sent as ads_count=3.
        assertTrue(awaitRequest("GET /ads/list/icons.json").contains("ads_count=3"));
        display(view);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        // Truncation happens per icon before multiplying. At density 1.5, 57 dp is 85 px, so the
        // width is 255, not the 256 that 171 dp would give.
        assertEquals((int) (57 * density) * 3, params.width);
        assertEquals((int) (57 * density), params.height);
        assertEquals(Gravity.TOP | Gravity.RIGHT, params.gravity);
        String html = page(view);
        // 114px is twice the 57 dp icon size.
        assertTrue(html, html.contains("data-size=\"114px\"") && html.contains("'FR2'") && html.contains("display: none;"));

        // Looks the layout up by name, since ad_views comes from the test resources.
        ViewGroup layout = (ViewGroup) activity.getLayoutInflater().inflate(
                app.getResources().getIdentifier("ad_views", "layout", app.getPackageName()), null);
        activity.setContentView(layout);
        AdBanner inflated = (AdBanner) layout.getChildAt(0);
        // An inflated AdBanner gets its single AdSpotView child only after the spot has loaded.
        await("the inflated banner's ad", () -> inflated.getChildCount() == 1);
        AdSpotView big = (AdSpotView) inflated.getChildAt(0);
        assertEquals(4, big.getSpotId());
        assertTrue(big.options.getBannerFitScreenWidth());
        AdIcon inflatedIcon = (AdIcon) layout.getChildAt(1);
        await("the inflated icons' ad", () -> inflatedIcon.getChildCount() == 1);
        AdSpotView column = (AdSpotView) inflatedIcon.getChildAt(0);
        assertEquals(2, column.getSlotCount());
        assertEquals(1, column.options.getIconOrientation());
        AdBanner unknownType = (AdBanner) layout.getChildAt(2);
        await("the unknown type's banner", () -> unknownType.getChildCount() == 1);
        // A banner whose layout type is not recognised gets spot id 3.
        assertEquals(3, ((AdSpotView) unknownType.getChildAt(0)).getSpotId());

        // build() returns a view for a layout rather than showing the spot in its own window.
        AdIcon built = new AdSpot.Icon(activity, "icons").setCount(4).build();
        layout.addView(built);
        await("the built icons' ad", () -> built.getChildCount() == 1);
        assertEquals(4, ((AdSpotView) built.getChildAt(0)).getSlotCount());
        AdBanner builtBanner = new AdSpot.RectangleBanner(activity, "banner").build();
        layout.addView(builtBanner);
        await("the built banner's ad", () -> builtBanner.getChildCount() == 1);
        // A built rectangle banner gets spot id 5.
        assertEquals(5, ((AdSpotView) builtBanner.getChildAt(0)).getSpotId());
    }

    @Test
    public void interstitialShowsOnceLoadedAndTellsItsListener() throws Exception {
        Cyvenor.initialize(app, "pine-app");
        List<String> heard = new ArrayList<>();
        AdSpotListener listener = new AdSpotListener() {
            public void onDismiss(int cause) {
                heard.add("dismiss:" + cause);
            }

            public void onShow() {
                heard.add("show");
            }

            public void onShowNotPossible(int errorCode) {
                heard.add("notPossible:" + errorCode);
            }
        };
        // Showing right after load() on the empty spot reports SHOW_NOTICE_NOT_LOADED to the
        // listener rather than showing anything.
        new AdSpot.Interstitial(activity, "empty").setAdSpotListener(listener).load().show(activity);
        await("show not possible", () -> heard.contains("notPossible:" + AdSpotListener.SHOW_NOTICE_NOT_LOADED));

        AdSpot.Interstitial ad = new AdSpot.Interstitial(activity, "interstitial").setAdSpotListener(listener).load();
        await("the load", ad::isLoaded);
        ad.show(activity);
        await("the show", () -> heard.contains("show"));
        AdSpotView view = adView(ad);
        // An interstitial's window fills the screen in both directions.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        // A click on the content area is expected to close the ad with the DISMISS_OUTSIDE cause.
        find(view, AdSpotView.AdSpotContent.class).get(0).performClick();
        await("the dismiss", () -> heard.contains("dismiss:" + AdSpotListener.DISMISS_OUTSIDE));
        assertFalse(view.isAttachedToWindow());

        AdSpot.Interstitial second = new AdSpot.Interstitial(activity, "interstitial").setAdSpotListener(listener).load();
        await("the second load", second::isLoaded);
        second.show(activity);
        // lastIndexOf exceeds indexOf only once a second "show" has been heard.
        await("the second show", () -> heard.lastIndexOf("show") > heard.indexOf("show"));
        // Makes the second ad's window visible before dismiss is called on it.
        showWindow(adView(second));
        second.dismiss();
        await("the method's dismiss", () -> heard.contains("dismiss:" + AdSpotListener.DISMISS_METHOD_CALL));
    }

    @Test
    public void tappedInstallAdOpensItsClickAndPostsTheConversionOnceInstalled() throws Exception {
        Cyvenor.initialize(app, "pine-app");
        AdSpot.Banner banner = new AdSpot.Banner(activity, "banner").show(activity);
        AdSpotView view = adView(banner);
        display(view);
        awaitRequest("\"code\":\"TQ1\"");

        // Calls the page's tap hook directly with the ad's code.
        view.tapAppProcess("TQ1");
        Intent click = shadowOf(activity).getNextStartedActivity();
        String url = click.getDataString();
        // The click URL carries the app key, the ad code, the device id type, the spot and a click
        // value.
        assertTrue(url, url.startsWith(server.address() + "/ads/click?app_key=pine-app&ad=TQ1&") && url.contains("device_id_type=android_id")
                && url.contains("spot_code=banner") && url.contains("click="));
        // The conversion waits in the queue until the package appears.
        await("the queued conversion", () -> app.getSharedPreferences("mADS", 0).getString("notifs.list", "").contains("TQ1"));
        Thread.sleep(1500);
        // After 1.5 s of real time, nothing is posted while the game is absent.
        assertTrue(requests("/ads/install").isEmpty());

        installTowerQuest();
        // Installing the package is what releases the queued conversion.
        String conversion = awaitRequest("POST /ads/install?app_key=pine-app&ad=TQ1");
        assertTrue(conversion, conversion.contains("\"spot_code\":\"banner\"") && conversion.contains("\"click\":"));
        await("the queue to empty", () -> "[]".equals(app.getSharedPreferences("mADS", 0).getString("notifs.list", "")));
    }
}
