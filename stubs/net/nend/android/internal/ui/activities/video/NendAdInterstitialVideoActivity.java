// Stand-in for the nend ad SDK's activity: a plain activity.
package net.nend.android.internal.ui.activities.video;

import android.app.Activity;

public class NendAdInterstitialVideoActivity extends Activity {
}
