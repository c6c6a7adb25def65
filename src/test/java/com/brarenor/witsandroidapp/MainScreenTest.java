/*
 * Drives the main screen's tabs, topic detail, All Set page, profile editor and settings through
 * Robolectric, against the server state that AppTest exposes as server.state. Each test opens
 * MainActivity or ProfileActivity for a fresh user and then clicks views, presses back or delivers
 * intents. It checks three things: which fragment fills each tab slot through page(main, index),
 * what the views show, and what ends up in preferences, MainStorageUtil and the server's user
 * records. Tab indexes run from 0 for home to 5 for the store. The indexes, view ids and expected
 * fragment classes are kept in parallel arrays, so they must stay aligned.
 */
package com.brarenor.witsandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.activity.ProfileActivity;
import com.brarenor.witsandroidapp.activity.SelectTopicActivity;
import com.brarenor.witsandroidapp.activity.SplashActivity;
import com.brarenor.witsandroidapp.fragments.AllSetFragment;
import com.brarenor.witsandroidapp.fragments.FriendsFragment;
import com.brarenor.witsandroidapp.fragments.GlobalRankFragment;
import com.brarenor.witsandroidapp.fragments.HomeFragment;
import com.brarenor.witsandroidapp.fragments.SettingsFragment;
import com.brarenor.witsandroidapp.fragments.StoreMainFragment;
import com.brarenor.witsandroidapp.fragments.TopicDetailFragment;
import com.brarenor.witsandroidapp.fragments.TournamentFAQFragment;
import com.brarenor.witsandroidapp.fragments.TournamentHomeFragment;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import java.util.concurrent.Callable;

public class MainScreenTest extends AppTest {

    @Test
    public void theTabsSwitchPagesAndBackStepsBack() throws Exception {
        MainActivity main = openMain(newUser("1", "2", "3"));
        assertTrue(page(main, 0) instanceof TournamentHomeFragment);
        // Each pair is a tab's container view id and the tab index that clicking it should select.
        // That index also picks the expected fragment class from the array below. Home comes last,
        // so the loop ends back on tab 0.
        int[][] tabs = {{R.id.friendsTabContainer, 1}, {R.id.faqTabContainer, 2}, {R.id.settingsTabContainer, 3},
                {R.id.allSetTabContainer, 4}, {R.id.storeTabContainer, 5}, {R.id.homeTabContainer, 0}};
        Class<?>[] pages = {TournamentHomeFragment.class, FriendsFragment.class, TournamentFAQFragment.class,
                SettingsFragment.class, AllSetFragment.class, StoreMainFragment.class};
        for (int[] tab : tabs) {
            click(main, tab[0]);
            if (tab[1] == 2) {
                // the friends tab shows its tutorial on the first visit, and the next tap closes it
                assertEquals(1, currentTab(main));
                click(main, tab[0]);
            }
            // After any extra tap, the selected index, the fragment class in that slot and the
            // container's selected state must all match.
            assertEquals(tab[1], currentTab(main));
            assertTrue(pages[tab[1]].isInstance(page(main, tab[1])));
            assertTrue(main.findViewById(tab[0]).isSelected());
        }
        // The loop ended on home, so clicking the FAQ tab and then pressing back lands on tab 1,
        // not on the home tab that was just left.
        click(main, R.id.faqTabContainer);
        main.onBackPressed();
        assertEquals(1, currentTab(main));

        // A new intent carrying fragment_to_open switches the already running activity to that
        // tab. Here 4 selects the All Set tab.
        main.onNewIntent(new Intent(context, MainActivity.class).putExtra("fragment_to_open", 4));
        assertEquals(4, currentTab(main));
    }

