/*
 * Stand-in for the Audience Network ad service (com.facebook.ads): no ad network is reached here.
 * Only the members that MainActivity calls; see README.md.
 */
package com.facebook.ads;

import android.content.Context;

/** A full-screen ad. With no ad network, loadAd loads a blank ad and show shows no screen. */
public class InterstitialAd implements Ad {
    private InterstitialAdListener adListener;
    private boolean adLoaded;

    /**
     * Both arguments are ignored in this stub, while the real ad uses them to request ads for that
     * placement.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        if (adListener != null) {
            adLoaded = true;
            adListener.onAdLoaded(this);
        }
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    /** Displayed and, as no ad screen is shown, dismissed at once; not loaded until loadAd. */
    public boolean show() {
        if (!adLoaded || adListener == null) {
            return false;
        }
        adLoaded = false;
        adListener.onInterstitialDisplayed(this);
        adListener.onInterstitialDismissed(this);
        return true;
    }

    public void destroy() {
        adListener = null;
        adLoaded = false;
    }
}
