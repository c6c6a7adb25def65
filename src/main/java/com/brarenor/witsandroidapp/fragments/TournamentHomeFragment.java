/*
 * Drives the tournament tab: a reward card with a participant progress bar, a user header, and
 * play and challenge cards, all redrawn from stored data. The tournament starts as what
 * MainStorageUtil holds and is later replaced by local broadcasts about purchases, loading,
 * kickoff and registration; the user and the registration flag are read fresh from MainStorageUtil
 * on each redraw. onAttach registers the receiver, onViewCreated binds views, and onResume redraws
 * the header, then the tournament card, then the button states. setupTournamentView ends in
 * handleTournamentViewState, which ends in setCardsView, so later steps override visibility set by
 * earlier ones. Clicks lead to game play through MainActivity, to the voucher purchase, or to the
 * reward details screen.
 */
package com.brarenor.witsandroidapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.activity.TournamentRewardActivity;
import com.brarenor.witsandroidapp.modelClasses.ActiveTournamentModel;
import com.brarenor.witsandroidapp.modelClasses.TopicsModel;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.DialogUtils;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.InAppPurchaseUtil;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.utils.TextUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Random;

public class TournamentHomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDestroy; every view update and storage lookup here goes
     * through it.
     */
    Context context;
    String ITEM_SKU = "tournament_voucher_purchase_2";
    MediaPlayer mediaPlayer;
    private Button btnVoucherPurchase;
    private Button btnMoreDetails;
    private TextView tvRewardTitle;
    private TextView tvRewardDesc;
    private TextView tvParticipantsCount;
    private TextView tvGemsCount;
    private TextView headingTopic;
    private ImageView ivRewardImage;
    private ImageView ivChallengeContainerGem;
    private ImageView ivPlayContainerGem;
    private ImageView ivNoTournament;
    private ImageView ivUserImage;
    private ImageView ivStarGemIndicator;
    private TextView tvUsername;
    private ProgressBar progressBar;
    private ProgressBar pbParticipants;
    private View rewardsContainer;
    private View userHeaderViewBg;
    private View addMeContainer;
    private View challengeContainer;
    private View userContainer;
    /**
     * Shared tournament state read by every view method; the receiver swaps it on broadcasts, and
     * null means the no-tournament image is shown.
     */
    private ActiveTournamentModel tournamentModel;
    /**
     * User read once when the views are built; setUserView and the challenge click use this copy,
     * while other methods reread the user from storage.
     */
    private UserModel userModel;
    private CardView cvChallenge;
    private CardView cvPlay;
    private InAppPurchaseBroadCastReceiver inAppPurchaseBroadCastReceiver;
    String points;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Starts from the tournament MainActivity has stored; a later broadcast replaces it.
        tournamentModel = MainStorageUtil.getInstance(context).getActiveTournamentModel(context);
        // Runs after context is assigned because registration needs it; the receiver stays
        // registered until onDestroy.
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tournament_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All view binding happens here, so the view methods below depend on onViewCreated having
        // run first.
        setupView(view);
    }

    /**
     * Listens on the local broadcast manager for the purchase, loaded, registered and started
     * actions handled in InAppPurchaseBroadCastReceiver.
     */
    private void registerReceiver() {
        inAppPurchaseBroadCastReceiver = new InAppPurchaseBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_in_app_purchase");
        filter.addAction("action_tournament_loaded");
        filter.addAction("action_is_user_registered");
        filter.addAction("action_tournament_started");

        LocalBroadcastManager.getInstance(context).registerReceiver(inAppPurchaseBroadCastReceiver, filter);
    }

    private void setupView(View view) {
        // Setup AdManagerAdView
        AdManagerAdView adView = view.findViewById(R.id.adManagerAdView);

        // Kept in the field so setUserView and the challenge click can use it without another
        // storage read.
        userModel = MainStorageUtil.getInstance(context).getUserModel();

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        tvRewardTitle = (TextView) view.findViewById(R.id.tv_reward_title);
        tvRewardDesc = (TextView) view.findViewById(R.id.tv_reward_desc);
        tvParticipantsCount = (TextView) view.findViewById(R.id.tv_participants_count);
        pbParticipants = (ProgressBar) view.findViewById(R.id.pb_tournament_participants);

        ivRewardImage = (ImageView) view.findViewById(R.id.iv_reward_image);
        ivChallengeContainerGem = (ImageView) view.findViewById(R.id.iv_challenge_container_gem);
        ivPlayContainerGem = (ImageView) view.findViewById(R.id.iv_play_container_gem);

        rewardsContainer = view.findViewById(R.id.tournament_container);
        ivNoTournament = (ImageView) view.findViewById(R.id.iv_no_data);
        addMeContainer = view.findViewById(R.id.ll_add_me_container);
        userContainer = view.findViewById(R.id.ll_username_container);

        ivUserImage = (ImageView) view.findViewById(R.id.iv_user_image);
        ivStarGemIndicator = (ImageView) view.findViewById(R.id.iv_premium_user_indicator);
        tvUsername = (TextView) view.findViewById(R.id.tv_user_name);
        tvGemsCount = (TextView) view.findViewById(R.id.tv_gems_count);
        userHeaderViewBg = view.findViewById(R.id.user_headerView_background);
        headingTopic = (TextView) view.findViewById(R.id.headingTopic);
        challengeContainer = view.findViewById(R.id.challenge_container);

        View playContainer = view.findViewById(R.id.play_container);

        cvChallenge = view.findViewById(R.id.cv_challenge);
        cvPlay = view.findViewById(R.id.cv_play);

        btnVoucherPurchase = (Button) view.findViewById(R.id.btn_buy_voucher);
        btnMoreDetails = (Button) view.findViewById(R.id.btn_more_details);

        // Every clickable view routes to this fragment's onClick, which tells them apart by view
        // id.
        btnVoucherPurchase.setOnClickListener(this);
        btnMoreDetails.setOnClickListener(this);
        challengeContainer.setOnClickListener(this);
        playContainer.setOnClickListener(this);
        addMeContainer.setOnClickListener(this);
        rewardsContainer.setOnClickListener(this);

        TextView playRightNow = view.findViewById(R.id.play_right_now);
        TextView challengeRightNow = view.findViewById(R.id.challenge_right_now);

        // Each label gets its own random count from getRandomNumber, so the two cards usually show
        // different numbers.
        playRightNow.setText(String.format(getString(R.string.playing_right_now), getRandomNumber()));
        challengeRightNow.setText(String.format(getString(R.string.playing_right_now), getRandomNumber()));


        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Only the name and avatar are drawn here; the tournament card and header wait for
        // onResume.
        setUserView();
    }

    /**
     * nextInt(3001) gives 0 to 3000, so adding 2000 yields a value from 2000 to 5000 inclusive.
     */
    private int getRandomNumber() {
        Random rand = new Random();
        return rand.nextInt((5000 - 2000) + 1) + 2000;

    }

    /**
     * Without a stored user the name and avatar keep their layout defaults.
     */
    private void setUserView() {
        if (userModel == null)
            return;
        tvUsername.setText(userModel.getDisplayName());

        ImageLoader imageLoader = ImageLoader.getInstance();
        // The same placeholder drawable covers loading, an empty URI and a failed load, so the
        // avatar slot is never left blank.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic)
                .showImageForEmptyUri(R.drawable.pic)
                .showImageOnFail(R.drawable.pic)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        imageLoader.displayImage(userModel.getProfileImage(), ivUserImage, options);
    }

    /**
     * Draws the reward card from tournamentModel; status 1 shows the live layout with participants
     * and the voucher button, and any other status shows the inactive text instead of the reward
     * description.
     */
    private void setupTournamentView() {
        if (tournamentModel == null) {
            // With no tournament only the no-data image is shown; handleTournamentViewState is not
            // reached, so onResume calls it again itself.
            noDataView();
            return;
        }

        int isActive = TextUtils.getIntValue(tournamentModel.getStatus());
        String description = tournamentModel.getRewardDescription();

        if (isActive == 1) {
            // Counts are held as doubles so the division below keeps its fraction before being cut
            // to an int.
            double totalParticipants = TextUtils.getIntValue(tournamentModel.getTotalParticipants());
            double joined = TextUtils.getIntValue(tournamentModel.getJoinedParticipantsCount());

            pbParticipants.setMax((int) totalParticipants);
            pbParticipants.setProgress((int) joined);


            // Example: total 200 and joined 150 give difference 50 and result 25, shown as 25
            // followed by the left_participants text.
            double difference = totalParticipants - joined;
            // If more have joined than the total, the difference is clamped to 0 so the text never
            // shows a negative figure.
            if (difference < 0.0) //Safe check
                difference = 0.0;

            double result = 0;
            // The check on difference also avoids dividing by zero: with total 0, difference is at
            // most 0 and result stays 0.
            if (difference > 0)
                result = (difference / totalParticipants) * 100;

            String participantsLeft = String.valueOf((int) result) + getString(R.string.left_participants);
            tvParticipantsCount.setText(participantsLeft);

            pbParticipants.setVisibility(View.VISIBLE);
            tvParticipantsCount.setVisibility(View.VISIBLE);

            btnVoucherPurchase.setVisibility(View.VISIBLE);

            // The live layout gets three lines in the regular font; the inactive branch uses five
            // lines in bold, so each branch must set both.
            tvRewardDesc.setMaxLines(3);
            Typeface mediumFont = Typeface.createFromAsset(context.getAssets(),"fonts/ArchivoNarrow-Regular.otf");
            tvRewardDesc.setTypeface(mediumFont);

        } else {
            pbParticipants.setVisibility(View.GONE);
            tvParticipantsCount.setVisibility(View.GONE);

            // The stored reward description is replaced by the fixed inactive text, while the
            // title below still uses the reward name.
            description = context.getString(R.string.tournament_inactive_desc);
            btnVoucherPurchase.setVisibility(View.GONE);

            tvRewardDesc.setMaxLines(5);
            Typeface boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/ArchivoNarrow-Bold.otf");
            tvRewardDesc.setTypeface(boldFont);
        }

        tvRewardTitle.setText(tournamentModel.getRewardName());
        tvRewardDesc.setText(description);
        rewardsContainer.setVisibility(View.VISIBLE);
        ivNoTournament.setVisibility(View.GONE);

        // The spinner is shown only while a reward image is loading; it is hidden on failure or
        // completion, or at once when there is no image URL.
        if (!TextUtils.isEmpty(tournamentModel.getRewardImage())) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.mipmap.icon)
                    .showImageOnFail(R.mipmap.icon)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            imageLoader.displayImage(tournamentModel.getRewardImage(), ivRewardImage, options,
                    new SimpleImageLoadingListener() {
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
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        } else
            progressBar.setVisibility(View.GONE);

        // Runs after the visibility above because it overrides the voucher button and participant
        // views based on tournament state and registration.
        handleTournamentViewState();
    }

    private void noDataView() {
        ivNoTournament.setVisibility(View.VISIBLE);
        rewardsContainer.setVisibility(View.GONE);
    }


    /**
     * Dims the challenge card for users with no friends, then colors both cards by tournament
     * state; the alpha step runs even when there is no tournament.
     */
    private void setCardsView() {
        UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
        if (userModel != null) {
            String friendsCount = userModel.getTotalFriends();
            // An empty friends count is treated as zero friends, as in onClick.
            if (TextUtils.isEmpty(friendsCount)) {
                // Example: an empty count becomes "0", parses to 0, and the challenge card is
                // drawn at half opacity.
                friendsCount = "0";
            }

            int count = Integer.parseInt(friendsCount);
            if (count == 0) {
                // If user does not have friends
                challengeContainer.setAlpha(0.5f);
            } else {
                challengeContainer.setAlpha(1f);
            }
        }

        if (this.tournamentModel == null)
            return;

        // Update cards view according to tournament status

        long startTimestamp = tournamentModel.getStartTime();
        int isRegistered = MainStorageUtil.getInstance(context).getIsUserRegisteredToTournament();
        int state = GeneralUtils.getTournamentState(tournamentModel, startTimestamp);

        // Black cards with gem icons appear only after kickoff for a registered user; every other
        // state resets them to white with gems hidden.
        if (state == Constants.TournamentState.KICKED_OFF.value && isRegistered == 1) {
            cvChallenge.setCardBackgroundColor(getResources().getColor(R.color.black));
            cvPlay.setCardBackgroundColor(getResources().getColor(R.color.black));

            ivPlayContainerGem.setVisibility(View.VISIBLE);
            ivChallengeContainerGem.setVisibility(View.VISIBLE);
        } else {
            cvChallenge.setCardBackgroundColor(getResources().getColor(R.color.white));
            cvPlay.setCardBackgroundColor(getResources().getColor(R.color.white));

            ivPlayContainerGem.setVisibility(View.GONE);
            ivChallengeContainerGem.setVisibility(View.GONE);
        }
    }

    /**
     * Routes clicks by view id: challenge, play, voucher purchase, or reward details.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.challenge_container:
                // An empty count, or no stored user, is treated as zero friends, so the invite
                // dialog is shown instead of a challenge.
                String friendsCount = userModel != null ? userModel.getTotalFriends() : null;
                if (TextUtils.isEmpty(friendsCount)) {
                    friendsCount = "0";
                }

                // Example: a count of "3" goes to the challenge flow, while "0" or an empty value
                // opens the invite dialog.
                int count = Integer.parseInt(friendsCount);
                if (count == 0) {
                    DialogUtils.showDialog(context, context.getString(R.string.invite),
                            context.getString(R.string.invite_friends_on_wits), context.getString(R.string.invite_now), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog is dismissed before the share intent starts, so
                                    // it is gone when the user returns.
                                    DialogUtils.dismiss();
                                    GeneralUtils.shareIntent(context);
                                }
                            });
                } else
                    invokeGamePlayFlow(context, context.getString(R.string.you_are_about_to_challenge));
                break;
            case R.id.play_container:
                invokeGamePlayFlow(context, context.getString(R.string.connect_to_random_player));
                break;

            // The add-me area and the buy button start the same in-app purchase; the outcome
            // arrives later as the action_in_app_purchase broadcast.
            case R.id.ll_add_me_container:
            case R.id.btn_buy_voucher:
                InAppPurchaseUtil.getInstance(context).purchaseItem("tournament_voucher_purchase_2");
                break;

            case R.id.tournament_container:
            case R.id.btn_more_details:
                Intent intent = new Intent(context, TournamentRewardActivity.class);
                // The details screen opens even without a tournament, just without the
                // tournament_model extra.
                if (tournamentModel != null)
                    intent.putExtra("tournament_model", tournamentModel);
                startActivity(intent);
                break;
        }
    }

    /**
     * Hands the chosen description to a new HomeFragment as the game_type_Desc argument and swaps
     * it in through MainActivity.update; the host must be a MainActivity for the cast to succeed.
     */
    private void invokeGamePlayFlow(Context context, String desc) {
        Bundle bundle = new Bundle();
        bundle.putString("game_type_Desc", desc);
        HomeFragment homeFragment = new HomeFragment();
        homeFragment.setArguments(bundle);
        ((MainActivity) context).update(homeFragment, true);
    }

    /**
     * Static helper that resets and reloads home data: table data is cleared, the favourite topics
     * are copied from storage into MainStorageUtil, and home content is requested again.
     */
    public static void updateContent(Context context, boolean isFromHome) {
        MainStorageUtil mainStorage = MainStorageUtil.getInstance(context);

        // Clear stored table data
        mainStorage.getDataBaseHandler().deleteDataFromTable();

        // Topics are set before getHomeContent is called so the reload sees the current
        // favourites.
        ArrayList<TopicsModel> topics = StorageUtils.getTopicsList(context, "user_fav_topics_list");
        mainStorage.setUserTopicsList(topics);

        // Reload home content
        mainStorage.getHomeContent(context, isFromHome);
    }

    /**
     * Each return to the fragment redraws from storage, picking up purchases or registration
     * changes made elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUserHeaderView();
        setupTournamentView();
        // Also runs when tournamentModel is null, where setupTournamentView returned early, so the
        // gem check and setCardsView still run.
        handleTournamentViewState();
    }

    // Handle user as per their tournament participation state
    private void handleTournamentViewState() {
        // Change states of buttons and other views
        MainStorageUtil mainStorage = MainStorageUtil.getInstance(context);
        UserModel userModel = mainStorage.getUserModel();
        int isRegistered = mainStorage.getIsUserRegisteredToTournament();

        if (tournamentModel != null) {
            int tournamentStatus = TextUtils.getIntValue(tournamentModel.getStatus());
            // Status 0 returns here, leaving the inactive layout from setupTournamentView and
            // skipping the gem check and setCardsView.
            if (tournamentStatus == 0) {
                return;
            }
            long startTimeStamp = tournamentModel.getStartTime();
            int state = GeneralUtils.getTournamentState(tournamentModel, startTimeStamp);

            // An active tournament with a registered user shows only the details button; the
            // purchase and participant views are hidden.
            if (state == Constants.TournamentState.ACTIVE.value && isRegistered == 1) {
                // User is participating today
                btnVoucherPurchase.setVisibility(View.GONE);
                pbParticipants.setVisibility(View.GONE);
                tvParticipantsCount.setVisibility(View.GONE);

                btnMoreDetails.setVisibility(View.VISIBLE);
            } else if (state == Constants.TournamentState.KICKED_OFF.value || state == Constants.TournamentState.PREP_TIME.value) {

                // At kickoff or prep time a registered user keeps the voucher button but loses the
                // participant views and details button.
                if (isRegistered == 1) {
                    // User has participated on kickoff day
                    btnVoucherPurchase.setVisibility(View.VISIBLE);
                    pbParticipants.setVisibility(View.GONE);
                    tvParticipantsCount.setVisibility(View.GONE);

                    btnMoreDetails.setVisibility(View.GONE);

                } else {
                    // User did not participate on day of kickoff
                    btnMoreDetails.setVisibility(View.GONE);
                    pbParticipants.setVisibility(View.VISIBLE);
                    tvParticipantsCount.setVisibility(View.VISIBLE);
                    btnVoucherPurchase.setVisibility(View.VISIBLE);
                }
            } else {
                // User is free or have not participated today
                btnMoreDetails.setVisibility(View.GONE);
                pbParticipants.setVisibility(View.VISIBLE);
                tvParticipantsCount.setVisibility(View.VISIBLE);
                btnVoucherPurchase.setVisibility(View.VISIBLE);
            }
        }

        // Disable voucher purchase for registered users with enough gems
        if (userModel != null) {
            String gems = userModel.getGems();
            int userGems = TextUtils.getIntValue(gems);
            // Example: a registered user with 25 gems gets a disabled button, while one with 24
            // gems, or any unregistered user, gets an enabled one.
            if (isRegistered == 1 && userGems >= 25) {
                btnVoucherPurchase.setEnabled(false);
            } else {
                btnVoucherPurchase.setEnabled(true);
            }
        }

        setCardsView();
    }

    /**
     * Chooses the header style from the registration flag: tournament background with gem icon and
     * gem count, or free background with star icon and no count.
     */
    private void updateUserHeaderView() {
        MainStorageUtil mainStorage = MainStorageUtil.getInstance(context);
        UserModel userModel = mainStorage.getUserModel();
        int isRegistered = mainStorage.getIsUserRegisteredToTournament();

        if (isRegistered == 1) {
            userHeaderViewBg.setBackground(context.getResources().getDrawable(R.drawable.bg_tournament_user));
            ivStarGemIndicator.setImageResource(R.drawable.gem);

            // When registered but no user is stored, the gem count keeps whatever visibility and
            // text it had before.
            if (userModel != null) {
                tvGemsCount.setVisibility(View.VISIBLE);
                tvGemsCount.setText(String.format(getString(R.string.number_of_gems), userModel.getGems()));
            }
        } else {
            userHeaderViewBg.setBackground(context.getResources().getDrawable(R.drawable.bg_free_user));
            ivStarGemIndicator.setImageResource(R.drawable.star);
            tvGemsCount.setVisibility(View.GONE);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering runs before context is cleared because the broadcast manager lookup needs
        // it.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(inAppPurchaseBroadCastReceiver);
        context = null;
        mediaPlayer = null;
    }

    /**
     * Applies tournament broadcasts to this fragment's views; each action redraws only the parts
     * it affects.
     */
    private class InAppPurchaseBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A purchase or kickoff can change both registration and tournament data, so the
            // header, card and button states are all redrawn.
            if (action.equals("action_in_app_purchase") || action.equals("action_tournament_started")) {
                MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(context);
                // After a purchase or a tournament start, the tournament is re-read from storage
                // rather than taken from the intent.
                tournamentModel = mainStorageUtil.getActiveTournamentModel(context);

                updateUserHeaderView();
                setupTournamentView();
                handleTournamentViewState();
            } else if (action.equals("action_tournament_loaded")) {
                // Sets tournament model with data received in the broadcast
                tournamentModel = (ActiveTournamentModel) intent.getSerializableExtra("active_tournament_model");
                setupTournamentView();
                handleTournamentViewState();
            } else if (action.equals("action_is_user_registered")) {
                // Registration changes only the header style and the button states, so the reward
                // card is not redrawn.
                updateUserHeaderView();
                handleTournamentViewState();
            }
        }
    }

}
