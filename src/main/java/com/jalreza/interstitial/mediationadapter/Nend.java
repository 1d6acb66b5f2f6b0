/*
 * Loads and shows Nend video ads for the mediation layer, as interstitial video for type "instl"
 * or rewarded video for "vrm". init records a static status once at least one config applies to
 * this adapter. fetch checks the Android version and the manifest, then routes load through a
 * worker thread back onto the handler's looper. load parses the spot ID and API key, creates the
 * SDK object for the type once, and starts loading. A polling thread and the two listeners turn
 * SDK state and callbacks into onLoad, onFailed, onStart, onFinished and onClose calls; show plays
 * a loaded ad and destroy releases both SDK objects.
 */
package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.jalreza.common.BellevioErrorCode;
import com.jalreza.common.BellevioErrorNumber;
import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Log;
import com.jalreza.common.StringUtil;
import com.jalreza.interstitial.BellevioInterstitialConfig;
import com.jalreza.interstitial.BellevioInterstitialErrorCode;
import com.jalreza.videoreward.BellevioVideoRewardErrorCode;
import com.jalreza.videoreward.BellevioVideoRewardResult;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import net.nend.android.NendAdInterstitialVideo;
import net.nend.android.NendAdRewardItem;
import net.nend.android.NendAdRewardedActionListener;
import net.nend.android.NendAdRewardedVideo;
import net.nend.android.NendAdVideo;
import net.nend.android.NendAdVideoActionListener;

public class Nend extends AdapterBase {

	/**
	 * Returned by isAllowedAdapter; nothing in this class changes it.
	 */
	public static boolean isAllowed = true;
	public static final String apiKeyParamStr = "apiKey";
	public static final String spotIDParamStr = "spotID";
	/**
	 * Static and shared by every instance; init replaces it with an empty array below API 14, so
	 * getAllowedTypes then reports no types.
	 */
	public static String[] allowedTypes = new String[] { "instl", "vrm" };
	/**
	 * Static init state: 0 before init, 1 after setInitExec, 2 after setInitAlready; init skips
	 * when it is 1 or 2.
	 */
	public static int initStatus = 0;
	public NendAdRewardedVideo mNendAdRewardedVideo;
	public NendAdInterstitialVideo mNendAdInterstitialVideo;
	/**
	 * Set by fetch and read later by load, the polling thread and both listeners, so a newer fetch
	 * changes the spot that all later callbacks report for.
	 */
	public int spot_no;
	public final int MAX_CHECK_COUNT = 15;
	public final int THREAD_SLEEP_TIME = 1000;
	/**
	 * Returned with its %d and %s placeholders unfilled by getRewardedVideoCallbackUrl.
	 */
	public static final String REWARDED_VIDEO_CALLBACK_URL = "https://vr.reward-host.example/video/reward/callback/nend_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";

	public static boolean isAllowedAdapter() {
		return isAllowed;
	}

	public static final String NAME = "Nend";

	public static int getInitStatus() {
		return initStatus;
	}

	/**
	 * Returns the "spotID" parameter, or an empty string when the key is absent, which load turns
	 * into an InvalidSpot failure.
	 */
	private String getSpotId() {

		Map<String, String> parameters = getParameters();

		if (parameters.containsKey(spotIDParamStr)) {
			return parameters.get(spotIDParamStr);
		} else {
			return "";
		}

	}

	/**
	 * Same lookup for "apiKey"; an empty result also fails load with InvalidSpot.
	 */
	private String getApiKey() {

		Map<String, String> parameters = getParameters();

		if (parameters.containsKey(apiKeyParamStr)) {
			return parameters.get(apiKeyParamStr);
		} else {
			return "";
		}

	}

	public static void setInitExec() {
		initStatus = 1;
	}

