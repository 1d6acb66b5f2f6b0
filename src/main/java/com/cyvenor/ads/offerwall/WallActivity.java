/*
 * Hosts the offer wall. onCreate finishes unless Factory has an app id and an instance, and it
 * shows nothing if Factory.isAvailable is false. Otherwise it builds a full-screen WebView with
 * caching off, a custom user agent, JavaScript and the JSController bridge, attaches an
 * OfferWebViewClient, and has loadOfferList open the server's list_view URL with the cuid and scn
 * intent extras plus the common request fields. The menu and back key drive the WebView history,
 * install reporting and closing.
 */
package com.cyvenor.ads.offerwall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyvenor.common.CancelListener;
import com.cyvenor.common.Logger;
import com.cyvenor.common.NetworkException;
import com.cyvenor.common.ProgressDialogs;
import com.cyvenor.common.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the main class for the Offer Wall.
 */
@SuppressLint("SetJavaScriptEnabled") 
public class WallActivity extends Activity implements CancelListener  {

	/**
	 * Menu item ids matched in onOptionsItemSelected; the order values given to menu.add are
	 * separate from these.
	 */
	private static final int OPTION_CONFIRM		 = 1;
	private static final int OPTION_REFRESH		 = 2;
	private static final int OPTION_PREVIOUS	 = 3;
	private static final int OPTION_FINISH		 = 4;

	private WebView webView = null;
	private OfferWebViewClient webViewClient = null;
	
	private JSController jsController = null;

	/**
	 * Comes through CancelListener and acts only while a page is loading: it stops the watchdog
	 * and the WebView and closes the dialogs.
	 */
	@Override
	public void onCancel() {
		if (webViewClient != null && webViewClient.isLoading()) {
			webViewClient.cancelLoading();
			ProgressDialogs.dismissAll();
		}
	}
	
	/**
	 * The View parameter lets a layout wire this up as an onClick handler; a failing install
	 * report is shown as a long toast.
	 */
	public void onInstallReportClick(View view) {
		try {
			Factory.runInstallReport();
		} catch (Exception e) {
			Toast t = Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG);
			t.show();
		}
	}

	/**
	 * getUrl may fetch settings first and throws NetworkException when that fails, which ends in a
	 * short toast and no load. The main URL is handed to the client before loadUrl.
	 */
	public void loadOfferList(String extra_cuid, String scn) {
        try {
			ApiRequest ac = new ApiRequest();
			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
			params.add(new Pair<String, String>("cuid", extra_cuid));
			params.add(new Pair<String, String>("scn", scn));
			String offerListUrl = ac.buildUrl(SettingsCache.getUrl("list_view"), params, true);
        	webViewClient.setMainUrl(offerListUrl);
        	webView.loadUrl(offerListUrl);
		} catch (NetworkException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Factory.getAppId() == null || Factory.instance == null) {
			this.finish();
		} else {
			// When the SDK is unavailable, webView stays null and no content is set.
			if (!Factory.isAvailable(this)) {
				return;
			}

			webView = new WebView(this);
			jsController = new JSController(this, webView);
			webView.setId(1);
			webView.getSettings().setUserAgentString( new StringBuffer("Cyvenor SDK ver").append(Utils.getSdkVersion()).toString() );
			// to disable cache
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);	
			
			webView.setWebChromeClient(new WebChromeClient(){
				@Override
				public void onConsoleMessage(String message, int lineNumber, String sourceID) {
					Logger.debug(WallActivity.class.toString(), "JS console : [" + message + "] at line " +  lineNumber);
				}
			});
			webViewClient = new OfferWebViewClient(this, webView);
			webView.setWebViewClient(webViewClient);
			webView.getSettings().setJavaScriptEnabled(true);
			// Below API 17 a page's script could reach every public method through the bridge
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				webView.addJavascriptInterface(jsController, JSController.JS_INTERFACE_NAME);
			}
			webView.setVerticalScrollbarOverlay(true);

			LinearLayout.LayoutParams lParamsWebView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.9f);
			webView.setLayoutParams(lParamsWebView);

			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(webView);
			this.setContentView(layout);

			Intent intent = getIntent();
			// Missing extras arrive as null, and encode sends them as the text null.
			loadOfferList(intent.getStringExtra("cuid"), intent.getStringExtra("scn"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			menu.add(Menu.NONE, OPTION_CONFIRM, 1, SettingsCache.getMessage("option_confirm")).setIcon(android.R.drawable.ic_menu_set_as);
			menu.add(Menu.NONE, OPTION_REFRESH, 2, SettingsCache.getMessage("option_refresh")).setIcon(android.R.drawable.stat_notify_sync);	
			menu.add(Menu.NONE, OPTION_PREVIOUS, 3, SettingsCache.getMessage("option_previous")).setIcon(android.R.drawable.ic_media_rew);
			menu.add(Menu.NONE, OPTION_FINISH, 4, SettingsCache.getMessage("option_finish")).setIcon(android.R.drawable.ic_media_previous);

		} catch (Exception e) {
			e.printStackTrace();
			Toast t = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
		return true;
	}

	/**
	 * Back steps through the WebView history and finishes only when there is none, consuming the
	 * key. Other keys, and a caught exception after its toast, fall through to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		try {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK: {
						if (webView.canGoBack()) {
							webView.goBack();
						} else {
							finish();
						}
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Every selection is reported as handled, including unknown ids.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case OPTION_CONFIRM:
			try {
				Factory.runInstallReport();
			} catch (Exception e) {
				Toast t = Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG);
				t.show();
			}
			break;
		case OPTION_REFRESH:
			if (webView != null) {
				webView.reload();
			}
			break;
		case OPTION_PREVIOUS:
			if (webView != null) {
				webView.goBack();
			}
			break;
		case OPTION_FINISH:
			finish();
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		// Closes dialogs before the activity leaves the foreground, so none stays over the next
		// screen.
		ProgressDialogs.dismissAll();
		super.onPause();
	}

	/**
	 * onResume also runs right after onCreate, so the list reloads on first display as well as on
	 * every return. There is no reload when the SDK is unavailable or no WebView was built.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ProgressDialogs.dismissAll();
		if (Factory.isAvailable(this) && webView != null) {
			webView.reload();
		}
	}
}
