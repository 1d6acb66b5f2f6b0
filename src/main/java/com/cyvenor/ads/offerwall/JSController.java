package com.cyvenor.ads.offerwall;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The offerwall pages' "CyvenorJs" object: a page reports installs and closes the wall through it.
 */
public class JSController {
    static final String JS_INTERFACE_NAME = "CyvenorJs";

    private final Activity activity;

    public JSController(Activity activity, WebView webView) {
        this.activity = activity;
    }

    /**
     * Sets the offerwall up for the app's own web view (AdSpot.Offerwall.initializeJs).
     */
    public static void start(Context context, WebView webView, String appKey, int testMode) {
        Factory.initialize(context, null, appKey, testMode);
        webView.getSettings().setJavaScriptEnabled(true);
        // Below API 17 a page's script could reach every public method through the bridge
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(new JSController(context instanceof Activity ? (Activity) context : null, webView),
                    JS_INTERFACE_NAME);
        }
    }

    @JavascriptInterface
    public void runInstallReport() {
        Factory.runInstallReport();
    }

    @JavascriptInterface
    public void finish() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }
}
