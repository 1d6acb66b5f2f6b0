// Stand-in for the nend ad SDK's activity: a plain activity.
package net.nend.android.internal.ui.activities.interstitial;

import android.app.Activity;

public class NendAdInterstitialActivity extends Activity {
}