	public static void init(Activity activity, ArrayList<BellevioInterstitialConfig> configList) {
		// Below API 14 the type list is emptied and initStatus stays unchanged, so the version
		// check comes before the config and status checks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			allowedTypes = new String[0];
			return;
		}
		if (getAvailableConfigs(configList, NAME, allowedTypes).size() == 0) {
			Log.d("Skipping initialization of " + NAME);
			return;
		}
		if (getInitStatus() == 1 || getInitStatus() == 2) {
			Log.d("Skipping initialization of " + NAME);
			Log.d("initialization status is " + getInitStatus());
			return;
		}
		// Example: status 0 and at least one matching "instl" or "vrm" config gives status 1, and
		// a second init call then only logs.
		setInitExec();
		Log.d("Initialization of " + NAME + " is successful");
	}

	@Override
	public String getSdkKey() {
		// Returns an empty key; the API key load uses is read from the parameters instead.
		return "";
	}

	public static void setInitAlready() {
		initStatus = 2;
	}

	@Override
	public String[] getAllowedTypes() {
		return allowedTypes;
	}

	@Override
	public void fetch(int spot_no) {
		// 保存
		this.spot_no = spot_no;

		// Old Android versions report NoFill rather than an error, as show does.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			onFailed(spot_no, getErrorCode(BellevioErrorNumber.NoFill));
			return;
		}
		// Relies on activity being set before fetch; the same activity later backs the SDK objects
		// and the timeout post.
		Context context = activity.getApplicationContext();
		// All four Nend activities must be declared; if any one is missing, fetch fails with
		// Internal before load is attempted.
		if (!AndroidManifest.hasActivities(context, "net.nend.android.internal.ui.activities.interstitial.NendAdInterstitialActivity") || !AndroidManifest.hasActivities(context,
				"net.nend.android.internal.ui.activities.fullboard.NendAdFullBoardActivity") || !AndroidManifest.hasActivities(context, "net.nend.android.internal.ui.activities.video.NendAdInterstitialVideoActivity")
				|| !AndroidManifest.hasActivities(context, "net.nend.android.internal.ui.activities.video.NendAdRewardedVideoActivity")) {
			Log.e("There has no definition of the Nend's activity in AndroidManifest.xml. Please check the manual.");
			onFailed(spot_no, getErrorCode(BellevioErrorNumber.Internal));
			return;
		}

		// 別スレッドを経由してUIスレッドでロードする
		final Handler handler = new Handler();
		// The worker only posts to the handler, so load never runs inside this call; it runs later
		// on the looper thread the handler was created on.
		ExecutorService exec = Executors.newSingleThreadExecutor();
		try {
			exec.execute(new Runnable() {
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							load();
						}
					});
				}
			});
		} catch (RejectedExecutionException ex) {
			// A rejected task fails with Internal; shutdown below still runs.
			onFailed(this.spot_no, getErrorCode(BellevioErrorNumber.Internal));
		}
		// The queued task still runs; the thread ends after it.
		exec.shutdown();
	}

	private void load() {
		// Spot ID取得
		String spot_id = getSpotId();
		String apiKey = getApiKey();
		// Either value empty fails here, before any parsing.
		if (StringUtil.isEmpty(spot_id) || StringUtil.isEmpty(apiKey)) {
			onFailed(spot_no, getErrorCode(BellevioErrorNumber.InvalidSpot));
			return;
		}
		// Spot IDを数値に変更
		int spotId;
		try {
			// Example: "12345" becomes 12345, while "12a" throws and fails with InvalidSpot.
			spotId = Integer.valueOf(spot_id);
		} catch (NumberFormatException e) {
			onFailed(spot_no, getErrorCode(BellevioErrorNumber.InvalidSpot));
			return;
		}

		try {
			// Each SDK object is created and given its listener only once and reused on later
			// loads, so a later spotID or apiKey has no effect until destroy clears the field.
			if (getType().equals("vrm")) {
				// インスタンス化
				if (mNendAdRewardedVideo == null) {
					mNendAdRewardedVideo = new NendAdRewardedVideo(activity, spotId, apiKey);
					mNendAdRewardedVideo.setActionListener(rewardedListener);
				}
				// load
				mNendAdRewardedVideo.loadAd();
			} else if (getType().equals("instl")) {
				// インスタンス化
				if (mNendAdInterstitialVideo == null) {
					mNendAdInterstitialVideo = new NendAdInterstitialVideo(activity, spotId, apiKey);
					mNendAdInterstitialVideo.setActionListener(interstitialListener);
				}
				// load
				mNendAdInterstitialVideo.loadAd();
			} else {
				onFailed(spot_no, getErrorCode(BellevioErrorNumber.InvalidSpot));
			}
		} catch (NoClassDefFoundError e) {
			Log.e("Please check the document for " + NAME);
			onFailed(spot_no, getErrorCode(BellevioErrorNumber.Internal));
		} catch (Exception e) {
			Log.e(e);
			onFailed(spot_no, getErrorCode(BellevioErrorNumber.Internal));
		} catch (Error e) {
			Log.e(e);
			onFailed(spot_no, getErrorCode(BellevioErrorNumber.Internal));
		}

		// ロードのステータス確認
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls isLoaded up to MAX_CHECK_COUNT times, THREAD_SLEEP_TIME ms apart: 15 x
				// 1000 ms gives about 15 seconds before a Timeout is reported. A listener's result,
				// if it came first, is the one the caller hears.
				for (int i = 0; i < MAX_CHECK_COUNT; i++) {
					// ロード完了しているかチェック
					if (getType().equals("vrm")) {
						// onLoad is called directly from this background thread, whereas the
						// timeout below is posted to the UI thread.
						if (mNendAdRewardedVideo != null && mNendAdRewardedVideo.isLoaded()) {
							onLoad(spot_no);
							return;
						}
					} else if (getType().equals("instl")) {
						if (mNendAdInterstitialVideo != null && mNendAdInterstitialVideo.isLoaded()) {
							onLoad(spot_no);
							return;
						}
					}
					try {
						Thread.sleep(THREAD_SLEEP_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Reached only when every check found the ad not loaded.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onFailed(spot_no, getErrorCode(BellevioErrorNumber.Timeout));
						return;
					}
				});
			}
		}).start();
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume(Activity activity) {
	}

	@Override
	public void destroy() {
		// Releases the rewarded object before the interstitial one; each release nulls its field
		// so the next load creates a fresh instance.
		releaseRewardVideoInstance();
		releaseInterstitialVideoInstance();
	}

	@Override
	public boolean show(int spot_no) {
		// Android4.0未満対応
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			onFailed(spot_no, getErrorCode(BellevioErrorNumber.NoFill));
			return false;
		}
		try {
			// Any type other than "vrm" takes the interstitial branch.
			if (getType().equals("vrm")) {
				if (mNendAdRewardedVideo != null && mNendAdRewardedVideo.isLoaded()) {
					// 画面表示
					mNendAdRewardedVideo.showAd(activity);
					return true;
				}

			} else if (mNendAdInterstitialVideo != null && mNendAdInterstitialVideo.isLoaded()) {
				// 画面表示
				mNendAdInterstitialVideo.showAd(activity);
				return true;
			}
		} catch (Exception e) {
			// An exception from showAd falls through to the same FailedToPlayback report as an ad
			// that is not loaded.
			Log.e(e);
		}
		// Reached when the ad is missing, not loaded or threw, so false always comes with
		// onStartFailed.
		onStartFailed(spot_no, getErrorCode(BellevioErrorNumber.FailedToPlayback));
		return false;
	}

	@Override
	public String getRewardedVideoCallbackUrl() {
		return REWARDED_VIDEO_CALLBACK_URL;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// nendリスナー
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// リワード用リスナー
	public NendAdRewardedActionListener rewardedListener = new NendAdRewardedActionListener() {
		// Tracks whether onRewarded fired during the current play; onLoaded clears it, and
		// onClosed reads it to decide on onRewardCanceled.
		boolean get_reward = false;

		// 広告の読み込み完了を受け取る
		@Override
		public void onLoaded(NendAdVideo video) {
			onLoad(spot_no);
			get_reward = false;
		}

		// 広告の読み込み失敗を受け取る
		@Override
		public void onFailedToLoad(net.nend.android.NendAdVideo nendAdVideo, int errorCode) {
			// Turns the SDK's numeric code into a message and a code from the enum for the current
			// type.
			BellevioErrorCode error = getBellevioErrorCode(errorCode);
			Log.d(error.getMessage());
			onFailed(spot_no, error);
		}

		// 再生応答を受け取る
		@Override
		public void onShown(NendAdVideo video) {
			onStart();
		}

		// 再生失敗を受け取る
		@Override
		public void onFailedToPlay(NendAdVideo video) {
			onStartFailed(spot_no, getErrorCode(BellevioErrorNumber.FailedToPlayback));
		}

		// 動画の閉じる処理を受け取る
		@Override
		public void onClosed(NendAdVideo video) {
			// A close without a prior onRewarded reports a cancel before the finished and close
			// events.
			if (!get_reward) {
				onRewardCanceled();
			}
			onFinished(new BellevioVideoRewardResult());
			onClose();
		}

		// /////////////////////////////////////////////////////////////////////////////////////
		// これは個別対応しない
		// /////////////////////////////////////////////////////////////////////////////////////
		// クリックを受け取る
		@Override
		public void onAdClicked(NendAdVideo video) {
			// 未定義
		}

		// インフォメーションクリックを処理
		@Override
		public void onInformationClicked(NendAdVideo video) {
			// 未定義
		}

		// 報酬の達成を受け取る
		@Override
		public void onRewarded(NendAdVideo video, NendAdRewardItem item) {
			// 報酬付与
			getRewardCallbackThread().start();
			// Starts the reward callback thread, then reports the reward, and sets the flag last,
			// so a close after this skips the cancel.
			onReward();
			get_reward = true;
		}
	};

	// スキップ用リスナー
	public NendAdVideoActionListener interstitialListener = new NendAdVideoActionListener() {
		// 広告の読み込み完了を受け取る
		@Override
		public void onLoaded(NendAdVideo video) {
			// Reports for the spot saved by fetch, not for the video argument.
			onLoad(spot_no);
		}

		// 広告の読み込み失敗を受け取る
		@Override
		public void onFailedToLoad(net.nend.android.NendAdVideo nendAdVideo, int errorCode) {
			BellevioErrorCode error = getBellevioErrorCode(errorCode);
			Log.d(error.getMessage());
			onFailed(spot_no, error);

		}

		// 再生応答を受け取る
		@Override
		public void onShown(NendAdVideo video) {
			onStart();
		}

		// 再生失敗を受け取る
		@Override
		public void onFailedToPlay(NendAdVideo video) {
			onStartFailed(spot_no, getErrorCode(BellevioErrorNumber.FailedToPlayback));
		}

		// 動画の閉じる処理を受け取る
		@Override
		public void onClosed(NendAdVideo video) {
			// Interstitial closes always report an empty result, with no reward tracking.
			BellevioVideoRewardResult result = new BellevioVideoRewardResult();
			onFinished(result);
			onClose();
		}

		// /////////////////////////////////////////////////////////////////////////////////////
		// これは個別対応しない
		// /////////////////////////////////////////////////////////////////////////////////////
		// クリックを受け取る
		@Override
		public void onAdClicked(NendAdVideo video) {
			// 未定義
		}

		// インフォメーションクリックを処理
		@Override
		public void onInformationClicked(NendAdVideo video) {
			// 未定義
		}
	};

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// リソース解放用
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void releaseInterstitialVideoInstance() {
		// The null check makes repeated release or destroy calls do nothing after the first.
		if (mNendAdInterstitialVideo != null) {
			mNendAdInterstitialVideo.releaseAd();
			mNendAdInterstitialVideo = null;
		}
	}

	private void releaseRewardVideoInstance() {
		if (mNendAdRewardedVideo != null) {
			mNendAdRewardedVideo.releaseAd();
			mNendAdRewardedVideo = null;
		}
	}

	/**
	 * nendのエラーコードをAdstirErrorCodeに変換する
	 * 
	 * @param nend
	 *            Errorコード
	 * @return BellevioErrorCode
	 */
	private BellevioErrorCode getBellevioErrorCode(int nend) {
		// Example traces: 204 gives "no ads found" with NoFill; 400 gives "Illegal Request" with
		// UnKnown; 503 gives "Server Error" with Internal; 700 gives "Unknown Error" with UnKnown.
		String message = "";
		BellevioErrorNumber number = BellevioErrorNumber.UnKnown;
		switch (nend) {
		// 204: 広告レスポンスがありません。広告配信対象となる広告在庫が無い時に発生します。
		case 204:
			message = "no ads found";
			number = BellevioErrorNumber.NoFill;
			break;
		// 400: ネットワークID(ネットワークからの報酬用id)が間違えています。
		case 400:
			message = "Illegal Request";
			break;
		// 500-599: サービス内で予期しないエラーが発生しました。サーバーエラーの際に返却されます。
		// m_type 601: nendからのjsonファイルが取得できませんでした。
		case 601:
			message = "Ads Download failure";
			number = BellevioErrorNumber.NoFill;
			break;
		// m_type 602: nendからの画像ファイルが取得できませんでした。
		case 602:
			message = "Unknown Error";
			break;
		// m_type 603: アプリケーションの通信状態がoffとなっています。
		case 603:
			message = "Invalid Network";
			break;
		// m_type 600: nendのSDK起因、想定外の挙動・問題が発生しました。
		case 600:
			message = "Nend Inner SDK Error";
			number = BellevioErrorNumber.Internal;
			break;

		default:
			// The 500 to 599 range is tested here because a switch cannot match ranges; 600 to 603
			// are matched by their own cases first.
			if (nend >= 500 && nend <= 599) {
				message = "Server Error";
				number = BellevioErrorNumber.Internal;
			} else {
				message = "Unknown Error";
			}
			break;
		}

		// Copied into final locals so the anonymous error-code classes below can capture them.
		final String errorMessage = message;
		final BellevioErrorNumber errorNumber = number;
		BellevioErrorCode adErr;
		// The type picks which enum supplies the integer code; any type other than "instl" uses
		// the video reward enum.
		if (getType().equals("instl")) {
			adErr = new BellevioErrorCode() {
				@Override
				public String getMessage() {
					return errorMessage;
				}

				@Override
				public int getIntCode() {
					// Maps by enum constant name, so every BellevioErrorNumber used here (UnKnown,
					// NoFill, Internal) needs a same-named constant in
					// BellevioInterstitialErrorCode; otherwise valueOf throws
					// IllegalArgumentException when the code is read.
					return BellevioInterstitialErrorCode.valueOf(errorNumber.toString()).getIntCode();
				}
			};
		} else {
			adErr = new BellevioErrorCode() {
				@Override
				public String getMessage() {
					return errorMessage;
				}

				@Override
				public int getIntCode() {
					// Same name-based lookup against BellevioVideoRewardErrorCode.
					return BellevioVideoRewardErrorCode.valueOf(errorNumber.toString()).getIntCode();
				}
			};

		}

		return adErr;
	}
}
