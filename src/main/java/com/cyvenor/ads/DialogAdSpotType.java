/*
 * Shows ads as a dialog over the whole window, with a translucent background and content sized to
 * a square share of the usable screen. A click outside the content dismisses it with the outside
 * cause.
 */
package com.cyvenor.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import com.cyvenor.common.Logger;

final class DialogAdSpotType extends AdSpotView {
   private static final int BACKGROUND_ALPHA = 200;
   private static final int SCREEN_PERCENT = 95;

   protected DialogAdSpotType(Context context, String spotCode, AdSpotTypeHandler handler, AdSpotListener listener) {
      super(context, spotCode, handler, AdSpotManager.TYPE_DIALOG, listener, null);
   }

   /**
    * The context must be an Activity; any other context fails the cast.
    */
   private int getVisibleFrameTop() {
      Rect frame = new Rect();
      ((Activity)this.getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
      return frame.top;
   }

   @Override
   protected final int getContentWidth() {
      DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
      int frameTop = this.getVisibleFrameTop();
      // Uses the smaller of usable height and width, then scales: at 1080×1920 with a frame top of
      // 63, min(1857, 1080) × 95 / 100 gives 1026.
      int width = Math.min(metrics.heightPixels - frameTop, metrics.widthPixels) * SCREEN_PERCENT / 100;
      // A zero width is logged and still returned.
      if(width == 0) {
         String tag = this.getClass().toString();
         StringBuilder message = new StringBuilder("Error when computing the webview size. parentActivity.getResources().getDisplayMetrics() returned metrics.widthPixels : ");
         message.append(metrics.widthPixels);
         message.append(" and metrics.heightPixels ");
         message.append(metrics.heightPixels);
         Logger.error(tag, message.toString());
      }

      return width;
   }

   @Override
   protected final boolean shouldDismiss() {
      // Also dismisses once the overlay has been added.
      return super.shouldDismiss() || this.overlayAdded;
   }

   @Override
   protected final void onPrepare() {
      this.overlayHeight = LayoutParams.MATCH_PARENT;
      this.overlayWidth = LayoutParams.MATCH_PARENT;
      this.backgroundAlpha = BACKGROUND_ALPHA;
      this.showPending = true;
      this.clickListener = new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            Logger.debug(DialogAdSpotType.this.getClass().toString(), "catch the out of dialog click event");
            DialogAdSpotType.this.dismissForCause(AdSpotListener.DISMISS_OUTSIDE);
         }
      };
   }
}
