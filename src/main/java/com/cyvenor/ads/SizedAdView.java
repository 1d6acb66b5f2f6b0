/*
 * A fixed-size banner view that, during preparation, turns its type into a dp size from two
 * parallel tables and sets the content and overlay dimensions, with optional full width.
 */
package com.cyvenor.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.cyvenor.common.Utils;

final class SizedAdView extends AdSpotView {

	/**
	 * Index i of WIDTHS and HEIGHTS gives one size together, for example index 2 is 300 by 250 dp.
	 */
	private static final int[] WIDTHS = new int[] {320, 320, 300};
	private static final int[] HEIGHTS = new int[] {50, 100, 250};
	
	protected SizedAdView(final Context context, final String code, final AdSpotTypeHandler handler, final AdSpotOptions options, final boolean ignoreActivityState, final int spotId) {
		super(context, code, handler, spotId, null, options);
		this.ignoreActivityState = ignoreActivityState;
	}
	
	// Banner types 3, 4 and 5 map to indexes 0, 1 and 2 of the size tables
	private int sizeIndex() {
		// spotId must be one of the three banner types, otherwise the table lookup throws
		// ArrayIndexOutOfBoundsException.
		return spotId - AdSpotManager.TYPE_BANNER;
	}

	/**
	 * Overlay mode is always on, but sizes and gravity are set only when options exist. Height
	 * always comes from the table. With fit width, both widths become MATCH_PARENT, and otherwise
	 * a spotId equal to TYPE_BANNER gets 320 dp converted to pixels.
	 */
	@Override
	protected void onPrepare() {
		overlay = true;
		if(options != null) {
			gravity = options.getBannerPosition();
			contentHeight = Utils.dpToPixels(getContext(), HEIGHTS[sizeIndex()]);
			overlayHeight = Utils.dpToPixels(getContext(), HEIGHTS[sizeIndex()]);
			if(options.getBannerFitScreenWidth()) {
				contentWidth = ViewGroup.LayoutParams.MATCH_PARENT;
				overlayWidth = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			else {
				contentWidth = Utils.dpToPixels(getContext(), WIDTHS[sizeIndex()]);
				overlayWidth = Utils.dpToPixels(getContext(), WIDTHS[sizeIndex()]);				
			}
		}
	}

}
