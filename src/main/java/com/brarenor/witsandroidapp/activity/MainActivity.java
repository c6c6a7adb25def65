/*
 * Runs the app's main tabbed screen: a pager with six fixed tab pages that can't be swiped. The
 * fragment currently shown on each tab lives in mFragmentList, and the nested ViewPagerAdapter can
 * swap a tab's fragment while keeping the replaced ones on a per-tab back stack that Back, tab
 * re-clicks and incoming intents unwind. On creation it starts the looping background music,
 * registers a local broadcast receiver and asks the server for the active tournament; that
 * response fills a header with the reward, a participant bar and, once the user is registered, a
 * countdown that chains from kick-off to end and then fetches the tournament again. State is
 * shared with fragments through the MainStorageUtil singleton (user, tournament, registration
 * flag, friend lists) and through local broadcasts. Intent extras choose which tab opens, whether
 * its data reloads and which notification dialog appears, and a language change or a tournament
 * start restarts the activity with such extras.
 */
package com.brarenor.witsandroidapp.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.brarenor.witsandroidapp.CustomApplication;
import com.brarenor.witsandroidapp.GCMClass;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.fragments.AllSetFragment;
import com.brarenor.witsandroidapp.fragments.FriendsFragment;
import com.brarenor.witsandroidapp.fragments.GlobalRankFragment;
import com.brarenor.witsandroidapp.fragments.HomeFragment;
import com.brarenor.witsandroidapp.fragments.RankMainFragment;
import com.brarenor.witsandroidapp.fragments.SendChallengeRequestFragment;
import com.brarenor.witsandroidapp.fragments.SettingsFragment;
import com.brarenor.witsandroidapp.fragments.StoreMainFragment;
import com.brarenor.witsandroidapp.fragments.TopicDetailFragment;
import com.brarenor.witsandroidapp.fragments.TournamentFAQFragment;
import com.brarenor.witsandroidapp.fragments.TournamentHomeFragment;
import com.brarenor.witsandroidapp.inappUtils.IabHelper;
import com.brarenor.witsandroidapp.modelClasses.ActiveTournamentModel;
import com.brarenor.witsandroidapp.modelClasses.CategoryModel;
import com.brarenor.witsandroidapp.modelClasses.FriendModel;
import com.brarenor.witsandroidapp.modelClasses.NotificationModel;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.modelClasses.response.ActiveTournamentsResponse;
import com.brarenor.witsandroidapp.modelClasses.response.IsUserRegisteredToTournamentResponse;
import com.brarenor.witsandroidapp.modelClasses.response.LoginRegisterResponse;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.DialogUtils;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.InAppPurchaseUtil;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.utils.TextUtils;
import com.brarenor.witsandroidapp.views.CustomViewPager;
import com.brarenor.witsandroidapp.views.Delegate;
import com.brarenor.witsandroidapp.web.WitsAPIController;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens for clicks on the six tab containers and the voucher button itself, and acts as
 * MainStorageUtil's Delegate so a language change can restart the screen.
 */
public class MainActivity extends AppCompatActivity implements Delegate, View.OnClickListener {

    /**
     * The single pager adapter; every tab switch, replace and back-stack pop goes through it, and
     * onDestroy sets it to null, so nothing may call into it afterwards.
     */
    ViewPagerAdapter adapter;
    /**
     * Index i holds the fragment currently shown on tab i, so the casts elsewhere (FriendsFragment
     * at 1, StoreMainFragment at 5) require those tabs to still hold their root fragments. The
     * adapter reads pages straight from this list; onDestroy clears it and sets it to null.
     */
    private List<Fragment> mFragmentList = new ArrayList<Fragment>();
    private CustomViewPager viewPager;
    /**
     * Created lazily by startBackgroundSound, paused in onPause and released in onDestroy.
     */
    MediaPlayer mediaPlayer;

    boolean doCloseApp = true;
    /**
     * True from init() and onResume until onStop or onDestroy; other code reads it through
     * isActivityRunning().
     */
    boolean isActivityRunning = true;
    /**
     * Set by showTabAndPassData and showTabAndPassDataForChallenge on tab 0 so the next Back press
     * returns to the friends tab; update, onClick, back and onBackPressed clear it.
     */
    public boolean isFromFriendChallenge = false;
    /**
     * Copied from the "getStarted" boolean extra in handleNewIntent; when true that method opens
     * tab 0 and clears it again.
     */
    boolean isFromGetStartedButton = false;

    View homeTabContainer;
    View faqTabContainer;
    View storeTabContainer;
    View friendsTabContainer;
    View settingsTabContainer;
    View allSetTabContainer;
    /**
     * Full-screen tutorial layers; onClick and onBackPressed hide them once the current fragment's
     * own tutorial no longer consumes the event.
     */
    View topicDetailTutorial,tutorialOverlay;
    TextView tvRewardTitle;
    ImageView ivReward;
    ProgressBar progressBarParticipants;

    /**
     * Badge shown by setPendingEncounterCount and hidden when the all-set tab is clicked.
     */
    TextView pendingCounter;
    /**
     * Badge driven by setFriendRequestCount, which hides it for a count of zero.
     */
    TextView friendRequestCount;
    View mainHeaderContainer;

    /**
     * Starts the voucher purchase; updateMainHeaderView hides it once the user is registered.
     */
    Button btnBuyVoucher;

    /**
     * The tournament shown in the header: the first active one from the server, the stored one as
     * a fallback, or the stored one again after an in-app purchase broadcast. Timers read it when
     * they finish, so it must stay non-null while a countdown runs.
     */
    private ActiveTournamentModel tournamentModel;
    View layoutTournamentHeader;

    /**
     * Countdown views in the header, made visible only by updateMainHeaderView for the prep and
     * kicked-off states.
     */
    TextView tvTimer, tvTimerLabel, tvActiveTournamentLabel;
    // The header's running countdown; a redraw replaces it and onDestroy cancels it.
    CountDownTimer tournamentTimer;
    /**
     * Order matters here: init() finds the views and builds the pager that handleNewIntent and the
     * tournament callback use, and util is only assigned after handleNewIntent, so code reached
     * from that call gets the storage through MainStorageUtil.getInstance instead of the field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this);

        // Logs only whether a session id is stored, never its value.
        String sessionID = StorageUtils.getDataFromPreferences("session_id", "", this);
        Log.d("Main", "session " + (TextUtils.isEmpty(sessionID) ? "missing" : "present"));

        // Makes this activity the application's current context; onDestroy clears it only if no
        // newer instance has replaced it.
        CustomApplication.currentActivityContext = this;

        getDeviceStatePermission();

        // Runs before getActiveTournament, the first request this method sends.
        WitsAPIController.getApiInstance();


        registerReceiver();

        // The request is asynchronous; its callback works on views found in init(), so those must
        // be in place by the time the response is handled.
        getActiveTournament();


        init();
        // Handles the launching intent the same way as one delivered later to onNewIntent,
        // choosing the starting tab from its extras.
        handleNewIntent(getIntent());

        util = MainStorageUtil.getInstance(this);
        util.setDelegate(this);


        // Fills the in-memory category list from the local database only when it is empty.
        if (util.getCategoryModelArrayList().size() == 0) {
            ArrayList<CategoryModel> arrayList = util.getDataBaseHandler().getAllCategories();
            util.setCategoriesList(arrayList);
        }
    }

    /**
     * One receiver serves two in-app actions; LocalBroadcastManager delivers only broadcasts sent
     * inside this process, and onDestroy unregisters the same instance.
     */
    private void registerReceiver() {
        inAppPurchaseBroadCastReceiver =  new  InAppPurchaseBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_in_app_purchase");
        intentFilter.addAction("action_tournament_started");
        LocalBroadcastManager.getInstance(this).registerReceiver(inAppPurchaseBroadCastReceiver, intentFilter);

    }

