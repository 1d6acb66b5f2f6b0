/*
 * A fixed-size WebView banner. Its page URL is built once from the manifest server URL, the media
 * and the spot. A self-rescheduling runnable loads that URL on attach and then every
 * refreshInterval seconds until detach. JavaScript is enabled, and a plain WebViewClient keeps
 * navigation inside the view.
 */
package com.jalreza.webview;

import android.app.Activity;
import android.util.TypedValue;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalreza.interstitial.BellevioVideoAds;

/**
 * Shows the spot's banner page from the SDK's server at the given size in dp, reloaded every
 * refreshInterval seconds while attached to a window.
 */
public class BellevioMraidView extends WebView {
    public static class AdSize {
        private final int width;
        private final int height;

        public AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final AdSize size;
    private final long refreshInterval;
    private final String url;
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // Reloads, then reposts itself: an interval of 30 gives a reload every 30000 ms.
            loadUrl(url);
            postDelayed(this, refreshInterval * 1000L);
        }
    };

    public BellevioMraidView(Activity activity, String media, int spot, AdSize size, long refreshInterval) {
        super(activity);
        this.size = size;
        this.refreshInterval = refreshInterval;
        String server = BellevioVideoAds.getServerUrl(activity);
        // Without a server URL, the page URL is the bare path.
        this.url = (server != null ? server : "") + "/bellevio/banner/" + media + "/" + spot + ".html";
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removed first, so a reattach never runs two refresh chains at once.
        removeCallbacks(refresh);
        post(refresh);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and takes the dp size converted to pixels, truncated: 50 dp
        // at density 1.5 gives 75 px.
        setMeasuredDimension(dp(size.width), dp(size.height));
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
