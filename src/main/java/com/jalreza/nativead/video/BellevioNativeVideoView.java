/*
 * A RelativeLayout that, on load, clears its children and then shows either the fallback image the
 * video supplies or a NativeVideoView that plays it. The listener is kept here and handed to the
 * player, including a player created before the listener was set. On API 22 and below the
 * constructor also adds a zero-height SurfaceView through the Activity's UI thread. release, which
 * also runs on detach, removes and frees whichever children exist.
 */
package com.jalreza.nativead.video;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

/**
 * Container that shows either a fallback image or a video player for one BellevioNativeVideo.
 */
public class BellevioNativeVideoView extends RelativeLayout {
	private NativeVideoView nativeVideoView;
	private ImageViewAsync imageView;
	private Context context;
	private BellevioNativeVideoListener listener;
	private SurfaceView sv;

	public BellevioNativeVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
		initView(context);
	}
	
	public BellevioNativeVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		initView(context);
	}
	
	public BellevioNativeVideoView(Context context) {
		super(context);
		
		this.context = context;
		initView(context);
	}
	
	private void initView(final Context context){
		// The cast requires the context to be an Activity on these API levels. The SurfaceView has
		// height 0, so it takes no visible space.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sv = new SurfaceView(context);
					LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
					addView(sv, lp);
				}
			});
		}
	}
	
	private void showAltImage(ImageViewAsync imageViewAsync) {
		imageView = imageViewAsync;
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(imageViewAsync, lp);
	}
	/**
	 * The listener is attached before load so that player events raised during loading can reach
	 * it.
	 */
	private void showVideo(BellevioNativeVideo vmap) {
		nativeVideoView = new NativeVideoView(context);
		nativeVideoView.setBellevioNativeVideoListener(listener);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(nativeVideoView, lp);
		nativeVideoView.load(vmap);
	}
	/**
	 * Clearing first keeps repeated loads from stacking views. A null video only reports
	 * VIDEO_NOT_SPECIFIED, or does nothing if no listener is set.
	 */
	public void load(BellevioNativeVideo vmap) {
		removeAllViews();

		if(vmap == null) {
			if(listener != null) {
				listener.onFailed(ErrorCode.VIDEO_NOT_SPECIFIED);
			}
			return;
		}
		
		ImageViewAsync img = vmap.createImageView(context);
		// A non-null image from createImageView takes priority, and the player is created only
		// when there is no image.
		if(img == null) {
			showVideo(vmap);
		}
		else {
			showAltImage(img);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		this.release();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Frees the image and player and removes the surface view, then drops any remaining children
	 * without requesting a layout pass.
	 */
	public void release() {
		if(imageView != null) {
			removeView(imageView);
			imageView.release();
		}
		if(nativeVideoView != null) {
			removeView(nativeVideoView);
			nativeVideoView.release();
		}
		if(sv != null) {
			removeView(sv);
		}
		this.removeAllViewsInLayout();
	}

	/**
	 * Forwards the listener to a player that already exists; a player created later gets it in
	 * showVideo.
	 */
	public void setBellevioNativeVideoListener(BellevioNativeVideoListener listener) {
		this.listener = listener;
		if(nativeVideoView != null) {
			nativeVideoView.setBellevioNativeVideoListener(this.listener);
		}
	}
}
