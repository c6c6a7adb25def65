/*
 * Drives the sign-up, log-in, password-reset and topic-picking screens through real taps and
 * typing, using AppTest's helpers. It then checks what each flow leaves behind: the next screen
 * started, the stored preferences and user model, and the users recorded in the server state.
 * Server replies come back on other threads, so results that depend on a reply are awaited with
 * waitFor or waitForAlert. Checks made by the app before any request are asserted at once, from
 * the latest alert.
 */
package com.brarenor.witsandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brarenor.witsandroidapp.activity.ForgotPasswordActivity;
import com.brarenor.witsandroidapp.activity.LoginActivity;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.activity.SelectTopicActivity;
import com.brarenor.witsandroidapp.activity.SignUpActivity;
import com.brarenor.witsandroidapp.activity.SplashActivity;
import com.brarenor.witsandroidapp.modelClasses.CategoryModel;
import com.brarenor.witsandroidapp.modelClasses.response.LoginRegisterResponse;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import gameserver.GameState;

public class AccountsTest extends AppTest {

    /**
     * The id must name an EditText on the activity, or the cast fails.
     */
    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The fields are filled in screen order and submitted at the end. When dob is false the date
     * picker is left alone, so any date chosen by an earlier call on the same screen stays in
     * place.
     */
    private void signUpWith(SignUpActivity signUp, String name, boolean dob, String username, String email, String password, String again) {
        type(signUp, R.id.etName, name);
        if (dob) {
            click(signUp, R.id.tvDob);
            DatePickerDialog picker = (DatePickerDialog) latestDialog();
            picker.updateDate(2001, 2, 5);
            click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        }
        type(signUp, R.id.etUsername, username);
        type(signUp, R.id.etEmail, email);
        type(signUp, R.id.etPassword, password);
        type(signUp, R.id.etRePassword, again);
        click(signUp, R.id.btnSubmit);
    }

    @Test
    public void signUpStoresTheUserAndPicksTopicsNext() throws Exception {
        // the app starts at its splash, which sets the app's language
        start(SplashActivity.class);
        // The splash started just before has already set the language, which the sign-up screen
        // then uses.
        SignUpActivity signUp = start(SignUpActivity.class);
        signUpWith(signUp, "Nour", true, "nour", "nour@my-mail.com", "pass1", "pass1");
        assertEquals("05/03/2001", text(signUp, R.id.tvDob));
        // The account is created by a server reply, so the test waits until an explicit screen
        // intent shows up before reading the next screen.
        waitFor(started(signUp));
        SelectTopicActivity topics = next(signUp, SelectTopicActivity.class);
        // "at_launch" marks the topic picker as opened straight after creating the account.
        assertEquals("at_launch", topics.getIntent().getStringExtra("is_from"));
        assertEquals("y", StorageUtils.getDataFromPreferences("already_logged_in", "", context));
        assertEquals("Nour", StorageUtils.getUserModel(context).getDisplayName());
        // No other user is created in this test, so the only user on the server is the one just
        // signed up.
        GameState.User made = server.state.users.values().iterator().next();
        assertEquals(made.id, StorageUtils.getDataFromPreferences("id", "", context));
        // The form has no country field, so this value is set outside the form.
        assertEquals("United States", made.country);
        assertEquals("pass1", made.password);
    }

    @Test
    public void signUpChecksItsFieldsInOrder() {
        SignUpActivity signUp = start(SignUpActivity.class);
        // Each submission shows only the first failing check. The asserts therefore walk the order
        // name, date of birth, email, re-entered password, and match.
        signUpWith(signUp, "", false, "nour", "nour@example.com", "pass1", "pass1");
        assertEquals(string(R.string.error_name), latestAlert());
        signUpWith(signUp, "Nour", false, "nour", "nour@example.com", "pass1", "pass1");
        assertEquals(string(R.string.error_dob), latestAlert());
        signUpWith(signUp, "Nour", true, "nour", "nour@example", "pass1", "pass1");
        assertEquals(string(R.string.error_email), latestAlert());
        // The date picked in the previous call is still set, so the check moves past date of birth
        // to the empty re-entered password.
        signUpWith(signUp, "Nour", false, "nour", "nour@example.com", "pass1", "");
        assertEquals(string(R.string.error_re_enter_password), latestAlert());
        signUpWith(signUp, "Nour", false, "nour", "nour@example.com", "pass1", "pass2");
        assertEquals(string(R.string.password_dont_match), latestAlert());
        // None of the invalid submissions started another screen.
        assertEquals(null, nextIntent(signUp));
    }

