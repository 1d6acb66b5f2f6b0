/*
 * Holds one ad record parsed from server JSON and implements the PendingNotification contract, so
 * it can be queued, saved and later sent as an install conversion. buildFromJSON fills the fields
 * through setters, and toJSON writes them back with the same keys, so a saved Ad can be rebuilt.
 * shouldSave and shouldSend gate the record: only a package-detected install ad that is not
 * fill-empty and has not been notified qualifies. getQueryContent, getValidityPeriod and
 * getInstallUrl read the loader and config held by AdSpot, so AdSpot must be initialized before
 * they are called. onNotified and setNoRetry flip the flags that stop further saving and sending.
 */
package com.cyvenor.ads;

import com.cyvenor.common.Logger;
import com.cyvenor.common.Cyvenor;
import com.cyvenor.common.PendingNotification;
import com.cyvenor.common.Utils;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class Ad implements PendingNotification {

    private static final String SDK_KEY = "sdk";
    private static final String FILL_EMPTY_KEY = "fill_empty";
    private static final String CREATIVE_TYPE_KEY = "creative_type";

    /**
     * Of these codes, only DETECT_VIA_PACKAGE and CONVERSION_ACTION_INSTALL are tested in this
     * class, as a pair in shouldSave and shouldSend. The other values are stored and serialized
     * but never compared here.
     */
    protected static final int CONVERSION_ACTION_CLICK = 1;
    protected static final int CONVERSION_ACTION_INSTALL = 2;
    protected static final int DETECT_VIA_SERVER = 1;
    protected static final int DETECT_VIA_PACKAGE = 2;
    protected static final int DETECT_VIA_OTHER = 3;

    private static final String INSTALL_KEY = "install";
    /**
     * getInstallUrl replaces these tokens in the configured install template with the application
     * id and this ad's code.
     */
    private static final String APP_KEY_PLACEHOLDER = "{app_key}";
    private static final String AD_CODE_PLACEHOLDER = "{ad_code}";

    private static final String AD_TYPE_KEY = "ad_type";

    private static final String CODE_KEY = "code";
    private static final String CONVERSION_ACTION_KEY = "conversion_action";
    private static final String DETECT_VIA_KEY = "detect_via";
    private static final String CREATIVE_ID_KEY = "creative_id";
    private static final String IMAGE_URL_KEY = "image_url";
    private static final String DETECT_VALUE_KEY = "detect_value";
    private static final String IMPRESSION_ID_KEY = "impression_id";
    private static final String CREATION_TIME_KEY = "creation_time";

    private static final String DEFAULT_KEY = "default";
    private static final String DEVICE_ID_KEY = "device_id";
    private static final String DEVICE_ID_TYPE_KEY = "device_id_type";
    private static final String OS_NAME_KEY = "os_name";
    private static final String PKG_ID_KEY = "pkg_id";
    private static final String IMP_KEY = "imp";
    private static final String CLICK_KEY = "click";
    private static final String SPOT_CODE_KEY = "spot_code";
    private static final String LOCALE_KEY = "locale";

    /**
     * Returns null when ad_type is absent or when any required key is missing or of the wrong
     * type. The required keys are code, conversion_action, detect_via, creative_id and
     * detect_value, and a failure on any of them throws JSONException, which is logged. The other
     * keys are read only when present, so a partial object still yields an Ad.
     */
    public static Ad buildFromJSON(final JSONObject object) {
        if (!object.has(AD_TYPE_KEY)) {
            return null;
        }
        final Ad ad = new Ad();
        try {
            ad.setAdType(object.getInt(AD_TYPE_KEY));
            ad.setCode(object.getString(CODE_KEY));
            ad.setConversionAction(object.getInt(CONVERSION_ACTION_KEY));
            ad.setDetectVia(object.getInt(DETECT_VIA_KEY));
            ad.setCreativeId(object.getInt(CREATIVE_ID_KEY));
            if (object.has(IMAGE_URL_KEY)) {
                ad.setImageUrl(object.getString(IMAGE_URL_KEY));
            }
            ad.setDetectValue(object.getString(DETECT_VALUE_KEY));
            if (object.has(IMPRESSION_ID_KEY)) {
                ad.setImpressionId(object.getString(IMPRESSION_ID_KEY));
            }
            // The creation time is in seconds. When it is absent, it is taken from the current
            // clock, so 12,345 ms becomes 12.
            if (object.has(CREATION_TIME_KEY)) {
                ad.setCreationTime(object.getLong(CREATION_TIME_KEY));
            } else {
                ad.setCreationTime(System.currentTimeMillis() / 1000);
            }
            if (object.has(CLICK_KEY)) {
                ad.setClickId(object.getString(CLICK_KEY));
            }
            if (object.has(DEVICE_ID_KEY)) {
                ad.setDeviceId(object.getString(DEVICE_ID_KEY));
            }
            if (object.has(DEVICE_ID_TYPE_KEY)) {
                ad.setDeviceIdType(object.getString(DEVICE_ID_TYPE_KEY));
            }
            if (object.has(SPOT_CODE_KEY)) {
                ad.setSpotCode(object.getString(SPOT_CODE_KEY));
            }
            if (object.has(CREATIVE_TYPE_KEY)) {
                ad.setCreativeType(object.getInt(CREATIVE_TYPE_KEY));
            }
            // Only a value of exactly 1 marks the ad as default, so 0 or 2 leave it false. A
            // non-numeric value throws, and the whole parse returns null.
            if (object.has(DEFAULT_KEY) && object.getInt(DEFAULT_KEY) == 1) {
                ad.setDefaultAd(true);
            }
            // Presence alone sets the flag, so even "fill_empty": false yields true. toJSON writes
            // the key only when the flag is true, which keeps the round trip consistent.
            if (object.has(FILL_EMPTY_KEY)) {
                ad.setFillEmpty(true);
            }
        } catch (final JSONException e) {
            Logger.debug(Ad.class.toString(), "Failed to decode Ad", e);
            return null;
        }
        return ad;
    }

    private int adType;
    private String code;
    private int conversionAction;
    private int detectVia;
    private int creativeId;
    private String imageUrl;
    private String detectValue;
    private String impressionId;
    private long creationTime;
    private boolean defaultAd;
    private boolean fillEmpty;
    private String clickId;
    private String deviceId;
    private String deviceIdType;
    private String spotCode;
    private int creativeType;
    /**
     * Set by onNotified, after which shouldSend and shouldSave both return false.
     */
    private boolean notified;
    /**
     * Once set through setNoRetry, shouldSave stops keeping this ad. shouldSend does not read it.
     */
    private boolean noRetry = false;

    private Ad() {
    }

    /**
     * Scans the queued notifications for an Impression carrying the same impression id. An Ad with
     * a null impressionId never matches, so this check never suppresses it.
     */
    private boolean hasMatchingImpression(final List<PendingNotification> notifications) {
        for (final PendingNotification pn : notifications) {
            if (pn instanceof Impression) {
                if (impressionId != null && impressionId.equals(((Impression) pn).getImpressionId())) {
                    Logger.debug(Ad.class.toString(),
                            "Found the Impression corresponding to this instance " + impressionId);
                    return true;
                }
            }
        }
        return false;
    }

    protected int getAdType() {
        return adType;
    }

    protected void setAdType(final int adType) {
        this.adType = adType;
    }

    protected void setCreationTime(final long creationTime) {
        this.creationTime = creationTime;
    }

    protected void setCode(final String code) {
        this.code = code;
    }

    /**
     * The server result is ignored, and any call marks the ad as notified.
     */
    @Override
    public void onNotified(final JSONObject result) {
        notified = true;
    }

    protected void setDefaultAd(final boolean defaultAd) {
        this.defaultAd = defaultAd;
    }

    /**
     * The conditions are short-circuited in order, so the loader's installed-package lookup for
     * detectValue runs only for a non-fill-empty, package-detected install ad with no matching
     * queued Impression. Example: with detectVia 2, conversionAction 2, the package installed and
     * no matching Impression, the result is true until onNotified runs.
     */
    @Override
    public boolean shouldSend(final List<PendingNotification> notifications) {
        return !fillEmpty
                && detectVia == DETECT_VIA_PACKAGE
                && conversionAction == CONVERSION_ACTION_INSTALL
                && !hasMatchingImpression(notifications)
                && AdSpot.getAdLoader().isPackageInstalled(detectValue)
                && !notified;
    }

    protected String getCode() {
        return code;
    }

    protected void setConversionAction(final int conversionAction) {
        this.conversionAction = conversionAction;
    }

    protected void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    protected void setFillEmpty(final boolean fillEmpty) {
        this.fillEmpty = fillEmpty;
    }

    protected int getConversionAction() {
        return conversionAction;
    }

    protected void setDetectValue(final String detectValue) {
        this.detectValue = detectValue;
    }

    @Override
    public void setNoRetry(final boolean noRetry) {
        this.noRetry = noRetry;
    }

    protected int getDetectVia() {
        return detectVia;
    }

    protected void setImpressionId(final String impressionId) {
        this.impressionId = impressionId;
    }

    protected void setCreativeId(final int creativeId) {
        this.creativeId = creativeId;
    }

    protected int getCreativeId() {
        return creativeId;
    }

    protected void setDetectVia(final int detectVia) {
        this.detectVia = detectVia;
    }

    protected void setCreativeType(final int creativeType) {
        this.creativeType = creativeType;
    }

    protected void setClickId(final String clickId) {
        this.clickId = clickId;
    }

    protected String getImageUrl() {
        return imageUrl;
    }

    protected void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    protected String getDetectValue() {
        return detectValue;
    }

    protected void setDeviceIdType(final String deviceIdType) {
        this.deviceIdType = deviceIdType;
    }

    protected String getImpressionId() {
        return impressionId;
    }

    protected void setSpotCode(final String spotCode) {
        this.spotCode = spotCode;
    }

    protected boolean isDefaultAd() {
        return defaultAd;
    }

    protected boolean isFillEmpty() {
        return fillEmpty;
    }

    /**
     * Replaces any click id read from JSON with a new random UUID string.
     */
    protected void generateClickId() {
        clickId = UUID.randomUUID().toString();
    }

    protected String getClickId() {
        return clickId;
    }

    protected String getDeviceId() {
        return deviceId;
    }

    protected String getDeviceIdType() {
        return deviceIdType;
    }

    protected String getSpotCode() {
        return spotCode;
    }

    protected int getCreativeType() {
        return creativeType;
    }

    /**
     * A JSONException is only logged, and the partly filled object is still returned rather than
     * null. Image URL and the default flag are not among the written keys.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put(AD_TYPE_KEY, getAdType());
            object.put(CODE_KEY, getCode());
            object.put(CONVERSION_ACTION_KEY, getConversionAction());
            object.put(DETECT_VIA_KEY, getDetectVia());
            object.put(CREATIVE_ID_KEY, getCreativeId());
            object.put(DETECT_VALUE_KEY, getDetectValue());
            object.put(IMPRESSION_ID_KEY, getImpressionId());
            object.put(CREATION_TIME_KEY, getCreationTime());
            if (getClickId() != null) {
                object.put(CLICK_KEY, getClickId());
            }
            if (getDeviceId() != null) {
                object.put(DEVICE_ID_KEY, getDeviceId());
            }
            if (getDeviceIdType() != null) {
                object.put(DEVICE_ID_TYPE_KEY, getDeviceIdType());
            }
            if (getSpotCode() != null) {
                object.put(SPOT_CODE_KEY, getSpotCode());
            }
            object.put(CREATIVE_TYPE_KEY, getCreativeType());
            // Written only when true, because buildFromJSON treats the key's mere presence as
            // true.
            if (isFillEmpty()) {
                object.put(FILL_EMPTY_KEY, true);
            }
        } catch (final JSONException e) {
            Logger.debug(Ad.class.toString(), "Failed to build json object", e);
        }
        return object;
    }

    @Override
    public long getCreationTime() {
        return this.creationTime;
    }

    /**
     * Unlike toJSON, ad_type and creative_type are sent as strings here. The device, package,
     * locale, OS and SDK fields describe the running app. A JSONException is logged, and whatever
     * was added so far is still serialized.
     */
    @Override
    public String getQueryContent() {
        final JSONObject jo = new JSONObject();
        try {
            jo.put(DEVICE_ID_KEY, getDeviceId());
            jo.put(DEVICE_ID_TYPE_KEY, getDeviceIdType());
            jo.put(IMP_KEY, getImpressionId());
            jo.put(CLICK_KEY, getClickId());
            jo.put(AD_TYPE_KEY, String.valueOf(getAdType()));
            jo.put(SPOT_CODE_KEY, getSpotCode());
            jo.put(PKG_ID_KEY, AdSpot.getAdLoader().getPackageName());
            jo.put(LOCALE_KEY, Locale.getDefault().toString());
            jo.put(OS_NAME_KEY, "Android");
            jo.put(SDK_KEY, Utils.getSdkVersion());
            jo.put(CREATIVE_TYPE_KEY, String.valueOf(getCreativeType()));
        } catch (final JSONException e) {
            Logger.error(Ad.class.toString(), "Error while getting Ad query content");
        }
        return jo.toString();
    }

    @Override
    public String getTag() {
        return Ad.class.toString();
    }

    /**
     * Uses the same static tests as shouldSend, plus noRetry, but skips the package and impression
     * lookups. An eligible ad is therefore kept until it is notified or marked no-retry. The
     * logged result leaves out the fillEmpty term, while the return value includes it.
     */
    @Override
    public boolean shouldSave() {
        Logger.debug("Ad", "toSave? detectVia:" + detectVia + " conversionAction:" + conversionAction
                + " !notified:" + !notified + " !noRetry:" + !noRetry + " result:"
                + (detectVia == DETECT_VIA_PACKAGE && conversionAction == CONVERSION_ACTION_INSTALL && !notified && !noRetry));
        return !fillEmpty && detectVia == DETECT_VIA_PACKAGE && conversionAction == CONVERSION_ACTION_INSTALL && !notified
                && !noRetry;
    }

    /**
     * Reads the validity period from the loader's config under "ads.notif.validity", so it needs
     * an initialized AdSpot.
     */
    @Override
    public long getValidityPeriod() {
        return AdSpot.getAdLoader().getConfig().getLong("ads.notif.validity");
    }

    /**
     * Returns null when the config has no install template or an empty one. Otherwise every
     * occurrence of each placeholder is replaced. For example, "x/{app_key}/{ad_code}" with
     * application id A and code B gives "x/A/B".
     */
    @Override
    public String getInstallUrl() {
        String install;
        if ((install = AdSpot.getAdLoader().getConfig().getString(INSTALL_KEY)) != null
                && install.length() > 0) {
            return install
                    .replace(APP_KEY_PLACEHOLDER, Cyvenor.getApplicationId())
                    .replace(AD_CODE_PLACEHOLDER, getCode());
        }
        return null;
    }

    /**
     * Writes only the six descriptive fields, leaving out device, click, impression and time data.
     */
    public JSONObject toSummaryJSON() {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put(AD_TYPE_KEY, getAdType());
            object.put(CREATIVE_TYPE_KEY, getCreativeType());
            object.put(CODE_KEY, getCode());
            object.put(CONVERSION_ACTION_KEY, getConversionAction());
            object.put(DETECT_VIA_KEY, getDetectVia());
            object.put(CREATIVE_ID_KEY, getCreativeId());
        } catch (final JSONException e) {
            Logger.debug(Ad.class.toString(), "Failed to build json object", e);
        }
        return object;
    }
}
