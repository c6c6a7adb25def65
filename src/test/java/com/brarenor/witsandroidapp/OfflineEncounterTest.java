/*
 * Exercises offline encounters, where player 1 plays a topic alone and an absent player 2 plays
 * the same questions later. The tests use the in-process game server state as server.state, and
 * the main looper's clock is advanced by hand for timed steps. The helpers build the pieces:
 * encounter writes a finished player-1 game straight into that state, premium gives a user premium
 * status and gems, offlineGame starts a search that falls back to offline play, and playAll
 * answers every question. The tests then check both sides. Player 1 sees the success dialog,
 * spends gems and creates an encounter. Player 2 sees pending tiles that can be accepted, declined
 * or refreshed, and failures must leave those tiles usable.
 */
package com.brarenor.witsandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brarenor.witsandroidapp.activity.FindOpponentActivity;
import com.brarenor.witsandroidapp.activity.GamePlayActivity;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.activity.ResultActivity;
import com.brarenor.witsandroidapp.modelClasses.NotificationModel;
import com.brarenor.witsandroidapp.modelClasses.OfflineEncounter;
import com.brarenor.witsandroidapp.modelClasses.OptionsModel;
import com.brarenor.witsandroidapp.modelClasses.QuestionOptionsModel;
import com.brarenor.witsandroidapp.modelClasses.response.MatchResponse;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import gameserver.GameState;

public class OfflineEncounterTest extends AppTest {

