// Stand-in for the nend ad SDK's activity: a plain activity.
package net.nend.android.internal.ui.activities.fullboard;

import android.app.Activity;

public class NendAdFullBoardActivity extends Activity {
}
