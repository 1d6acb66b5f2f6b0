/*
 * Holds process-wide settings fetched from the SDK server: URLs by key, string settings, check
 * lists of processes, executables, files and package names, the primary-uid flag, and a fixed
 * table of UI messages. Every getter except getMessage and isPrimaryUidGoogleAid first calls
 * refreshSettings, which fetches only when the data has expired and reloads under the class lock.
 * parseSettings swaps in fresh collections only after the whole response decodes, so a failure
 * keeps the previous values, which start out empty. Getters other than getUrl swallow the
 * NetworkException and return those cached values.
 */
package com.cyvenor.ads.offerwall;

import android.util.Log;
import android.util.Pair;

import com.cyvenor.common.Logger;
import com.cyvenor.common.NetworkException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsCache {

	/**
	 * Used when the server's expire value is not a number.
	 */
	private static final int defaultExpireMillis = 1 * 60 * 1000; // 1 min

	private static final int timeoutMillis = 1 * 60 * 1000; // 1 min

	private static final String retrieveErrorMessage = "Failed to retrieve data. Please wait a few moments before retrying.";
	private static final String googleAidKey = "google_aid";

	private static boolean primaryUidIsGoogleAid = false;
	private static Map<String, String> urls = new HashMap<String, String>();

	private static Map<String, String> settings = new HashMap<String, String>();

	private static List<String> processes = new ArrayList<String>();
	private static List<String> executables = new ArrayList<String>();
	private static List<String> files = new ArrayList<String>();
	private static List<String> packageNames = new ArrayList<String>();
	private static String latestVersion = null;
	/**
	 * Absolute wall-clock time in ms after which the data is stale; 0 means never loaded or a
	 * forced reload.
	 */
	private static long expireTime = 0;

	private static String lastMessage = "";

	/**
	 * Built-in texts served by getMessage; nothing here replaces them with server data.
	 */
	@SuppressWarnings("serial")
	private static Map<String, String> messages = new HashMap<String, String>() {
		{
			put("option_confirm", "Confirm offer results");
			put("option_refresh", "Refresh");
			put("option_previous", "Previous");
			put("option_finish", "Finish and back");
			put("time_out", "Loading time out");
			put("waiting_message", "Loading... please wait a few seconds");
			put("device_info_error", "Connection not possible due to terminal error");
			put("no_network_error", "Can not be used without network");
			put("server_connection_error", retrieveErrorMessage);
			put("loading_message", "Now Loading...");
			put("webview_error_time_out", "No available network!");
			put("webview_error_maintenance", "Our servers are currently under maintenance.");
		}
	};

	protected static String getUrl(String key) throws NetworkException {
		refreshSettings();
		return urls.get(key);
	}

	protected static List<String> getProcesses() {
		try {
			refreshSettings();
		} catch (NetworkException e) {
			// do nothing
		}
		return processes;
	}

	/**
	 * Passing 0 marks the cache expired, so the next getter fetches again.
	 */
	protected static void setExpireTime(long expire) {
		expireTime = expire;
	}

	private static void parseStringArray(JSONArray jsonArray, List<String> array) throws JSONException {
		// Appends in order; the logged index matches because callers pass an empty list.
		for (int i = 0; i < jsonArray.length(); i++) {
			array.add(jsonArray.getString(i));
			Logger.debug(SettingsCache.class.toString(), "SettingsLoader" + i + " -> " + array.get(i));
		}
	}

	private static void parseMap(JSONObject jsonObject, Map<String, String> map) throws JSONException {
		Iterator<String> iterator = jsonObject.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			map.put(key, jsonObject.getString(key));
			Logger.debug(SettingsCache.class.toString(), "SettingsLoader " + key + " -> " + map.get(key));
		}
	}

	protected static String getSetting(String key) {
		try {
			refreshSettings();
		} catch (NetworkException e) {
			// do nothing
		}
		return settings.get(key);
	}

	protected static List<String> getExecutables() {
		try {
			refreshSettings();
		} catch (NetworkException e) {
			// do nothing
		}
		return executables;
	}

	/**
	 * Long.parseLong throws NumberFormatException for null, so both a missing key and a
	 * non-numeric value give 0; getIntSetting follows the same rule.
	 */
	protected static long getLongSetting(String key) {
		long ret = 0;

		try {
			ret = Long.parseLong(getSetting(key));
		} catch (NumberFormatException e) {
		}

		return ret;
	}

	protected static List<String> getFiles() {
		try {
			refreshSettings();
		} catch (NetworkException e) {
			// do nothing
		}
		return files;
	}

	protected static int getIntSetting(String key) {
		int ret = 0;

		try {
			ret = Integer.parseInt(getSetting(key));
		} catch (NumberFormatException e) {
		}

		return ret;
	}

	protected static List<String> getPackageNames() {
		try {
			refreshSettings();
		} catch (NetworkException e) {
			// do nothing
		}
		return packageNames;
	}

	/**
	 * Reads only the built-in table; an unknown key returns null.
	 */
	protected static String getMessage(String key) {
		Log.d("AMO", "Here is the message code " + key + " " + messages.get(key));
		return messages.get(key);
	}

	protected static boolean isPrimaryUidGoogleAid() {
		return primaryUidIsGoogleAid;
	}

	/**
	 * Expiry is checked once without the lock for the common fresh case and again inside it, so
	 * callers that waited while another thread loaded return without a second fetch. A fetch or
	 * decode failure resets expireTime to 0 and throws, so the next call retries. An empty body
	 * leaves the already-past expiry in place, so that case retries as well.
	 * Factory.onSettingsLoaded runs only for the caller that did the fetch.
	 */
	protected static void refreshSettings() throws NetworkException {

		if (!isExpired()) {
			return;
		}
		Logger.debug(SettingsCache.class.toString(), "Settings has expired");
		synchronized (SettingsCache.class) {
			// Another caller may have loaded them while this one waited
			if (!isExpired()) {
				return;
			}
			String result;
			try {
				ApiRequest ac = new ApiRequest();
				List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
				// The settings call sends its own fixed fields and passes false, so the common
				// fields are left out.
				params.add(new Pair<String, String>("mode", String.valueOf(Const.getMode())));
				params.add(new Pair<String, String>("env", String.valueOf(Const.getEnvironment())));
				params.add(new Pair<String, String>("said", Factory.getAppId()));
				params.add(new Pair<String, String>("media_pck_name", Factory.getMediaPackageName()));
				params.add(new Pair<String, String>("lcl", Locale.getDefault().toString()));

				result = ac.getRequest(Const.getSettingsUrl(), params, false);
				
				Logger.debug(SettingsCache.class.toString(), "SettingsLoader Result:" + result);
			} catch (Exception e) {
				setExpireTime(0);
				Logger.error(SettingsCache.class.toString(), e.getClass() + " " + e.getMessage());
				throw new NetworkException(retrieveErrorMessage);
			}

			if (result != null && result.length() > 0) {
				try {
					parseSettings(result);
				} catch (NetworkException e) {
					setExpireTime(0);
					Logger.error(SettingsCache.class.toString(), e.getClass() + " " + e.getMessage());
					throw e;
				}
			}
		}
		Factory.onSettingsLoaded();
	}

	/**
	 * The local collections shadow the static fields, so nothing visible changes until the
	 * assignments at the end. A result other than OK (case ignored) stores the server's message in
	 * lastMessage and fails. expireTime is written early, and a later decode failure is offset by
	 * refreshSettings resetting it to 0.
	 */
	private static void parseSettings(String result) throws NetworkException {
		Map<String, String> urls = new HashMap<String, String>();
		Map<String, String> settings = new HashMap<String, String>();
		List<String> processes = new ArrayList<String>();
		List<String> executables = new ArrayList<String>();
		List<String> files = new ArrayList<String>();
		List<String> packageNames = new ArrayList<String>();

		try {
			JSONObject root = new JSONObject(result);

			String resultCode = root.getString("result");
			if (!resultCode.equalsIgnoreCase("OK")) {
				lastMessage = root.getString("message");
				throw new NetworkException("Can not get setting's list :" + lastMessage);
			}

			String expire = root.getString("expire");
			parseExpireTime(expire);
			// A zero or negative expire leaves the data already stale. Extending prevents a
			// refetch on every call: expire "-5000" gives now minus 5 s, which is expired, so
			// expiry becomes now plus 60 s.
			if (isExpired()) {
				// avoid calling this method again until expiration
				Logger.debug(SettingsCache.class.toString(), "Extension of expire time");
				extendExpireTime();
			}

			if (root.has("primary_uid")) {
				String primaryUid = root.getString("primary_uid");
				// Only the exact value google_aid turns the flag on; a response without
				// primary_uid keeps the previous flag.
				primaryUidIsGoogleAid = primaryUid.equals(googleAidKey);
			}

			if (root.has("urls")) {
				JSONObject urlJs = root.getJSONObject("urls");
				parseMap(urlJs, urls);
			}

			if (root.has("settings")) {
				JSONObject settingsJs = root.getJSONObject("settings");
				parseMap(settingsJs, settings);
			}

			if (root.has("checklist")) {
				JSONObject listJs = root.getJSONObject("checklist");

				if (listJs.has("processes")) {
					JSONArray jsProcesses = listJs.getJSONArray("processes");
					parseStringArray(jsProcesses, processes);
				}

				if (listJs.has("executables")) {
					JSONArray jsExecutables = listJs.getJSONArray("executables");
					parseStringArray(jsExecutables, executables);
				}

				if (listJs.has("files")) {
					JSONArray jsFiles = listJs.getJSONArray("files");
					parseStringArray(jsFiles, files);
				}

				if (listJs.has("package_names")) {
					JSONArray jsPackageNames = listJs.getJSONArray("package_names");
					parseStringArray(jsPackageNames, packageNames);
				}
			}

			if (root.has("latest_version")) {
				latestVersion = root.getString("latest_version");
			}

			SettingsCache.urls = urls;
			SettingsCache.settings = settings;
			SettingsCache.processes = processes;
			SettingsCache.executables = executables;
			SettingsCache.files = files;
			SettingsCache.packageNames = packageNames;

		} catch (JSONException e) {
			Logger.error(SettingsCache.class.toString(), "SettingsLoader Can not decode setting's list");
			throw new NetworkException("Can not decode setting's list");
		}

	}

	/**
	 * expire is a duration in ms from now, so "300000" gives now plus 5 min; a non-numeric value
	 * falls back to 1 min.
	 */
	private static void parseExpireTime(String str) {
		long expire = defaultExpireMillis;

		try {
			expire = Long.parseLong(str);
		} catch (NumberFormatException e) {
			Logger.error(SettingsCache.class.toString(), "SettingsLoader Error when parsing expire key " + Log.getStackTraceString(e));
		}

		expire += System.currentTimeMillis();
		expireTime = expire;
	}

	private static boolean isExpired() {
		// 0 counts as expired whatever the clock says.
		return expireTime == 0 || expireTime < System.currentTimeMillis();
	}

	private static void extendExpireTime() {
		expireTime = System.currentTimeMillis() + timeoutMillis;
		Logger.debug(SettingsCache.class.toString(), "Expire time is extended to " + expireTime);
	}
}
