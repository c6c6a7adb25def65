/*
 * Builds the home screen from data held by MainStorageUtil: the user's profile summary, a strip of
 * favourite topics and two strips of offline encounters. onCreateView calls init, which fills the
 * header and then builds the three strips through setupViewTopics, setupViewMyEncounters and
 * setupViewPendingEncounters. onResume, setUserVisibleHint, reload and swipe-to-refresh rebuild
 * the encounter strips again. Tapping a pending encounter runs processEncounter, which accepts or
 * rejects it on the server through ExecuteEncounterTask and can hide the tile and lower the shared
 * pendingCounterValue. Most methods use the Context kept in onAttach, and navigation casts it to
 * MainActivity, so the fragment expects that host.
 */
package com.brarenor.witsandroidapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.google.gson.GsonBuilder;
import com.brarenor.witsandroidapp.ExecuteEncounterTask;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.activity.GamePlayActivity;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.activity.ProfileActivity;
import com.brarenor.witsandroidapp.activity.SelectTopicActivity;
import com.brarenor.witsandroidapp.modelClasses.ActiveTournamentModel;
import com.brarenor.witsandroidapp.modelClasses.CategoryModel;
import com.brarenor.witsandroidapp.modelClasses.OfflineEncounter;
import com.brarenor.witsandroidapp.modelClasses.TopicsModel;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.modelClasses.response.LoginRegisterResponse;
import com.brarenor.witsandroidapp.modelClasses.response.MatchResponse;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.DialogUtils;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.views.Delegate;
import com.brarenor.witsandroidapp.web.WitsAPIController;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the rank button and the edit link, both wired in init, go
 * through the single onClick switch below, which picks the action by view id.
 */
public class AllSetFragment extends Fragment implements View.OnClickListener {
    LinearLayout singleTopicContainer, pendingEncountersContainer, myEncountersContainer;
    TextView tvGemsCount, myEnCounter, pendingCounter;
    /**
     * Host Context set in onAttach. The views, callbacks and timers below read it later, and
     * several of them cast it to MainActivity or Activity.
     */
    Context context;
    ImageView userImage;
    Button btnRank;
    ImageView iconFlag;
    SwipeRefreshLayout swipeRefreshLayout;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    /**
     * Heading rows above the two encounter strips. They are shown or hidden from the filtered
     * list, not from the stored counts that the badges use.
     */
    View myEncounterHeadingContainer, pEncounterHeadingContainer;
    private LocalBroadCastReceiver localBroadCastReceiver;
    int currentlyLoadedItems = 0;
    /**
     * Number shown on the pending badge. setupViewPendingEncounters resets it from the stored list
     * size, and processEncounter lowers it by one for each encounter it removes without touching
     * storage. The next rebuild replaces it with whatever storage holds then.
     */
    int pendingCounterValue = 0;

    /**
     * Registers the receiver here so that it pairs with the unregister call in onDestroy.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        registerReceiver();
    }

    /**
     * Listens only for the action_tournament_started local broadcast. LocalBroadcastManager
     * delivers within this process on the main thread, so the receiver can change btnRank
     * directly.
     */
    private void registerReceiver() {
        localBroadCastReceiver = new LocalBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_tournament_started");
        LocalBroadcastManager.getInstance(context).
                registerReceiver(localBroadCastReceiver, intentFilter);
    }

