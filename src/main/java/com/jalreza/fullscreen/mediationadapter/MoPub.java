/*
 * Fetches one MoPub native ad and shows it in a fullscreen vertical layout built in code: a top
 * image, a title, a description and a call-to-action button. fetch validates the parameters,
 * starts the ad request (right away if the SDK is initialized, otherwise after initialization and
 * any consent dialog), then builds the views hidden. The network listener fills the views when the
 * ad arrives. A worker thread downloads the image through getBytesByUrl, and the UI thread then
 * sets the image and a blurred or dark background before reporting success. destroy releases the
 * loaded ad and the request.
 */
package com.jalreza.fullscreen.mediationadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalreza.common.Base64;
import com.jalreza.common.Log;
import com.jalreza.common.ResizeTextView;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * fetch must run before getAdView returns a view, and destroy releases what fetch and the listener
 * created.
 */
public class MoPub extends AdapterBase {
  public LinearLayout layout;
  public TextView title;
  public TextView description;
  public Button clickButton;

  public MoPubNative moPubNative;
  public StaticNativeAd staticNativeAd;
  public View sv;
  public ImageView topImage;
  public Activity activity;
  public String adUnitId;
  /**
   * Static, so every instance shares it; it is assigned only in the SDK initialization callback.
   */
  public static PersonalInfoManager mPersonalInfoManager;
  
  /**
   * Parsed from the adsizeH and adsizeW parameters in fetch, where anything below 270 wide or 430
   * high is rejected.
   */
  public int adsizeH = 0;
  public int adsizeW = 0;
  
