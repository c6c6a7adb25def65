/*
 * Gathers static helpers that screens call directly, sharing two pieces of state: the one loading
 * dialog held in a static field, and the user model in MainStorageUtil that the currency and
 * premium checks read. Alerts and the loading dialog skip activities that are finishing, and
 * handleError closes the loading dialog before alerting. The currency helpers write the
 * preferences first and then the in-memory user, and logout clears both before restarting at the
 * splash screen. Date text is parsed as "yyyy-MM-dd HH:mm:ss" in the device's default time zone,
 * and tournament states come from elapsed milliseconds.
 */
package com.brarenor.witsandroidapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.brarenor.witsandroidapp.CustomApplication;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.activity.SplashActivity;
import com.brarenor.witsandroidapp.modelClasses.ActiveTournamentModel;
import com.brarenor.witsandroidapp.modelClasses.FriendModel;
import com.brarenor.witsandroidapp.modelClasses.OfflineEncounter;
import com.brarenor.witsandroidapp.modelClasses.UserModel;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers shared by the screens: alerts and the loading dialog, the server's flags, the
 * user's currency and premium state, locale, dates and tournament states.
 */
public class GeneralUtils {

    /**
     * The first entry is also the fallback for an out-of-range index.
     */
    private static final String[] LOCALES = {"en", "ar"};
    /**
     * Static, so at most one loading dialog is tracked across all screens. It keeps the context it
     * was built with until it is dismissed.
     */
    private static Dialog loadingDialog;

