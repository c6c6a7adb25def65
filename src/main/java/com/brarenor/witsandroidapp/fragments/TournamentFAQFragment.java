/*
 * Shows a tournament screen: a reward card with participant progress, a header for the user's
 * tournament registration, a winner row once a tournament has ended, and a fixed FAQ list built
 * from string resources. The tournamentModel field is the shared state: onAttach loads it from
 * MainStorageUtil, the local broadcast receiver replaces it, and every update method reads it.
 * onResume and each broadcast redraw the screen by calling updateUserHeaderView,
 * updateTournamentView and handleTournamentViewState in a set order. The update methods write to
 * view fields that setupViews binds in onViewCreated, so they depend on it having run first.
 */
package com.brarenor.witsandroidapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.adapters.FAQAdapter;
import com.brarenor.witsandroidapp.modelClasses.ActiveTournamentModel;
import com.brarenor.witsandroidapp.modelClasses.FAQModel;
import com.brarenor.witsandroidapp.modelClasses.FriendModel;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.InAppPurchaseUtil;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.TextUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class TournamentFAQFragment extends Fragment implements View.OnClickListener  {

    /**
     * Set in onAttach and used for storage, strings, image loading and the receiver; onClick also
     * casts it to MainActivity.
     */
    Context context;
    private RecyclerView rvFaqs;
    private TextView tvRewardTitle, tvRewardDesc, tvParticipantsCount, tvUserName, tvGemsCount;
    private ImageView ivRewardImage, ivUserImage, ivStarGemIndicator, winnerPic;
    private ImageView ivNoTournament;
    private LocalBroadcastReceiver localBroadcastReceiver;

    /**
     * Null means there is no tournament to show, and updateTournamentView then falls back to
     * noDataView.
     */
    private ActiveTournamentModel tournamentModel;
    private View rewardsContainer;
    private View addMeContainer;
    private View winnerView;
    private TextView winnerName;
    ProgressBar progressBar, progressBarParticipants;
    private View userContainer;
    private View userContainerBg;
    /**
     * Rebuilt from the resource arrays each time the view is created.
     */
    private ArrayList<FAQModel> faqsList;
    Button btnBuyVoucher,btnRankings;
    TextView tvHeader;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Starts from the tournament MainActivity has stored; a later broadcast replaces it.
        tournamentModel = MainStorageUtil.getInstance(context).getActiveTournamentModel(context);
        // The receiver stays registered from attach until onDestroy, so broadcasts also arrive
        // while the fragment is not resumed.
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tournament_f_a_q, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
    }

    /**
     * Binds every view field, then builds the FAQ list. The add-me row and the buy-voucher button
     * share this fragment as click listener, and both lead to the same purchase.
     */
    private void setupViews(View view) {
        progressBar = (ProgressBar)view. findViewById(R.id.progress_bar);
        tvRewardTitle=(TextView) view.findViewById(R.id.tv_reward_title);
        tvRewardDesc=(TextView) view.findViewById(R.id.tv_reward_desc);
        tvParticipantsCount=(TextView) view.findViewById(R.id.tv_participants_count);
        tvUserName=(TextView) view.findViewById(R.id.tv_user_name);
        tvGemsCount=(TextView) view.findViewById(R.id.tv_gems_count);
        progressBarParticipants=(ProgressBar)view.findViewById(R.id.pb_tournament_participants);
        ivRewardImage=(ImageView) view.findViewById(R.id.iv_reward_image);
        ivUserImage=(ImageView) view.findViewById(R.id.iv_user_image);
        ivStarGemIndicator=(ImageView) view.findViewById(R.id.iv_premium_user_indicator);
        rewardsContainer=view.findViewById(R.id.tournament_container);
        addMeContainer=view.findViewById(R.id.ll_add_me_container);
        userContainer=view.findViewById(R.id.userContainer);
        userContainerBg=view.findViewById(R.id.user_headerView_background);
        btnBuyVoucher=(Button)view.findViewById(R.id.btn_buy_voucher);
        btnRankings=(Button)view.findViewById(R.id.btn_rankings);
        ivNoTournament=(ImageView)view.findViewById(R.id.iv_no_data);
        winnerView=view.findViewById(R.id.ll_winner);
        winnerPic=(ImageView) view.findViewById(R.id.iv_winner);
        winnerName=(TextView) view.findViewById(R.id.tvWinnerName);
        faqsList=new ArrayList<>();
        addMeContainer.setOnClickListener(this);
        btnBuyVoucher.setOnClickListener(this);
        btnRankings.setOnClickListener(this);
        rvFaqs = (RecyclerView) view.findViewById(R.id.rvFaqs);
        // Turns off nested scrolling, so the FAQ list does not scroll on its own inside the
        // screen.
        rvFaqs.setNestedScrollingEnabled(false);
        populateFaqsList();
        setupAdapter();
    }

    /**
     * Pairs the two arrays by index. The answers array must hold at least as many items as the
     * questions array or the loop throws; extra answers are ignored.
     */
    private void populateFaqsList() {
        String[] arrQuestions = getResources().getStringArray(R.array.questions);
        String[] arrAnswers = getResources().getStringArray(R.array.answers);
        for (int i=0;i<arrQuestions.length;i++){
            FAQModel faqModel=new FAQModel();
            faqModel.setQuestion(arrQuestions[i]);
            faqModel.setAnswer(arrAnswers[i]);
            faqsList.add(faqModel);
        }
    }

    private void setupAdapter() {
        FAQAdapter adapter = new FAQAdapter(context,faqsList );
        rvFaqs.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        rvFaqs.setAdapter(adapter);
    }

    /**
     * Fills the reward card. Status 1 shows participant progress and the buy button; any other
     * status hides them and swaps the reward description for the inactive-tournament text.
     */
    private void updateTournamentView() {
        if(tournamentModel == null) {
            noDataView();
            return;
        }

        int status = TextUtils.getIntValue(tournamentModel.getStatus());
        String tournamentDesc = tournamentModel.getRewardDescription();

        if(status == 1) {
            double allParticipantsCount = TextUtils.getIntValue(tournamentModel.getTotalParticipants());
            tvRewardDesc.setMaxLines(3);
            double participantsCount = TextUtils.getIntValue(tournamentModel.getJoinedParticipantsCount());
            progressBarParticipants.setMax((int) allParticipantsCount);
            progressBarParticipants.setProgress((int) participantsCount);

            // The remaining places as a share of all places. Example: 200 total and 150 joined
            // gives 50 left, which is 25 percent. If more have joined than there are places, it is
            // clamped to 0.
            double percentage = allParticipantsCount - participantsCount;
            if(percentage < 0) {
                percentage = 0;
            }

            // The guard also skips the division when nothing is left, so 0 total and 0 joined
            // shows 0 and never divides 0 by 0.
            if(percentage > 0) {
                percentage = ( percentage / allParticipantsCount) * 100;
            }

            // The cast truncates: 3 places with 2 joined gives 33.33, which is shown as "33"
            // followed by the left-participants text.
            String participantsString = (int)percentage + getString(R.string.left_participants);
            tvParticipantsCount.setText(participantsString);

            progressBarParticipants.setVisibility(View.VISIBLE);
            tvParticipantsCount.setVisibility(View.VISIBLE);
            btnBuyVoucher.setVisibility(View.VISIBLE);
        } else {
            tvRewardDesc.setMaxLines(5);
            progressBarParticipants.setVisibility(View.GONE);
            tvParticipantsCount.setVisibility(View.GONE);
            tournamentDesc = context.getString(R.string.tournament_inactive_desc);
            btnBuyVoucher.setVisibility(View.GONE);
        }

        tvRewardTitle.setText(tournamentModel.getRewardName());
        tvRewardDesc.setText(tournamentDesc);
        rewardsContainer.setVisibility(View.VISIBLE);
        ivNoTournament.setVisibility(View.GONE);

        // The spinner shows while the reward image loads and hides on success or failure. With no
        // image URL it is hidden at once.
        if(!TextUtils.isEmpty(tournamentModel.getRewardImage())) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.mipmap.icon)
                    .showImageOnFail(R.mipmap.icon)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            imageLoader.displayImage(tournamentModel.getRewardImage(), ivRewardImage, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // Runs after the visibility settings above and can override them, for example hiding the
        // buy button again for a registered user in an active tournament.
        handleTournamentViewState();
        setupWinnerView();
    }

    /**
     * A registered user (flag 1) gets the user header with name, gem count and photo. Otherwise
     * the add-me row is shown only when there is no tournament or its status is 1; for any other
     * status it is left as it was.
     */
    private void updateUserHeaderView() {
        MainStorageUtil storage = MainStorageUtil.getInstance(context);
        int isUserRegistered = storage.getIsUserRegisteredToTournament();
        if(isUserRegistered == 1) {
            addMeContainer.setVisibility(View.GONE);
            userContainer.setVisibility(View.VISIBLE);
            ivStarGemIndicator.setImageResource(R.drawable.gem);

            UserModel userModel = storage.getUserModel();
            // Without a stored user the header stays visible with only the gem icon set, and the
            // name and gem texts keep whatever they held before.
            if(userModel == null) {
                return;
            }
           String profileImage = userModel.getProfileImage();
           String gemsCount = userModel.getGems();

            tvUserName.setText(userModel.getDisplayName());
            tvUserName.setTextColor(getResources().getColor(R.color.white));

            // The gems value is inserted as a string into the number_of_gems format resource.
            tvGemsCount.setText(String.format(getString(R.string.number_of_gems), gemsCount));
            tvGemsCount.setVisibility(View.VISIBLE);
            tvGemsCount.setTextColor(getResources().getColor(R.color.white));
            if(!TextUtils.isEmpty(profileImage)) {
                ImageLoader imageLoader = ImageLoader.getInstance();
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.pic)
                        .showImageForEmptyUri(R.drawable.pic)
                        .showImageOnFail(R.drawable.pic)
                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                imageLoader.displayImage(profileImage, ivUserImage, options);
            }
        } else {
            if(tournamentModel != null) {
                int status = TextUtils.getIntValue(tournamentModel.getStatus());
                if (status == 1) {
                    addMeContainer.setVisibility(View.VISIBLE);
                }
            } else {
                addMeContainer.setVisibility(View.VISIBLE);
            }
            // Hidden for every unregistered user, whatever the tournament status.
            userContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses between the rankings button, the buy button and participant progress from the
     * tournament status, the state GeneralUtils reports and the registration flag. It then enables
     * or disables the buy button from the user's gems.
     */
    private void handleTournamentViewState() {
        MainStorageUtil storage = MainStorageUtil.getInstance(context);
        UserModel userModel = storage.getUserModel();
        int isUserRegistered = storage.getIsUserRegisteredToTournament();

        if(tournamentModel != null) {
            int tournamentStatus = TextUtils.getIntValue(tournamentModel.getStatus());
            // An ended tournament (status 0) returns early, so the gem check at the end is skipped
            // and the buy button keeps its enabled state.
            if(tournamentStatus == 0) {
                btnRankings.setVisibility(View.VISIBLE);
                return;
            } else {   // pick the controls to show from the tournament state and registration
                // The state comes from GeneralUtils using the model and its start time and is
                // compared with Constants.TournamentState values.
                long startTime = tournamentModel.getStartTime();
                int state = GeneralUtils.getTournamentState(tournamentModel, startTime);
                if(state == Constants.TournamentState.ACTIVE.value && isUserRegistered == 1) {
                    btnBuyVoucher.setVisibility(View.GONE);
                    progressBarParticipants.setVisibility(View.VISIBLE);
                    tvParticipantsCount.setVisibility(View.VISIBLE);
                    btnRankings.setVisibility(View.GONE);
                }else if((state == Constants.TournamentState.KICKED_OFF.value ||state == Constants.TournamentState.PREP_TIME.value) && isUserRegistered == 1){
                    // registered while kicked off or in prep time: show rankings, hide participants progress
                    btnBuyVoucher.setVisibility(View.VISIBLE);
                    progressBarParticipants.setVisibility(View.GONE);
                    tvParticipantsCount.setVisibility(View.GONE);
                    btnRankings.setVisibility(View.VISIBLE);
                } else {
                    btnRankings.setVisibility(View.GONE);
                    progressBarParticipants.setVisibility(View.VISIBLE);
                    tvParticipantsCount.setVisibility(View.VISIBLE);
                    btnBuyVoucher.setVisibility(View.VISIBLE);
                }
            }
        }

        // With no tournament, control reaches here directly. A registered user with 25 or more
        // gems gets a disabled buy button: 30 gems disables it, 24 enables it, and an unregistered
        // user with 100 gems keeps it enabled.
        if(userModel != null) {
            int userGems = TextUtils.getIntValue(userModel.getGems());
            if(isUserRegistered == 1 && (userGems >= 25)) {
                btnBuyVoucher.setEnabled(false);
            } else {
                btnBuyVoucher.setEnabled(true);
            }
        }
    }

    /**
     * Reads the tournament from storage instead of the tournamentModel field, so after an
     * action_tournament_loaded broadcast the winner row follows the stored tournament even if the
     * field now holds another one.
     */
    private void setupWinnerView() {
        MainStorageUtil storage = MainStorageUtil.getInstance(context);
        ActiveTournamentModel activeTournamentModel = storage.getActiveTournamentModel(context);
        if (activeTournamentModel == null) {
            winnerView.setVisibility(View.GONE);
            return;
        }

        int status = TextUtils.getIntValue(activeTournamentModel.getStatus());
        if(status == 0) {
            ArrayList<FriendModel> topUsers = storage.getGlobalRankingList();
            // With no ranking data it returns without touching winnerView, so the row keeps its
            // earlier visibility.
            if (topUsers == null || topUsers.size() == 0) {
                return;
            }
            // Hides the add-me row, which is why onResume updates the user header before calling
            // this.
            addMeContainer.setVisibility(View.GONE);
            winnerView.setVisibility(View.VISIBLE);
            // The first ranking entry is taken as the winner.
            FriendModel friendModel = topUsers.get(0);
            String name = friendModel.getDisplayName() + " " + context.getString(R.string.won_tournament);
            winnerName.setText(name);

            ImageLoader imageLoader = ImageLoader.getInstance();
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.pic)
                    .showImageForEmptyUri(R.drawable.pic)
                    .showImageOnFail(R.drawable.pic)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            imageLoader.displayImage(friendModel.getProfileImage(), winnerPic, options);
        } else {
            winnerView.setVisibility(View.GONE);
        }
    }

    /**
     * Only the reward card and the add-me row are hidden; the user header and the winner row are
     * left as they are.
     */
    private void noDataView() {
        ivNoTournament.setVisibility(View.VISIBLE);
        rewardsContainer.setVisibility(View.GONE);
        addMeContainer.setVisibility(View.GONE);
    }

    /**
     * These action strings must match the ones the senders use, and onReceive compares against the
     * same literals.
     */
    private void registerReceiver() {
        localBroadcastReceiver = new LocalBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_in_app_purchase");
        intentFilter.addAction("action_tournament_loaded");
        intentFilter.addAction("action_is_user_registered");
        intentFilter.addAction("action_tournament_started");
        LocalBroadcastManager.getInstance(context).registerReceiver(localBroadcastReceiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        // The add-me row and the buy button fall through to the same purchase.
        switch (v.getId()){
            case R.id.ll_add_me_container:
            case  R.id.btn_buy_voucher:
                buyVoucher();
                break;
            case  R.id.btn_rankings:
                ((MainActivity)context).update(  new GlobalRankFragment(), true);
                break;

        }

    }

    private void buyVoucher() {
        // Nothing is returned here. The screen refreshes after a purchase only when an
        // action_in_app_purchase broadcast reaches the receiver.
        InAppPurchaseUtil.getInstance(context).purchaseItem("tournament_voucher_purchase_2");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header is updated first, because setupWinnerView inside updateTournamentView may
        // then hide the add-me row. The tournament is the stored one until a broadcast sets it.
        updateUserHeaderView();
        updateTournamentView();
        // Repeats what updateTournamentView already ran, except when tournamentModel is null:
        // updateTournamentView then returns early, and only this call applies the buy-button gem
        // check.
        handleTournamentViewState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onAttach, using the same context.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(localBroadcastReceiver);
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so the receiver can update views and
     * tournamentModel directly.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // After a purchase or a tournament start the tournament is reloaded from storage, and
            // every part of the header is refreshed.
            if(action.equals("action_in_app_purchase") || action.equals("action_tournament_started")) {
                MainStorageUtil storage = MainStorageUtil.getInstance(context);
                tournamentModel = storage.getActiveTournamentModel(context);
                updateTournamentView();
                updateUserHeaderView();
                handleTournamentViewState();
            } else if(action.equals("action_tournament_loaded")) {
                // The model comes from the broadcast extra rather than from storage; a missing
                // extra gives null and the no-data view. The user header is not refreshed on this
                // action.
                tournamentModel = (ActiveTournamentModel)intent.getSerializableExtra("active_tournament_model");
                updateTournamentView();
                handleTournamentViewState();
            } else if(action.equals("action_is_user_registered")) {
                updateUserHeaderView();
                handleTournamentViewState();
            }
        }
    }
}
