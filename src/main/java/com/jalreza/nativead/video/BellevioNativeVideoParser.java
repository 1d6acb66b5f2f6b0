/*
 * Builds a BellevioNativeVideo from an ad-response JSON object, rejecting devices below API 21 and
 * devices that AppUtil flags before it reads anything. The keys duration, click.clickThrough,
 * impression and video are required, because their getX calls throw JSONException when they are
 * missing. Tracking entries become plain media events or timed progress events in one
 * BellevioMediaEventList, and impression URLs are added to that same list as progress events.
 * Icons, endCard, replaceImage and the ext playback settings are optional.
 */
package com.jalreza.nativead.video;

import android.content.Context;
import android.os.Build;

import com.jalreza.common.AppUtil;
import com.jalreza.common.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an ad response JSON into an BellevioNativeVideo.
 */
public class BellevioNativeVideoParser {
	public BellevioNativeVideoParser() { }
	
	/**
	 * The parse is abandoned by an exception rather than by a null return, whether from a
	 * BellevioNativeVideoParserException, a JSONException or a number parse inside ext.
	 */
	public static BellevioNativeVideo parse(Context context, JSONObject res, String spot, int adnwKbn) throws BellevioNativeVideoParserException, JSONException {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			throw new BellevioNativeVideoParserException("Native video can not be used unless it is API level 21 or higher.");
		}
		if(AppUtil.isPlayerProblemDevice()) {
			throw new BellevioNativeVideoParserException("This device is not supported.");
		}
		
		BellevioNativeVideo nativeVideo = new BellevioNativeVideo(spot, adnwKbn);
		
		int duration = res.getInt("duration");
		nativeVideo.setDuration(duration);
		
		if(res.has("error")) {
			nativeVideo.setErrorUrl(res.getString("error"));
		}

		JSONObject jClickObjects = res.getJSONObject("click");
		nativeVideo.setClickThroughUrl(jClickObjects.getString("clickThrough"));
		
		// Click tracking URLs are set only when the array is present, non-null and non-empty, so
		// otherwise the video keeps whatever default it had.
		if(jClickObjects != null && jClickObjects.has("clickTracking") && !jClickObjects.isNull("clickTracking")) {
			JSONArray jClickTrackingUrls = jClickObjects.getJSONArray("clickTracking");
			if(jClickTrackingUrls != null && jClickTrackingUrls.length() > 0) {
				String[] clickTrackingUrls = new String[jClickTrackingUrls.length()];
				for(int i=0; i<jClickTrackingUrls.length(); ++i) {
					clickTrackingUrls[i] = jClickTrackingUrls.getString(i);
				}
				nativeVideo.setClickTrackingUrls(clickTrackingUrls);
			}
		}
		
		BellevioMediaEventList mediaEventList = new BellevioMediaEventList();
		
		if(res.has("track")) {
			JSONArray jMediaEvents = res.getJSONArray("track");
			if(jMediaEvents != null && jMediaEvents.length() > 0) {
				// eventNameList is used to check whether the name is known or not.
				List<String> eventNameList = Arrays.asList(
						"creativeView", "start", "complete", "mute", "unmute", "pause", "rewind", "resume", 
						"fullscreen", "exitFullscreen", "expand", "collapse", "acceptInvitationLinear", 
						"closeLinear", "skip");
				
				// Every entry must have "url" and "type", or getString throws; a type that matches
				// no branch below is logged but added to no list.
				for(int i=0; i<jMediaEvents.length(); ++i) {
					JSONObject jMediaEvent = jMediaEvents.getJSONObject(i);
					String url = jMediaEvent.getString("url");					
					String eventName = jMediaEvent.getString("type");
					BellevioMediaEvent mediaEvent = null;

					// A usual media event.
					if(eventNameList.contains(eventName)) {
						mediaEvent = new BellevioMediaEvent(eventName, url);
						mediaEventList.add(mediaEvent);
					}
					// Progress event whose time to dispatch is determined in duration.
					else if(eventName.equals("firstQuartile")) {
						// Integer arithmetic multiplies before dividing, so duration 30000 gives
						// 7500, 15000 and 22500 for the three quartiles, while duration 10
						// truncates to 2, 5 and 7.
						int dispatchTime = duration * 1 / 4;
						mediaEvent = new BellevioProgressEvent(eventName, url, dispatchTime);
						mediaEventList.add(mediaEvent);
					}
					else if(eventName.equals("midpoint")) {
						int dispatchTime = duration * 2 / 4;
						mediaEvent = new BellevioProgressEvent(eventName, url, dispatchTime);
						mediaEventList.add(mediaEvent);
					}
					else if(eventName.equals("thirdQuartile")) {
						int dispatchTime =  duration * 3 / 4;
						mediaEvent = new BellevioProgressEvent(eventName, url, dispatchTime);
						mediaEventList.add(mediaEvent);
					}
					else if(eventName.equals("progress")) {
						// Progress events take their time directly from the entry's "offset",
						// which must be present for this type.
						int dispatchTime = jMediaEvent.getInt("offset");
						mediaEvent = new BellevioProgressEvent(eventName, url, dispatchTime);
						mediaEventList.add(mediaEvent);
					}

					Log.d("Tracking " + eventName + " = " + url);
				}
			}
		}

