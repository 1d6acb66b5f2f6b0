// Stand-in for the nend ad SDK's video listener (an ad network's SDK, not rebuilt here).
package net.nend.android;

public interface NendAdVideoActionListener {
    void onLoaded(NendAdVideo video);

    void onFailedToLoad(NendAdVideo video, int errorCode);

    void onShown(NendAdVideo video);

    void onFailedToPlay(NendAdVideo video);

    void onClosed(NendAdVideo video);

    void onAdClicked(NendAdVideo video);

    void onInformationClicked(NendAdVideo video);
}
