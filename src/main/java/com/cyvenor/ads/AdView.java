/*
 * Base view for ads placed by XML layout or created in code. The XML constructor reads the spot
 * code, banner size name and options from attributes in BASE_NAMESPACE. Both constructors then
 * start a background thread that asks the AdSpot loader for an AdSpotView and posts it to the UI
 * thread, adding it centred in this layout. In the layout editor, nothing loads and a black
 * background is shown instead.
 */
package com.cyvenor.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvenor.common.Logger;

import java.util.HashMap;
import java.util.Map;

abstract class AdView extends RelativeLayout {

	protected static final String BASE_NAMESPACE = "http://www.cyvenor.com/sdk/android/com.cyvenor.ads";
	private static final String CODE_ATTR = "code";
	private static final String COUNT_ATTR = "count";
	private static final String ORIENTATION_ATTR = "orientation";
	private static final String FIT_PARENT_WIDTH_ATTR = "fitParentWidth";
	private static final String TYPE_ATTR = "type";
	/**
	 * Maps the layout's type attribute names to banner type constants. resolveType consults it
	 * only for views built as plain banners.
	 */
	private static final Map<String, Integer> TYPE_SIZES = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;
		{
			put("normal", AdSpotManager.TYPE_BANNER); // 320x50
			put("big", AdSpotManager.TYPE_BIG_BANNER); // 320x100
			put("rectangle", AdSpotManager.TYPE_RECTANGLE_BANNER); // 300x250
		}
	};
	private final String spotCode;
	private final int adType;
	private final AdSpotOptions options;
	private AdSpotView adSpotView;
	
	public AdView(final Context context, final AttributeSet attrs, final int adType) {
		super(context, attrs);
		spotCode = readSpotCode(attrs);
		this.adType = resolveType(adType, attrs);
		// Receives the constructor's adType, not the resolved one. All three banner types share
		// the same branch in readOptions, so fitParentWidth is read either way.
		options = readOptions(adType, attrs);
		if(!isInEditMode()) {
			loadAd();
		}
		else
			setBackgroundColor(Color.BLACK);
	}
	
	/**
	 * Always loads, with no edit-mode check, and uses the caller's options object as given.
	 */
	public AdView(final Context context, final AdSpotOptions options, final String spotCode, final int adType) {
		super(context);
		this.spotCode = spotCode;
		this.adType = adType;
		this.options = options;
		loadAd();
	}

	/**
	 * Only a view built as TYPE_BANNER can be upgraded by the type attribute, so icons ignore it.
	 * Example: type="big" yields TYPE_BIG_BANNER, and an absent attribute keeps the given type.
	 */
	private int resolveType(final int adType, final AttributeSet attrs) {
		if(attrs != null) {
			String type = attrs.getAttributeValue(BASE_NAMESPACE, TYPE_ATTR);
			if(type != null)
				switch (adType) {
				case AdSpotManager.TYPE_BANNER:
					// An unknown name keeps the normal banner.
					return TYPE_SIZES.containsKey(type) ? TYPE_SIZES.get(type) : adType;
				}
		}
		return adType;
	}
	
	private String readSpotCode(final AttributeSet attrs) {
		// A null attribute set gives an empty code, and a missing attribute gives null. loadAd
		// rejects both with a warning.
		return attrs != null ? attrs.getAttributeValue(BASE_NAMESPACE, CODE_ATTR) : "";
	}

	/**
	 * The view is created on a new thread while holding this view's lock, and only the addView
	 * step is posted back to the UI thread. If AdSpot is not initialized by then, loading stops
	 * with a warning and is not retried.
	 */
	private void loadAd() {
		if (spotCode != null && spotCode.length() != 0) {
			new Thread() {
				@Override
				public void run() {
					synchronized (AdView.this) {
						if (AdSpot.getAdLoader() == null) {
							Logger.warn("Cyvenor.initialize() should be called before to inflate.");
							return;
						}
						adSpotView = AdSpot.getAdLoader().createAdSpot(getContext(), spotCode, adType, null, options, false);
						if(adSpotView != null) {
							post(new Runnable() {
								@Override
								public void run() {
									// The parent check keeps the same AdSpotView from being added
									// twice.
									if (adSpotView != null && adSpotView.getParent() == null) {
										final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
										params.addRule(CENTER_IN_PARENT);
										addView(adSpotView, params);
									}
								}
							});
						}
					}
				}
			}.start();
		} else {
			Logger.warn("Spot Code is empty so nothing can be displayed");
		}
	}
	
	/**
	 * A missing attribute set returns default options. An unparsable count is logged and left at
	 * its default, and an orientation matching neither constant is ignored.
	 */
	private AdSpotOptions readOptions(final int adType, final AttributeSet attrs) {
		final AdSpotOptions options = new AdSpotOptions();
		if (attrs == null) {
			return options;
		}
		switch (adType) {
			case AdSpotManager.TYPE_TABLE:
				String count = attrs.getAttributeValue(BASE_NAMESPACE, COUNT_ATTR);
				if(count != null && count.length() > 0)
					try {
						options.setIconCount(Integer.parseInt(count));
					} catch (NumberFormatException e) {
						Logger.debug(getClass().toString(), "Failed to decode count for icon "+count, e);
					}
				String orientation = attrs.getAttributeValue(BASE_NAMESPACE, ORIENTATION_ATTR);
				if(orientation != null) {
					if(orientation.equals(AdSpotOptions.HORIZONTAL_VALUE))
						options.setIconOrientation(LinearLayout.HORIZONTAL);
					else if(orientation.equals(AdSpotOptions.VERTICAL_VALUE))
						options.setIconOrientation(LinearLayout.VERTICAL);
				}
				break;
			case AdSpotManager.TYPE_BANNER:
			case AdSpotManager.TYPE_BIG_BANNER:
			case AdSpotManager.TYPE_RECTANGLE_BANNER:
				String fitWidth = attrs.getAttributeValue(BASE_NAMESPACE, FIT_PARENT_WIDTH_ATTR);
				if(fitWidth != null)
					options.setBannerFitScreenWidth(Boolean.parseBoolean(fitWidth));
				break;
		}
		return options;
	}

}
