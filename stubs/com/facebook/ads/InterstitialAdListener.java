/*
 * Stand-in for the Audience Network ad service (com.facebook.ads): no ad network is reached here.
 * Only the members that MainActivity calls; see README.md.
 */
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