    @Test
    public void logInOpensTheMainScreenForAUserWithFavourites() throws Exception {
        // Creates player1 with three favourite topics, which is what sends a login to the main
        // screen.
        newUser("1", "2", "3");
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.etEmail, "player1@example.com");
        type(login, R.id.etPassword, "secret1");
        click(login, R.id.btnSubmit);
        waitFor(started(login));
        next(login, MainActivity.class);
        assertEquals("y", StorageUtils.getDataFromPreferences("is_user_fav_saved", "", context));
    }

    @Test
    public void aLogInReplyAfterTheScreenIsGoneStillSignsIn() throws Exception {
        newUser("1", "2", "3");
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        type(screen.get(), R.id.etEmail, "player1@example.com");
        type(screen.get(), R.id.etPassword, "secret1");
        click(screen.get(), R.id.btnSubmit);
        // The screen is destroyed before the reply can arrive, so the reply is handled with no
        // activity alive.
        screen.pause().stop().destroy();
        // Only the stored login flag can show that the reply was handled.
        waitFor(() -> "y".equals(StorageUtils.getDataFromPreferences("already_logged_in", "", context)));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        newUser();
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.etEmail, "player1@example.com");
        // An empty password is rejected on the device, with no request sent.
        type(login, R.id.etPassword, "");
        click(login, R.id.btnSubmit);
        assertEquals(string(R.string.error_password), latestAlert());
        type(login, R.id.etPassword, "wrong");
        click(login, R.id.btnSubmit);
        // The server's own error text is what the alert shows.
        waitForAlert("The email or password is wrong.");
        // A failed login never sets the logged-in flag.
        assertEquals("", StorageUtils.getDataFromPreferences("already_logged_in", "", context));
    }

    @Test
    public void facebookLoginSignsInTheFacebookUser() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // The Facebook login in use here returns the fixed profile read back below.
        click(login, R.id.fbLoginContainer);
        waitFor(started(login));
        next(login, SelectTopicActivity.class);
        // The server stores the Facebook user under CustomApplication.USER_ID.
        assertEquals(LoginManager.PROFILE_EMAIL, server.state.users.get(CustomApplication.USER_ID).email);
        assertEquals(LoginManager.PROFILE_NAME, StorageUtils.getUserModel(context).getDisplayName());
    }

    @Test
    public void resetPasswordTellsWhetherTheMailWasSent() throws Exception {
        newUser();
        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class);
        type(forgot, R.id.etEmail, "player1@example.com");
        click(forgot, R.id.btnSubmit);
        waitForAlert(string(R.string.pwd_reset_sent));
        type(forgot, R.id.etEmail, "nobody@example.com");
        click(forgot, R.id.btnSubmit);
        waitForAlert("No account uses this email.");
    }

    /** Taps count topic tiles from the first'th on, row after row. */
    private void tapTopics(SelectTopicActivity activity, int first, int count) {
        // Tiles are numbered across rows without restarting. With two rows of four, first 2 and
        // count 5 taps tiles 2 and 3 of row one and tiles 0 to 2 of row two.
        LinearLayout rows = activity.findViewById(R.id.topicsMainContainer);
        int index = 0;
        for (int r = 0; r < rows.getChildCount(); r++) {
            LinearLayout tiles = rows.getChildAt(r).findViewById(R.id.singleTopicContainer);
            for (int t = 0; t < tiles.getChildCount(); t++, index++) {
                if (index >= first && index < first + count) click(tiles.getChildAt(t).findViewById(R.id.topicImageContainer));
            }
        }
    }

    @Test
    public void aCategoryWithoutTopicsIsLeftOutOfThePicker() throws Exception {
        JsonObject user = newUser();
        logIn(user, false);
        ArrayList<CategoryModel> categories = new ArrayList<>(new Gson().fromJson(callAs(user, "getHomeContent"), LoginRegisterResponse.class).getCategoryModelList());
        // Inserted at the front, with a null topic list, and stored directly so the picker reads
        // it without asking the server.
        categories.add(0, new CategoryModel("Empty", "9", "", "", null));
        MainStorageUtil.getInstance(context).setCategoriesList(categories);
        SelectTopicActivity topics = start(SelectTopicActivity.class, new Intent(context, SelectTopicActivity.class).putExtra("is_from", "at_launch"));
        // Three rows, the same number the other picker test waits for, so the empty category adds
        // no row.
        assertEquals(3, ((LinearLayout) topics.findViewById(R.id.topicsMainContainer)).getChildCount());
        // Tapping the tutorial overlay hides it.
        click(topics, R.id.topicDetailTutorial);
        assertEquals(View.GONE, topics.findViewById(R.id.topicDetailTutorial).getVisibility());
    }

    @Test
    public void pickingThreeToSevenTopicsSavesThemAndOpensTheMainScreen() throws Exception {
        JsonObject user = newUser();
        logIn(user, false);
        Intent intent = new Intent(context, SelectTopicActivity.class).putExtra("is_from", "at_launch");
        final SelectTopicActivity topics = start(SelectTopicActivity.class, intent);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Topics load from the server after the screen starts, so the test waits until the
                // three rows are built.
                return ((LinearLayout) topics.findViewById(R.id.topicsMainContainer)).getChildCount() == 3;
            }
        });
        // The tutorial overlay is dismissed first, as the user would do before tapping tiles.
        click(topics, R.id.topicDetailTutorial);
        // Two topics are one short of the minimum, so Done shows fav_topic_error.
        tapTopics(topics, 0, 2);
        click(topics, R.id.abDone);
        assertEquals(string(R.string.fav_topic_error), latestAlert());
        // Tiles 2 to 6 bring the count to seven, the most allowed.
        tapTopics(topics, 2, 5);
        // An eighth tap is refused with topicSelectionError, so seven topics stay picked.
        tapTopics(topics, 7, 1);
        assertEquals(string(R.string.topicSelectionError), latestAlert());
        click(topics, R.id.abDone);
        waitFor(started(topics));
        next(topics, MainActivity.class);
        assertEquals("y", StorageUtils.getDataFromPreferences("is_user_fav_saved", "", context));
        // The server now marks the saved topics as favourites in the home content.
        assertTrue(callAs(user, "getHomeContent").toString().contains("\"is_user_favorite\":1"));
    }
}