    @Test
    public void aTopicTileOpensItsDetailAndBackReturns() throws Exception {
        MainActivity main = openMain(newUser("1", "2", "3"));
        // The play container swaps HomeFragment into slot 0. The cast below depends on that swap
        // having happened.
        click(page(main, 0).getView().findViewById(R.id.play_container));
        final HomeFragment home = (HomeFragment) page(main, 0);
        // Idling the main looper lets the topic rows load before their children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout rows = home.getView().findViewById(R.id.topicsMainContainer);
        assertEquals(3, rows.getChildCount());
        // The second of the three rows holds the topic tiles. Its first tile is the one opened
        // below.
        LinearLayout tiles = rows.getChildAt(1).findViewById(R.id.singleTopicContainer);
        assertEquals(string(R.string.connect_to_random_player), text(home.getView(), R.id.tv_game_type_detail));
        click(tiles.getChildAt(0).findViewById(R.id.topicImageContainer));
        shadowOf(Looper.getMainLooper()).idle();
        TopicDetailFragment detail = (TopicDetailFragment) page(main, 0);
        assertEquals("Capitals", text(detail.getView(), R.id.lblTopicName));
        // The detail page shows the user's balance, 250, next to the topic's price, 25.
        assertEquals("250", text(detail.getView(), R.id.tvCurrencyCount));
        assertEquals("25", text(detail.getView(), R.id.tvCurrencyRequired));
        main.onBackPressed();
        assertTrue(page(main, 0) instanceof HomeFragment);
        // the topic list, shown a second time, goes back too
        main.onBackPressed();
        assertTrue(page(main, 0) instanceof TournamentHomeFragment);
    }

    @Test
    public void allSetShowsTheProfileAndFavouritesAndLeadsOn() throws Exception {
        MainActivity main = openMain(newUser("4", "5", "6"));
        click(main, R.id.allSetTabContainer);
        // Page 4's view shows the same 250 balance, and its first favourite tile is the Capitals
        // topic.
        View allSet = page(main, 4).getView();
        assertEquals("250", text(allSet, R.id.tvCurrencyCount));
        LinearLayout favourites = allSet.findViewById(R.id.singleTopicContainer);
        assertEquals("Capitals", text(favourites.getChildAt(0), R.id.tvTopicName));
        click(favourites.getChildAt(0).findViewById(R.id.topicImageContainer));
        assertTrue(page(main, 4) instanceof TopicDetailFragment);
        main.onBackPressed();
        // Edit opens ProfileActivity as a separate activity, while Rank replaces the fragment in
        // slot 4.
        click(page(main, 4).getView(), R.id.tvEdit);
        next(main, ProfileActivity.class);
        click(page(main, 4).getView(), R.id.btnRank);
        assertTrue(page(main, 4) instanceof GlobalRankFragment);
    }

    @Test
    public void editingTheProfileChecksAndStoresIt() throws Exception {
        openMain(newUser("1", "2", "3"));
        ProfileActivity profile = start(ProfileActivity.class);
        assertEquals("Player 1", ((EditText) profile.findViewById(R.id.etName)).getText().toString());
        assertEquals("Egypt", text(profile, R.id.tvCountryName));
        ((EditText) profile.findViewById(R.id.etName)).setText(" ");
        click(profile, R.id.btnSubmit);
        assertEquals(string(R.string.validation_name), latestAlert());
        ((EditText) profile.findViewById(R.id.etName)).setText("Mona");
        ((EditText) profile.findViewById(R.id.etUsername)).setText("");
        click(profile, R.id.btnSubmit);
        assertEquals(string(R.string.validation_username), latestAlert());
        ((EditText) profile.findViewById(R.id.etUsername)).setText("mona");
        click(profile, R.id.tvDob);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // DatePickerDialog months are zero-based, so month 11 is December. The server therefore
        // receives 31/12/1999.
        picker.updateDate(1999, 11, 31);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        click(profile, R.id.btnSubmit);
        waitForAlert(string(R.string.profileUpdated));
        // One submit updates three stores: the in-memory user model, the display_name preference
        // and the server's user record.
        assertEquals("Mona", MainStorageUtil.getInstance(context).getUserModel().getDisplayName());
        assertEquals("Mona", StorageUtils.getDataFromPreferences("display_name", "", context));
        assertEquals("31/12/1999", server.state.users.get(CustomApplication.USER_ID).birthday);
        // Reopening the profile shows the saved username, so the form reads back what the submit
        // stored.
        ProfileActivity again = start(ProfileActivity.class);
        assertEquals("mona", ((EditText) again.findViewById(R.id.etUsername)).getText().toString());
    }

