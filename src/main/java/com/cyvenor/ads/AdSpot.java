/*
 * Public entry point of the ad SDK. A single AdSpot instance, created once by initialize, owns the
 * AdSpotManager that builds every ad view. The nested Banner, BigBanner, RectangleBanner, Icon and
 * Interstitial builders each keep their own TaskThread and queue tasks on it. Those tasks check
 * the instance and ask the manager's createAdSpot for a view, which they then show or dismiss.
 * Offerwall passes its settings to Factory or JSController and records itself as the current
 * offerwall. Any show or load issued before initialize only logs a warning when its task runs.
 */
package com.cyvenor.ads;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.cyvenor.ads.offerwall.AdSpotOfferwallReceiver;
import com.cyvenor.ads.offerwall.Factory;
import com.cyvenor.ads.offerwall.JSController;
import com.cyvenor.common.Logger;
import com.cyvenor.common.Task;
import com.cyvenor.common.TaskThread;

public final class AdSpot {

	/**
	 * <p>Offerwall object should be used to integrate the AdSpot Offerwall.</p>
	 * 
	 * <p>Here is a piece of code which could be used to integrate the Offerwall in your Activity.</p>
	 * 
	 * <p>{@code public class MyActivity extends Activity {
	 * 	  	private Offerwall offerwall;
	 * 		public void onCreate(final Bundle savedInstanceState) {
	 * 			super.onCreate(savedInstanceState);
	 * 			setContentView(R.layout.main);
	 * 			this.offerwall = new Offerwall(this, "Your App Key");
	 * 			offerwall.setReceiver(new AdSpotOfferwallReceiver() {
	 * 				public void rewardAdded(int point) {}
	 * 				public void rewardFailed() {}
	 * 				public void summaryNotReceived() {}
	 * 			});
	 * 			offerwall.setTestMode(true);
	 * 			offerwall.initialize();
	 * 		}
	 * 
	 * 		public void onResume() {
	 * 			super.onResume();
	 * 			if (Offerwall.isInitialized()) {
	 * 				Offerwall.confirmRewards();
	 * 			}
	 * 		}
	 * 	}}
	 * </p>
	 * 
	 * <p>
	 * AdSpot Offerwall can be launched by calling the static {@link #launch(Activity, String, String)} method.
	 * </p>
	 * 
	 */
	public static final class Offerwall {

		/**
		 * Delegates to Factory.runInstallReport with no initialization check of its own.
		 */
		public static void confirmRewards() {
			Factory.runInstallReport();
		}

		/**
		 * Stays false until some Offerwall has completed initialize() or initializeJs(), which set
		 * currentOfferwall. After that, the answer comes from Factory.
		 */
		public static boolean isInitialized() {
			return AdSpot.currentOfferwall == null ? false : Factory.isInitializationFinished();
		}

		public static void launch(final Activity context, final String pointName, final String videoAnchorCode) {
			Factory.launchOfferWall(context, pointName, videoAnchorCode);
		}

		private final String appKey;
		private final Activity context;
		/**
		 * The receiver and test mode are read only when initialize() or initializeJs() runs, so
		 * they must be set before that call.
		 */
		private AdSpotOfferwallReceiver receiver = null;
		private boolean testMode = false;

		public Offerwall(final Activity context, final String appKey) {
			this.context = context;
			this.appKey = appKey;
		}

		/**
		 * Does nothing but warn when AdSpot.initialize has not run. The test mode flag is passed
		 * to Factory as 1 or 0, and this object becomes the current offerwall only after
		 * Factory.initialize returns.
		 */
		public void initialize() {
			if (AdSpot.instance == null) {
				Logger.warn("You must call Cyvenor.initialize() before to use AdSpot.");
				return;
			}
			Factory.initialize(this.context, this.receiver, this.appKey, this.testMode ? 1 : 0);
			AdSpot.currentOfferwall = this;
		}
		
		/**
		 * Uses the same guard and flag encoding as initialize(), but starts the JavaScript
		 * controller on the given WebView. The receiver is not passed on.
		 */
		public void initializeJs(final WebView view) {
			if (AdSpot.instance == null) {
				Logger.warn("You must call Cyvenor.initialize() before to use AdSpot.");
				return;
			}
			JSController.start(context, view, appKey, testMode ? 1 : 0);
			AdSpot.currentOfferwall = this;
		}

		public Offerwall setReceiver(final AdSpotOfferwallReceiver receiver) {
			this.receiver = receiver;
			return this;
		}

		public Offerwall setTestMode(final boolean testMode) {
			this.testMode = testMode;
			return this;
		}
	}

	/**
	 * Each override narrows the return type to BigBanner by casting super's result, which is this,
	 * so chained calls keep the subclass type.
	 */
	public static final class BigBanner extends BannerBase {

		public BigBanner(final Context context, final String spotCode) {
			super(context, spotCode, AdSpotManager.TYPE_BIG_BANNER);
		}

