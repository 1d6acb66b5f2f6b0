package com.cyvenor.ads;

/**
 * <p>This interface defines some callbacks that will be notified by the SDK in case of specific
 * events.</p>
 * 
 * <p>This interface is used with Interstitial, in order to notify the integration app if the
 * Interstitial is well loaded and displayed.</p>
 */
public interface AdSpotListener {

    /**
     * <p>This constant is used when Interstitial is closed by using the back button of the
     * device.</p>
     * 
     */
    public int DISMISS_BACK_BUTTON = 0;

    /**
     * <p>This constant is used when Interstitial is closed by using its own close button.</p>
     * 
     */
    public int DISMISS_CLOSE_BUTTON = 1;

    /**
     * <p>This constant is used when Interstitial is closed after having opened the app store with a
     * link.</p>
     * 
     */
    public int DISMISS_DOWNLOAD = 3;

    /**
     * <p>This constant is used when Interstitial is closed with the dismiss() method call.</p>
     * 
     */
    public int DISMISS_METHOD_CALL = 4;

    /**
     * <p>This constant is used when Interstitial is closed after having opened a URL.</p>
     * 
     */
    public int DISMISS_OPEN_URL = 5;

    /**
     * <p>This constant is used when Interstitial is closed after a click outside the ad.</p>
     * 
     */
    public int DISMISS_OUTSIDE = 2;

    /**
     * <p>This constant is used when Interstitial cannot be displayed because of a GUI error.</p>
     * 
     */
    public int SHOW_ERROR_GUI = 1;

    /**
     * <p>This constant is used when Interstitial cannot be displayed because no application is
     * available.</p>
     * 
     */
    public int SHOW_ERROR_NO_APPLICATION = 0;

    /**
     * <p>This constant is used when Interstitial cannot be displayed because no qualified
     * application is available.</p>
     * 
     */
    public int SHOW_NOTICE_NO_QUALIFIED_APP = 2;
    
    /**
     * <p>This constant is used when Interstitial cannot be displayed and the load() method has not finished its
     * job.</p>
     * 
     */
    public int SHOW_NOTICE_NOT_LOADED = 3;

    /**
     * <p>This method is called after the Interstitial view has been closed.</p>
     * 
     */
    public void onDismiss(int cause);

    /**
     * <p>This method is called when the Interstitial is effectively displayed.</p>
     * 
     */
    public void onShow();

    /**
     * <p>This method is called when show(Activity) method has been called but the ad could not
     * be displayed.</p>
     * 
     * @param errorCode Error code which can be one of : {@link #SHOW_ERROR_GUI},
     *            {@link #SHOW_ERROR_NO_APPLICATION}, {@link #SHOW_NOTICE_NO_QUALIFIED_APP} or
     *            {@link #SHOW_NOTICE_NOT_LOADED}.
     * 
     */
    public void onShowNotPossible(int errorCode);
}
