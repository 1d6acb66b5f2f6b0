// Stand-in for the VeltaNex ad network SDK's listener (an ad network's SDK, not rebuilt here).
package com.veltanex.listener;

public interface VeltaNexLoadListener {
    void onVeltaNexLoadSuccess(String zoneId);
    void onVeltaNexLoadFail(String zoneId, com.veltanex.sdk.VeltaNex.VeltaNexError error);
}