		@Override
		public BigBanner setFitScreenWidth(final boolean fit) {
			return (BigBanner) super.setFitScreenWidth(fit);
		}

		@Override
		public BigBanner setPosition(final int position) {
			return (BigBanner) super.setPosition(position);
		}

		@Override
		public BigBanner show(final Activity activity) {
			return (BigBanner) super.show(activity);
		}
	}

	/**
	 * Shared banner builder. Each instance has its own TaskThread, so show() and dismiss() run
	 * in call order on its thread rather than on the caller's.
	 */
	public abstract static class BannerBase {

		private final Context context;
		private final String spotCode;
		protected final int adType;
		/**
		 * Set by the show task and read by the dismiss task, both on the same worker thread.
		 */
		private AdSpotView adView;
		private final AdSpotOptions options;
		private final TaskThread worker;

		protected BannerBase(final Context context, final String spotCode, final int adType) {
			this.context = context;
			this.spotCode = spotCode;
			this.adType = adType;
			this.options = new AdSpotOptions();
			this.worker = new TaskThread();
		}

		/**
		 * Builds an inflatable-style AdBanner directly on the caller's thread without using the
		 * worker, passing the options gathered so far.
		 */
		public AdBanner build() {
			return new AdBanner(context, options, spotCode, adType);
		}

		/**
		 * Does nothing when no show task has run yet. A dismiss queued right after show runs after
		 * it, so it reaches the view that show created.
		 */
		public void dismiss() {
			worker.enqueue(new Task() {
				@Override
				public void execute() {
					if (adView != null) {
						adView.dismissForCause(AdSpotListener.DISMISS_METHOD_CALL);
					}
				}
			});
		}

		public BannerBase setFitScreenWidth(final boolean fit) {
			options.setBannerFitScreenWidth(fit);
			return this;
		}

		public BannerBase setPosition(final int position) {
			options.setBannerPosition(position);
			return this;
		}

		/**
		 * The initialization check happens when the task runs, not at call time. Each show creates
		 * a new view and overwrites adView, so dismiss only reaches the most recent one.
		 */
		public BannerBase show(final Activity activity) {
			worker.enqueue(new Task() {
				@Override
				public void execute() {
					if (instance == null) {
						Logger.warn("You must call Cyvenor.initialize() before to use AdSpot.");
						return;
					}
					adView = instance.adLoader.createAdSpot(context, spotCode, adType, null, options, true);
					adView.show(activity);
				}
			});
			return this;
		}
	}

	public static final class Banner extends BannerBase {

		public Banner(final Context context, final String spotCode) {
			super(context, spotCode, AdSpotManager.TYPE_BANNER);
		}

		@Override
		public Banner setFitScreenWidth(final boolean fit) {
			return (Banner) super.setFitScreenWidth(fit);
		}

		@Override
		public Banner setPosition(final int position) {
			return (Banner) super.setPosition(position);
		}

		@Override
		public Banner show(final Activity activity) {
			return (Banner) super.show(activity);
		}

	}

	/**
	 * Follows the same queued show and dismiss pattern as BannerBase, fixed to the table type and
	 * using icon-specific options.
	 */
	public static final class Icon {

		private final Context context;
		private final String spotCode;
		private AdSpotView adView;
		private final AdSpotOptions options;
		private final TaskThread worker;

		public Icon(final Context context, final String spotCode) {
			this.context = context;
			this.spotCode = spotCode;
			this.options = new AdSpotOptions();
			this.worker = new TaskThread();
		}

		public AdIcon build() {
			return new AdIcon(context, options, spotCode);
		}

		public void dismiss() {
			worker.enqueue(new Task() {
				@Override
				public void execute() {
					if (adView != null) {
						adView.dismissForCause(AdSpotListener.DISMISS_METHOD_CALL);
					}
				}
			});
		}

		/**
		 * The count, orientation and position setters only change options. They take effect at the
		 * next show or build.
		 */
		public Icon setCount(final int count) {
			options.setIconCount(count);
			return this;
		}

		public Icon setOrientation(final int orientation) {
			options.setIconOrientation(orientation);
			return this;
		}

		public Icon setPosition(final int position) {
			options.setIconPosition(position);
			return this;
		}

		public Icon show(final Activity activity) {
			worker.enqueue(new Task() {
				@Override
				public void execute() {
					if (instance == null) {
						Logger.warn("You must call Cyvenor.initialize() before to use AdSpot.");
						return;
					}
					adView = instance.adLoader.createAdSpot(context, spotCode,
							AdSpotManager.TYPE_TABLE,
							null,
							options,
							true);
					adView.show(activity);
				}
			});
			return this;
		}
	}

	/**
	 * A one-shot interstitial. load() creates the view once, show() displays it at most once, and
	 * dismiss() interrupts the worker so this object cannot be reused. A new Interstitial is
	 * needed for another ad.
	 */
	public static final class Interstitial {

