/*
 * Holds the layout settings for ad spot views: how many icons there are, where they sit and which
 * way they line up, where the banner goes and whether it stretches to the screen width. The
 * position and orientation setters accept only listed values. Any other value is logged as an
 * error and the previous value stays. The count and fit-to-width setters store whatever they are
 * given. The string constants hold option key names and the two orientation words, and nothing in
 * this class reads them.
 */
package com.cyvenor.ads;

import android.view.Gravity;
import android.widget.LinearLayout;

import com.cyvenor.common.Logger;

final class AdSpotOptions {

	/**
	 * Defaults to the top-right corner, and setIconPosition keeps it at a single edge or a
	 * two-edge corner.
	 */
	private int iconPosition = Gravity.TOP | Gravity.RIGHT;

	/**
	 * There is no range check, so setIconCount stores zero or negative counts unchanged.
	 */
	private int iconCount = 1;

	private int iconOrientation = LinearLayout.HORIZONTAL;

	/**
	 * setBannerPosition only ever replaces this with Gravity.TOP or Gravity.BOTTOM.
	 */
	private int bannerPosition = Gravity.BOTTOM;

	private boolean bannerFitScreenWidth = false;

	/**
	 * Option key for the number of icons.
	 */
	protected static final String ICON_COUNT_KEY = "iconCount";

	/**
	 * Option key for the icon position.
	 */
	protected static final String ICON_POSITION_KEY = "iconPosition";

	/**
	 * Option key for the icon orientation.
	 */
	protected static final String ICON_ORIENTATION_KEY = "iconOrientation";

	/**
	 * Option key for the banner position.
	 */
	protected static final String BANNER_POSITION_KEY = "bannerPosition";

	/**
	 * Option key for expanding the banner.
	 */
	protected static final String BANNER_FIT_SCREEN_WIDTH_KEY = "bannerFitScreenWidth";

	/**
	 * The horizontal orientation.
	 */
	protected static final String HORIZONTAL_VALUE = "horizontal";

	/**
	 * The vertical orientation.
	 */
	protected static final String VERTICAL_VALUE = "vertical";

	protected int getIconCount() {
		return iconCount;
	}

	protected void setIconCount(final int count) {
		this.iconCount = count;
	}

	protected void setBannerFitScreenWidth(boolean bannerFitScreenWidth) {
		this.bannerFitScreenWidth = bannerFitScreenWidth;
	}

	protected int getIconPosition() {
		return iconPosition;
	}

	/**
	 * Exactly eight values pass: the four single edges and the four two-edge corners. Values such
	 * as TOP|BOTTOM or Gravity.CENTER fail every equality check, so they are logged and the
	 * current position is kept.
	 */
	protected void setIconPosition(final int position) {
		if (position == Gravity.TOP ||
				position == Gravity.BOTTOM ||
				position == Gravity.LEFT ||
				position == Gravity.RIGHT ||
				position == (Gravity.TOP | Gravity.LEFT) ||
				position == (Gravity.TOP | Gravity.RIGHT) ||
				position == (Gravity.BOTTOM | Gravity.LEFT) ||
				position == (Gravity.BOTTOM | Gravity.RIGHT)) {
			this.iconPosition = position;
		} else {
			Logger.e("You should set a position value as a combination of Gravity.TOP, Gravity.BOTTOM, Gravity.LEFT or Gravity.RIGHT constants");
		}
	}

	protected int getIconOrientation() {
		return iconOrientation;
	}

	/**
	 * A rejected value is logged, and the current orientation (HORIZONTAL unless set earlier) is
	 * kept.
	 */
	protected void setIconOrientation(final int orientation) {
		if (orientation == LinearLayout.HORIZONTAL || orientation == LinearLayout.VERTICAL) {
			this.iconOrientation = orientation;
		} else {
			Logger.e("This orientation is not available for Icon. Please use one of LinearLayout.HORIZONTAL and LinearLayout.VERTICAL. Will use default value.");
		}
	}

	protected int getBannerPosition() {
		return bannerPosition;
	}

	/**
	 * Any other value, LEFT or CENTER included, is logged and ignored.
	 */
	protected void setBannerPosition(final int position) {
		if (position == Gravity.TOP || position == Gravity.BOTTOM) {
			this.bannerPosition = position;
		} else {
			Logger.e("You should set Gravity.TOP or Gravity.BOTTOM");
		}
	}

	protected boolean getBannerFitScreenWidth() {
		return bannerFitScreenWidth;
	}

}