    /**
     * Binds every view the rest of the class uses, builds the pager and tab bar, starts the music,
     * clears the app's notifications and applies the stored language.
     */
    private void init() {
        isActivityRunning = true;
        startBackgroundSound();

        layoutTournamentHeader = findViewById(R.id.lyt_header);
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        // With six pages, a limit of 5 keeps every page's fragment alive from any position, so
        // the fragments reached through mFragmentList stay created while their tab is hidden.
        viewPager.setOffscreenPageLimit(5);
        // Pages change only through setCurrentItem, driven by tab clicks, Back and intent extras.
        viewPager.setPagingEnabled(false);
        setupViewPager(viewPager);
        topicDetailTutorial = findViewById(R.id.topicDetailTutorial);
        tutorialOverlay = findViewById(R.id.tutorialOverlay);
        homeTabContainer = findViewById(R.id.homeTabContainer);
        faqTabContainer = findViewById(R.id.faqTabContainer);
        tvRewardTitle = findViewById(R.id.tv_reward_title);
        ivReward = findViewById(R.id.iv_reward);
        progressBarParticipants = findViewById(R.id.pb_tournament_participants);
        friendsTabContainer = findViewById(R.id.friendsTabContainer);
        storeTabContainer = findViewById(R.id.storeTabContainer);
        settingsTabContainer = findViewById(R.id.settingsTabContainer);
        allSetTabContainer = findViewById(R.id.allSetTabContainer);
        pendingCounter = findViewById(R.id.pendingCounter);
        friendRequestCount = findViewById(R.id.friendRequestCount);
        mainHeaderContainer = findViewById(R.id.rl_main_header_container);
        btnBuyVoucher = findViewById(R.id.btn_buy_voucher);
        tvTimer = findViewById(R.id.tv_timer);
        tvTimerLabel = findViewById(R.id.tv_timer_label);
        tvActiveTournamentLabel = findViewById(R.id.tv_active_tournament_label);

        // These icons follow the container order below, not the page order: the store icon is
        // fourth here, while the store page is index 5.
        final int[] iconsArray = new int[]{
                R.drawable.home_tab_selector,
                R.drawable.friends_tab_selector,
                R.drawable.faq_tab_selector,
                R.drawable.store_tab_selector,
                R.drawable.settings_tab_selector,
                R.drawable.menu_tab_selector
        };

        // The index argument is used only to hide the divider of the container given index 4, here
        // the settings container.
        setTabIcons(homeTabContainer, 0, iconsArray[0]);
        setTabIcons(friendsTabContainer, 1, iconsArray[1]);
        setTabIcons(faqTabContainer, 2, iconsArray[2]);
        setTabIcons(storeTabContainer, 3, iconsArray[3]);
        setTabIcons(settingsTabContainer, 4, iconsArray[4]);
        setTabIcons(allSetTabContainer, 5, iconsArray[5]);

        homeTabContainer.setOnClickListener(this);
        faqTabContainer.setOnClickListener(this);
        friendsTabContainer.setOnClickListener(this);
        storeTabContainer.setOnClickListener(this);
        settingsTabContainer.setOnClickListener(this);
        allSetTabContainer.setOnClickListener(this);
        btnBuyVoucher.setOnClickListener(this);

        // Cancels the app's shown notifications when the screen is created.
        clearAllNotifications();
        // The stored "user_language" value is parsed as an int with "0" as default, so it must be
        // numeric or Integer.parseInt throws.
        GeneralUtils.setLocale(this,GeneralUtils.getLocaleString(Integer.parseInt(StorageUtils.getDataFromPreferences("user_language","0",this))));
    }

