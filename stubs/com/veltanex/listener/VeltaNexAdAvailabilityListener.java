// Stand-in for the VeltaNex ad network SDK's listener (an ad network's SDK, not rebuilt here).
package com.veltanex.listener;

public interface VeltaNexAdAvailabilityListener {
    void onVeltaNexAdAvailabilityChange(String zoneId, boolean available);
}
