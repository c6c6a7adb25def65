/*
 * Stand-in for Google Mobile Ads' banner view (the ads service can't be had here): loadAd shows a
 * plain "Ad" placeholder banner.
 */
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * This is a TextView, not the SDK's ViewGroup, and the ad size and unit id are never read.
 */
public class AdManagerAdView extends TextView {
    public AdManagerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdManagerAdRequest request) {
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setText("Ad");
    }
}
