/*
 * Drives MainActivity's friends page and its topic and global ranking screens against the local
 * game server. Each test sets up users, relations and contests through server calls or the
 * server's state, opens the app as one user, and then reads the fragments' private lists by
 * reflection. Loading is asynchronous, so every read of a list or flag comes after a waitFor on
 * it. The rows helper turns the friends list into strings in list order. Its indexes double as
 * adapter positions for tapping a row and for looking up a status.
 */
package com.brarenor.witsandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.fragments.AllSetFragment;
import com.brarenor.witsandroidapp.fragments.FriendsFragment;
import com.brarenor.witsandroidapp.fragments.GlobalRankFragment;
import com.brarenor.witsandroidapp.fragments.GlobalRankTabFragment;
import com.brarenor.witsandroidapp.fragments.RankMainFragment;
import com.brarenor.witsandroidapp.fragments.RankTabFragment;
import com.brarenor.witsandroidapp.fragments.TopicDetailFragment;
import com.brarenor.witsandroidapp.modelClasses.FriendModel;
import com.brarenor.witsandroidapp.utils.Constants;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gameserver.GameState;

public class FriendsAndRankingTest extends AppTest {

    /**
     * Calls a friend method as `from`, passing `to`'s user_id as friend_id.
     */
    private void ask(JsonObject from, JsonObject to, String method) {
        callAs(from, method, "friend_id", to.get("user_id").getAsString());
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    private List<String> rows(FriendsFragment friends) throws Exception {
        List<String> rows = new ArrayList<>();
        for (FriendModel m : this.<ArrayList<FriendModel>>field(friends, "friendModels")) {
            // Headers become "# label" and people become their display name, so one list checks
            // both the grouping and the order.
            rows.add(m.getType() == Constants.MODEL_TYPE.HEADER ? "# " + m.getLabel() : m.getDisplayName());
        }
        return rows;
    }

    /** A user, A, who has a request from B, sent one to C, is friends with D, and knows nothing of E. */
    private MainActivity friendsOfA() throws Exception {
        // Display names follow creation order, as the assertions show: B is Player 2, C is Player
        // 3, D is Player 4 and E is Player 5.
        JsonObject a = newUser("1", "2", "3"), b = newUser(), c = newUser(), d = newUser();
        // E has no relation to A, so only a search can bring E up.
        newUser();
        ask(b, a, "sendFriendRequest");
        ask(a, c, "sendFriendRequest");
        ask(d, a, "sendFriendRequest");
        // D's request followed by A's acceptance makes them friends.
        ask(a, d, "acceptFriendRequest");
        MainActivity main = openMain(a);
        click(main, R.id.friendsTabContainer);
        final FriendsFragment friends = (FriendsFragment) page(main, 1);
        // Page 1 is the friends page. Its list stays null until the first load returns.
        waitFor(() -> this.<ArrayList<FriendModel>>field(friends, "friendModels") != null);
        return main;
    }

    @Test
    public void theFriendsListIsGroupedByRelation() throws Exception {
        MainActivity main = friendsOfA();
        List<String> rows = rows((FriendsFragment) page(main, 1));
        // Groups come in a fixed order: incoming requests (B), requests A sent (C), then friends
        // (D).
        assertEquals("# " + string(R.string.friend_requests), rows.get(0));
        assertEquals("Player 2", rows.get(1));
        assertEquals("# " + string(R.string.pending_requests), rows.get(2));
        assertEquals("Player 3", rows.get(3));
        assertEquals("# " + string(R.string.friends), rows.get(4));
        assertEquals("Player 4", rows.get(5));
        // a stranger is found by searching, not listed
        assertEquals(6, rows.size());
        // The list is laid out tall enough that every one of the six rows is bound as a child.
        assertEquals(6, list((FriendsFragment) page(main, 1)).getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.friendRequestCount).getVisibility());
        // The badge counts only incoming requests, and B's is the only one.
        assertEquals("1", text(main, R.id.friendRequestCount));
    }

    @Test
    public void typingSearchesAndBlankTextReloads() throws Exception {
        MainActivity main = friendsOfA();
        final FriendsFragment friends = (FriendsFragment) page(main, 1);
        EditText search = friends.getView().findViewById(R.id.etSearch);
        // "5" matches only Player 5. A search result has a single row and no header.
        search.setText("5");
        waitFor(() -> rows(friends).size() == 1);
        assertEquals("Player 5", rows(friends).get(0));
        search.setText("");
        // Blank text brings back the full grouped list rather than an empty result.
        waitFor(() -> rows(friends).size() > 4);
        assertEquals("# " + string(R.string.friend_requests), rows(friends).get(0));
    }