    private void idleFor(long millis) {
        // Runs everything posted to the paused main looper within the given span of fake time.
        // Timed UI steps finish without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Plays every question of an offline game, always the right option. */
    private void playAll(GamePlayActivity game) {
        // The questions and options come from the MatchResponse carried in the game's intent. The
        // test therefore knows which option is correct without reading the screen.
        MatchResponse match = (MatchResponse) game.getIntent().getSerializableExtra("findPlayerOpponent");
        int[] containers = {R.id.option1Container, R.id.option2Container, R.id.option3Container, R.id.option4Container};
        for (QuestionOptionsModel q : match.getQuestionOptionsList()) {
            // The clock is moved 2 s before a question is answered and 2.5 s after it. Only the
            // option with isCorrect equal to 1 is clicked, and exactly one click is made per
            // question.
            idleFor(2000);
            for (int i = 0; i < 4; i++) {
                OptionsModel o = q.getOptionsModelList().get(i);
                if (o.getIsCorrect() == 1) click(game, containers[i]);
            }
            idleFor(2500);
        }
    }

    /** An encounter that player 1 played on a topic, waiting for player 2 (answers all wrong). */
    private GameState.Encounter encounter(JsonObject p1, JsonObject p2, String topic) {
        String p1Id = p1.get("user_id").getAsString();
        // The contest is charged in gems and registered as player 1's offline contest.
        // saveOfflineGameResult then accepts the body as that contest's result.
        GameState.Contest c = server.state.newContest(p1Id, p2.get("user_id").getAsString(), topic, "gems");
        server.state.offlineContests.put(p1Id, c);
        JsonObject body = new JsonObject();
        body.addProperty("user_id", p1Id);
        body.addProperty("session_id", p1.get("session_id").getAsString());
        body.addProperty("opponent_id", p2.get("user_id").getAsString());
        JsonArray answers = new JsonArray();
        for (JsonElement q : c.questions) {
            JsonObject a = new JsonObject();
            a.addProperty("question_id", q.getAsJsonObject().get("question_id").getAsString());
            // Every answer uses option -1 with is_ans_correct "2" and 10 seconds. Player 1
            // therefore scores nothing, and any right answer from player 2 wins.
            a.addProperty("q_option_id", "-1");
            a.addProperty("is_ans_correct", "2");
            a.addProperty("ans_in_sec", "10");
            answers.add(a);
        }
        body.add("answers_array", answers);
        String id = server.state.saveOfflineGameResult(body).get("p_encounter_id").getAsString();
        // Player 2's queued pushes are drained. A later test sees only the messages its own
        // actions produce.
        server.state.takePushMessages(p2.get("user_id").getAsString());
        return server.state.encounters.get(id);
    }

    private JsonObject premium(JsonObject user, int gems) {
        GameState.User u = server.state.users.get(user.get("user_id").getAsString());
        u.premium = true;
        u.gems = gems;
        // The flags are set on the server record, then fetched back as user_data from
        // getHomeContent. The caller can then open the app with the premium state and the new gem
        // count.
        return callAs(user, "getHomeContent").getAsJsonObject("user_data");
    }

    private LinearLayout row(MainActivity main, int id) throws Exception {
        // Clicking the All Set tab makes sure page 4 exists before the container is looked up in
        // its view.
        click(main, R.id.allSetTabContainer);
        return page(main, 4).getView().findViewById(id);
    }

    /** Player 1's offline game of Rivers, against an absent player made before. */
    private GamePlayActivity offlineGame() throws Exception {
        // Player 1 is premium with 100 gems. The only other user is the absent one created before,
        // so the search ends in offline mode, which the assertion below confirms.
        openMain(premium(newUser("1", "2", "3"), 100));
        Intent intent = new Intent(context, FindOpponentActivity.class).putExtra("type", "2").putExtra("type_id", "5")
                .putExtra("topic_name", "Rivers").putExtra("category_name", "Geography").putExtra("request_type", "gems")
                .putExtra("match_type", "findPlayerOpponent");
        final FindOpponentActivity search = start(FindOpponentActivity.class, intent);
        // The search starts the game asynchronously, so the test polls until the next activity has
        // been started.
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        GamePlayActivity game = next(search, GamePlayActivity.class);
        assertEquals("offline", game.getIntent().getStringExtra("game_play_mode"));
        return game;
    }

    @Test
    public void player1PlaysAnAbsentPlayerAndWaitsForThem() throws Exception {
        // played in the afternoon, on this machine's clock set to a zone where it is 15:00 now
        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks a whole-hour offset that makes the local time 15:00. For example, UTC hour 10
        // gives (15 − 10 + 36) % 24 − 12 = 5, which is UTC+5. UTC hour 20 gives 31 % 24 − 12 = −5.
        // The +36 keeps the sum positive, and the result stays within −12 to +11.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((15 - utcHour + 36) % 24 - 12)));
        try {
            player1PlaysAndWaits();
        } finally {
            // The default zone is shared by the whole JVM, so it is restored even when the test
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    private void player1PlaysAndWaits() throws Exception {
        JsonObject absent = newUser("5");
        GamePlayActivity game = offlineGame();
        playAll(game);
        // The success dialog appears after the result is saved. Waiting for its button avoids
        // reading a dialog that is still opening.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(R.id.btnDialog) != null);
        assertEquals(string(R.string.offline_match_success_p1), text(latestDialog().findViewById(android.R.id.content), R.id.txtDialog));
        assertEquals(1, MainStorageUtil.getInstance(context).getMyEncountersList().size());
        // The game costs 25 of player 1's 100 gems, leaving "75".
        assertEquals("75", MainStorageUtil.getInstance(context).getUserModel().getGems());
        JsonObject push = server.state.takePushMessages(absent.get("user_id").getAsString()).get(0);
        assertEquals(8, push.get("notificationType").getAsInt());
        // Characters 11 to 13 of the stored encounterTime must equal the device's local hour. The
        // encounter time is therefore recorded in the device's zone and not in UTC.
        assertEquals(new SimpleDateFormat("HH").format(new Date()), server.state.encounters.values().iterator().next().encounterTime.substring(11, 13));
        click(latestDialog().findViewById(R.id.btnDialog));
        ResultActivity result = next(game, ResultActivity.class);
        assertEquals(string(R.string.offline_result_p1), text(result, R.id.txtResultStatus));
        assertEquals(string(R.string.viewEncounters), text(result, R.id.tvRematch));
        // The first intent that ResultActivity starts is discarded, so the next one read is the
        // one that the rematch button starts.
        nextIntent(result);
        click(result, R.id.tvRematch);
        assertEquals(4, nextIntent(result).getIntExtra("fragment_to_open", -1));
    }

    @Test
    public void aResultThatCannotBeSavedSaysSo() throws Exception {
        newUser("5");
        GamePlayActivity game = offlineGame();
        // Errors are switched on after the game started, so only saving the result fails.
        answerErrors();
        playAll(game);
        waitForAlert(string(R.string.general_error));
    }

    @Test
    public void aChallengeTakenUpDuringAnOfflineGameOpensOneSearch() throws Exception {
        newUser("5");
        GamePlayActivity game = offlineGame();
        JsonObject challenge = new JsonObject();
        challenge.addProperty("message", "Player 9 challenges you");
        challenge.addProperty("user_id", "9");
        challenge.addProperty("user_name", "Player 9");
        challenge.addProperty("challenge_id", "5");
        challenge.addProperty("type", "2");
        challenge.addProperty("type_id", "4");
        challenge.addProperty("topic_name", "Capitals");
        // The broadcast is sent synchronously, so the challenge dialog already exists when the
        // next line clicks its Play Now button.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("ACTION_DIALOG_GAME_PLAY")
                .putExtra("notification_model", new Gson().fromJson(challenge, NotificationModel.class)));
        click(game, R.id.btnPlayNow);
        assertEquals("5", nextIntent(game).getStringExtra("challenge_id"));
        // Exactly one search is started for the challenge, and no second intent follows it.
        assertEquals(null, nextIntent(game));
    }

    @Test
    public void player2AcceptsPlaysAndGetsTheResult() throws Exception {
        JsonObject p1 = premium(newUser("5"), 100);
        JsonObject p2 = newUser("1", "2", "3");
        GameState.Encounter e = encounter(p1, p2, "5");
        MainActivity main = openMain(p2);
        LinearLayout pending = row(main, R.id.pendingEncountersContainer);
        assertEquals(1, pending.getChildCount());
        // Tapping the tile opens a confirmation dialog, and OK accepts the encounter and starts
        // the game.
        click(pending.getChildAt(0), R.id.userImageContainer);
        click(latestDialog().findViewById(R.id.btnDialogOK));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        GamePlayActivity game = next(main, GamePlayActivity.class);
        playAll(game);
        // The server marks the encounter done before the result screen is opened, so the test
        // waits for both in turn.
        waitFor(() -> "done".equals(e.status));
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        final ResultActivity result = next(game, ResultActivity.class);
        waitFor(() -> text(result, R.id.txtResultStatus).length() > 0);
        // Player 1 answered everything wrongly and player 2 everything correctly, so player 2
        // wins. The pending list is then empty, and player 1 gets a push with notificationType 10.
        assertEquals(string(R.string.youWon), text(result, R.id.txtResultStatus));
        assertEquals(0, MainStorageUtil.getInstance(context).getPendingEncountersList().size());
        assertEquals(10, server.state.takePushMessages(p1.get("user_id").getAsString()).get(0).get("notificationType").getAsInt());
    }

    @Test
    public void player2RejectsAnEncounter() throws Exception {
        JsonObject p1 = premium(newUser("5"), 100);
        JsonObject p2 = newUser("1", "2", "3");
        GameState.Encounter e = encounter(p1, p2, "5");
        MainActivity main = openMain(p2);
        View allSet = page(main, 4).getView();
        final LinearLayout pending = row(main, R.id.pendingEncountersContainer);
        click(pending.getChildAt(0), R.id.userImageContainer);
        click(latestDialog().findViewById(R.id.btnDialogCancel));
        // A declined tile is hidden with GONE, not removed, so child indexes stay stable. The
        // pending counter is hidden too, and player 1's server gem balance is still 100.
        waitFor(() -> pending.getChildAt(0).getVisibility() == View.GONE);
        assertEquals("declined", e.status);
        assertEquals(View.GONE, allSet.findViewById(R.id.pendingCounter).getVisibility());
        assertEquals(100, server.state.users.get(p1.get("user_id").getAsString()).gems);
    }

    @Test
    public void aSecondTileStillActsOnItsOwnEncounterAfterTheFirstIsRejected() throws Exception {
        JsonObject p2 = newUser("1", "2", "3");
        GameState.Encounter first = encounter(premium(newUser("5"), 100), p2, "5");
        // Two different absent players each leave one encounter. Because a rejected tile only
        // becomes GONE, the second tile's index still refers to its own encounter.
        GameState.Encounter second = encounter(premium(newUser("5"), 100), p2, "5");
        MainActivity main = openMain(p2);
        final LinearLayout pending = row(main, R.id.pendingEncountersContainer);
        for (int tile = 0; tile < 2; tile++) {
            click(pending.getChildAt(tile), R.id.userImageContainer);
            click(latestDialog().findViewById(R.id.btnDialogCancel));
            final View view = pending.getChildAt(tile);
            waitFor(() -> view.getVisibility() == View.GONE);
        }
        assertEquals("declined", first.status);
        assertEquals("declined", second.status);
    }

    @Test
    public void aFailedAcceptOrBadlyDatedEncountersLeaveTheTabWorking() throws Exception {
        JsonObject p2 = newUser("1", "2", "3");
        encounter(premium(newUser("5"), 100), p2, "5");
        MainActivity main = openMain(p2);
        final LinearLayout pending = row(main, R.id.pendingEncountersContainer);
        answerErrors();
        click(pending.getChildAt(0), R.id.userImageContainer);
        click(latestDialog().findViewById(R.id.btnDialogOK));
        waitForAlert(string(R.string.general_error));
        // encounters whose dates can't be read show no tiles
        OfflineEncounter unreadable = new OfflineEncounter("8", "9", "Player 9", "", "soon", "soon", "now", "Rivers", "now");
        MainStorageUtil.getInstance(context).setPendingEncountersList(new ArrayList<>(Arrays.asList(unreadable)));
        MainStorageUtil.getInstance(context).setMyEncountersList(new ArrayList<>(Arrays.asList(unreadable)));
        // Leaving the tab and returning rebuilds the All Set page from the stored lists. Both
        // containers must then be empty and must not throw.
        click(main, R.id.homeTabContainer);
        click(main, R.id.allSetTabContainer);
        assertEquals(0, pending.getChildCount());
        assertEquals(0, ((LinearLayout) page(main, 4).getView().findViewById(R.id.myEncountersContainer)).getChildCount());
    }

    @Test
    public void aRefusedAcceptRemovesTheTileAfterItsError() throws Exception {
        JsonObject p1 = premium(newUser("5"), 100);
        JsonObject p2 = newUser("1", "2", "3");
        GameState.Encounter e = encounter(p1, p2, "5");
        MainActivity main = openMain(p2);
        final LinearLayout pending = row(main, R.id.pendingEncountersContainer);
        // The status is changed on the server after the tiles have loaded, so the accept is
        // refused. Dismissing its error hides the tile and starts no activity.
        e.status = "declined";
        click(pending.getChildAt(0), R.id.userImageContainer);
        click(latestDialog().findViewById(R.id.btnDialogOK));
        waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.btnDialog) != null);
        click(latestDialog().findViewById(R.id.btnDialog));
        assertEquals(View.GONE, pending.getChildAt(0).getVisibility());
        assertEquals(null, nextIntent(main));
    }

