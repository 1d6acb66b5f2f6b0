/*
 * Exposes Unity-facing entry points for a single banner view and for per-spot interstitial and
 * rewarded video ads. Calls arrive on Unity's thread, which checks the spot list and pause flags,
 * then posts the SDK and view work to the activity's UI thread. Each spot's ad is created on its
 * first load and kept in a SparseArray keyed by spot, which canShow reads back from Unity's thread
 * under a lock on that array. A banner is built by show and torn down by hide, so at most one
 * exists at a time.
 */
package com.bellevio.unity;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalreza.common.Log;
import com.jalreza.interstitial.BellevioInterstitial;
import com.jalreza.interstitial.BellevioVideoAds;
import com.jalreza.videoreward.BellevioVideoReward;
import com.jalreza.webview.BellevioMraidView;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * Methods are called from Unity; views and SDK objects are touched only inside runOnUiThread. The
 * interstitial and video methods need _BellevioVideoAds_init first, as videoAdsSpots and the
 * SparseArrays stay null until then.
 */
public class BellevioPlugin {

	/**
	 * Full-content FrameLayout created on the first banner show and kept for the activity's life;
	 * hide never removes it.
	 */
	private ViewGroup adLayout;
	/**
	 * Container for the current banner; null means none is shown, so show only builds a new one
	 * after hide has cleared it.
	 */
	private ViewGroup view;

	/**
	 * Set inside the posted UI runnable after BellevioVideoAds.init, not on the calling thread.
	 */
	private boolean videoAdsInitialized = false;
	private String videoAdsMedia;
	/**
	 * Spots passed to init; every spot-taking method returns early, or returns false, for a spot
	 * not listed here.
	 */
	private ArrayList<Integer> videoAdsSpots;
	private SparseArray<BellevioVideoReward> videoRewardInstances;
	/**
	 * Holds each listener alongside its ad, keyed by the same spot.
	 */
	private SparseArray<BellevioVideoRewardListenerImpl> videoRewardListeners;
	/**
	 * Pause and resume flip this flag, so repeated calls of the same kind post only one loop.
	 */
	private boolean videoRewardPaused = false;
	private SparseArray<BellevioInterstitial> interstitialInstances;
	private SparseArray<BellevioInterstitialListenerImpl> interstitialListeners;
	private boolean interstitialPaused = false;

	public static float _BellevioPlugin_height() {
		Activity activity = UnityPlayer.currentActivity;
		// Pixels divided by density gives dp; for example, a decor view 1920 px tall at density
		// 3.0 returns 640.
		return activity.getWindow().getDecorView().getHeight() / activity.getResources().getDisplayMetrics().density;
	}

	public static float _BellevioPlugin_width() {
		Activity activity = UnityPlayer.currentActivity;
		return activity.getWindow().getDecorView().getWidth() / activity.getResources().getDisplayMetrics().density;
	}

	/**
	 * False for spots not given to init, and until _BellevioInterstitial_load has created the
	 * instance for this spot.
	 */
	public boolean _BellevioInterstitial_canShow(int spot) {
		// The int is boxed, so ArrayList.contains compares by value.
		if (!videoAdsSpots.contains(spot)) {
			return false;
		}
		BellevioInterstitial interstitial;
		// Unity's thread reads what the UI thread's load puts in
		synchronized (interstitialInstances) {
			interstitial = interstitialInstances.get(spot);
		}
		if (interstitial == null) {
			return false;
		} else {
			return interstitial.canShow();
		}
	}

