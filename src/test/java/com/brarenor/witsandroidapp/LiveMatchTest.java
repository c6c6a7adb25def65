/*
 * Plays live matches through FindOpponentActivity, GamePlayActivity and ResultActivity. The
 * opponent is either the server's bot or a RawPlayer, another user talking to the server directly.
 * The main looper's clock moves only when a test calls idleFor, so every question delay, answer
 * timeout and countdown runs on that explicit time. Answers are chosen from the match payload the
 * search hands to the game in its intent. Results are checked on screen, through the raw player's
 * messages, and in the server's state.
 */
package com.brarenor.witsandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.brarenor.witsandroidapp.activity.FindOpponentActivity;
import com.brarenor.witsandroidapp.activity.GamePlayActivity;
import com.brarenor.witsandroidapp.activity.JWVideoPlayerActivity;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.activity.ResultActivity;
import com.brarenor.witsandroidapp.fragments.SendChallengeRequestFragment;
import com.brarenor.witsandroidapp.fragments.TopicDetailFragment;
import com.brarenor.witsandroidapp.modelClasses.OptionsModel;
import com.brarenor.witsandroidapp.modelClasses.QuestionOptionsModel;
import com.brarenor.witsandroidapp.modelClasses.response.MatchResponse;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import gameserver.GameState;

public class LiveMatchTest extends AppTest {

    private void idleFor(long millis) {
        // Advances the looper's clock and runs every post that falls due in that span. Without
        // this, the game's timers never fire.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private Intent search(String matchType, String requestType) {
        // The topic extras are fixed. Only the match type and the request type vary between tests.
        return new Intent(context, FindOpponentActivity.class).putExtra("type", "2").putExtra("type_id", "4")
                .putExtra("topic_name", "Capitals").putExtra("category_name", "Geography")
                .putExtra("request_type", requestType).putExtra("match_type", matchType);
    }

