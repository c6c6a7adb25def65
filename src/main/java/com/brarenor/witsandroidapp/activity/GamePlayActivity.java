/*
 * Runs one quiz match between the signed-in user and an opponent described by the MatchResponse in
 * the intent extras. Online, each answer goes out over SocketIOManager and scores come back
 * through callbackSuccess. Offline, answers are scored locally against the opponent's recorded
 * submissions and posted together at the end. Every question runs the same chain: fade in the
 * question, zoom in the options one by one, then enable them and start a 10.5-second countdown,
 * with a delayed random answer for a bot opponent. A tap or the timeout reports the answer, then a
 * short pause loads the next question or ends in ResultActivity.
 */
package com.brarenor.witsandroidapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brarenor.witsandroidapp.CustomApplication;
import com.brarenor.witsandroidapp.ExecuteEncounterTask;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.modelClasses.AnswerArrayRequest;
import com.brarenor.witsandroidapp.modelClasses.GamePlayResponseModel;
import com.brarenor.witsandroidapp.modelClasses.NotificationModel;
import com.brarenor.witsandroidapp.modelClasses.OfflineEncounter;
import com.brarenor.witsandroidapp.modelClasses.OfflinePlayRequest;
import com.brarenor.witsandroidapp.modelClasses.OptionsModel;
import com.brarenor.witsandroidapp.modelClasses.QuestionOptionsModel;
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
import com.brarenor.witsandroidapp.views.Delegate;
import com.brarenor.witsandroidapp.views.SocketDelegate;
import com.brarenor.witsandroidapp.web.WitsAPIController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.grantland.widget.AutofitHelper;
import me.grantland.widget.AutofitTextView;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives socket results as the SocketDelegate that startWebSocket registers, and option taps as
 * the click listener that init sets on the four option rows.
 */
public class GamePlayActivity extends AppCompatActivity implements OnClickListener, SocketDelegate {
    /**
     * Current Contest Information
     */
    MatchResponse response = null;
    /**
     * questionIndex selects the current entry in the question list and, offline, in the opponent's
     * submission list. userSecond holds the countdown's rounded seconds left and is reset to 10
     * for each question. 10 - userSecond is the answer time reported, so 7 seconds left gives 3.
     */
    int questionIndex = 0, userSecond = 10, botSecond = 0;
    /**
     * isResponseSent stops the timer's onFinish from sending a timeout once the user has answered.
     * haveBotAnswered keeps the bot to one answer per question. isResponseReceived tells
     * serverTimeoutRunnable that the server replied. resetScreen clears all three before the next
     * question.
     */
    boolean isResponseSent = false, haveBotAnswered = false, isResponseReceived = false;
    /**
     * isUserSurrendered marks that this user sent the surrender event, which decides in
     * callbackSuccess whether a surrender reply ends the match for this user or shows the
     * opponent-surrendered banner. isActivityRunning goes false only in onDestroy and back to true
     * in onResume, and delayed work checks it before touching views.
     */
    boolean isUserSurrendered = false, isActivityRunning = true;
    /**
     * Currency of the match from the request_type extra, "points" or "gems". It picks which
     * balance is sent, whether both-wrong answers cost points offline, and which stored currency
     * callbackSuccess updates.
     */
    String requestType;
    /**
     * Seconds the bot waits before answering, drawn per question in addTimerToSendBotResult. The
     * same number is reported to the server as the bot's answer time.
     */
    int botAnswerInSec = 0;
    /**
     * Pause in milliseconds between an answer and the next question. init sets it to 2000 for
     * online play and 2500 for offline play.
     */
    private int TIMER_FOR_NEXT_QUE = 0;
    /**
     * type and typeId come from the intent and go into every answer packet. An offline result
     * carrying earned_gems can replace them before they are passed on to ResultActivity. typeId
     * must be numeric, because init parses it to pick the topic icon.
     */
    String gameMode, type, typeId;
    /**
     * Pending encounter id from the match response. A non-empty value is sent as p_encounter_id
     * with the offline result. When the user presses back offline, a non-null value leads to a
     * reject request instead of a plain exit.
     */
    private String encounterId = "";

    /**
     * The two balances shown on screen. Both start at 25, and init may lower them to a smaller
     * starting gem balance. Each question then moves them by ±5 offline, or by the server's earned
     * points online. user1Points and user2Points add up only the earned points from socket
     * replies.
     */
    protected int userOneCurrentPoints = 25, userTwoCurrentPoints = 25, user1Points = 0, user2Points = 0;
    /**
     * Raw JSON of the offline result when it includes earned_gems. It is passed to ResultActivity
     * as finalResultForP2 only when set.
     */
    String finalResultForP2 = null;
    /**
     * Contest id returned by the offline result. goOnResult uses it for offline games when it is
     * non-empty and otherwise falls back to the match response's contest id.
     */
    String contestId = null;
    /**
     * Topic and category names from the intent. Both are forwarded to ResultActivity, and the
     * topic is also shown on screen, sent as an analytics parameter and stored with a new offline
     * encounter.
     */
    String topicName = "", categoryName;
    /**
     * Set when the user accepts a challenge from the slide-in panel. From then on
     * processRequestBasedOnType and sendBotResponse send nothing, and a surrender reply leads to
     * startMatchAgain rather than to the results screen.
     */
    boolean userSurrenderedFromDialog = false;

    // variable for notification dialog broadcast.
    private boolean isReceiverRegistered;
    /**
     * Receives the in-app challenge broadcast. It is registered through LocalBroadcastManager in
     * onCreate and unregistered in onDestroy.
     */
    private GameBroadcastReceiver gameBroadcastReceiver;
    /**
     * Latest challenge delivered by the broadcast, possibly null. startMatchAgain builds the new
     * match from it, so it has to be set before that method runs.
     */
    NotificationModel notificationModel = null;
    /**
     * dialogContainer is the challenge panel that slideInBottom and slideOutBottom show and hide.
     */
    View dialogContainer, container;

    // analytics parameter map
    Map<String, String> analyticsParams = new HashMap<>();

    //UI Components
    TextView tvUser1Points, tvUser2Points, tvQuestionCount;
    /**
     * Shows the question's image, and is hidden when the question has no image URL.
     */
    ImageView ivQuestion;
    /**
     * Text of the four options. Row n always matches index n-1 in the question's option list.
     */
    TextView tvOption1, tvOption2, tvOption3, tvOption4;
    View option1Container, option2Container, option3Container, option4Container;
    /**
     * o1Container to o4Container are the included option rows that take the clicks.
     * option1Container to option4Container are the views inside each row that animate, change
     * background and are hidden between questions.
     */
    View o1Container, o2Container, o3Container, o4Container;
    /**
     * Question text that AutofitHelper shrinks to fit. Its tag holds the current question id.
     */
    AutofitTextView tvQuestion;
    /**
     * Countdown for the current question. startCountDown creates a new one each time, and its
     * constructor starts it.
     */
    CountDownMainTimer mainTimer;
    /**
     * sendBotAnswerHandler delays the bot's answer, and serverTimeoutHandler delays the no-reply
     * alert. Both are created per question, and resetScreen removes their callbacks.
     */
    Handler sendBotAnswerHandler, serverTimeoutHandler;
    /**
     * Socket connection, set only in online mode by startWebSocket. Every emitSocketEvent call
     * relies on it.
     */
    SocketIOManager mSocketManager;
    /**
     * Signed-in user. Its id and balance go into every packet.
     */
    UserModel userModel;
    /**
     * Offline only. Holds one JSON object per answered question; init creates it and
     * processGameEndRequest sends it as answers_array at the end.
     */
    JSONArray answerJsonArray;
    /**
     * Looping background music. startBackgroundSound creates it lazily and stopMusic releases it.
     */
    MediaPlayer mediaPlayer;
    /**
     * Ten slices of the timer graphic. One is hidden per elapsed second, from timerSlice10 down to
     * timerSlice1, and resetScreen shows them all again.
     */
    ImageView timerSlice1, timerSlice2, timerSlice3, timerSlice4, timerSlice5, timerSlice6, timerSlice7, timerSlice8, timerSlice9, timerSlice10;
    /**
     * Dividers in each option row, hidden when that row is colored as right or wrong.
     */
    ImageView separator1, separator2, separator3, separator4;
    /**
     * The opponent's profile picture inside each option row, made visible on the option the
     * opponent chose.
     */
    ImageView option1Image, option2Image, option3Image, option4Image;


