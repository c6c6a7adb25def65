/*
 * Runs the waiting screen shown while an opponent is found, challenged or rematched over a socket,
 * then hands off to GamePlayActivity. On creation it reads the launch extras, shows the player's
 * own profile, registers as delegate of the shared SocketIOManager and emits the request event
 * chosen by match_type. It also arms a 20 s timer that sends a cancel and shows a "not available"
 * alert. Socket replies arrive in callbackSuccess, which routes match results into parseJson. That
 * either starts an offline game at once, waits 12 s for a start signal, or shows the opponent and
 * starts an online game 2 s later. The flag isOpponentConnected is shared by these paths: once it
 * is set, later match replies are ignored and the back action no longer leaves the screen.
 */
package com.brarenor.witsandroidapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brarenor.witsandroidapp.CustomApplication;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.modelClasses.response.MatchResponse;
import com.brarenor.witsandroidapp.utils.AudioUtils;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.DialogUtils;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.TextUtils;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.SocketIOManager;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.views.SocketDelegate;
import com.brarenor.witsandroidapp.web.WitsAPIController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Being the socket manager's delegate means every socket reply and failure for this screen lands
 * in callbackSuccess or callbackFailure below.
 */
public class FindOpponentActivity extends AppCompatActivity implements View.OnClickListener, SocketDelegate {