    private void clearAllNotifications() {
        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Activity.NOTIFICATION_SERVICE);
         nMgr.cancelAll();
    }

    /**
     * Shows the start pop-up with the stored tournament, except when the intent carries is_from
     * "TOURNAMENT" or "SETTINGS", which the restarts in getHomeContent and callback set. Its
     * button dismisses the dialog and opens page 2, the FAQ tab.
     */
    private void showGetStartedDialog() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && (Objects.equals(bundle.getString("is_from"), "TOURNAMENT") || Objects.equals(bundle.getString("is_from"), "SETTINGS"))) {
            return;
        }
        DialogUtils.showPopUpOnGetStarted(this, MainStorageUtil.getInstance(this).getActiveTournamentModel(this),  new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.dismiss();
                if(viewPager != null){
                    setCurrentItem(2);
                }
            }
        });
    }

    /**
     * Does nothing when the "cb_music" preference is the string "false"; any other value,
     * including the default "true", plays. An already playing player is left alone, a paused one
     * resumes from where onPause stopped it, and any exception from the existing player, such as
     * one already released, falls back to creating a new player.
     */
    public void startBackgroundSound() {
        String cbMusic = StorageUtils.getDataFromPreferences("cb_music","true",this);
        if(cbMusic.equals("false")){
            return;
        }
        try {
            if(mediaPlayer != null && mediaPlayer.isPlaying()) return;
            if(mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.background);
            }
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }catch (Exception e){
            e.printStackTrace();
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.background);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    /**
     * Leaves the field pointing at the released player; onDestroy sets it to null right after
     * calling this.
     */
    public void stopMusic() {
        try {
            if(mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * onResume resumes the paused player through startBackgroundSound, since a paused player
     * reports isPlaying() as false.
     */
    public void pauseBackgroundSounds() {
        try {
            // Pause playback
            if(mediaPlayer != null){
                mediaPlayer.pause();
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Each container must contain views with the ids tabIcon and divider.
     */
    private void setTabIcons(View convertView, final int itemPosition, int icon) {
        ImageView imgView = (ImageView) convertView.findViewById(R.id.tabIcon);
        View divider = convertView.findViewById(R.id.divider);
        imgView.setImageResource(icon);
        if (itemPosition == 4) {
            divider.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The order of pages here defines every tab index used in this class: 0 tournament home, 1
     * friends, 2 FAQ, 3 settings, 4 all set, 5 store. setSelectedStateOfTab and the click handlers must
     * follow the same order.
     */
    private void setupViewPager(final ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new TournamentHomeFragment());
        adapter.addFragment(new FriendsFragment());
        adapter.addFragment(new TournamentFAQFragment());
        adapter.addFragment(new SettingsFragment());
        adapter.addFragment(new AllSetFragment());
        adapter.addFragment(new StoreMainFragment());

        // The adapter's count comes from mFragmentList, so all six pages are added before it is
        // attached.
        viewPager.setAdapter(adapter);

        // Both callbacks read viewPager.getCurrentItem() rather than their position argument, so
        // the tab bar highlights the settled page even during a scroll.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                setSelectedStateOfTab(viewPager.getCurrentItem());
            }

            @Override
            public void onPageSelected(int position) {
                setSelectedStateOfTab(viewPager.getCurrentItem());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Replaces whatever the current tab shows; with isKeepBack the old fragment is pushed on that
     * tab's back stack so back() can restore it, otherwise it is dropped.
     */
    public void update(Fragment fragment, boolean isKeepBack) {
        isFromFriendChallenge = false;
        adapter.replace(viewPager.getCurrentItem(), fragment, isKeepBack);
    }


    // Delegate Methods


    @Override
    public void callback(String type) {
        // Only "user_language" is handled: the activity restarts itself with its own intent, now
        // asking for tab 3 (settings) and marked is_from "SETTINGS" so the start pop-up stays
        // hidden. new Handler() binds to the calling thread's looper, so callers must be on a
        // thread that has one, such as the main thread.
        if(type.equals("user_language")){
            Handler mainHandler = new Handler();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    GeneralUtils.dismissDialog();
                    Intent in = getIntent();
                    in.putExtra("fragment_to_open", 3);
                    in.putExtra("is_from", "SETTINGS");
                    setDoCloseApp(false);
                    startActivity(in);
                    // Removes the transition so the restart looks like an in-place refresh.
                    overridePendingTransition(0, 0);
                    finish();
                }
            });
        }
    }

    /**
     * Types 1 and 420 both refresh the friends tab; other types are ignored. The cast requires tab
     * 1 to still hold the FriendsFragment.
     */
    public void onRefreshTab(int type) {
        if (type == 1||type == 420) {
            FriendsFragment friendsFragment = (FriendsFragment) mFragmentList.get(1);
            friendsFragment.onRefresh();
        }
    }


    /**
     * Types 1 and 420 pass the notification to the friends tab. Types 8 and 10 act on tab 4: a
     * TopicDetailFragment on top is popped once, and only if tab 4 then shows AllSetFragment does
     * it reload. For example, with AllSetFragment directly under TopicDetailFragment the pop
     * restores it and the reload runs, but if another fragment lies between them the reload is
     * skipped.
     */
    public void reloadTabData(int type, NotificationModel model) {
        if (type == 1 || type == 420) {
            FriendsFragment friendsFragment = (FriendsFragment) mFragmentList.get(1);
            friendsFragment.reload(model);
        }
        else if (type == 8) {
            if (mFragmentList.get(4) instanceof TopicDetailFragment) {
                adapter.back(4);
            }
            if (mFragmentList.get(4) instanceof AllSetFragment) {
                ((AllSetFragment) mFragmentList.get(4)).reload(type);
            }
        }
        else if (type == 10) {
            if (mFragmentList.get(4) instanceof TopicDetailFragment) {
                adapter.back(4);
            }
            if (mFragmentList.get(4) instanceof AllSetFragment) {
                ((AllSetFragment)mFragmentList.get(4)).reload(type);
            }
        }
    }

    /**
     * Reloads the content from the server, as after a language change; with isFromHome the
     * reload ends in callback("user_language").
     */
    public void updateContent(boolean isFromHome) {
        TournamentHomeFragment.updateContent(this, isFromHome);
    }

    public boolean isFromFriendChallenge(){
        return isFromFriendChallenge;
    }

    /**
     * A click is first offered to the current fragment's tutorial; if that consumes it, nothing
     * else happens. Otherwise visible tutorial overlays are hidden and the clicked tab is opened,
     * and clicking the tab that is already open unwinds its back stack instead.
     */
    @Override
    public void onClick(View view) {
        isFromFriendChallenge = false;
        if (adapter.handleTutorial()){
            return;
        }else{
            if (topicDetailTutorial != null && topicDetailTutorial.getVisibility() == View.VISIBLE){
                setTopicDetailTutorialVisibility(View.GONE);
            }
            if (tutorialOverlay != null && tutorialOverlay.getVisibility() == View.VISIBLE){
                tutorialOverlay.setVisibility(View.GONE);
            }
        }
        switch (view.getId()) {
            case R.id.homeTabContainer:
                if (viewPager.getCurrentItem() != 0) {
                    setCurrentItem(0);
                } else {
                    if (viewPager.getCurrentItem() == 0) {
                        // Re-clicking home pops one level per back() call, as many as this screen
                        // type's depth: one for HomeFragment, two for TopicDetailFragment, three
                        // for SendChallengeRequestFragment, four for RankMainFragment. A back() on
                        // an empty stack returns false and changes nothing.
                        if (mFragmentList.get(0) instanceof HomeFragment) {
                            adapter.back();
                        } else if (mFragmentList.get(0) instanceof TopicDetailFragment) {
                            adapter.back();
                            adapter.back();
                        }
                        else if (mFragmentList.get(0) instanceof SendChallengeRequestFragment) {
                            adapter.back();
                            adapter.back();
                            adapter.back();
                        } else if (mFragmentList.get(0) instanceof RankMainFragment) {
                            adapter.back();
                            adapter.back();
                            adapter.back();
                            adapter.back();
                        }
                    }
                }
                break;
            case R.id.faqTabContainer:
                setCurrentItem(2);
                break;
            case R.id.friendsTabContainer:
                ((FriendsFragment) mFragmentList.get(1)).setIsClicked();
                setCurrentItem(1);
                break;
            case R.id.storeTabContainer:
                Log.d("[debug]","storeTabContainer");
                ((StoreMainFragment) mFragmentList.get(5)).setIsClicked();
                setCurrentItem(5);
                break;
            case R.id.settingsTabContainer:
                setCurrentItem(3);
                break;
            case R.id.allSetTabContainer:
                // Opening all-set hides the pending-encounters badge and sends the
                // renderEncounters request, whose completion zeroes the stored encounter count.
                setViewVisibility(pendingCounter, View.GONE);
                callCountersRendered();
                if (viewPager.getCurrentItem() != 4) {
                    setCurrentItem(4);
                } else if (viewPager.getCurrentItem() == 4) {
                    // As for home, re-clicking an open all-set tab pops by screen type: one for
                    // TopicDetailFragment, two for SendChallengeRequestFragment or
                    // GlobalRankFragment, three for RankMainFragment.
                    if (mFragmentList.get(4) instanceof TopicDetailFragment) {
                        adapter.back();
                    } else if (mFragmentList.get(4) instanceof SendChallengeRequestFragment) {

                        adapter.back();
                        adapter.back();
                    } else if (mFragmentList.get(4) instanceof GlobalRankFragment) {

                        adapter.back();
                        adapter.back();
                    } else if (mFragmentList.get(4) instanceof RankMainFragment) {
                        adapter.back();
                        adapter.back();
                        adapter.back();
                    }
                }
                break;
            case R.id.btn_buy_voucher:
                // Starts the in-app purchase of this product through InAppPurchaseUtil; the result
                // comes back through onActivityResult, which hands it to the IabHelper.
                InAppPurchaseUtil.getInstance(this).purchaseItem("tournament_voucher_purchase_2");
                break;

        }
        // Re-syncs the highlight, since the cases above may or may not have changed the page.
        setSelectedStateOfTab(viewPager.getCurrentItem());
    }

    /**
     * Exactly one container is selected for an index from 0 to 5 and none for any other value; the
     * mapping follows the page order, so the store container pairs with index 5.
     */
    public void setSelectedStateOfTab(int index) {
        Log.d("[debug]","setSelectedStateOfTab");
        if (index == 0) {
            homeTabContainer.setSelected(true);
        } else {
            homeTabContainer.setSelected(false);
        }
        if (index == 1) {
            friendsTabContainer.setSelected(true);
        } else {
            friendsTabContainer.setSelected(false);
        }
        if (index == 2) {
            faqTabContainer.setSelected(true);
        } else {
            faqTabContainer.setSelected(false);
        }
        if (index == 3) {
            settingsTabContainer.setSelected(true);
        } else {
            settingsTabContainer.setSelected(false);
        }
        if (index == 4) {
            allSetTabContainer.setSelected(true);
        } else {
            allSetTabContainer.setSelected(false);
        }
        storeTabContainer.setSelected(index == 5);
    }

    /**
     * Wraps the base context so ViewPump can intercept view inflation for this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    /**
     * First pops the current tab's back stack; if it is empty, steps one tab left. Example: on tab
     * 3 with nothing stacked it opens tab 2 and returns true; on tab 0 with nothing stacked it
     * returns false.
     */
    public boolean onBack() {
        if (adapter.back()) {
            return true;
        } else {
            int index = viewPager.getCurrentItem();
            if (index > 0) {
                index--;
                setCurrentItem(index);
                return true;
            }

        }
        return false;
    }

    /**
     * Back is handled in this order: a fragment tutorial, then the friend-challenge return to tab
     * 1, then onBack, and only when all of them decline does the default behaviour run and finish
     * the activity.
     */
    @Override
    public void onBackPressed() {

        if (adapter.handleTutorial()){
            return;
        }else{
            if (topicDetailTutorial.getVisibility() == View.VISIBLE){
                setTopicDetailTutorialVisibility(View.GONE);
            }
        }

        if (isFromFriendChallenge) {
            setCurrentItem(1);
            isFromFriendChallenge = false;
            return;
        }

        if (!onBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Constructs a GCMClass again only when request 250 returns with its first permission granted;
     * a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        if (requestCode == 250 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new GCMClass(this);
        }
    }

    /**
     * Only constructs a GCMClass with this activity; the permission callback above does the same
     * after a grant.
     */
    private void getDeviceStatePermission() {
        new GCMClass(this);
    }

    /**
     * Runs on every return to the foreground: reclaims the current-activity slot, resumes the
     * music paused in onPause and redraws the badges from stored data without a network call.
     */
    @Override
    public void onResume() {
        super.onResume();
        isActivityRunning = true;
        AppEventsLogger.activateApp(this);
        CustomApplication.currentActivityContext = this;
        startBackgroundSound();
        adjustBadgeCounts();
    }

    /**
     * Fetches the active tournaments for the stored user id and session. An HTTP error or empty
     * body hides the header. On success the first tournament becomes tournamentModel and its
     * registration check starts; with none, the stored model is used while the header stays
     * hidden, and with no model at all the method stops. Otherwise it shows the start pop-up,
     * possibly the winner pop-up, fills the header, stores the model, broadcasts
     * "action_tournament_loaded" and redraws the header. Other flags go to
     * GeneralUtils.handleFlag, and a failed call shows an alert.
     */
    public void getActiveTournament() {

        WitsAPIController.getActiveTournaments(StorageUtils.getDataFromPreferences("id", "", this), StorageUtils.getDataFromPreferences("session_id", "", this), new Callback<ActiveTournamentsResponse>() {
            @Override
            public void onResponse(Call<ActiveTournamentsResponse> call, Response<ActiveTournamentsResponse> response) {
                if (!response.isSuccessful()) {
                    layoutTournamentHeader.setVisibility(View.GONE);
                    return;
                }
                ActiveTournamentsResponse responseModel = response.body();
                if (responseModel == null) {
                    layoutTournamentHeader.setVisibility(View.GONE);
                    return;
                }

                Constants.FLAGS flags = GeneralUtils.returnFlag(responseModel.getFlag());

                if (flags == Constants.FLAGS.SUCCESS) {
                        ArrayList<ActiveTournamentModel> activeTournaments = responseModel.getActiveTournamentModels();

                    if(activeTournaments != null && activeTournaments.size() > 0){
                        tournamentModel = activeTournaments.get(0);
                        if(tournamentModel != null){
                            // The registration request finishes later and, on a positive answer,
                            // redraws the header again.
                            isUserRegisteredToTournament();
                        }
                    } else {
                        tournamentModel = MainStorageUtil.getInstance(MainActivity.this).getActiveTournamentModel(MainActivity.this);
                        layoutTournamentHeader.setVisibility(View.GONE);
                    }
                    // Without any tournament no pop-up, broadcast or header update happens.
                    if(tournamentModel == null){
                        return;
                    }
                    Intent intent = getIntent();
                    Bundle b = intent.getExtras();
                    showGetStartedDialog();
                    // Only after a restart from getHomeContent, which sets is_from "TOURNAMENT".
                    // This reads the stored model, which shadows the field and is still the one
                    // stored before this response, since setActiveTournamentModel runs only
                    // further below. With status "0" and a non-empty global ranking, the first
                    // entry is shown in the winner pop-up.
                    if (b != null && b.getString("is_from") != null && Objects.equals(b.getString("is_from"), "TOURNAMENT")) {
                        MainStorageUtil util = MainStorageUtil.getInstance(MainActivity.this);
                        ActiveTournamentModel tournamentModel = util.getActiveTournamentModel(MainActivity.this);
                        if (tournamentModel != null){
                            if (tournamentModel.getStatus().equals("0")){
                                ArrayList<FriendModel> friendModels = util.getGlobalRankingList();
                                if (friendModels != null && friendModels.size() > 0) {
                                    FriendModel friendModel = friendModels.get(0);
                                    DialogUtils.showPopUpTournamentWinner(MainActivity.this, friendModel);
                                }
                            }
                        }
                    }
                    setupTournamentView();
                    // Stored before the broadcast, so a receiver reading MainStorageUtil sees the
                    // same model as the one in the extra.
                    MainStorageUtil.getInstance(MainActivity.this).setActiveTournamentModel(MainActivity.this,tournamentModel);
                    final Intent intent1 = new Intent("action_tournament_loaded");
                    intent1.putExtra("active_tournament_model", tournamentModel);
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent1);

                    // This first redraw uses the stored registration flag, which may still be the
                    // previous one; the response of isUserRegisteredToTournament redraws again
                    // when registration is confirmed.
                    updateMainHeaderView();

                } else {
                    GeneralUtils.handleFlag(MainActivity.this, flags, responseModel.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ActiveTournamentsResponse> call, Throwable t) {
                GeneralUtils.showAlert(MainActivity.this, getString(R.string.call_fail_error));
            }
        });

    }


    /**
     * Asks whether the stored user id is registered for tournamentModel. Only an answer of 1 is
     * acted on: it stores the flag, broadcasts "action_is_user_registered" and redraws the header;
     * any other value leaves the stored flag unchanged. HTTP errors, an empty body and call
     * failures show the same alert.
     */
    private void isUserRegisteredToTournament(){
        if (tournamentModel == null){
            return;
        }
        WitsAPIController.isUserRegisteredToTournament(StorageUtils.getDataFromPreferences("id", "", this), tournamentModel.getId(), new Callback<IsUserRegisteredToTournamentResponse>() {
            @Override
            public void onResponse(Call<IsUserRegisteredToTournamentResponse> call, Response<IsUserRegisteredToTournamentResponse> response) {

                if (!response.isSuccessful()){
                    GeneralUtils.showAlert(MainActivity.this, getString(R.string.call_fail_error));
                    return;
                }
                IsUserRegisteredToTournamentResponse responseModel = response.body();
                if (responseModel == null){
                    GeneralUtils.showAlert(MainActivity.this, getString(R.string.call_fail_error));
                    return;
                }
                int isUserRegistered = responseModel.getIsUserRegistered();
                if (isUserRegistered == 1){
                    MainStorageUtil.getInstance(MainActivity.this).setIsUserRegisteredToTournament(isUserRegistered);
                    final Intent intent = new Intent("action_is_user_registered");
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                    updateMainHeaderView();
                }
            }

            @Override
            public void onFailure(Call<IsUserRegisteredToTournamentResponse> call, Throwable t) {
                GeneralUtils.showAlert(MainActivity.this, getString(R.string.call_fail_error));
            }
        });
    }

    /**
     * Fills the reward title and participant bar. The bar uses the total as maximum and the joined
     * count as progress, both parsed by TextUtils.getIntValue; for example "100" and "37" show 37
     * of 100. The reward image loads asynchronously with the app icon for an empty URI or a
     * failure, cached in memory and on disk, decoded as RGB_565, which uses two bytes per pixel
     * instead of four.
     */
    private void setupTournamentView() {
        if(tournamentModel == null){
            return;
        }

        tvRewardTitle.setText(String.format(getString(R.string.win_title), tournamentModel.getRewardName()));

        int completeParticipants = TextUtils.getIntValue(tournamentModel.getTotalParticipants());
        int joinedParticipants = TextUtils.getIntValue(tournamentModel.getJoinedParticipantsCount());
        progressBarParticipants.setMax(completeParticipants);
        progressBarParticipants.setProgress(joinedParticipants);

        if(!TextUtils.isEmpty(tournamentModel.getRewardImage())) {
            // set Reward Bitmap async
            ImageLoader imageLoader = ImageLoader.getInstance();
            DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.icon).showImageOnFail(R.mipmap.icon).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
            imageLoader.displayImage(tournamentModel.getRewardImage(), ivReward, options, null);
        }
    }

    /**
     * Only tabs 0 and 1 are handled; other numbers do nothing, not even switch the page. On tab 0
     * a root TournamentHomeFragment gets a new HomeFragment with the bundle pushed on top of it,
     * so the old root stays on the back stack; deeper screens are unwound instead (two pops for
     * TopicDetailFragment, three for SendChallengeRequestFragment or RankMainFragment). The flag
     * makes the next Back return to tab 1.
     */
    public void showTabAndPassDataForChallenge(int numTab, Bundle bundle) {
        switch (numTab) {
            case 0:
                setCurrentItem(numTab);
                if (mFragmentList.get(0) instanceof TournamentHomeFragment) {
                    HomeFragment homeFragment = new HomeFragment();
                    homeFragment.setArguments(bundle);
                    update(homeFragment, true);
                } else if (mFragmentList.get(0) instanceof TopicDetailFragment) {
                    adapter.back();
                    adapter.back();
                } else if (mFragmentList.get(0) instanceof SendChallengeRequestFragment) {
                    adapter.back();
                    adapter.back();
                    adapter.back();
                } else if (mFragmentList.get(0) instanceof RankMainFragment) {
                    adapter.back();
                    adapter.back();
                    adapter.back();
                }
                isFromFriendChallenge=true;
                // After a fresh push the HomeFragment is already on tab 0, so it gets the bundle
                // both as arguments and through getNewArguments.
                if(mFragmentList.get(0) instanceof HomeFragment) {
                    HomeFragment fragment = (HomeFragment) mFragmentList.get(0);
                    fragment.getNewArguments(bundle);
                }
                break;
            case 1:
                setCurrentItem(numTab);
                if(mFragmentList.get(1) instanceof FriendsFragment) {
                    FriendsFragment fragment = (FriendsFragment) mFragmentList.get(1);
                    fragment.getNewArguments(bundle);
                }
                break;
        }
    }
    /**
     * Takes the same steps as showTabAndPassDataForChallenge, including the friend-challenge flag;
     * handleNewIntent calls it with an empty Bundle when "should_reload" is set.
     */
    public void showTabAndPassData(int numTab, Bundle bundle) {
        switch (numTab) {
            case 0:
                setCurrentItem(numTab);
                if (mFragmentList.get(0) instanceof TournamentHomeFragment) {
                    HomeFragment homeFragment = new HomeFragment();
                    homeFragment.setArguments(bundle);
                    update(homeFragment, true);
                } else if (mFragmentList.get(0) instanceof TopicDetailFragment) {
                    adapter.back();
                    adapter.back();
                } else if (mFragmentList.get(0) instanceof SendChallengeRequestFragment) {
                    adapter.back();
                    adapter.back();
                    adapter.back();
                } else if (mFragmentList.get(0) instanceof RankMainFragment) {
                    adapter.back();
                    adapter.back();
                    adapter.back();
                }
                isFromFriendChallenge=true;
                if(mFragmentList.get(0) instanceof HomeFragment) {
                    HomeFragment fragment = (HomeFragment) mFragmentList.get(0);
                    fragment.getNewArguments(bundle);
                }
                break;
            case 1:
                setCurrentItem(numTab);
                if(mFragmentList.get(1) instanceof FriendsFragment) {
                    FriendsFragment fragment = (FriendsFragment) mFragmentList.get(1);
                    fragment.getNewArguments(bundle);
                }
                break;
        }
    }

    /**
     * Switches pages without touching any back stack.
     */
    public void showTab(int num) {
        setCurrentItem(num);
    }

    /**
     * Unwinds tab num by the type on top: one pop for HomeFragment, two for TopicDetailFragment,
     * three for SendChallengeRequestFragment, four for RankMainFragment. An index outside
     * mFragmentList does nothing; for example handleBack(0) with TopicDetailFragment on top pops
     * twice.
     */
    private void handleBack(int num){
        if (mFragmentList != null && mFragmentList.size() > num){
            if (mFragmentList.get(num) instanceof HomeFragment) {
                adapter.back(num);
            } else if (mFragmentList.get(num) instanceof TopicDetailFragment) {
                adapter.back(num);
                adapter.back(num);
            } else if (mFragmentList.get(num) instanceof SendChallengeRequestFragment) {
                adapter.back(num);
                adapter.back(num);
                adapter.back(num);
            } else if (mFragmentList.get(num) instanceof RankMainFragment) {
                adapter.back(num);
                adapter.back(num);
                adapter.back(num);
                adapter.back(num);
            }
        }
    }


    /**
     * Pauses rather than releases so onResume can continue the track.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pauseBackgroundSounds();
    }

    /**
     * Called when the running activity receives a new intent, which is processed like the
     * launching one. getIntent() still returns the original intent, since setIntent is not called,
     * so showGetStartedDialog and getActiveTournament keep reading the old extras.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    /**
     * Any intent with extras selects a tab: "fragment_to_open" defaults to 0 when absent, and the
     * target tab is first unwound with handleBack and then opened, with or without a reload.
     * Example: extras with fragment_to_open 1 and should_reload true unwind tab 1, open it and
     * pass FriendsFragment an empty Bundle.
     */
    private void handleNewIntent(Intent intent){
        if (intent == null)
            return;

        isFromGetStartedButton = intent.getBooleanExtra("getStarted", false);
        Bundle bundle = intent.getExtras();
        if (bundle != null){
            int fragmentToOpenPosition = bundle.getInt("fragment_to_open");
            // Only re-registers this activity as MainStorageUtil's delegate.
            boolean shouldReloadAllData = bundle.getBoolean("should_reload_all_Data");
            boolean shouldReload = bundle.getBoolean("should_reload", false);
            handleBack(fragmentToOpenPosition);
            if (!shouldReload) {
                showTab(fragmentToOpenPosition);
            } else {
                showTabAndPassData(fragmentToOpenPosition, new Bundle());
            }
            if (shouldReloadAllData){
                MainStorageUtil.getInstance(this).setDelegate(this);
            }

            // With "show_notification_dialog" the serialized NotificationModel is shown; types 1
            // and 420 use the friend-module dialog, other types the general one. The model is null
            // if the extra is missing.
            if (bundle.getBoolean("show_notification_dialog", false)){
                int notiType = bundle.getInt("notificationType");
                NotificationModel notificationModel = (NotificationModel) bundle.getSerializable("notification_model");

                if (notiType == 420 || notiType == 1){
                    DialogUtils.showNotificationDialogFriendModule(notificationModel,notiType,"");
                }else{
                    DialogUtils.showNotificationDialog(notificationModel,notiType,"");
                }
            }
        }

        // Runs after the extras, so "getStarted" overrides any other tab with tab 0.
        if (isFromGetStartedButton){
            showTab(0);
            isFromGetStartedButton = false ;
        }
    }

    /**
     * True only when tab 1 is the current page and the fragment there reports isVisible().
     */
    public boolean isFriendsFragmentVisible() {
        return viewPager.getCurrentItem() == 1 && mFragmentList.get(1).isVisible();
    }

    public boolean isActivityRunning() {
        return isActivityRunning;
    }

    /**
     * Every fragment in mFragmentList receives every result, so each must ignore request codes it
     * didn't start. When data is present, the result is then offered to the purchase helper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(mFragmentList != null && mFragmentList.size() >= 1){

            for(Fragment fragment : mFragmentList){
                if(fragment != null){
                    fragment.onActivityResult(requestCode,resultCode,data);
                }
            }
        }


        if (data == null) {
            return;
        }

        IabHelper helper = InAppPurchaseUtil.getInstance(MainActivity.this).getmHelper();
        if (helper != null) {
            if (!helper.handleActivityResult(requestCode,
                    resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Serves pages directly from mFragmentList. Because getItemPosition always returns
     * POSITION_NONE, each notifyDataSetChanged after a replace makes the pager rebuild its pages
     * from the list.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        // Per tab, the fragments that were replaced and can be restored with back()
        private HashMap<Integer, ArrayList<Fragment>> mBackFragments = new HashMap<Integer, ArrayList<Fragment>>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }

        /**
         * Example: tab 0 shows TournamentHomeFragment; replace(0, home, true) stacks it under key
         * 0 and puts home in the list. With isBack false the old fragment is simply dropped.
         * Nothing happens when the tab's slot is null.
         */
        public void replace(int position, Fragment fragment, boolean isBack) {
            Fragment f1 = mFragmentList.get(position);
            if (f1 == null) {
                return;
            }
            if (isBack) {
                ArrayList<Fragment> frags = mBackFragments.get(position);
                if (frags == null) {
                    frags = new ArrayList<Fragment>();
                }
                frags.add(f1);
                mBackFragments.put(position, frags);
            }

            // The list change shows only after notifyDataSetChanged, which with POSITION_NONE
            // rebuilds the page.
            mFragmentList.set(position, fragment);
            notifyDataSetChanged();

        }

        /**
         * Pops the stack of the page currently shown.
         */
        public boolean back() {
            return back(viewPager.getCurrentItem());
        }

        /**
         * Works on the given tab. It returns true after restoring that tab's most recently
         * stacked fragment, and false if the tab has nothing stacked. A tab's entry is removed
         * once its list is empty, so size() > 0 means some tab still has history.
         */
        public boolean back(int position) {
            if (mBackFragments.size() > 0) {
                ArrayList<Fragment> fragments = mBackFragments.get(position);
                if (fragments != null && fragments.size() != 0) {
                    // Last in, first out: with a stack of [A, B], B is restored and [A] remains.
                    Fragment fragment = fragments.get(fragments.size() - 1);
                    isFromFriendChallenge = false;
                    // isBack is false so the restored fragment isn't pushed again and the fragment
                    // it replaces is discarded.
                    replace(position, fragment, false);
                    fragments.remove(fragment);
                    if (fragments.size() == 0) {
                        mBackFragments.remove(position);
                    } else
                        mBackFragments.put(position, fragments);
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        /**
         * Returns true when the current page's fragment consumed the event for its tutorial; only
         * tab 0 with HomeFragment on top and tab 1 are asked, and the cast requires tab 1 to hold
         * FriendsFragment.
         */
        public boolean handleTutorial(){

            switch (viewPager.getCurrentItem()){
                case 0:
                    if (mFragmentList.get(0) instanceof HomeFragment) {
                        return ((HomeFragment) mFragmentList.get(0)).handleTutorial();
                    }
                    break;
                case 1:
                    return ((FriendsFragment)mFragmentList.get(1)).handleTutorial();
            }
            return false;
        }

        // Forces the pager to recreate pages after a replace
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * No page titles are shown.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    public void setDoCloseApp(boolean doCloseApp){
        this.doCloseApp = doCloseApp;
    }
    /**
     * Assigned in onCreate after handleNewIntent; callCountersRendered and adjustBadgeCounts do
     * nothing while it is null. userId and sessionID are cached from its user model by
     * callCountersRendered.
     */
    MainStorageUtil util;
    String userId, sessionID;

    public void setTutorialOverlayVisibility(int visibility){
        tutorialOverlay.setVisibility(visibility);
    }

    /**
     * Only View.VISIBLE fills the two pop-ups: each gets its title and description strings, the
     * second also its background. The required-currency views are looked up in the whole activity,
     * and premium users see the premium minimum with the gem icon, others the free minimum with
     * the star. Any visibility, GONE included, installs a click listener that hides the layer.
     */
    public void setTopicDetailTutorialVisibility(int visibility){
        topicDetailTutorial.setVisibility(visibility);
        if (visibility == View.VISIBLE){
            View tutPopup = topicDetailTutorial.findViewById(R.id.layout_popup1);
            TextView tvTitle = tutPopup.findViewById(R.id.txtPopupTitle);
            TextView tvDesc = tutPopup.findViewById(R.id.txtPopupDesc);

            tvTitle.setText(getResources().getString(R.string.tutorial_td1_title));
            tvDesc.setText(getResources().getString(R.string.tutorial_td1_desc));

            tutPopup = topicDetailTutorial.findViewById(R.id.layout_popup2);
            tvTitle = tutPopup.findViewById(R.id.txtPopupTitle);
            tvDesc = tutPopup.findViewById(R.id.txtPopupDesc);
            tutPopup.setBackgroundResource(R.drawable.pop_2);
            tvTitle.setText(getResources().getString(R.string.tutorial_td2_title));
            tvDesc.setText(getResources().getString(R.string.tutorial_td2_desc));


            TextView txtRequiredCurrency = (TextView)findViewById(R.id.tvCurrencyRequired);
            ImageView imgCurrencyIcon = (ImageView)findViewById(R.id.iconCurrencyRequired);
            boolean isPremium = GeneralUtils.isPremiumUser(MainActivity.this);
            if(isPremium){
                txtRequiredCurrency.setText(""+Constants.MINIMUM_REQUIRED_CURRENCY_FOR_PREMIUM_GAME);
                imgCurrencyIcon.setImageResource(R.drawable.gem);
            }else{
                txtRequiredCurrency.setText(""+Constants.MINIMUM_REQUIRED_CURRENCY_FOR_FREE_GAME);
                imgCurrencyIcon.setImageResource(R.drawable.star);
            }
        }
        topicDetailTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topicDetailTutorial.setVisibility(View.GONE);
            }
        });
    }

    /**
     * All page changes go through here with smooth scrolling off, so the switch is immediate.
     */
    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position, false);
    }


    /**
     * Only clears the running flag; the music is already paused by onPause.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isActivityRunning = false;

    }

    /**
     * Undoes onCreate: unregisters the receiver registered there, stops the header timer so its
     * callbacks no longer touch the views, releases the player and drops the pager, fragments and
     * tab views. unbindDrawables still finds the container because the content view is attached;
     * System.gc() is only a request to the runtime.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        isActivityRunning = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inAppPurchaseBroadCastReceiver);

        if (tournamentTimer != null)
            tournamentTimer.cancel();
        // A restarted instance may already have set itself as the current activity.
        if (CustomApplication.currentActivityContext == this)
            CustomApplication.currentActivityContext = null;

        stopMusic();
        mediaPlayer = null;
        viewPager = null;
        if (mFragmentList != null)
            mFragmentList.clear();
        mFragmentList = null;
        adapter = null;
        homeTabContainer = null;
        friendsTabContainer = null;
        storeTabContainer = null;
        settingsTabContainer =null;
        allSetTabContainer = null;
        GeneralUtils.unbindDrawables(findViewById(R.id.container));
        System.gc();
    }

    /**
     * No null check: the view must exist.
     */
    public void setViewVisibility(final View view, final int visibility){
        view.setVisibility(visibility);
    }

    /**
     * Callable from any thread, since the change runs through runOnUiThread. count must be numeric
     * text or Integer.parseInt throws; a value of zero or less leaves the badge as it was rather
     * than hiding it. Example: "3" shows the badge with 3.
     */
    public void setPendingEncounterCount(final String count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(Integer.parseInt(count) > 0) {
                    pendingCounter.setVisibility(View.VISIBLE);
                    pendingCounter.setText(count);
                }
            }
        });


    }

    /**
     * Unlike the encounter badge, a count of zero or less hides this one; a count of 2 shows "2".
     */
    public void setFriendRequestCount(final int count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(count > 0) {
                    friendRequestCount.setVisibility(View.VISIBLE);
                    friendRequestCount.setText(String.valueOf(count));
                }else{
                    friendRequestCount.setVisibility(View.GONE);
                }
            }
        });


    }

    /**
     * Does nothing without a network or before util is set, and requires a stored user model. It
     * posts method "renderEncounters" with the session and user id through Ion; on completion,
     * success or error alike, the stored encounter count becomes "0" without the reply being read.
     */
    public void callCountersRendered() {
        if (!GeneralUtils.isNetworkAvailable(this))
            return;

        if (util != null) {
            userId = util.getUserModel().getUserId();
            sessionID = util.getUserModel().getSessionId();
            Ion.with(this)
            .load(WitsAPIController.serverUrl("https://api.example/api/functions/api/page.php"))
            .setBodyParameter("method", "renderEncounters")
            .setBodyParameter("session_id", sessionID)
            .setBodyParameter("user_id", userId)
            .asString()
            .setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    util.getUserModel().setEncounterCount("0");
                }
            });

        }
    }

    /**
     * Shows the encounter badge only when the stored count parses above zero, and never hides it
     * here; the friend badge gets the pending-request count from the stored friend list.
     */
    private void adjustBadgeCounts(){

        if(util != null) {
            UserModel user = util.getUserModel();
            if(user != null) {
                String count = user.getEncounterCount();
                // The stored count must be numeric text for Integer.parseInt.
                if(count != null && Integer.parseInt(count) > 0) {
                    setViewVisibility(pendingCounter, View.VISIBLE);
                    setPendingEncounterCount(count);
                }
            }

            ArrayList<FriendModel> objects = util.getFriendModelArrayList();
            if(objects != null){
                setFriendRequestCount(GeneralUtils.getPendingRequestCount(objects));
            }

        }

    }


    /**
     * Redraws the header from tournamentModel and the stored registration flag. The participant
     * bar is updated whenever a tournament exists; the rest changes only for a registered user: a
     * start time of zero or less turns the header green with no timer, otherwise the state from
     * GeneralUtils.getTournamentState picks a kick-off or an end countdown. Unregistered users and
     * other states leave the voucher button and timer views unchanged.
     */
    private void updateMainHeaderView(){
        if (tournamentModel == null){
            return;
        }
        int isUserRegistered = MainStorageUtil.getInstance(MainActivity.this).getIsUserRegisteredToTournament();
        long tournamentStartTime = tournamentModel.getStartTime();

        int completeParticipants = TextUtils.getIntValue(tournamentModel.getTotalParticipants());
        int joinedParticipants = TextUtils.getIntValue(tournamentModel.getJoinedParticipantsCount());
        progressBarParticipants.setMax(completeParticipants);
        progressBarParticipants.setProgress(joinedParticipants);

        if (isUserRegistered == 1 && tournamentStartTime <= 0){
            btnBuyVoucher.setVisibility(View.GONE);
            mainHeaderContainer.setBackgroundColor(getResources().getColor(R.color.green_34));
        } else if (isUserRegistered == 1){
            btnBuyVoucher.setVisibility(View.GONE);
            // This uses the device clock. The start time is subtracted directly from
            // System.currentTimeMillis(), so it must also be in epoch milliseconds. diffTime is
            // the time elapsed since the start, for example 600,000 ms ten minutes in.
            long currentTime = System.currentTimeMillis();

            long diffTime = currentTime - tournamentStartTime;

            int hours = TextUtils.getIntValue(tournamentModel.getActualHour());
            int minutes = TextUtils.getIntValue(tournamentModel.getActualMin());
            int durationHours = TextUtils.getIntValue(tournamentModel.getTournamentDurationHour());
            int durationMinutes = TextUtils.getIntValue(tournamentModel.getTournamentDurationMin());

            // Offsets from the start time: actual hour "1" and minute "30" give a kick-off after
            // 5,400,000 ms; a duration of "2" hours and "0" minutes puts the end at 12,600,000 ms.
            long timerDurationForKickOff = TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes);
            long timerDurationForEnd = timerDurationForKickOff + TimeUnit.HOURS.toMillis(durationHours) + TimeUnit.MINUTES.toMillis(durationMinutes);

            int currentState = GeneralUtils.getTournamentState(tournamentModel, tournamentStartTime);

            if (currentState == Constants.TournamentState.PREP_TIME.value){
                //Check the status if it is Not kicked off then show tournament timer. Display Kick Off Time, Tournament starts in, and also the kick off timer.
                mainHeaderContainer.setBackgroundColor(getResources().getColor(R.color.green_active_tournament));
                progressBarParticipants.setVisibility(View.GONE);
                tvActiveTournamentLabel.setVisibility(View.VISIBLE);
                tvTimer.setVisibility(View.VISIBLE);
                tvTimerLabel.setVisibility(View.VISIBLE);
                tvTimerLabel.setText(getString(R.string.kick_off_time));
                // With 600,000 ms elapsed the countdown gets 5,400,000 − 600,000 = 4,800,000 ms,
                // 80 minutes. A kick-off offset of zero leaves diffTime as the elapsed time.
                if (timerDurationForKickOff > 0){
                    diffTime = timerDurationForKickOff - diffTime;
                }
                startTimer(diffTime, true);
            } else if (currentState == Constants.TournamentState.KICKED_OFF.value){
                //Display tournament title and tournament end timer. Show Tournament ends in, and timer.
                mainHeaderContainer.setBackgroundColor(getResources().getColor(R.color.green_active_tournament));
                progressBarParticipants.setVisibility(View.GONE);
                tvActiveTournamentLabel.setVisibility(View.VISIBLE);
                tvTimer.setVisibility(View.VISIBLE);
                tvTimerLabel.setVisibility(View.VISIBLE);
                tvTimerLabel.setText(getString(R.string.tournament_ends_in));
                // In the same example 12,600,000 − 600,000 = 12,000,000 ms remain until the end.
                if (timerDurationForEnd > 0){
                    diffTime = timerDurationForEnd - diffTime;
                }
                startTimer(diffTime, false);
            }
        }
    }

    /**
     * Cancels any running countdown first, so at most one updates tvTimer, and ticks once a second
     * with the formatted remaining time. A kick-off countdown hands over to an end countdown when
     * it finishes; an end countdown calls handleTournamentEnd. A duration of zero or less makes
     * CountDownTimer finish at once.
     */
    private void startTimer(long durationInMillisecond , final boolean isKickOffTimer){
        if (tournamentTimer != null)
            tournamentTimer.cancel();
        tournamentTimer = new CountDownTimer(durationInMillisecond, 1000) {

            public void onTick(long millisUntilFinished) {

                String value = GeneralUtils.getFormattedTime(millisUntilFinished);
                tvTimer.setText(value);
            }

            public void onFinish() {

                if (isKickOffTimer){
                    tvTimerLabel.setText(getString(R.string.tournament_ends_in));
                    int hours = TextUtils.getIntValue(tournamentModel.getTournamentDurationHour());
                    int minutes = TextUtils.getIntValue(tournamentModel.getTournamentDurationMin());
                    int actualHours = TextUtils.getIntValue(tournamentModel.getActualHour());
                    int actualMinutes = TextUtils.getIntValue(tournamentModel.getActualMin());

                    // Recomputed from the clock instead of reusing the earlier value, so the end
                    // countdown follows wall time. At exactly kick-off in the example above,
                    // elapsed is 5,400,000 ms and 12,600,000 − 5,400,000 = 7,200,000 ms, two
                    // hours, remain.
                    long timerDurationForKickOff = TimeUnit.HOURS.toMillis(actualHours) + TimeUnit.MINUTES.toMillis(actualMinutes);
                    long timerDurationForEnd = timerDurationForKickOff + TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes);

                    long currentTime = System.currentTimeMillis();
                    long diffTime = currentTime - tournamentModel.getStartTime();
                    if (timerDurationForEnd > 0){
                        diffTime = timerDurationForEnd - diffTime;
                    }
                    startTimer(diffTime, false);
                }else{
                    handleTournamentEnd();
                }
            }

        }.start();
    }

    /**
     * Marks the stored user as non-premium ("0") and requests the active tournament again, which
     * may start a new header cycle.
     */
    private void handleTournamentEnd(){
        MainStorageUtil util = MainStorageUtil.getInstance(MainActivity.this);
        UserModel userModel = util.getUserModel();
        if (userModel != null) {
            userModel.setIsPremium("0");
            util.setUserModel(userModel);
        }
        // Tournament finished call active tournament again
        getActiveTournament();
    }

    /**
     * Runs for the "action_tournament_started" broadcast; it reloads the home content, which ends
     * by restarting this activity.
     */
    private void refreshActivityForPremium(Context context){
        getHomeContent(context);

    }

    /**
     * Downloads the user's home content and stores each part in MainStorageUtil: categories, user
     * (also saved as the login object), friends, both encounter lists, global ranking and the
     * first active tournament, or null when the list is empty. Categories go into the local
     * database only while it has none. It then starts a fresh MainActivity marked is_from
     * "TOURNAMENT" on the current tab and finishes this one. The context must be a MainActivity,
     * because the restart casts it.
     */
    public void getHomeContent(Context context){

        GeneralUtils.showLoading(context);
        final MainStorageUtil util = MainStorageUtil.getInstance(context);

        final String deviceId = GeneralUtils.getDeviceId(this);

        WitsAPIController.getHomeContent(StorageUtils.getDataFromPreferences("id", "", context),
                StorageUtils.getDataFromPreferences("session_id", "", context),
                StorageUtils.getLanguage(context),
                deviceId,
                new Callback<LoginRegisterResponse>() {
                    @Override
                    public void onResponse(final Call<LoginRegisterResponse> call, Response<LoginRegisterResponse> response) {
                        // Retrofit sets errorBody only for non-2xx responses, so this branch
                        // covers HTTP errors.
                        if (response.errorBody() != null) {
                            GeneralUtils.handleFlag(context, Constants.FLAGS.FAIL, getResources().getString(R.string.call_fail_error));
                            return;
                        }
                        if (response.body() != null) {
                            final LoginRegisterResponse loginRegisterResponse = response.body();
                            Constants.FLAGS flags = GeneralUtils.returnFlag(loginRegisterResponse.getFlag());
                            if (flags == Constants.FLAGS.SUCCESS) {

                                util.setCategoriesList(loginRegisterResponse.getCategoryModelList());
                                StorageUtils.saveLoginObject(loginRegisterResponse.getUserModel(), context);

                                util.setUserModel(loginRegisterResponse.getUserModel());

                                util.setFriendModelArrayList(loginRegisterResponse.getFriendModelList());

                                util.setMyEncountersList(loginRegisterResponse.getMyPendingEncounters());
                                util.setPendingEncountersList(loginRegisterResponse.getPendingEncountersList());

                                util.setGlobalRankingList(loginRegisterResponse.getRankingByGlobalList());

                                ArrayList<ActiveTournamentModel> activeTournaments = loginRegisterResponse.getActiveTournamentsList();
                                if(activeTournaments != null && activeTournaments.size() > 0){
                                    ActiveTournamentModel activeTournamentModel = activeTournaments.get(0);
                                    if(activeTournamentModel != null){
                                        util.setActiveTournamentModel(MainActivity.this,activeTournamentModel);
                                    }
                                } else {
                                    util.setActiveTournamentModel(MainActivity.this,null);
                                }

                                if (util.getDataBaseHandler().getCategoryCount() <= 0){
                                    util.getDataBaseHandler().saveCategory(loginRegisterResponse.getCategoryModelList());
                                }

                                GeneralUtils.dismissDialog();
                                Handler mainHandler = new Handler();
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        GeneralUtils.dismissDialog();
                                        Intent in = new Intent(context, MainActivity.class);

                                        in.putExtra("is_from", "TOURNAMENT");
                                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        // Carries the open tab over; the new instance opens it
                                        // through handleNewIntent.
                                        in.putExtra("fragment_to_open", viewPager.getCurrentItem());
                                        ((MainActivity) context).setDoCloseApp(false);
                                        overridePendingTransition(0, 0);
                                        in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        context.startActivity(in);
                                        ((Activity) context).finish();
                                    }
                                });
                            } else {
                                GeneralUtils.dismissDialog();
                                GeneralUtils.handleFlag(context, GeneralUtils.returnFlag(loginRegisterResponse.getFlag()), loginRegisterResponse.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginRegisterResponse> call, Throwable t) {
                        GeneralUtils.dismissDialog();
                        if (!GeneralUtils.isNetworkAvailable(context)) {
                            GeneralUtils.showAlert(context, context.getResources().getString(R.string.internet_not_connected));
                        }
                    }
                });
    }
    /**
     * Created in registerReceiver and unregistered in onDestroy.
     */
    private InAppPurchaseBroadCastReceiver inAppPurchaseBroadCastReceiver;
    private class  InAppPurchaseBroadCastReceiver extends BroadcastReceiver {

        /**
         * The purchase action redraws the header from the stored tournament without a request; the
         * tournament-start action reloads the home content, which restarts the activity.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(action.equals("action_in_app_purchase")){
                MainStorageUtil util = MainStorageUtil.getInstance(MainActivity.this);
                tournamentModel = util.getActiveTournamentModel(MainActivity.this);
                updateMainHeaderView();
            }else if (action.equals("action_tournament_started")){
                refreshActivityForPremium(MainActivity.this);
            }
        }
    }

    private void notifyFragments(){
    }
}
