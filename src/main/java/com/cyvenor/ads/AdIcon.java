package com.cyvenor.ads;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 
 * <p>This class provides a view to display one AdSpot Icon.</p>
 * 
 * <p>Here is an example of layout that could be used to display one AdSpot icon :</p>
 * 
 * <p>{@code <AdIcon xmlns:android="http://schemas.android.com/apk/res/android"
 *         xmlns:adspot="(AdSpot attribute namespace)"
 *         android:id="@+id/icon" android:layout_width="fill_parent" android:layout_height="fill_parent" 
 *         adspot:code="AdSpot Spot Code" adspot:orientation="horizontal" adspot:count="1" />}
 * </p>
 * 
 * <p>It defines:</p><br />
 * <ul>
 *      <li>Namespace for attributes, where {@code adspot} is the prefix.</li>
 *      <br />
 *      <li>{@code code} : the AdSpot spot code to use for this view</li>
 *      <br />
 *      <li>{@code count} (optional) : the number of icons to display</li>
 *      <br />
 *      <li>{@code orientation} (optional), valid values are:
 *          <ul>
 *              <li>horizontal : an icon is displayed next to another one horizontally.</li>
 *              <li>vertical : an icon is displayed under an other icon.</li>
 *          </ul>
 *      </li>
 * </ul>
 */
public final class AdIcon extends AdView {

	/**
	 * Inflation constructor. Type 1 makes AdView.readOptions read the count and orientation
	 * attributes instead of fitParentWidth.
	 */
	public AdIcon(final Context context, final AttributeSet attrs) {
		super(context, attrs, AdSpotManager.TYPE_TABLE);
	}

	/**
	 * Used by AdSpot.Icon.build(). The type is always 1 and options come from the builder, so
	 * layout attributes play no part.
	 */
	protected AdIcon(final Context context, final AdSpotOptions options, final String spotCode) {
		super(context, options, spotCode, AdSpotManager.TYPE_TABLE);
	}

}