    @Test
    public void theProfileWorksFromTheStoredLoginAlone() throws Exception {
        // Only the stored login is set up here, and MainActivity is never opened. The profile must
        // still fill the form and submit with nothing changed.
        logIn(newUser("1", "2", "3"), true);
        ProfileActivity profile = start(ProfileActivity.class);
        assertEquals("Player 1", ((EditText) profile.findViewById(R.id.etName)).getText().toString());
        click(profile, R.id.btnSubmit);
        waitForAlert(string(R.string.profileUpdated));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anAvatarPickedFromTheGalleryIsUploaded() throws Exception {
        openMain(newUser("1", "2", "3"));
        ProfileActivity profile = start(ProfileActivity.class);
        click(profile, R.id.userImage);
        // Tapping the avatar first asks for storage permission, and the gallery opens only after a
        // granted result.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(profile).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission result is delivered by hand with the request code 251 and a granted
        // status, which makes the activity start its pick intent.
        profile.onRequestPermissionsResult(251, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // A real 8 by 8 JPEG is written to the cache, so the returned Uri points to a file that
        // can be decoded and uploaded.
        File picture = new File(context.getCacheDir(), "avatar.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        click(profile, R.id.btnSubmit);
        waitForAlert(string(R.string.profileUpdated));
        // The server stores the uploaded path, which contains /uploads/. The profile_image
        // preference must hold the same string.
        String uploaded = server.state.users.get(CustomApplication.USER_ID).profileImage;
        assertTrue(uploaded.contains("/uploads/"));
        assertEquals(uploaded, StorageUtils.getDataFromPreferences("profile_image", "", context));
    }

    @Test
    public void aLanguageChangeThatTheServerFailsToLoadSaysSo() throws Exception {
        MainActivity main = openMain(newUser("1", "2", "3"));
        click(main, R.id.settingsTabContainer);
        // The server is set to answer with errors before the language spinner changes, so loading
        // the new language fails. The test checks for the failure alert and that no loading
        // indicator is left on screen.
        answerErrors();
        ((Spinner) page(main, 3).getView().findViewById(R.id.select_langue_spinner)).setSelection(1);
        waitForAlert(string(R.string.call_fail_error));
        assertFalse(GeneralUtils.isLoadingShown());
    }

    @Test
    public void settingsStoreTheSwitchesAndTheLanguageAndLogOut() throws Exception {
        MainActivity main = openMain(newUser("1", "2", "3"));
        click(main, R.id.settingsTabContainer);
        View settings = page(main, 3).getView();
        // The sound row is an included layout, so the CheckBox is found by the inner id checkbox
        // within it. It starts checked, and one click stores the string "false".
        CheckBox sound = settings.findViewById(R.id.checkboxSound).findViewById(R.id.checkbox);
        assertTrue(sound.isChecked());
        click(sound);
        assertEquals("false", StorageUtils.getDataFromPreferences("cb_sound", "", context));

        ((Spinner) settings.findViewById(R.id.select_langue_spinner)).setSelection(1);
        waitFor(started(main));
        Intent reload = nextIntent(main);
        // The reload intent carries fragment_to_open 3, so after the restart the user lands back
        // on the settings tab.
        assertEquals(3, reload.getIntExtra("fragment_to_open", -1));
        assertEquals("1", StorageUtils.getDataFromPreferences("user_language", "", context));
        assertEquals("ar", context.getResources().getConfiguration().getLocales().get(0).getLanguage());

        click(settings, R.id.btnLogout);
        waitFor(started(main));
        next(main, SplashActivity.class);
        // Logging out clears already_logged_in, opens SplashActivity and erases the user's session
        // id on the server.
        assertEquals("", StorageUtils.getDataFromPreferences("already_logged_in", "", context));
        assertEquals(null, server.state.users.get("1").sessionId);
    }
}