  /**
   * In seconds; getBytesByUrl multiplies it by 1000 because URLConnection timeouts take
   * milliseconds.
   */
  public static final int IMAGETIMEOUT = 60; // second
  
  
  // Our parameterized constructor.
  public MoPub(Map<String,String> parameter){
	  super(parameter);
  }
  
  
  @Override
  public void fetch(Activity current){
	  String errorString = "Please check the document for MoPub";
	  Log.d("Start Mediation Adapter For MoPub Fullscreen.");
	  
	  this.adUnitId = getParameters().get("adUnitId");
	  if (this.adUnitId == null ||
	      this.adUnitId.equals("")) {
	    this.onFailed();
	    return;
	  }
	  
	  try {
	    // Probes for a class from the MoPub SDK; if it is absent, the ClassNotFoundException skips
	    // everything below and ends at the generic failure log.
	    Class.forName("com.mopub.volley.NetworkResponse");
	    
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
	      Log.d("MoPub supports Android 4.1 or higher");
	      this.onFailed();
	      return;
	    }
	    
	    this.adUnitId = getParameters().get("adUnitId");
	    if (this.adUnitId == null ||
	        this.adUnitId.equals("")) {
	      this.onFailed();
	      return;
	    }
	    
	    // A missing or non-numeric size makes parseInt throw NumberFormatException, which the
	    // generic Exception handler turns into onFailed.
	    adsizeH = Integer.parseInt(getParameters().get("adsizeH"));
	    adsizeW = Integer.parseInt(getParameters().get("adsizeW"));
	    
	    // For example, 320x480 passes, while 260x480 or 320x400 fails.
	    if (adsizeW < 270 ||
	        adsizeH < 430) {
	    	Log.d("It is too small screen size");
	    	this.onFailed();
	    	return;
	    }
	    
	    // Kept so the initialization callback and the image thread can reach the activity after
	    // fetch returns.
	    this.activity = current;
	    
	    if (com.mopub.common.MoPub.isSdkInitialized() ) {
	      this.moPubNative = new MoPubNative(current, this.adUnitId, moPubNativeNetworkListener);
	    
		  // The renderer is registered before makeRequest; its binder gets layout id 0 because
		  // onNativeLoad copies the ad fields into views built by hand.
		  ViewBinder viewBinder = new ViewBinder.Builder(0).build();
		  MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
		  this.moPubNative.registerAdRenderer(adRenderer);
		  this.moPubNative.makeRequest();
	    } else {
	      // The SDK is initialized with the same ad unit id that the request uses.
	      SdkConfiguration.Builder configBuilder = new SdkConfiguration.Builder(this.adUnitId);
		  SdkConfiguration sdkConfiguration = configBuilder.build();
		  final MoPub me = this;
		  com.mopub.common.MoPub.initializeSdk(current, sdkConfiguration, new SdkInitializationListener () {
		    @Override
			public void onInitializationFinished() {
			  Log.i("MoPub SDK initialized.");
		      mPersonalInfoManager = com.mopub.common.MoPub.getPersonalInformationManager();
			  try {
			    // The dialog is loaded only when a manager exists, GDPR applies and the SDK says
			    // the dialog should be shown; otherwise the request below starts at once.
			    if (mPersonalInfoManager != null && mPersonalInfoManager.gdprApplies()
					&& mPersonalInfoManager.shouldShowConsentDialog()) {
			      mPersonalInfoManager.loadConsentDialog(new ConsentDialogListener() {
					@Override
					public void onConsentDialogLoaded() {
					  if (mPersonalInfoManager != null) {
				        mPersonalInfoManager.showConsentDialog();
					  }
			        }
				    @Override
				    public void onConsentDialogLoadFailed(@NonNull MoPubErrorCode errorCode) {
				      MoPubLog.i("Consent dialog failed to load.");
				      // The fetch has failed, so the ad request made meanwhile is called off
				      if (me.moPubNative != null) {
				        me.moPubNative.destroy();
				      }
				      me.onFailed();
				      return;
				    }
				  });
				}
			  } catch (Throwable e) {
			    Log.e(e);
			    me.onFailed();
			    return;
			  }
			  
			  // Reached whether or not the consent dialog has loaded or been shown; a thrown error
			  // stops the request, and a dialog that fails to load calls it off.
			  me.moPubNative = new MoPubNative(me.activity, me.adUnitId, moPubNativeNetworkListener);
			    
			  ViewBinder viewBinder = new ViewBinder.Builder(0).build();
			  MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
			  me.moPubNative.registerAdRenderer(adRenderer);
			  me.moPubNative.makeRequest();
			}
		  });
	    }
	    
	    // onNativeLoad writes into these views, so they are built during fetch before any load
	    // result is handled.
	    layout = new LinearLayout(current);
  	LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
  	layoutParam.gravity = Gravity.CENTER_HORIZONTAL;
  	layout.setLayoutParams(layoutParam);
  	layout.setOrientation(LinearLayout.VERTICAL);
  	// The children's weights are 3, 2.5, 2.5 and 2, adding up to this sum of 10; on a 1000 px tall
  	// layout they get 300, 250, 250 and 200 px.
  	layout.setWeightSum(10.0f);
  	layout.setBackgroundColor(Color.DKGRAY);
  	
  	
  	LinearLayout imageLayout = new LinearLayout(current);
  	// A height of 0 with a weight lets the parent share out its height by weight instead of by
  	// content.
  	LinearLayout.LayoutParams imageparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
  	imageparam.weight = 3;
  	imageLayout.setLayoutParams(imageparam);
  	
  	
  	topImage = new ImageView(current); 
  	topImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
  	// FIT_XY stretches the ad image to fill its slot, ignoring its aspect ratio.
  	topImage.setScaleType(ImageView.ScaleType.FIT_XY);
  	imageLayout.addView(topImage);
  	layout.addView(imageLayout);
  	
  	// title
  	LinearLayout titleLayout = new LinearLayout(current);
  	LinearLayout.LayoutParams paramTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
  	// The params object is changed after it is set; the view keeps the same object, so the gravity
  	// and weight still apply at layout.
  	titleLayout.setLayoutParams(paramTitle);
  	paramTitle.gravity = Gravity.CENTER_HORIZONTAL;
  	paramTitle.weight = 2.5f;
  	titleLayout.setPadding(60, 60, 60, 0);
  	title = new ResizeTextView(current);
  	title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
  	title.setTextSize(28);
  	title.setGravity(Gravity.CENTER);
  	title.setTextColor(Color.WHITE);
  	// An alpha of 0 makes these backgrounds fully transparent, so the layout's color shows
  	// through.
  	titleLayout.setBackgroundColor(Color.argb(0, 255, 0, 0));
  	title.setBackgroundColor(Color.argb(0, 255, 0, 0));
  	// Lets long text scroll inside its fixed share of the height.
  	title.setMovementMethod(ScrollingMovementMethod.getInstance());
  	titleLayout.addView(title);
  	layout.addView(titleLayout);
  	
  	//discription
  	LinearLayout discLayout = new LinearLayout(current);
  	LinearLayout.LayoutParams paramdisc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
  	discLayout.setLayoutParams(paramdisc);
  	paramdisc.gravity = Gravity.CENTER_HORIZONTAL;
  	paramdisc.weight = 2.5f;
  	discLayout.setPadding(40, 40, 40, 0);
  	description = new ResizeTextView(current);
  	description.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
  	description.setTextSize(18);
  	description.setTextColor(Color.WHITE);
  	description.setGravity(Gravity.CENTER);
  	discLayout.addView(description);
  	description.setMovementMethod(ScrollingMovementMethod.getInstance());
  	layout.addView(discLayout);
  	
  	// button
  	LinearLayout clickButtonLayout = new LinearLayout(current);
  	LinearLayout.LayoutParams paramButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
  	clickButtonLayout.setLayoutParams(paramButton);
  	paramButton.gravity = Gravity.CENTER_HORIZONTAL;
  	paramButton.weight = 2;
  	clickButtonLayout.setGravity(Gravity.CENTER);
  	
  	clickButton = new Button(current);
  	clickButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  	clickButton.setTextSize(18);
  	clickButton.setGravity(Gravity.CENTER);
  	clickButtonLayout.addView(clickButton);
  	layout.addView(clickButtonLayout);
  	// Stays hidden until onNativeLoad has set the call-to-action text and the click handler.
  	clickButton.setVisibility(View.INVISIBLE);
	    
	    // The whole layout stays invisible until an ad has loaded.
	    layout.setVisibility(View.INVISIBLE);
	    return;
	    
	  } catch (NoClassDefFoundError e) {
		  // Only the log message changes; control falls through to the failure at the end.
		  errorString = "NoClassDefFoundError for MoPub";
	  } catch (ClassNotFoundException e) {
		  // nop
	  } catch (Exception e) {
	    // Covers runtime failures such as an unparsable size; it fails at once, without the final
	    // error log.
	    Log.d(e.toString());
	    this.onFailed();
	    return;
	  }
	  // Reached after a missing class, whether reported as ClassNotFoundException or
	  // NoClassDefFoundError.
	  Log.e(errorString);
	  this.onFailed();
	  return;
  }
  
  @Override
  public ViewGroup getAdView(){
	  // Null if fetch returned before building the layout.
	  return layout;
  }
  
  @Override
  public void destroy() {
    // staticNativeAd is set only after a load; the request is let go of in any case.
    if (this.staticNativeAd != null) {
      this.staticNativeAd.destroy();
	}
    if (this.moPubNative != null) {
      this.moPubNative.destroy();
    }
  }
  
  // ADAPTER SPECIFIC ---------------------------------------------- //
  public MoPubNative.MoPubNativeNetworkListener moPubNativeNetworkListener = new MoPubNative.MoPubNativeNetworkListener() {
    // Makes the layout visible, binds title, text and button, starts the image download and
    // records the impression; a missing title or text fails the fetch instead.
    @Override
	public void onNativeLoad(NativeAd nativeAd) {
      if (MoPub.this.activity == null) {
        MoPub.this.onFailed();
        return;
      }
      // Title, text, call to action and image URLs are all read from the StaticNativeAd form of
      // the loaded ad.
      MoPub.this.staticNativeAd = (StaticNativeAd)nativeAd.getBaseNativeAd();
      MoPub.this.layout.setVisibility(View.VISIBLE);

      // The title is checked first and then the text; null or empty in either fails the fetch and
      // skips the binding and the image download.
      if (MoPub.this.staticNativeAd.getTitle() == null ||
    		  MoPub.this.staticNativeAd.getTitle().equals("")) {
        MoPub.this.onFailed();
      } else if (MoPub.this.staticNativeAd.getText() == null ||
    		  MoPub.this.staticNativeAd.getText().equals("")) {
        MoPub.this.onFailed();
      } else {
    	  MoPub.this.title.setText(MoPub.this.staticNativeAd.getTitle());
    	  MoPub.this.description.setText(MoPub.this.staticNativeAd.getText());
    	  String callTo = MoPub.this.staticNativeAd.getCallToAction();
    	  if (callTo == null || callTo.equals("")) {
    		  // A missing call to action falls back to the label "TAP" so the button always has
    		  // text.
    		  callTo = "TAP";
    	  }
    	  MoPub.this.clickButton.setText(callTo);
    	  MoPub.this.clickButton.setVisibility(View.VISIBLE);
    	  MoPub.this.clickButton.setOnClickListener(new View.OnClickListener() {
    	    @Override
			public void onClick(View v) {
    	    	// The SDK handles the click first, and then the adapter reports it through
    	    	// onClicked.
    	    	MoPub.this.staticNativeAd.handleClick(null);
    	    	MoPub.this.onClicked();
    	    }
    	  });
          
          // Make thread for setting image
          try {
            // The download runs off the UI thread because Android forbids network I/O there.
            // Success is reported once the image is set, so a fetch ends in onReceived or
            // onFailed, not both.
            Thread imgThread = new Thread(new Runnable() {
              @Override
              public void run() {
            	// Checked again on the worker thread because the image steps below need the
            	// activity to get back to the UI thread.
            	if (activity == null) {
            	  MoPub.this.onFailed();
                  return;
                }
                	
                // The main image is used unless its URL is null or empty; then the icon URL is
                // used.
                byte[] byteArray = MoPub.getBytesByUrl((MoPub.this.staticNativeAd.getMainImageUrl() == null ||
    	        		MoPub.this.staticNativeAd.getMainImageUrl().equals("")) ?
                		MoPub.this.staticNativeAd.getIconImageUrl() : 
                		MoPub.this.staticNativeAd.getMainImageUrl());
                if (byteArray == null) {
                  MoPub.this.onFailed();
                  return;
                }
                // Decoded on the worker thread so the UI thread only has to set the bitmap.
                final Bitmap topImageToSet = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                    
                try {
                  MoPub.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                      // Set image in main thread
                      topImage.setImageBitmap(topImageToSet);
            	      
            	      // Below API 17 no blur is tried, and the background stays dark gray.
            	      if (!IS_BLUR_SUPPORTED ) {
                        layout.setBackgroundColor(Color.DKGRAY);
                      } else {
                        layout.setBackgroundColor(Color.argb(0, 255, 0, 0));
                        // The blur source is the layout's grandparent; if the layout is not yet
                        // attached that deep, dark gray is used instead.
                        View viewLayout = (View)layout.getParent();
                        if (viewLayout == null) {
                          layout.setBackgroundColor(Color.DKGRAY);
                        } else {
                    	  View activityLayout = (View)viewLayout.getParent();
                    	  if (activityLayout == null) {
	                        layout.setBackgroundColor(Color.DKGRAY);
                          } else {
                            // The grandparent is drawn with all its children, this layout
                            // included, which is why the layout's background was made transparent
                            // just above.
                            Bitmap blurImg = blur(activityLayout);
                            BitmapDrawable drawable = new BitmapDrawable(blurImg); 
                            // Alpha 200 of 255 lays black over the blur at about 78 percent
                            // opacity, darkening it so the white text stays readable.
                            drawable.setColorFilter(Color.argb(200, 0, 0, 0), PorterDuff.Mode.SRC_OVER);
                            layout.setBackgroundDrawable(drawable);
                          }
                        }
            	      }
            	      // Success is reported only after the image and background are in place.
            	      MoPub.this.onReceived();
            	    }
                  });
                } catch (NullPointerException e) {
                  // A null activity here means the UI update cannot be posted, so the fetch fails.
                  MoPub.this.onFailed();
                }
              }
            });
            imgThread.start();
          } catch (Exception e) {
        	Log.e(e);
        	MoPub.this.onFailed();
        	return;
          }
              
          // The impression is recorded as soon as the text is bound and the thread has started,
          // without waiting for the image.
          MoPub.this.staticNativeAd.recordImpression(null);
        }
      }
    
    @Override
	public void onNativeFail(NativeErrorCode nativeErrorCode) {
      // Any load error from the SDK fails the fetch directly.
      MoPub.this.onFailed();
    }
  };
  
  public static final float BLUR_RADIUS = 25f;
  public static final float BITMAP_SCALE = 1;
  /**
   * ScriptIntrinsicBlur needs API 17, JELLY_BEAN_MR1, which sets the lower bound here.
   */
  public static boolean IS_BLUR_SUPPORTED = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);
  /**
   * Copies the image into input and output allocations, runs the intrinsic blur from one into the
   * other, copies the result back into a bitmap, and then frees the RenderScript objects.
   */
  public static Bitmap blur(Context ctx, Bitmap image){
    // With a scale of 1 the size is unchanged: a 1080x1920 image stays 1080x1920, and a scale of
    // 0.5 would give 540x960.
    int width = Math.round(image.getWidth() * BITMAP_SCALE);
    int height = Math.round(image.getHeight() * BITMAP_SCALE);
    Bitmap in = Bitmap.createScaledBitmap(image, width, height, false);
    Bitmap out = Bitmap.createBitmap(in);
    RenderScript rs = RenderScript.create(ctx);
    ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
    Allocation tmpIn = Allocation.createFromBitmap(rs, in);
    Allocation tmpOut = Allocation.createFromBitmap(rs, out);
    // 25 is the largest radius that ScriptIntrinsicBlur accepts.
    intrinsicBlur.setRadius(BLUR_RADIUS);
    intrinsicBlur.setInput(tmpIn);
    intrinsicBlur.forEach(tmpOut);
    tmpOut.copyTo(out);
    // Allocations, script and context hold native resources, so they are destroyed once the output
    // is copied out.
    tmpIn.destroy();
    tmpOut.destroy();
    intrinsicBlur.destroy();
    rs.destroy();
    return out;
  }
  public static Bitmap blur(View v) {
    // Draws the view into a bitmap and blurs it using the view's own context.
    return blur(v.getContext(), getScreenshot(v));
  }	
  public static Bitmap getScreenshot(View v) {
    // The view must already have a size; a width or height of 0 makes createBitmap throw.
    Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bm);
    v.draw(c);
    return bm;
  }
  
  /**
   * Returns the whole body of a data: URI or a network URL as bytes, or null on any exception,
   * such as a null or malformed URL or a timeout.
   */
  public static byte[] getBytesByUrl(String url) {
    InputStream is = null;
    ByteArrayOutputStream os = null;

    try { 
      URI tmpUri = new URI(url);
      // Data URIs are decoded locally; any other scheme is opened as a network URL.
      if (tmpUri.getScheme() != null &&
  	      tmpUri.getScheme().equals("data")) {
        is = getInputStream(url);
      } else {
    	URL mediaUrl = new URL(url);
  	  
        // make connection
    	URLConnection mediaConnection = mediaUrl.openConnection();
    	// 60 seconds times 1000 gives 60000 ms for both the connect timeout and the read timeout.
    	mediaConnection.setConnectTimeout(IMAGETIMEOUT * 1000); // First parameter is milli sec
    	mediaConnection.setReadTimeout(IMAGETIMEOUT * 1000); // First parameter is milli sec
      
    	is = mediaConnection.getInputStream();
      }
      os = new ByteArrayOutputStream();
    
      byte[] buf = new byte[1024];
      int len;
      // Copies the stream in 1024-byte chunks until read returns -1; a null stream from
      // getInputStream throws here and ends in a null return.
      while ((len = is.read(buf)) > 0) {
        os.write(buf, 0, len);
      }
      return os.toByteArray();

    } catch (IOException ex) {
      Log.e(ex);
      return null;
    } catch (URISyntaxException ex) {
      Log.e(ex);
      return null;
    } catch (Exception ex) {
      Log.e(ex);
      return null;
    } finally {
      // Errors while closing are ignored, so they never replace the result already returned.
      try {
        if (is != null) is.close();
        if (os != null) os.close();
      } catch (Exception ex) {
      } 
    }
  }

  /**
   * Splits a data URI at its first comma into metadata and payload, then decodes the payload as
   * Base64 when a metadata part starts with base64, or else takes it as raw bytes.
   */
  static public InputStream getInputStream(String urlString) {
    try { 
      URI tmpUri = new URI(urlString);
      if (tmpUri.getScheme() != null &&
          tmpUri.getScheme().equals("data")) {
        // The raw part keeps percent-escapes undecoded, so the payload reaches the decoder exactly
        // as written in the URI.
        String data = tmpUri.getRawSchemeSpecificPart();
        // Without a comma, indexOf returns -1 and substring throws, so the catch below returns
        // null.
        int comma = data.indexOf(",");
        String meta = data.substring(0,comma);
        String info = data.substring(comma + 1);
        String[] metadatas = meta.split(";");
        boolean isBase64 = false;
        String mime = metadatas[0];
        for (String metadata: metadatas) {
          if (metadata.startsWith("charset=")) {
            String charset = metadata.substring(8);
          }
          if (metadata.startsWith("base64")) {
            isBase64 = true;
          }
        }
        if (isBase64) {
          byte[] decodedBytes = Base64.decode(info);
          return new ByteArrayInputStream(decodedBytes);
        } else {
          // For example, data:text/plain,hi has no base64 flag and returns the bytes of "hi" in
          // the platform default charset.
          return new ByteArrayInputStream(info.getBytes());
        }
      }
    } catch (Exception ex) {
      Log.e(ex);
      return null;
    }
    // Any scheme other than data yields null.
    return null;
  }
}
