/*
 * Adapts the VeltaNex SDK to the AdapterBase mediation contract for rewarded video ("vrm") and
 * interstitial ("instl") spots. The static init walks the configs once, collects the zone IDs and
 * the first appID of this adapter, and posts SDK initialization to the UI thread. Per instance,
 * fetch checks the init status and the manifest, then load starts a VeltaNex load for this spot's
 * zone and a polling thread that reports a load or a failure. show registers the reward listener
 * and plays the zone. The three listener fields then turn SDK events into onStart, onFinished,
 * onReward, onRewardCanceled and onClose calls.
 */
package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;
import android.os.Build;

import com.jalreza.common.BellevioErrorCode;
import com.jalreza.common.BellevioErrorNumber;
import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Log;
import com.jalreza.common.StringUtil;
import com.jalreza.interstitial.BellevioInterstitialConfig;
import com.jalreza.interstitial.BellevioInterstitialParam;
import com.jalreza.interstitial.BellevioInterstitialSpot;
import com.jalreza.videoreward.BellevioVideoRewardErrorCode;
import com.jalreza.videoreward.BellevioVideoRewardResult;
import com.veltanex.listener.VeltaNexAdAvailabilityListener;
import com.veltanex.listener.VeltaNexAdListener;
import com.veltanex.listener.VeltaNexAdRewardListener;
import com.veltanex.listener.VeltaNexLoadListener;
import com.veltanex.sdk.VeltaNex;
import com.veltanex.sdk.VeltaNexAdReward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mediation adapter for "vrm" (rewarded video) and "instl" types through VeltaNex. AppId, the
 * zone list and init status are static, so all instances share one SDK setup.
 */
public class AdCorsa extends AdapterBase {
    public static final String NAME = "AdCorsa";

    public static String AppId;

    /**
     * Reads this instance's appID parameter and returns the empty string when the key is absent,
     * which load compares against the shared AppId.
     */
    private String getAppId() {
        Map<String, String> params = this.getParameters();
        if (!params.containsKey(appIdParamStr)) return "";
        return params.get(appIdParamStr);
    }

    /**
     * Filled only by init and passed whole to VeltaNex.initialize as an array.
     */
    public static List<String> listZoneIds = new ArrayList<String>();

    // Used SDK Key
    public static HashMap<Integer, String> zoneIds = new HashMap<Integer, String>();

    public static final String appIdParamStr = "appID";
    /**
     * Reset to false by show and set true by the first finish or skip event, so onFinished fires
     * once per show and a late start event after that is ignored.
     */
    public boolean isFinishShow;
    public static final String zoneIdParamStr = "zoneID";
    /**
     * Stored by fetch and read by load, the listeners and getSdkKey, so the listeners report
     * against the last fetched spot, not the spotNo passed to show.
     */
    public int spot_no;
    /**
     * With THREAD_SLEEP_TIME of 1000 ms, the poll thread checks readiness at most 10 times, about
     * 10 seconds in all.
     */
    public final int MAX_CHECK_COUNT = 10;
    public final int THREAD_SLEEP_TIME = 1000;
    /**
     * Passed as the options argument of VeltaNex.initialize.
     */
    public static final String veltaNexClientOptions = "bellevio_ver:2.15.16";

    @Override
    public void pause() {
        VeltaNex.onPause();
    }

    @Override
    public void resume(Activity activity) {
        VeltaNex.onResume();
    }

    /**
     * Only drops listener references. mVeltaNexAdAvailabilityListener is static, so nulling it
     * here affects every instance.
     */
    @Override
    public void destroy() {
        mVeltaNexAdAvailabilityListener = null;
        mVeltaNexAdListener = null;
        mVeltaNexAdRewardListener = null;
        mVeltaNexLoadJudgeListener = null;
    }

    /**
     * Not final: init replaces it with an empty array below Jelly Bean, so getAllowedTypes then
     * returns no types.
     */
    public static String[] allowedTypes = new String[]{"vrm", "instl"};

    @Override
    public String[] getAllowedTypes() {
        return allowedTypes;
    }

    @Override
    public void fetch(int spot_no) {
        // Status 0 means init never reached setInitExec. Status 1 is set as soon as init posts the
        // SDK setup to the UI thread, not after that setup has run.
        if (getInitStatus() == 0) {
            super.onFailed(spot_no, BellevioVideoRewardErrorCode.DidNotInitialize);
            return;
        }
        try {
            this.spot_no = spot_no;
            // Check AndroidManifest.xml
            if (!AndroidManifest.hasActivities(activity.getApplicationContext(), "com.veltanex.sdk.VeltaNexFullScreen")) {
                Log.e("There has no definition of the AdCorsa's activities in AndroidManifest.xml. Please check the manual.");
                super.onFailed(spot_no, BellevioVideoRewardErrorCode.Internal);
                return;
            }

            load();
        } catch (Exception e) {
            super.onFailed(spot_no, BellevioVideoRewardErrorCode.UnKnown);
        }
    }

