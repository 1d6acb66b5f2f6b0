/*
 * Adapts the ImobileSdkAd full-screen SDK to the AdapterBase contract for "instl" spots. init
 * stores each spot's publisherId, mediaId and spotId in static maps and sets initStatus to 1.
 * fetch reads the same three values from the instance parameters, registers the spot, starts the
 * SDK load and polls the shared spotLoading map from a background thread for up to 15 seconds. The
 * listener built by getListener writes load results into spotLoading and maps show, click and
 * close events to the mediation callbacks. The static isInstanceUsing flag turns away a fetch or
 * show while another instance holds it.
 */
package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;

import com.jalreza.common.BellevioErrorCode;
import com.jalreza.common.BellevioErrorNumber;
import com.jalreza.common.Log;
import com.jalreza.common.StringUtil;
import com.jalreza.interstitial.BellevioInterstitialConfig;
import com.jalreza.interstitial.BellevioInterstitialParam;
import com.jalreza.interstitial.BellevioInterstitialSpot;
import com.jalreza.videoreward.BellevioVideoRewardResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

public class IMobile extends AdapterBase {
    public static final String NAME = "IMobile";

    /**
     * Maps spot number to publisherId; mediaIds and spotIds do the same for mediaId and spotId.
     * All three are filled by init() and serve as locks in fetch and show.
     */
    public static HashMap<Integer, String> publisherIds = new HashMap<Integer, String>();

    /**
     * Returns the empty string when the key is absent, which fetch treats as InvalidSpot;
     * getMediaId and getSpotId do the same for their keys.
     */
    private String getPublisherId() {
        Map<String, String> params = this.getParameters();
        if (!params.containsKey(publisherParamStr)) return "";
        return params.get(publisherParamStr);
    }

    public static HashMap<Integer, String> mediaIds = new HashMap<Integer, String>();

    private String getMediaId() {
        Map<String, String> params = this.getParameters();
        if (!params.containsKey(mediaParamStr)) return "";
        return params.get(mediaParamStr);
    }

    public static HashMap<Integer, String> spotIds = new HashMap<Integer, String>();

    private String getSpotId() {
        Map<String, String> params = this.getParameters();
        if (!params.containsKey(spotParamStr)) return "";
        return params.get(spotParamStr);
    }

    /**
     * Keyed by spotId. The value is true after onAdReadyCompleted and false after onFailed; the
     * key is absent while loading and after a show completes. fetch, show and the poll thread read
     * it only under its own lock.
     */
    public static HashMap<String, Boolean> spotLoading = new HashMap<String, Boolean>();

    public static final String publisherParamStr = "publisherId";
    public static final String mediaParamStr = "mediaId";
    public static final String spotParamStr = "spotId";

    @Override
    public String getRewardedVideoCallbackUrl() {
        // This network supplies neither a reward callback URL nor an SDK key.
        return null;
    }

