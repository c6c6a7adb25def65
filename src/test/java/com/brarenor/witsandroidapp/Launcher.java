/*
 * Runs the app once outside the test suite. It resolves the first activity, starts it fully
 * through Robolectric, and then, until a wall-clock deadline, advances the main looper in 100 ms
 * steps and replaces the current activity whenever it starts another one. Whatever activity is
 * current at the deadline is the screen reported: its decor view is walked for visible texts and
 * then drawn into a bitmap.
 */
package com.brarenor.witsandroidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import gameserver.GameServer;

/**
 * Starts the app as a device would (README): the game server stand-in on this machine, then the
 * manifest's launcher activity, or the activity named by -Dlaunch.activity, following the
 * activities it starts for -Dlaunch.seconds (5); it prints the texts of the screen it reaches and
 * saves it as target/screen.png. Not one of the tests: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        GameServer server = Device.boot();
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("launch.activity", "");
        Intent intent = name.isEmpty() ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name.startsWith(".") ? context.getPackageName() + name : name);
        Activity activity = start(intent);
        // The deadline is in wall-clock milliseconds, while looper time only moves through idleFor
        // below.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launch.seconds", 5);
        while (System.currentTimeMillis() < end) {
            // Each pass runs the work that becomes due in 100 ms of looper time, such as delayed
            // posts. The short sleep gives background threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // getNextStartedActivity consumes the intent. Only intents naming a component can be
            // built here, so implicit ones are passed over.
            if (next != null && next.getComponent() != null) activity = start(next);
            Thread.sleep(20);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(screen);
        // Both sides are at least 1, because a zero-sized window would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. Opening the stream throws if target does
        // not exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The intent is passed on so the activity sees its extras. setup takes it through create,
        // start, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // An invisible view hides its whole subtree, so none of its texts are printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
