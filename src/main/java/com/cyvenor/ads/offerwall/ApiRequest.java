/*
 * Builds and sends the SDK's HTTP requests. Callers pass a mutable list of key/value pairs and can
 * have addCommonParams append the device, app and identity fields. postRequest then form-encodes
 * the pairs into a body, while getRequest and buildUrl append them to the URL as a query. Both
 * paths percent-encode every key and value with encode, and both return only the response body
 * from HttpRequester.
 */
package com.cyvenor.ads.offerwall;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.cyvenor.common.HttpRequester;
import com.cyvenor.common.Logger;
import com.cyvenor.common.NetworkException;
import com.cyvenor.common.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class ApiRequest {
	private final HttpRequester httpRequester;

	protected ApiRequest() {
		httpRequester = new HttpRequester();
	}

	/**
	 * URLEncoder turns a space into + and a literal + into %2B, so replacing + afterwards only
	 * rewrites spaces: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc". String.valueOf makes a null
	 * go out as the text null instead of throwing.
	 */
	private static String encode(String str) {
		try {
			return URLEncoder.encode(String.valueOf(str), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 must be supported by every Java platform, so this is not expected to run.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sends the list stored under key in Factory.getInvalids() as one comma-joined value, so
	 * ["x","y"] becomes key=x%2Cy once encoded. A missing or empty list adds nothing.
	 */
	private static void addInvalidsParam(List<Pair<String, String>> params, String key) {
		List<String> values = Factory.getInvalids().get(key);
		if (values != null && !values.isEmpty()) {
			params.add(new Pair<String, String>(key, TextUtils.join(",", values)));
		}
	}

	/**
	 * Joins the pairs as k1=v1&k2=v2 in list order, with "&" only between pairs; an empty list
	 * gives an empty string.
	 */
	private static String toQueryString(List<Pair<String, String>> params) {
		StringBuilder postData = new StringBuilder();
		for (Pair<String, String> param : params) {
			if (postData.length() != 0) {
				postData.append("&");
			}
			postData.append(encode(param.first)).append("=").append(encode(param.second));
		}
		return postData.toString();
	}

	/**
	 * Every field is followed by ";" even when it is null, so positions stay fixed. Release 13 on
	 * API 33 gives "Android13;<incremental>;33;<brand>;<device>;<model>;<product>;<fingerprint>;",
	 * with an empty slot for each null field; the release follows "Android" with no separator.
	 */
	protected String getOsInfo() {
		StringBuffer sb = new StringBuffer("Android");
		if (Build.VERSION.RELEASE == null)
			sb.append(";");
		else
			sb.append(Build.VERSION.RELEASE).append(";");
		
		if (android.os.Build.VERSION.INCREMENTAL == null)
			sb.append(";");
		else
			sb.append(Build.VERSION.INCREMENTAL).append(";");
		
		sb.append(Build.VERSION.SDK_INT).append(";");
		
		if (Build.BRAND == null)
			sb.append(";");
		else
			sb.append(Build.BRAND).append(";");

		if (Build.DEVICE == null)
			sb.append(";");
		else
			sb.append(Build.DEVICE).append(";");

		if (Build.MODEL == null)
			sb.append(";");
		else
			sb.append(Build.MODEL).append(";");

		if (Build.PRODUCT == null)
			sb.append(";");
		else
			sb.append(Build.PRODUCT).append(";");

		if (Build.FINGERPRINT == null)
			sb.append(";");
		else
			sb.append(Build.FINGERPRINT).append(";");

		return sb.toString();
	}

	/**
	 * Common fields are appended to the caller's list itself, so it must be mutable and still
	 * holds them after the call.
	 */
	protected String postRequest(String url, List<Pair<String, String>> params, boolean addCommonParams) throws NetworkException {
		if (addCommonParams) {
			addCommonParams(params);
		}
		String paramStr = ApiRequest.toQueryString(params);
		if (paramStr.length() > 0)
			Logger.debug(ApiRequest.class.toString(), paramStr);
		Logger.debug(ApiRequest.class.toString(), "postUrl=" + url);

		return httpRequester.post(url, paramStr, "application/x-www-form-urlencoded").body;
	}

	/**
	 * Appends the shared fields in a fixed order; getOsInfo runs twice, once for the log and once
	 * for the "os" value.
	 */
	protected void addCommonParams(List<Pair<String, String>> params) {
		Logger.debug(ApiRequest.class.toString(), getOsInfo());
		params.add(new Pair<String, String>("env", String.valueOf(Const.getEnvironment())));
		params.add(new Pair<String, String>("said", Factory.getAppId()));
		params.add(new Pair<String, String>("lcl", Locale.getDefault().toString()));
		// send the mid unless the Google advertising id is available and is the primary uid
		if (Factory.getGoogleAid() == null || Factory.getGoogleAid().length() == 0 || !SettingsCache.isPrimaryUidGoogleAid()) {
			// A missing mid is loaded first so that the pair below carries it.
			if (Factory.getMid() == null || Factory.getMid().length() == 0) {
				Factory.loadMid();
			}
			params.add(new Pair<String, String>("mid", Factory.getMid()));
		}
		// Always added, even when null, in which case encode sends the text null.
		params.add(new Pair<String, String>("google_aid", Factory.getGoogleAid()));
		params.add(new Pair<String, String>("google_ad_tracking", (Factory.isGoogleAdTrackingEnabled() ? String.valueOf(1) : String.valueOf(0))));
		params.add(new Pair<String, String>("net_op", Factory.getNetworkOperator()));
		params.add(new Pair<String, String>("net_op_name", Factory.getNetworkOperatorName()));
		params.add(new Pair<String, String>("sim_op", Factory.getSimOperator()));
		params.add(new Pair<String, String>("sim_op_name", Factory.getSimOperatorName()));
		params.add(new Pair<String, String>("media_pck_name", Factory.getMediaPackageName()));
		params.add(new Pair<String, String>("os", getOsInfo()));
		params.add(new Pair<String, String>("sdkv", Utils.getSdkVersion()));
		params.add(new Pair<String, String>("t", String.valueOf(System.currentTimeMillis() / 1000)));
		// The test-mode flag goes out only when Const.getMode() is 1.
		if (1 == Const.getMode()) {
			params.add(new Pair<String, String>("cyvenorTestMode", String.valueOf(1)));
		}
		addInvalidsParam(params, "invalids_1");
		addInvalidsParam(params, "invalids_2");
		addInvalidsParam(params, "invalids_3");
		addInvalidsParam(params, "invalids_4");
		
		String cc = Const.getCountryCode();
		if(cc != null) {
			params.add(new Pair<String, String>("countryCode", cc));
		}
	}

	protected String getRequest(String urlParam, List<Pair<String, String>> params, boolean addCommonParams) throws NetworkException {
		String url = buildUrl(urlParam, params, addCommonParams);
		return httpRequester.get(url, "application/x-www-form-urlencoded").body;
	}

	/**
	 * Appends "?" and the encoded pairs, so url must not already carry a query. A null or empty
	 * list returns url unchanged, but with addCommonParams true the list must be non-null, since
	 * the fields are added to it first. For example, cuid=u1 and scn="a b" give
	 * url?cuid=u1&scn=a%20b.
	 */
	protected String buildUrl(String url, List<Pair<String, String>> params, boolean addCommonParams) {
		if (addCommonParams) {
			addCommonParams(params);
		}
		StringBuffer urlBuffer = new StringBuffer(url);

		if (params != null && params.size() > 0) {
			urlBuffer.append("?");
			boolean first = true;
			for (Pair<String, String> pair : params) {
				if (!first) {
					urlBuffer.append("&");
				}
				urlBuffer.append(encode(pair.first)).append("=").append(encode(pair.second));
				first = false;
			}
		}
		return urlBuffer.toString();
	}
}
