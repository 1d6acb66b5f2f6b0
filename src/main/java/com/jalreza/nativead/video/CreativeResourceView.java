/*
 * Displays one Icon either as a WebView that renders the icon's HTML or as an ImageViewAsync
 * loading its image source, filling the container. The container starts GONE, so the caller must
 * make it visible. Touches on the WebView are turned into clicks on this container, so a click
 * listener set on the container handles taps on both kinds of icon. release, also called on
 * detach, tears down whichever child was created.
 */
package com.jalreza.nativead.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

class CreativeResourceView extends RelativeLayout
{
	private ImageViewAsync imageView;
	private WebView webView;

	public CreativeResourceView(Context context)
	{
		super(context);
	}

	@SuppressLint("ClickableViewAccessibility")
	public CreativeResourceView(Context context, Icon icon)
	{
		super(context);
		
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		final View view; 
		// Only the exact type "html" takes the WebView path; any other type is treated as an
		// image.
		if(icon.getType().equals("html") == true)
		{
			webView = new WebView(context);
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setSupportMultipleWindows(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.setHorizontalFadingEdgeEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);

			String html = icon.getHtml();
			// The HTML is loaded from a string with a null base URL rather than fetched from a
			// URL.
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			
			// For working callOnClick at javascript.
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {				
					// callOnClick exists only from API 15, so older devices get no click from the
					// web icon.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							CreativeResourceView.super.callOnClick();
						}
					}
					return true;
				}
			});
			view = webView;
		}
		else
		{
			imageView = new ImageViewAsync(context, icon.getImgSrc());
			view = imageView;
		}
		
        // Index 0 puts the icon beneath any children the caller adds later.
        this.addView(view, 0, lp);
        setVisibility(View.GONE);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		release();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		super.onLayout(changed, l , t , r , b);
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
	
	/**
	 * The web clients are cleared before destroy so that no callbacks reach them during teardown.
	 */
	public void release()
	{
        if (webView != null)
        {
            removeView(webView);
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.removeAllViews();
            webView.destroy();
        }
        if (imageView != null)
        {
            removeView(imageView);
            imageView.release();
        }
	} 
}
