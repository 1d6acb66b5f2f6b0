// Stand-in for the VeltaNex ad network SDK's full-screen activity: a plain activity.
package com.veltanex.sdk;

import android.app.Activity;

public class VeltaNexFullScreen extends Activity {
}
