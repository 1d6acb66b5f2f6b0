/*
 * Tests the offerwall. A builder is set up with a receiver that appends each callback to heard,
 * and launching the wall starts WallActivity, which the test builds from the started intent. The
 * tests check the settings request, the list URL the WebView loads, the JavaScript bridge, the
 * four options-menu items, reward reports, a refusal from the server and offline use. setUp resets
 * both AdSpot statics, so each test begins with the offerwall uninitialised, and initialises the
 * SDK with pine-app.
 */
package com.cyvenor.ads;

import static com.cyvenor.ads.AdSpotTest.await;
import static com.cyvenor.ads.AdSpotTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;

import com.cyvenor.ads.offerwall.AdSpotOfferwallReceiver;
import com.cyvenor.ads.offerwall.WallActivity;
import com.cyvenor.common.Cyvenor;

import adserver.AdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records receiver callbacks in the order they arrive, so tests can await a given one.
     */
    private final List<String> heard = new ArrayList<>();
    private final AdSpotOfferwallReceiver receiver = new AdSpotOfferwallReceiver() {
        public void rewardAdded(int point) {
            heard.add("reward:" + point);
        }

        public void rewardFailed() {
            heard.add("failed");
        }

        public void summaryNotReceived() {
            heard.add("none");
        }
    };
    private AdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        server.clear();
        ReflectionHelpers.setStaticField(AdSpot.class, "instance", null);
        // Resetting currentOfferwall lets each test start with isInitialized() false.
        ReflectionHelpers.setStaticField(AdSpot.class, "currentOfferwall", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Cyvenor.initialize(app, "pine-app");
    }

    private ActivityController<WallActivity> launch(String appKey) throws Exception {
        // The second argument is the app key used for the settings request; test mode adds
        // cyvenorTestMode=1 to the list URL.
        AdSpot.Offerwall wall = new AdSpot.Offerwall(activity, appKey).setReceiver(receiver).setTestMode(true);
        wall.initialize();
        // launch starts the wall from the given activity, with a user id and a scene.
        AdSpot.Offerwall.launch(activity, "player-1", "stage-5");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the activity from the captured intent so it sees the extras launch put there.
        return Robolectric.buildActivity(WallActivity.class, intent).setup();
    }

    @Test
    public void offerwallListsOffersAndReportsRewards() throws Exception {
        assertFalse(AdSpot.Offerwall.isInitialized());
        WallActivity wall = launch("pine-app").get();
        await("the offerwall's settings", AdSpot.Offerwall::isInitialized);
        // The settings request names the app key in both its path and its said parameter.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /offerwall/settings/pine-app.json?mode=1&env=0&said=pine-app")));
        WebView web = (WebView) find(wall.getWindow().getDecorView(), WebView.class).get(0);
        String url = shadowOf(web).getLastLoadedUrl();
        // The list URL carries the launch arguments as cuid and scn; an invalids_4 entry is
        // expected, and invalids_1 must not appear.
        assertTrue(url, url.startsWith(server.address() + "/offerwall/list.html?cuid=player-1&scn=stage-5&env=0&said=pine-app&")
                && url.contains("cyvenorTestMode=1") && url.contains("sdkv=3.0.2")
                && url.contains("invalids_4=com.garvebex.pine.towerdefense") && !url.contains("invalids_1"));
        // The page can reach the SDK through the CyvenorJs interface.
        assertNotNull(shadowOf(web).getJavascriptInterface("CyvenorJs"));

        Menu menu = new RoboMenu(wall);
        wall.onCreateOptionsMenu(menu);
        // Menu item ids run from 1 to 4; item 1 confirms results and item 4 finishes.
        assertEquals("Confirm offer results", menu.findItem(1).getTitle().toString());
        assertEquals("Finish and back", menu.findItem(4).getTitle().toString());
        wall.onOptionsItemSelected(menu.findItem(1));
        // Confirming results posts an install report and passes the 30 points in the reply to
        // rewardAdded.
        await("the install report", () -> heard.contains("reward:30"));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("POST /offerwall/install_report") && r.contains("said=pine-app")));
        int reloads = shadowOf(web).getReloadInvocations();
        wall.onOptionsItemSelected(menu.findItem(2));
        // Item 2 reloads the page exactly once.
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
        shadowOf(web).setCanGoBack(true);
        wall.onOptionsItemSelected(menu.findItem(3));
        // Item 3 goes back only when the WebView has history.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        // With no history, Back finishes the activity.
        wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(wall.isFinishing());

        heard.clear();
        // The static call still reaches the receiver after the activity has finished.
        AdSpot.Offerwall.confirmRewards();
        await("the rewards confirmed", () -> heard.contains("reward:30"));
    }

    @Test
    public void offerwallRunsInTheAppsWebViewAndShowsTheServersRefusal() throws Exception {
        // The app's own WebView, not a WallActivity.
        WebView own = new WebView(activity);
        new AdSpot.Offerwall(activity, "pine-app").initializeJs(own);
        await("the offerwall's settings", AdSpot.Offerwall::isInitialized);
        // initializeJs adds the same bridge to that WebView.
        assertNotNull(shadowOf(own).getJavascriptInterface("CyvenorJs"));

        WallActivity closed = launch("pine-closed").get();
        // The toast shows the server's refusal after a fixed prefix, and the wall stays
        // uninitialised.
        assertEquals("Can not get setting's list :This media is suspended", ShadowToast.getTextOfLatestToast());
        assertFalse(AdSpot.Offerwall.isInitialized());
        Menu menu = new RoboMenu(closed);
        closed.onCreateOptionsMenu(menu);
        // Item 4 still finishes the activity after a refusal.
        closed.onOptionsItemSelected(menu.findItem(4));
        assertTrue(closed.isFinishing());
    }

    @Test
    public void offlineWallKeepsItsMenuAndResumesOnceOnline() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the wall act as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<WallActivity> controller = launch("pine-app");
        WallActivity wall = controller.get();
        // Offline, the wall shows a toast but still opens.
        assertEquals("Can not be used without network", ShadowToast.getTextOfLatestToast());
        Menu menu = new RoboMenu(wall);
        wall.onCreateOptionsMenu(menu);
        wall.onOptionsItemSelected(menu.findItem(2));
        // Reload and back must not fail while offline.
        wall.onOptionsItemSelected(menu.findItem(3));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Pausing and resuming with the network restored leaves the activity running.
        controller.pause().resume();
        assertFalse(wall.isFinishing());
    }
}