		// Add impression event to event list.
		{
			// All impression URLs share one dispatch time, which is 0 unless "impDelayMillis" is
			// given; for example, a delay of 1000 makes every impression fire at 1000.
			JSONArray jImpressionUrls = res.getJSONArray("impression");
			if(jImpressionUrls != null && jImpressionUrls.length() > 0) {
				int dispatchTime = 0;
				if(res.has("impDelayMillis")) {
					dispatchTime = res.getInt("impDelayMillis");
				}
				for(int i=0; i<jImpressionUrls.length(); ++i) {
					BellevioMediaEvent event = new BellevioProgressEvent("impression", jImpressionUrls.getString(i), dispatchTime);
					mediaEventList.add(event);
					Log.d("Impression Url = " + jImpressionUrls.getString(i));
				}
			}
		}
		
		// Mediaeventlist is held in instance.
		nativeVideo.setMediaEvents(mediaEventList);
		
		// Parse mediafile info.
		{
			JSONArray jMediaObjects = res.getJSONArray("video");
			// The array is sized from the JSON, so a "video" entry that fails the checks below
			// leaves its slot unset rather than shrinking the array.
			BellevioNativeMedia[] medias = new BellevioNativeMedia[jMediaObjects.length()];
		
			for(int i=0; i<jMediaObjects.length(); ++i) {
				JSONObject jMediaObject = jMediaObjects.getJSONObject(i);
				String src = jMediaObject.getString("src");
				String type = jMediaObject.getString("type");
				int width = jMediaObject.getInt("width");
				int height = jMediaObject.getInt("height");
				
				// A media entry is accepted only if its width and height both lie between 1 and
				// 4999 inclusive.
				if(src != null && type != null && (width > 0 && width < 5000) && (height > 0 && height < 5000)) {
					BellevioNativeMedia media = new BellevioNativeMedia();
					media.setType(type);
					media.setUrl(src);
					media.setWidth(width);
					media.setHeight(height);
					medias[i] = media;
				}
			}
			
			// This throws only for an empty "video" array, since the length was fixed before any
			// entry was checked.
			if(medias.length == 0) throw new BellevioNativeVideoParserException("This JSON has no videos.");
			
			nativeVideo.setMedias(medias);
		}
		
		if(res.has("icon") == true && res.isNull("icon") == false)
		{
			JSONArray icons = res.getJSONArray("icon");
			if(icons != null && icons.length() > 0)
			{
				ArrayList<Icon> iconList =  new ArrayList<Icon>();
				for (int i = 0; i < icons.length(); i++)
				{
					// A single malformed icon is logged and skipped, and the remaining icons are
					// still collected.
					try
					{
						JSONObject jsonIcon = icons.getJSONObject(i);
						Icon icon = new Icon(jsonIcon);
						iconList.add(icon);
					}
					catch (JSONException e)
					{
						Log.d(e);
					}
				}
				nativeVideo.setIcons(iconList);
			}
		}

		if(res.has("endCard") == true)
		{
			JSONObject jsonEndCard = res.getJSONObject("endCard");
			// An InstantiationException from Endcard becomes a parser exception, so a bad end card
			// fails the whole parse.
			try
			{
				Endcard endCard = new Endcard(jsonEndCard);

				nativeVideo.setEndcard(endCard);
			}
			catch (InstantiationException e)
			{
				throw new BellevioNativeVideoParserException("End Card parse exception: " + e);
			}
		}

		if(res.has("replaceImage") == true)
		{
			JSONObject jsonReplaceImage = res.getJSONObject("replaceImage");
			try
			{
				ReplaceImage replaceImage = new ReplaceImage(jsonReplaceImage);

				nativeVideo.setReplaceImage(replaceImage);
			}
			catch (InstantiationException e)
			{
				throw new BellevioNativeVideoParserException("ReplaceImage parse exception: " + e);
			}
		}
		// Parse ext info.
		if(res.has("ext")) {
			JSONObject ext = res.getJSONObject("ext");
			
			if(ext.has("isAutoRepeat")) {
				boolean isAutoRepeat = ext.getBoolean("isAutoRepeat");
				nativeVideo.setAutoRepeat(isAutoRepeat);
			}
			
			if(ext.has("repeatWait")) {
				int repeatWait = ext.getInt("repeatWait");
				nativeVideo.setRepeatWait(repeatWait);
			}
	
			if(ext.has("soundSetting")) {
				// Sound is on only for the exact, case-sensitive string "ON"; any other value
				// turns it off.
				boolean soundSetting = ext.getString("soundSetting").equals("ON");
				nativeVideo.setSoundSetting(soundSetting);
			}
			
			if(ext.has("volumeRatio")) {
				// The ratio is read as a string and parsed, so a non-numeric value throws
				// NumberFormatException out of parse.
				Float volumeRatio = Float.valueOf(ext.getString("volumeRatio"));
				nativeVideo.setVolumeRatio(volumeRatio);
			}

			if(ext.has("autoPlay")) {
				boolean autoPlay = ext.getBoolean("autoPlay");
				nativeVideo.setAutoPlay(autoPlay);
			}

			if(ext.has("inviewRatio")) {
				Float inviewRatio = Float.valueOf(ext.getString("inviewRatio"));
				nativeVideo.setInviewRatio(inviewRatio);
			}

			if(ext.has("outviewRatio")) {
				Float outviewRatio = Float.valueOf(ext.getString("outviewRatio"));
				nativeVideo.setOutviewRatio(outviewRatio);
			}
		}
		
		return nativeVideo;
	}
}