    /** Waits for the search to find its opponent, then for the game to start. */
    private GamePlayActivity gameFrom(final FindOpponentActivity search) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends when the search animation is hidden or a next activity is already
                // queued. The two seconds that follow let the game's delayed start run.
                return search.findViewById(R.id.aviAnimation).getVisibility() == View.GONE
                        || shadowOf(search).peekNextStartedActivity() != null;
            }
        });
        idleFor(2000);
        return next(search, GamePlayActivity.class);
    }

    private MatchResponse match(GamePlayActivity game) {
        // The game receives the match as a serializable extra under the "findPlayerOpponent" key.
        return (MatchResponse) game.getIntent().getSerializableExtra("findPlayerOpponent");
    }

    /** Once the question is on screen, taps its right option or a wrong one. */
    private void answer(GamePlayActivity game, int question, boolean right) {
        idleFor(2000);
        QuestionOptionsModel q = match(game).getQuestionOptionsList().get(question);
        int[] containers = {R.id.option1Container, R.id.option2Container, R.id.option3Container, R.id.option4Container};
        for (int i = 0; i < 4; i++) {
            OptionsModel o = q.getOptionsModelList().get(i);
            // Clicks the first option whose correctness equals `right`. If a question has no
            // option of that kind, nothing is clicked.
            if ((o.getIsCorrect() == 1) == right) {
                click(game, containers[i]);
                return;
            }
        }
    }

    /** Waits for the server's scoring of the answer just given. */
    private void waitForReply(final GamePlayActivity game) throws Exception {
        // isResponseReceived is private, so it is read by reflection on each poll.
        final Field received = GamePlayActivity.class.getDeclaredField("isResponseReceived");
        received.setAccessible(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return received.getBoolean(game);
            }
        });
    }

    private ResultActivity resultOf(GamePlayActivity game) throws Exception {
        final ResultActivity result = next(game, ResultActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The status text is empty until the result has loaded.
                return text(result, R.id.txtResultStatus).length() > 0;
            }
        });
        return result;
    }

    /** The user's record as the server has it now, e.g. after the test changed it there. */
    private JsonObject refreshed(JsonObject user) {
        // Fetched from the server's home content, so values the test set in GameState show up in
        // the login.
        return callAs(user, "getHomeContent").getAsJsonObject("user_data");
    }

    /** A game of the app's user against a raw player, who searched the topic first. */
    private GamePlayActivity humanGame(RawPlayer other, String requestType) throws Exception {
        // The raw player's search is sent before the app's, so the app is matched with it; the
        // assertions below check getIsBot() is 0.
        other.emit("findPlayerOpponent", "type", "2", "type_id", "4", "request_type", requestType, "is_cancel", "false");
        return gameFrom(start(FindOpponentActivity.class, search("findPlayerOpponent", requestType)));
    }

    @Test
    public void aRandomOpponentIsFoundPlayedAndTheResultShown() throws Exception {
        MainActivity main = openMain(newUser("1", "2", "3"));
        openCapitals(main);
        click(page(main, 0).getView(), R.id.playContainer);
        GamePlayActivity game = gameFrom(next(main, FindOpponentActivity.class));
        // No raw player is searching, so the server pairs the app with its bot.
        assertEquals(1, match(game).getIsBot());
        for (int q = 0; q < 3; q++) {
            answer(game, q, true);
            waitForReply(game);
            idleFor(2000);
        }
        // Three right answers leave 40 on screen.
        assertEquals("40", text(game, R.id.txtUser1Points));
        ResultActivity result = resultOf(game);
        // The result screen starts a video activity first, and it has to be consumed.
        next(result, JWVideoPlayerActivity.class);
        assertEquals(string(R.string.youWon), text(result, R.id.txtResultStatus));
        assertEquals("15", text(result, R.id.tvCurrencyEarned));
        assertEquals("265", MainStorageUtil.getInstance(context).getUserModel().getPoints());
        click(result, R.id.tvHome);
        next(result, MainActivity.class);
    }

    @Test
    public void rightWrongAndMissedAnswersAreScoredAgainstTheOpponent() throws Exception {
        logIn(newUser("1"), true);
        RawPlayer other = new RawPlayer(server, newUser("2"));
        GamePlayActivity game = humanGame(other, "points");
        JSONObject match = other.await("findPlayerOpponent");
        assertEquals(0, match(game).getIsBot());

        answer(game, 0, true);
        // The opponent's first answer earns it -5, which takes its score on screen to 20 while the
        // app's right answer takes the app to 30.
        other.answer(match, 0, "0", 3);
        waitForReply(game);
        assertEquals("30", text(game, R.id.txtUser1Points));
        assertEquals("20", text(game, R.id.txtUser2Points));
        JSONObject reply = other.await("individualQuestionResult").getJSONObject(other.id);
        assertEquals(-5, reply.getJSONObject(other.id).getInt("earned_points"));
        idleFor(2000);

        answer(game, 1, false);
        other.answer(match, 1, "1", 5);
        waitForReply(game);
        // The app's wrong answer takes 5 off: 30 becomes 25.
        assertEquals("25", text(game, R.id.txtUser1Points));
        idleFor(2000);

        idleFor(2000);
        other.answer(match, 2, "1", 2);
        // The app never answers the third question. The extra 11 seconds let its timer run out, so
        // the miss is scored and takes the app from 25 to 20, while the opponent reaches 30.
        idleFor(11000);
        waitForReply(game);
        assertEquals("20", text(game, R.id.txtUser1Points));
        assertEquals("30", text(game, R.id.txtUser2Points));
        idleFor(2000);
        ResultActivity result = resultOf(game);
        assertEquals(string(R.string.youLose), text(result, R.id.txtResultStatus));
        assertEquals("245", text(result, R.id.user1Points));
        other.close();
    }

    @Test
    public void twoWrongAnswerSetsEndInADraw() throws Exception {
        logIn(newUser("1"), true);
        RawPlayer other = new RawPlayer(server, newUser("2"));
        GamePlayActivity game = humanGame(other, "points");
        JSONObject match = other.await("findPlayerOpponent");
        for (int q = 0; q < 3; q++) {
            answer(game, q, false);
            // Both sides answer in the same way all three times and score the same, so the result
            // is a draw.
            other.answer(match, q, "0", 3);
            waitForReply(game);
            idleFor(2000);
        }
        assertEquals(string(R.string.draw), text(resultOf(game), R.id.txtResultStatus));
        other.close();
    }

    @Test
    public void aGemsGameEndsWhenTheGemsFallBelowTen() throws Exception {
        JsonObject user = newUser("1");
        GameState.User stored = server.state.users.get(user.get("user_id").getAsString());
        stored.premium = true;
        stored.gems = 12;
        // Logs in with the refreshed record, so the app sees the premium flag and 12 gems.
        logIn(refreshed(user), true);
        RawPlayer other = new RawPlayer(server, newUser("2"));
        // The opponent gets enough gems to play a gems game.
        server.state.users.get(other.id).gems = 50;
        GamePlayActivity game = humanGame(other, "gems");
        JSONObject match = other.await("findPlayerOpponent");
        answer(game, 0, false);
        other.answer(match, 0, "1", 2);
        // 12 - 5 leaves 7 gems, under the 10 a gems game needs: the app gives the game up, and
        // surrendering costs 5 more
        final GameState.User me = server.state.users.get(user.get("user_id").getAsString());
        // Reads the server's User object directly. It is the same object the server updates.
        waitFor(() -> me.gems == 2);
        other.await("notifyOnSurrender");
        idleFor(2000);
        next(game, ResultActivity.class);
        other.close();
    }

    @Test
    public void aChallengedFriendAcceptsAndBothPlay() throws Exception {
        JsonObject me = newUser("1", "2", "3");
        JsonObject friend = newUser("4");
        befriend(me, friend);
        MainActivity main = openMain(me);
        RawPlayer other = new RawPlayer(server, friend);
        openCapitals(main);
        LinearLayout friends = page(main, 0).getView().findViewById(R.id.friendsContainer);
        click(friends.getChildAt(0).findViewById(R.id.userImageContainer));
        assertTrue(page(main, 0) instanceof SendChallengeRequestFragment);
        click(page(main, 0).getView(), R.id.btnSendChallenge);
        FindOpponentActivity search = next(main, FindOpponentActivity.class);
        // The default message is built from the sender's name, a fixed string and the topic name.
        assertEquals("Player 1 " + string(R.string.challengeMsgDefault) + " Capitals", search.getIntent().getStringExtra("custom_message"));
        JsonObject push = pushTo(other.id);
        // A challenge push carries notificationType 0. The rematch test expects 5.
        assertEquals(0, push.get("notificationType").getAsInt());
        other.emit("acceptChallenge", "challenge_id", push.get("challenge_id").getAsString(), "challenge_type", "points");
        JSONObject accepted = other.await("acceptChallenge").getJSONObject(other.id);
        assertEquals(1, accepted.getInt("flag"));
        GamePlayActivity game = gameFrom(search);
        // Accepting the challenge links both sides to the same contest.
        assertEquals(accepted.getString("contestId"), String.valueOf(match(game).getContestId()));
        other.close();
    }


    @Test
    public void aChallengeFromANotificationIsAcceptedAndPlayed() throws Exception {
        JsonObject me = newUser("1", "2", "3");
        MainActivity main = openMain(me);
        RawPlayer other = new RawPlayer(server, newUser("4"));
        other.emit("sendChallenge", "friend_id", me.get("user_id").getAsString(), "type", "2", "type_id", "4",
                "challenge_type", "points", "custom_message", "Play me");
        // Hands the server's push to the app as if it had arrived on the device.
        deliver(pushTo(me.get("user_id").getAsString()));
        Dialog dialog = latestDialog();
        assertEquals("Play me", ((android.widget.TextView) dialog.findViewById(R.id.tvDialog)).getText().toString());
        click(dialog.findViewById(R.id.btnDialogOK));
        FindOpponentActivity search = next(main, FindOpponentActivity.class);
        assertTrue(search.getIntent().getBooleanExtra("is_from_notification", false));
        GamePlayActivity game = gameFrom(search);
        assertEquals(String.valueOf(match(game).getContestId()), other.await("findPlayerOpponent").getString("contestId"));
        other.close();
    }

    private Intent resultIntent(GameState.Contest c, String opponent) {
        // Carries every extra the result screen is started with. is_bot is 0 and friend_status is
        // "0".
        return new Intent(context, ResultActivity.class).putExtra("opponent_id", opponent).putExtra("contest_id", c.id)
                .putExtra("type", "2").putExtra("type_id", "4").putExtra("request_type", "points").putExtra("display_name", "Player 2")
                .putExtra("game_play_mode", "online").putExtra("topic_name", "Capitals").putExtra("category_name", "Geography")
                .putExtra("is_bot", 0).putExtra("friend_status", "0");
    }

    @Test
    public void aRematchIsAskedFromTheResultAndPlayed() throws Exception {
        JsonObject me = newUser("1");
        logIn(me, true);
        RawPlayer other = new RawPlayer(server, newUser("2"));
        GameState.Contest c = server.state.newContest(me.get("user_id").getAsString(), other.id, "4", "points");
        ResultActivity result = start(ResultActivity.class, resultIntent(c, other.id));
        next(result, JWVideoPlayerActivity.class);
        click(result, R.id.tvRematch);
        FindOpponentActivity search = next(result, FindOpponentActivity.class);
        assertEquals("rematch", search.getIntent().getStringExtra("match_type"));
        JsonObject push = pushTo(other.id);
        // A rematch is pushed to the opponent as notificationType 5, where a challenge uses 0.
        assertEquals(5, push.get("notificationType").getAsInt());
        other.emit("acceptChallenge", "challenge_id", push.get("challenge_id").getAsString(), "challenge_type", "points");
        gameFrom(search);
        other.close();
    }

    /** A free user's result from the stored login alone, after a game against a bot, with the points locked at a time. */
    private ResultActivity lockedResult(long lockedAt) throws Exception {
        JsonObject me = newUser("1");
        GameState.User stored = server.state.users.get(me.get("user_id").getAsString());
        stored.points = 20;
        // pointsLockedAt sets when the points were locked. Callers choose it relative to the
        // unlock time they expect.
        stored.pointsLockedAt = lockedAt;
        logIn(refreshed(me), true);
        // "bot-x" is not a created user, so the contest is played against an id the server has no
        // account for.
        GameState.Contest c = server.state.newContest(stored.id, "bot-x", "4", "points");
        final ResultActivity result = start(ResultActivity.class, resultIntent(c, "bot-x"));
        // Consumes the video start, so that later checks see only what the rematch tap starts.
        nextIntent(result);
        click(result, R.id.tvRematch);
        waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.timeRemaining) != null);
        return result;
    }

    @Test
    public void aFreeUserUnderTwentyFivePointsIsStoppedBeforeARematch() throws Exception {
        // the points unlock tomorrow at 12:30, which a 12-hour clock would read as 00:30
        Calendar unlock = Calendar.getInstance();
        unlock.add(Calendar.DATE, 1);
        unlock.set(Calendar.HOUR_OF_DAY, 12);
        unlock.set(Calendar.MINUTE, 30);
        unlock.set(Calendar.SECOND, 0);
        // The lock is set 48 hours before the chosen unlock. For example, at 15:10 today the
        // unlock is 21 h 20 min away, toHours gives 21, and the dialog's first two characters must
        // read 20, 21 or 22.
        ResultActivity result = lockedResult(unlock.getTimeInMillis() - TimeUnit.HOURS.toMillis(48));
        // A locked free user starts no search; the dialog is shown instead.
        assertEquals(null, nextIntent(result));
        String left = ((android.widget.TextView) latestDialog().findViewById(R.id.timeRemaining)).getText().toString();
        long hours = TimeUnit.MILLISECONDS.toHours(unlock.getTimeInMillis() - System.currentTimeMillis());
        assertTrue(left, Math.abs(Long.parseLong(left.substring(0, 2)) - hours) <= 1);
        // when the unlock time can't be asked for, the user is told
        server.stop();
        click(result, R.id.tvRematch);
        waitForAlert(string(R.string.general_error));
    }

    @Test
    public void closingTheLockDialogStopsItsCountdown() throws Exception {
        // the points are due back, the dialog counts down the last seconds, and is closed
        lockedResult(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(48) - 3500);
        // Closing the dialog before its countdown ends.
        click(latestDialog().findViewById(R.id.cancelBtn));
        idleFor(5000);
        settle();
        // After 5 more seconds of looper time the server still holds 20 points, so nothing from
        // the closed dialog's countdown reached it.
        assertEquals(20, server.state.users.get("1").points);
    }

    /** A match as the server sends it, for a contest, with or without the word to start. */
    private String matchFor(GameState.Contest c, String opponent, int start) {
        JsonObject o = new JsonObject();
        o.addProperty("flag", 1);
        o.addProperty("message", "");
        o.addProperty("oId", opponent);
        o.addProperty("displayName", "Player 2");
        o.addProperty("country", "Egypt");
        // The contest id is sent as a number, not the string GameState keeps.
        o.addProperty("contestId", Integer.parseInt(c.id));
        o.add("questionOptions", c.questions);
        o.addProperty("should_start_game", start);
        return o.toString();
    }

    @Test
    public void aStartThatComesAfterTheWaitStartsTheGameOnce() throws Exception {
        JsonObject me = newUser("1");
        logIn(me, true);
        String friend = newUser("2").get("user_id").getAsString();
        FindOpponentActivity search = start(FindOpponentActivity.class,
                search("challenge", "points").putExtra("friend_id", friend).putExtra("custom_message", "Play me"));
        GameState.Contest c = server.state.newContest(me.get("user_id").getAsString(), friend, "4", "points");
        // Calls the activity's callback directly with a match whose should_start_game is 0, so the
        // game does not start yet.
        search.callbackSuccess("findPlayerOpponent", matchFor(c, friend, 0));
        // 12 seconds of looper time pass before the start arrives.
        idleFor(12000);
        search.callbackSuccess("findPlayerOpponent", matchFor(c, friend, 1));
        idleFor(2000);
        assertEquals(GamePlayActivity.class.getName(), nextIntent(search).getComponent().getClassName());
        // Exactly one game was started: the queue holds nothing after the first intent.
        assertEquals(null, nextIntent(search));
    }

    @Test
    public void aSearchClosedWhileTheOpponentShowsStartsNoGame() throws Exception {
        logIn(newUser("1"), true);
        final ActivityController<FindOpponentActivity> screen = Robolectric.buildActivity(FindOpponentActivity.class, search("findPlayerOpponent", "points")).setup();
        waitFor(() -> screen.get().findViewById(R.id.aviAnimation).getVisibility() == View.GONE);
        // Destroyed right after the opponent is shown, before the delayed start of the game.
        screen.pause().stop().destroy();
        idleFor(2000);
        // Two seconds of looper time pass, and still nothing is started.
        assertEquals(null, nextIntent(screen.get()));
    }

    @Test
    public void theResultWorksWithoutAUserInMemoryAndThroughAServerError() throws Exception {
        JsonObject me = newUser("1");
        String other = newUser("2").get("user_id").getAsString();
        GameState.Contest c = server.state.newContest(me.get("user_id").getAsString(), other, "4", "points");
        // with no user at all the screen still opens
        nextIntent(start(ResultActivity.class, resultIntent(c, other)));
        // with the stored login alone, the opponent is asked as a friend and a rematch starts
        logIn(me, true);
        ResultActivity result = start(ResultActivity.class, resultIntent(c, other));
        nextIntent(result);
        click(result, R.id.user2ImageContainer1);
        // The dialog's OK sends the opponent a friend request, which reaches the server as a push
        // for that user.
        click(latestDialog().findViewById(R.id.btnDialogOK));
        waitFor(() -> !server.state.takePushMessages(other).isEmpty());
        click(result, R.id.tvRematch);
        assertEquals(FindOpponentActivity.class.getName(), nextIntent(result).getComponent().getClassName());
        // a result the server fails to give leaves the screen as it is
        answerErrors();
        result = start(ResultActivity.class, resultIntent(c, other));
        // Waits for the failed request to be answered, then for the callbacks that follow it.
        waitFor(() -> errorsAnswered.get() > 0);
        settle();
        assertEquals("", text(result, R.id.txtResultStatus));
    }

    @Test
    public void surrenderingEndsTheGameForBothPlayers() throws Exception {
        logIn(newUser("1"), true);
        RawPlayer other = new RawPlayer(server, newUser("2"));
        GamePlayActivity game = humanGame(other, "points");
        other.await("findPlayerOpponent");
        game.onBackPressed();
        click(latestDialog().findViewById(R.id.btnDialogOK));
        next(game, ResultActivity.class);
        JSONObject notice = other.await("notifyOnSurrender");
        // The opponent's notice is nested twice under its id and gives it 5 points.
        assertEquals(5, notice.getJSONObject(other.id).getJSONObject(other.id).getInt("earned_points"));
        other.close();
    }

    @Test
    public void theOpponentsSurrenderEndsTheGameWithABanner() throws Exception {
        JsonObject me = newUser("1");
        logIn(me, true);
        RawPlayer other = new RawPlayer(server, newUser("2"));
        final GamePlayActivity game = humanGame(other, "points");
        JSONObject match = other.await("findPlayerOpponent");
        // The opponent surrenders on its own initiative. The app's score rises to 30 and then the
        // result opens.
        other.emit("notifyOnSurrender", "opponent_id", me.get("user_id").getAsString(), "contest_id", match.getString("contestId"));
        waitFor(() -> "30".equals(text(game, R.id.txtUser1Points)));
        idleFor(2000);
        next(game, ResultActivity.class);
        other.close();
    }

    @Test
    public void anUnansweredChallengeIsCancelledAfterTwentySeconds() throws Exception {
        logIn(newUser("1"), true);
        RawPlayer other = new RawPlayer(server, newUser("2"));
        final FindOpponentActivity search = start(FindOpponentActivity.class,
                search("challenge", "points").putExtra("friend_id", other.id).putExtra("custom_message", "Play me"));
        JsonObject push = pushTo(other.id);
        final Field challenge = FindOpponentActivity.class.getDeclaredField("challengeId");
        challenge.setAccessible(true);
        // challengeId is set once the server has registered the challenge. The 20 seconds of
        // looper time start only after that.
        waitFor(() -> challenge.get(search) != null);
        idleFor(20000);
        assertEquals(string(R.string.opponentNotAvailable), latestAlert());
        other.emit("acceptChallenge", "challenge_id", push.get("challenge_id").getAsString(), "challenge_type", "points");
        // Accepting after the cancellation is refused with flag 0.
        assertEquals(0, other.await("acceptChallenge").getJSONObject(other.id).getInt("flag"));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The alert's positive button closes the search screen.
        assertTrue(search.isFinishing());
        other.close();
    }

    /** Waits for the push message that the server sends a user. */
    private JsonObject pushTo(String userId) throws Exception {
        final List<JsonObject> sent = new ArrayList<>();
        // takePushMessages drains the queue. addAll is true only when something arrived, and sent
        // keeps earlier batches, so the wait ends on the first message and get(0) is the earliest
        // one.
        waitFor(() -> sent.addAll(server.state.takePushMessages(userId)) || !sent.isEmpty());
        return sent.get(0);
    }

    private void befriend(JsonObject a, JsonObject b) {
        callAs(a, "sendFriendRequest", "friend_id", b.get("user_id").getAsString());
        callAs(b, "acceptFriendRequest", "friend_id", a.get("user_id").getAsString());
        // Drains the pushes from the request and the acceptance, so a later pushTo sees only what
        // comes after.
        server.state.takePushMessages(a.get("user_id").getAsString());
        server.state.takePushMessages(b.get("user_id").getAsString());
    }
}
