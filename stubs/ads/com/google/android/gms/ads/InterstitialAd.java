// Stand-in for Google's ads library, which is not had here: loading tells the listener that the ad
// loaded, and showing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null) {
            // Synchronous here; the real callback comes later.
            listener.onAdLoaded();
        }
    }

    public void show() {
    }
}