    /**
     * Set true in onCreate and onResume and false only in onDestroy; the timeout runnable, the
     * delayed game start, the timer setup and both socket callbacks check it, so none of them act
     * on a destroyed screen.
     */
    boolean isActivityRunning = false;
    boolean isBackPressed = false;
    /**
     * Taken from the "match_type" extra; the values "findPlayerOpponent", "rematch" and
     * "challenge" pick which request is emitted, which cancel payload the timeout sends, and which
     * analytics event startGame logs.
     */
    String matchType = null;
    SocketIOManager mSocketManager;
    String type, typeId, requestType, topicName, categoryName;
    /**
     * handler holds the 20 s timeout and shouldStartHandler the 12 s start wait; they are kept as
     * fields so parseJson and onDestroy can remove the pending runnables.
     */
    Handler handler, shouldStartHandler;
    TextView tvUser2Rank, tvUser1Rank;
    UserModel userModel;
    /**
     * challengeId starts as the "challenge_id" extra and is replaced by the server's challenge_id
     * after a successful reMatch or sendChallenge reply, so a later cancelChallenge names that
     * challenge.
     */
    String challengeId, contestId, friendId, customMessage;
    /**
     * Timeout body, posted 20 s after startWebSocket and removed by parseJson when any match reply
     * arrives. For rematch or challenge it cancels with user and challenge id; for a search it
     * sends the search payload with is_cancel "true". Then it tells the user no opponent is
     * available. Once onDestroy has cleared mSocketManager, nothing is sent or shown.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!isActivityRunning) {
                return;
            }
            if (mSocketManager != null) {
                Log.i("dialogOpeningCheck", "True");
                if (matchType.equals("rematch") || matchType.equals("challenge")) {
                    mSocketManager.emitSocketEvent("cancelChallenge", getCancelRematchJSON());
                } else if (matchType.equals("findPlayerOpponent")) {
                    mSocketManager.emitSocketEvent("cancelChallenge", getFindOpponentJSON(true));
                }
                Log.i("WITS", " in runnable for cancel challenge");
                // Both the OK button and dismissing the alert call onBackPressed, which leaves the
                // screen only while no opponent is connected.
                GeneralUtils.showAlertWithListener(FindOpponentActivity.this, getResources().getString(R.string.opponentNotAvailable), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onBackPressed();
                    }
                });
            }
        }
    };
    /**
     * Last MatchResponse parsed by parseJson; setOpponentProfile, the 12 s runnable and startGame
     * read it, and startGame passes the whole object to the game screen under the
     * "findPlayerOpponent" extra.
     */
    MatchResponse findOpponentResponse;
    boolean isFromNotification = false;
    /**
     * Read only in startGame, where it selects the Respond_Live_Encounter analytics event for a
     * challenge not opened from a notification.
     */
    boolean isRespondingLiveEncounter = false;
    TextView tvOpponentName;
    ImageView imgOpponent, icon2Flag;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    /**
     * Filled once from the extras in init and reused for every analytics event except the cancel
     * event in onBackPressed; it stays empty when the activity was started without extras.
     */
    Map<String, String> analyticsParams = new HashMap<String, String>();
    AVLoadingIndicatorView aviAnimation;
    TextView btnBack;
    /**
     * Set true by parseJson's immediate offline start, by runnableForShouldStartGame and by
     * setOpponentProfile. Once true, parseJson returns early, the 12 s runnable does nothing and
     * onBackPressed no longer finishes.
     */
    boolean isOpponentConnected = false;
    /**
     * Posted 12 s after a successful reply whose shouldStartGame is not 1. If nothing connected in
     * the meantime, it proceeds anyway: an offline game at once when the reply carried an
     * interested user model, otherwise the connected sound and the opponent profile, which leads
     * to an online game.
     */
    Runnable runnableForShouldStartGame = new Runnable() {
        @Override
        public void run() {
            if (!isOpponentConnected) {
                isOpponentConnected = true;
                if (findOpponentResponse.getInterestedUserModel()!=null){
                    startGame("offline");
                }else {
                    AudioUtils utils = AudioUtils.getInstance(FindOpponentActivity.this);
                    utils.pauseAllSounds();
                    utils.startSoundOneTime(FindOpponentActivity.this,R.raw.opponents_connected);
                    setOpponentProfile();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be true before init runs, because addTimerToCancelChallenge, reached through
        // startWebSocket, returns without arming the timeout while this flag is false.
        isActivityRunning = true;
        setContentView(R.layout.activity_find_opponent);
        btnBack = (TextView) findViewById(R.id.btnBack);

        // Loads the banner with a default request; it does not depend on the match state.
        AdManagerAdView adView = findViewById(R.id.adManagerAdView);
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        adView.loadAd(adRequest);

        // init looks up views, so it has to follow setContentView.
        init();

    }

    /**
     * Starts the looping search sound, binds views, reads extras and shows the player's own
     * profile, then calls startWebSocket last, because the event it emits depends on matchType and
     * the other extras read here.
     */
    private void init() {
        AudioUtils utils = AudioUtils.getInstance(this);
        utils.startLoopingSound(this,R.raw.opponent_search);
        WitsAPIController.getApiInstance();
        View layoutUpgradeToPremium = findViewById(R.id.layout_upgrade_to_premium);
        // The upgrade banner stays visible only for users who are neither premium nor tournament
        // users.
        if(GeneralUtils.isPremiumUserOrTournamentUser(this)){
            layoutUpgradeToPremium.setVisibility(View.GONE);
        }
        layoutUpgradeToPremium.setOnClickListener(this);
        aviAnimation = (AVLoadingIndicatorView) findViewById(R.id.aviAnimation);
        imageLoader = ImageLoader.getInstance();
        tvOpponentName = (TextView) findViewById(R.id.txtName2);
        imgOpponent = (ImageView) findViewById(R.id.user2Image);
        ImageView user1Image = (ImageView) findViewById(R.id.userImage);
        TextView tvUser1Name = (TextView) findViewById(R.id.txtName);
        ImageView icon1Flag = (ImageView) findViewById(R.id.iconFlag);
        TextView lblWaitingForPlayer = (TextView) findViewById(R.id.tvWaitingForPlayer);
        tvUser1Rank = (TextView) findViewById(R.id.tvUser1Rank);
        tvUser2Rank = (TextView) findViewById(R.id.tvUser2Rank);
        icon2Flag = (ImageView) findViewById(R.id.icon2Flag);
        TextView tvCategoryName = (TextView) findViewById(R.id.lblCategoryName);

        // The same placeholder is shown while loading, for an empty URI and on failure; images are
        // cached in memory and on disk and decoded as RGB_565 (2 bytes per pixel instead of 4 for
        // ARGB_8888).
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic)
                .showImageForEmptyUri(R.drawable.pic)
                .showImageOnFail(R.drawable.pic)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        lblWaitingForPlayer.setOnClickListener(this);
        // Missing string extras read as null, and missing booleans read as false via
        // Bundle.getBoolean's default.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            type = extras.getString("type");
            typeId = extras.getString("type_id");
            requestType = extras.getString("request_type");
            topicName = extras.getString("topic_name");
            matchType = extras.getString("match_type");
            contestId = extras.getString("contest_id");
            friendId = extras.getString("friend_id");
            customMessage = extras.getString("custom_message");
            isFromNotification = extras.getBoolean("is_from_notification");
            isRespondingLiveEncounter = extras.getBoolean("Respond_Live_Encounter");
            challengeId = extras.getString("challenge_id");
            categoryName = extras.getString("category_name");
            analyticsParams.put("topic", topicName);
            analyticsParams.put("gameType", matchType);
            analyticsParams.put("requestType", requestType);
            // Concatenating with an empty string stores the flag as "true" or "false", since the
            // map holds only strings.
            analyticsParams.put("fromNotification", isFromNotification + "");
        }
        tvCategoryName.setText(categoryName);


        // With no stored user, the own-player image, name and flag keep their layout defaults.
        userModel = MainStorageUtil.getInstance(this).getUserModelOrStoredLogin(this);

        if (userModel != null) {
            imageLoader.displayImage(userModel.getProfileImage(), user1Image, options);
            tvUser1Name.setText(TextUtils.getFirstName(userModel.getDisplayName()));

            icon1Flag.setImageResource(GeneralUtils.getFlagFromCountryName(userModel.getCountryName()));
        }

        // The dots run until setOpponentProfile hides them.
        aviAnimation.smoothToShow();//show the dots animations

        startWebSocket();
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so views inflated by this screen go through its
        // inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Registers as delegate before connecting so replies reach this screen. When connectSocket
     * returns true, it emits at once: a search sends findPlayerOpponent with is_cancel "false".
     * For a rematch or challenge, opening from a notification sends acceptChallenge; otherwise
     * reMatch or sendChallenge is sent. When it returns false, nothing is emitted here, and
     * callbackSuccess emits the request on a "connected" event.
     */
    protected void startWebSocket() {
        mSocketManager = SocketIOManager.getInstance(this);
        mSocketManager.setDelegate(this); //set self as delegate for the web-socket callbacks

        if (mSocketManager.connectSocket(this)) {
            if (matchType.equals("findPlayerOpponent")) {
                mSocketManager.emitSocketEvent("findPlayerOpponent", getFindOpponentJSON(false));
            } else if (matchType.equals("rematch")) {
                if (isFromNotification) {
                    mSocketManager.emitSocketEvent("acceptChallenge", getAcceptRematchJSON());
                } else {
                    mSocketManager.emitSocketEvent("reMatch", getRematchJSON());
                }
            } else if (matchType.equals("challenge")) {
                if (isFromNotification) {
                    mSocketManager.emitSocketEvent("acceptChallenge", getAcceptRematchJSON());
                } else {
                    mSocketManager.emitSocketEvent("sendChallenge", getSendChallengeJSON());
                }
            }
        }

        // Armed whether or not the connect call succeeded, so a failed connection still ends in
        // the 20 s "not available" alert.
        addTimerToCancelChallenge(20000);
    }

    /**
     * Cancels the 20 s timeout first, so a late "opponent not available" alert cannot appear on
     * top of a match that was found. Once the opponent is connected, a later response is ignored,
     * so the game starts only once.
     */
    private void parseJson(String response) {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (isOpponentConnected) {
            return;
        }

        // Ends as the parsed flag, or FAIL if anything in the try block throws.
        Constants.FLAGS flag;

        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();

            // A malformed response throws inside Gson and lands in the catch as FAIL. A SUCCESS
            // reply whose question list is absent throws a NullPointerException at the size check
            // and ends the same way: analytics event plus error alert.
            findOpponentResponse = gson.fromJson(response, MatchResponse.class);

            flag = GeneralUtils.returnFlag(findOpponentResponse.getFlag());

            if(flag==Constants.FLAGS.SUCCESS) {
                // A SUCCESS reply with no questions is treated as a failure: the error alert is
                // shown and the method returns without logging Unable_To_Connect.
                if (findOpponentResponse.getQuestionOptionsList().size() == 0) {
                    flag = Constants.FLAGS.FAIL;
                    showError(getString(R.string.call_fail_error));
                    return;
                }
                // An interested user model means an offline game: it starts immediately when
                // shouldStartGame is 1, otherwise after the 12 s runnable. The return skips the
                // sound and profile steps used for online matches.
                if (findOpponentResponse.getInterestedUserModel() != null) {
                    if(findOpponentResponse.getShouldStartGame() == 1){
                        isOpponentConnected = true;
                        startGame("offline");
                    }else{
                        shouldStartHandler = new Handler();
                        shouldStartHandler.postDelayed(runnableForShouldStartGame, 12000);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = Constants.FLAGS.FAIL;
        }


        // Online match: with shouldStartGame 1 the opponent counts as connected now, the connected
        // sound plays and the profile is shown, which starts the game 2 s later; any other value
        // defers this to the 12 s runnable.
        if (flag == Constants.FLAGS.SUCCESS) {
            if (findOpponentResponse.getShouldStartGame() == 1) {
                isOpponentConnected = true;
                AudioUtils utils = AudioUtils.getInstance(this);
                utils.pauseAllSounds();
                utils.startSoundOneTime(this,R.raw.opponents_connected);
                setOpponentProfile();
            } else {
                shouldStartHandler = new Handler();
                shouldStartHandler.postDelayed(runnableForShouldStartGame, 12000);
            }
        } else {
            // Reached for a non-success flag or a parse failure; logs the event with the launch
            // parameters, then shows the error alert, which leads back out of the screen.
            FlurryAgent.logEvent(getResources().getString(R.string.Unable_To_Connect), analyticsParams);
            showError(getString(R.string.call_fail_error));
        }
    }

    /**
     * Marks the opponent connected before touching views, so later replies and back presses are
     * ignored. The UI work goes through runOnUiThread, so view updates run on the main thread
     * whichever thread delivered the reply.
     */
    public void setOpponentProfile() {
        isOpponentConnected = true;
        isBackPressed = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                aviAnimation.hide();//hide dots animation

                imageLoader.displayImage(findOpponentResponse.getProfileImage(), imgOpponent, options);
                tvOpponentName.setVisibility(View.VISIBLE);

                String myRank, myOppRank;
                // Premium users see both players' gem ranks; everyone else sees point ranks.
                if (GeneralUtils.isPremiumUser(FindOpponentActivity.this)) {
                    myRank = findOpponentResponse.getMyRankByGems();
                    myOppRank = findOpponentResponse.getRankByGems();
                } else {
                    myRank = findOpponentResponse.getMyRankByPoints();
                    myOppRank = findOpponentResponse.getRankByPoints();
                }
                tvUser1Rank.setText(GeneralUtils.getRankForMatch(FindOpponentActivity.this, myRank));
                tvUser2Rank.setText(GeneralUtils.getRankForMatch(FindOpponentActivity.this, myOppRank));
                tvOpponentName.setText(TextUtils.getFirstName(findOpponentResponse.getDisplayName()));
                icon2Flag.setImageResource(GeneralUtils.getFlagFromCountryName(findOpponentResponse.getCountry()));

                // Keeps the opponent's profile on screen for 2 s before switching to the game,
                // unless the screen is destroyed meanwhile.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityRunning)
                            startGame("online");
                    }
                }, 2000);

            }
        });
    }

    /**
     * Logs one analytics event, then opens the game screen. Offline mode always logs
     * Offline_Encounter whatever the match type. Otherwise a challenge logs by its origin, a
     * rematch logs Rematch, and a search logs Bot_Encounter when isBot is 1, else
     * Real_User_Encounter.
     */
    public void startGame(String gameMode) {
        if (gameMode.equals("offline")) {
            FlurryAgent.logEvent(getResources().getString(R.string.Offline_Encounter), analyticsParams);
        } else if (matchType.equals("challenge")) {
            if (isFromNotification) {
                FlurryAgent.logEvent(getResources().getString(R.string.Accept_Challenge), analyticsParams);
            } else if (isRespondingLiveEncounter) {
                FlurryAgent.logEvent(getResources().getString(R.string.Respond_Live_Encounter), analyticsParams);
            } else {
                FlurryAgent.logEvent(getResources().getString(R.string.Challenge_Friend), analyticsParams);
            }
        } else if (matchType.equals("rematch")) {
            FlurryAgent.logEvent(getResources().getString(R.string.Rematch), analyticsParams);
        } else if (matchType.equals("findPlayerOpponent")) {
            if (findOpponentResponse.getIsBot() == 1) {
                FlurryAgent.logEvent(getResources().getString(R.string.Bot_Encounter), analyticsParams);
            } else {
                FlurryAgent.logEvent(getResources().getString(R.string.Real_User_Encounter), analyticsParams);
            }
        }
        // Passes the search parameters, the chosen mode and the parsed response on to the game
        // screen.
        Intent intent = new Intent(FindOpponentActivity.this, GamePlayActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("type_id", typeId);
        intent.putExtra("topic_name", topicName);
        intent.putExtra("game_play_mode", gameMode);
        intent.putExtra("request_type", requestType);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("findPlayerOpponent", findOpponentResponse);
        startActivity(intent);
        // Finishing removes this screen from the back stack; onDestroy then cancels the pending
        // timers.
        finish();
    }

    /**
     * Does nothing once the screen is destroyed. Each call replaces the handler field, so only the
     * latest timer can be removed by parseJson or onDestroy.
     */
    private void addTimerToCancelChallenge(long timeInterval) {
        if (!isActivityRunning) {
            return;
        }
        handler = new Handler();
        handler.postDelayed(runnable, timeInterval);
    }

    /**
     * Payload for reMatch: own user id, language, the contest_id extra and the request type as
     * challenge_type. A JSONException is only printed and the partly filled object is still
     * returned.
     */
    private JSONObject getRematchJSON() {
        JSONObject matchJSON = new JSONObject();
        try {
            matchJSON.put("user_id", userModel.getUserId());
            matchJSON.put("language", StorageUtils.getLanguage(this));
            matchJSON.put("contest_id", contestId);
            matchJSON.put("challenge_type", requestType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return matchJSON;
    }

    /**
     * Used both to start a search (false) and, from the timeout, to cancel it (true). The user id
     * comes from the "id" preference rather than userModel, and any exception makes this return
     * null.
     */
    public JSONObject getFindOpponentJSON(boolean isCancel) {
        JSONObject matchJSON = new JSONObject();
        try {
            matchJSON.put("user_id", StorageUtils.getDataFromPreferences("id", "", this));
            matchJSON.put("type", type);
            matchJSON.put("type_id", typeId);
            matchJSON.put("request_type", requestType);
            // is_cancel is sent as the string "true" or "false", not as a JSON boolean.
            matchJSON.put("is_cancel", String.valueOf(isCancel));
            matchJSON.put("language", StorageUtils.getLanguage(this));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return matchJSON;
    }

    /**
     * Accepting from a notification uses this payload for both rematch and challenge; challenge_id
     * is the value from the extras.
     */
    private JSONObject getAcceptRematchJSON() {
        JSONObject matchJSON = new JSONObject();
        try {
            matchJSON.put("user_id", userModel.getUserId());
            matchJSON.put("challenge_id", challengeId);
            matchJSON.put("challenge_type", requestType);
            matchJSON.put("language", StorageUtils.getLanguage(this));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return matchJSON;
    }

    /**
     * Cancel payload carries only the user and challenge id; challengeId may already hold the id
     * returned by a reMatch or sendChallenge reply.
     */
    private JSONObject getCancelRematchJSON() {
        JSONObject matchJSON = new JSONObject();
        try {
            matchJSON.put("user_id", userModel.getUserId());
            matchJSON.put("challenge_id", challengeId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return matchJSON;
    }

    /**
     * With org.json, putting a null friend_id or custom_message removes that key, so absent extras
     * are left out of the payload.
     */
    private JSONObject getSendChallengeJSON() {
        JSONObject matchJSON = new JSONObject();
        try {
            matchJSON.put("user_id", userModel.getUserId());
            matchJSON.put("type", type);
            matchJSON.put("type_id", typeId);
            matchJSON.put("challenge_type", requestType);
            matchJSON.put("friend_id", friendId);
            matchJSON.put("custom_message", customMessage);
            matchJSON.put("language", StorageUtils.getLanguage(this));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return matchJSON;
    }


    /**
     * Shows the message; both the OK button and dismissal call onBackPressed.
     */
    private void showError(String message) {
        Log.i("WITS", "in show message");
        GeneralUtils.showAlertWithListener(FindOpponentActivity.this, message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onBackPressed();
            }
        });
    }

    /**
     * The cancel event is logged on every call, even after a match is found. Its gameType is
     * "Gems" or "Points" by premium status, unlike analyticsParams. The screen closes only while
     * no opponent is connected, so after a match the back button and alert buttons no longer leave
     * it.
     */
    @Override
    public void onBackPressed() {
        Map<String, String> params = new HashMap<>();
        params.put("topic", topicName);
        params.put("gameType", GeneralUtils.isPremiumUser(this) ? "Gems" : "Points");
        FlurryAgent.logEvent(getResources().getString(R.string.Cancel_While_Searching_For_Opponent), params);

        if (!isOpponentConnected) {
            isBackPressed = true;
            if (mSocketManager != null) {
                // The socket is disconnected and the search sound paused before finishing.
                mSocketManager.disconnectSocketOnLogout();
            }
            AudioUtils.getInstance(this).pauseLoopingSounds();
            finish();
        }
    }

    /**
     * Dispatches on the event name. Each branch acts only on a non-empty response, and nothing
     * runs once the screen is destroyed.
     */
    @Override
    public void callbackSuccess(String event, String response) {
        Log.e("WITS", "Event : " + event + " , response  :" + response);

        if (!isActivityRunning) {
            return;
        }
        // On "connected" the request is emitted again. Here acceptChallenge also needs a
        // notification origin and a request type of "points" or "gems"; otherwise a challenge
        // sends sendChallenge and a rematch sends reMatch.
        if ("connected".equals(event) && response.length() > 0) {
            if (matchType != null && matchType.equals("findPlayerOpponent")) {
                mSocketManager.emitSocketEvent("findPlayerOpponent", getFindOpponentJSON(false));
            } else if ((matchType != null && matchType.equals("rematch")) || matchType.equals("challenge")) {

                int gems = 0;
                if (userModel != null) {
                    String strGems = userModel.getGems();
                    gems = strGems != null ? Integer.parseInt(strGems) : 0;
                }
                if (isFromNotification && requestType != null && (requestType.equals("points") || requestType.equals("gems"))) {
                    mSocketManager.emitSocketEvent("acceptChallenge", getAcceptRematchJSON());
                } else if (matchType.equals("challenge")) {
                    mSocketManager.emitSocketEvent("sendChallenge", getSendChallengeJSON());
                } else
                    mSocketManager.emitSocketEvent("reMatch", getRematchJSON());
            }
        } else if ("findPlayerOpponent".equals(event) && response.length() > 0) {
            parseJson(response);
        } else if ("reMatch".equals(event) && response.length() > 0) {
            // The reply is keyed by the player's own user id. If the message says the opponent
            // left, the rematch falls back to a plain search; otherwise a success flag only stores
            // the new challenge_id and the screen keeps waiting. A malformed reply is only
            // printed.
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject userJSON = jsonObject.getJSONObject(userModel.getUserId());
                if (userJSON.getString("message").contains("Wait! What? Your opponent just left! Try again later.")
                        || userJSON.getString("message").contains("your opponent has gone away")) {
                    mSocketManager.emitSocketEvent("findPlayerOpponent", getFindOpponentJSON(false));
                } else {
                    Constants.FLAGS flag = GeneralUtils.returnFlag(userJSON.getInt("flag"));
                    if (flag == Constants.FLAGS.SUCCESS) {
                        challengeId = userJSON.getString("challenge_id");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("acceptChallenge".equals(event) && response.length() > 0) {
            // The reply is keyed by the "id" preference. Success sends that user's object through
            // parseJson, GO_PREMIUM offers the store, and any other flag shows the server message.
            // Any exception, such as a missing key, is only printed.
            try {
                JSONObject jsonObject = new JSONObject(response);
                String id = StorageUtils.getDataFromPreferences("id", "", this);
                JSONObject userJSON = jsonObject.getJSONObject(id);

                Constants.FLAGS flag = GeneralUtils.returnFlag(userJSON.getInt("flag"));
                if (flag == Constants.FLAGS.SUCCESS) {
                    parseJson(userJSON.toString());
                } else if(flag == Constants.FLAGS.GO_PREMIUM){
                    FlurryAgent.logEvent(getResources().getString(R.string.Go_Premium_Dialog_Viewed));
                    DialogUtils.showCustomMessageDialog(FindOpponentActivity.this, null, userJSON.getString("message"),
                            getString(R.string.goPremium), getString(R.string.cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens MainActivity with fragment_to_open 5. The flags bring
                                    // an existing instance to the front instead of stacking a new
                                    // one, and onBackPressed then leaves the search.
                                    Intent storeIntent = new Intent(FindOpponentActivity.this, MainActivity.class);
                                    storeIntent.putExtra("fragment_to_open", 5);
                                    storeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(storeIntent);
                                    onBackPressed(); // removing encounter
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onBackPressed();
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    onBackPressed();
                                }
                            }, null,"");
                }else {
                    Log.i("WITS", "in callback : " + userJSON.getString("message"));
                    GeneralUtils.showAlertWithListener(FindOpponentActivity.this, userJSON.getString("message"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onBackPressed();
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("cancelChallenge".equals(event) && response.length() > 0) {
            Log.i("WITS", "in callback : " + getString(R.string.opponentNotInterested));
            GeneralUtils.showAlertWithListener(FindOpponentActivity.this, getResources().getString(R.string.opponentNotInterested), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
        } else if ("sendChallenge".equals(event) && response.length() > 0) {
            // Same handling as acceptChallenge, but keyed by userModel's id; success only records
            // challenge_id, and the screen keeps waiting for a match reply or the timeout.
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject userJSON = jsonObject.getJSONObject(userModel.getUserId());
                Constants.FLAGS flag = GeneralUtils.returnFlag(userJSON.getInt("flag"));
                if (flag == Constants.FLAGS.SUCCESS) {
                    challengeId = userJSON.getString("challenge_id");
                } else if(flag == Constants.FLAGS.GO_PREMIUM){
                    FlurryAgent.logEvent(getResources().getString(R.string.Go_Premium_Dialog_Viewed));
                    DialogUtils.showCustomMessageDialog(FindOpponentActivity.this, null, userJSON.getString("message"),
                            getString(R.string.goPremium), getString(R.string.cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent storeIntent = new Intent(FindOpponentActivity.this, MainActivity.class);
                                    storeIntent.putExtra("fragment_to_open", 5);
                                    storeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(storeIntent);
                                    onBackPressed(); // removing encounter
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onBackPressed();
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    onBackPressed();
                                }
                            }, null,"");
                }else {
                    Log.i("WITS", "in callback : " + userJSON.getString("message"));
                    GeneralUtils.showAlertWithListener(FindOpponentActivity.this, userJSON.getString("message"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onBackPressed();
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing network shows the "not connected" message and any other failure the general error;
     * both alerts lead back through onBackPressed.
     */
    @Override
    public void callbackFailure() {
        if (!isActivityRunning) {
            return;
        }
        Log.i("WITS", "in callback failure ");
        if (!GeneralUtils.isNetworkAvailable(FindOpponentActivity.this)) {
            GeneralUtils.showAlertWithListener(FindOpponentActivity.this, getString(R.string.internet_not_connected), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
        } else
            showError(getString(R.string.general_error));
    }


    /**
     * Runs again after onStop, so it restores the running flag, registers this screen as the
     * application's current context and restarts the looping search sound paused there.
     */
    @Override
    public void onResume() {
        super.onResume();

        isActivityRunning = true;
        CustomApplication.currentActivityContext = this;
        AudioUtils.getInstance(this).startLoopingSound(this,R.raw.opponent_search);
    }


    @Override
    protected void onStop() {
        // Pausing here stops the looping sound whenever the screen is no longer visible.
        super.onStop();
        AudioUtils.getInstance(this).pauseLoopingSounds();
    }

    @Override
    protected void onDestroy() {
        // Cancels both timers so neither fires on a dead screen. The 2 s start posted by
        // setOpponentProfile is not removed and relies on isActivityRunning being false.
        // References are then dropped and drawables under the container are unbound.
        super.onDestroy();
        isActivityRunning = false;
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (shouldStartHandler != null) {
            shouldStartHandler.removeCallbacks(runnableForShouldStartGame);
        }
        mSocketManager = null;
        type = null;
        typeId = null;
        requestType = null;
        topicName = null;
        challengeId = null;
        contestId = null;
        friendId = null;
        customMessage = null;
        categoryName = null;
        tvOpponentName = null;
        imgOpponent = null;
        icon2Flag = null;
        imageLoader = null;
        options = null;
        findOpponentResponse = null;
        matchType = null;
        tvUser2Rank = null;
        tvUser1Rank = null;
        GeneralUtils.unbindDrawables(findViewById(R.id.container));
        System.gc();

    }



}
