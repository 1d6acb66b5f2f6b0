/*
 * Bridges interstitial SDK callbacks to Unity messages. BellevioPlugin creates one instance for a
 * spot the first time that spot's interstitial is loaded, and keeps it in its listener array. Each
 * callback builds a one-entry map, so ltsvString yields a single pair with no tab, and sends it to
 * a Unity method by name.
 */
package com.bellevio.unity;

import com.jalreza.interstitial.BellevioInterstitialListener;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

/**
 * Forwards SDK events for one spot to the Unity object "BellevioInterstitial" as the LTSV string
 * "spot:<n>", e.g. "spot:3". The status argument is not passed on.
 */
class BellevioInterstitialListenerImpl implements BellevioInterstitialListener {
	private final int spot;

	public BellevioInterstitialListenerImpl(int spot) {
		this.spot = spot;
	}

	@Override
	public void onClose(int status) {
		// The double-brace map is an anonymous HashMap subclass whose initializer reads the final
		// spot field; the same pattern repeats in each callback.
		String params = BelleVio.ltsvString(new HashMap<String, String>() {{
			put("spot", Integer.toString(spot));
		}});
		UnityPlayer.UnitySendMessage("BellevioInterstitial", "Internal_OnClose", params);
	}

	@Override
	public void onFailed(int status) {
		String params = BelleVio.ltsvString(new HashMap<String, String>() {{
			put("spot", Integer.toString(spot));
		}});
		UnityPlayer.UnitySendMessage("BellevioInterstitial", "Internal_OnFailToLoad", params);
	}

	/**
	 * Sends no message to Unity, unlike the other callbacks.
	 */
	@Override
	public void onFinished(int status) {
	}

	@Override
	public void onLoad(int status) {
		String params = BelleVio.ltsvString(new HashMap<String, String>() {{
			put("spot", Integer.toString(spot));
		}});
		UnityPlayer.UnitySendMessage("BellevioInterstitial", "Internal_OnLoad", params);
	}

	@Override
	public void onStart(int status) {
		String params = BelleVio.ltsvString(new HashMap<String, String>() {{
			put("spot", Integer.toString(spot));
		}});
		UnityPlayer.UnitySendMessage("BellevioInterstitial", "Internal_OnStart", params);
	}

	@Override
	public void onStartFailed(int status) {
		String params = BelleVio.ltsvString(new HashMap<String, String>() {{
			put("spot", Integer.toString(spot));
		}});
		UnityPlayer.UnitySendMessage("BellevioInterstitial", "Internal_OnFailToStart", params);
	}
}
