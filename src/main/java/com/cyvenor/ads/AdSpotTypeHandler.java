/*
 * Serves one ad spot type: a worker loop takes queued requests in sequence-number order, fetches
 * an ad list from the configured URL, and either hands HTML and filtered ads to the requesting
 * view or makes it reload after a retry delay. Requests identify the device by advertising ID, or
 * by Android ID when that is null or empty, and add device, locale, package and SDK details as
 * query parameters. Click URLs are built from a configured template the same way. Impressions go
 * out through the sendNotification of the loader returned by AdSpot.getAdLoader().
 */
package com.cyvenor.ads;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.cyvenor.common.AdvertisingIdHandler;
import com.cyvenor.common.AppConfig;
import com.cyvenor.common.Utils;
import com.cyvenor.common.HttpRequester;
import com.cyvenor.common.Logger;
import com.cyvenor.common.Cyvenor;
import com.cyvenor.common.NetworkException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdSpotTypeHandler implements Runnable {
	private static final String STOP_KEY = "stop";
	private static final String LIST_KEY = "list";
	private static final String OS_NAME_KEY = "os_name";
	private static final String HTML_KEY = "html";
	private static final String ADS_KEY = "ads";
	private static final String CREATIVE_TYPE_KEY = "creative_type";
	private static final String LOCALE_KEY = "locale";
	private static final String DEVICE_MODEL_KEY = "device_model";
	private static final String DEVICE_ID_TYPE_KEY = "device_id_type";
	private static final String DEVICE_ID_KEY = "device_id";
	private static final String SETTINGS_KEY = "settings";
	/**
	 * "click" serves both as the config key for the click URL template and as the query parameter
	 * carrying the click ID.
	 */
	private static final String CLICK_URL_KEY = "click";
	private static final String CLICK_PARAM_KEY = "click";
	private static final String AD_CODE_PLACEHOLDER = "{ad_code}";
	private static final String APP_KEY_PLACEHOLDER = "{app_key}";
	private static final String SPOT_CODE_PLACEHOLDER = "{spot_code}";
	private static final String ADS_COUNT_KEY = "ads_count";
	private static final String AD_TYPE_KEY = "ad_type";
	private static final String SPOT_CODE_KEY = "spot_code";
	private static final String PREV_AD_TYPE_KEY = "prev_ad_type";
	private static final String PREV_AD_CODE_KEY = "prev_ad_code";
	private static final String PKG_ID_KEY = "pkg_id";
	private static final String OS_VER_KEY = "os_ver";
	private static final String SDK_KEY = "sdk";
	private static final String REFRESH_RATE_KEY = "refresh_rate";
	private static final String LIMIT_AD_TRACKING_KEY = "limit_ad_tracking";
	private static final String FILL_EMPTY_KEY = "fill_empty";
	private static final String IMP_KEY = "imp";
	private static final String GOOGLE_AID_VALUE = "google_aid";
	private static final String ANDROID_ID_VALUE = "android_id";

	/**
	 * A priority queue ordered by AdSpotCall.compareTo, so the lowest sequence number, the oldest
	 * call, is taken first.
	 */
	private final BlockingQueue<AdSpotCall> adQueue;
	private final AppConfig config;
	private final HttpRequester httpClient;
	private final AdvertisingIdHandler advertisingIdHandler;
	private final ContentResolver contentResolver;
	private final int spotType;
	/**
	 * One counter for the handler's queue, so its calls are taken first in, first out.
	 */
	private final AtomicLong sequenceCounter = new AtomicLong(0L);
	/**
	 * Volatile because stop() runs on another thread than the loop that reads it.
	 */
	private volatile boolean stopped = false;

	protected AdSpotTypeHandler(Context context, int spotType, AppConfig config) {
		this.spotType = spotType;
		this.config = config;
		this.adQueue = new PriorityBlockingQueue<AdSpotTypeHandler.AdSpotCall>();
		this.httpClient = new HttpRequester();
		this.advertisingIdHandler = AdvertisingIdHandler.getInstance(context);
		this.contentResolver = context.getContentResolver();
	}

	protected void stop() {
		this.stopped = true;
	}

	/**
	 * The advertising ID is used when non-null and non-empty, typed "google_aid"; otherwise the
	 * Android ID is read from secure settings and typed "android_id".
	 */
	protected void setDeviceIdParams(Ad ad, String spotCode) {
		String advertisingId = this.advertisingIdHandler.getAdvertisingId();

		String deviceIdType;

		if (advertisingId != null && advertisingId.length() != 0) {
			deviceIdType = GOOGLE_AID_VALUE;
		} else {
			Log.e("AnalyticsSDK", "Failed to get Google Advertising Id");
			advertisingId = Settings.Secure.getString(contentResolver, ANDROID_ID_VALUE);
			deviceIdType = ANDROID_ID_VALUE;
		}

		ad.setDeviceId(advertisingId);
		ad.setDeviceIdType(deviceIdType);
		ad.setSpotCode(spotCode);
	}

	/**
	 * Synchronized so that numbering in the AdSpotCall constructor and insertion happen together,
	 * keeping queue order equal to call order.
	 */
	protected synchronized void enqueue(AdSpotView adSpot, String prevAdType, String prevAdCode) {
		adQueue.add(new AdSpotCall(adSpot, prevAdType, prevAdCode));
	}

	/**
	 * The Android ID is read only when the advertising ID is missing and is null otherwise. If
	 * Impression.build returns null, nothing is sent.
	 */
	protected void deliverAds(String impressionId, String spotCode, List<Ad> ads) {
		String advertisingId = this.advertisingIdHandler.getAdvertisingId();
		String androidId;

		if (advertisingId == null || advertisingId.length() == 0) {
			androidId = Settings.Secure.getString(contentResolver, ANDROID_ID_VALUE);
		} else {
			androidId = null;
		}

		String packageName = AdSpot.getAdLoader().getPackageName();

		Impression imp = Impression.build(androidId, packageName, advertisingId, ads, impressionId, spotCode);

		if (imp != null) {
			AdSpot.getAdLoader().sendNotification(imp);
		}
	}

	/**
	 * A null or empty template is returned unchanged. Otherwise {app_key} and {ad_code} are
	 * replaced with the application ID and ad code, then device ID, ID type, impression, click ID,
	 * ad type, spot code, package, locale, OS name and SDK version are appended.
	 */
	protected String buildClickUrl(Ad ad, String spotCode) {
		String clickUrl = config.getString(CLICK_URL_KEY);

		if (clickUrl != null && clickUrl.length() > 0) {
			String target = clickUrl.replace(APP_KEY_PLACEHOLDER, Cyvenor.getApplicationId()).replace(AD_CODE_PLACEHOLDER, ad.getCode());
			String paramValue = this.advertisingIdHandler.getAdvertisingId();
			String paramKey;
			
			if (paramValue != null && paramValue.length() != 0) {
				paramKey = GOOGLE_AID_VALUE;
			} else {
				Log.e("AnalyticsSDK", "Failed to get Google Advertising Id");
				paramValue = Settings.Secure.getString(contentResolver, ANDROID_ID_VALUE);
				paramKey = ANDROID_ID_VALUE;
			}
			
			Uri.Builder uriBuilder = Uri.parse(target).buildUpon();
			uriBuilder.appendQueryParameter(DEVICE_ID_KEY, paramValue)
					.appendQueryParameter(DEVICE_ID_TYPE_KEY, paramKey)
					.appendQueryParameter(IMP_KEY, ad.getImpressionId())
					.appendQueryParameter(CLICK_PARAM_KEY, ad.getClickId()).appendQueryParameter(AD_TYPE_KEY,
							String.valueOf(ad.getAdType()))
					.appendQueryParameter(SPOT_CODE_KEY, spotCode)
					.appendQueryParameter(PKG_ID_KEY, AdSpot.getAdLoader().getPackageName())
					.appendQueryParameter(LOCALE_KEY, Locale.getDefault().toString())
					.appendQueryParameter(OS_NAME_KEY, "Android")
					.appendQueryParameter(SDK_KEY, Utils.getSdkVersion());

			// Only ads chosen by the default-ad fallback in parseAds carry this flag, adding
			// fill_empty=1.
			if (ad.isFillEmpty()) {
				Logger.debug(AdSpotTypeHandler.class.toString(),
						"Ad " + ad.getDetectValue() + " is used to fill empty (default)");
				uriBuilder.appendQueryParameter(FILL_EMPTY_KEY, String.valueOf(1));
			}

			clickUrl = uriBuilder.build().toString();
		}

		return clickUrl;
	}

	/**
	 * Each pass blocks on take. An interrupt with stopped false just loops again; with stopped
	 * true the loop returns. stop() alone does not wake a blocked take, as the flag is checked
	 * only after an interrupt.
	 */
	@Override
	public void run() {
		AdSpotCall call;

		while (true) {
			try {
				call = adQueue.take();
				Logger.debug(AdSpotTypeHandler.class.toString(), "Handling call " + call.getClass().toString());
			} catch (InterruptedException e) {
				Logger.debug(AdSpotTypeHandler.class.toString(), "AdSpotTypeHandler has been interrupted");

				if (stopped) {
					Logger.debug(AdSpotTypeHandler.class.toString(), "AdSpotTypeHandler is requested to quit");

					return;
				}
				
				continue;
			}

			// Runs on this worker thread, so calls for this spot type are served one at a time.
			call.requestAds();
		}
	}

	/**
	 * One pending request for a view, carrying the previous ad type and code to send with it.
	 */
	class AdSpotCall implements Comparable<AdSpotCall> {
		protected final AdSpotView adSpotType;
		private final String prevAdType;
		private final long sequenceNumber;
		private final String prevAdCode;

		protected AdSpotCall(AdSpotView adSpotType, String prevAdType, String prevAdCode) {
			this.adSpotType = adSpotType;
			this.prevAdType = prevAdType;
			this.prevAdCode = prevAdCode;
			// Taken from the handler's shared counter, so the first call made gets 1, the next 2,
			// and so on.
			this.sequenceNumber = sequenceCounter.incrementAndGet();
		}

		/**
		 * Like buildClickUrl, returns a null or empty template unchanged; otherwise fills
		 * {app_key} and {spot_code}, then appends device, OS, package, slot count, locale, SDK and
		 * the limit-ad-tracking flag.
		 */
		private String buildAdsUrl() {
			String adsUrl = config.getString(LIST_KEY);

			if (adsUrl != null && adsUrl.length() > 0) {
				String target = adsUrl.replace(APP_KEY_PLACEHOLDER, Cyvenor.getApplicationId()).replace(SPOT_CODE_PLACEHOLDER, String.valueOf(this.adSpotType.getSpotCode()));
				
				String paramValue = advertisingIdHandler.getAdvertisingId();
				String paramKey;
				
				if (paramValue != null && paramValue.length() != 0) {
					paramKey = GOOGLE_AID_VALUE;
				} else {
					Log.e("AnalyticsSDK", "Failed to get Google Advertising Id");
					paramValue = Settings.Secure.getString(contentResolver, ANDROID_ID_VALUE);
					paramKey = ANDROID_ID_VALUE;
				}
				
				Uri.Builder uriBuilder = Uri.parse(target).buildUpon();
				uriBuilder.appendQueryParameter(DEVICE_ID_KEY, paramValue)
						.appendQueryParameter(DEVICE_ID_TYPE_KEY, paramKey)
						.appendQueryParameter(DEVICE_MODEL_KEY, Build.MODEL)
						.appendQueryParameter(OS_VER_KEY, Build.VERSION.RELEASE)
						.appendQueryParameter(OS_NAME_KEY, "Android")
						.appendQueryParameter(PKG_ID_KEY, AdSpot.getAdLoader().getPackageName())
						.appendQueryParameter(ADS_COUNT_KEY, String.valueOf(adSpotType.getSlotCount()))
						.appendQueryParameter(LOCALE_KEY, Locale.getDefault().toString())
						.appendQueryParameter(SDK_KEY, Utils.getSdkVersion())
						.appendQueryParameter(LIMIT_AD_TRACKING_KEY, advertisingIdHandler.isLimitAdTrackingEnabled() ? "true" : "false");

				// Previous-ad parameters are sent only when both code and type are present.
				if (prevAdCode != null && prevAdType != null) {
					uriBuilder.appendQueryParameter(PREV_AD_CODE_KEY, prevAdCode)
							.appendQueryParameter(PREV_AD_TYPE_KEY, prevAdType);
				}

				adsUrl = uriBuilder.build().toString();
			}

			return adsUrl;
		}

		/**
		 * refresh_rate sets the view's refresh interval; stop equal to 1 hides the view. A JSON
		 * error is logged and ignored, leaving any value set before it in place.
		 */
		private void applySettings(JSONObject jsonObject) {
			try {
				if (jsonObject.has(SETTINGS_KEY)) {
					JSONObject settingsObj = jsonObject.getJSONObject(SETTINGS_KEY);

					if (settingsObj.has(REFRESH_RATE_KEY)) {
						adSpotType.setRefreshInterval(settingsObj.getLong(REFRESH_RATE_KEY));
					}

					if ((settingsObj.has(STOP_KEY) && settingsObj.getInt(STOP_KEY) == 1)) {
						adSpotType.setHidden(true);
					}
				}
			} catch (JSONException e) {
				Logger.warn("Failed to get settings - message:" + e.getMessage());
			}
		}

		/**
		 * Null when the key is missing or its value cannot be read as a string.
		 */
		private String parseHtml(JSONObject jsonObject) {
			String html = null;

			if (jsonObject.has(HTML_KEY)) {
				try {
					html = jsonObject.getString(HTML_KEY);
				} catch (JSONException e) {
					Logger.warn("Failed to decode html - message:" + e.getMessage());
				}
			}

			return html;
		}

		/**
		 * First pass keeps, up to maxAds, install ads whose detect value is not an installed
		 * package and click ads whose package is installed. With maxAds 3 and five entries where
		 * only the second and fourth qualify, two ads are returned. A missing creative_type throws
		 * before the loop, giving an empty list.
		 */
		private List<Ad> parseAds(JSONObject jsonObject, int maxAds) {
			List<Ad> options = new ArrayList<Ad>();

			if (jsonObject.has(ADS_KEY)) {
				try {
					int creativeType = jsonObject.getInt(CREATIVE_TYPE_KEY);
					JSONArray adsArray = jsonObject.getJSONArray(ADS_KEY);

					int i;
					Ad ad;
					for (i = 0; i < adsArray.length() && options.size() < maxAds; i++) {
						ad = Ad.buildFromJSON(adsArray.getJSONObject(i));
						if (ad != null && (this.canDisplayInstallAd(ad) || this.canDisplayClickAd(ad))) {
							Logger.debug(AdSpotTypeHandler.class.toString(), ad.getDetectValue() + " can be displayed");
							ad.setCreativeType(creativeType);
							options.add(ad);
						}
					}

					// nothing displayable: fall back to the default ads
					if (options.size() == 0) {
						// Runs only when the first pass kept nothing; it rebuilds each Ad from
						// JSON and keeps default ads, flagged as fill-empty, up to maxAds.
						for (i = 0; i < adsArray.length() && options.size() < maxAds; i++) {
							ad = Ad.buildFromJSON(adsArray.getJSONObject(i));

							if (ad != null && ad.isDefaultAd()) {
								Logger.debug(AdSpotTypeHandler.class.toString(), ad.getDetectValue() + " is used as default value");
								ad.setFillEmpty(true);
								options.add(ad);
							}
						}
					}
				} catch (JSONException e) {
					// Ads added before the error stay in the returned list.
					Logger.warn("Failed to decode ads - message:" + e.getMessage());
				}
			}

			return options;
		}

		private boolean canDisplayInstallAd(Ad ad) {
			return ad.getConversionAction() == Ad.CONVERSION_ACTION_INSTALL && !AdSpot.getAdLoader().isPackageInstalled(ad.getDetectValue());
		}

		private boolean canDisplayClickAd(Ad ad) {
			return ad.getConversionAction() == Ad.CONVERSION_ACTION_CLICK && AdSpot.getAdLoader().isPackageInstalled(ad.getDetectValue());
		}

		/**
		 * Smaller sequence numbers sort first, which gives first-in, first-out order.
		 */
		@Override
		public int compareTo(AdSpotCall other) {
			Long thisSequence = Long.valueOf(this.sequenceNumber);
			Long otherSequence = Long.valueOf(other.sequenceNumber);

			return thisSequence.compareTo(otherSequence);
		}

		/**
		 * Success needs HTTP 200, a result code of "200", a JSON body, HTML and at least one ad;
		 * then updateAds is called and the method returns. A missing URL, failed response or
		 * network error keeps the no-application cause; a good response without HTML or ads uses
		 * the no-qualified-app cause.
		 */
		protected void requestAds() {
			String adsUrl = buildAdsUrl();
			int refreshCause = AdSpotListener.SHOW_ERROR_NO_APPLICATION;
			
			if (adsUrl != null && adsUrl.length() > 0) {
				try {
					HttpRequester.HttpResponse response = httpClient.request(adsUrl, "application/x-www-form-urlencoded");

					if (response.statusCode == 200 && response.resultCode.equals(String.valueOf(200))
							&& response.json != null) {
						applySettings(response.json);
						String html = parseHtml(response.json);
						List<Ad> ads = parseAds(response.json, adSpotType.getSlotCount());

						if (html == null || ads.isEmpty()) {
							refreshCause = AdSpotListener.SHOW_NOTICE_NO_QUALIFIED_APP;
						} else {
							adSpotType.updateAds(html, ads);
							return;
						}
					} else {
						Logger.warn("Failed to get ads - code:" + response.statusCode + " no retry? " + response.noRetry);
						Logger.error(AdSpotTypeHandler.class.toString(),
								"Error while getting ads : " + response.statusCode + " - " + response.message);

						// The view is hidden but still falls through to the retry steps below.
						if (response.noRetry) {
							adSpotType.setHidden(true);
						}
					}
				} catch (NetworkException e) {
					Logger.warn("Failed to get ads - message:" + e.getMessage());
					Logger.debug(AdSpotTypeHandler.class.toString(), "Failed to get ad", e);
				}
			}

			// Every failure path sets the retry interval from "ads.api.retry" before asking the
			// view to reload.
			adSpotType.setDefaultRefreshInterval(config.getInt("ads.api.retry"));
			adSpotType.reloadWithCause(refreshCause);
		}
	}
}
