/*
 * Checks where the app goes at launch and from the tutorial. splash() starts SplashActivity and
 * runs 2.5 seconds of main-looper time so it can move on, and next then checks which activity it
 * started. With no login the next screen is the tutorial. The logIn used by the other cases leads
 * either to topic picking, marked as coming from launch, or to the main screen. The tutorial has
 * five pages and shows its start button only on the last one, which opens login.
 */
package com.brarenor.witsandroidapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.brarenor.witsandroidapp.activity.LoginActivity;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.activity.SelectTopicActivity;
import com.brarenor.witsandroidapp.activity.ShowTutorialActivity;
import com.brarenor.witsandroidapp.activity.SplashActivity;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class StartTest extends AppTest {

    /**
     * Without the 2.5 seconds of looper time the splash screen has not yet started anything for
     * next to find.
     */
    private SplashActivity splash() {
        SplashActivity splash = start(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(2500, TimeUnit.MILLISECONDS);
        return splash;
    }

    @Test
    public void aNewUserSeesTheTutorial() {
        next(splash(), ShowTutorialActivity.class);
    }

    @Test
    public void aUserWithoutFavouritesPicksTopicsFirst() {
        logIn(newUser(), false);
        SelectTopicActivity topics = next(splash(), SelectTopicActivity.class);
        // The topic screen is told it was opened at launch.
        assertEquals("at_launch", topics.getIntent().getStringExtra("is_from"));
    }

    @Test
    public void aUserWithFavouritesOpensTheMainScreen() {
        logIn(newUser("1", "2", "3"), true);
        next(splash(), MainActivity.class);
    }

    @Test
    public void theTutorialsLastPageOpensLogin() {
        ShowTutorialActivity tutorial = start(ShowTutorialActivity.class);
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        Button getStarted = tutorial.findViewById(R.id.getStartedBtn);
        // Five pages, so the last one is index 4; the button stays hidden until then.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.GONE, getStarted.getVisibility());
        // Jumps straight to the last page without smooth scrolling, and the idle lets the
        // page-change handling show the button.
        pager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, getStarted.getVisibility());
        getStarted.performClick();
        next(tutorial, LoginActivity.class);
    }
}
