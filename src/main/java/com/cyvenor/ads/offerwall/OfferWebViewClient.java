/*
 * Tracks one WebView's page loads for WallActivity. onPageStarted sets the loading flag, shows a
 * progress dialog and starts a watchdog thread; onPageFinished clears the flag, dismisses dialogs
 * and interrupts the watchdog. If the watchdog wakes after web_view_time_out while loading is
 * still true, it stops the WebView and toasts a time-out on the UI thread. Load errors replace the
 * page with a SettingsCache message, and navigation is blocked while Factory.isAvailable is false.
 */
package com.cyvenor.ads.offerwall;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cyvenor.common.ProgressDialogs;

import java.io.UnsupportedEncodingException;

final class OfferWebViewClient extends WebViewClient {
		private Activity activity = null;
		private WebView webView = null;
		/**
		 * Read by the watchdog thread and by WallActivity.onCancel, so every access here goes
		 * through synchronized(this).
		 */
		private boolean loading = false;
		private boolean resourceLoaded = false;
		/**
		 * Set by WallActivity before loadUrl, so that onLoadResource can tell the list page from
		 * the resources it pulls in.
		 */
		private String mainUrl = "";
		private Thread loadTimeoutThread;
		
		protected OfferWebViewClient(final Activity activity, final WebView webView) {
			super();
			this.activity = activity;
			this.webView = webView;
		}

		protected void setMainUrl(String url) {
			this.mainUrl = url;
		}

		public void setResourceLoaded(boolean loaded) {
			this.resourceLoaded = loaded;
		}

		public boolean isLoading()  {
			synchronized (this) {
				return loading;
			}
		}

		/**
		 * Interrupting the watchdog keeps it from firing later. stopLoading is posted to the UI
		 * thread because WebView calls are made there.
		 */
		public void cancelLoading() {
			try {
				if (loadTimeoutThread != null) loadTimeoutThread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.stopLoading();
					}
				});
			}
		}


		protected String getMainUrl() {
			return mainUrl;
		}

		public boolean isResourceLoaded() {
			return resourceLoaded;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			if (!isResourceLoaded() && !url.equals(getMainUrl())) {
				setResourceLoaded(true);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			ProgressDialogs.dismissAll();
			setResourceLoaded(true);

			synchronized (this) {
				loading = false;
			}

			try {
				// Ends the watchdog's sleep so that a finished page does not get the time-out
				// toast.
				if (loadTimeoutThread != null) loadTimeoutThread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			synchronized (this) {
				loading = true;
			}

			try {
				// A new page start cancels the previous watchdog before creating its replacement,
				// so only the latest load is timed.
				if (loadTimeoutThread != null) loadTimeoutThread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}

			ProgressDialogs.showDialog(activity, true,
					SettingsCache.getMessage("loading_message"));

			loadTimeoutThread = new Thread() {
				@Override
				public void run() {
					try {
						// getLongSetting yields 0 for a missing or non-numeric value, which makes
						// the check run at once. The call may also refresh settings over the
						// network on this thread.
						Thread.sleep(SettingsCache
								.getLongSetting("web_view_time_out"));
						// This catches an interrupt that lands after the sleep ends; one that
						// lands during the sleep ends in the empty catch below.
						if (!isInterrupted()) {
							if (isLoading() && activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										webView.stopLoading();
										ProgressDialogs.dismissAll();
										Toast toast = Toast.makeText(activity,
												SettingsCache
														.getMessage("time_out"),
												Toast.LENGTH_SHORT);
										toast.show();
									}
								});
							}
						}
					} catch (InterruptedException e) {
					}
				}
			};
			loadTimeoutThread.start();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			if (!Factory.isAvailable(activity)) {
				return;
			}

			try {
				String errMsg;
				// The WebViewClient ERROR_* codes are negative, so they get the time-out text;
				// only codes of 500 or more show the maintenance text.
				if (500 <= errorCode) {
					String str = SettingsCache.getMessage("webview_error_maintenance");
					byte[] b = str.getBytes("UTF8");
					errMsg = new String(b, "UTF8");
				} else {
					String str = SettingsCache.getMessage("webview_error_time_out");
					byte[] b = str.getBytes("UTF8");
					errMsg = new String(b, "UTF8");
				}
				view.loadDataWithBaseURL(null, errMsg, null, "utf-8", null);
			} catch (UnsupportedEncodingException e) {
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast t = Toast.makeText(activity,
									SettingsCache.getMessage("webview_error_time_out"),
									Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					});
				}
			}catch (Exception e) {
				if (activity != null) {
					final String text = e.getMessage();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast t = Toast.makeText(activity, text, Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					});
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from loading the link while Factory.isAvailable is
			// false; otherwise the WebView handles it itself.
			return !Factory.isAvailable(activity);
		}

	}