    private void load() {
        // The first fetch sets the static AppId if init did not. A later spot whose appID differs
        // is rejected with InvalidSpot and no load, because the SDK runs with a single appID.
        if (StringUtil.isEmpty(AppId)) {
            AppId = getAppId();
        } else if (!AppId.equals(getAppId())) {
            Log.d("AdCorsa is only one appID can be used.");
            super.onFailed(spot_no, BellevioVideoRewardErrorCode.InvalidSpot);
            return;
        }

        // The load result arrives through mVeltaNexLoadJudgeListener. The poll thread below runs
        // alongside it and also calls onLoad once isReady turns true; only the first result
        // reaches the caller.
        VeltaNex.load(getZoneId(), mVeltaNexLoadJudgeListener);

        // ロード成功もしくは失敗が10秒以内に通知がなければ失敗にする
        new Thread(new Runnable() {
            public void run() {
                // The zone is read once, so every iteration polls the same ID.
                final String zoneId = getZoneId();
                for (int i = 0; i < MAX_CHECK_COUNT; i++) {
                    if (VeltaNex.isReady(zoneId)) {
                        onLoad(spot_no);
                        return;
                    } else {
                        try {
                            // An interrupt only cuts one sleep short and is logged, so the loop
                            // continues and the timeout can come sooner than 10 seconds.
                            Thread.sleep(THREAD_SLEEP_TIME);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                //10秒以内に返答がなかった場合fetch失敗
                onFailed(spot_no, getErrorCode(BellevioErrorNumber.UnKnown));
            }
        }).start();
    }

    /**
     * Registered in show. On success it starts the AdapterBase reward callback thread before
     * reporting onReward; otherwise it reports onRewardCanceled. Both paths end with onClose,
     * which is the close signal for "vrm", since onVeltaNexVideoClose only closes "instl".
     */
    public VeltaNexAdRewardListener mVeltaNexAdRewardListener = new VeltaNexAdRewardListener() {
        @Override
        public void onVeltaNexAdReward(VeltaNexAdReward reward) {
            if (reward.success()) {
                getRewardCallbackThread().start();
                onReward();
            } else {
                // Video did not reach to the end
                // User did not get reward
                onRewardCanceled();
            }
            onClose();
        }
    };

    /**
     * Passed to showRewardVideo or showVideo. It maps playback events to the mediation callbacks
     * and uses isFinishShow so that finish and skip do not both report.
     */
    public VeltaNexAdListener mVeltaNexAdListener = new VeltaNexAdListener() {
        @Override
        public void onVeltaNexVideoStart(String zoneId) {
            // Video started
            if (!isFinishShow) onStart();
        }

        @Override
        public void onVeltaNexVideoPlayError(String zoneId, VeltaNex.VeltaNexError veltaNexError) {
            // Video playback error
            BellevioErrorCode code;

            // NO_AD and NO_READY mean there was nothing to play and are reported as NoFill; every
            // other SDK error becomes UnKnown.
            switch (veltaNexError) {
                case NO_AD:
                case NO_READY:
                    code = getErrorCode(BellevioErrorNumber.NoFill);
                    break;
                default:
                    code = getErrorCode(BellevioErrorNumber.UnKnown);
                    break;
            }

            onStartFailed(spot_no, code);
        }

        @Override
        public void onVeltaNexVideoFinish(String zoneId, boolean rewarded) {
            // Video finished
            if (!isFinishShow) {
                onFinished(new BellevioVideoRewardResult());
                isFinishShow = true;
            }
        }

        @Override
        public void onVeltaNexVideoClick(String zoneId) {
            // Tapped video view
        }

        @Override
        public void onVeltaNexVideoResume(String zoneId) {
            // Video resumed
        }

        @Override
        public void onVeltaNexVideoPause(String zoneId) {
            // Paused video
        }

        @Override
        public void onVeltaNexVideoClose(String zoneId) {
            // Only interstitials close here; for "vrm", the reward listener calls onClose.
            if (getType().equals("instl")) {
                onClose();
            }
        }

        @Override
        public void onVeltaNexVideoSkip(String zoneId) {
            if (!isFinishShow) {
                onFinished(new BellevioVideoRewardResult());
                isFinishShow = true;
            }
        }
    };

    /**
     * Passed to VeltaNex.load. Success reports onLoad and failure reports NoFill, both against
     * spot_no.
     */
    public VeltaNexLoadListener mVeltaNexLoadJudgeListener = new VeltaNexLoadListener() {
        @Override
        public void onVeltaNexLoadSuccess(String zoneId) {
            Log.d("load AdCorsa succeed");
            //load成功時fetch成功
            onLoad(spot_no);
        }

        @Override
        public void onVeltaNexLoadFail(String zoneId, VeltaNex.VeltaNexError veltaNexError) {
            onFailed(spot_no, getErrorCode(BellevioErrorNumber.NoFill));
            Log.d("Failed to load AdCorsa" + veltaNexError);
        }
    };

    /**
     * Registered once with VeltaNex by init. It only logs availability changes and has no effect
     * on fetch or show results.
     */
    public static VeltaNexAdAvailabilityListener mVeltaNexAdAvailabilityListener = new VeltaNexAdAvailabilityListener() {
        @Override
        public void onVeltaNexAdAvailabilityChange(String zoneId, boolean available) {
            if (available) {
                Log.d("AdCorsa ad is available to show zoneId : " + zoneId);
            } else {
                Log.d("AdCorsa ad is not available now");
            }
        }
    };

    @Override
    public boolean show(int spotNo) {
        String zoneId = getZoneId();
        // Readiness is checked again at show time. If the zone is not ready, nothing plays and
        // FailedToPlayback is reported.
        if (VeltaNex.isReady(zoneId)) {
            // Registered on each show, so the reward event of this playback reaches this
            // instance's listener.
            VeltaNex.setAdRewardListener(mVeltaNexAdRewardListener);
            if (getType().equals("vrm")) {
                VeltaNex.showRewardVideo(zoneId, mVeltaNexAdListener);
            } else {
                VeltaNex.showVideo(zoneId, mVeltaNexAdListener);
            }
            // Cleared only after the play call, which arms the finish and skip guard for this
            // show.
            isFinishShow = false;
            return true;
        }
        BellevioErrorCode code = getErrorCode(BellevioErrorNumber.FailedToPlayback);
        super.onStartFailed(spotNo, code);
        return false;
    }

    @Override
    public String getSdkKey() {
        // Looks up the zoneID that init stored for the fetched spot. Returns null when spot_no has
        // no entry.
        return zoneIds.get(spot_no);
    }

    /**
     * 0 means not initialized, 1 is set by setInitExec at the end of init, and 2 by
     * setInitAlready. init skips when the status is 1 or 2.
     */
    public static int initStatus = 0;

    public static int getInitStatus() {
        return initStatus;
    }

    public static void setInitExec() {
        initStatus = 1;
    }

    public static void setInitAlready() {
        initStatus = 2;
    }

    /**
     * Format string returned by getRewardedVideoCallbackUrl. Its placeholders take two integers
     * and then six strings, in order.
     */
    public static final String REWARDED_VIDEO_CALLBACK_URL = "https://vr.ad-stir.com/video/reward/callback/adcorsa_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";

    @Override
    public String getRewardedVideoCallbackUrl() {
        return REWARDED_VIDEO_CALLBACK_URL;
    }

    /**
     * Same lookup as getAppId, for the zoneID key. Returns the empty string when the key is
     * absent.
     */
    private String getZoneId() {
        Map<String, String> params = this.getParameters();
        if (!params.containsKey(zoneIdParamStr)) return "";
        return params.get(zoneIdParamStr);
    }

    public static void init(final Activity activity, final ArrayList<BellevioInterstitialConfig> configs) {
        // Below Jelly Bean the adapter disables itself and leaves initStatus at 0, so every later
        // fetch fails with DidNotInitialize.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            allowedTypes = new String[]{};
            return;
        }

        // An empty result means no config of this adapter has an allowed type, so the SDK is not
        // set up.
        ArrayList<BellevioInterstitialConfig> list = AdapterBase.getAvailableConfigs(configs, NAME, allowedTypes);
        if (list.size() == 0) {
            Log.d("Skipping initialization of " + NAME);
            return;
        }

        // Checked after the config filter, so a repeated init with status 1 or 2 returns before
        // any zone ID is added again.
        if (getInitStatus() == 1 || getInitStatus() == 2) {
            Log.d("Skipping initialization of " + NAME);
            Log.d("initialization status is " + getInitStatus());
            return;
        }

        // Walks all configs, not the filtered list. Each spot of this adapter adds its zoneID, and
        // the list keeps duplicates. The first appID seen becomes the SDK's.
        for (BellevioInterstitialConfig config : configs) {
            if (config.getClassName().equals(NAME)) {
                for (BellevioInterstitialSpot spot : config.getSpots()) {
                    BellevioInterstitialParam adParam = spot.getParam();
                    final String id = adParam.getParameter(zoneIdParamStr);
                    listZoneIds.add(id);
                    zoneIds.put(spot.getSpot(), id);
                    if (StringUtil.isEmpty(AppId)) {
                        AppId = adParam.getParameter(appIdParamStr);
                    }
                }
            }
        }

        // SDK initialize and listener registration run later on the UI thread; listZoneIds and
        // AppId are read when the Runnable runs, not when it is posted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String[] zoneIdArray = listZoneIds.toArray(new String[listZoneIds.size()]);
                VeltaNex.initialize(activity, veltaNexClientOptions, AppId, zoneIdArray);
                VeltaNex.addAdAvailabilityListener(mVeltaNexAdAvailabilityListener);
            }
        });

        Log.d("Initialization of " + NAME + " is successful");
        // Runs right after posting, possibly before the Runnable has initialized the SDK.
        setInitExec();
    }
}
