/*
 * Tests of the store tab, in-app purchases, reward redemption and the tournament screens, against
 * AppTest's game server. Purchases go through the billing class, which cancels every buy unless
 * payNextPurchaseForTest was called first, so unpaid tests expect the error toast and paid ones
 * expect the server to credit gems, premium or registration. openStore switches to page 5 and
 * waits for its three tabs, read through the private fragment list. storeItem selects a tab and
 * lays out its grid so a cell can be clicked. Tournament tests edit the server's tournament data
 * and send it back to the app through local broadcasts.
 */
package com.brarenor.witsandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.activity.SelectTopicActivity;
import com.brarenor.witsandroidapp.activity.StoreWebActivity;
import com.brarenor.witsandroidapp.activity.TournamentModeActivity;
import com.brarenor.witsandroidapp.activity.TournamentRewardActivity;
import com.brarenor.witsandroidapp.adapters.FAQAdapter;
import com.brarenor.witsandroidapp.fragments.HomeFragment;
import com.brarenor.witsandroidapp.fragments.StoreMainFragment;
import com.brarenor.witsandroidapp.fragments.StoreTABFragment;
import com.brarenor.witsandroidapp.modelClasses.ActiveTournamentModel;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import gameserver.GameState;

public class StoreAndTournamentTest extends AppTest {

    @SuppressWarnings("unchecked")
    private List<Fragment> storeTabs(StoreMainFragment store) throws Exception {
        // Reads the fragment's private mFragmentList by reflection; renaming that field makes
        // every store test fail with NoSuchFieldException.
        Field f = StoreMainFragment.class.getDeclaredField("mFragmentList");
        f.setAccessible(true);
        return (List<Fragment>) f.get(store);
    }

    private StoreMainFragment openStore(MainActivity main) throws Exception {
        click(main, R.id.storeTabContainer);
        final StoreMainFragment store = (StoreMainFragment) page(main, 5);
        // The tab fragments are added after loading, so this waits until all three are there.
        waitFor(() -> storeTabs(store).size() == 3);
        return store;
    }

    /**
     * Sets premium and gems on the server's record directly, before the app loads the user.
     */
    private JsonObject premiumUser(int gems) {
        JsonObject user = newUser("1", "2", "3");
        GameState.User u = server.state.users.get(user.get("user_id").getAsString());
        u.premium = true;
        u.gems = gems;
        return user;
    }