    /**
     * Loads a banner ad, then registers the challenge receiver before init so that a challenge
     * arriving during the match is caught. The receiver must be created first, because
     * registerReceiver passes the field to LocalBroadcastManager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_play);
        AdManagerAdView adManagerAdView = findViewById(R.id.adManagerAdView);
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        adManagerAdView.loadAd(adRequest);
        gameBroadcastReceiver = new GameBroadcastReceiver();
        registerReceiver();
        init();
    }

    /**
     * Responsible for main initialization
     */
    private void init() {
        // Music starts before the intent is read. onResume calls startBackgroundSound again right
        // after, and that call returns early while the player is already playing.
        startBackgroundSound();
        Bundle bundle = getIntent().getExtras();
        //set currency type according to user type
        if (GeneralUtils.isPremiumUser(GamePlayActivity.this)) {
            currencyType = "gems";
            userStatus = "Paid";
        } else {
            currencyType = "points";
            userStatus = "Free";
        }

        if (bundle != null) {
            // The whole match arrives as one serialized MatchResponse under findPlayerOpponent:
            // opponent, questions, bot flag and contest id.
            response = (MatchResponse) bundle.getSerializable("findPlayerOpponent");
            type = bundle.getString("type");
            typeId = bundle.getString("type_id");
            requestType = bundle.getString("request_type");
            gameMode = bundle.getString("game_play_mode");
            topicName = bundle.getString("topic_name");
            // encounterId keeps its empty default when the response is missing.
            if (response != null)
                encounterId = response.getpEncounterId();

            categoryName = bundle.getString("category_name");
            analyticsParams.put("topic", topicName);
            analyticsParams.put("requestType", requestType);
        }

        // Without match data the user can only leave, since both the button and cancelling the
        // alert finish the activity. init still binds the views below and then returns at the
        // second null check, so no question is shown.
        if (response == null) {
            if (isActivityRunning)
                GeneralUtils.showAlertWithListener(GamePlayActivity.this, getString(R.string.general_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
        }

        // Each option row is the same included layout, so its inner views are found by the same
        // ids within each row's container.
        dialogContainer = findViewById(R.id.dialog_container);
        container = findViewById(R.id.container);
        TextView user1Name = (TextView) findViewById(R.id.user1Name);
        TextView user2Name = (TextView) findViewById(R.id.user2Name);
        TextView text_offline = (TextView) findViewById(R.id.lblOffline);
        View user1Container = findViewById(R.id.user1Image);
        View user2Container = findViewById(R.id.user2Image);
        ImageView user1Image = (ImageView) user1Container.findViewById(R.id.userImage);
        ImageView user2Image = (ImageView) user2Container.findViewById(R.id.userImage);
        tvUser1Points = (TextView) findViewById(R.id.txtUser1Points);
        tvUser2Points = (TextView) findViewById(R.id.txtUser2Points);
        tvQuestion = (AutofitTextView) findViewById(R.id.tvQuestion);
        ivQuestion = (ImageView) findViewById(R.id.ivQuestion);
        tvQuestionCount = (TextView) findViewById(R.id.tvQuestionCount);
        o1Container = findViewById(R.id.option1Container);
        o2Container = findViewById(R.id.option2Container);
        o3Container = findViewById(R.id.option3Container);
        o4Container = findViewById(R.id.option4Container);
        option1Container = o1Container.findViewById(R.id.optionContainer);
        option2Container = o2Container.findViewById(R.id.optionContainer);
        option3Container = o3Container.findViewById(R.id.optionContainer);
        option4Container = o4Container.findViewById(R.id.optionContainer);
        tvOption1 = (TextView) o1Container.findViewById(R.id.tvOption);
        tvOption2 = (TextView) o2Container.findViewById(R.id.tvOption);
        tvOption3 = (TextView) o3Container.findViewById(R.id.tvOption);
        tvOption4 = (TextView) o4Container.findViewById(R.id.tvOption);
        TextView topicText = (TextView) findViewById(R.id.lblTopicName);
        ImageView iconTopic = (ImageView) findViewById(R.id.iconTopic);
        timerSlice1 = (ImageView) findViewById(R.id.timerSlice1);
        timerSlice2 = (ImageView) findViewById(R.id.timerSlice2);
        timerSlice3 = (ImageView) findViewById(R.id.timerSlice3);
        timerSlice4 = (ImageView) findViewById(R.id.timerSlice4);
        timerSlice5 = (ImageView) findViewById(R.id.timerSlice5);
        timerSlice6 = (ImageView) findViewById(R.id.timerSlice6);
        timerSlice7 = (ImageView) findViewById(R.id.timerSlice7);
        timerSlice8 = (ImageView) findViewById(R.id.timerSlice8);
        timerSlice9 = (ImageView) findViewById(R.id.timerSlice9);
        timerSlice10 = (ImageView) findViewById(R.id.timerSlice10);
        separator1 = (ImageView) o1Container.findViewById(R.id.sep);
        separator2 = (ImageView) o2Container.findViewById(R.id.sep);
        separator3 = (ImageView) o3Container.findViewById(R.id.sep);
        separator4 = (ImageView) o4Container.findViewById(R.id.sep);
        option1Image = (ImageView) o1Container.findViewById(R.id.userImage);
        option2Image = (ImageView) o2Container.findViewById(R.id.userImage);
        option3Image = (ImageView) o3Container.findViewById(R.id.userImage);
        option4Image = (ImageView) o4Container.findViewById(R.id.userImage);
        userModel = MainStorageUtil.getInstance(this).getUserModel();
        o1Container.setOnClickListener(this);
        o2Container.setOnClickListener(this);
        o3Container.setOnClickListener(this);
        o4Container.setOnClickListener(this);
        AutofitHelper.create(tvQuestion);
        topicText.setText(topicName);

        if (typeId != null) {
            // A non-numeric typeId throws NumberFormatException here.
            int typeIDInt = Integer.parseInt(typeId);
            iconTopic.setImageResource(GeneralUtils.getImageNameFromId(typeIDInt));
        }

        final ImageLoader imageLoader = ImageLoader.getInstance();
        // One set of options serves every avatar. The default picture appears while loading, for
        // an empty URL and on failure, and images are cached in memory and on disk in RGB_565.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic) //resource or drawable
                .showImageForEmptyUri(R.drawable.pic) //resource or drawable
                .showImageOnFail(R.drawable.pic) //resource or drawable
                .cacheInMemory(true) //default is false
                .cacheOnDisc(true) //default is false
                .bitmapConfig(Bitmap.Config.RGB_565) //default is ARGB_8888
                .build();

        // Falls back to the copy in StorageUtils when the in-memory store has no user.
        if (userModel == null)
            userModel = StorageUtils.getUserModel(this);
        if (userModel != null) {
            user1Name.setText(TextUtils.getFirstName(userModel.getDisplayName()));
            imageLoader.displayImage(userModel.getProfileImage(), user1Image, options);
        }
        String gems = "";
        String profileImage = "", userName = "";
        // Opponent details come from the first source present: the interested user model, then the
        // opponent data model (whose balance is fixed at "25"), then the response's own fields.
        if (response != null && response.getInterestedUserModel() != null) {
            profileImage = response.getInterestedUserModel().getProfileImage();
            userName = response.getInterestedUserModel().getDisplayName();
            gems = response.getInterestedUserModel().getGems();
        } else if (response != null && response.getOpponentDataModel() != null) {
            profileImage = response.getOpponentDataModel().getOpponentImage();
            userName = response.getOpponentDataModel().getOpponentName();
            gems = "25";
        } else if (response != null) {
            profileImage = response.getProfileImage();
            userName = response.getDisplayName();
            gems = String.valueOf(response.getGems());
        }

        // Everything below needs match data, and the error alert shown earlier closes the
        // activity.
        if (response == null) {
            return;
        }

        user2Name.setText(TextUtils.getFirstName(userName));
        imageLoader.displayImage(profileImage, user2Image, options);
        // The opponent's picture is loaded into all four option markers now, so showOpponentImage
        // only has to make one of them visible.
        imageLoader.displayImage(profileImage, option1Image, options);
        imageLoader.displayImage(profileImage, option2Image, options);
        imageLoader.displayImage(profileImage, option3Image, options);
        imageLoader.displayImage(profileImage, option4Image, options);
        // Online play opens the socket and uses a 2-second pause between questions. Any other mode
        // is treated as offline, with a 2.5-second pause and a fresh answer array.
        if (gameMode.equals("online")) {
            TIMER_FOR_NEXT_QUE = 2000;
            startWebSocket();
            text_offline.setVisibility(View.GONE);
        } else {
            TIMER_FOR_NEXT_QUE = 2500;
            answerJsonArray = new JSONArray();
            text_offline.setVisibility(View.VISIBLE);
        }
        // Starting balances are capped at 25. In a gems match the opponent starts at its gem
        // count, or at 25 offline, and the user starts at its stored gems, or at 25 when none are
        // stored. For example, online with opponent "40" and user "12", the match starts at 25 and
        // 12. Non-numeric gem strings throw NumberFormatException. Any other request type keeps
        // the 25 defaults.
        if (requestType.equals("points")) {
            userOneCurrentPoints = 25;
            userTwoCurrentPoints = 25;
        } else if (requestType.equals("gems")) {
            userTwoCurrentPoints = Integer.parseInt(gems);
            if (userTwoCurrentPoints > 25 || gameMode.equals("offline"))
                userTwoCurrentPoints = 25;

            String userCrr = userModel.getGems();
            if (userCrr != null) {
                userOneCurrentPoints = Integer.parseInt(userCrr);
                if (userOneCurrentPoints > 25)
                    userOneCurrentPoints = 25;
            } else {
                userOneCurrentPoints = 25;
            }
        }
        // Scores are drawn first. populateScreenBasedOnQuestion then begins the animation chain
        // that ends by starting the first countdown.
        setScoresOfUsers();
        populateScreenBasedOnQuestion();
    }

    /**
     * Responsible for starting web socket
     */
    private void startWebSocket() {
        // The delegate is set before connecting, so every socket callback reaches this activity.
        mSocketManager = SocketIOManager.getInstance(this);
        mSocketManager.setDelegate(this);
        mSocketManager.connectSocket(this);
    }

    /**
     * Wraps the base context with ViewPumpContextWrapper, so views inflated for this activity pass
     * through ViewPump's interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Back never leaves straight away; it asks for confirmation first. Online, confirming sends
     * the surrender event and goes to the results. Offline without an encounter id it returns to
     * MainActivity. With an id, it first sends a reject request and returns only when the reply
     * has success 1, otherwise it shows the general error. Cancel just closes the dialog.
     */
    @Override
    public void onBackPressed() {
        DialogUtils.showSurrenderDialog(this, getString(R.string.quitGame), getString(R.string.surrenderText), getString(R.string.ok), getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismiss();

                if (gameMode.equals("online")) {
                    handleSurrenderEvent();
                    goBack();
                } else if (gameMode.equals("offline") && encounterId == null)
                    goToMainActivity();
                else if (gameMode.equals("offline") && encounterId != null) {
                    //if encounter id do reject.
                    new ExecuteEncounterTask(GamePlayActivity.this, new Delegate() {
                        // A reply that is not JSON, or that has no success key, lands in the catch
                        // and shows the general error.
                        @Override
                        public void callback(String result) {
                            DialogUtils.dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.getInt("success") == 1)
                                    goToMainActivity();
                                else
                                    GeneralUtils.handleError(GamePlayActivity.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                                GeneralUtils.handleError(GamePlayActivity.this);
                            }
                        }
                    }, "reject", encounterId);
                }
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismiss();
            }
        }, null);
    }

    /**
     * Closes any open dialog first. Online games end in ResultActivity. Offline games return to
     * MainActivity without posting the collected answers.
     */
    private void goBack() {
        DialogUtils.dismiss();
        if (gameMode.equals("online")) {
            goOnResult();
        } else {
            goToMainActivity();
        }
    }

    /**
     * Disconnects the socket when there is one and only prints any error. It then brings
     * MainActivity forward with FLAG_ACTIVITY_REORDER_TO_FRONT and finishes this screen.
     */
    private void goToMainActivity() {
        try {
            if (mSocketManager != null)
                mSocketManager.disconnectSocketOnLogout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Intent intent = new Intent(GamePlayActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Maps each row id to its zero-based position in the current question's option list, so the
     * third row passes index 2.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.option1Container:
                handleOptionClick(tvOption1, option1Container, separator1, 0);
                break;
            case R.id.option2Container:
                handleOptionClick(tvOption2, option2Container, separator2, 1);
                break;
            case R.id.option3Container:
                handleOptionClick(tvOption3, option3Container, separator3, 2);
                break;
            case R.id.option4Container:
                handleOptionClick(tvOption4, option4Container, separator4, 3);
                break;
        }
    }

    /**
     * Handles one tap. It disables the rows, pauses the looping sounds, stops the countdown and
     * makes sure a pending bot answer goes out first. It then colors the chosen row green or red
     * (also showing the correct one when wrong) and reports the answer. The guard drops taps after
     * onDestroy, and also once questionIndex has run past the last question.
     */
    private void handleOptionClick(final TextView selectedOptionView, View optionContainer, ImageView optionSeparator, int index) {
        if (isActivityRunning && response.getQuestionOptionsList().size() > questionIndex) {
            // Marked before anything else, so the countdown's onFinish cannot send a timeout for
            // this question.
            isResponseSent = true;
            AudioUtils.getInstance(this).pauseLoopingSounds();
            if (selectedOptionView != null) {
                // Disabling all rows at once keeps a second tap from sending a second answer.
                setOptionsEnabled(false);
                if (gameMode.equals("offline")) {
                    isResponseSent = true;
                    stopCountDown();
                }
                // A bot that has not answered yet answers now. Its delayed runnable is cancelled
                // and sendBotResponse runs immediately, so the bot's packet is emitted before the
                // user's. The bot still reports botAnswerInSec as its time.
                if (!haveBotAnswered && response.getIsBot() == 1) {
                    if (sendBotAnswerHandler != null && botAnswerRunnable != null)
                        sendBotAnswerHandler.removeCallbacks(botAnswerRunnable);
                    sendBotResponse();
                }
                stopCountDown();
                optionContainer.setVisibility(View.VISIBLE);
                selectedOptionView.setTextColor(GeneralUtils.getColor(GamePlayActivity.this, R.color.white));
                QuestionOptionsModel questionOptionsModel = response.getQuestionOptionsList().get(questionIndex);
                // index comes straight from the tapped row, so the option list needs an entry at
                // that position.
                OptionsModel optionSelected = questionOptionsModel.getOptionsModelList().get(index);
                if (optionSelected.getIsCorrect() == 1) {
                    AudioUtils.getInstance(this).startSoundOneTime(this, R.raw.correct_ans);
                    optionContainer.setBackgroundResource(R.drawable.correct_ans);
                    selectedOptionView.setTextColor(GeneralUtils.getColor(GamePlayActivity.this, R.color.white));
                    optionSeparator.setVisibility(View.INVISIBLE);
                } else {
                    AudioUtils.getInstance(this).startSoundOneTime(this, R.raw.wrong_answer);
                    // On a wrong answer the correct row is highlighted too, before the chosen row
                    // is painted red.
                    setupViewForCorrectAnswer();
                    optionContainer.setBackgroundResource(R.drawable.incorrect_ans);
                    selectedOptionView.setTextColor(GeneralUtils.getColor(GamePlayActivity.this, R.color.white));
                    optionSeparator.setVisibility(View.INVISIBLE);
                }
                // The id and correctness go on as strings, "1" for right and "0" for wrong. A
                // timeout uses "-1" and "2" instead.
                processRequestBasedOnType(String.valueOf(optionSelected.getId()), String.valueOf(optionSelected.getIsCorrect()));
            }
        }
    }

    /**
     * Responsible for populate current question options to the screen
     */
    private void populateScreenBasedOnQuestion() {
        // Shows the question at questionIndex, or nothing when the index is past the end. The
        // counter is one-based, so index 2 of 7 questions reads "3 / 7".
        ArrayList<QuestionOptionsModel> questionOptionsModelList = response.getQuestionOptionsList();
        if (questionIndex < questionOptionsModelList.size()) {
            tvQuestionCount.setText((questionIndex + 1) + " / " + questionOptionsModelList.size());
            QuestionOptionsModel questionOptionsModel = questionOptionsModelList.get(questionIndex);
            tvQuestion.setText(questionOptionsModel.getQuestionText().trim());
            tvQuestion.setTag(questionOptionsModel.getQuestionId());

            // question image, if any
            String imageUrl = questionOptionsModel.getQuestionImage();
            // A null or empty image URL hides the image area. Otherwise the image loads with its
            // own placeholder picture.
            if (imageUrl == null || imageUrl.isEmpty()) {
                ivQuestion.setVisibility(View.GONE);

            } else {
                ivQuestion.setVisibility(View.VISIBLE);
                ImageLoader imageLoader = ImageLoader.getInstance();
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.domes_mosque_malaysia) //resource or drawable
                        .showImageForEmptyUri(R.drawable.domes_mosque_malaysia) //resource or drawable
                        .showImageOnFail(R.drawable.domes_mosque_malaysia) //resource or drawable
                        .cacheInMemory(true) //default is false
                        .cacheOnDisc(true) //default is false
                        .bitmapConfig(Bitmap.Config.RGB_565) //default is ARGB_8888
                        .build();
                imageLoader.displayImage(imageUrl, ivQuestion, options);
            }
            ArrayList<OptionsModel> options = questionOptionsModel.getOptionsModelList();
            // Each row gets text only when the list has an option at its position.
            if (options != null) {
                if (options.size() > 0)
                    tvOption1.setText(options.get(0).getOptionText());
                if (options.size() > 1)
                    tvOption2.setText(options.get(1).getOptionText());
                if (options.size() > 2)
                    tvOption3.setText(options.get(2).getOptionText());
                if (options.size() > 3)
                    tvOption4.setText(options.get(3).getOptionText());
            }
            // The chain started here ends by enabling the options and starting the countdown, so
            // answers are possible only after every option has appeared.
            setAnimationOnQuestion();
        }
    }

    /**
     * Responsible for add animation on current question
     */
    private void setAnimationOnQuestion() {
        // resetScreen hid the question, so it is made visible as the fade-in starts. The options'
        // animations begin only once the fade-in ends.
        Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tvQuestion.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setAnimationOnOptions();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Nothing here
            }
        });
        if (tvQuestion != null)
            tvQuestion.startAnimation(anim);
    }

    /**
     * Responsible for add animation on options
     */
    private void setAnimationOnOptions() {
        // onDestroy nulls the option views, so an animation that ends after destruction stops here
        // and no timer is started.
        if (tvOption1 != null && tvOption2 != null && tvOption3 != null && tvOption4 != null) {
            resetOptionsTextColor();
            // Rows stay disabled while they zoom in one after another.
            setOptionsEnabled(false);
            setAndStartAnimationOnOptions(1);
        }
    }

    /**
     * Responsible for set and start the animation on options recursively
     *
     * @param index option position from 1 to 4; past the last option the options are enabled and the timer starts
     */
    private void setAndStartAnimationOnOptions(final int index) {
        // Steps through the options with index 1 to 4. When each zoom_in animation ends, it calls
        // this method with the next index. Index 5 falls to the default branch, which enables the
        // rows and starts the countdown, so the order is 1, 2, 3, 4, then the timer.
        View optionParent = null;
        switch (index) {
            case 1:
                optionParent = option1Container;
                break;
            case 2:
                optionParent = option2Container;
                break;
            case 3:
                optionParent = option3Container;
                break;
            case 4:
                optionParent = option4Container;
                break;
            // Reached only after option 4's animation has ended.
            default:
                setOptionsEnabled(true);
                startCountDown();
                return;
        }
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        final View finalOptionParent = optionParent;
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The row was hidden by resetScreen and becomes visible as its own animation
                // starts.
                finalOptionParent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setAndStartAnimationOnOptions(index + 1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Nothing here
            }
        });
        // A null row, as after onDestroy, ends the chain without enabling the options.
        if (finalOptionParent != null)
            finalOptionParent.startAnimation(anim);
    }

    /**
     * Responsible for reset the options text color to default.
     */
    private void resetOptionsTextColor() {
        // Restores the default text color that handleOptionClick and the highlighting methods
        // turned white.
        int color = GeneralUtils.getColor(this, R.color.lightBlack);
        tvOption1.setTextColor(color);
        tvOption2.setTextColor(color);
        tvOption3.setTextColor(color);
        tvOption4.setTextColor(color);
    }

    /**
     * Does nothing after onDestroy, when the row fields may already be null.
     */
    private void setOptionsEnabled(boolean status) {
        if (!isActivityRunning)
            return;
        o1Container.setEnabled(status);
        o2Container.setEnabled(status);
        o3Container.setEnabled(status);
        o4Container.setEnabled(status);
    }

    /**
     * This function start count down timer
     */
    private void startCountDown() {
        // Runs 10.5 seconds with 100 ms ticks. Because onTick rounds, userSecond reads 10 until
        // 9.5 seconds remain, reads 1 between 1.5 and 0.5 seconds, and reads 0 in the final
        // half-second.
        mainTimer = new CountDownMainTimer(10500, 100);
        // Only bot matches schedule an automatic opponent answer for this question.
        if (response.getIsBot() == 1) {
            addTimerToSendBotResult();
        }
    }

    /**
     * Returns the user's stored balance as a string: points for a points match, gems for anything
     * else.
     */
    public String getPointsBasedOnRequestType() {
        if (requestType.equals("points")) {

            return userModel.getPoints();
        } else {

            return userModel.getGems();
        }
    }

    /**
     * The opponent's balance from the match response, in the same currency.
     */
    private String getOpponentPointsBasedOnRequestType() {
        // Uses points only for a points match and gems otherwise, the same split as
        // getPointsBasedOnRequestType.
        return String.valueOf(requestType.equals("points") ? response.getPoints() : response.getGems());
    }

    /**
     * This function update the timer view based on user timer count
     */
    private void updateTimerViewBasedOnSecond() {
        // Hides the slice for the elapsed seconds, 10 - userSecond. One elapsed second hides
        // timerSlice10 and ten hide timerSlice1; for example, userSecond 7 gives 3 and hides
        // timerSlice8. onTick calls this only when the rounded second changes, and earlier slices
        // stay hidden. Zero elapsed seconds matches no case.
        if (!isActivityRunning)
            return;
        switch (10 - userSecond) {
            case 1:
                timerSlice10.setVisibility(View.INVISIBLE);
                break;
            case 2:
                timerSlice9.setVisibility(View.INVISIBLE);
                break;
            case 3:
                timerSlice8.setVisibility(View.INVISIBLE);
                break;
            case 4:
                timerSlice7.setVisibility(View.INVISIBLE);
                break;
            case 5:
                timerSlice6.setVisibility(View.INVISIBLE);
                break;
            case 6:
                timerSlice5.setVisibility(View.INVISIBLE);
                break;
            case 7:
                timerSlice4.setVisibility(View.INVISIBLE);
                break;
            case 8:
                timerSlice3.setVisibility(View.INVISIBLE);
                break;
            case 9:
                timerSlice2.setVisibility(View.INVISIBLE);
                break;
            case 10:
                timerSlice1.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * This function stops the main timer
     */
    private void stopCountDown() {
        // Called from several paths, some before any timer exists, hence the null check. Any
        // exception from cancel is only printed.
        try {
            if (mainTimer != null)
                mainTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runnable to send individual result
     */
    Runnable botAnswerRunnable = new Runnable() {
        // Skips the answer when resetScreen has already cleared the handler, or when the bot
        // answered early because the user tapped first. A stale post from the previous question
        // therefore sends nothing.
        @Override
        public void run() {
            if (sendBotAnswerHandler == null || haveBotAnswered)
                return;
            sendBotResponse();
        }
    };

    /**
     * This function add timer to send bot result
     */
    private void addTimerToSendBotResult() {
        // Draws the bot's answer time from GeneralUtils.randomInt(4, 9) and posts the answer that
        // many seconds later. For example, 6 gives a 6000 ms delay and 6 seconds in the packet. A
        // new Handler is made for each question on the main thread, where the animation callback
        // that starts the countdown runs.
        Log.e("WITS", "In add Timer To send Bot result");
        botAnswerInSec = GeneralUtils.randomInt(4, 9);
        int delay = botAnswerInSec * 1000;
        Log.e("WITS", "Delay IS : " + delay);
        sendBotAnswerHandler = new Handler();
        sendBotAnswerHandler.postDelayed(botAnswerRunnable, delay);
    }

    /**
     * This function sends a random answer of the bot opponent
     * for the current question to the server
     */
    private void sendBotResponse() {
        // No bot answers are sent once the user has accepted a challenge from the panel.
        if (userSurrenderedFromDialog)
            return;
        // Set before emitting, so neither botAnswerRunnable nor handleOptionClick sends a second
        // bot answer.
        haveBotAnswered = true;

        // GeneralUtils.randomInt(0, 1) decides right or wrong. The value doubles as is_correct and
        // picks the option through getOptionId.
        int randomValue = GeneralUtils.randomInt(0, 1);
        Log.i("WITS", " random answer value : " + randomValue);
        // For a bot the roles are swapped. The packet is sent as if from the opponent, with
        // response's points or gems (the game's currency) as its current balance and this user's
        // balance as the opponent's.
        // randomValue 1 makes the bot answer correctly and 0 wrongly, and botAnswerInSec is
        // reported as its time.
        JSONObject sendPacket = individualQuestionJSON(botAnswerInSec, response.getOpponentId(), userModel.getUserId(), getOpponentPointsBasedOnRequestType(), getPointsBasedOnRequestType(), getQuestionId(), getOptionId(randomValue), String.valueOf(randomValue));
        // The bot's result goes out as the same individualQuestionResult event the user's answers
        // use.
        mSocketManager.emitSocketEvent("individualQuestionResult", sendPacket);

    }

    /**
     * This function convert user inputs into JSON
     */
    private JSONObject individualQuestionJSON(int second, String userOneId, String userTwoId, String userOnePoints, String userTwoPoints, String questionId, String qOptionID, String answer) {
        // Packs one answer into the individualQuestionResult payload; contest_id comes from the
        // response as is. It also logs a correct or wrong analytics event for answers "1" and "0",
        // while a timeout ("2") logs none. Bot answers pass through here too and are logged the
        // same way. A failing put is only printed, and the partly filled object is still returned.
        JSONObject data = new JSONObject();
        try {
            data.put("user_id", userOneId);
            data.put("question_id", questionId);
            data.put("contest_id", response.getContestId());
            data.put("current_points", userOnePoints);
            data.put("request_type", requestType);
            data.put("q_option_id", qOptionID);
            data.put("type", type);
            data.put("type_id", typeId);
            data.put("opponent_id", userTwoId);
            data.put("opponent_points", userTwoPoints);
            data.put("is_correct", answer);
            data.put("seconds", String.valueOf(second));
            if (answer.equals("1")) {
                FlurryAgent.logEvent(getResources().getString(R.string.Correct_Answer), analyticsParams);
            } else if (answer.equals("0")) {
                FlurryAgent.logEvent(getResources().getString(R.string.Wrong_Answer), analyticsParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("WITS", "JSON of userId " + userOneId + " : " + data.toString());
        return data;
    }

    /**
     * sync the data of user and an opponent according to their request type
     */
    private void processRequestBasedOnType(String qOptionID, String answer) {
        // Reports the user's answer. "-1" with "2" is the timeout sent by the countdown's
        // onFinish, which still highlights the correct option. Answer time is 10 - userSecond, so
        // 4 seconds left reports 6. Online, the packet is emitted and a 15-second reply timeout
        // starts. Offline, the opponent's recorded answer is shown and scored, the answer is
        // stored and the next question is scheduled.
        if (qOptionID.equals("-1") && answer.equals("2")) {
            setupViewForCorrectAnswer();
        }
        // The highlight above still happens, but after a challenge is accepted nothing more is
        // reported.
        if (userSurrenderedFromDialog)
            return;
        int ansInSec = 10 - userSecond;
        if (gameMode.equals("online")) {
            JSONObject sendPacket = individualQuestionJSON(ansInSec, userModel.getUserId(), response.getOpponentId(), getPointsBasedOnRequestType(), getOpponentPointsBasedOnRequestType(), getQuestionId(), qOptionID, answer);
            mSocketManager.emitSocketEvent("individualQuestionResult", sendPacket);
            addTimerToCheckServerResponse();
        } else {
            isResponseSent = true;
            AudioUtils.getInstance(this).pauseLoopingSounds();
            // Recorded opponent answers must include one at questionIndex. The opponent's choice
            // is marked and both scores are updated locally.
            if (response.getOpponentSubmissionsList() != null) {
                AnswerArrayRequest answerArrayRequest = response.getOpponentSubmissionsList().get(questionIndex);
                showOpponentImage(answerArrayRequest.getqOptionId());
                setOpponentAnswerImage(qOptionID, answer);
            }
            try {
                JSONObject object = new JSONObject();
                object.put("question_id", getQuestionId());
                object.put("q_option_id", qOptionID);
                object.put("is_ans_correct", answer);
                object.put("ans_in_sec", String.valueOf(ansInSec));
                answerJsonArray.put(object);
                // The countdown is stopped and the next question scheduled only after the answer
                // is stored. If building the object throws, neither happens here.
                stopCountDown();
                addTimerToLoadNextQue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows how the recorded opponent did on the current question and scores it. The opponent's
     * option id, correctness and seconds are parsed from strings, and the correct option is
     * highlighted. The opponent's row is then painted green if its position equals the correct
     * one, and red otherwise. Any parse or lookup failure is printed and leaves the scores
     * unchanged.
     */
    private void setOpponentAnswerImage(String currentUserAnswerId, String currentUserAnswer) {
        try {
            AnswerArrayRequest answerArrayRequest = response.getOpponentSubmissionsList().get(questionIndex);
            int opponentAnswerId = Integer.parseInt(answerArrayRequest.getqOptionId());
            int opponentAnswer = Integer.parseInt(answerArrayRequest.getIsAnsCorrect());
            int opponentSeconds = Integer.parseInt(answerArrayRequest.getAnsInSec());
            setupViewForCorrectAnswer();
            ArrayList<OptionsModel> optionsModelList = response.getQuestionOptionsList().get(questionIndex).getOptionsModelList();
            int selectedOptionIndex = 0, correctOptionIndex = 0;
            View optionView = null;
            ImageView separator = null;
            TextView tvOption = null;
            // One pass finds both the position of the option the opponent picked and the position
            // of the correct option.
            for (int index = 0; index < optionsModelList.size(); index++) {
                OptionsModel optionsModel = optionsModelList.get(index);
                if (optionsModel.getId() == opponentAnswerId) {
                    selectedOptionIndex = index;
                }
                if (optionsModel.getIsCorrect() == 1) {
                    correctOptionIndex = index;
                }
            }
            switch (selectedOptionIndex) {
                case 0:
                    optionView = option1Container;
                    separator = separator1;
                    tvOption = tvOption1;
                    break;
                case 1:
                    optionView = option2Container;
                    separator = separator2;
                    tvOption = tvOption2;
                    break;
                case 2:
                    optionView = option3Container;
                    separator = separator3;
                    tvOption = tvOption3;
                    break;
                case 3:
                    optionView = option4Container;
                    separator = separator4;
                    tvOption = tvOption4;
                    break;

            }
            if (correctOptionIndex == selectedOptionIndex) {
                if (optionView != null) {
                    optionView.setBackgroundResource(R.drawable.correct_ans);
                    tvOption.setTextColor(GeneralUtils.getColor(GamePlayActivity.this, R.color.white));
                }
            } else {
                if (optionView != null) {
                    optionView.setBackgroundResource(R.drawable.incorrect_ans);
                    tvOption.setTextColor(GeneralUtils.getColor(GamePlayActivity.this, R.color.white));
                }
            }
            if (separator != null)
                separator.setVisibility(View.INVISIBLE);
            // Uses the same 10 - userSecond answer time as the reported one. currentUserAnswer is
            // "2" when the user ran out of time.
            int userSeconds = 10 - userSecond;
            calculatePoints(Integer.parseInt(currentUserAnswer), opponentAnswer, userSeconds, opponentSeconds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scores one question with answers coded 1 right, 0 wrong and 2 none. Right against wrong or
     * none gains 5, and the other side loses 5. Wrong or none on both sides costs both players 5
     * in a gems match and nothing in a points match. When both are right the faster answer wins
     * and a tie goes to the user; for example, user 3 seconds and opponent 5 seconds gives +5 and
     * -5.
     */
    private void calculatePoints(int userAnswer, int opponentAnswer, int userSeconds, int opponentSeconds) {
        int userPoints = 0, opponentPoints = 0;
        if ((userAnswer == 1) && (opponentAnswer == 0)) {
            // current user answer correct while opponent answered wrong
            userPoints = 5;
            opponentPoints = -5;
        } else if ((userAnswer == 0) && (opponentAnswer == 1)) {
            // current user answered wrong while opponent answered correct
            userPoints = -5;
            opponentPoints = 5;
        } else if ((userAnswer == 1) && (opponentAnswer == 2)) {
            // current user answered correct while opponent did not answered
            userPoints = 5;
            opponentPoints = -5;
        } else if ((userAnswer == 2) && (opponentAnswer == 1)) {
            // current user did not answer while opponent answered correct
            userPoints = -5;
            opponentPoints = 5;
        } else if (((userAnswer == 0) && (opponentAnswer == 0) && requestType.equals("gems"))
                || ((userAnswer == 2) && (opponentAnswer == 2) && requestType.equals("gems"))
                || ((userAnswer == 0) && (opponentAnswer == 2) && requestType.equals("gems"))
                || ((userAnswer == 2) && (opponentAnswer == 0) && requestType.equals("gems"))) {
            // neither the current user nor the opponent answered correct
            userPoints = -5;
            opponentPoints = -5;
        } else if ((userAnswer == 1) && (opponentAnswer == 1)) {
            if ((userSeconds == opponentSeconds) || (userSeconds < opponentSeconds)) {
                // current user answered correct in less or equal time then opponent
                userPoints = 5;
                opponentPoints = -5;
            } else {
                // opponent answered correct in less time then current user
                userPoints = -5;
                opponentPoints = 5;
            }
        }
        // Only the on-screen balances change here; nothing is sent to the server.
        userOneCurrentPoints += userPoints;
        userTwoCurrentPoints += opponentPoints;
        setScoresOfUsers();
    }


    /**
     * This function add timer to load the next question from server results
     */
    private void addTimerToLoadNextQue() {
        // Waits TIMER_FOR_NEXT_QUE ms, then moves to the next question or, after the last one, to
        // processGameEndRequest. With 7 questions, index 6 becomes 7 and the game ends.
        // isActivityRunning is checked both when posting and when running, since the activity may
        // be destroyed during the pause.
        if (isActivityRunning)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityRunning)
                        return;
                    questionIndex++;
                    if (questionIndex < response.getQuestionOptionsList().size()) {
                        resetScreen();
                        populateScreenBasedOnQuestion();
                    } else {
                        processGameEndRequest();
                    }
                }
            }, TIMER_FOR_NEXT_QUE);
    }

    /**
     * Handler when no result in given time from server
     * shows a connectivity error if the server has not answered after the user's answer was sent.
     */
    Runnable serverTimeoutRunnable = new Runnable() {
        // Posted 15 seconds after an online answer. If no socket reply has arrived by then, the
        // user sees a connectivity error, and either choice surrenders and opens the results.
        @Override
        public void run() {
            if (!isResponseReceived && isActivityRunning)
                GeneralUtils.showAlertWithListener(GamePlayActivity.this, getResources().getString(R.string.gamePlayConnectivityError), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleSurrenderEvent();
                        goBack();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handleSurrenderEvent();
                        goBack();
                    }
                });
        }
    };

    /**
     * This function reset the screen with proper values
     */
    private void resetScreen() {
        // Returns the screen to its pre-question state, and must run before
        // populateScreenBasedOnQuestion. It restores default colors, stops the timer, pauses
        // looping sounds and shows all slices. Opponent markers, the question and the rows are
        // hidden for their animations, and rows get a transparent background with separators back.
        // The per-question flags and handlers are cleared.
        resetOptionsTextColor();
        stopCountDown();
        AudioUtils.getInstance(this).pauseLoopingSounds();
        timerSlice1.setVisibility(View.VISIBLE);
        timerSlice2.setVisibility(View.VISIBLE);
        timerSlice3.setVisibility(View.VISIBLE);
        timerSlice4.setVisibility(View.VISIBLE);
        timerSlice5.setVisibility(View.VISIBLE);
        timerSlice6.setVisibility(View.VISIBLE);
        timerSlice7.setVisibility(View.VISIBLE);
        timerSlice8.setVisibility(View.VISIBLE);
        timerSlice9.setVisibility(View.VISIBLE);
        timerSlice10.setVisibility(View.VISIBLE);
        option1Image.setVisibility(View.GONE);
        option2Image.setVisibility(View.GONE);
        option3Image.setVisibility(View.GONE);
        option4Image.setVisibility(View.GONE);
        haveBotAnswered = false;
        // Removing the post and nulling the handler together stop a bot answer meant for the
        // previous question.
        if (sendBotAnswerHandler != null)
            sendBotAnswerHandler.removeCallbacks(botAnswerRunnable);
        sendBotAnswerHandler = null;
        if (serverTimeoutHandler != null) {
            serverTimeoutHandler.removeCallbacks(serverTimeoutRunnable);
        }
        // userSecond returns to 10, so the new countdown starts from a full timer.
        userSecond = 10;
        if (tvQuestion != null) {
            tvQuestion.clearAnimation();
            if (tvQuestion.getAnimation() != null)
                tvQuestion.getAnimation().reset();
            tvQuestion.setVisibility(View.INVISIBLE);
        }
        if (option1Container != null && option1Container.getAnimation() != null) {
            option1Container.getAnimation().reset();
            option1Container.clearAnimation();
        }
        if (option2Container != null && option2Container.getAnimation() != null) {
            option2Container.getAnimation().reset();
            option2Container.clearAnimation();
        }
        if (option3Container != null && option3Container.getAnimation() != null) {
            option3Container.getAnimation().reset();
            option3Container.clearAnimation();
        }
        if (option4Container != null && option4Container.getAnimation() != null) {
            option4Container.getAnimation().reset();
            option4Container.clearAnimation();
        }
        if (option1Container != null) {
            option1Container.setVisibility(View.INVISIBLE);
            separator1.setVisibility(View.VISIBLE);
            option1Container.setBackgroundColor(GeneralUtils.getColor(GamePlayActivity.this, android.R.color.transparent));
        }
        if (option2Container != null) {
            option2Container.setVisibility(View.INVISIBLE);
            separator2.setVisibility(View.VISIBLE);
            option2Container.setBackgroundColor(GeneralUtils.getColor(GamePlayActivity.this, android.R.color.transparent));
        }
        if (option3Container != null) {
            option3Container.setVisibility(View.INVISIBLE);
            separator3.setVisibility(View.VISIBLE);
            option3Container.setBackgroundColor(GeneralUtils.getColor(GamePlayActivity.this, android.R.color.transparent));
        }
        if (option4Container != null) {
            option4Container.setVisibility(View.INVISIBLE);
            separator4.setVisibility(View.VISIBLE);
            option4Container.setBackgroundColor(GeneralUtils.getColor(GamePlayActivity.this, android.R.color.transparent));
        }
        // Cleared last, so the next question's answer can be sent and its reply awaited.
        isResponseSent = false;
        isResponseReceived = false;
    }

    /**
     * Responsible for sending offline result to server
     */
    private void processGameEndRequest() {
        // Offline, builds one request with the user, session, opponent, local time as yyyy-MM-dd
        // HH:mm:ss, optional type and type id, the encounter id when non-empty and every stored
        // answer. It converts that with Gson into OfflinePlayRequest and posts it. Online, scores
        // already came from the socket replies, so the game goes straight to the results.
        if (gameMode.equals("offline")) {
            try {
                AudioUtils.getInstance(this).pauseLoopingSounds();

                // The opponent id is the interested user's id when that model is present,
                // otherwise the response's opponent id.
                String opponentId = response.getInterestedUserModel() != null ? response.getInterestedUserModel().getUser_id() + "" : response.getOpponentId();
                JSONObject sendJson = new JSONObject();
                sendJson.put("user_id", userModel.getUserId());
                sendJson.put("session_id", userModel.getSessionId());
                sendJson.put("opponent_id", opponentId);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sendJson.put("encounter_time", dateFormat.format(new Date()));
                if (type != null)
                    sendJson.put("type", type);
                if (typeId != null)
                    sendJson.put("type_id", typeId);
                boolean isEncounterIdPresent = false;
                // isEncounterIdPresent tells sendOfflineResult whether the request carries
                // p_encounter_id.
                if (encounterId != null && !encounterId.equals("")) {
                    isEncounterIdPresent = true;
                    sendJson.put("p_encounter_id", encounterId);
                }
                sendJson.put("answers_array", answerJsonArray);
                Log.i("WITS", "answers array is : " + answerJsonArray.toString());
                GsonBuilder builder = new GsonBuilder();
                Gson gson = builder.create();
                // Round-trips through a JSON string, so Gson maps these keys onto
                // OfflinePlayRequest's fields.
                OfflinePlayRequest offlinePlayRequest = gson.fromJson(sendJson.toString(), OfflinePlayRequest.class);
                WitsAPIController.sendOfflineResult(isEncounterIdPresent, offlinePlayRequest, new Callback<ResponseBody>() {
                    // The parameter named response hides the activity's field, which is why the
                    // match data is reached through GamePlayActivity.this.response. A null body or
                    // unreadable JSON falls into the catch and shows the general error.
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            JSONObject answerJson = new JSONObject(response.body().string());
                            Log.i("WITS", "answers array is : " + answerJson.toString());
                            Constants.FLAGS flag = GeneralUtils.returnFlag(answerJson.getInt("flag"));
                            // On SUCCESS, stored gems are updated from total_gems and then from
                            // user_total_gems, so the latter wins when both exist.
                            if (flag == Constants.FLAGS.SUCCESS) {
                                if (answerJson.has("total_gems")) {
                                    String gems = answerJson.getString("total_gems");
                                    GeneralUtils.updateCurrencyInPreferences(GamePlayActivity.this, "gems", gems);
                                }
                                if (answerJson.has("user_total_gems")) {
                                    String gems = answerJson.getString("user_total_gems");
                                    GeneralUtils.updateCurrencyInPreferences(GamePlayActivity.this, "gems", gems);
                                }
                                // With earned_gems present, the reply's contest id, type and type
                                // id replace the current ones, and the full reply is kept for
                                // ResultActivity.
                                if (answerJson.has("earned_gems")) {
                                    contestId = answerJson.getString("contest_id");
                                    type = answerJson.getString("type");
                                    typeId = answerJson.getString("type_id");
                                    finalResultForP2 = answerJson.toString();
                                }
                                // Without opponent data, the reply becomes a new OfflineEncounter
                                // at the front of the stored encounters list, the pending badge is
                                // recounted, and a success dialog then leads to the results. With
                                // opponent data, that pending encounter is removed from storage
                                // and the results open directly.
                                if (GamePlayActivity.this.response.getOpponentDataModel() == null) {
                                    OfflineEncounter offlineEncounter = new OfflineEncounter(answerJson.getString("p_encounter_id"), GamePlayActivity.this.response.getInterestedUserModel().getUser_id() + "", GamePlayActivity.this.response.getInterestedUserModel().getDisplayName(), GamePlayActivity.this.response.getInterestedUserModel().getProfileImage(), answerJson.getString("encounter_occur_time"), answerJson.getString("valid_till"), answerJson.getString("current_time"), topicName, answerJson.getString("encounter_time"));
                                    MainStorageUtil storageUtil = MainStorageUtil.getInstance(GamePlayActivity.this);
                                    storageUtil.getMyEncountersList().add(0, offlineEncounter);
                                    storageUtil.updatePendingEncounterBadgeCount();
                                    DialogUtils.showErrorDialog(GamePlayActivity.this, getString(R.string.offline_match_success_p1), new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            DialogUtils.dismiss();
                                            goOnResult();
                                        }
                                    });
                                } else if (GamePlayActivity.this.response.getOpponentDataModel() != null) {
                                    MainStorageUtil.getInstance(GamePlayActivity.this).removeMyPendingEncounter(GamePlayActivity.this.response.getpEncounterId());
                                    goOnResult();
                                }
                            } else if (flag == Constants.FLAGS.FAIL) {
                                String message = answerJson.getString("message");
                                GeneralUtils.handleFlag(GamePlayActivity.this, flag, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            GeneralUtils.handleError(GamePlayActivity.this);
                        }
                    }

                    // A network failure shows the general error through GeneralUtils.handleError.
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        GeneralUtils.handleError(GamePlayActivity.this);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            goOnResult();
        }
    }

    /**
     * Responsible for moving to ResultActivity
     */
    private void goOnResult() {
        // Opens ResultActivity with the opponent's details and the match data, then finishes; does
        // nothing after onDestroy. Online, the opponent comes from the response's own fields.
        // Offline, it comes from the interested user model, or else from the opponent data model,
        // whose balance is fixed at "25".
        if (!isActivityRunning)
            return;
        // currencyCount carries the opponent's balance, which is passed as currency_count.
        String opponentId = "", oppName = "", profileImage = "", currencyCount = "";
        if (gameMode != null && gameMode.equals("online")) {
            opponentId = response.getOpponentId();
            oppName = response.getDisplayName();
            profileImage = response.getProfileImage();
            currencyCount = getOpponentPointsBasedOnRequestType();
        } else {
            if (response.getInterestedUserModel() != null) {
                profileImage = response.getInterestedUserModel().getProfileImage();
                oppName = response.getInterestedUserModel().getDisplayName();
                currencyCount = response.getInterestedUserModel().getGems();
                opponentId = response.getInterestedUserModel().getUser_id() + "";
            } else if (response.getOpponentDataModel() != null) {
                profileImage = response.getOpponentDataModel().getOpponentImage();
                oppName = response.getOpponentDataModel().getOpponentName();
                currencyCount = "25";
                opponentId = response.getOpponentDataModel().getOpponentId();
            }
        }
        // Offline games use the contest id returned by the offline result when it is non-empty.
        // Otherwise the response's contest id is converted with String.valueOf.
        String contest_id = "";
        if (gameMode != null && gameMode.equals("offline") && this.contestId != null && !contestId.isEmpty()) {
            contest_id = contestId;
        } else {
            contest_id = String.valueOf(response.getContestId());
        }
        Intent i = new Intent(GamePlayActivity.this, ResultActivity.class);
        i.putExtra("opponent_id", opponentId);
        i.putExtra("contest_id", contest_id);
        i.putExtra("profile_image", profileImage);
        i.putExtra("currency_count", currencyCount);
        i.putExtra("type", type);
        i.putExtra("type_id", typeId);
        i.putExtra("request_type", requestType);
        i.putExtra("display_name", oppName);
        i.putExtra("game_play_mode", gameMode);
        i.putExtra("topic_name", topicName);
        i.putExtra("category_name", categoryName);
        i.putExtra("is_bot", response.getIsBot());
        // Country is taken from the interested user model when present, otherwise from the
        // response.
        i.putExtra("cur_country_name", response.getInterestedUserModel() != null ? response.getInterestedUserModel().getCountry() : response.getCountry());
        if (finalResultForP2 != null)
            i.putExtra("finalResultForP2", finalResultForP2);
        i.putExtra("friend_status", String.valueOf(response.getStatus()));
        // FLAG_ACTIVITY_CLEAR_TOP reuses a ResultActivity already in the task and closes whatever
        // sits above it. finish then removes this screen as well.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }


    /**
     * This function highlights the correct option of the current question
     */
    private void setupViewForCorrectAnswer() {
        // Finds the first option marked correct and paints its row green, with white text and no
        // separator. For example, a correct option at list position 2 maps to the third row. Does
        // nothing when the option list is null.
        ArrayList<OptionsModel> modelList = response.getQuestionOptionsList().get(questionIndex).getOptionsModelList();
        if (modelList == null)
            return;
        int currentIndex = 0;
        for (OptionsModel model : modelList) {
            if (model.getIsCorrect() == 1)
                break;
            currentIndex++;
        }
        View optionView = null;
        TextView textView = null;
        ImageView separator = null;
        switch (currentIndex) {
            case 0:
                optionView = option1Container;
                textView = tvOption1;
                separator = separator1;
                break;
            case 1:
                optionView = option2Container;
                textView = tvOption2;
                separator = separator2;
                break;
            case 2:
                optionView = option3Container;
                textView = tvOption3;
                separator = separator3;
                break;
            case 3:
                optionView = option4Container;
                textView = tvOption4;
                separator = separator4;
                break;
        }
        textView.setTextColor(GeneralUtils.getColor(GamePlayActivity.this, R.color.white));
        optionView.setBackgroundResource(R.drawable.correct_ans);
        separator.setVisibility(View.INVISIBLE);
    }

    /**
     * This function return question id of current question
     */
    private String getQuestionId() {
        // Reads the id of the question at questionIndex and returns it as a string for the answer
        // packets.
        int questionId = response.getQuestionOptionsList().get(questionIndex).getQuestionId();
        return String.valueOf(questionId);
    }

    /**
     * This function returns the correct option id when randomValue is 1, otherwise a random option id
     */
    private String getOptionId(int randomValue) {
        // Picks the bot's option id. randomValue 1 returns the correct option's id. Otherwise a
        // random position is drawn from GeneralUtils.randomInt(0, 3); if it lands on the correct
        // position, one more draw is made and used as is. For example, with the correct option at
        // position 1, a first draw of 1 is redrawn, and a second draw of 3 returns the fourth
        // option's id.
        ArrayList<OptionsModel> arrayList = response.getQuestionOptionsList().get(questionIndex).getOptionsModelList();
        int indexOfCorrectAnswer = 0;
        int correctAnswerID = 0;
        for (OptionsModel model : arrayList) {
            if (model.getIsCorrect() == 1) {
                correctAnswerID = model.getId();
                break;
            }
            indexOfCorrectAnswer++;
        }
        if (randomValue == 1) {
            return String.valueOf(correctAnswerID);
        } else {
            int randomIndex = GeneralUtils.randomInt(0, 3);
            if (randomIndex == indexOfCorrectAnswer) {
                randomIndex = GeneralUtils.randomInt(0, 3);
            }
            return String.valueOf(arrayList.get(randomIndex).getId());
        }
    }

    /**
     * Starts the 15-second wait for the server's reply to this answer. resetScreen removes the
     * callback before the next question.
     */
    private void addTimerToCheckServerResponse() {
        if (isActivityRunning) {
            serverTimeoutHandler = new Handler();
            serverTimeoutHandler.postDelayed(serverTimeoutRunnable, 15000);
        }
    }

    /**
     * This function deal with the surrendered event of user
     */
    private void handleSurrenderEvent() {
        // Online, sends notifyOnSurrender, adding the challenge id when the match has one. It then
        // logs the analytics event and marks isUserSurrendered, so the reply is read as this
        // user's surrender. Offline, there is no server round trip, and startMatchAgain opens the
        // challenge straight away, which needs notificationModel.
        if (gameMode.equals("online")) {
            try {
                JSONObject object = new JSONObject();
                object.put("user_id", userModel.getUserId());
                object.put("opponent_id", response.getOpponentId());
                object.put("contest_id", response.getContestId());
                if (response.getChallengeId() != null)
                    object.put("challenge_id", response.getChallengeId());
                mSocketManager.emitSocketEvent("notifyOnSurrender", object);
                FlurryAgent.logEvent(getResources().getString(R.string.Surrender_Game_Play), analyticsParams);
                isUserSurrendered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            startMatchAgain();
        }
    }

    /**
     * Closes any open dialog, shows a large centered message as a custom short Toast, then opens
     * the results two seconds later.
     */
    private void createBanner(String bannerMessage) {
        DialogUtils.dismiss();
        LinearLayout layout = new LinearLayout(GamePlayActivity.this);
        layout.setBackgroundColor(Color.TRANSPARENT);
        TextView tv = new TextView(GamePlayActivity.this);
        tv.setText(bannerMessage);
        tv.setTextColor(GeneralUtils.getColor(GamePlayActivity.this, R.color.mustard));
        tv.setTextSize(30);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(GeneralUtils.getColor(GamePlayActivity.this, R.color.mustard));
        tv.setShadowLayer(5, -1, 1, GeneralUtils.getColor(GamePlayActivity.this, R.color.black));
        Typeface face = Typeface.createFromAsset(getAssets(),
                "fonts/ArchivoNarrow-Regular.otf");
        tv.setTypeface(face);
        layout.addView(tv);
        Toast toast = new Toast(GamePlayActivity.this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);//setting the view of custom toast layout
        toast.show();
        addTimerForBanner();
    }

    /**
     * Runs goOnResult after 2 seconds. goOnResult itself returns early if the activity has been
     * destroyed by then.
     */
    private void addTimerForBanner() {
        if (isActivityRunning)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goOnResult();
                }
            }, 2000);
    }

    /**
     * Handles answer replies and surrender notices. The payload is keyed by this user's id, and
     * inside that by each player's id, as in {"<userId>": {"<userId>": {...}, "<opponentId>":
     * {...}}}. Each inner object gives earned points and a new total. Earned points move both
     * displayed scores. A user total below 10 in a match that is not a points match surrenders and
     * ends with a banner; otherwise the next question is scheduled.
     */
    @Override
    public void callbackSuccess(String eventName, String data) {
        Log.e("WITS", "In on : " + response + "event : " + eventName);
        // Empty data is ignored, so isResponseReceived stays false and the server timeout can
        // still fire.
        if (("individualQuestionResult".equals(eventName) || "notifyOnSurrender".equals(eventName)) && data.length() > 0) {
            isResponseReceived = true;
            try {
                JSONObject jsonObjectFinal = new JSONObject(data);
                JSONObject jsonObjectChallenger = jsonObjectFinal.getJSONObject(userModel.getUserId());
                JSONObject challengerUser = jsonObjectChallenger.getJSONObject(userModel.getUserId());
                JSONObject challengedUser = jsonObjectChallenger.getJSONObject(response.getOpponentId());
                GsonBuilder builder = new GsonBuilder();
                Gson gson = builder.create();
                GamePlayResponseModel currentResponseModel = gson.fromJson(challengerUser.toString(), GamePlayResponseModel.class);
                GamePlayResponseModel opponentResponseModel = gson.fromJson(challengedUser.toString(), GamePlayResponseModel.class);
                int userPoints = currentResponseModel.getEarnedPoints();
                // The value from getPoints2 is saved as the user's gems or points, matching
                // requestType.
                int userTotalPoints = currentResponseModel.getPoints2();
                if (requestType != null && requestType.equals("gems")) {
                    GeneralUtils.updateCurrencyInPreferences(GamePlayActivity.this, "gems", String.valueOf(userTotalPoints));
                } else if (requestType != null && requestType.equals("points")) {
                    GeneralUtils.updateCurrencyInPreferences(GamePlayActivity.this, "points", String.valueOf(userTotalPoints));
                }
                user1Points += userPoints;
                Log.e("check", "user1Points : " + user1Points);
                int opponentPoints = opponentResponseModel.getEarnedPoints();
                user2Points += opponentPoints;
                Log.e("check", "user2Points : " + user2Points);
                // Marks the opponent's chosen option before the scores change.
                showOpponentImage(opponentResponseModel.getqOptionId());
                userOneCurrentPoints += userPoints;
                userTwoCurrentPoints += opponentPoints;
                setScoresOfUsers();
                stopCountDown();
                // Running low ends only matches that are not points matches. Below 10, the user
                // surrenders, the screen resets and the no-points banner leads to the results.
                if (userTotalPoints < 10) {
                    if (requestType == null || !requestType.equals("points")) {
                        handleSurrenderEvent();
                        resetScreen();
                        createBanner(getString(R.string.noPointsBanner));
                    } else {
                        addTimerToLoadNextQue();
                    }
                } else {
                    addTimerToLoadNextQue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even when parsing above failed. Data containing againstContest, or a
            // notifyOnSurrender event, ends the match. After this user's own surrender it opens
            // the results, or startMatchAgain when the surrender came from accepting a challenge.
            // Otherwise the opponent surrendered, and the friendSurrendered banner is shown before
            // the results.
            if ((data.contains("againstContest") || "notifyOnSurrender".equals(eventName)) && isUserSurrendered) {
                if (!userSurrenderedFromDialog)
                    goOnResult();
                else {
                    startMatchAgain();
                }
            } else if ((data.contains("againstContest") || "notifyOnSurrender".equals(eventName)) && !isUserSurrendered) {
                if (!isActivityRunning)
                    return;
                resetScreen();
                createBanner(getString(R.string.friendSurrendered));
            }
        }
    }

    private void startMatchAgain() {
        // Builds the challenge from the last broadcast NotificationModel, opens
        // FindOpponentActivity and finishes this match. Without a custom message, one is composed
        // from the name, the default challenge text and the topic, separated by spaces. The
        // currency comes from StorageUtils.getRequestTypeFromGameType, not from this match.
        String customMessage = notificationModel.getCustomMessage();
        if (customMessage == null)
            customMessage = notificationModel.getUserName() + " " + getString(R.string.challengeMsgDefault) + " " + notificationModel.getTopicName();

        Intent i = new Intent(this, FindOpponentActivity.class);
        i.putExtra("type", notificationModel.getType());
        i.putExtra("is_from_notification", true);
        i.putExtra("type_id", notificationModel.getTypeId());
        i.putExtra("challenge_id", notificationModel.getChallengeId());
        i.putExtra("topic_name", notificationModel.getTopicName());
        i.putExtra("request_type", StorageUtils.getRequestTypeFromGameType(GamePlayActivity.this));
        i.putExtra("match_type", "challenge");
        i.putExtra("friend_id", notificationModel.getUserId());
        i.putExtra("category_name", notificationModel.getCategoryName());
        i.putExtra("custom_message", customMessage);
        startActivity(i);
        finish();
    }

    /**
     * Compares the opponent's option id, as a string, with the options in order, and shows the
     * opponent's picture on the first match; no match shows none. Each comparison needs an option
     * at that position.
     */
    private void showOpponentImage(String opponentAnswerID) {
        ArrayList<OptionsModel> optionsModelList = response.getQuestionOptionsList().get(questionIndex).getOptionsModelList();
        if (opponentAnswerID.equals(String.valueOf(optionsModelList.get(0).getId()))) {
            option1Image.setVisibility(View.VISIBLE);
        } else if (opponentAnswerID.equals(optionsModelList.get(1).getId() + "")) {
            option2Image.setVisibility(View.VISIBLE);
        } else if (opponentAnswerID.equals(optionsModelList.get(2).getId() + "")) {
            option3Image.setVisibility(View.VISIBLE);
        } else if (opponentAnswerID.equals(optionsModelList.get(3).getId() + "")) {
            option4Image.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Responsible for setting the points of users.
     */
    private void setScoresOfUsers() {
        // Writes both current balances to their labels, and is called after every score change.
        tvUser1Points.setText(String.valueOf(userOneCurrentPoints));
        tvUser2Points.setText(String.valueOf(userTwoCurrentPoints));
    }

    /**
     * A socket failure while the activity is alive shows an error, and either choice leaves
     * through goBack.
     */
    @Override
    public void callbackFailure() {
        if (!isActivityRunning)
            return;
        GeneralUtils.showAlertWithListener(this, getString(R.string.call_fail_error), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goBack();
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                goBack();
            }
        });
    }

    /**
     * Marks the activity as running again, publishes it as
     * CustomApplication.currentActivityContext and resumes the music.
     */
    @Override
    public void onResume() {
        super.onResume();
        isActivityRunning = true;
        CustomApplication.currentActivityContext = this;
        startBackgroundSound();
    }

    /**
     * Pauses the music and every AudioUtils sound. isActivityRunning stays true, so the countdown
     * and posted handlers keep running while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pauseBackgroundSounds();
        AudioUtils.getInstance(this).pauseAllSounds();
    }

    /**
     * Honors the cb_music preference, which defaults to "true"; "false" turns the music off. A
     * player that is already playing is left alone. If starting fails, a fresh player is created
     * and started in place of the old one.
     */
    public void startBackgroundSound() {
        String music = StorageUtils.getDataFromPreferences("cb_music", "true", this);
        if (music.equals("false"))
            return;
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying())
                return;

            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.game_play_bg);
            }
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.game_play_bg);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }

    }

    /**
     * Stops and frees the player. onDestroy nulls the field afterwards.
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

    /**
     * Keeps the player, so startBackgroundSound can resume it.
     */
    public void pauseBackgroundSounds() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Responsible for registering the broadcast.
     */
    private void registerReceiver() {
        // isReceiverRegistered prevents a second registration, and onDestroy clears it after
        // unregistering. LocalBroadcastManager delivers the broadcast only within this app.
        if (!isReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_DIALOG_GAME_PLAY");
            LocalBroadcastManager.getInstance(this).registerReceiver(gameBroadcastReceiver, intentFilter);
            isReceiverRegistered = true;
        }
    }

    /**
     * Slides in the challenge panel with the sender's message and picture. Play Now surrenders
     * this match and moves to the challenge. The cross only hides the panel, and the match goes
     * on.
     */
    private void showDialogToQuit(NotificationModel notificationModel) {
        slideInBottom();
        ImageView pic = (ImageView) findViewById(R.id.userPic);
        TextView challenge = (TextView) findViewById(R.id.txtChallenge);
        challenge.setText(notificationModel.getMessage());
        Button btnPlay = (Button) findViewById(R.id.btnPlayNow);
        View cross = findViewById(R.id.cross);
        final ImageLoader imageLoader = ImageLoader.getInstance();
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic) //resource or drawable
                .showImageForEmptyUri(R.drawable.pic) //resource or drawable
                .showImageOnFail(R.drawable.pic) //resource or drawable
                .cacheInMemory(true) //default is false
                .cacheOnDisc(true) //default is false
                .bitmapConfig(Bitmap.Config.RGB_565) //default is ARGB_8888
                .build();

        String imageUrl = notificationModel.getProfileImage();
        imageLoader.displayImage(imageUrl, pic, options);

        btnPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are set before surrendering. The socket reply then leads to
                // startMatchAgain rather than the results, and no more answers are reported.
                // Offline, handleSurrenderEvent has already started the new match.
                userSurrenderedFromDialog = true;
                isUserSurrendered = true;
                handleSurrenderEvent();
                slideOutBottom();
                if (gameMode.equals("online"))
                    startMatchAgain();
            }
        });

        cross.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                slideOutBottom();
            }
        });
    }


    /**
     * The panel becomes visible as the animation starts, and the animation is cleared when it
     * ends, leaving the panel shown.
     */
    private void slideInBottom() {
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        dialogContainer.startAnimation(slideUp);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                dialogContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dialogContainer.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Nothing here
            }
        });

    }

    /**
     * The panel is set to GONE only after the slide-out finishes.
     */
    private void slideOutBottom() {
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
        dialogContainer.startAnimation(slideDown);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dialogContainer.clearAnimation();
                dialogContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * Broadcast receiver
     */
    private class GameBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stores the received model even when it is null, replacing an earlier challenge, and
            // shows the panel only for a non-null model.
            if (intent.getAction().equals("ACTION_DIALOG_GAME_PLAY")) {
                NotificationModel notificationModel = (NotificationModel) intent.getSerializableExtra("notification_model");
                GamePlayActivity.this.notificationModel = notificationModel;
                if (notificationModel != null) {
                    showDialogToQuit(notificationModel);
                }
            }
        }
    }

    /**
     * Inner class as Main timer count down timer
     */
    private class CountDownMainTimer extends CountDownTimer {
        long interval;
        long duration;

        /**
         * Starts itself, so constructing the timer is what starts the countdown. stopCountDown
         * cancels it.
         */
        public CountDownMainTimer(long startTime, long interval) {
            super(startTime, interval);
            this.interval = interval;
            this.duration = startTime;
            this.start();
        }

        @Override
        public void onFinish() {
            // When time runs out with no answer sent, the rows are locked and a timeout answer is
            // reported.
            if (!isResponseSent && isActivityRunning) {
                setOptionsEnabled(false);
                Log.e("WITS", "In on Finish, sending user data");
                processRequestBasedOnType("-1", "2");

            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (!isActivityRunning)
                return;
            // Rounds the remaining time to whole seconds, so 6400 ms gives 6 and 6600 ms gives 7.
            // The slice view updates only when that value changes.
            float s = millisUntilFinished / (float) 1000;
            int newSecond = Math.round(s);
            if (newSecond != userSecond) {
                userSecond = newSecond;
                updateTimerViewBasedOnSecond();
            }
            // The warning sound is started on every tick while three seconds remain. A tap, the
            // next question or onPause pauses it.
            if (userSecond == 3)
                AudioUtils.getInstance(GamePlayActivity.this).startLoopingSound(GamePlayActivity.this, R.raw.timer_sounds);

        }
    }

    /**
     * Set in init from the premium check: currencyType is "gems" or "points", and userStatus is
     * "Paid" or "Free".
     */
    String currencyType;
    String userStatus;


    /**
     * Unregisters the receiver, releases the music and marks the activity stopped before nulling
     * the match data, views and helpers. Posted handlers and animation callbacks check
     * isActivityRunning or these nulls, which is why the flag must be cleared here. The root's
     * drawables are unbound, and a garbage collection is requested.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gameBroadcastReceiver);
        isReceiverRegistered = false;
        stopMusic();
        mediaPlayer = null;
        isActivityRunning = false;
        response = null;
        type = null;
        typeId = null;
        requestType = null;
        gameMode = null;
        tvUser1Points = null;
        tvUser2Points = null;
        tvQuestion = null;
        tvOption1 = null;
        tvOption2 = null;
        tvOption3 = null;
        tvOption4 = null;
        option1Container = null;
        option2Container = null;
        option3Container = null;
        option4Container = null;
        mainTimer = null;
        sendBotAnswerHandler = null;
        serverTimeoutHandler = null;
        mSocketManager = null;
        userModel = null;
        answerJsonArray = null;
        encounterId = null;
        timerSlice1 = null;
        timerSlice2 = null;
        timerSlice3 = null;
        timerSlice4 = null;
        timerSlice5 = null;
        timerSlice6 = null;
        timerSlice7 = null;
        timerSlice8 = null;
        timerSlice9 = null;
        timerSlice10 = null;
        separator1 = null;
        separator2 = null;
        separator3 = null;
        separator4 = null;
        option1Image = null;
        option2Image = null;
        option3Image = null;
        option4Image = null;
        o1Container = null;
        o2Container = null;
        o3Container = null;
        o4Container = null;
        GeneralUtils.unbindDrawables(findViewById(R.id.container));
        System.gc();
    }

}
