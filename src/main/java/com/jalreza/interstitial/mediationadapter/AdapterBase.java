package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;
import android.net.Uri;

import com.jalreza.common.BellevioErrorCode;
import com.jalreza.common.BellevioErrorNumber;
import com.jalreza.common.Log;
import com.jalreza.interstitial.BellevioInterstitial;
import com.jalreza.interstitial.BellevioInterstitialConfig;
import com.jalreza.interstitial.BellevioVideoAds;
import com.jalreza.videoreward.BellevioVideoRewardResult;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The base of every mediation adapter: one instance serves one fetch of one spot of one type
 * ("instl" or "vrm") with the spot's parameters, and reports its events to the ad that created it.
 * A fetch reports one result: the first load or failure, whether from an SDK listener or a poll.
 */
public abstract class AdapterBase {
    protected Activity activity;
    private BellevioInterstitial owner;
    private String type;
    private Map<String, String> parameters;
    private final AtomicBoolean loadReported = new AtomicBoolean();

    public void setup(BellevioInterstitial owner, Activity activity, String type, Map<String, String> parameters) {
        this.owner = owner;
        this.activity = activity;
        this.type = type;
        this.parameters = parameters;
    }

    public abstract void fetch(int spot_no);

    public abstract boolean show(int spotNo);

    public abstract void pause();

    public abstract void resume(Activity activity);

    public abstract void destroy();

    public abstract String[] getAllowedTypes();

    public abstract String getSdkKey();

    /** A format with the spot, network id, user, ifa and the reward's id, currency, amount and validation; null for none. */
    public abstract String getRewardedVideoCallbackUrl();

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String getType() {
        return type;
    }

    /** The configs of the adapter of that name whose type it allows. */
    public static ArrayList<BellevioInterstitialConfig> getAvailableConfigs(ArrayList<BellevioInterstitialConfig> configs,
            String name, String[] allowedTypes) {
        ArrayList<BellevioInterstitialConfig> list = new ArrayList<BellevioInterstitialConfig>();
        for (BellevioInterstitialConfig config : configs) {
            if (config.getClassName().equals(name) && Arrays.asList(allowedTypes).contains(config.getType())) {
                list.add(config);
            }
        }
        return list;
    }

    public BellevioErrorCode getErrorCode(BellevioErrorNumber number) {
        return owner.errorCode(number);
    }

    protected void onLoad(int spot_no) {
        if (!loadReported.getAndSet(true)) {
            owner.onAdapterEvent(this, "load", null);
        }
    }

    protected void onFailed(int spot_no, BellevioErrorCode code) {
        if (!loadReported.getAndSet(true)) {
            owner.onAdapterEvent(this, "failed", code);
        }
    }

    protected void onStart() {
        owner.onAdapterEvent(this, "start", null);
    }

    protected void onStartFailed(int spot_no, BellevioErrorCode code) {
        owner.onAdapterEvent(this, "startFailed", code);
    }

    protected void onFinished(BellevioVideoRewardResult result) {
        owner.onAdapterEvent(this, "finished", null);
    }

    protected void onClose() {
        owner.onAdapterEvent(this, "close", null);
    }

    protected void onReward() {
        owner.onAdapterEvent(this, "reward", null);
    }

    protected void onRewardCanceled() {
        owner.onAdapterEvent(this, "rewardCanceled", null);
    }

    protected void onClicked() {
        Log.d("clicked spot " + owner.getSpot());
    }

    /**
     * Sends the adapter's rewarded-video callback, filled from the spot's parameters and the media
     * user id, to the SDK's server that the app's settings name instead of the fixed host.
     */
    protected Thread getRewardCallbackThread() {
        final String template = getRewardedVideoCallbackUrl();
        final String serverUrl = BellevioVideoAds.getServerUrl(activity);
        return new Thread(new Runnable() {
            @Override
            public void run() {
                if (template == null || serverUrl == null) {
                    return;
                }
                try {
                    String filled = String.format(template, owner.getSpot(), parseInt(param("nid")),
                            encode(BellevioVideoAds.getMediaUserID()), encode(param("ifa")), encode(param("rwd_id")),
                            encode(param("rwd_currency")), encode(param("rwd_amount")), encode(param("validation")));
                    Uri server = Uri.parse(serverUrl);
                    String url = Uri.parse(filled).buildUpon().scheme(server.getScheme())
                            .encodedAuthority(server.getEncodedAuthority()).build().toString();
                    BellevioVideoAds.get(url);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    private String param(String key) {
        String value = parameters == null ? null : parameters.get(key);
        return value == null ? "" : value;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
