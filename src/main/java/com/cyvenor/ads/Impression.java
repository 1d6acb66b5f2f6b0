/*
 * Builds and carries the JSON payload for one ad impression, exposed through the
 * PendingNotification methods. build assembles device and app info, the advertising id, ad
 * summaries, the impression id, time and spot code, plus a fill_empty flag. buildFromJSON restores
 * a stored payload. Each query stamps the request time. A response marks the impression delivered,
 * and then it is neither sent nor saved; setNoRetry also stops saving. The send URL comes from a
 * config template.
 */
package com.cyvenor.ads;

import android.net.Uri;

import com.cyvenor.common.Logger;
import com.cyvenor.common.Cyvenor;
import com.cyvenor.common.PendingNotification;
import com.cyvenor.common.Utils;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Impression implements PendingNotification {

	private static final String IMPRESSION_NAME = "impression";

	private static final String APP_KEY_PLACEHOLDER = "{app_key}";

	private static final String IMPRESSION_ID_KEY = "impression_id";

	private static final String IMPRESSION_TIME_KEY = "impression_time";

	private static final String REQ_TIME_KEY = "req_time";

	private static final String FILL_EMPTY_KEY = "fill_empty";

	private static final String INFO_KEY = "info";

	private static final String SDK_KEY = "sdk";

	private static final String OS_NAME_KEY = "os_name";

	private static final String DEVICE_ID_KEY = "device_id";

	private static final String PKG_ID_KEY = "pkg_id";

	private static final String LOCALE_KEY = "locale";

	private static final String TIMEZONE_KEY = "timezone";

	private static final String USER_KEY = "user";

	private static final String ADID_KEY = "adid";

	private static final String ADS_KEY = "ads";

	private static final String SPOT_CODE_KEY = "spot_code";

	/**
	 * Set through setNoRetry; when true, shouldSave returns false even if the impression is
	 * undelivered.
	 */
	private boolean closed = false;

	/**
	 * Set by onNotified, after which shouldSend and shouldSave both return false.
	 */
	private boolean delivered;

	private JSONObject json;

	Impression(final JSONObject json) {
		this.json = json;
	}

	/**
	 * Returns null if any put throws. The device id is left out when it is null or empty. A null
	 * adid leaves user empty, because put with a null value removes the key. Times are in seconds.
	 * fill_empty is set to 1 once if any ad is fill-empty; for example, ads [normal, fill-empty]
	 * give fill_empty 1.
	 */
	protected static Impression build(final String deviceId, final String packageName, final String adid, final List<Ad> ads, final String uuid, final String spotCode) {
		JSONObject root = new JSONObject();
		try {
			final JSONObject info = new JSONObject();
			info.put(SDK_KEY, Utils.getSdkVersion());
			info.put(OS_NAME_KEY, "Android");
			if (deviceId != null && deviceId.length() > 0) {
				info.put(DEVICE_ID_KEY, deviceId);
			}
			info.put(PKG_ID_KEY, packageName);
			info.put(LOCALE_KEY, Locale.getDefault().toString());
			info.put(TIMEZONE_KEY, TimeZone.getDefault().getID());
			root.put(INFO_KEY, info);

			final JSONObject user = new JSONObject();
			user.put(ADID_KEY, adid);
			root.put(USER_KEY, user);

			final JSONArray adArray = new JSONArray();
			for (Ad ad : ads) {
				adArray.put(ad.toSummaryJSON());
			}
			root.put(ADS_KEY, adArray);
			root.put(IMPRESSION_ID_KEY, uuid);
			root.put(IMPRESSION_TIME_KEY, System.currentTimeMillis() / 1000L);
			root.put(SPOT_CODE_KEY, spotCode);

			for (Ad ad : ads) {
				if (ad.isFillEmpty()) {
					root.put(FILL_EMPTY_KEY, 1);
					break;
				}
			}

		} catch (JSONException e) {
			Logger.w(Impression.class.toString(), "Failed to build json for impression");
			return null;
		}
		return new Impression(root);
	}

	private void setRequestTime(final long value) {
		try {
			json.put(REQ_TIME_KEY, value);
		} catch (JSONException e) {
			Logger.e(Impression.class.toString(), "Failed to set request time", e);
		}
	}

	/**
	 * Only JSON with impression_time is accepted, and anything else yields null.
	 */
	public static Impression buildFromJSON(final JSONObject json) {
		if (json.has(IMPRESSION_TIME_KEY)) {
			return new Impression(json);
		}
		return null;
	}

	protected String getImpressionId() {
		if (json != null) {
			try {
				return json.getString(IMPRESSION_ID_KEY);
			} catch (JSONException e) {
				Logger.e(Impression.class.toString(), "Cannot get impression id", e);
			}
		}
		return null;
	}

	@Override
	public void onNotified(final JSONObject response) {
		delivered = true;
	}

	@Override
	public boolean shouldSend(final List<PendingNotification> notifications) {
		return !delivered;
	}

	@Override
	public void setNoRetry(boolean noRetry) {
		this.closed = noRetry;
	}

	@Override
	public JSONObject toJSON() {
		return json;
	}

	@Override
	public long getCreationTime() {
		// Seconds since the epoch as stored by build, or 0 when the field is missing or
		// unreadable.
		if (json != null) {
			try {
				return json.getLong(IMPRESSION_TIME_KEY);
			} catch (JSONException e) {
				Logger.e(Impression.class.toString(), "Failed to get impression time from json", e);
			}
		}
		return 0;
	}

	@Override
	public String getQueryContent() {
		// Changes the stored JSON: each call overwrites req_time with the current seconds, so
		// toJSON afterwards includes it.
		setRequestTime(System.currentTimeMillis() / 1000L);
		return json.toString();
	}

	@Override
	public String getTag() {
		return Impression.class.toString();
	}

	@Override
	public boolean shouldSave() {
		return !delivered && !closed;
	}

	@Override
	public long getValidityPeriod() {
		// Read from the loader's config on every call.
		return AdSpot.getAdLoader().getConfig().getLong("ads.notif.validity");
	}

	@Override
	public String getInstallUrl() {
		// Null when the config has no template. Otherwise {app_key} is replaced by the application
		// id, and when the impression carries fill_empty, fill_empty=1 is appended as a query
		// parameter.
		String result = null;
		final String template = AdSpot.getAdLoader().getConfig().getString(IMPRESSION_NAME);
		if (template != null && template.length() > 0) {
			result = template.replace(APP_KEY_PLACEHOLDER, Cyvenor.getApplicationId());
			if (json != null && json.has(FILL_EMPTY_KEY)) {
				Uri uri = Uri.parse(result).buildUpon()
						.appendQueryParameter(FILL_EMPTY_KEY, String.valueOf(1))
						.build();
				result = uri.toString();
			}
		}
		return result;
	}

}