	public void _BellevioInterstitial_load(int spot) {
		if (!videoAdsSpots.contains(spot)) {
			return;
		}
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This read is unlocked because it runs on the UI thread, the only thread that
				// writes this array.
				BellevioInterstitial interstitial = interstitialInstances.get(spot);
				if (interstitial == null) {
					// The first load of a spot builds the ad and its listener; later loads reuse
					// them and only call load again.
					interstitial = new BellevioInterstitial(activity, videoAdsMedia, spot);
					BellevioInterstitialListenerImpl listener = new BellevioInterstitialListenerImpl(spot);
					interstitial.setBellevioInterstitialListener(listener);
					interstitialListeners.put(spot, listener);
					synchronized (interstitialInstances) {
						interstitialInstances.put(spot, interstitial);
					}
				}
				interstitial.load();
			}
		});
	}

	public void _BellevioInterstitial_pause() {
		if (!interstitialPaused) {
			interstitialPaused = true;
			Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Walks every instance created so far by load, by index over the SparseArray.
					for (int i = 0; i < interstitialInstances.size(); i++) {
						BellevioInterstitial interstitial = interstitialInstances.valueAt(i);
						interstitial.pause(activity);
					}
				}
			});
		}
	}

	public void _BellevioInterstitial_resume() {
		if (interstitialPaused) {
			interstitialPaused = false;
			Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < interstitialInstances.size(); i++) {
						BellevioInterstitial interstitial = interstitialInstances.valueAt(i);
						interstitial.resume(activity);
					}
				}
			});
		}
	}

	/**
	 * Does nothing unless _BellevioInterstitial_load has already run for this spot.
	 */
	public void _BellevioInterstitial_show(int spot) {
		if (!videoAdsSpots.contains(spot)) {
			return;
		}
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BellevioInterstitial interstitial = interstitialInstances.get(spot);
				// Null when load's runnable has not yet run for this spot, so the show is silently
				// dropped.
				if (interstitial == null) {
					return;
				}
				interstitial.show();
			}
		});
	}

	public void _BellevioPlugin_hide() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With no banner shown this does nothing, so repeated hides have no effect.
				if (adLayout != null && view != null) {
					adLayout.removeView(view);
					view = null;
				}
			}
		});
	}

	public void _BellevioPlugin_show(final String media, final int spot, final int x, final int y, final int w, final int h) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adLayout == null) {
					adLayout = new FrameLayout(activity);
					// Wrap-content layer pinned top-left over the Unity content; each banner
					// container is added to it.
					activity.addContentView(adLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
				}

				if (view == null) {
					DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
					// Inputs are in dp; for example, x = 10 at density 2.0 gives a left margin of
					// 20 px.
					int rx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x, metrics);
					int ry = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, y, metrics);
					int rw = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, metrics);
					int rh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, metrics);

					view = new FrameLayout(activity);
					FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(rw, rh, Gravity.TOP | Gravity.LEFT);
					// The position comes from top-left margins inside adLayout, not from view
					// coordinates.
					frameParams.setMargins(rx, ry, 0, 0);
					view.setLayoutParams(frameParams);

					final long refreshInterval = 60L;
					// AdSize gets the original dp values of w and h, while the container uses the
					// pixel values.
					BellevioMraidView ad = new BellevioMraidView(activity, media, spot, new BellevioMraidView.AdSize(w, h), refreshInterval);
					FrameLayout.LayoutParams adViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					ad.setLayoutParams(adViewParams);
					view.addView(ad);
					adLayout.addView(view);
				}
			}
		});
	}

	public void _BellevioVideoAds_init(final String media, final int[] spots) {
		if (!videoAdsInitialized) {
			videoAdsMedia = media;
			Log.d("spot = " + media);

			// Copied into a list so later calls can test membership with contains.
			videoAdsSpots = new ArrayList<Integer>();
			for (int s : spots) {
				videoAdsSpots.add(s);
				Log.d("  spot = " + s);
			}

			final Activity activity = UnityPlayer.currentActivity;
			// SDK init runs on the UI thread; the arrays below are assigned on this thread right
			// after it is posted.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BellevioVideoAds.init(activity, media, spots);
					videoAdsInitialized = true;
				}
			});

			// Created here, after the spot list, so the load, show and pause methods have arrays
			// to use once init has been called.
			videoRewardInstances = new SparseArray<BellevioVideoReward>();
			videoRewardListeners = new SparseArray<BellevioVideoRewardListenerImpl>();

			interstitialInstances = new SparseArray<BellevioInterstitial>();
			interstitialListeners = new SparseArray<BellevioInterstitialListenerImpl>();
		}
	}

	public void _BellevioVideoAds_setMediaUserID(String mediaUid) {
		// Passed straight to the SDK on the calling thread, unlike the other SDK calls.
		BellevioVideoAds.setMediaUserID(mediaUid);
	}

	/**
	 * False for spots not given to init, and until _BellevioVideoReward_load has created the
	 * instance.
	 */
	public boolean _BellevioVideoReward_canShow(int spot) {
		if (!videoAdsSpots.contains(spot)) {
			return false;
		}
		BellevioVideoReward reward;
		// Unity's thread reads what the UI thread's load puts in
		synchronized (videoRewardInstances) {
			// Uses the same lock as the put in _BellevioVideoReward_load, which runs on the UI
			// thread.
			reward = videoRewardInstances.get(spot);
		}
		if (reward == null) {
			return false;
		} else {
			return reward.canShow();
		}
	}

	public void _BellevioVideoReward_load(int spot) {
		if (!videoAdsSpots.contains(spot)) {
			return;
		}
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BellevioVideoReward reward = videoRewardInstances.get(spot);
				if (reward == null) {
					// Created once per spot with the media id from init; the listener forwards its
					// events to Unity.
					reward = new BellevioVideoReward(activity, videoAdsMedia, spot);
					BellevioVideoRewardListenerImpl listener = new BellevioVideoRewardListenerImpl(spot);
					reward.setBellevioVideoRewardListener(listener);
					videoRewardListeners.put(spot, listener);
					synchronized (videoRewardInstances) {
						videoRewardInstances.put(spot, reward);
					}
				}
				reward.load();
			}
		});
	}

	public void _BellevioVideoReward_pause() {
		if (!videoRewardPaused) {
			videoRewardPaused = true;
			Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Pauses every reward instance created so far, passing the current activity.
					for (int i = 0; i < videoRewardInstances.size(); i++) {
						BellevioVideoReward reward = videoRewardInstances.valueAt(i);
						reward.pause(activity);
					}
				}
			});
		}
	}

	public void _BellevioVideoReward_resume() {
		if (videoRewardPaused) {
			videoRewardPaused = false;
			Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Resumes every reward instance created so far.
					for (int i = 0; i < videoRewardInstances.size(); i++) {
						BellevioVideoReward reward = videoRewardInstances.valueAt(i);
						reward.resume(activity);
					}
				}
			});
		}
	}

	/**
	 * Does nothing unless _BellevioVideoReward_load has already run for this spot.
	 */
	public void _BellevioVideoReward_show(int spot) {
		if (!videoAdsSpots.contains(spot)) {
			return;
		}
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BellevioVideoReward reward = videoRewardInstances.get(spot);
				// Null when no load has run for this spot yet, so nothing is shown.
				if (reward == null) {
					return;
				}
				reward.showRewardVideo();
			}
		});
	}
}