    @Test
    public void failuresThatComeAfterTheFriendsPageIsGoneAreDropped() throws Exception {
        MainActivity main = friendsOfA();
        FriendsFragment friends = (FriendsFragment) page(main, 1);
        // With the server down, both the search and the reload that follows it fail.
        server.stop();
        EditText search = friends.getView().findViewById(R.id.etSearch);
        search.setText("5");
        search.setText("");
        // both the search and the list's reload fail while the user leaves the page
        Thread.sleep(500);
        // commitNow removes the fragment synchronously, before settle runs the queued failure
        // callbacks. The assertion requires that none of them shows an alert.
        main.getSupportFragmentManager().beginTransaction().remove(friends).commitNow();
        settle();
        assertEquals(null, latestAlert());
    }

    private String status(FriendsFragment friends, String name) throws Exception {
        // rows is built from friendModels in the same order, so a name's index in one is its index
        // in the other.
        return this.<ArrayList<FriendModel>>field(friends, "friendModels").get(rows(friends).indexOf(name)).getStatus();
    }

    /** The friends list, laid out on a screen. */
    private RecyclerView list(FriendsFragment friends) {
        RecyclerView list = friends.getView().findViewById(R.id.recyclerView);
        // A height of 1920 lets every row get a view holder. findViewHolderForAdapterPosition
        // returns null for rows that are not laid out.
        layOut(list, 1920);
        return list;
    }

    /** Taps the row of a name. */
    private Dialog openFriend(FriendsFragment friends, String name) throws Exception {
        click(list(friends).findViewHolderForAdapterPosition(rows(friends).indexOf(name)).itemView);
        return latestDialog();
    }

    @Test
    public void friendActionsChangeTheRelation() throws Exception {
        MainActivity main = friendsOfA();
        final FriendsFragment friends = (FriendsFragment) page(main, 1);
        final GameState.User a = server.state.users.get("1");

        EditText search = friends.getView().findViewById(R.id.etSearch);
        search.setText("5");
        waitFor(() -> rows(friends).contains("Player 5"));
        // On a stranger's dialog, the second option sends a request. The wait reads the status the
        // list reloads with.
        click(openFriend(friends, "Player 5").findViewById(R.id.btnOption2));
        waitFor(() -> Constants.USER_STATUS.FRIEND_REQUEST_SENT.value.equals(status(friends, "Player 5")));
        search.setText("");
        waitFor(() -> rows(friends).contains("Player 2"));

        Dialog request = openFriend(friends, "Player 2");
        // On an incoming request, the same second button reads Accept.
        assertEquals(string(R.string.accept), ((android.widget.Button) request.findViewById(R.id.btnOption2)).getText().toString());
        click(request.findViewById(R.id.btnOption2));
        waitFor(() -> Constants.USER_STATUS.ALREADY_FRIENDS.value.equals(status(friends, "Player 2")));

        click(openFriend(friends, "Player 4").findViewById(R.id.btnOption2));
        Dialog confirm = latestDialog();
        // On a friend, the second option opens a confirmation, and its btnDialogCancel button is
        // the one that removes the friend, as the wait below shows.
        click(confirm.findViewById(R.id.btnDialogCancel));
        waitFor(() -> !rows(friends).contains("Player 4"));
        // Asks the server directly with A's session. Map.of is immutable, so it is copied into a
        // HashMap for the call.
        String relations = server.state.call(new HashMap<>(Map.of("method", "showFriends", "user_id", a.id, "session_id", a.sessionId)), null).toString();
        // This is a substring match on the raw JSON, so Player 5's fields must appear in exactly
        // this order.
        assertTrue(relations.contains("\"display_name\":\"Player 5\",\"profile_image\":\"\",\"rank\":\"5\",\"is_premium\":\"0\",\"user_name\":\"player5\",\"status\":\"3\""));

        // Player 2 is a friend by now. The first option starts a challenge, which switches to tab
        // 0 and marks the main activity as coming from a friend challenge.
        click(openFriend(friends, "Player 2").findViewById(R.id.btnOption1));
        assertEquals(0, currentTab(main));
        assertTrue(main.isFromFriendChallenge());
    }

    /** A finished contest in a topic, in which one player earned what the other lost. */
    private void played(JsonObject winner, JsonObject loser, String topic, int earned) {
        GameState.Contest c = server.state.newContest(winner.get("user_id").getAsString(), loser.get("user_id").getAsString(), topic, "points");
        // The winner's gain and the loser's loss are recorded on the contest's two sides.
        c.earned.put(c.a, earned);
        c.earned.put(c.b, -earned);
    }

    /** From the topic list, a topic's ranking: its tabs, once loaded. */
    private List<Fragment> rankingOf(MainActivity main, int row, int tile) throws Exception {
        openTopic(main, row, tile);
        // btnRank on the topic page opens the ranking. It has two tabs, whose fragments appear
        // only once the ranking has loaded.
        click(page(main, 0).getView(), R.id.btnRank);
        final RankMainFragment rank = (RankMainFragment) page(main, 0);
        waitFor(() -> this.<List<Fragment>>field(rank, "mFragmentList").size() == 2);
        assertEquals(2, ((com.google.android.material.tabs.TabLayout) rank.getView().findViewById(R.id.tab_layout)).getTabCount());
        return field(rank, "mFragmentList");
    }

