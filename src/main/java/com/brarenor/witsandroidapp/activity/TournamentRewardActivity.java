/*
 * Shows the reward of a tournament passed in the launching intent as the serialized
 * "tournament_model" extra, under a banner ad, and lets the user share a text invitation or leave.
 * onCreate loads the ad first and then calls init, which reads the model and fills in the title,
 * description and image. When the extras or the model are missing, the layout is left unfilled and
 * the share icon gets no listener.
 */
package com.brarenor.witsandroidapp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.modelClasses.ActiveTournamentModel;
import com.brarenor.witsandroidapp.utils.TextUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class TournamentRewardActivity extends AppCompatActivity implements View.OnClickListener {
    View btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament_reward);
        AdManagerAdView mAdView = findViewById(R.id.adManagerAdView);
        // A default ad request is built and loaded each time the activity is created.
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        init();
    }

    private void init() {
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The extra is cast to ActiveTournamentModel; a null value is handled by the early
            // return in setView.
            setView((ActiveTournamentModel) bundle.getSerializable("tournament_model"));
        }
    }

    private void setView(final ActiveTournamentModel tournamentModel) {
        if(tournamentModel == null){
            return;
        }
        ImageView ivRewardImage = (ImageView) findViewById(R.id.iv_reward_image);
        TextView tvRewardTitle = (TextView) findViewById(R.id.tv_reward_title);
        TextView tvRewardDesc = (TextView) findViewById(R.id.tv_reward_desc);
        ImageView ivRewardShare = (ImageView) findViewById(R.id.iv_reward_share);

        tvRewardTitle.setText(tournamentModel.getRewardName());
        tvRewardDesc.setText(tournamentModel.getRewardDescription());

        if (!TextUtils.isEmpty(tournamentModel.getRewardImage())) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The icon is shown while loading, for an empty URI and on failure, so this screen
            // needs no progress indicator.
            final DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.icon)
                    .showImageForEmptyUri(R.drawable.icon)
                    .showImageOnFail(R.drawable.icon)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            imageLoader.displayImage(tournamentModel.getRewardImage(),
                    ivRewardImage, options);
        }

        // The listener captures the final model, so shares always use the tournament this screen
        // was opened with.
        ivRewardShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareTournament(tournamentModel);
            }
        });
    }

    private void shareTournament(ActiveTournamentModel tournamentModel){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The message text is built from the reward name alone, and the chooser lets the user pick
        // any app that accepts plain text.
        String shareText = "Let's play WITS tournament together and win " + tournamentModel.getRewardName();
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view wired to this activity-level listener.
        if (v.getId() == R.id.btnBack) {
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}
