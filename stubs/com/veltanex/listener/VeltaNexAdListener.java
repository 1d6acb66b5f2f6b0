// Stand-in for the VeltaNex ad network SDK's listener (an ad network's SDK, not rebuilt here).
package com.veltanex.listener;

import com.veltanex.sdk.VeltaNex;

public interface VeltaNexAdListener {
    void onVeltaNexVideoStart(String zoneId);

    void onVeltaNexVideoPlayError(String zoneId, VeltaNex.VeltaNexError error);

    void onVeltaNexVideoFinish(String zoneId, boolean rewarded);

    void onVeltaNexVideoClick(String zoneId);

    void onVeltaNexVideoResume(String zoneId);

    void onVeltaNexVideoPause(String zoneId);

    void onVeltaNexVideoClose(String zoneId);

    void onVeltaNexVideoSkip(String zoneId);
}