    @Test
    public void eachTopicRanksItsPlayersByWhatTheyEarnedInIt() throws Exception {
        JsonObject me = newUser("1", "2", "3"), b = newUser(), c = newUser();
        // A fourth user is made premium, so the ranking has someone for its premium list.
        server.state.users.get(newUser().get("user_id").getAsString()).premium = true;
        played(b, c, "4", 10);
        played(c, b, "8", 15);
        MainActivity main = openMain(me);
        click(page(main, 0).getView(), R.id.play_container);
        // The first topic: b won 10 there, so b leads the first tab's free list with 10. The free
        // list holds the three free users, and the premium list holds the one premium user.
        List<Fragment> capitals = rankingOf(main, 1, 0);
        List<FriendModel> byCountry = field(capitals.get(0), "rankUserModelListFree");
        assertEquals(3, byCountry.size());
        assertEquals("Player 2", byCountry.get(0).getDisplayName());
        assertEquals("10", byCountry.get(0).getGems());
        assertEquals(1, this.<List<FriendModel>>field(capitals.get(0), "rankUserModelListPremium").size());
        // One back goes from the ranking to the topic page. A second back goes to the topic list,
        // so another tile can be opened.
        main.onBackPressed();
        assertTrue(page(main, 0) instanceof TopicDetailFragment);
        main.onBackPressed();
        // In the second topic, c won 15 from b, so c is first and b is last (index 2) with -15.
        List<FriendModel> boxing = field(rankingOf(main, 2, 1).get(1), "rankUserModelListFree");
        assertEquals("Player 3", boxing.get(0).getDisplayName());
        assertEquals("-15", boxing.get(2).getGems());
    }

    @Test
    public void aTopicRankingThatTheServerFailsToGiveSaysSo() throws Exception {
        MainActivity main = openMain(newUser("1", "2", "3"));
        click(page(main, 0).getView(), R.id.play_container);
        openTopic(main, 1, 0);
        // Errors are switched on after the topic opens, so only the ranking request fails.
        answerErrors();
        click(page(main, 0).getView(), R.id.btnRank);
        waitForAlert(string(R.string.general_error));
    }

    @Test
    public void theGlobalRankingPagesSearchesAndGoesBack() throws Exception {
        JsonObject me = newUser("1", "2", "3");
        // Twelve users in all: ten fill the first page and two are left for the second.
        for (int i = 0; i < 11; i++) newUser();
        MainActivity main = openMain(me);
        click(main, R.id.allSetTabContainer);
        click(page(main, 4).getView(), R.id.btnRank);
        final GlobalRankFragment global = (GlobalRankFragment) page(main, 4);
        ((TabLayout) global.getView().findViewById(R.id.tab_layout)).getTabAt(0).select();
        final GlobalRankTabFragment free = (GlobalRankTabFragment) this.<List<Fragment>>field(global, "mFragmentList").get(0);
        waitFor(() -> free.getView() != null && this.<List<FriendModel>>field(free, "friendModels") != null
                && this.<List<FriendModel>>field(free, "friendModels").size() == 10);
        // scrolling to the end of the list loads the next page, and an empty page ends the paging
        RecyclerView list = free.getView().findViewById(R.id.recyclerView);
        // A short 300-pixel list can scroll, and scrolling past its end triggers the next page.
        layOut(list, 300);
        list.scrollBy(0, 10000);
        waitFor(() -> this.<List<FriendModel>>field(free, "friendModels").size() == 12);
        // After the second page, the loading flag is still set. Only the empty third page clears
        // it.
        assertTrue(this.<Boolean>field(free, "loading"));
        SwipeRefreshLayout refresh = free.getView().findViewById(R.id.swipeRefreshLayout);
        // The two new rows need a fresh layout before the next scroll can reach the end again.
        layOut(list, 300);
        list.scrollBy(0, 10000);
        waitFor(() -> !refresh.isRefreshing() && !this.<Boolean>field(free, "loading"));
        // a search pages no further, and text typed while it runs is searched when it ends
        this.<SwipeRefreshLayout.OnRefreshListener>field(free, "refreshListener").onRefresh();
        waitFor(() -> !refresh.isRefreshing());
        EditText search = free.getView().findViewById(R.id.etSearch);
        search.setText("Player 1");
        search.setText("Player 12");
        waitFor(() -> this.<List<FriendModel>>field(free, "friendModels").size() == 1);
        // With a search in place, no further page is being loaded.
        assertFalse(this.<Boolean>field(free, "loading"));
        // a search that fails once the user has gone back is dropped
        server.stop();
        search.setText("Player 1");
        Thread.sleep(500);
        // Going back must still work after the failed search and must land on the AllSet page at
        // index 4.
        click(global.getView(), R.id.btnBack);
        assertTrue(page(main, 4) instanceof AllSetFragment);
    }
}
