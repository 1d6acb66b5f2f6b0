package testing;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric draws no web page: this shadow keeps the picture listener that a page's first
 * drawing would call, so a test can render the page as a device does.
 */
@Implements(WebView.class)
public class RenderingShadowWebView extends ShadowWebView {
    @RealObject
    private WebView webView;
    private WebView.PictureListener pictureListener;

    @Implementation
    @SuppressWarnings("deprecation")
    protected void setPictureListener(WebView.PictureListener listener) {
        pictureListener = listener;
    }

    /** Draws the page once; true when someone listened. */
    public boolean render() {
        if (pictureListener == null) {
            return false;
        }
        pictureListener.onNewPicture(webView, null);
        return true;
    }
}
