/*
 * Shows ads in a FrameLayout that is either placed in the activity's WindowManager or used
 * embedded, with overlay mode choosing between swap-in and dismiss behaviour. The constructor
 * styles the view on the main thread and then asks the requester for ads; updateAds and
 * reloadWithCause bring the results back. renderAds fills the HTML template and wraps it in an
 * AdSpotContent, and that content's first drawn picture makes the spot visible; impressions are
 * reported once per content while the window is shown. Page script calls tapAppProcess or dismiss
 * through the bridge, and a timer reloads ads every refreshInterval seconds.
 */
package com.cyvenor.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cyvenor.common.Logger;
import com.cyvenor.common.Utils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * The abstract base class for AdSpot views used as interactive ads. This is a FrameLayout to
 * which child views should be attached.
 */
abstract class AdSpotView extends FrameLayout {

	private static final String JS_INTERFACE_NAME = "CyvenorAdsJS";
	/**
	 * Placeholders are numbered from 1, so the first ad fills {code_ad_1}, {url_ad_1} and
	 * {style_ad_1}.
	 */
	private static final String CODE_PLACEHOLDER = "{code_ad_%d}";
	private static final String URL_PLACEHOLDER = "{url_ad_%d}";
	private static final String STYLE_PLACEHOLDER = "{style_ad_%d}";
	private static final String EMPTY_STYLE = "";
	/**
	 * Substituted into slots beyond the number of ads so those slots do not display.
	 */
	private static final String HIDDEN_STYLE = "display: none;";

	/**
	 * One rendered batch of ads: a WebView loaded with the built HTML, a random id shared by every
	 * ad as its impression id, and flags that let a tap be taken once and the impression be
	 * reported once.
	 */
	class AdSpotContent extends RelativeLayout {

		private final String html;

		private final String uuid;

		private final List<Ad> ads;

		private final WebView webView;

		/**
		 * Set by the first takeTappedAd call. While it is set, isAppVisible returns true and
		 * reloadWithCause clears this content.
		 */
		private boolean tapped;

		/**
		 * Makes the visibility switch in onNewPicture run at most once for this content.
		 */
		private boolean shown;

		private boolean reported;

		/**
		 * Runs on the main thread from renderAds. Loading starts last, after the WebView is sized,
		 * centred and the click listener attached.
		 */
		protected AdSpotContent(final String html, final List<Ad> ads) {
			super(AdSpotView.this.getContext());
			this.html = html;
			this.ads = ads;
			// This same uuid is later passed to requester.deliverAds by reportImpression.
			uuid = UUID.randomUUID().toString();
			for (Ad ad : ads) {
				ad.setImpressionId(uuid);
			}
			this.webView = createWebView();

			// Starts hidden; setContent makes it visible when it becomes the current content.
			setVisibility(View.INVISIBLE);
			LayoutParams params = new LayoutParams(getContentWidth(), contentHeight);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(webView, params);
			if (clickListener != null) {
				setOnClickListener(clickListener);
			}

			// With a null base URL, WebView loads the page as data at about:blank.
			webView.loadDataWithBaseURL(null, this.html, "text/html", "utf-8", null);
		}

