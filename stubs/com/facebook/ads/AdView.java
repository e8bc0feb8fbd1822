/*
 * Stand-in for the Audience Network ad service (com.facebook.ads): no ad network is reached here.
 * Only the members that MainActivity calls; see README.md.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A banner: a plain placeholder bar of the size's height with the word "Ad". */
public class AdView extends TextView implements Ad {
    private AdListener adListener;

    /**
     * placementId is ignored in this stub, while the real view sends it with its ad requests to
     * choose the placement.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        int height = (int) (adSize.getHeight() * context.getResources().getDisplayMetrics().density);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** With no ad network, a blank ad loads at once. */
    public void loadAd() {
        if (adListener != null) {
            adListener.onAdLoaded(this);
        }
    }

    public void destroy() {
        adListener = null;
    }
}
