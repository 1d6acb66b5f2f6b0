/*
 * Helpers that read the offerwall's shared Factory state: the fixed environment, the test mode and
 * app key given to Factory.initialize(), and the SIM country, which stays null until initialize()
 * has set a context.
 */
package com.cyvenor.ads.offerwall;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.cyvenor.common.Cyvenor;

import java.util.Locale;

final class Const {
    /** The production environment. */
    private static final int ENVIRONMENT = 0;

    private Const() {
    }

    static int getEnvironment() {
        return ENVIRONMENT;
    }

    /** 1 in test mode, else 0. */
    static int getMode() {
        return Factory.mode;
    }

    static String getSettingsUrl() {
        // With server URL S and app key k1 this gives S/offerwall/settings/k1.json.
        return Cyvenor.getServerUrl() + "/offerwall/settings/" + Factory.getAppId() + ".json";
    }

    /** The SIM's country, upper case, or null when it is unknown. */
    static String getCountryCode() {
        if (Factory.context == null) {
            return null;
        }
        TelephonyManager telephony = (TelephonyManager) Factory.context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephony == null ? null : telephony.getSimCountryIso();
        // An empty ISO string counts as unknown, like a missing telephony service; "jp" comes back
        // as "JP".
        return iso == null || iso.length() == 0 ? null : iso.toUpperCase(Locale.US);
    }
}