    @Test
    public void myEncountersCountDownAndExpiredOnesAreLeftOut() throws Exception {
        JsonObject p1 = premium(newUser("1", "2", "3"), 100);
        JsonObject waiting = newUser("5");
        encounter(p1, waiting, "5");
        GameState.Encounter expired = encounter(p1, newUser("5"), "5");
        // The second encounter's validity ends one minute ago, so only the first one is listed
        // under My encounters.
        expired.validTill = GameState.time(System.currentTimeMillis() - 60000);
        MainActivity main = openMain(p1);
        LinearLayout mine = row(main, R.id.myEncountersContainer);
        assertEquals(1, mine.getChildCount());
        assertEquals("Player 2", text(mine.getChildAt(0), R.id.tvUserName));
        click(mine.getChildAt(0), R.id.userImageContainer);
        idleFor(1000);
        AlertDialog countdown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(countdown).getMessage().toString().startsWith("Waiting for your opponent to play Rivers."));
        // After the 1 s advance, the remaining time reads 47:59:xx, which implies a 48-hour window
        // counted from creation.
        assertTrue(shadowOf(countdown).getMessage().toString().contains(string(R.string.timeRemaining) + " 47:59:"));
    }

    @Test
    public void pullingToRefreshLoadsNewEncountersAndOpeningTheTabMarksThemSeen() throws Exception {
        JsonObject p2 = newUser("1", "2", "3");
        MainActivity main = openMain(p2);
        // The encounter is created after the main screen loaded, so the server counts one unseen
        // encounter but the client's list is still empty.
        encounter(premium(newUser("5"), 100), p2, "5");
        GameState.User stored = server.state.users.get(p2.get("user_id").getAsString());
        assertEquals(1, stored.encounterCount);
        final LinearLayout pending = row(main, R.id.pendingEncountersContainer);
        // Opening the tab resets the server's unseen count to 0. The new tile appears only after a
        // refresh.
        waitFor(() -> stored.encounterCount == 0);
        assertEquals(0, pending.getChildCount());
        SwipeRefreshLayout refresh = page(main, 4).getView().findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout keeps its listener in the private field mListener. It is read by
        // reflection so that onRefresh can be called directly, without simulating a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> pending.getChildCount() == 1);
    }
}
