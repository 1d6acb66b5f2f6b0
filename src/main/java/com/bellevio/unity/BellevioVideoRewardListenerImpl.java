/*
 * Bridges rewarded-video SDK callbacks to Unity messages for one spot. BellevioPlugin creates one
 * per spot on that spot's first load and registers it with the spot's reward instance. Every
 * callback builds a one-entry map, so ltsvString returns a single "spot:<n>" pair, then names the
 * Unity method that handles the event.
 */
package com.bellevio.unity;

import com.jalreza.videoreward.BellevioVideoRewardListener;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

/**
 * Forwards SDK events for one spot to the Unity object "BellevioVideoReward" as "spot:<n>"; the int
 * argument is not passed on.
 */
class BellevioVideoRewardListenerImpl implements BellevioVideoRewardListener {
	private final int spot;

	public BellevioVideoRewardListenerImpl(int spot) {
		this.spot = spot;
	}

	@Override
	public void onClose(int status) {
		// Each double-brace map is an anonymous HashMap subclass that reads this listener's final
		// spot field.
		String params = BelleVio.ltsvString(new HashMap<String, String>() {{
			put("spot", Integer.toString(spot));
		}});
		UnityPlayer.UnitySendMessage("BellevioVideoReward", "Internal_OnClose", params);
	}

	@Override
	public void onFailed(int status) {
		// A load failure is sent as Internal_OnFailToLoad, separate from Internal_OnFailToStart
		// below.
		String params = BelleVio.ltsvString(new HashMap<String, String>() {{
			put("spot", Integer.toString(spot));
		}});
		UnityPlayer.UnitySendMessage("BellevioVideoReward", "Internal_OnFailToLoad", params);
	}

	@Override
	public void onFinished(int status) {
		// Unlike the interstitial listener, this listener forwards finishing, as
		// Internal_OnFinish.
		String params = BelleVio.ltsvString(new HashMap<String, String>() {{
			put("spot", Integer.toString(spot));
		}});
		UnityPlayer.UnitySendMessage("BellevioVideoReward", "Internal_OnFinish", params);
	}

	@Override
	public void onLoad(int status) {
		String params = BelleVio.ltsvString(new HashMap<String, String>() {{
			put("spot", Integer.toString(spot));
		}});
		UnityPlayer.UnitySendMessage("BellevioVideoReward", "Internal_OnLoad", params);
	}

	@Override
	public void onReward(int status) {
		String params = BelleVio.ltsvString(new HashMap<String, String>() {{
			// The SDK's reward event reaches Unity as Internal_OnComplete, not under a reward
			// name.
			put("spot", Integer.toString(spot));
		}});
		UnityPlayer.UnitySendMessage("BellevioVideoReward", "Internal_OnComplete", params);
	}

	@Override
	public void onRewardCanceled(int status) {
		String params = BelleVio.ltsvString(new HashMap<String, String>() {{
			// A canceled reward reaches Unity as Internal_OnCancel.
			put("spot", Integer.toString(spot));
		}});
		UnityPlayer.UnitySendMessage("BellevioVideoReward", "Internal_OnCancel", params);
	}

	@Override
	public void onStart(int status) {
		String params = BelleVio.ltsvString(new HashMap<String, String>() {{
			put("spot", Integer.toString(spot));
		}});
		UnityPlayer.UnitySendMessage("BellevioVideoReward", "Internal_OnStart", params);
	}

	@Override
	public void onStartFailed(int status) {
		String params = BelleVio.ltsvString(new HashMap<String, String>() {{
			put("spot", Integer.toString(spot));
		}});
		UnityPlayer.UnitySendMessage("BellevioVideoReward", "Internal_OnFailToStart", params);
	}
}
