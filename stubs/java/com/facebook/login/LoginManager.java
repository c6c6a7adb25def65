/*
 * Stand-in for Facebook sign-in (a sign-in service, which can't be reached here): signing in
 * succeeds at once as one stand-in Facebook user, whose profile GraphRequest hands back.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    public static final String PROFILE_ID = "100000000000001";
    public static final String PROFILE_NAME = "Facebook User";
    public static final String PROFILE_EMAIL = "facebook.user@example.com";

    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * No sign-in screen is shown, and the activity and permissions are ignored. onSuccess always
     * follows in a main-thread post.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onSuccess(new LoginResult(new AccessToken(PROFILE_ID)));
            }
        });
    }
}