    @Override
    public String getSdkKey() {
        return null;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume(Activity activity) {

    }

    @Override
    public void destroy() {

    }

    public static String[] allowedTypes = new String[]{"instl"};

    @Override
    public String[] getAllowedTypes() {
        return allowedTypes;
    }

    /**
     * No code in this class assigns it, so it stays true unless changed from outside.
     */
    public static boolean isAllowed = true;

    public static boolean isAllowedAdapter() {
        return isAllowed;
    }

    /**
     * 0 means not initialized, 1 is set by setInitExec at the end of init, and 2 by
     * setInitAlready. Only init reads it; fetch does not.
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

    @Override
    public void fetch(final int spot_no) {
        // The flag is static, so a load or show in progress on any IMobile instance makes this
        // fetch fail with Internal.
        if (isInstanceUsing) {// another instance is in use
            super.onFailed(spot_no, getErrorCode(BellevioErrorNumber.Internal));
            return;
        }

        //getParameterで見つからなかったらfetch失敗
        String publisherId;
        // The parameter is read twice inside the lock, once to check for empty and once for the
        // value. Any empty ID fails with InvalidSpot before the SDK is touched.
        synchronized (publisherIds) {
            if (StringUtil.isEmpty(getPublisherId())) {
                // ads can not be viewed
                super.onFailed(spot_no, getErrorCode(BellevioErrorNumber.InvalidSpot));
                return;
            } else {
                publisherId = getPublisherId();
            }
        }
        String mediaId;
        synchronized (mediaIds) {
            if (StringUtil.isEmpty(getMediaId())) {
                super.onFailed(spot_no, getErrorCode(BellevioErrorNumber.InvalidSpot));
                return;
            } else {
                mediaId = getMediaId();
            }
        }
        String spotId;
        synchronized (spotIds) {
            if (StringUtil.isEmpty(getSpotId())) {
                super.onFailed(spot_no, getErrorCode(BellevioErrorNumber.InvalidSpot));
                return;
            } else {
                spotId = getSpotId();
            }
        }

        //スポットを登録
        ImobileSdkAd.registerSpotFullScreen(activity, publisherId, mediaId, spotId);

        synchronized (spotLoading) {
            // ロード完了後に呼ばれた場合、既に読み込み完了しているので終了
            if (spotLoading.containsKey(spotId)) {
                // A ready spot is reported at once, without a new SDK start and without taking
                // isInstanceUsing.
                if (spotLoading.get(spotId)) {
                    onLoad(spot_no);
                    return;
                }
                // A failed load is not kept: this fetch loads the spot again.
                spotLoading.remove(spotId);
            }
        }

        // Cleared only by the poll thread's result or timeout, by a failed show, or by
        // onAdCloseCompleted.
        isInstanceUsing = true;
        // Each fetch installs a fresh listener, so its isOnAdShowCompleted starts false.
        ImobileSdkAd.setImobileSdkAdListener(spotId, getListener(spotId));
        ImobileSdkAd.start(spotId);

        // ロード成功もしくは失敗が15秒以内に通知がなければ失敗にする
        new Thread(new Runnable() {
            public void run() {
                // Fifteen checks one second apart give the 15-second limit. The first entry found
                // for spotId, true or false, ends the polling.
                for (int i = 0; i < 15; i++) {
                    synchronized (spotLoading) {
                        if (spotLoading.containsKey(spotId)) {
                            // The result is read under the lock; onLoad or NoFill is then reported
                            // on the UI thread, and isInstanceUsing is released there.
                            final boolean loaded = spotLoading.get(spotId);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loaded) {
                                        onLoad(spot_no);
                                    } else {
                                        IMobile.this.onFailed(spot_no, getErrorCode(BellevioErrorNumber.NoFill));
                                    }
                                    isInstanceUsing = false;
                                    return;
                                }
                            });
                            return;
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                //15秒以内に通知されなかった場合fetch失敗
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before onFailed, so a retry made from the failure
                        // callback is not turned away as busy.
                        isInstanceUsing = false;
                        IMobile.this.onFailed(spot_no, getErrorCode(BellevioErrorNumber.Timeout));
                    }
                });
            }
        }).start();
    }

    /**
     * Set by fetch before starting a load and by show before playing, so at most one IMobile
     * request holds it at a time.
     */
    public static boolean isInstanceUsing = false;

    @Override
    public boolean show(final int spotNo) {
        //getParameterで見つからなかったらshow失敗
        String spotId;
        synchronized (spotIds) {
            // Testing and setting the flag inside the spotIds lock keeps two concurrent show calls
            // from both passing.
            if (StringUtil.isEmpty(getSpotId()) || IMobile.isInstanceUsing) {
                // ads can not be viewed
                BellevioErrorCode code = getErrorCode(BellevioErrorNumber.FailedToPlayback);
                onStartFailed(spotNo, code);
                return false;
            }
            spotId = getSpotId();
            isInstanceUsing = true;
        }

        synchronized (IMobile.spotLoading) {
            // Only a spot marked true can play. false (failed load) or absent (not loaded, or
            // already shown) releases the flag and reports FailedToPlayback.
            if (spotLoading.containsKey(spotId)) {
                if (spotLoading.get(spotId)) {
                    // The listener is set again for the show, which gives this playback a fresh
                    // isOnAdShowCompleted.
                    ImobileSdkAd.setImobileSdkAdListener(spotId, getListener(spotId));
                    ImobileSdkAd.showAd(activity, spotId);
                    return true;
                } else {
                    BellevioErrorCode code = getErrorCode(BellevioErrorNumber.FailedToPlayback);
                    onStartFailed(spotNo, code);
                    isInstanceUsing = false;
                    return false;
                }
            } else {
                BellevioErrorCode code = getErrorCode(BellevioErrorNumber.FailedToPlayback);
                onStartFailed(spotNo, code);
                isInstanceUsing = false;
                return false;
            }
        }
    }

    private ImobileSdkAdListener getListener(final String spot) {
        return new ImobileSdkAdListener() {

            // Guards onStart so it fires once, whether show-complete, close, or both arrive.
            public boolean isOnAdShowCompleted = false;

            //広告の受信が完了した場合に呼ばれる
            @Override
            public void onAdReadyCompleted() {
                synchronized (spotLoading) {
                    // Only the state is recorded here; the fetch poll thread or a later fetch
                    // reports it to the caller.
                    spotLoading.put(spot, true);
                }
            }

            // 広告受信の失敗時に
            @Override
            public void onFailed(
                    FailNotificationReason failNotificationReason) {
                // The reason is only logged. The spot is marked false, which the poll thread
                // reports as NoFill.
                Log.d(failNotificationReason.toString());
                synchronized (spotLoading) {
                    spotLoading.put(spot, false);
                }
            }

            @Override
            public void onAdShowCompleted() {
                synchronized (spotLoading) {
                    // Removing the entry makes the spot unready, so the next show fails until a
                    // new fetch loads it again.
                    spotLoading.remove(spot);
                }
                if (!isOnAdShowCompleted) {
                    isOnAdShowCompleted = true;
                    onStart();
                }
            }

            @Override
            public void onAdCliclkCompleted() {
                onClicked();
            }

            @Override
            public void onAdCloseCompleted() {
                // A close without an earlier show-complete still reports onStart first, so start
                // always comes before finish.
                if (!isOnAdShowCompleted) {
                    isOnAdShowCompleted = true;
                    onStart();
                }

                // The close reports a SHOWN result, then onClose, and finally frees
                // isInstanceUsing for the next fetch or show.
                BellevioVideoRewardResult result = new BellevioVideoRewardResult();
                result.setStatus(BellevioVideoRewardResult.Status.SHOWN);
                onFinished(result);
                onClose();
                isInstanceUsing = false;
            }
        };
    }

    public static void init(Activity activity, final ArrayList<BellevioInterstitialConfig> configs) {
        // A non-empty filtered list only gates the work; the loop below walks the raw configs.
        ArrayList<BellevioInterstitialConfig> list = AdapterBase.getAvailableConfigs(configs, NAME, allowedTypes);
        if (list.size() == 0) {
            Log.d("Skipping initialization of " + NAME);
            return;
        }
        try {
            // IDs are stored on every call, even after init has already run, because the status
            // check comes after the loop. A repeated init overwrites the entries for the same spot
            // number.
            for (BellevioInterstitialConfig config : configs) {
                if (config.getClassName().equals(NAME)) {
                    for (BellevioInterstitialSpot spot : config.getSpots()) {
                        BellevioInterstitialParam adParam = spot.getParam();
                        synchronized (publisherIds) {
                            final String publisherId = adParam.getParameter(publisherParamStr);
                            publisherIds.put(spot.getSpot(), publisherId);
                        }
                        synchronized (mediaIds) {
                            final String mediaId = adParam.getParameter(mediaParamStr);
                            mediaIds.put(spot.getSpot(), mediaId);
                        }
                        synchronized (spotIds) {
                            final String spotId = adParam.getParameter(spotParamStr);
                            spotIds.put(spot.getSpot(), spotId);
                        }
                    }
                }
            }

            if (getInitStatus() == 1 || getInitStatus() == 2) {
                Log.d("Skipping initialization of " + NAME);
                Log.d("initialization status is " + getInitStatus());
                return;
            }
        } catch (Exception e) {
            // A failure while reading configs is logged, and init still goes on to setInitExec.
            Log.e(e);
        }

        Log.d("Initialization of " + NAME + " is successful");
        // No SDK call is made here; status 1 only records that the IDs were stored.
        setInitExec();
    }

}
