/*
 * Shows every category's topics as tappable tiles, lets the user choose favourites, sends the
 * choice to the server and then leaves. Categories come from the MainStorageUtil singleton's list,
 * else the local database, else a home-content network call that also refreshes cached user data.
 * setupView builds the tiles and seeds userInterestTopicModels from topics already flagged as
 * favourite; tile clicks change that list and the topic models and set isChanged. Done and Back
 * both go through saveInterestedTopics, which calls the API only when something changed, and
 * handleFinish then picks the exit path from is_from. A one-time tutorial pointer is placed beside
 * the tile for topic id "1" after layout, and looping background music follows the activity
 * lifecycle.
 */
package com.brarenor.witsandroidapp.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brarenor.witsandroidapp.CustomApplication;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.modelClasses.CategoryModel;
import com.brarenor.witsandroidapp.modelClasses.TopicsModel;
import com.brarenor.witsandroidapp.modelClasses.UserInterestRequest;
import com.brarenor.witsandroidapp.modelClasses.UserInterestTopicModel;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.modelClasses.response.LoginRegisterResponse;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.web.WitsAPIController;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

public class SelectTopicActivity extends AppCompatActivity implements View.OnClickListener {

    FloatingActionButton btnDone;
    MainStorageUtil util;
    LinearLayout topicsMainContainer;
    ArrayList<CategoryModel> categoryModelArrayList;
    /**
     * Ids of the currently selected topics, sent as they are in the save request. Its size is what
     * the three-minimum and seven-maximum checks measure.
     */
    ArrayList<UserInterestTopicModel> userInterestTopicModels;
    RelativeLayout topicDetailTutorial;
    /**
     * Value of the "is_from" extra. It stays empty when the intent has no extras and becomes null
     * when extras exist without that key. The value "home" changes the header text, the Done check
     * and the exit path.
     */
    String isFrom = "";
    ArrayList<String> categoriesNameList;
    /**
     * Set only on the first visit, while the preference flag is still "false"; setupView then
     * registers the layout listener that places the tutorial pointer.
     */
    boolean showTutorial = false;
    /**
     * Cleared in onStop and onDestroy and set again in onResume, so tutorial work scheduled during
     * setup is skipped once the screen is no longer in front.
     */
    boolean isActivityRunning = true;
    MediaPlayer mediaPlayer;
    /**
     * View id given to the tile of topic "1", used by the layout listener to find the tutorial
     * anchor; if several categories contain that topic, the last tile built wins.
     */
    int dynamicId = 0;
    boolean isCheckForThreeValid = true;
    /**
     * Set by any tile click, even one that is later undone; while false, saveInterestedTopics
     * skips the network call and goes straight to handleFinish.
     */
    boolean isChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_topic);


        getWindow().setBackgroundDrawableResource(R.drawable.background);
        categoriesNameList = new ArrayList<>();

        userInterestTopicModels = new ArrayList<>();

        // Called here and again in onResume; the second call returns early because the player is
        // already playing.
        startBackgroundSound();
        /* CHECK ANY MODEL IS ATTACHED WITH INTENT */
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            isFrom = bundle.getString("is_from");


        }
        TextView lblHeader = (TextView) findViewById(R.id.lblHeader);

        if (isFrom != null && isFrom.equals("home")) {
            lblHeader.setText(getString(R.string.selectedPreferredTopics));
        }

        Map<String, String> map = new HashMap<String, String>();
        // String concatenation turns the boolean into "true" or "false" because the map holds
        // strings.
        map.put("at_launch", (isFrom != null && isFrom.equals("at_launch")) + "");
        FlurryAgent.logEvent(getResources().getString(R.string.Select_Favourite_Topics), map);

        btnDone = (FloatingActionButton) findViewById(R.id.abDone);
        topicsMainContainer = (LinearLayout) findViewById(R.id.topicsMainContainer);
        topicDetailTutorial = (RelativeLayout) findViewById(R.id.topicDetailTutorial);

        // The flag is written as soon as the tutorial is shown, so it appears only on this first
        // visit, even if the user leaves before dismissing it. The overlay stays disabled until
        // the layout listener has run.
        if (StorageUtils.getDataFromPreferences("is_topic_tutorial_viewed", "false", this).equals("false")) {

            showTutorial = true;
            btnDone.setVisibility(View.GONE);
            StorageUtils.saveDataInPreferences("is_topic_tutorial_viewed", "true", this);
            topicDetailTutorial.setVisibility(View.VISIBLE);
            topicDetailTutorial.setEnabled(false);
        }

        util = MainStorageUtil.getInstance(SelectTopicActivity.this);

        // Categories are looked up in order: the singleton's non-empty list, then the database
        // (its result is cached back into the singleton), then the network through getHomeContent.
        if (util.getCategoryModelArrayList() != null && util.getCategoryModelArrayList().size() > 0) {
            categoryModelArrayList = util.getCategoryModelArrayList();
        } else {
            if (util.getDataBaseHandler().getCategoryCount() > 0) {
                categoryModelArrayList = util.getDataBaseHandler().getAllCategories();
                util.setCategoriesList(categoryModelArrayList);
            }
        }

        if (categoryModelArrayList != null && categoryModelArrayList.size() > 0) {
            setupView();
        } else
            getHomeContent();
        btnDone.setOnClickListener(this);
    }

    /**
     * Fetches the home payload for the stored user and language and caches the categories, user,
     * friend, encounter and ranking lists in MainStorageUtil. The tiles are built only once the
     * response arrives. The loading dialog is dismissed on every outcome.
     */
    private void getHomeContent() {
        GeneralUtils.showLoading(this);

        UserModel userModel = StorageUtils.getUserModel(this);

        String deviceID = GeneralUtils.getDeviceId(this);

        WitsAPIController.getHomeContent(userModel.getUserId(), userModel.getSessionId(), StorageUtils.getLanguage(this), deviceID, new Callback<LoginRegisterResponse>() {
            @Override
            public void onResponse(Call<LoginRegisterResponse> call, retrofit2.Response<LoginRegisterResponse> response) {
                GeneralUtils.dismissDialog();
                // An error body means a non-success HTTP reply; it is reported through handleFlag
                // and no tiles are built.
                if (response.errorBody() != null) {
                    GeneralUtils.handleFlag(SelectTopicActivity.this, Constants.FLAGS.FAIL, getResources().getString(R.string.call_fail_error));

                } else {
                    //handle the response
                    if (response.body() != null) {
                        util.setCategoriesList(response.body().getCategoryModelList());
                        StorageUtils.saveLoginObject(response.body().getUserModel(), SelectTopicActivity.this);
                        util.setUserModel(response.body().getUserModel());
                        util.setFriendModelArrayList(response.body().getFriendModelList());

                        util.setMyEncountersList(response.body().getMyPendingEncounters());

                        util.setPendingEncountersList(response.body().getPendingEncountersList());

                        util.setGlobalRankingList(response.body().getRankingByGlobalList());

                        categoryModelArrayList = response.body().getCategoryModelList();

                        // Categories are written to the database only when it is empty, so later
                        // visits can load them without the network.
                        if (util.getDataBaseHandler().getCategoryCount() <= 0)
                            util.getDataBaseHandler().saveCategory(categoryModelArrayList);

                    }

                    setupView();
                }
            }

            @Override
            public void onFailure(Call<LoginRegisterResponse> call, Throwable t) {
                GeneralUtils.dismissDialog();
                // Connectivity is checked only after a failure, to choose between the
                // no-connection message and the generic failure message.
                if (!GeneralUtils.isNetworkAvailable(SelectTopicActivity.this)) {
                    GeneralUtils.showAlert(SelectTopicActivity.this, getResources().getString(R.string.internet_not_connected));

                } else {
                    GeneralUtils.showAlert(SelectTopicActivity.this, getResources().getString(R.string.call_fail_error));
                }

            }
        });
    }

    /**
     * Builds one section per category, with the upper-cased title and a row of topic tiles, inside
     * topicsMainContainer and wires each tile's click to toggle selection. Categories whose topic
     * list is null are skipped entirely, header included. Runs once, after the categories are
     * known.
     */
    private void setupView() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < categoryModelArrayList.size(); i++) {

            View v = inflater.inflate(R.layout.layout_single_topic_scollable, null);

            TextView txtHead = (TextView) v.findViewById(R.id.headingTopic);
            txtHead.setText(categoryModelArrayList.get(i).getTitle().toUpperCase());
            LinearLayout singleTopicContainer = (LinearLayout) v.findViewById(R.id.singleTopicContainer);

            final ArrayList<TopicsModel> topicsModels = categoryModelArrayList.get(i).getTopicsModelArrayList();

            //First check if topicsModel is null; such a category is skipped

            if (topicsModels == null)
                continue;


            for (int j = 0; j < topicsModels.size(); j++) {

                View view = inflater.inflate(R.layout.layout_topic, null);
                final LinearLayout.LayoutParams topicParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final View imageContainer = view.findViewById(R.id.topicImageContainer);
                final ImageView tickIcon = (ImageView) view.findViewById(R.id.tickIcon);
                TextView topicText = (TextView) view.findViewById(R.id.tvTopicName);
                ImageView topicIcon = (ImageView) view.findViewById(R.id.iconTopic);


                // The topic id must be a numeric string, because it is parsed to pick the icon
                // resource; any other value throws NumberFormatException.
                topicIcon.setImageResource(GeneralUtils.getImageNameFromId(Integer.parseInt(topicsModels.get(j).getId())));
                topicText.setText(topicsModels.get(j).getTitle());

                // Topics the server flags as favourite (value 1) start ticked and selected, so the
                // list reflects the saved choice before any click.
                if (topicsModels.get(j).isUserFavorite() == 1) {
                    tickIcon.setVisibility(View.VISIBLE);

                    isCheckForThreeValid = false;


                    userInterestTopicModels.add(new UserInterestTopicModel(topicsModels.get(j).getId()));
                }


                // Copy of the loop index for the click listener, which can only capture
                // effectively final locals.
                final int finalJ = j;

                imageContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        isChanged = true;
                        // Tick visibility is the selection state. A ticked tile is deselected by
                        // id; an unticked one is added unless seven are already chosen.
                        if (tickIcon.getVisibility() == View.VISIBLE) {
                            tickIcon.setVisibility(View.GONE);
                            remove(topicsModels.get(finalJ).getId());
                            topicsModels.get(finalJ).setUserFavorite(0);
                        } else {
                            // With seven selected, an eighth tap only shows an alert; nothing is
                            // added, though isChanged has already been set.
                            if (userInterestTopicModels.size() >= 7) {
                                GeneralUtils.showAlert(SelectTopicActivity.this, getString(R.string.topicSelectionError));
                                return;
                            }

                            userInterestTopicModels.add(new UserInterestTopicModel(topicsModels.get(finalJ).getId()));
                            topicsModels.get(finalJ).setUserFavorite(1);


                            tickIcon.setVisibility(View.VISIBLE);
                        }

                    }
                });

                // Only the tile for topic id "1" gets an id, so the tutorial listener can find it
                // with findViewById and point at it.
                if (topicsModels.get(j).getId().equals("1")) {

                    // View.generateViewId exists from API 17 onward; older devices use the
                    // GeneralUtils helper instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        dynamicId = GeneralUtils.generateViewId(); // generate id programatically
                    } else {
                        dynamicId = View.generateViewId(); // generate id programatically
                    }

                    view.setId(dynamicId);


                }


                // setMargins takes pixels, so each tile gets a 10 px gap on its right.
                topicParams.setMargins(0, 0, 10, 0);
                view.setLayoutParams(topicParams);
                singleTopicContainer.addView(view);

            }

            final LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headParams.setMargins(0, 0, 0, 10);

            v.setLayoutParams(headParams);
            topicsMainContainer.addView(v);

        }


        // The pointer can only be positioned after layout, so a one-shot global layout listener is
        // added. Tapping the overlay hides it and brings back the Done button that onCreate hid.
        if (showTutorial && isActivityRunning) {

            topicsMainContainer.getViewTreeObserver().addOnGlobalLayoutListener(listener);


            topicDetailTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnDone.setVisibility(View.VISIBLE);
                    topicDetailTutorial.setVisibility(View.GONE);

                }
            });

        }
    }

    /**
     * Removes only the first selection with this topic id and stops right after; removing through
     * the iterator avoids a ConcurrentModificationException.
     */
    private void remove(String id) {

        Iterator<UserInterestTopicModel> iterator = userInterestTopicModels.iterator();
        while (iterator.hasNext()) {
            UserInterestTopicModel current = iterator.next();
            if (current.getTopicId().equals(id)) {
                iterator.remove();
                break;
            }
        }
    }


    /**
     * Runs after the tiles are laid out and places the tutorial pointer beside the topic "1" tile.
     * It removes itself first so it fires only once. removeGlobalOnLayoutListener is the
     * pre-API-16 name of the same call. It then enables the overlay so it can take taps.
     */
    ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {


            // remove listener when measuring is done


            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                topicsMainContainer.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
            } else {
                topicsMainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }


            topicDetailTutorial.setEnabled(true);
            View measurableView = findViewById(dynamicId);


            // With no topic "1" tile, or once the activity has stopped, the overlay is enabled but
            // no pointer is added.
            if (measurableView == null || !isActivityRunning) {
                return;
            }

            topicDetailTutorial.setVisibility(View.VISIBLE);

            int[] location = new int[2];
            measurableView.getLocationInWindow(location);


            View overlayView = LayoutInflater.from(SelectTopicActivity.this).inflate(R.layout.layout_tutorial_topic, null, false);

            RelativeLayout.LayoutParams overlayLayoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The left margin is the tile's x plus topicWidthQ dp, so the pointer sits just right
            // of the tile. The top margin lifts it above the tile by two medium paddings plus one
            // small padding. Example: a tile at (40, 300) with those converting to 60, 16, 16 and
            // 8 px gives margins left 100, top 260.
            overlayLayoutparams.setMargins(location[0] + GeneralUtils.dpToPx(getResources().getInteger(R.integer.topicWidthQ)), location[1]
                    - (GeneralUtils.dpToPx(getResources().getInteger(R.integer.default_padding_medium)) + GeneralUtils.dpToPx(getResources().getInteger(R.integer.default_padding_medium))
                    + GeneralUtils.dpToPx(getResources().getInteger(R.integer.default_padding_small))), 0, 0);
            overlayView.setLayoutParams(overlayLayoutparams);

            topicDetailTutorial.addView(overlayView);

        }
    };


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so views inflated by this activity pass through its
        // inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.abDone) {
            // From the home screen, Done needs at least three picks before anything is attempted.
            // From elsewhere, the same minimum is enforced later in saveInterestedTopics and
            // handleFinish.
            if (isFrom != null && isFrom.equals("home") && userInterestTopicModels.size() < 3) {
                GeneralUtils.showAlert(this, getResources().getString(R.string.fav_topic_error));
                return;

            }

            saveInterestedTopics();


        }
    }


    @Override
    public void onBackPressed() {

        // Back does not finish directly. It follows the same save-and-validate path as Done, so
        // with fewer than three picks the user stays here and sees an alert.
        saveInterestedTopics();


    }

    /**
     * Decides how to leave once saving is done or not needed. A visible tutorial is dismissed
     * first and nothing else happens, so the user must press again. Every exit records
     * is_user_fav_saved = "y".
     */
    private void handleFinish() {

        if (topicDetailTutorial != null && topicDetailTutorial.getVisibility() == View.VISIBLE) {
            topicDetailTutorial.setVisibility(View.GONE);
            btnDone.setVisibility(View.VISIBLE);
            return;
        }
        // Any non-null is_from other than "home", including the empty default when no extras were
        // passed, opens MainActivity once three or more topics are picked.
        if (isFrom != null && !isFrom.equals("home") && userInterestTopicModels.size() >= 3) {
            StorageUtils.saveDataInPreferences("is_user_fav_saved", "y", this);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // Also reached when is_from is null or "home"; fewer than three picks keeps the user
            // on this screen.
            if (userInterestTopicModels.size() < 3) {
                GeneralUtils.showAlert(this, getResources().getString(R.string.fav_topic_error));
                return;
            } else if (isFrom != null && isFrom.equals("home")) {

                StorageUtils.saveDataInPreferences("is_user_fav_saved", "y", this);

                // The launching intent is reused as the result, with user_fav_topics_list = "y"
                // added for the calling screen.
                Intent data = getIntent();
                data.putExtra("user_fav_topics_list", "y");
                setResult(RESULT_OK, data);
                finish();

            } else {
                StorageUtils.saveDataInPreferences("is_user_fav_saved", "y", this);
                finish();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Music pauses whenever the activity leaves the foreground and starts again in onResume.
        pauseBackgroundSounds();
    }


    @Override
    public void onResume() {
        super.onResume();
        isActivityRunning = true;

        // Stores this activity in the static CustomApplication.currentActivityContext field.
        CustomApplication.currentActivityContext = this;

        startBackgroundSound();
    }

    /**
     * Loops the background track unless the cb_music preference is "false". An existing player is
     * reused, and calling start on a paused player resumes it. If starting throws, a fresh player
     * is created and started once more outside the try, so a second failure propagates.
     */
    public void startBackgroundSound() {
        if (StorageUtils.getDataFromPreferences("cb_music", "true", this).equals("false"))
            return;
        try {
            if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                return;
            }

            if (null == mediaPlayer) {

                mediaPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.background);
            }
            mediaPlayer.setLooping(true);
            mediaPlayer.start();


        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.background);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();


        }

    }

    /**
     * Calls the server only if a tile was clicked and at least three topics are chosen; otherwise
     * it finishes without a call, or alerts and stays. Both callbacks dismiss the loading dialog
     * and call handleFinish, so leaving does not depend on the server's answer.
     */
    private void saveInterestedTopics() {
        if (!isChanged) {
            handleFinish();
            return;
        }

        if (userInterestTopicModels.size() < 3) {
            GeneralUtils.showAlert(this, getResources().getString(R.string.fav_topic_error));
            return;

        }

        // User id and session id come from stored preferences, not from the user model that
        // getHomeContent uses.
        UserInterestRequest request = new UserInterestRequest(WitsAPIController.API_METHODS.SAVE_INTERESTED_TOPICS.methodName, StorageUtils.getDataFromPreferences("id", "", this), StorageUtils.getDataFromPreferences("session_id", "", this), userInterestTopicModels);

        GeneralUtils.showLoading(this);

        WitsAPIController.saveInterestedTopics(request, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Map<String, String> map = new HashMap<String, String>();
                // The Flurry event records the selection count and the category titles.
                map.put("number_of_topics_selected", userInterestTopicModels.size() + "");

                map.put("topics", getCategoriesName());
                FlurryAgent.logEvent(getResources().getString(R.string.Select_Favourite_Topics_Done), map);
                GeneralUtils.dismissDialog();
                handleFinish();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                GeneralUtils.dismissDialog();
                handleFinish();
            }
        });

    }

    /**
     * Stops, resets and releases the player. A released player cannot be reused, so the caller
     * must drop the reference afterwards, as onDestroy does.
     */
    public void stopMusic() {


        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    public void pauseBackgroundSounds() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Marks the screen as not running, so a pending tutorial layout callback adds no pointer.
        isActivityRunning = false;

    }

    @Override
    public void onDestroy() {

        // Removes the layout listener in case it never fired, releases the music and drops view
        // and storage references. It then unbinds drawables under the root container before
        // requesting garbage collection.
        super.onDestroy();

        isActivityRunning = false;

        if (topicsMainContainer != null) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                topicsMainContainer.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
            } else {
                topicsMainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }

            topicsMainContainer = null;


        }

        stopMusic();
        mediaPlayer = null;
        util = null;
        topicDetailTutorial = null;
        GeneralUtils.unbindDrawables(findViewById(R.id.container));
        System.gc();

    }

    /**
     * Appends the titles of every loaded category, not only those with selected topics, to
     * categoriesNameList and returns that list formatted by ArrayList.toString as "[Title1,
     * Title2]".
     */
    public String getCategoriesName() {
        if (categoryModelArrayList != null) {
            for (int i = 0; i < categoryModelArrayList.size(); i++) {
                categoriesNameList.add(categoryModelArrayList.get(i).getTitle());


            }
        }
        return categoriesNameList.toString();
    }
}
