/*
 * Shows the first active tournament returned by the server and lets the user either buy a voucher
 * through in-app billing or skip straight to topic selection. onCreate binds the views, registers
 * a local receiver for "action_in_app_purchase", then requests the active tournaments. A non-empty
 * list fills in the reward title, participant progress and image, and saves the tournament in
 * MainStorageUtil. It then starts a second request asking whether the user is registered, whose
 * answer, read back from storage, decides whether the voucher button is enabled. Billing results
 * reach the IabHelper through onActivityResult, while the purchase broadcast and the skip link
 * both open SelectTopicActivity and close this screen.
 */
package com.brarenor.witsandroidapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.inappUtils.IabHelper;
import com.brarenor.witsandroidapp.modelClasses.ActiveTournamentModel;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.modelClasses.response.ActiveTournamentsResponse;
import com.brarenor.witsandroidapp.modelClasses.response.IsUserRegisteredToTournamentResponse;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.InAppPurchaseUtil;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.utils.TextUtils;
import com.brarenor.witsandroidapp.web.WitsAPIController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TournamentModeActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView ivReward;
    TextView tvRewardTitle, tvParticipantsCount, tvHeader, tvSkipToFreePlay;
    Button btnBuyVoucher;
    ProgressBar progressBarParticipants, progressBar;
    /**
     * Holds the first element of the server list and stays null until that request succeeds;
     * setupTournamentView and isUserRegisteredToTournament both return early while it is null.
     */
    private ActiveTournamentModel tournamentModel;
    private ImageView noTournamentData;
    private View tournamentDataView;
    /**
     * Kept in a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    private LocalBroadcastReceiver localBroadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament_mode);
        // Views must be bound before the request starts, because its callbacks write to these
        // fields.
        initViews();
        registerReceiver();
        getActiveTournament();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump interceptors process every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    //region local broadcast receiver
    private void registerReceiver() {
        localBroadcastReceiver = new LocalBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("action_in_app_purchase");
        LocalBroadcastManager.getInstance(TournamentModeActivity.this).registerReceiver(
                localBroadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(TournamentModeActivity.this).
                unregisterReceiver(localBroadcastReceiver);
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver {

        //a completed in-app purchase moves on to topic selection
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only this action, so any broadcast that arrives here leads to
            // topic selection.
            if (intent.getAction().equals("action_in_app_purchase")) {
                 goToSelectTopics();
            }
        }
    }
    //endregion

    private void initViews() {
        tvHeader = (TextView) findViewById(R.id.tv_header);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBarParticipants = (ProgressBar) findViewById(R.id.pb_tournament_participants);
        tvParticipantsCount = (TextView) findViewById(R.id.tv_participants_count);
        tvRewardTitle = (TextView) findViewById(R.id.tv_reward_title);
        tvSkipToFreePlay = (TextView) findViewById(R.id.tv_skip_to_free_play);
        ivReward = (ImageView) findViewById(R.id.iv_reward_image);
        btnBuyVoucher = (Button) findViewById(R.id.btn_buy_voucher);
        noTournamentData = (ImageView) findViewById(R.id.iv_no_data);
        tournamentDataView = findViewById(R.id.ll_data_view_tournament);

        tvSkipToFreePlay.setOnClickListener(this);
        btnBuyVoucher.setOnClickListener(this);
    }

    private void getActiveTournament() {
        // Stored ids default to an empty string, and the request is still sent when none is
        // stored.
        String userId = StorageUtils.getDataFromPreferences("id", "", TournamentModeActivity.this);
        String sessionId = StorageUtils.getDataFromPreferences("session_id", "", TournamentModeActivity.this);
        WitsAPIController.getActiveTournaments(userId, sessionId, new Callback<ActiveTournamentsResponse>() {
            @Override
            public void onResponse(Call<ActiveTournamentsResponse> call, Response<ActiveTournamentsResponse> response) {
                if (response.isSuccessful()) {
                    ActiveTournamentsResponse tournamentsResponse = response.body();
                    if (tournamentsResponse != null) {
                        // The server's flag is mapped to the FLAGS enum; any value other than
                        // SUCCESS is passed to handleFlag together with the server message.
                        Constants.FLAGS flags = GeneralUtils.returnFlag(tournamentsResponse.getFlag());
                        if (flags == Constants.FLAGS.SUCCESS) {
                            ArrayList<ActiveTournamentModel> activeTournamentModels = tournamentsResponse.getActiveTournamentModels();
                            if (activeTournamentModels != null && activeTournamentModels.size() > 0) {
                                tournamentDataView.setVisibility(View.VISIBLE);
                                // Only the first tournament is used; any further entries in the
                                // list are ignored.
                                tournamentModel = activeTournamentModels.get(0);
                                setupTournamentView();
                                if (tournamentModel != null) {
                                    isUserRegisteredToTournament();
                                }
                                // The model is cached on the storage singleton whether or not the
                                // registration check was started.
                                MainStorageUtil.getInstance(TournamentModeActivity.this).setActiveTournamentModel(TournamentModeActivity.this, tournamentModel);
                            } else {
                                // An empty or null list and a null body both end in the same
                                // no-data state.
                                noDataView();
                            }
                        } else {
                            GeneralUtils.handleFlag(TournamentModeActivity.this, flags, tournamentsResponse.getMessage());
                        }
                    } else {
                        noDataView();
                    }
                } else {
                    // HTTP error responses and transport failures in onFailure show the same
                    // alert.
                    GeneralUtils.showAlert(TournamentModeActivity.this, TournamentModeActivity.this.getString(R.string.call_fail_error));
                }
            }

            @Override
            public void onFailure(Call<ActiveTournamentsResponse> call, Throwable t) {
                GeneralUtils.showAlert(TournamentModeActivity.this, TournamentModeActivity.this.getString(R.string.call_fail_error));
            }
        });
    }

    /**
     * Hides the tournament block, shows the placeholder image and relabels the skip link, which
     * still leads to topic selection.
     */
    private void noDataView() {
        noTournamentData.setVisibility(View.VISIBLE);
        tournamentDataView.setVisibility(View.GONE);
        tvSkipToFreePlay.setText(TournamentModeActivity.this.getString(R.string.lets_play));
    }

    private void isUserRegisteredToTournament() {
        if (tournamentModel == null) {
            return;
        }
        String userId = StorageUtils.getDataFromPreferences("id", "", this);
        // Only the user id is sent here, unlike the tournament request, which also sends the
        // session id.
        WitsAPIController.isUserRegisteredToTournament(userId, tournamentModel.getId(), new Callback<IsUserRegisteredToTournamentResponse>() {
            @Override
            public void onResponse(Call<IsUserRegisteredToTournamentResponse> call, Response<IsUserRegisteredToTournamentResponse> response) {
                if (response.isSuccessful()) {
                    IsUserRegisteredToTournamentResponse tournamentResponse = response.body();
                    if (tournamentResponse != null) {
                        //will be 1 if user has already registered.
                        int isUserRegistered = tournamentResponse.getIsUserRegistered();
                        // Only the value 1 is written to storage, so other values leave the stored
                        // flag as it was, and a 1 stored earlier still applies.
                        if(isUserRegistered == 1){
                            MainStorageUtil.getInstance(TournamentModeActivity.this).setIsUserRegisteredToTournament(isUserRegistered);
                        }
                        // Runs for every non-null body, reading the flag back from storage rather
                        // than using the local value.
                        handleVoucherBtnEnable();
                    } else {
                        GeneralUtils.showAlert(TournamentModeActivity.this, TournamentModeActivity.this.getString(R.string.call_fail_error));
                    }
                } else {
                    GeneralUtils.showAlert(TournamentModeActivity.this, TournamentModeActivity.this.getString(R.string.call_fail_error));
                }
            }

            @Override
            public void onFailure(Call<IsUserRegisteredToTournamentResponse> call, Throwable t) {
                GeneralUtils.showAlert(TournamentModeActivity.this, TournamentModeActivity.this.getString(R.string.call_fail_error));
            }
        });
    }

    /**
     * if user is already registered and
     * user has at least 25 gems then do not enable voucher button
     */
    private void handleVoucherBtnEnable() {
        MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(TournamentModeActivity.this);
        UserModel userModel = mainStorageUtil.getUserModel();
        int isUserRegisteredToTournament = mainStorageUtil.getIsUserRegisteredToTournament();
        // With no cached user model, the button keeps whatever state it already had.
        if (userModel != null) {
            // Gems are stored as a string; a non-numeric value makes parseInt throw
            // NumberFormatException.
            int gems = Integer.parseInt(userModel.getGems());
            // For example, registered with 30 gems disables the button, registered with 10 gems
            // enables it, and any unregistered user gets it enabled.
            if (isUserRegisteredToTournament == 1 && gems >= 25) {
                btnBuyVoucher.setEnabled(false);
            } else {
                btnBuyVoucher.setEnabled(true);
            }
        }
    }

    private void setupTournamentView() {
        if (tournamentModel == null) {
            return;
        }
        tvRewardTitle.setText(tournamentModel.getRewardName());
        // The counts are held as doubles so that the percentage below uses floating-point
        // division.
        double totalParticipantsDouble = TextUtils.getIntValue(tournamentModel.getTotalParticipants());
        double joinedParticipantsDouble = TextUtils.getIntValue(tournamentModel.getJoinedParticipantsCount());

        progressBarParticipants.setMax((int) totalParticipantsDouble);
        progressBarParticipants.setProgress((int) joinedParticipantsDouble);

        // Example: total 200 and joined 150 leave 50, which gives 25 percent; if joined exceeds
        // total, the result is clamped to 0 percent.
        double leftParticipants = totalParticipantsDouble - joinedParticipantsDouble;
        if (leftParticipants < 0) {
            leftParticipants = 0;
        }
        double percentLeft = 0;
        // Division happens only when places remain, so a full tournament shows 0 without dividing.
        if (leftParticipants > 0) {
            percentLeft = (leftParticipants / totalParticipantsDouble) * 100;
        }
        // The cast truncates, so 33.3 percent shows as 33, followed by the left_participants
        // string.
        String percentLeftStr = ((int) percentLeft) + getString(R.string.left_participants);
        tvParticipantsCount.setText(percentLeftStr);

        //Load reward image
        if (!TextUtils.isEmpty(tournamentModel.getRewardImage())) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The icon replaces an empty URI or a failed load, the image is cached in memory and
            // on disc, and RGB_565 uses two bytes per pixel instead of the four used by ARGB_8888.
            final DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.mipmap.icon)
                    .showImageOnFail(R.mipmap.icon)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            // The separate progress bar is shown when loading starts and hidden when loading
            // completes or fails.
            imageLoader.displayImage(tournamentModel.getRewardImage(),
                    ivReward, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_skip_to_free_play: {
                goToSelectTopics();
                break;
            }
            case R.id.btn_buy_voucher: {
                // This only starts the purchase flow; its outcome is handled in onActivityResult
                // and by the local receiver.
                InAppPurchaseUtil.getInstance(TournamentModeActivity.this).purchaseItem("tournament_voucher_purchase_2");
                break;
            }
        }
    }

    private void goToSelectTopics() {
        Intent intent = new Intent(TournamentModeActivity.this, SelectTopicActivity.class);
        startActivity(intent);
        // Finishing removes this screen, so pressing back from topic selection does not return
        // here.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null data intent returns at once, without reaching the billing helper or super.
        if (data == null) {
            return;
        }
        IabHelper mHelper = InAppPurchaseUtil.getInstance(TournamentModeActivity.this).getmHelper();
        // The helper consumes the results it recognises, and only the others go to super; when the
        // helper is null, super is not called at all.
        if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
