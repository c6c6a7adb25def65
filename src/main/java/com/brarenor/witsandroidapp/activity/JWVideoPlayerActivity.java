package com.brarenor.witsandroidapp.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.brarenor.witsandroidapp.R;

/**
 * Shows a layout with a cancel button and loads an Ad Manager interstitial in onCreate, showing it
 * full screen as soon as it arrives. The field holding the ad is set when loading succeeds and
 * cleared once the ad is shown or loading fails. Closing the ad finishes the activity, as does the
 * cancel button. If the ad fails to load or to show, the screen stays until the user cancels or
 * goes back.
 */
public class JWVideoPlayerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Non-null only between a successful load and the moment the ad is shown.
     */
    private AdManagerInterstitialAd mAdManagerInterstitialAd;

    ImageButton cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jw_video_player_actvity);

        // Loading runs in the background and its result comes back to this callback later, which
        // may be after the user has already left the screen.
        AdManagerInterstitialAd.load(this, "YOUR_AD_MANAGER_INTERSTITIAL_AD_UNIT_ID",
                new AdManagerAdRequest.Builder().build(), new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                        mAdManagerInterstitialAd = interstitialAd;
                        // Not shown once the user has closed the screen.
                        if (mAdManagerInterstitialAd != null && !isFinishing()) {
                            // The callback is set before show() so that the dismiss and show
                            // events reach this activity.
                            mAdManagerInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                // A failed show leaves the user on this screen with only the
                                // cancel button.
                                @Override
                                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                    // Called when fullscreen content failed to show.
                                }

                                // Closing the ad also closes this screen, returning to whatever
                                // started it.
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    finish();
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    // Make sure to set your reference to null so you don't
                                    // show it a second time.
                                    mAdManagerInterstitialAd = null;
                                    Log.d("TAG", "The ad was shown.");
                                }
                            });
                            mAdManagerInterstitialAd.show(JWVideoPlayerActivity.this);
                        } else {
                            // Reached when the activity is already finishing; the loaded ad stays
                            // in the field but is not shown.
                            Log.d("TAG", "The interstitial ad wasn't ready yet.");
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Nothing replaces a failed ad; the screen simply stays open.
                        mAdManagerInterstitialAd = null;
                    }
                });

        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only cancelButton is registered with this listener.
        switch(v.getId()) {
            case R.id.cancelButton:
                finish();
                break;
        }
    }
}
