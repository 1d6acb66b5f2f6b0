/*
 * Shows ads as an overlay strip of icons, each 57 dp, laid out in one row or one column by the
 * options' orientation. The HTML table size placeholder becomes the ad count times 57 px.
 */
package com.cyvenor.ads;

import android.content.Context;
import android.widget.LinearLayout;

import com.cyvenor.common.Utils;

import java.util.List;

final class TableAdSpotType extends AdSpotView {
   private static final int ICON_SIZE_DP = 57;
   private static final String TABLE_SIZE_PLACEHOLDER = "{table_size}";

   protected TableAdSpotType(Context context, String spotCode, AdSpotTypeHandler handler, AdSpotOptions options, boolean ignoreActivityState) {
      super(context, spotCode, handler, AdSpotManager.TYPE_TABLE, null, options);
      this.ignoreActivityState = ignoreActivityState;
   }

   @Override
   protected String buildHtml(String html, List<Ad> ads) {
      html = super.buildHtml(html, ads);
      // With four ads the placeholder becomes "228px".
      return html.replace(TABLE_SIZE_PLACEHOLDER, String.valueOf(ads.size() * ICON_SIZE_DP) + "px");
   }

   @Override
   protected final int getSlotCount() {
      return this.options.getIconCount();
   }

   @Override
   protected final void onPrepare() {
      this.overlay = true;
      if(this.options != null) {
         this.gravity = this.options.getIconPosition();
         int orientation = this.options.getIconOrientation();
         int columns = 1;
         int rows;
         // Vertical gives icon-count rows in one column, horizontal one row of icon-count columns;
         // any other value gives one icon cell. If dpToPixels returns 114, four vertical icons
         // measure 456 by 114.
         if(orientation == LinearLayout.VERTICAL) {
            rows = this.options.getIconCount();
         } else {
            rows = 1;
         }

         if(this.options.getIconOrientation() == LinearLayout.HORIZONTAL) {
            columns = this.options.getIconCount();
         }

         this.overlayHeight = Utils.dpToPixels(this.getContext(), ICON_SIZE_DP) * rows;
         this.overlayWidth = Utils.dpToPixels(this.getContext(), ICON_SIZE_DP) * columns;
         this.contentWidth = this.overlayWidth;
      }

   }
}
