/*
 * Shows a splash screen for 2.5 seconds, then opens the next screen according to stored
 * preferences and finishes itself. On create it logs an app-launch event, tagged with the
 * notification type when launched from a notification. It applies the stored language and, for a
 * logged-in user, loads the saved user model and topics into the MainStorageUtil singleton and
 * requests home content. The delayed runnable, held by a Handler that onDestroy clears, forwards
 * notification extras to MainActivity when they are present.
 */
package com.brarenor.witsandroidapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.flurry.android.FlurryAgent;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.views.Delegate;
import com.brarenor.witsandroidapp.web.WitsAPIController;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends AppCompatActivity implements Delegate {
    String notificationType;
    // Holds the delayed routing, which onDestroy cancels when the user leaves the splash.
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Log.d("WITS", "user id : " + StorageUtils.getDataFromPreferences("id", "", this));

        Intent intent = getIntent();

        // Only a launch from a notification carries "fromNotification".
        if (intent != null && intent.hasExtra("fromNotification")) {
            notificationType = intent.getStringExtra("fromNotification");
            Map<String, String> params = new HashMap<>();
            params.put("from", "notification");
            params.put("notificationType", notificationType);
            FlurryAgent.logEvent(getResources().getString(R.string.App_Launch), params);
        } else {
            FlurryAgent.logEvent(getResources().getString(R.string.App_Launch));
        }

        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {

                    }
                });

        // user_language defaults to "0" and must hold an integer string, since Integer.parseInt
        // throws on anything else. The index is turned into a locale string and applied before the
        // delayed routing opens any screen.
        GeneralUtils.setLocale(this, GeneralUtils.getLocaleString(Integer.parseInt(StorageUtils.getDataFromPreferences("user_language", "0", this))));


        WitsAPIController.getApiInstance();
        final MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(SplashActivity.this);
        // Registers this activity as the delegate of the shared MainStorageUtil instance.
        mainStorageUtil.setDelegate(this);

        // Each flag counts as set only when it equals "y"; the empty default or any other value
        // counts as not set.
        final String isLoggedIn = StorageUtils.getDataFromPreferences("already_logged_in", "", this);
        final String isFavMarked = StorageUtils.getDataFromPreferences("is_user_fav_saved", "", this);

        final Bundle bundle = getIntent().getExtras();
        final int fragmentToOpen;
        // Bundle.getInt returns 0 for a missing key. So an intent with extras but no
        // fragment_to_open still yields 0 and forwards the extras, and only an intent with no
        // extras gives -1.
        if (bundle != null)
            fragmentToOpen = bundle.getInt("fragment_to_open");
        else
            fragmentToOpen = -1;

        // The saved user model and topics are set on the singleton before the delay is posted, and
        // the home content request starts now rather than after the splash.
        if (isLoggedIn.equals("y")) {
            mainStorageUtil.setUserModel(StorageUtils.getUserModel(this));
            mainStorageUtil.setUserTopicsList(StorageUtils.getTopicsList(this, "user_fav_topics_list"));
            mainStorageUtil.getHomeContent(this, false);
        }

        // Routing runs 2500 ms later, and only if onDestroy has not cleared the handler first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                // A logged-in user with favourites saved goes to MainActivity, and one without
                // them goes to SelectTopicActivity marked "at_launch". Anyone not logged in goes
                // to ShowTutorialActivity.
                if (isLoggedIn.equals("y") && isFavMarked.equals("y")) {
                    intent = new Intent(SplashActivity.this, MainActivity.class);
                    // bundle is non-null here, because -1 is used only when there were no
                    // extras.
                    if (fragmentToOpen > -1) {
                        intent.putExtra("fragment_to_open", fragmentToOpen);
                        intent.putExtra("is_from", bundle.getString("is_from"));
                        // The notification model and type are forwarded only when
                        // show_notification_dialog is true; the false default skips them.
                        if (bundle.getBoolean("show_notification_dialog", false)) {
                            intent.putExtra("show_notification_dialog", true);
                            intent.putExtra("notification_model", bundle.getSerializable("notification_model"));
                            intent.putExtra("notificationType", bundle.getInt("notificationType"));
                        }
                    }
                } else {
                    if (isLoggedIn.equals("y") && !isFavMarked.equals("y")) {
                        intent = new Intent(SplashActivity.this, SelectTopicActivity.class);
                        intent.putExtra("is_from", "at_launch");
                    } else
                        intent = new Intent(SplashActivity.this, ShowTutorialActivity.class);
                }
                startActivity(intent);
                // Finishing right after starting the next screen keeps the splash out of the back
                // stack.
                SplashActivity.this.finish();
            }
        }, 2500);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports app activation to the Facebook SDK each time this activity resumes.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void callback(String data) {

    }
}