    /** The store tab's grid, laid out, and its item at a position. */
    private View storeItem(StoreMainFragment store, int tab, int position) throws Exception {
        ((com.google.android.material.tabs.TabLayout) store.getView().findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Lets the selected tab's fragment build its view before the grid is looked up.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        RecyclerView grid = storeTabs(store).get(tab).getView().findViewById(R.id.recyclerView);
        // The grid must be laid out before it has child cells; before that getChildAt gives null.
        layOut(grid, 4000);
        // the item whose id the adapter replaces is the grid cell's first child
        return ((android.view.ViewGroup) grid.getChildAt(position)).getChildAt(0);
    }

    @Test
    public void theStoreListsGemPacksAndRewardCategories() throws Exception {
        MainActivity main = openMain(newUser("1", "2", "3"));
        StoreMainFragment store = openStore(main);
        // A new user starts with 0 gems.
        assertEquals("0 " + string(R.string.gemsAvailable), text(store.getView(), R.id.lblAvailableGems));
        com.google.android.material.tabs.TabLayout tabs = store.getView().findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        // The first tab, the gem packs, lists three items.
        assertEquals(3, ((RecyclerView) storeTabs(store).get(0).getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        click(store.getView(), R.id.storeBtn);
        next(main, StoreWebActivity.class);
    }

    @Test
    public void anUnpaidPurchaseEndsInAnError() throws Exception {
        MainActivity main = openMain(newUser("1", "2", "3"));
        StoreMainFragment store = openStore(main);
        // The second gem pack, bought without arming the billing class, is cancelled, which gives
        // the call-failed toast and leaves the server at 0 gems.
        click(storeItem(store, 0, 1));
        waitFor(() -> string(R.string.call_fail_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, server.state.users.get("1").gems);
    }

    @Test
    public void aPaidPurchaseAddsTheGemsAndGoesPremium() throws Exception {
        MainActivity main = openMain(newUser("1", "2", "3"));
        StoreMainFragment store = openStore(main);
        // Arms the billing class for exactly one paid purchase; the flag is cleared by that buy.
        IInAppBillingService.payNextPurchaseForTest();
        click(storeItem(store, 0, 1));
        waitFor(() -> server.state.users.get("1").premium);
        // That pack credits 200 gems along with premium.
        assertEquals(200, server.state.users.get("1").gems);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent restart = nextIntent(main);
        // After the purchase the main screen is started again on fragment 5, the store, and the
        // stored user is premium.
        assertEquals(5, restart.getIntExtra("fragment_to_open", -1));
        assertEquals("1", MainStorageUtil.getInstance(context).getUserModel().getIsPremium());
    }

    @Test
    public void aPremiumUserRedeemsARewardAndAFreeUserIsRefused() throws Exception {
        MainActivity main = openMain(premiumUser(200));
        StoreMainFragment store = openStore(main);
        // The first reward on the second tab, then its buy button and the confirmation's positive
        // button.
        click(storeItem(store, 1, 0));
        click(latestDialog().findViewById(R.id.buyButton));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // From 200 gems the user ends with 50 on the server and then in the stored model, so this
        // reward costs 150.
        waitFor(() -> server.state.users.get("1").gems == 50);
        waitFor(() -> "50".equals(MainStorageUtil.getInstance(context).getUserModel().getGems()));
        assertTrue(latestDialog().findViewById(R.id.tvDialogDes) != null);

        // Only the locally stored flag is changed; the refusal that follows shows the check reads
        // the stored user, not the server.
        MainStorageUtil.getInstance(context).getUserModel().setIsPremium("0");
        click(storeItem(store, 1, 0));
        assertEquals(string(R.string.premiumUserError), latestAlert());
    }

    @Test
    public void theTournamentHeaderHomeAndDetailsShowTheTournament() throws Exception {
        JsonObject me = newUser("1", "2", "3");
        final MainActivity main = openMain(me);
        // the header shows the tournament once the screen's load has arrived
        waitFor(() -> text(main, R.id.tv_reward_title).length() > 0);
        // The header shows the full title, while the home card shows it without the leading "Win
        // ".
        assertEquals("Win a smart phone", text(main, R.id.tv_reward_title));
        final View home = page(main, 0).getView();
        assertEquals("a smart phone", text(home, R.id.tv_reward_title));

        // a tournament of 200 places with 150 taken fills three quarters of the bar
        JsonObject big = callAs(me, "getActiveTournaments").getAsJsonArray("activeTournaments").get(0).getAsJsonObject();
        // The keys are spelled as the app's model reads them; 150 of 200 must set the bar's
        // maximum to 200 and its progress to 150.
        big.addProperty("total_participents", "200");
        big.addProperty("total_participents_count", "150");
        // Sent synchronously, so the home page has handled the tournament before the bar is read.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("action_tournament_loaded")
                .putExtra("active_tournament_model", new Gson().fromJson(big, ActiveTournamentModel.class)));
        ProgressBar bar = home.findViewById(R.id.pb_tournament_participants);
        assertEquals(200, bar.getMax());
        assertEquals(150, bar.getProgress());
        click(home, R.id.challenge_container);
        // The challenge card opens the invite-friends dialog.
        assertTrue(inviteShown());
        click(home, R.id.btn_more_details);
        TournamentRewardActivity reward = next(main, TournamentRewardActivity.class);
        assertEquals("a smart phone", text(reward, R.id.tv_reward_title));
        click(reward, R.id.iv_reward_share);
        // Sharing the reward starts a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(reward).getNextStartedActivity().getAction());
        click(home, R.id.play_container);
        // The play card leaves page 0 as the home fragment.
        assertTrue(page(main, 0) instanceof HomeFragment);

        click(main, R.id.faqTabContainer);
        assertEquals("a smart phone", text(page(main, 2).getView(), R.id.tv_reward_title));
        RecyclerView faqs = page(main, 2).getView().findViewById(R.id.rvFaqs);
        // The FAQ page, page 2, repeats the reward title and lists three questions.
        assertEquals(3, ((FAQAdapter) faqs.getAdapter()).getItemCount());
    }

    /**
     * Looks through every dialog shown during the test and is true when any still showing carries
     * the invite-friends text in txtDialog.
     */
    private boolean inviteShown() {
        boolean invited = false;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(R.id.txtDialog);
            invited |= d.isShowing() && message != null && string(R.string.invite_friends_on_wits).equals(message.getText().toString());
        }
        return invited;
    }

    @Test
    public void theChallengeCardWithNoUserInMemoryInvitesFriends() throws Exception {
        logIn(newUser("1", "2", "3"), true);
        // Started straight after logIn, without openMain, which is the case the test name
        // describes.
        MainActivity main = start(MainActivity.class);
        click(page(main, 0).getView(), R.id.challenge_container);
        assertTrue(inviteShown());
    }

    @Test
    public void aClosedMainScreenLeavesItsTournamentCountdownBehind() throws Exception {
        JsonObject me = newUser("1", "2", "3");
        // Registers the user on the server first, so the main screen's load sets the stored
        // tournament flag to 1.
        server.state.registered.add(me.get("user_id").getAsString());
        final MainStorageUtil util = MainStorageUtil.getInstance(context);
        util.setUserModel(logIn(me, true));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> util.getIsUserRegisteredToTournament() == 1);
        // the header, drawn again after a purchase, counts down a tournament that ends in a minute
        JsonObject ending = callAs(me, "getActiveTournaments").getAsJsonArray("activeTournaments").get(0).getAsJsonObject();
        // Zero hours and one minute, so the countdown ends a minute later.
        ending.addProperty("actual_hour", "0");
        ending.addProperty("tournament_duration_hour", "0");
        ending.addProperty("tournament_duration_min", "1");
        util.setActiveTournamentModel(context, new Gson().fromJson(ending, ActiveTournamentModel.class));
        util.setIsUserRegisteredToTournament(1);
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("action_in_app_purchase"));
        // Marks the stored user premium after the broadcast has redrawn the header.
        util.getUserModel().setIsPremium("1");
        screen.pause().stop().destroy();
        // The screen is destroyed first, then 61 seconds of looper time run past the countdown's
        // end; the premium flag set before must still read "1".
        shadowOf(android.os.Looper.getMainLooper()).idleFor(61, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("1", util.getUserModel().getIsPremium());
    }

    @Test
    public void aPaidVoucherRegistersTheUserForTheTournament() throws Exception {
        final MainActivity main = openMain(newUser("1", "2", "3"));
        // The first voucher buy is unpaid: it gets the error toast and no one is registered.
        click(main, R.id.btn_buy_voucher);
        waitFor(() -> string(R.string.call_fail_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.state.registered.isEmpty());
        IInAppBillingService.payNextPurchaseForTest();
        click(main, R.id.btn_buy_voucher);
        waitFor(() -> server.state.registered.contains("1"));
        waitFor(() -> MainStorageUtil.getInstance(context).getIsUserRegisteredToTournament() == 1);
        // the tournament has started, so a free user who buys in becomes premium and the app restarts
        waitFor(() -> server.state.users.get("1").premium);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The restart carries is_from "TOURNAMENT".
        assertEquals("TOURNAMENT", nextIntent(main).getStringExtra("is_from"));
    }

    @Test
    public void tournamentModeShowsTheTournamentOrSkipsToTopics() throws Exception {
        logIn(newUser(), false);
        final TournamentModeActivity mode = start(TournamentModeActivity.class);
        // Waits until the tournament title has loaded before skipping; the skip then leads to
        // topic picking.
        waitFor(() -> text(mode, R.id.tv_reward_title).length() > 0);
        click(mode, R.id.tv_skip_to_free_play);
        next(mode, SelectTopicActivity.class);
    }
}
