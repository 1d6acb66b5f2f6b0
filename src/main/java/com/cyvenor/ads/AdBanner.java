package com.cyvenor.ads;

import android.content.Context;
import android.util.AttributeSet;

/**
 * <p>This class provides a view to display one AdSpot Banner.</p>
 * 
 * <p>Here is an example of layout that could be used to display one AdSpot banner :</p>
 * <p>{@code <AdBanner xmlns:android="http://schemas.android.com/apk/res/android" 
 *     xmlns:adspot="(AdSpot attribute namespace)" 
 *     android:id="@+id/banner1" android:layout_width="fill_parent" android:layout_height="fill_parent" 
 *     adspot:fitParentWidth="true" adspot:code="AdSpot Spot Code" adspot:type="normal" />}
 * </p>
 * 
 * <p>It defines :</p><br />
 * <ul>
 *      <li>Namespace for attributes, where {@code adspot} is the prefix.</li>
 *      <br />
 *      <li>{@code fitParentWidth} (optional), valid values are : 
 *          <ul>
 *              <li>{@code true} : will force the view to fill its parent width whatever its size is</li>
 *              <li>{@code false} : view size will be determined by the received ad and of course your layout</li>
 *          </ul>
 *      </li>
 *      <br />
 *      <li>{@code code} : the AdSpot spot code to use for this view</li>
 *      <br />
 *      <li>{@code type} : defines the size of the banner, valid values are <b>normal</b> (320x50), <b>big</b> (320x100) and <b>rectangle</b> (300x250)</li>
 * </ul>
 */

public final class AdBanner extends AdView {

	/**
	 * Inflation constructor. Type 3 is the normal banner; AdView.resolveType swaps it for the size
	 * named by the type attribute ("big" gives 4, "rectangle" gives 5).
	 */
	public AdBanner(final Context context, final AttributeSet attrs) {
		super(context, attrs, AdSpotManager.TYPE_BANNER);
	}

	/**
	 * Used by AdSpot.BannerBase.build(). The type (3, 4 or 5) and options come from the builder
	 * and are used as given, with no attribute lookup.
	 */
	protected AdBanner(final Context context, final AdSpotOptions options, final String spotCode, final int adType) {
		super(context, options, spotCode, adType);
	}

}