    public static void showAlert(Context context, String message) {
        // Adding a dialog window to a finishing activity can throw, so the alert is dropped
        // instead.
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), null)
                .show();
    }

    /**
     * Like showAlertWithListenerWithoutSound, with the alert tone when sounds are on.
     */
    public static void showAlertWithListener(Context context, String message, DialogInterface.OnClickListener okListener,
                                             DialogInterface.OnCancelListener cancelListener) {
        AudioUtils.getInstance(context).startSoundOneTime(context, R.raw.wrong_answer);
        showAlertWithListenerWithoutSound(context, message, okListener, cancelListener);
    }

    public static void showAlertWithListenerWithoutSound(Context context, String message, DialogInterface.OnClickListener okListener,
                                                         DialogInterface.OnCancelListener cancelListener) {
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;
        // okListener runs on OK. cancelListener runs only when the alert is cancelled by back or a
        // tap outside, not on OK.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), okListener)
                .setOnCancelListener(cancelListener)
                .show();
    }

    /**
     * One loading dialog at a time; a new one replaces the one showing.
     */
    public static void showLoading(Context context) {
        // Dismissing first keeps an earlier dialog from staying on screen with no reference left
        // to close it.
        dismissDialog();
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;
        loadingDialog = new Dialog(context, R.style.CustomThemeDialog_);
        loadingDialog.setContentView(new ProgressBar(context));
        // Not cancelable, so back cannot close it; only dismissDialog, or a later showLoading,
        // removes it.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public static void dismissDialog() {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // its window has already gone with its activity
            }
            // Cleared even when dismiss threw, so isLoadingShown returns false afterwards.
            loadingDialog = null;
        }
    }

    public static boolean isLoadingShown() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    /**
     * Maps the server's flag: 1 success, 2 go premium, anything else a failure.
     */
    public static Constants.FLAGS returnFlag(int flag) {
        // Example: 1 gives SUCCESS, 2 gives GO_PREMIUM, and 0 or 3 give FAIL.
        if (flag == 1)
            return Constants.FLAGS.SUCCESS;
        if (flag == 2)
            return Constants.FLAGS.GO_PREMIUM;
        return Constants.FLAGS.FAIL;
    }

    /**
     * A reply that did not succeed shows the server's message.
     */
    public static void handleFlag(Context context, Constants.FLAGS flag, String message) {
        // GO_PREMIUM also counts as unsuccessful here, so it too shows the message.
        if (flag != Constants.FLAGS.SUCCESS) {
            showAlert(context, message);
        }
    }

    public static void handleError(Context context) {
        // Closes the loading dialog first so it does not stay up behind the error alert.
        dismissDialog();
        showAlert(context, context.getString(R.string.general_error));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as no connection.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }


    public static void hideKeyboard(Activity activity) {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Logs the app's signing key hash, which Facebook login needs registered.
     */
    public static void getHashKey(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null)
                return;
            for (Signature signature : info.signatures) {
                // A fresh "SHA" digest for each signature, so each logged value covers only that
                // signature. NO_WRAP keeps the Base64 text on one line.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash", Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            // Any failure is only printed, so callers never see an exception.
            e.printStackTrace();
        }
    }

    /**
     * The language index of Settings' spinner as a locale: 0 English, 1 Arabic.
     */
    public static String getLocaleString(int index) {
        // Example: 1 gives "ar", while -1 or 2 fall back to "en".
        return index >= 0 && index < LOCALES.length ? LOCALES[index] : LOCALES[0];
    }

    @SuppressWarnings("deprecation")
    public static void setLocale(Context context, String language) {
        // The device's region stays, so its country still reads as the default one.
        Locale locale = new Locale(language, Locale.getDefault().getCountry());
        // Also changes the process-wide default, so formatting that reads the default locale
        // follows the new language.
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        // Updates only this context's resources; views already built keep their text until they
        // are recreated.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static boolean isPremiumUser(Context context) {
        UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
        // The user in memory takes precedence. The "is_premium" preference, defaulting to "0", is
        // read only when there is no such user.
        String isPremium = userModel != null ? userModel.getIsPremium()
                : StorageUtils.getDataFromPreferences("is_premium", "0", context);
        return "1".equals(isPremium);
    }

    public static boolean isPremiumUserOrTournamentUser(Context context) {
        // A tournament registration counts only when the stored registration int is exactly 1.
        return isPremiumUser(context) || MainStorageUtil.getInstance(context).getIsUserRegisteredToTournament() == 1;
    }

    /**
     * A game costs gems for a premium user and points for a free one. Without enough, the out of
     * gems or the points lock dialog shows and the game must not start.
     */
    public static boolean checkCurrencyAvailability(Context context, String gems, String points) {
        if (isPremiumUser(context)) {
            // Example: a premium user with a gems value of 9 gets the out of gems popup and false;
            // a value of 10 passes.
            if (TextUtils.getIntValue(gems) < Constants.MINIMUM_REQUIRED_CURRENCY_FOR_PREMIUM_GAME) {
                DialogUtils.showOutOfGemsPopup(context);
                return false;
            }
        } else if (TextUtils.getIntValue(points) < Constants.MINIMUM_REQUIRED_CURRENCY_FOR_FREE_GAME) {
            // Example: a free user with a points value of 24 is locked, while 25 passes, since the
            // test is strictly less than.
            DialogUtils.ShowLockDialog(context);
            return false;
        }
        return true;
    }

    /**
     * A challenge can be joined only while the user can pay for the game.
     */
    public static boolean isRequestValid(Context context, String message) {
        UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
        // With no user in memory the challenge is refused without any dialog. The message argument
        // plays no part.
        return userModel != null && checkCurrencyAvailability(context, userModel.getGems(), userModel.getPoints());
    }

    /**
     * Stores a new gems or points balance in the preferences and in the user in memory.
     */
    public static void updateCurrencyInPreferences(Context context, String key, String value) {
        // Preferences first, then the in-memory user, so both hold the same balance. With no user
        // in memory, only the preference changes.
        StorageUtils.saveDataInPreferences(key, value, context);
        UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
        if (userModel != null) {
            // Any key other than "gems" or "points" reaches the preferences only.
            if (key.equals("gems"))
                userModel.setGems(value);
            else if (key.equals("points"))
                userModel.setPoints(value);
        }
    }

    public static void logout(Context context) {
        MainStorageUtil util = MainStorageUtil.getInstance(context);
        // Clears the in-memory state and drops the user model, then every preference, so
        // isPremiumUser and the currency checks find no user afterwards.
        util.clearAll();
        util.setUserModel(null);
        StorageUtils.clearAllPreferences(context);
        CustomApplication.USER_ID = "";
        Intent intent = new Intent(context, SplashActivity.class);
        // NEW_TASK lets a non-activity context start the splash screen. CLEAR_TASK removes every
        // screen behind it, so back cannot return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Both ends are included.
     */
    public static int randomInt(int min, int max) {
        // Example: randomInt(1, 3) draws nextInt(3), which gives 0 to 2, then adds 1 for 1 to 3. A
        // max below min makes the bound non-positive, and nextInt throws.
        return new Random().nextInt(max - min + 1) + min;
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, not a context's. Example: 3 dp at density 1.5 is 4.5,
        // which rounds to 5 px.
        return Math.round(dp * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static int getToolbarHeight(Context context) {
        TypedArray attrs = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // Gives 0 when the theme sets no action bar size. The array is recycled because
        // TypedArrays are pooled.
        int height = (int) attrs.getDimension(0, 0);
        attrs.recycle();
        return height;
    }



    /**
     * Art for a topic; every topic shows the app's placeholder.
     */
    public static int getImageNameFromId(int topicId) {
        return R.drawable.icon;
    }

    /**
     * Flag for a country; every country shows the placeholder flag.
     */
    public static int getFlagFromCountryName(String countryName) {
        return R.drawable.flag_placeholder;
    }

    public static String getLevelString(Context context, String level) {
        return "Level " + TextUtils.getIntValue(level);
    }

    /**
     * A level for every 100 points or gems, from level 1.
     */
    public static String getRankFromPoints(Context context, String points) {
        // Example: a points value of 250 gives 250 / 100 + 1 = 3, so "Level 3"; values from 0 to
        // 99 give "Level 1".
        return getLevelString(context, String.valueOf(TextUtils.getIntValue(points) / 100 + 1));
    }

    public static String getRankForMatch(Context context, String rank) {
        // Example: "5" gives "#5", while null or empty gives an empty string.
        return rank == null || rank.isEmpty() ? "" : "#" + rank;
    }

    /**
     * hh:mm:ss of a duration.
     */
    public static String getFormattedTime(long millis) {
        // Hours do not wrap at 24. Example: 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and
        // 3725 % 60 = 5 seconds, so "01:02:05".
        return String.format(Locale.US, "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) % 60, TimeUnit.MILLISECONDS.toSeconds(millis) % 60);
    }

    /**
     * A "yyyy-MM-dd HH:mm:ss" time as a Calendar; no time, or one that does not parse, is the
     * epoch, so rows without a date sort last.
     */
    public static Calendar getCalenderFromTime(String time) {
        Calendar calendar = Calendar.getInstance();
        // Reset before parsing, because Calendar.getInstance starts at the current time.
        calendar.setTimeInMillis(0);
        if (time != null) {
            try {
                // Parsed in the device's default time zone with Locale.US, so digits read the same
                // whatever the app language.
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time));
            } catch (ParseException e) {
                // no date
            }
        }
        return calendar;
    }

    /**
     * Where the tournament stands at this moment against its start: kick-off comes actual hours
     * and minutes after the start, and the end the tournament's duration after kick-off.
     */
    public static int getTournamentState(ActiveTournamentModel model, long startTime) {
        long elapsed = System.currentTimeMillis() - startTime;
        // Example: an actual hour of 1 and minute of 30 put kick-off 90 minutes after the start; a
        // 2 hour duration then puts the end at 210 minutes.
        long kickOff = TimeUnit.HOURS.toMillis(TextUtils.getIntValue(model.getActualHour()))
                + TimeUnit.MINUTES.toMillis(TextUtils.getIntValue(model.getActualMin()));
        long end = kickOff + TimeUnit.HOURS.toMillis(TextUtils.getIntValue(model.getTournamentDurationHour()))
                + TimeUnit.MINUTES.toMillis(TextUtils.getIntValue(model.getTournamentDurationMin()));
        // No start time, or one still ahead (negative elapsed), gives ACTIVE before kickOff or end
        // are compared.
        if (startTime <= 0 || elapsed < 0)
            return Constants.TournamentState.ACTIVE.value;
        if (elapsed < kickOff)
            return Constants.TournamentState.PREP_TIME.value;
        // Example: 100 minutes elapsed with the figures above is past 90 and under 210, so
        // KICKED_OFF; 210 or more gives ENDED.
        if (elapsed < end)
            return Constants.TournamentState.KICKED_OFF.value;
        return Constants.TournamentState.ENDED.value;
    }

    /**
     * The encounters still open: those whose valid_till lies after the server's current_time.
     */
    public static ArrayList<OfflineEncounter> getValidEncounters(ArrayList<OfflineEncounter> encounters) throws ParseException {
        // Both times go through the same format and zone, so the zone cancels out of the
        // comparison.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        ArrayList<OfflineEncounter> valid = new ArrayList<>();
        for (OfflineEncounter encounter : encounters) {
            // after is strict, so an encounter ending exactly at the current time is dropped. One
            // unparsable date throws, and then no list is returned.
            if (format.parse(encounter.getValidTill()).after(format.parse(encounter.getCurrentTime()))) {
                valid.add(encounter);
            }
        }
        return valid;
    }

    public static int getPendingRequestCount(ArrayList<FriendModel> friends) {
        int count = 0;
        for (FriendModel friend : friends) {
            // Header rows are skipped, and only status "2", a request received, counts.
            if (friend.getType() != Constants.MODEL_TYPE.HEADER
                    && Constants.USER_STATUS.FRIEND_REQUEST_RECEIVED.value.equals(friend.getStatus())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Asks the user to share the app.
     */
    public static void shareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invite_friends_on_wits));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    /**
     * Opens the gallery; the picked image comes back with request code 252.
     */
    public static void startGalleryByIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // The result arrives in this activity's onActivityResult along with the picked image's
        // uri.
        activity.startActivityForResult(intent, 252);
    }

    /**
     * The file behind a picked image: a file uri's path, or the content provider's data column.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        // File uris already hold the path, so no query is needed.
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null)
            return null;
        try {
            // An empty cursor gives null. A provider without the data column makes
            // getColumnIndexOrThrow throw.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
        } finally {
            // Closed in finally, so the cursor is released on a null result and when a read
            // throws.
            cursor.close();
        }
    }

    /**
     * Drops the backgrounds and children of a view tree that is going away.
     */
    public static void unbindDrawables(View view) {
        if (view == null)
            return;
        // Unhooking the callback stops the drawable from keeping a reference to the view.
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        // AdapterView refuses removeAllViews by throwing, so its children are left in place.
        if (view instanceof ViewGroup && !(view instanceof android.widget.AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each child is unbound first; the parent removes all of them afterwards.
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
