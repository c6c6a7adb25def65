/*
 * Shows the end-of-match screen: match details come in through the launching Intent's extras, and
 * the logged-in user comes from storage. For an online match, or an offline one that already has
 * player two's result, getResult asks the server for the scores and fills in the win, lose or draw
 * text and the currency. Otherwise setUIForOffline fills the screen locally. The fields set in
 * init are later read by onClick, the network callbacks and friendAPI, so init must run first from
 * onCreate. One shared MediaPlayer loops background music: it starts in init and onResume, pauses
 * in onPause and is released in onDestroy.
 */
package com.brarenor.witsandroidapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.flurry.android.FlurryAgent;
import com.brarenor.witsandroidapp.CustomApplication;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.modelClasses.FriendModel;
import com.brarenor.witsandroidapp.modelClasses.ResultModel;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.utils.AudioUtils;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.DialogUtils;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.TextUtils;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.web.WitsAPIController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * onClick is the shared listener for the home, rematch and opponent-image views registered in
 * init, and it tells them apart by view id.
 */
public class ResultActivity extends AppCompatActivity implements View.OnClickListener {
    View user2ImageContainer, addFriend;
    MediaPlayer mediaPlayer;
    AlertDialog.Builder alertDialogBuilder;
    /**
     * Read from the "is_bot" extra; when it is 0, a successful friend request also stores the
     * opponent as a local friend.
     */
    int isBot = 0;
    /**
     * Filled from Intent extras in init, read by the click handlers and callbacks, and set to null
     * again in onDestroy.
     */
    String opponentId, contestId, profileImage, type, typeId, requestType, displayName, gamePlayMode, isPremiumUser, userStatus, finalResultForP2, currencyCount, topicName, categoryName, friendStatus, countryName;
    /**
     * Sent with the Flurry events. init puts topic and requestType, and getResult adds currency,
     * so events logged after the server reply carry all three keys.
     */
    Map<String, String> analyticsParams = new HashMap<>();
    /**
     * May be null when neither the in-memory store nor the stored login holds a user; getResult
     * checks for this, but setUIForOffline, onClick and friendAPI dereference it directly.
     */
    UserModel userModel;
    /**
     * Kept as a field because both setUIForOffline and the getResult callback change its text
     * after init returns.
     */
    TextView lblYouEarned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog));
        init();

    }


    private void init() {
        // Sets the premium flags as matching string pairs, either "1"/"paid" or "0"/"free".
        if (GeneralUtils.isPremiumUser(this)) {
            isPremiumUser = "1";
            userStatus = "paid";
        } else {
            isPremiumUser = "0";
            userStatus = "free";
        }

        // Music starts here and again in onResume. The isPlaying check in startBackgroundSound
        // keeps the second call from restarting the track.
        startBackgroundSound();
        user2ImageContainer = findViewById(R.id.user2ImageContainer1);
        addFriend = findViewById(R.id.addFriend);

        TextView tvHome, txtResultStatus, tvUser1Name, tvUsers1Points, tvUser2Name,
                tvUsers2Points, tvCurrencyEarned, tvRematch;
        ImageView iconGem, iconTopic;
        ImageView userImage, user2Image;

        tvHome = findViewById(R.id.tvHome);

        txtResultStatus = findViewById(R.id.txtResultStatus);
        tvUser1Name = findViewById(R.id.user1Name);
        tvUsers1Points = findViewById(R.id.user1Points);

        tvUser2Name = findViewById(R.id.txtName2);
        tvUsers2Points = findViewById(R.id.user2Points);

        lblYouEarned = findViewById(R.id.lblYouEarned);
        tvCurrencyEarned = findViewById(R.id.tvCurrencyEarned);
        tvRematch = findViewById(R.id.tvRematch);

        userImage = findViewById(R.id.userImage);
        user2Image = findViewById(R.id.user2Image);

        iconGem = findViewById(R.id.iconGem);
        iconTopic = findViewById(R.id.iconTopic);


        tvRematch.setOnClickListener(this);
        tvHome.setOnClickListener(this);
        // The opponent image is the add-friend tap target. Calling setEnabled(false) on it later
        // stops its click from reaching onClick.
        user2ImageContainer.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            opponentId = extras.getString("opponent_id");
            contestId = extras.getString("contest_id");
            profileImage = extras.getString("profile_image");
            type = extras.getString("type");
            typeId = extras.getString("type_id");
            requestType = extras.getString("request_type");
            displayName = extras.getString("display_name");
            gamePlayMode = extras.getString("game_play_mode");
            finalResultForP2 = extras.getString("finalResultForP2");
            currencyCount = extras.getString("currency_count");
            isBot = extras.getInt("is_bot");
            topicName = extras.getString("topic_name");
            categoryName = extras.getString("category_name");
            // Defaults to "" so the equals checks further down also work when the sender left
            // these extras out.
            friendStatus = extras.getString("friend_status", "");
            countryName = extras.getString("cur_country_name", "");

            analyticsParams.put("topic", topicName);

            analyticsParams.put("requestType", requestType);
        }


        // Logged after the topic and requestType keys are in the map, so the screen event carries
        // both.
        FlurryAgent.logEvent(getResources().getString(R.string.Result_Screen), analyticsParams);
        // Falls back to the stored login when MainStorageUtil has no user, and keeps it in memory,
        // where the lock dialog reads it. If both are null, the images, name and topic icon keep
        // their placeholders.
        userModel = MainStorageUtil.getInstance(this).getUserModelOrStoredLogin(this);

        ImageLoader imageLoader = ImageLoader.getInstance();
        // The same placeholder drawable shows while loading, for an empty URI and on failure.
        // RGB_565 uses two bytes per pixel instead of four, which halves bitmap memory.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic) // resource or drawable
                .showImageForEmptyUri(R.drawable.pic) // resource or drawable
                .showImageOnFail(R.drawable.pic) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        if (userModel != null) {
            imageLoader.displayImage(userModel.getProfileImage(), userImage, options);
            imageLoader.displayImage(profileImage, user2Image, options);
            tvUser1Name.setText(TextUtils.getFirstName(userModel.getDisplayName()));
            // typeId must be a numeric string; Integer.parseInt throws NumberFormatException on
            // anything else, including null.
            iconTopic.setImageResource(GeneralUtils.getImageNameFromId(Integer.parseInt(typeId)));

        }
        tvUser2Name.setText(displayName);
        MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(ResultActivity.this);
        // Free users who are not registered to a tournament (the stored flag is anything but 1)
        // see a pop-up on this screen.
        if (!GeneralUtils.isPremiumUser(ResultActivity.this)) {
            if (mainStorageUtil.getIsUserRegisteredToTournament() != 1)
                DialogUtils.showPopUpOnResult(this);
        }


        // requestType and gamePlayMode must be present in the extras, because equals is called on
        // them here. "points" shows a star icon, and any other value shows a gem.
        if (requestType.equals("points")) {
            iconGem.setImageResource(R.drawable.star);
        } else {
            iconGem.setImageResource(R.drawable.gem);
        }
        // Server results are used for online matches, or for offline ones where player two's final
        // result arrived. Every other case renders locally and turns the rematch button into "view
        // encounters". onClick repeats this condition, so the two must change together.
        if (gamePlayMode.equals("online") || (gamePlayMode.equals("offline") && finalResultForP2 != null)) {
            getResult(txtResultStatus, tvUsers1Points, tvUsers2Points, tvCurrencyEarned);

        } else {
            tvRematch.setText(getString(R.string.viewEncounters));
            setUIForOffline(txtResultStatus, tvUsers1Points, tvUsers2Points, tvCurrencyEarned);
        }

        // A friend status of "1" hides the add-friend badge and disables the image. In offline
        // mode the non-friend branch leaves both as the layout defines them.
        if (friendStatus.equals("1")) {
            addFriend.setVisibility(View.GONE);
            user2ImageContainer.setEnabled(false);
        } else {
            if (!gamePlayMode.equals("offline")) {
                addFriend.setVisibility(View.VISIBLE);
                user2ImageContainer.setEnabled(true);
            }
        }

        // Opens the video player on top of this screen as soon as setup finishes; the result UI
        // stays beneath it.
        startVideoPlayerActivity();

    }

    private void startVideoPlayerActivity() {
        Intent i = new Intent(ResultActivity.this, JWVideoPlayerActivity.class);
        startActivity(i);
    }



    /**
     * Called from init only when the server branch was not chosen, so in offline mode
     * finalResultForP2 is always null here. The JSON branch runs only for a mode that is neither
     * online nor offline.
     */
    private void setUIForOffline(TextView txtResultStatus, TextView
            tvUsers1Points, TextView tvUsers2Points, TextView
                                         tvCurrencyEarned) {
        if (finalResultForP2 == null) {
            // A fixed deduction is shown, with the user's stored gems as their total and the
            // opponent's figure hidden.
            tvCurrencyEarned.setText("-25");
            txtResultStatus.setText(getString(R.string.offline_result_p1));
            tvUsers2Points.setText(currencyCount);
            // This dereferences userModel without the null check used in init.
            tvUsers1Points.setText(userModel.getGems());
            lblYouEarned.setText(getString(R.string.gemsDeducted));
            tvUsers2Points.setVisibility(View.GONE);
        } else {
            try {
                // Each of the keys earned_gems and opponent_earned_gems updates its view only when
                // present. A parse error is logged and leaves the layout text unchanged.
                JSONObject jsonObject = new JSONObject(finalResultForP2);
                if (jsonObject.has("earned_gems"))
                    tvUsers1Points.setText(jsonObject.getString("earned_gems"));
                if (jsonObject.has("opponent_earned_gems"))
                    tvUsers2Points.setText(jsonObject.getString("opponent_earned_gems"));
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }


    /**
     * Works asynchronously: it returns at once, and the callback later writes into the four views
     * passed in. Nothing updates when the call fails.
     */
    private void getResult(
            final TextView txtResultStatus, final TextView
            tvUsers1Points, final TextView tvUsers2Points, final TextView
                                   tvCurrencyEarned
    ) {
        // Without a user in either storage there is no session to ask with.
        if (userModel == null)
            return;
        // On Android, Retrofit delivers these callbacks on the main thread, which is why they can
        // touch views directly.
        WitsAPIController.getGameResult(userModel.getUserId(), userModel.getSessionId(), contestId, opponentId, new Callback<ResultModel>() {
            @Override
            public void onResponse(Call<ResultModel> call, Response<ResultModel> response) {
                ResultModel resultModel = response.body();
                // A reply without a body (an error status) is treated like a failure.
                if (resultModel == null)
                    return;

                int userScore = resultModel.getUserScore();
                int opponentScore = resultModel.getOpponentScore();
                String status, rType = resultModel.getRequestType();

                analyticsParams.put("currency", rType);

                // Compares the round scores. For example, 5 against 3 is a win that logs Win and
                // plays the win sound once, 3 against 3 is a draw, and 2 against 3 is a loss.
                if (userScore > opponentScore) {
                    FlurryAgent.logEvent(getResources().getString(R.string.Win), analyticsParams);
                    status = ResultActivity.this.getResources().getString(R.string.youWon);
                    AudioUtils.getInstance(ResultActivity.this).startSoundOneTime(ResultActivity.this, R.raw.you_win);
                } else if (userScore < opponentScore) {
                    status = ResultActivity.this.getResources().getString(R.string.youLose);
                    FlurryAgent.logEvent(getResources().getString(R.string.Lose), analyticsParams);
                } else {
                    status = ResultActivity.this.getResources().getString(R.string.draw);
                    FlurryAgent.logEvent(getResources().getString(R.string.Draw), analyticsParams);
                }

                txtResultStatus.setText(status);

                // The choice uses the requestType from the extras, not the rType the server
                // returned, which only goes into analytics.
                if (requestType != null && requestType.equals("points")) {
                    tvUsers1Points.setText(resultModel.getPoints());
                    int points = resultModel.getOpponentPoints();
                    // opponent without points gets a random score for display
                    if (points == 0)
                        points = GeneralUtils.randomInt(300, 500);
                    tvUsers2Points.setText(String.valueOf(points));
                    // The label depends only on the sign of userScore: above 0 reads as earned,
                    // while 0 or less reads as lost.
                    if (resultModel.getUserScore() > 0)
                        lblYouEarned.setText(getString(R.string.pointsEarned));
                    else
                        lblYouEarned.setText(getString(R.string.pointsLost));
                } else {
                    tvUsers1Points.setText(resultModel.getGems());
                    tvUsers2Points.setText(String.valueOf(resultModel.getOpponentGems()));
                    if (resultModel.getUserScore() > 0)
                        lblYouEarned.setText(getString(R.string.gemsEarned));
                    else
                        lblYouEarned.setText(getString(R.string.gemsLost));
                }
                // Both currency totals from the server are written to preferences whichever branch
                // ran, so the points and gems shown elsewhere match this result.
                GeneralUtils.updateCurrencyInPreferences(ResultActivity.this, "gems", String.valueOf(resultModel.getGems()));
                GeneralUtils.updateCurrencyInPreferences(ResultActivity.this, "points", String.valueOf(resultModel.getPoints()));

                // The earned figure is the user's match score, not a difference in currency.
                tvCurrencyEarned.setText(String.valueOf(resultModel.getUserScore()));
            }

            @Override
            public void onFailure(Call<ResultModel> call, Throwable t) {

            }
        });
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so layout inflation for this activity passes through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tvHome:
                // Home reuses the back navigation, which opens tab 0 of MainActivity.
                onBackPressed();
                break;
            case R.id.tvRematch: {
                // Uses the same condition as init. Server-result matches offer a rematch, and
                // other matches open the encounters tab instead.
                if (gamePlayMode.equals("online") || (gamePlayMode.equals("offline") && finalResultForP2 != null)) {

                    // This reads points from the userModel field, which init() filled from either
                    // storage, and needs a numeric string.
                    int points = Integer.parseInt(userModel.getPoints());

                    // Free users below the minimum points must first pass
                    // checkCurrencyAvailability, and stay here when it returns false. Premium
                    // users and users at or above the minimum go straight on. Both branches send
                    // the same rematch extras.
                    if (!GeneralUtils.isPremiumUser(ResultActivity.this) && points < Constants.MINIMUM_REQUIRED_CURRENCY_FOR_FREE_GAME) {
                        if (!GeneralUtils.checkCurrencyAvailability(ResultActivity.this, userModel.getGems(), userModel.getPoints()))
                            return;
                        Intent intent = new Intent(ResultActivity.this, FindOpponentActivity.class);
                        intent.putExtra("type", type);
                        intent.putExtra("type_id", typeId);
                        intent.putExtra("contest_id", contestId);
                        intent.putExtra("request_type", requestType);
                        intent.putExtra("match_type", "rematch");
                        intent.putExtra("category_name", categoryName);
                        intent.putExtra("topic_name", topicName);
                        startActivity(intent);
                        // Finishing means that going back from the opponent search does not return
                        // to this stale result.
                        finish();
                    } else {
                        Intent intent = new Intent(ResultActivity.this, FindOpponentActivity.class);
                        intent.putExtra("type", type);
                        intent.putExtra("type_id", typeId);
                        intent.putExtra("contest_id", contestId);
                        intent.putExtra("request_type", requestType);
                        intent.putExtra("match_type", "rematch");
                        intent.putExtra("category_name", categoryName);
                        intent.putExtra("topic_name", topicName);
                        startActivity(intent);
                        finish();
                    }

                } else {
                    FlurryAgent.logEvent(getResources().getString(R.string.Result_Screen_View_Encounters),
                            analyticsParams);
                    Intent intent = new Intent(ResultActivity.this, MainActivity.class);
                    // Tab index 4 is the encounters tab. REORDER_TO_FRONT brings an existing
                    // MainActivity forward instead of stacking a new one.
                    intent.putExtra("fragment_to_open", 4);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    finish();
                }
                break;
            }
            case R.id.user2ImageContainer1:
                // The confirmation dialog can't be dismissed by an outside touch. Only OK sends
                // the friend request, while Cancel and the cross just close it.
                final Dialog dialog = new Dialog(ResultActivity.this, R.style.CustomThemeDialog_);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_message);
                dialog.setCanceledOnTouchOutside(false);
                TextView title = dialog.findViewById(R.id.tvDialogTitle);
                TextView txt = dialog.findViewById(R.id.tvDialog);
                Button btnDialogOK = dialog.findViewById(R.id.btnDialogOK);
                Button btnDialogCancel = dialog.findViewById(R.id.btnDialogCancel);
                ImageView icon_cross = dialog.findViewById(R.id.iconCancel);
                title.setText(getString(R.string.addFriend));
                txt.setText(getString(R.string.addFriendPermission));
                btnDialogOK.setText(R.string.ok);
                btnDialogCancel.setText(R.string.cancel);
                btnDialogOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlurryAgent.logEvent(getResources().getString(R.string.Result_Screen_Add_Friend));
                        friendAPI(ResultActivity.this, "send_request", opponentId);
                        dialog.dismiss();
                    }
                });
                btnDialogCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                icon_cross.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }

    /**
     * Shows the loading indicator, then sends strRequestType for canBeFriendId. The context
     * argument is used only to read the language for the request.
     */
    public void friendAPI(Context context, final String strRequestType, final String canBeFriendId) {
        GeneralUtils.showLoading(ResultActivity.this);
        WitsAPIController.handleFriendRequest(userModel.getUserId(), userModel.getSessionId(), StorageUtils.getLanguage(context), canBeFriendId,
                strRequestType, new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The loading indicator is dismissed first, so it closes even when the
                        // parsing below throws.
                        GeneralUtils.dismissDialog();

                        try {
                            // An error status leaves body() null. The resulting exception is
                            // caught and logged, and the steps after the catch still run.
                            String resp = response.body().string();
                            JSONObject jsonObject = new JSONObject(resp);
                            int flag = jsonObject.getInt("flag");
                            // A friend is stored locally only when the server flag maps to SUCCESS
                            // and the opponent is not a bot.
                            if (GeneralUtils.returnFlag(flag) == Constants.FLAGS.SUCCESS) {
                                if (isBot == 0) {
                                    MainStorageUtil.getInstance(ResultActivity.this).
                                            addFriend(new FriendModel(canBeFriendId, "", displayName, profileImage, "", "",
                                                    "", "3", countryName, null));
                                }
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // After any server reply, whether successful or not, the add-friend badge
                        // is hidden and further taps are blocked. A network failure leaves both
                        // unchanged, so the user can try again.
                        user2ImageContainer.setEnabled(false);
                        addFriend.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t)

                    {
                        GeneralUtils.dismissDialog();
                    }

                });
    }


    @Override
    public void onBackPressed() {
        // The default back behaviour is never called. If MainActivity is already in the task,
        // CLEAR_TOP removes the activities above it, this one included, and tab 0 opens.
        Intent i = new Intent(ResultActivity.this, MainActivity.class);
        i.putExtra("fragment_to_open", 0);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Publishes this activity as the current one through CustomApplication's static field for
        // code that needs a foreground context.
        CustomApplication.currentActivityContext = this;
        // Resumes the music that onPause paused.
        startBackgroundSound();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseBackgroundSounds();
    }

    public void startBackgroundSound() {

        // No music starts when the stored "cb_music" preference is "false". An unset preference
        // reads as "true", so music plays by default.
        boolean isMusicOff = StorageUtils.getDataFromPreferences("cb_music", "true", this).equals("false");
        if (isMusicOff)
            return;

        try {
            // The player is created only once and reused afterwards, so a resume after a pause
            // continues the same track rather than restarting it.
            if (mediaPlayer == null || !(mediaPlayer.isPlaying())) {
                if (mediaPlayer == null) {
                    mediaPlayer = MediaPlayer.create(getApplicationContext(),
                            R.raw.background);
                }
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();

            mediaPlayer = MediaPlayer.create(getApplicationContext(),
                    R.raw.background);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();

        }
    }

    /**
     * Stops and releases the player. The field keeps the released instance rather than becoming
     * null.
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
     * Pausing keeps the player alive, so startBackgroundSound can resume it without recreating it.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the music player before the string fields are cleared and the view tree's
        // drawables are unbound from the root container.
        stopMusic();
        opponentId = null;
        contestId = null;
        profileImage = null;
        type = null;
        typeId = null;
        requestType = null;
        displayName = null;
        gamePlayMode = null;
        finalResultForP2 = null;
        currencyCount = null;
        topicName = null;
        categoryName = null;
        GeneralUtils.unbindDrawables(findViewById(R.id.container));
        System.gc();
    }

}
