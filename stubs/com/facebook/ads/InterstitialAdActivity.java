/*
 * Stand-in for the Audience Network ad service (com.facebook.ads): no ad network is reached here.
 * Only the members that MainActivity calls; see README.md.
 */
package com.facebook.ads;

import android.app.Activity;

/** The screen that shows an interstitial; MainActivity takes only its name. */
public class InterstitialAdActivity extends Activity {
}
