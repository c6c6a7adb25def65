/* Stand-in for Google Mobile Ads: told when an interstitial has loaded or failed. */
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.LoadAdError;

/**
 * This class extends nothing, where the SDK's class is an AdLoadCallback of the interstitial.
 */
public abstract class AdManagerInterstitialAdLoadCallback {
    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