		private final Context context;
		private final String spotCode;
		private AdSpotView adView;
		private final TaskThread worker;
		/**
		 * Set on the caller's thread by the first load(). It blocks later listener changes and is
		 * required by show() and dismiss().
		 */
		private boolean loadRequested;
		/**
		 * Set on the worker only when a show actually displays the view, so a show refused as not
		 * loaded can be retried.
		 */
		private boolean showRequested;
		private AdSpotListener listener;

		public Interstitial(final Context context, final String spotCode) {
			this.context = context;
			this.spotCode = spotCode;
			this.worker = new TaskThread();
		}

		/**
		 * The check runs before queueing, so a dismiss without a prior load never touches the
		 * worker. The interrupt comes after the dismissal, so the view is closed first.
		 */
		public void dismiss() {
			if (!loadRequested) {
				Logger.warn("load() method must be called before to call dismiss()");
				return;
			}

			worker.enqueue(new Task() {
				@Override
				public void execute() {
					if (adView != null) {
						adView.dismissForCause(AdSpotListener.DISMISS_METHOD_CALL);
					}
					worker.interrupt();
				}
			});

		}

		/**
		 * Returns false until the queued load task has created the view. After that, readiness is
		 * whatever the view's getPendingRefresh reports.
		 */
		public boolean isLoaded() {
			return adView == null ? false : adView.getPendingRefresh();
		}

		/**
		 * Only the first call queues work, and repeated calls return this without reloading. The
		 * listener passed to createAdSpot is the one set before this call, because
		 * setAdSpotListener ignores later changes.
		 */
		public Interstitial load() {
			if (!loadRequested) {
				loadRequested = true;
				worker.enqueue(new Task() {
					@Override
					public void execute() {
						if (instance == null) {
							Logger.warn("You must call Cyvenor.initialize() before to use AdSpot.");
							return;
						}
						Logger.debug(Interstitial.class.toString(), "Build view for overlay");
						adView = instance.adLoader.createAdSpot(context, spotCode,
								AdSpotManager.TYPE_DIALOG,
								listener,
								null,
								true);
					}
				});
			}
			return this;
		}

		public Interstitial setAdSpotListener(final AdSpotListener listener) {
			if (!loadRequested) {
				this.listener = listener;
			}
			return this;
		}

		/**
		 * Argument and load checks run on the caller's thread, while the loaded check runs on the
		 * worker after the queued load task. Example: show right after load finds the view
		 * created, but if getPendingRefresh is still false, the listener receives
		 * SHOW_NOTICE_NOT_LOADED on the activity's UI thread.
		 */
		public void show(final Activity activity) {
			if (!loadRequested) {
				Logger.warn("load() method must be called before to call show()");
			} else if (activity == null) {
				Logger.warn("passed Activity instance cannot be null");
			} else {
				worker.enqueue(new Task() {
					@Override
					public void execute() {
						Logger.debug(Interstitial.class.toString(), "Try to show overlay");
						if (!showRequested) {
							if (isLoaded()) {
								showRequested = true;
								Logger.debug(Interstitial.class.toString(), "Overlay is loaded");
								adView.show(activity);
							} else {
								Logger.warn("load is not finished");
								if (listener != null) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											listener.onShowNotPossible(AdSpotListener.SHOW_NOTICE_NOT_LOADED);
										}
									});
								}
							}
						} else {
							Logger.warn("Show has already been called and processed. You must load another interstitial");
						}
					}
				});
			}
		}
	}

	public static final class RectangleBanner extends BannerBase {

		public RectangleBanner(final Context context, final String spotCode) {
			super(context, spotCode, AdSpotManager.TYPE_RECTANGLE_BANNER);
		}

		@Override
		public RectangleBanner setFitScreenWidth(final boolean fit) {
			return (RectangleBanner) super.setFitScreenWidth(fit);
		}

		@Override
		public RectangleBanner setPosition(final int position) {
			return (RectangleBanner) super.setPosition(position);
		}

		@Override
		public RectangleBanner show(final Activity activity) {
			return (RectangleBanner) super.show(activity);
		}
	}

	/**
	 * Returns null before initialize. This method and initialize are both static synchronized, so
	 * they lock on the same class.
	 */
	protected static synchronized AdSpotManager getAdLoader() {
		return instance != null ? instance.adLoader : null;
	}

	/**
	 * Only the first call creates the instance. Later calls, even with another Context, are
	 * ignored.
	 */
	public static synchronized void initialize(final Context context) {
		if (instance == null) {
			instance = new AdSpot(context);
		}
	}

	private static AdSpot instance = null;
	private static Offerwall currentOfferwall = null;

	private final AdSpotManager adLoader;

	private AdSpot(final Context context) {
		this.adLoader = new AdSpotManager(context);
	}
}