		private WebView createWebView() {
			final WebView result = new WebView(getContext());
			result.setHorizontalScrollBarEnabled(false);
			result.setVerticalScrollBarEnabled(false);
			result.setBackgroundColor(Color.TRANSPARENT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Switches to software rendering through reflection
				try {
					// setLayerType is looked up by reflection, and any failure leaves the view's
					// default rendering as it was.
					final Method m = View.class.getMethod("setLayerType", int.class, Paint.class);
					m.invoke(result, View.LAYER_TYPE_SOFTWARE, null);
				} catch (Exception e) {
					// ignore
				}
			}
			result.getSettings().setJavaScriptEnabled(true);
			// Below API 17 a page's script could reach every public method through the bridge
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// The spot itself is the bridge object, so page script can call dismiss() and
				// tapAppProcess() under JS_INTERFACE_NAME. On releases without the bridge those
				// calls cannot come from the page.
				result.addJavascriptInterface(AdSpotView.this, JS_INTERFACE_NAME);
			}
			result.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			result.getSettings().setDefaultTextEncodingName("utf-8");
			result.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onConsoleMessage(String message, int lineNumber, String sourceID) {
					Logger.d(AdSpotView.class.toString(), "JS console : [" + message
							+ "] at line " + lineNumber);
				}
			});
			result.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every navigation the page starts is handed to an external activity, and
					// returning true keeps the WebView on the ad. Embedded spots dismiss
					// afterwards; overlays stay up.
					Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						getContext().startActivity(newIntent);
					} catch (ActivityNotFoundException e) {
						Logger.e(AdSpotView.class.toString(), "No Activity found to handle this url scheme", e);
					}
					if (!overlay)
						dismissForCause(AdSpotListener.DISMISS_OPEN_URL);
					return true;
				}
			});
			result.setPictureListener(new WebView.PictureListener() {
				@Override
				public void onNewPicture(WebView view, Picture picture) {
					// Locking on the WebView stops two picture callbacks from both passing the
					// checks. It acts only on the first picture of non-hidden content, and only
					// while the spot is not yet visible or, for overlays, while this content's
					// impression is unreported. Overlays swap this content in here because
					// renderAds skipped setContent for them.
					synchronized (view) {
						if (!hidden && !shown && (AdSpotView.this.getVisibility() != View.VISIBLE || (overlay && !reported))) {
							shown = true;
							AdSpotView.this.setVisibility(View.VISIBLE);
							if (overlay) {
								setContent(AdSpotContent.this);
							} else if (isWindowShown() && contentView != null) {
								contentView.reportImpression();
							}
						}
					}
				}
			});
			return result;
		}

		/**
		 * The content is marked tapped on the first call even if no ad code matches, and every
		 * later call returns null. For example, a first call with an unknown code returns null and
		 * blocks later valid taps. A matching ad gets a fresh click id before it is returned.
		 */
		protected synchronized Ad takeTappedAd(final String code) {
			if (!tapped) {
				tapped = true;
				for (Ad ad : ads) {
					if (ad.getCode().equals(code)) {
						ad.generateClickId();
						return ad;
					}
				}
			}
			return null;
		}

		/**
		 * Hands the batch to the requester at most once per content. Callers check isWindowShown
		 * before calling.
		 */
		protected synchronized void reportImpression() {
			if (!reported) {
				reported = true;
				requester.deliverAds(uuid, spotCode, ads);
			}
		}

		protected synchronized boolean getTapped() {
			return tapped;
		}

	}

	protected final AdSpotOptions options;

	private final AdSpotTypeHandler requester;

	private final AdSpotListener listener;

	private final Handler mainHandler;

	private final String spotCode;

	protected final int spotId;

	/**
	 * The content now on screen. setContent replaces it, and the impression, tap, reload and
	 * refresh-key paths read it.
	 */
	private AdSpotContent contentView = null;

	/**
	 * Guards only pendingRefresh.
	 */
	private Object contentLock = new Object();

	protected Activity activity;

	/**
	 * Set true by updateAds and reloadWithCause and read through getPendingRefresh.
	 */
	private boolean pendingRefresh;

	protected int backgroundColor = Color.BLACK;

	protected int backgroundAlpha = 0;

	/**
	 * Lets show add the view to the WindowManager only on its first call.
	 */
	protected boolean overlayAdded;

	/**
	 * When true, the view is placed and removed through the WindowManager and canShow skips the
	 * activity check.
	 */
	protected boolean ignoreActivityState = true;

	/**
	 * In overlay mode, new content is swapped in on its first picture, links and taps do not
	 * dismiss, and the back key is not intercepted.
	 */
	protected boolean overlay = false;

	/**
	 * When set, new content never makes the spot visible and startRefreshTimer hides the view
	 * instead of scheduling.
	 */
	private boolean hidden;

	protected boolean showPending;

	/**
	 * In seconds. Zero or a negative value means no periodic refresh.
	 */
	private long refreshInterval;

	protected int overlayHeight = LayoutParams.WRAP_CONTENT;

	protected int overlayWidth = LayoutParams.WRAP_CONTENT;

	protected int contentHeight = LayoutParams.WRAP_CONTENT;

	protected int contentWidth = LayoutParams.WRAP_CONTENT;

	protected int gravity = Gravity.CENTER;

	protected OnClickListener clickListener = null;

	private Timer refreshTimer = null;

	private Object timerLock = new Object();

	/**
	 * Reported when show finds a pending show and no content yet; each reloadWithCause replaces
	 * it.
	 */
	private int showNotPossibleReason = AdSpotListener.SHOW_NOTICE_NOT_LOADED;

	/**
	 * Creates a new instance of AdSpotView.
	 * @param context context for constructing this view
	 * @param code the code of the ad spot
	 * @param requester handler requesting and reporting the ads of this spot
	 * @param spotId the identifier of this view
	 * @param spotListener internal listener
	 * @param options internal options
	 */
	protected AdSpotView(final Context context, final String code, final AdSpotTypeHandler requester, final int spotId, final AdSpotListener spotListener, final AdSpotOptions options) {
		super(context);
		this.spotCode = code;
		this.spotId = spotId;
		this.requester = requester;
		this.listener = spotListener;
		this.options = options;
		this.mainHandler = new Handler(Looper.getMainLooper());

		// Order matters: the subclass hook runs first so initView uses any background it sets, and
		// only then are ads requested. initView waits for a task posted to the main looper, so the
		// constructor must run off the main thread or it never returns.
		onPrepare();
		initView();
		loadAds();
	}

	/**
	 * Removes the old content and shows the new one, and null simply clears it. The impression is
	 * reported under the view's lock, like the other report paths.
	 */
	private void setContent(final AdSpotContent newContent) {
		if (contentView != null) {
			removeView(contentView);
		}
		contentView = newContent;
		if (contentView != null) {
			contentView.setVisibility(View.VISIBLE);
		}
		synchronized (this) {
			if (isWindowShown() && contentView != null) {
				contentView.reportImpression();
			}
		}
	}

	/**
	 * Views are built on the main thread, so the work is posted there. With null html or ads no
	 * content is built, and embedded spots call setContent(null), which clears the current ad. New
	 * content goes in at index 0, beneath existing children. Overlays keep the old content until
	 * the new one draws.
	 */
	private void renderAds(final String html, final List<Ad> ads) {
		mainHandler.post(new Runnable() {
			public void run() {
				synchronized (AdSpotView.this) {
					AdSpotContent tempView = null;
					if (html != null && ads != null) {
						final String tempHtml = buildHtml(html, ads);
						tempView = new AdSpotContent(tempHtml, ads);
					}
					if (tempView != null) {
						addView(tempView, 0);
					}
					if (!overlay) {
						setContent(tempView);
					}
				}
			}
		});
	}

	/**
	 * Clears the click listener and activity reference at once. The listener callback is posted
	 * and runs later on the main thread.
	 */
	private void notifyDismiss(final int cause) {
		clickListener = null;
		if (listener != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					listener.onDismiss(cause);
				}
			});
		}
		activity = null;
	}

	/**
	 * Waits 500 ms on a new thread, then requests ads; an interrupted sleep is logged and the
	 * request still goes out.
	 */
	private void refreshLater() {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					Logger.w(AdSpotView.class.toString(), "Failed to wait for delayed refresh of the AdSpotView");
				}
				loadAds();
			}
		}.start();
	}

	private void initView() {
		final CountDownLatch latch = new CountDownLatch(1);
		mainHandler.post(new Runnable() {
			public void run() {
				setFocusable(true);
				setFocusableInTouchMode(true);
				setVisibility(View.INVISIBLE);
				final ColorDrawable background = new ColorDrawable(backgroundColor);
				background.setAlpha(backgroundAlpha);
				setBackgroundDrawable(background);
				latch.countDown();
			}
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			Logger.e(AdSpotView.class.toString(), "Failed to wait for view build", e);
		}
	}

	/**
	 * Works only in WindowManager mode and relies on show having set activity. WindowManager
	 * failures arrive as RuntimeExceptions and are logged.
	 */
	private void addToWindow() {
		if (getIgnoreActivityState()) {
			Logger.d(getClass().toString(), "Overlay is added to the WindowManager");
			WindowManager manager;
			try {
				manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				manager.addView(this, createLayoutParams());
			} catch (RuntimeException e) {
				Logger.e(AdSpotView.class.toString(), "Failed to show the overlay", e);
			}
		}
	}

	private void removeFromWindow() {
		if (getIgnoreActivityState() && activity != null) {
			Logger.d(getClass().toString(), "Overlay is removed from the WindowManager");
			WindowManager manager;
			try {
				manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				manager.removeView(this);
			} catch (RuntimeException e) {
				Logger.e(AdSpotView.class.toString(), "Failed to remove the overlay", e);
			}
		}
	}

	/**
	 * Refuses only when the activity state is honoured and the activity is missing or finishing.
	 */
	private boolean canShow() {
		if (!ignoreActivityState && (activity == null || activity.isFinishing())) {
			Logger.w("Cannot show because activity is no more displayed");
			return false;
		}
		return true;
	}

	private void notifyShow() {
		Logger.d(AdSpotView.class.toString(), "onShow() is called");
		if (listener != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					listener.onShow();
				}
			});
		}
	}

	/**
	 * Passes the first current ad's type and code to the requester, or nulls when there is no
	 * content or it holds no ads.
	 */
	private void loadAds() {
		if (contentView != null && contentView.ads.size() > 0) {
			final Ad ad = contentView.ads.get(0);
			requester.enqueue(this, String.valueOf(ad.getAdType()), ad.getCode());
		} else {
			requester.enqueue(this, null, null);
		}
	}

	/**
	 * The timer thread ticks every refreshInterval seconds; for example, 30 gives ticks at 30,000
	 * ms, 60,000 ms and so on. Each tick, under the view's lock, stops for good if shouldDismiss
	 * holds. If the app is visible, it stops and requests ads. Otherwise it keeps ticking. Each
	 * updateAds or reloadWithCause starts a new timer.
	 */
	private void startRefreshTimer() {
		if (hidden) {
			mainHandler.post(new Runnable() {
				public void run() {
					setVisibility(View.GONE);
				}
			});
		} else if (refreshInterval > 0) {
			synchronized (timerLock) {
				refreshTimer = new Timer();
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						synchronized (AdSpotView.this) {
							Logger.d(AdSpotView.class.toString(), "Timer time over " + spotCode);
							if (shouldDismiss()) {
								refreshTimer.cancel();
								refreshTimer = null;
							} else if (isAppVisible()) {
								refreshTimer.cancel();
								refreshTimer = null;
								loadAds();
							}
						}
					}
				};
				refreshTimer.scheduleAtFixedRate(timerTask, refreshInterval * 1000L, refreshInterval * 1000L);
			}
		}
	}

	private void cancelRefreshTimer() {
		synchronized (timerLock) {
			if (refreshTimer != null) {
				refreshTimer.cancel();
			}
		}
	}

	/**
	 * Reapplies createLayoutParams to the view already in the WindowManager, and any error is
	 * logged.
	 */
	private void updateWindowLayout() {
		try {
			((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(this, createLayoutParams());
		} catch (RuntimeException e) {
			Logger.e(getClass().toString(), "Error when updating view layout", e);
		}
	}

	/**
	 * Overlays become non-focusable attached-dialog windows. Every window gets NOT_TOUCH_MODAL and
	 * WATCH_OUTSIDE_TOUCH, so touches outside reach the windows behind, and LAYOUT_IN_SCREEN is
	 * cleared.
	 */
	private WindowManager.LayoutParams createLayoutParams() {
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.height = overlayHeight;
		params.width = overlayWidth;
		params.format = PixelFormat.RGBA_8888;
		params.gravity = gravity;
		params.verticalMargin = 0;
		params.horizontalMargin = 0;
		if (overlay) {
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		}
		params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		return params;
	}

	/**
	 * Fills the slots in order. For example, with two ads and getSlotCount() of 3, slots 1 and 2
	 * get code, URL and an empty style, and slot 3 gets display: none. Placeholders that are not
	 * in the template are left untouched.
	 */
	protected String buildHtml(final String html, final List<Ad> ads) {
		String result = html;
		for (int i = 0; i < ads.size(); i++) {
			result = result.replace(String.format(CODE_PLACEHOLDER, i + 1),
					ads.get(i).getCode()).
					replace(String.format(URL_PLACEHOLDER, i + 1),
					ads.get(i).getImageUrl()).
					replace(String.format(STYLE_PLACEHOLDER, i + 1),
					EMPTY_STYLE);
		}
		for (int i = ads.size(); i < getSlotCount(); i++) {
			result = result.replace(String.format(STYLE_PLACEHOLDER, i + 1), HIDDEN_STYLE);
		}
		return result;
	}

	/**
	 * Called first in the constructor, before the view is styled and ads are requested; by default
	 * it does nothing.
	 */
	protected void onPrepare() { }

	/**
	 * Runs under the view's lock. When the activity is live, removal runs on the UI thread while
	 * this waits; wait() releases the lock, and the loop handles spurious wakeups. On the UI
	 * thread, runOnUiThread runs the task at once, so the count is already zero and the loop is
	 * skipped. The listener is notified in every case.
	 */
	protected void dismissForCause(final int cause) {
		synchronized (this) {
			Logger.d(getClass().toString(), "dismiss for cause " + cause);
			if (activity != null && !activity.isFinishing()) {
				final CountDownLatch latch = new CountDownLatch(1);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						removeFromWindow();
						synchronized (AdSpotView.this) {
							latch.countDown();
							AdSpotView.this.notifyAll();
						}
					}
				});
				try {
					// wait() lets go of the view's lock, which the UI thread may need first
					while (latch.getCount() > 0) {
						wait();
					}
				} catch (InterruptedException e) {
					Logger.e(AdSpotView.class.toString(), "Failed to wait for dismiss process", e);
				}
			}
			notifyDismiss(cause);
		}
	}

	protected void setRefreshInterval(final long intervalInSec) {
		this.refreshInterval = intervalInSec;
	}

	/**
	 * Records the activity. A pending show with no content reports the stored reason. Otherwise
	 * the first call adds the view to the window and reports the impression on the main thread,
	 * waits for that, and then notifies onShow. It must be called off the main thread, or the wait
	 * never ends.
	 */
	protected void show(final Activity activity) {
		Logger.d(AdSpotView.class.toString(), "AdSpotView.show() is called");
		this.activity = activity;
		if (contentView == null && showPending) {
			notifyShowNotPossible(showNotPossibleReason);
		} else if (canShow()) {
			final CountDownLatch latch = new CountDownLatch(1);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!overlayAdded) {
						overlayAdded = true;
						addToWindow();
						synchronized (AdSpotView.this) {
							if (isWindowShown() && contentView != null) {
								contentView.reportImpression();
							}
						}
					}
					latch.countDown();
				}
			});
			try {
				latch.await();
			} catch (InterruptedException e) {
				Logger.e(AdSpotView.class.toString(), "Failed to wait for view show", e);
			}
			notifyShow();
		} else {
			notifyShowNotPossible(AdSpotListener.SHOW_ERROR_GUI);
		}
	}

	protected void setHidden(final boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * The number of ad slots in the HTML template, which subclasses can override. buildHtml hides
	 * slots beyond the number of ads.
	 */
	protected int getSlotCount() {
		return 1;
	}

	protected void notifyShowNotPossible(final int reason) {
		Logger.d(AdSpotView.class.toString(), "onShowNotPossible() is called");
		if (listener != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					listener.onShowNotPossible(reason);
				}
			});
		}
	}

	/**
	 * Applies only when no positive interval is set; for example, 60 set earlier survives a
	 * default of 30.
	 */
	protected void setDefaultRefreshInterval(final long intervalInSec) {
		if (refreshInterval <= 0) {
			this.refreshInterval = intervalInSec;
		}
	}

	/**
	 * Renders the new ads, restarts the refresh timer and flags a pending refresh.
	 */
	protected void updateAds(final String html, final List<Ad> ads) {
		renderAds(html, ads);
		startRefreshTimer();
		setPendingRefresh(true);
	}

	protected void setIgnoreActivityState(final boolean ignore) {
		this.ignoreActivityState = ignore;
	}

	/**
	 * Stores the cause for later show attempts. Content is cleared only if it was tapped, so an
	 * untapped ad stays on screen.
	 */
	protected void reloadWithCause(final int cause) {
		showNotPossibleReason = cause;
		if (contentView != null && contentView.getTapped()) {
			renderAds(null, null);
		}
		startRefreshTimer();
		setPendingRefresh(true);
	}

	protected void setPendingRefresh(final boolean status) {
		synchronized (contentLock) {
			pendingRefresh = status;
		}
	}

	/**
	 * When this is true, the refresh timer stops for good.
	 */
	protected boolean shouldDismiss() {
		return (!isWindowShown() || (ignoreActivityState && (activity == null || activity.isFinishing())));
	}

	protected int getContentWidth() {
		return contentWidth;
	}

	/**
	 * Called from page script on the WebView's bridge thread rather than the main thread. It stops
	 * refreshing before dismissing.
	 */
	@JavascriptInterface
	public void dismiss() {
		cancelRefreshTimer();
		dismissForCause(AdSpotListener.DISMISS_CLOSE_BUTTON);
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Only embedded spots consume the back key, and only its first ACTION_DOWN; repeats and
		// key-up events pass through.
		if (!overlay && event.getRepeatCount() == 0 &&
				event.getAction() == KeyEvent.ACTION_DOWN &&
				event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Logger.d(AdSpotView.class.toString(), "Back button click event");
			dismissForCause(AdSpotListener.DISMISS_BACK_BUTTON);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	protected String getSpotCode() {
		return spotCode;
	}

	protected int getSpotId() {
		return spotId;
	}

	protected boolean getIgnoreActivityState() {
		return ignoreActivityState;
	}

	protected boolean getPendingRefresh() {
		synchronized (contentLock) {
			return pendingRefresh;
		}
	}

	/**
	 * While the current content is tapped this returns true without checking the app, so a refresh
	 * tick reloads even when the app is in the background.
	 */
	protected boolean isAppVisible() {
		if (contentView != null && contentView.tapped) {
			return true;
		} else if (!Utils.isApplicationVisible(getContext())) {
			Logger.d(AdSpotView.class.toString(), "Application is not visible (screen off or behind screen lock)");
			return false;
		} else if (!Utils.isApplicationInForeground(getContext())) {
			Logger.d(AdSpotView.class.toString(), "Application is not in foreground");
			return false;
		}
		return true;
	}

	/**
	 * Only GONE counts as not shown; INVISIBLE still counts as shown.
	 */
	protected boolean isWindowShown() {
		return getWindowVisibility() != View.GONE;
	}

	@Override
	public void onAttachedToWindow() {
		// In WindowManager mode this reports the impression and reapplies the layout params, and
		// super is not called. Otherwise only super runs.
		if (getIgnoreActivityState()) {
			synchronized (this) {
				if (isWindowShown() && contentView != null) {
					contentView.reportImpression();
				}
			}
			updateWindowLayout();
		} else {
			super.onAttachedToWindow();
		}
	}

	@JavascriptInterface
	public void tapAppProcess(final String code) {
		// The whole sequence runs under the view's lock. Only the first tap per content that finds
		// a matching ad goes on: refresh stops, the notification is sent, overlays reload after
		// 500 ms while embedded spots dismiss, and finally any non-empty click URL is opened.
		synchronized (this) {
			if (contentView != null) {
				final Ad tapped = contentView.takeTappedAd(code);
				if (tapped != null) {
					cancelRefreshTimer();
					requester.setDeviceIdParams(tapped, spotCode);
					AdSpot.getAdLoader().sendNotification(tapped);
					if (overlay) {
						refreshLater();
					} else {
						dismissForCause(AdSpotListener.DISMISS_DOWNLOAD);
					}
					final String tapUrl = requester.buildClickUrl(tapped, spotCode);
					if (tapUrl != null && tapUrl.length() > 0) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tapUrl));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							getContext().startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Logger.e(AdSpotView.class.toString(), "No Activity found to handle this url scheme", e);
						}
					}
				}
			}
		}
	}

}
