// Stand-in for the ad SDK's interstitial ad: reaches no ad service. loadAd() loads at once,
// show() displays the ad and closes it at once, telling the listener each step.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    /**
     * The context is ignored, unlike the SDK, whose ad uses it to open its full-screen view.
     */
    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loaded = true;
        listener.onAdLoaded(this);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        loaded = false;
        Log.i("InterstitialAd", "shown " + placementId);
        listener.onInterstitialDisplayed(this);
        Log.i("InterstitialAd", "closed " + placementId);
        listener.onInterstitialDismissed(this);
        return true;
    }
}