    /**
     * Inflates the view without attaching it to the container. init binds every view field before
     * the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_set, container, false);
        init(view);
        return view;
    }

    /**
     * Logs the menu screen event each time the view is built, then binds views and fills the
     * header from the stored user and tournament.
     */
    private void init(View view) {
        FlurryAgent.logEvent(getResources().getString(R.string.Menu_Screen));
        userImage = (ImageView) view.findViewById(R.id.userImage);
        TextView tvLevel = (TextView) view.findViewById(R.id.userLevel);
        tvGemsCount = (TextView) view.findViewById(R.id.tvCurrencyCount);
        iconFlag = (ImageView) view.findViewById(R.id.iconFlag);
        ImageView iconCurrency = (ImageView) view.findViewById(R.id.iconCurrency);
        btnRank = (Button) view.findViewById(R.id.btnRank);
        btnRank.setOnClickListener(this);
        TextView tvEdit = (TextView) view.findViewById(R.id.tvEdit);
        singleTopicContainer = (LinearLayout) view.findViewById(R.id.singleTopicContainer);
        pendingEncountersContainer = (LinearLayout) view.findViewById(R.id.pendingEncountersContainer);
        myEncountersContainer = (LinearLayout) view.findViewById(R.id.myEncountersContainer);
        myEncounterHeadingContainer = view.findViewById(R.id.myEncountersHeadingContainer);
        pEncounterHeadingContainer = view.findViewById(R.id.pEncountersHeadingContainer);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        myEnCounter = (TextView) view.findViewById(R.id.myEnCounter);
        pendingCounter = (TextView) view.findViewById(R.id.pendingCounter);

        // Display options for the header avatar, also reused by onResume and setUserVisibleHint.
        // The same placeholder shows while loading, for an empty URI and on failure, and RGB_565
        // uses two bytes per pixel instead of the four of ARGB_8888.
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic)
                .showImageForEmptyUri(R.drawable.pic)
                .showImageOnFail(R.drawable.pic)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Premium users see gems with a gem icon, and others see points with a star. The level
        // text comes from the same getRankFromPoints call, applied to whichever of the two values
        // is shown. With no stored user, the header keeps its layout defaults.
        UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
        if (userModel != null) {
            imageLoader.displayImage(userModel.getProfileImage(), userImage, options);
            if (GeneralUtils.isPremiumUser(context)) {
                tvGemsCount.setText(userModel.getGems());
                iconCurrency.setImageResource(R.drawable.gem);
                tvLevel.setText(GeneralUtils.getRankFromPoints(context, userModel.getGems()));
            } else {
                tvGemsCount.setText(userModel.getPoints());
                iconCurrency.setImageResource(R.drawable.star);
                tvLevel.setText(GeneralUtils.getRankFromPoints(context, userModel.getPoints()));
            }
            iconFlag.setImageResource(GeneralUtils.getFlagFromCountryName(userModel.getCountryName()));
        }

        ActiveTournamentModel activeTournamentModel = MainStorageUtil.
                getInstance(context).getActiveTournamentModel(context);
        // The rank button is enabled while the tournament is kicked off or in prep time. In any
        // other state it is enabled only when the status string is "0". With no stored tournament,
        // the button keeps the state the layout gave it.
        if (activeTournamentModel != null) {
            int state = GeneralUtils.getTournamentState(activeTournamentModel, activeTournamentModel.getStartTime());
            if (state == Constants.TournamentState.KICKED_OFF.value || state == Constants.TournamentState.PREP_TIME.value) {
                btnRank.setEnabled(true);
            } else {
                if (activeTournamentModel.getStatus().equals("0"))
                    btnRank.setEnabled(true);
                else
                    btnRank.setEnabled(false);
            }
        }
        // The edit link is shown and routed to onClick, which starts ProfileActivity.
        tvEdit.setVisibility(View.VISIBLE);
        tvEdit.setOnClickListener(this);

        // All three strips are built here. Later, the two encounter strips are rebuilt on resume,
        // on refresh and on reload, while the topic strip is rebuilt only when SelectTopicActivity
        // returns.
        setupViewTopics();
        setupViewMyEncounters();
        setupViewPendingEncounters();

