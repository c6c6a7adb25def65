/*
 * Base for app tests. Before each test it clears the app's and libraries' static singletons, so
 * nothing from the previous test leaks in, and boots a fresh server. After each test it closes the
 * game socket and stops the servers. The helpers drive screens by tapping views and draining
 * Robolectric's paused main looper. Server replies come on other threads, so waitFor polls a
 * condition, draining the looper and sleeping in between. Other helpers create users and make
 * calls straight through the server state, bypassing the app, to set up a scene or check results.
 */
package com.brarenor.witsandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.RuntimeEnvironment;

import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.activity.SplashActivity;
import com.brarenor.witsandroidapp.fcm.WITSFCMMessagingService;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.SocketIOManager;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import gameserver.GameServer;

/**
 * Runs the app under Robolectric against the game server stand-in, started for each test on this
 * machine and pointed at by the "wits.server" setting. Activities that the app starts are built
 * from the intents it hands over, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Replaced by Device.boot before every test.
     */
    protected GameServer server;
    protected Context context;
    private int users;
    /**
     * Set only by answerErrors, and stopped in stopServer.
     */
    private HttpServer errors;
    /** How many requests the server has answered with an error since answerErrors. */
    protected final AtomicInteger errorsAnswered = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each pair names a class under com.brarenor.witsandroidapp and its static field. The
        // field is nulled so the next use builds a new instance bound to this test's application.
        // A renamed field makes getDeclaredField throw and every test fail.
        for (String[] f : new String[][]{{"utils.MainStorageUtil", "mainStorageUtil"},
                {"utils.SocketIOManager", "instance"}, {"utils.InAppPurchaseUtil", "inAppPurchaseUtil"}, {"utils.AudioUtils", "instance"},
                {"utils.DialogUtils", "dialog"}, {"utils.GeneralUtils", "loadingDialog"}}) {
            Field field = Class.forName("com.brarenor.witsandroidapp." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        CustomApplication.currentActivityContext = null;
        // Ion keeps its instances, with the context and connections of an earlier test, in a map
        Field ions = Ion.class.getDeclaredField("instances");
        ions.setAccessible(true);
        ((Map<?, ?>) ions.get(null)).clear();
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // LocalBroadcastManager keeps a singleton holding the receivers that earlier tests
        // registered.
        broadcasts.set(null, null);
        server = Device.boot();
    }

    @After
    public void stopServer() {
        // the game's socket would otherwise report the stopped server to a later test's screen
        SocketIOManager.getInstance(context).disconnectSocketOnLogout();
        // Stopped after the socket is closed.
        server.stop();
        if (errors != null) errors.stop(0);
    }

    /** From now on every request gets an error status with no body, as from a failing server. */
    protected void answerErrors() throws Exception {
        // Binding port 0 lets the system pick a free port, which is read back for the URL.
        server.stop();
        errors = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        errors.createContext("/", exchange -> {
            errorsAnswered.incrementAndGet();
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        errors.start();
        Device.pointAt("http://127.0.0.1:" + errors.getAddress().getPort());
    }

    /** Runs what is due on the main thread until the condition holds, or fails after 10 s. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10000 ms. Each pass drains the looper, checks the condition, then sleeps
        // 20 ms so other threads can deliver replies.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Robolectric's main looper is paused, so posted work runs only when drained here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Runs what arrives on the main thread for half a second. */
    protected void settle() throws Exception {
        // 25 passes of 20 ms make about half a second.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() takes the activity through create, start, post-create and resume, so its views
        // exist when it returns.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    protected <T extends Activity> T start(Class<T> activity) {
        return start(activity, new Intent(context, activity));
    }

    /** Taps a view (a disabled one ignores it) and runs what the tap hands to the main thread. */
    protected void click(View view) {
        if (view.isEnabled()) view.performClick();
        // The looper is drained even when the view is disabled, so work posted earlier still runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    protected void click(View root, int id) {
        click(root.findViewById(id));
    }

    /** The next screen that the activity started (permission requests are answered by the user). */
    protected Intent nextIntent(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) intent = shadowOf(from).getNextStartedActivity();
        return intent;
    }

    protected Callable<Boolean> started(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Intent intent = shadowOf(activity).peekNextStartedActivity();
                // An implicit intent at the head would hide any later one, so it is removed to let
                // the next poll look past it.
                if (intent != null && intent.getComponent() == null) shadowOf(activity).getNextStartedActivity();
                // True only when an explicit screen intent is waiting. The peek leaves it in place
                // for nextIntent.
                return intent != null && intent.getComponent() != null;
            }
        };
    }

    /** Builds the activity that the given one started, which must be of the given class. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = nextIntent(from);
        assertNotNull("nothing was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    protected String latestAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown or the latest one has been dismissed.
        return alert == null || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
    }

    protected void waitForAlert(final String message) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return message.equals(latestAlert());
            }
        });
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected String string(int id) {
        return context.getString(id);
    }

    /** A new user signed up on the server, with the given favourite topics. */
    protected JsonObject newUser(String... favourites) {
        Map<String, String> p = new HashMap<>();
        // The pre-increment makes the first user 1.
        int n = ++users;
        p.put("method", "userSignUP");
        p.put("display_name", "Player " + n);
        p.put("email", "player" + n + "@example.com");
        p.put("user_name_id", "player" + n);
        p.put("password", "secret" + n);
        p.put("country_name", "Egypt");
        p.put("birthday", "01/02/2000");
        // The reply's user_data, including user_id and session_id, is what callAs and logIn need
        // later.
        JsonObject user = server.state.call(p, null).getAsJsonObject("user_data");
        // Without favourites no topics are saved, so the user has none.
        if (favourites.length > 0) {
            JsonObject body = new JsonObject();
            body.addProperty("method", "saveInterestedTopics");
            body.addProperty("user_id", user.get("user_id").getAsString());
            body.addProperty("session_id", user.get("session_id").getAsString());
            com.google.gson.JsonArray topics = new com.google.gson.JsonArray();
            for (String f : favourites) {
                JsonObject t = new JsonObject();
                t.addProperty("topic_id", f);
                topics.add(t);
            }
            body.add("topics", topics);
            // The topic ids are sent as given, so they must be ids the server knows.
            server.state.call(body);
        }
        return user;
    }

    /** Runs the launch of a logged-in user with favourites, as a device would, to the main screen. */
    protected MainActivity openMain(JsonObject user) throws Exception {
        // Saving favourites as done is what makes the splash lead to the main screen rather than
        // the topic picker.
        logIn(user, true);
        Activity splash = start(SplashActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MainStorageUtil.getInstance(context).getCategoryModelArrayList().size() > 0;
            }
        });
        // Advances the paused looper's clock by 2.5 s, so delayed posts that the splash queued get
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(2500, TimeUnit.MILLISECONDS);
        MainActivity main = next(splash, MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The page a tab of the main screen shows now. */
    @SuppressWarnings("unchecked")
    protected Fragment page(MainActivity main, int tab) throws Exception {
        // Read by reflection, so it breaks if MainActivity's field is renamed.
        Field field = MainActivity.class.getDeclaredField("mFragmentList");
        field.setAccessible(true);
        return ((List<Fragment>) field.get(main)).get(tab);
    }

    protected int currentTab(MainActivity main) {
        return ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
    }

    /** Delivers a push message to the app's messaging service, as push delivery would. */
    protected void deliver(JsonObject push) {
        Bundle data = new Bundle();
        data.putString("data", push.toString());
        // A service built fresh for each push, given the payload JSON as its "data" entry.
        Robolectric.buildService(WITSFCMMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a server method as a user, with more parameters as keys and values. */
    protected JsonObject callAs(JsonObject user, String method, String... keysAndValues) {
        Map<String, String> p = new HashMap<>();
        p.put("method", method);
        p.put("user_id", user.get("user_id").getAsString());
        p.put("session_id", user.get("session_id").getAsString());
        // Pairs are read two at a time: callAs(u, "topic_id", "3") adds topic_id=3. An odd count
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) p.put(keysAndValues[i], keysAndValues[i + 1]);
        return server.state.call(p, null);
    }

    /** From the home tab, opens the topic detail of Capitals (the second row's first tile). */
    protected void openCapitals(MainActivity main) throws Exception {
        // The play button on the home page leads to the topic list, whose rows openTopic then
        // indexes.
        click(page(main, 0).getView(), R.id.play_container);
        openTopic(main, 1, 0);
    }

    /** From the topic list, opens the detail of a row's tile. */
    protected void openTopic(MainActivity main, int row, int tile) throws Exception {
        LinearLayout rows = page(main, 0).getView().findViewById(R.id.topicsMainContainer);
        // Rows and tiles are numbered from zero.
        click(((LinearLayout) rows.getChildAt(row).findViewById(R.id.singleTopicContainer)).getChildAt(tile).findViewById(R.id.topicImageContainer));
    }

    /** Lays a view out as a screen 1080 pixels wide and the given height would. */
    protected void layOut(View view, int height) {
        // With EXACTLY specs the view gets exactly 1080 by the given height, whatever size it asks
        // for.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    /** Stores a user on this device as a login does. */
    protected UserModel logIn(JsonObject user, boolean favouritesSaved) {
        // The server's user JSON is mapped onto UserModel and stored just as a login reply would
        // be.
        UserModel model = new Gson().fromJson(user, UserModel.class);
        StorageUtils.saveLoginObject(model, context);
        StorageUtils.saveDataInPreferences("already_logged_in", "y", context);
        if (favouritesSaved) StorageUtils.saveDataInPreferences("is_user_fav_saved", "y", context);
        return model;
    }
}
