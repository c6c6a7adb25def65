/*
 * Robolectric tests of how the app handles pushed messages and of its ads, run against the game
 * server held by the AppTest base. Each test makes users on that server and then opens the main
 * screen, only logs in, or sets a current activity. It then hands a push payload to deliver and
 * checks the in-app dialogs, badge counters, stored pending encounters, and the notifications
 * posted with the intents a tap would send. notifications() and message() are the shared helpers:
 * the first reads what was posted and the second builds the payload fields every message carries.
 */
package com.brarenor.witsandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarenor.witsandroidapp.activity.EarnFreeGemsActivity;
import com.brarenor.witsandroidapp.activity.FindOpponentActivity;
import com.brarenor.witsandroidapp.activity.JWVideoPlayerActivity;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.activity.SplashActivity;
import com.brarenor.witsandroidapp.fragments.AllSetFragment;
import com.brarenor.witsandroidapp.modelClasses.NotificationModel;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PushAndAdsTest extends AppTest {


    /**
     * Reads every notification posted so far through Robolectric's shadow NotificationManager, so
     * counts add up over the whole test and a second post shows as a second entry.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * The payload every pushed message shares: notificationType picks how the app handles it, and
     * the sender's id and name travel with it; tests add the fields their type needs on top.
     */
    private JsonObject message(int type, String from) {
        JsonObject o = new JsonObject();
        o.addProperty("notificationType", type);
        o.addProperty("message", "A message of type " + type);
        o.addProperty("user_id", from);
        o.addProperty("user_name", "Player 2");
        o.addProperty("profile_image", "");
        return o;
    }

    @Test
    public void aFriendRequestWhileTheAppIsOpenShowsADialogAndTheBadge() throws Exception {
        JsonObject me = newUser("1", "2", "3");
        JsonObject friend = newUser();
        MainActivity main = openMain(me);
        // The friend's request goes through the server, which queues a push for this user; the
        // test takes the first queued one and delivers it itself while the main screen is open.
        callAs(friend, "sendFriendRequest", "friend_id", me.get("user_id").getAsString());
        deliver(server.state.takePushMessages(me.get("user_id").getAsString()).get(0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With a screen open the request shows as an in-app dialog and raises the request badge to
        // 1, and nothing is posted to the notification bar.
        assertEquals("Player 2 sent you a friend request", ((TextView) dialog.findViewById(R.id.tvDialog)).getText().toString());
        assertEquals("1", text(main, R.id.friendRequestCount));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aNewEncounterJoinsThePendingList() throws Exception {
        MainActivity main = openMain(newUser("1", "2", "3"));
        // a topic shown on the all-set tab, left for another tab, gives way to the new list
        click(main, R.id.allSetTabContainer);
        // Opens the first topic on the all-set page, page 4, before going back home, so that page
        // holds something other than the list when the encounter arrives.
        click(((LinearLayout) page(main, 4).getView().findViewById(R.id.singleTopicContainer)).getChildAt(0).findViewById(R.id.topicImageContainer));
        click(main, R.id.homeTabContainer);
        // Type 8 carries an encounter; its valid_till lies after the current_time it also carries,
        // and the topic name goes along with it.
        JsonObject push = message(8, "9");
        push.addProperty("encounter_id", "77");
        push.addProperty("valid_till", "2099-01-01 00:00:00");
        push.addProperty("current_time", "2026-01-01 00:00:00");
        push.addProperty("topic_name", "Rivers");
        deliver(push);
        // The new encounter is stored first in the pending list, the counter shows 1, and page 4
        // is again an AllSetFragment.
        assertEquals("77", MainStorageUtil.getInstance(context).getPendingEncountersList().get(0).getpEncounterId());
        assertEquals("1", text(main, R.id.pendingCounter));
        assertTrue(page(main, 4) instanceof AllSetFragment);
    }

    @Test
    public void withNoScreenOpenAMessageGoesToTheNotificationBarWhilePushIsOn() throws Exception {
        // Logged in but with no activity started, so a delivered message has no screen to show in.
        logIn(newUser(), true);
        deliver(message(1, "9"));
        assertEquals(1, notifications().size());
        // The tap intent is read back from the notification's PendingIntent: it opens
        // SplashActivity on fragment 1 and asks it to show the notification dialog.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("fragment_to_open", -1));
        assertTrue(tap.getBooleanExtra("show_notification_dialog", false));

        // Turns the stored push setting off; the count staying at 1 shows the second message
        // posted nothing new.
        StorageUtils.saveDataInPreferences("cb_push", "false", context);
        deliver(message(1, "9"));
        assertEquals(1, notifications().size());
    }

    @Test
    public void aChallengeDuringAGameGoesToTheNotificationBar() throws Exception {
        logIn(newUser(), true);
        // The activity is built but never set up; it only serves as the app's current activity, so
        // the challenge arrives as though a game were being played.
        CustomApplication.currentActivityContext = Robolectric.buildActivity(com.brarenor.witsandroidapp.activity.GamePlayActivity.class).get();
        JsonObject push = message(0, "9");
        push.addProperty("challenge_id", "5");
        push.addProperty("request_type", "points");
        push.addProperty("type_id", "4");
        deliver(push);
        // a second challenge leaves the first notification's own challenge to it
        Thread.sleep(5);
        // The same payload object is changed in place, so the second delivery differs only in its
        // challenge id and message text.
        push.addProperty("challenge_id", "6");
        push.addProperty("message", "Another");
        deliver(push);
        for (Notification n : notifications()) {
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(FindOpponentActivity.class.getName(), tap.getComponent().getClassName());
            // Each notification is matched to its challenge by its text: "Another" must carry
            // challenge 6 and the other must carry 5, so a mix-up or overwrite of extras fails
            // here.
            assertEquals("Another".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))) ? "6" : "5", tap.getStringExtra("challenge_id"));
            assertEquals("challenge", tap.getStringExtra("match_type"));
        }
        assertEquals(2, notifications().size());
    }

    @Test
    public void openingANotificationHandsItsExtrasToTheMainScreen() throws Exception {
        logIn(newUser("1", "2", "3"), true);
        // Gson turns the type-15 payload into a NotificationModel, which is put on the intent as a
        // serializable extra.
        NotificationModel model = new com.google.gson.Gson().fromJson(message(15, "9"), NotificationModel.class);
        // Built by hand to match a notification tap, with the fragment, dialog flag, model, type
        // and origin that SplashActivity must hand on.
        Intent tap = new Intent(context, SplashActivity.class).putExtra("fragment_to_open", 2).putExtra("show_notification_dialog", true)
                .putExtra("notification_model", model).putExtra("notificationType", 15).putExtra("is_from", "TOURNAMENT");
        SplashActivity splash = start(SplashActivity.class, tap);
        // Runs 2.5 seconds of main-looper time so the splash screen gets to start its next
        // activity before nextIntent reads it.
        shadowOf(Looper.getMainLooper()).idleFor(2500, TimeUnit.MILLISECONDS);
        Intent main = nextIntent(splash);
        assertEquals(2, main.getIntExtra("fragment_to_open", -1));
        assertEquals(15, main.getIntExtra("notificationType", -1));
        assertNotNull(main.getSerializableExtra("notification_model"));
        assertEquals("TOURNAMENT", main.getStringExtra("is_from"));
    }

    @Test
    public void theMainScreenRegistersThePushToken() throws Exception {
        JsonObject me = newUser("1", "2", "3");
        openMain(me);
        // Polls until the server's record for this user holds a push token, which opening the main
        // screen must send.
        waitFor(() -> server.state.users.get(me.get("user_id").getAsString()).pushToken != null);
    }

    @Test
    public void theAdsShowAndTheInterstitialClosesItsScreen() throws Exception {
        MainActivity main = openMain(newUser("1", "2", "3"));
        openCapitals(main);
        // The free-gems button on the home page, page 0, must open EarnFreeGemsActivity.
        click(page(main, 0).getView(), R.id.btnGetFreeGems);
        next(main, EarnFreeGemsActivity.class);
        // The reward screen's ad view must read "Ad" once started.
        assertEquals("Ad", text(start(com.brarenor.witsandroidapp.activity.TournamentRewardActivity.class), R.id.adManagerAdView));

        // Starting the video screen shows an interstitial as a dialog; dismissing it and letting
        // the looper run must finish the screen.
        JWVideoPlayerActivity video = start(JWVideoPlayerActivity.class);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isFinishing());
        // A fresh instance is closed through its cancel button instead, which must also finish it.
        JWVideoPlayerActivity another = start(JWVideoPlayerActivity.class);
        click(another, R.id.cancelButton);
        assertTrue(another.isFinishing());
    }
}