        // Pulling down shows the spinner and fetches encounters from the server.
        // getPendingEncounters turns the spinner off when the request completes, whether or not it
        // succeeds.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeRefreshLayout.setRefreshing(true);
                        getPendingEncounters();
                    }
                }
        );
    }

    /**
     * Rebuilds the horizontal topic strip from the stored categories. It adds one tile per topic
     * whose isUserFavorite is non-zero, in category order and then topic order, followed by a
     * trailing view all tile. The category list is copied into a new ArrayList before the loop.
     */
    private void setupViewTopics() {
        MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(context);
        ArrayList<CategoryModel> categoryModels = null;
        if (mainStorageUtil.getCategoryModelArrayList() != null) {
            categoryModels = new ArrayList<>(mainStorageUtil.getCategoryModelArrayList());
        }
        int topicIndex;
        // Clearing first lets onActivityResult call this again without duplicating tiles.
        singleTopicContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < categoryModels.size(); i++) {
            View heading = inflater.inflate(R.layout.layout_single_topic_scollable, null);
            TextView headingTopic = (TextView) heading.findViewById(R.id.headingTopic);
            headingTopic.setText(categoryModels.get(i).getTitle().toUpperCase());
            final ArrayList<TopicsModel> finalTopicsModels = categoryModels.get(i).getTopicsModelArrayList();
            // A category with no topic list adds no tiles; later categories and the trailing
            // "view all" tile still follow.
            if (finalTopicsModels == null)
                continue;

            for (topicIndex = 0; topicIndex < finalTopicsModels.size(); topicIndex++) {
                // Only favourites become tiles. For example, a category whose topics are flagged
                // 0, 1, 0 adds a single tile for the middle topic.
                if (finalTopicsModels.get(topicIndex).isUserFavorite() != 0) {
                    final View view = inflater.inflate(R.layout.layout_topic, null);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    View topicImageContainer = view.findViewById(R.id.topicImageContainer);
                    TextView tvTopicName = (TextView) view.findViewById(R.id.tvTopicName);
                    ImageView iconTopic = (ImageView) view.findViewById(R.id.iconTopic);
                    // The icon is looked up from the topic id parsed as an int. A non-numeric id
                    // throws NumberFormatException, which ends the whole strip build at that
                    // point.
                    final int resource = GeneralUtils
                            .getImageNameFromId(Integer.parseInt(finalTopicsModels
                                    .get(topicIndex).getId()));
                    iconTopic.setImageResource(resource);
                    tvTopicName.setText(finalTopicsModels.get(topicIndex).getTitle());
                    // The loop index is copied into a final local so the anonymous listener can
                    // capture it. The topic is read from the list only when the tile is tapped.
                    final int finalTopicIndex = topicIndex;
                    topicImageContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passes the topic title, icon resource, id and category title to
                            // TopicDetailFragment, and MainActivity.update then shows that
                            // fragment.
                            Bundle args = new Bundle();
                            args.putString("topic_name", finalTopicsModels.get(finalTopicIndex).getTitle());
                            args.putInt("topic_image", resource);
                            args.putString("topic_id", finalTopicsModels.get(finalTopicIndex).getId());
                            args.putString("category_name", finalTopicsModels.get(finalTopicIndex).getCategoryTitle());
                            TopicDetailFragment fragment = new TopicDetailFragment();
                            fragment.setArguments(args);
                            ((MainActivity) context).update(fragment, true);
                        }
                    });
                    // A right margin of 10 pixels spaces the tiles apart in the strip.
                    params.setMargins(0, 0, 10, 0);
                    view.setLayoutParams(params);
                    singleTopicContainer.addView(view);
                }
            }
        }
        // The view all tile is added after every category, even when no favourite tile was added.
        // So whenever the loop completes, the strip holds at least this tile.
        View heading = inflater.inflate(R.layout.layout_view_all, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 10, 0);
        heading.setLayoutParams(params);
        heading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent(getResources().getString(R.string.Menu_Screen_View_All_Topics));
                Intent intent = new Intent(context, SelectTopicActivity.class);
                intent.putExtra("is_from", "home");
                // Request code 249 is matched in onActivityResult, which rebuilds this strip
                // whatever the result code.
                startActivityForResult(intent, 249);
            }
        });
        singleTopicContainer.addView(heading);
    }

    /**
     * Rebuilds the strip of the user's own encounters. The badge shows the stored count, and the
     * heading and tiles come from the list that getValidEncounters returns. Each tile shows the
     * opponent's picture and name, and a tap opens a dialog with a live countdown to the
     * encounter's validTill.
     */
    private void setupViewMyEncounters() {

        // Removes the tiles of the previous build so each call starts from an empty strip.
        try {
            myEncountersContainer.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts as an empty list so that the loop below still has a list if getValidEncounters
        // throws.
        ArrayList<OfflineEncounter> offlineEncountersList = new ArrayList<>();
        MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(context);

        // The badge counts every stored encounter before getValidEncounters filters the list, so
        // it can be higher than the number of tiles drawn below it. With none it is hidden.
        int count = mainStorageUtil.getMyEncountersList().size();
        if (count > 0) {
            myEnCounter.setVisibility(View.VISIBLE);
            myEnCounter.setText(String.valueOf(count));
        } else {
            myEnCounter.setVisibility(View.GONE);
        }

        // A ParseException keeps the empty list, so the heading is hidden and no tiles are drawn.
        // The badge above still shows the stored count.
        try {
            offlineEncountersList = GeneralUtils.getValidEncounters(mainStorageUtil.getMyEncountersList());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (offlineEncountersList == null || offlineEncountersList.size() == 0) {
            myEncounterHeadingContainer.setVisibility(View.GONE);
        } else {
            myEncounterHeadingContainer.setVisibility(View.VISIBLE);
        }
        // Same display settings as the options field, built again on each call.
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions option = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic)
                .showImageForEmptyUri(R.drawable.pic)
                .showImageOnFail(R.drawable.pic)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int i;
        for (i = 0; i < offlineEncountersList.size(); i++) {
            final View view = inflater.inflate(R.layout.layout_encounter, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            View userImageContainer = view.findViewById(R.id.userImageContainer);
            TextView tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            ImageView userImage = (ImageView) view.findViewById(R.id.userImage);
            imageLoader.displayImage(offlineEncountersList.get(i).getOpponentProfileImage(), userImage, option);
            tvUserName.setText(offlineEncountersList.get(i).getOpponentName());
            // Captures the list and index so the tap reads the encounter when it happens. This
            // local list is built anew on each call and only these listeners hold it, so the index
            // stays valid.
            final ArrayList<OfflineEncounter> offlineEncounters = offlineEncountersList;
            final int finalIndex = i;
            userImageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The template's categoryName placeholder is replaced by the topic the
                    // encounter was played for.
                    final String message = context.getString(R.string.myEncounterClickMessage).replace("categoryName", offlineEncounters.get(finalIndex).getPlayedFor());
                    // validTill is parsed as yyyy-MM-dd HH:mm:ss in the device's default time
                    // zone. If parsing fails, end and start both stay 0, so diff is 0 and the
                    // timer finishes at once without adding any remaining time to the message.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String validTill = offlineEncounters.get(finalIndex).getValidTill();
                    long start = 0;
                    long end = 0;
                    try {
                        end = sdf.parse(validTill).getTime();
                        Date todayDate = new Date();
                        start = todayDate.getTime();
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }

                    // The dialog first appears with the bare message. Each tick of the countdown
                    // then rewrites it with the remaining time appended.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true)
                            .setMessage(message)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                    // Math.abs keeps the span non-negative, whichever of the two times is later.
                    long diff = Math.abs(end - start);

                    // Logs the span in milliseconds and the topic as analytics parameters before
                    // the timer starts.
                    Map<String, String> logMap = new HashMap<>();
                    logMap.put("time_left", "" + diff);
                    logMap.put("topic", offlineEncounters.get(finalIndex).getPlayedFor());
                    FlurryAgent.logEvent(getResources().getString(R.string.Check_Pending_Game_Status), logMap);
                    // Ticks once a second for diff milliseconds. The timer runs its full span on
                    // its own, separate from the dialog, and onFinish does nothing.
                    new CountDownTimer(diff, 1000) {

                        public void onTick(long millisUntilFinished) {
                            if (context != null && ((MainActivity) context).isActivityRunning()) {
                                try {
                                    // Formats the remainder as hours, then minutes within the
                                    // hour, then seconds within the minute. For example, 3,725,000
                                    // ms gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5
                                    // seconds, shown as 01:02:05. Hours are not wrapped at 24.
                                    alert.setMessage(message + "\n" + context.getString(R.string.timeRemaining) + " " + String.format("%02d:%02d:%02d",
                                            TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        public void onFinish() {

                        }
                    }.start();
                }
            });
            params.setMargins(0, 0, 10, 0);
            view.setLayoutParams(params);
            myEncountersContainer.addView(view);
        }
    }

    /**
     * Rebuilds the pending encounters strip the same way as the own encounters strip, with two
     * differences. It resets pendingCounterValue from the stored count. Each tile's tap also
     * passes its own view to processEncounter, so a later removal can hide that tile.
     */
    private void setupViewPendingEncounters() {
        try {
            pendingEncountersContainer.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(context);
        ArrayList<OfflineEncounter> offlineEncountersList = new ArrayList<>();

        pendingCounterValue = mainStorageUtil.getPendingEncountersList().size();
        if (pendingCounterValue > 0) {
            pendingCounter.setVisibility(View.VISIBLE);
            pendingCounter.setText(String.valueOf(pendingCounterValue));
        } else {
            pendingCounter.setVisibility(View.GONE);
        }

        // As in setupViewMyEncounters, a ParseException keeps the empty list: the heading is
        // hidden while the badge still counts the stored entries.
        try {
            offlineEncountersList = GeneralUtils.getValidEncounters(mainStorageUtil.getPendingEncountersList());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (offlineEncountersList == null || offlineEncountersList.size() == 0) {
            pEncounterHeadingContainer.setVisibility(View.GONE);
        } else {
            pEncounterHeadingContainer.setVisibility(View.VISIBLE);
        }
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions option = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic)
                .showImageForEmptyUri(R.drawable.pic)
                .showImageOnFail(R.drawable.pic)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int i;
        for (i = 0; i < offlineEncountersList.size(); i++) {
            final View view = inflater.inflate(R.layout.layout_encounter, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            View userImageContainer = view.findViewById(R.id.userImageContainer);
            TextView tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            ImageView userImage = (ImageView) view.findViewById(R.id.userImage);
            imageLoader.displayImage(offlineEncountersList.get(i).getOpponentProfileImage(), userImage, option);
            tvUserName.setText(offlineEncountersList.get(i).getOpponentName());
            // This list object is shared by all tiles of one build. A removal that
            // processEncounter makes through one tile is therefore seen by the others.
            final ArrayList<OfflineEncounter> offlineEncounters = offlineEncountersList;
            final OfflineEncounter tileEncounter = offlineEncountersList.get(i);
            userImageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tile's position now, after earlier tiles may have been removed.
                    processEncounter(offlineEncounters, view, offlineEncounters.indexOf(tileEncounter));
                }
            });
            params.setMargins(0, 0, 10, 0);
            view.setLayoutParams(params);
            pendingEncountersContainer.addView(view);
        }
    }

    /**
     * Dispatches by view id. btnRank shows GlobalRankFragment through MainActivity, tvEdit starts
     * ProfileActivity, and layout_upgrade_to_premium asks MainActivity to show tab 3. Any other id
     * is ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnRank:
                ((MainActivity) context).
                update(new GlobalRankFragment(), true);
                break;
            case R.id.tvEdit:
                startActivity(new Intent(context, ProfileActivity.class));
                break;
            case R.id.layout_upgrade_to_premium:
                ((MainActivity) context).showTab(3);
                break;
        }
    }

    /**
     * Rebuilds both encounter strips, then refreshes the currency count, avatar and flag from
     * storage. Values stored while another screen was in front therefore show when this one
     * resumes. The level text and rank button are left as init set them.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(context);
        setupViewPendingEncounters();
        setupViewMyEncounters();
        UserModel userModel = mainStorageUtil.getUserModel();
        if (userModel != null) {
            if (GeneralUtils.isPremiumUser(context))
                tvGemsCount.setText(userModel.getGems());
            else tvGemsCount.setText(userModel.getPoints());
            if (userImage != null)
                imageLoader.displayImage(userModel.getProfileImage(), userImage, options);
            iconFlag.setImageResource(GeneralUtils.getFlagFromCountryName(userModel.getCountryName()));
        }
    }

    /**
     * May be called before onAttach, while context is still null. The null check skips the refresh
     * in that case; otherwise it does the same work as onResume whenever the page becomes visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (context != null) {
                MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(context);
                setupViewPendingEncounters();
                setupViewMyEncounters();
                UserModel userModel = mainStorageUtil.getUserModel();
                if (userModel != null) {
                    if (GeneralUtils.isPremiumUser(context))
                        tvGemsCount.setText(userModel.getGems());
                    else tvGemsCount.setText(userModel.getPoints());
                    if (userImage != null)
                        imageLoader.displayImage(userModel.getProfileImage(), userImage, options);
                    iconFlag.setImageResource(GeneralUtils.getFlagFromCountryName(userModel.getCountryName()));
                }
            }
        }
    }

    /**
     * Shows the accept/reject dialog for one pending encounter. It stops before any dialog if
     * checkCurrencyAvailability refuses the user's current gems and points. The caller's list is
     * changed in place: the encounter is removed after a rejection, or after the error dialog is
     * dismissed on a failed accept.
     */
    public void processEncounter(final ArrayList<OfflineEncounter> offlineEncountersList,
                                 final View view, final int position) {
        // position must be a valid index into the list. The pending tile passes the encounter's
        // current index, looked up at tap time.
        final OfflineEncounter encounter = offlineEncountersList.get(position);
        final UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
        if (!GeneralUtils.checkCurrencyAvailability(context, userModel.getGems(), userModel.getPoints()))
            return;
        String message = context.getString(R.string.offlineAcceptDialogTxt);
        message = message.replace("categoryName", encounter.getPlayedFor());
        // The opponent's name is placed both before and after the template text, in which
        // categoryName has been replaced by the topic.
        message = encounter.getOpponentName() + " " + message + " " + encounter.getOpponentName();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String validTill = offlineEncountersList.get(position).getValidTill();
        long start = 0;
        long end = 0;
        try {
            Date df = sdf.parse(validTill);
            Date todayDate = new Date();
            end = df.getTime();
            start = todayDate.getTime();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        // As in the own encounters dialog, diff is the absolute span to validTill in milliseconds,
        // or 0 when validTill does not parse. It is handed to showOfflineEncounterDialog along
        // with the message.
        long diff = Math.abs(end - start);
        // The three listeners passed here are, in order, accept, reject and cancel. The last two
        // arguments are the opponent's picture and an empty string.
        DialogUtils.showOfflineEncounterDialog(context, context.getString(R.string.confirmation), message,
                context.getString(R.string.accept), context.getString(R.string.reject), diff, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Accept closes the confirmation and shows a loading indicator before
                        // sending the request. The callback removes the indicator before reading
                        // the response.
                        DialogUtils.dismiss();
                        GeneralUtils.showLoading(context);
                        new ExecuteEncounterTask(context, new Delegate() {
                            @Override
                            public void callback(String response) {
                                try {
                                    GeneralUtils.dismissDialog();
                                    // The response is read twice: Gson maps it to MatchResponse
                                    // for the game screen, and a JSONObject reads flag and
                                    // message. Malformed JSON or a missing flag key throws, which
                                    // leads to handleError below.
                                    MatchResponse matchResponse = new GsonBuilder().create().fromJson(response, MatchResponse.class);
                                    JSONObject json = new JSONObject(response);
                                    int flag = json.getInt("flag");
                                    // flag 1 starts GamePlayActivity in offline mode. The extras
                                    // are the topic, getTypeId2 as a string, the request type and
                                    // the whole MatchResponse. The pending entry stays in the list
                                    // and its tile stays visible.
                                    if (flag == 1) {
                                        Map<String, String> logMap = new HashMap<>();
                                        logMap.put("topic", encounter.getPlayedFor());
                                        logMap.put("requestType", "gems");
                                        FlurryAgent.logEvent(getResources().getString(R.string.Respond_Offline_Encounter), logMap);
                                        Intent intent = new Intent(context, GamePlayActivity.class);
                                        intent.putExtra("topic_name", encounter.getPlayedFor());
                                        intent.putExtra("type_id", String.valueOf(matchResponse.getTypeId2()));
                                        intent.putExtra("game_play_mode", "offline");
                                        intent.putExtra("request_type", "gems");
                                        intent.putExtra("findPlayerOpponent", matchResponse);
                                        startActivity(intent);
                                    } else {

                                        // Any other flag shows the server's message. The encounter
                                        // and its tile are removed only once the user closes that
                                        // error dialog.
                                        String msg = json.getString("message");
                                        DialogUtils.showErrorDialog(getContext(), msg, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View dialogView) {
                                                DialogUtils.dismiss();
                                                // Removing shifts later entries in the shared list
                                                // down by one; their tiles look them up anew.
                                                offlineEncountersList.remove(encounter);
                                                // The badge is lowered separately from the list, and
                                                // reaching 0 hides both the badge and the pending
                                                // heading. For example, with a badge of 2, one
                                                // removal shows 1 and a second removal hides it.
                                                pendingCounterValue -= 1;
                                                if (pendingCounterValue > 0) {
                                                    pendingCounter.setVisibility(View.VISIBLE);
                                                    pendingCounter.setText(String.valueOf(pendingCounterValue));
                                                } else {
                                                    pendingCounter.setVisibility(View.GONE);
                                                    pEncounterHeadingContainer.setVisibility(View.GONE);
                                                }
                                                // Hides the tile rather than removing it. The
                                                // container keeps the view until the next rebuild
                                                // clears it.
                                                view.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    GeneralUtils.handleError(context);
                                }
                            }
                        }, "accept", encounter.getpEncounterId());
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reject sends the same task with "reject". Its callback closes both
                        // dialogs before reading the response.
                        DialogUtils.dismiss();
                        GeneralUtils.showLoading(context);
                        new ExecuteEncounterTask(context, new Delegate() {
                            @Override
                            public void callback(String response) {
                                DialogUtils.dismiss();
                                GeneralUtils.dismissDialog();
                                try {
                                    final JSONObject json = new JSONObject(response);
                                    // Only success 1 removes the encounter, updates the badge the
                                    // same way the accept path does, hides the tile and shows the
                                    // server message in a toast. Any other value leaves the list,
                                    // badge and tile unchanged and shows nothing.
                                    int success = json.getInt("success");
                                    if (success == 1) {
                                        offlineEncountersList.remove(encounter);
                                        pendingCounterValue -= 1;
                                        if (pendingCounterValue > 0) {
                                            pendingCounter.setVisibility(View.VISIBLE);
                                            pendingCounter.setText(String.valueOf(pendingCounterValue));
                                        } else {
                                            pendingCounter.setVisibility(View.GONE);
                                            pEncounterHeadingContainer.setVisibility(View.GONE);
                                        }
                                        view.setVisibility(View.GONE);
                                        Toast.makeText(context, json.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    GeneralUtils.handleError(context);
                                }
                            }
                        }, "reject", encounter.getpEncounterId());
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Cancelling only closes the dialog; the encounter stays pending and its tile
                    // stays visible.
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        DialogUtils.dismiss();
                    }
                }, encounter.getOpponentProfileImage(), "");
    }

    /**
     * Rebuilds one encounter strip from storage on the main thread through runOnUiThread, so
     * context must be an Activity. Type 10 rebuilds the own encounters strip, type 8 the pending
     * strip, and any other value does nothing.
     */
    public void reload(final int type) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                if (type == 10) {
                    setupViewMyEncounters();
                } else if (type == 8) {
                    setupViewPendingEncounters();
                }
            }
        });
    }

    /**
     * Handles only request code 249, started from the view all tile. Whatever the result, the
     * topic strip is rebuilt from storage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 249) {
            setupViewTopics();
        }
    }

    /**
     * Unregisters the receiver registered in onAttach, so tournament broadcasts no longer reach
     * btnRank.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(localBroadCastReceiver);
    }

    /**
     * Fetches both encounter lists from the server. On success it stores them in MainStorageUtil
     * and rebuilds both strips from that storage, so the screen matches what was stored.
     */
    public void getPendingEncounters() {
        final MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(getContext());
        String sessionId = null;
        String userId = null;
        // The session and user ids sent as form fields are read from the stored user model.
        if (mainStorageUtil != null) {
            sessionId = mainStorageUtil.getUserModel().getSessionId();
            userId = mainStorageUtil.getUserModel().getUserId();
        }
        Ion.with(getContext())
                .load(WitsAPIController.serverUrl("https://api.example/api/functions/api/page.php"))
                .setBodyParameter("method", "getPendingEncounters")
                .setBodyParameter("session_id", sessionId)
                .setBodyParameter("user_id", userId)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String response) {
                        // The spinner is stopped first so it ends after both success and failure.
                        swipeRefreshLayout.setRefreshing(false);
                        if (e == null) {
                            LoginRegisterResponse loginRegisterResponse = new GsonBuilder().create().fromJson(response, LoginRegisterResponse.class);
                            // Gson returns null for an empty body, which leaves storage and the
                            // strips unchanged. A network error only prints its stack trace.
                            if (loginRegisterResponse != null) {
                                // Storage is written before the rebuilds, because both setup
                                // methods read the lists back from MainStorageUtil.
                                mainStorageUtil.setPendingEncountersList(loginRegisterResponse.getPendingEncountersList());
                                mainStorageUtil.setMyEncountersList(loginRegisterResponse.getMyPendingEncounters());
                                setupViewMyEncounters();
                                setupViewPendingEncounters();
                            }
                        } else {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Enables the rank button when the tournament start broadcast arrives, overriding the state
     * that init chose from the stored tournament.
     */
    private class LocalBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action_tournament_started")) {
                btnRank.setEnabled(true);
            }
        }
    }


}
