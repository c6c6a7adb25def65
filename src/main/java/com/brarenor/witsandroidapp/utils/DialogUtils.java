/*
 * Builds and shows the app's modal dialogs: confirmations, errors, friend actions, notification
 * prompts, countdown lock screens and tournament pop-ups. Each one is inflated from a layout with
 * a shared theme and wired to click handlers that the caller passes in or that are built here.
 * Every dialog built here is stored in one static field, so most show methods first close whatever
 * that field holds, and close icons and callbacks dismiss whatever the field holds when they run.
 * The notification entry points read the current activity from the application and pick button
 * labels and actions by a numeric type. They then hand off to the generic notification dialog,
 * which builds its view on the UI thread. Friend actions go through a Retrofit request whose
 * success callback refreshes tabs, badges or a delegate, while the lock dialog fetches an unlock
 * time with Ion and counts down to it.
 */
package com.brarenor.witsandroidapp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.brarenor.witsandroidapp.CustomApplication;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.activity.FindOpponentActivity;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.modelClasses.ActiveTournamentModel;
import com.brarenor.witsandroidapp.modelClasses.FriendModel;
import com.brarenor.witsandroidapp.modelClasses.NotificationModel;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.views.Delegate;
import com.brarenor.witsandroidapp.web.WitsAPIController;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DialogUtils {

    /**
     * The one dialog this class currently tracks. Every show method overwrites it, and anonymous
     * click handlers read it at click time rather than capturing it, so a handler from an older
     * dialog acts on whichever dialog is stored by then.
     */
    static Dialog dialog;

    /**
     * Shows a two-button confirmation with an optional message and an optional profile picture.
     * The OK and cancel listeners come from the caller and do not close the dialog by themselves,
     * so they must dismiss it if it should go away.
     */
    public static void showCustomMessageDialog(final Context c, String title, String value, String btnTxtOK, String btnTxtCancel,
                                               View.OnClickListener okClick, View.OnClickListener cancelClick,
                                               DialogInterface.OnCancelListener cancelListener, String url,String suffix) {
        // Closes the previous dialog directly instead of through dismiss(), so no activity-alive
        // check is made here; the field is overwritten on the next line anyway.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new Dialog(c, R.style.CustomThemeDialog_);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_unfriend);
        // Outside taps do nothing, but the dialog stays cancelable by default, so the back key
        // cancels it and runs cancelListener when one is given.
        dialog.setCanceledOnTouchOutside(false);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvDialogTitle);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.tvDialog);
        View llUserImageContainer = dialog.findViewById(R.id.userImageContainer);

        tvTitle.setText(title);
        // A null value hides the message view entirely; otherwise the suffix is appended after a
        // space, so value "3" with suffix "gems" shows "3 gems".
        if (value == null) {
            tvMsg.setVisibility(View.GONE);
        } else {
            tvMsg.setText(value + " " + suffix);
        }
        // The same picture fallback is used for loading, for an empty URI and for a failed load,
        // with memory and disk caching; RGB_565 stores two bytes per pixel instead of the four of
        // ARGB_8888.
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic)
                .showImageForEmptyUri(R.drawable.pic)
                .showImageOnFail(R.drawable.pic)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageView profileImage = (ImageView) dialog.findViewById(R.id.userImage);
        // With no URL the whole image container is hidden, so not even the placeholder picture is
        // shown.
        if (url != null) {
            imageLoader.displayImage(url, profileImage, options);
        } else {
            llUserImageContainer.setVisibility(View.GONE);
        }

        Button btnOK = (Button) dialog.findViewById(R.id.btnDialogOK);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnDialogCancel);
        ImageView ivClose = (ImageView) dialog.findViewById(R.id.iconClose);

        btnOK.setText(btnTxtOK);

        // The close icon dismisses rather than cancels, and Android does not call an
        // OnCancelListener on dismiss, so cancelListener runs only for the back key.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnOK.setOnClickListener(okClick);
        btnCancel.setText(btnTxtCancel);
        btnCancel.setOnClickListener(cancelClick);

        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }

        // Copies the window's current attributes, then stretches the dialog to full width, sizes
        // its height to its content and centres it; the attributes are applied only after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;

        DialogUtils.dialog.show();
        DialogUtils.dialog.getWindow().setAttributes(lp);
    }



    /**
     * Closes the tracked dialog only when it is showing and, if it belongs to an activity, only
     * when that activity is neither finishing nor destroyed. This avoids dismissing a window whose
     * activity is already gone.
     */
    public static void dismiss() {

        // The dialog's context is a wrapper, so getBaseContext() reaches the context the dialog
        // was created with, which is the one that can be checked as an Activity.
        if (dialog != null) {
            if (dialog.isShowing()) {
                // Only dismiss when the owning activity is still alive
                Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
                // A base context that is not an Activity has no lifecycle to check, so the dialog
                // is dismissed straight away.
                if (context != null && context instanceof Activity) {
                    if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                        dismissWithTryCatch(dialog);
                    }
                } else {
                    dismissWithTryCatch(dialog);
                }
            }
            // The field is cleared whenever it was set, even when nothing was dismissed because
            // the dialog was hidden or its activity was gone, so the next show method starts
            // fresh.
            dialog = null;
        }
    }

    /**
     * Dismisses a dialog that may no longer be attached to a window without letting the exception
     * escape to the caller.
     */
    public static void dismissWithTryCatch(Dialog dialog) {
        try {
            // An IllegalArgumentException, which Android throws when the dialog's window is no
            // longer attached, is dropped silently; any other exception is printed and also
            // swallowed.
            dialog.dismiss();
        } catch (final IllegalArgumentException e) {
            // Do nothing
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a one-button message with a title. The whole build runs inside a try, so a failure
     * while inflating or showing is printed and no dialog appears.
     */
    static public void showDialog(Context c, String title, String value, String btnTxt, View.OnClickListener clickListener) {
        try {
            // Goes through dismiss() rather than dialog.dismiss(), so the activity-alive check
            // applies and the field is cleared before the new dialog is assigned.
            if (dialog != null) {
                dismiss();
            }
            dialog = new Dialog(c, R.style.CustomThemeDialog_);
            dialog.setCancelable(false);
            // Android's setCanceledOnTouchOutside(true) also turns cancelable back on, so the
            // setCancelable(false) above has no lasting effect: both outside taps and the back key
            // close this dialog.
            dialog.setCanceledOnTouchOutside(true);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_with_one_btn);

            TextView tvTitle = (TextView) dialog.findViewById(R.id.lblDialogTitle);
            tvTitle.setText(title);
            // The title view is made visible explicitly, because the same layout is shared with
            // showErrorDialog, which sets no title and leaves the view at the layout's own
            // visibility.
            tvTitle.setVisibility(View.VISIBLE);

            TextView tvMsg = (TextView) dialog.findViewById(R.id.txtDialog);
            tvMsg.setText(value);

            // The button in this layout is a TextView, so it is cast as one, not as a Button.
            TextView btnOK = (TextView) dialog.findViewById(R.id.btnDialog);
            btnOK.setText(btnTxt);
            btnOK.setOnClickListener(clickListener);

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a one-button error on the same layout as showDialog, with no title set and the button
     * keeping its layout text. Neither the back key nor outside taps close it, so clickListener is
     * the only way out and should dismiss it.
     */
    static public void showErrorDialog(Context c, String value, View.OnClickListener clickListener) {
        try {
            if (dialog != null) {
                dismiss();
            }
            dialog = new Dialog(c, R.style.CustomThemeDialog_);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.dialog_with_one_btn);

            TextView tvMsg = (TextView) dialog.findViewById(R.id.txtDialog);
            tvMsg.setText(value);

            TextView btnOK = (TextView) dialog.findViewById(R.id.btnDialog);
            btnOK.setOnClickListener(clickListener);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the quit/surrender confirmation with a caller-supplied window title, message and two
     * buttons. Outside taps are ignored, the back key cancels and runs cancelListener if one is
     * given, and the whole build is wrapped in a try that prints any failure.
     */
    static public void showSurrenderDialog(Context c, String windowTitle, String value, String btnTxtOK, String btnTxtCancel,
                                           View.OnClickListener okClick, View.OnClickListener cancelClick,
                                           DialogInterface.OnCancelListener cancelListener) {
        try {
            dialog = new Dialog(c, R.style.CustomThemeDialog_);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_surrender);
            dialog.setCanceledOnTouchOutside(false);

            TextView tvWinTitle = (TextView) dialog.findViewById(R.id.lblQuitGame);
            TextView tvMsg = (TextView) dialog.findViewById(R.id.lblSurrender);

            tvWinTitle.setText(windowTitle);
            tvMsg.setText(value);

            Button btnOK = (Button) dialog.findViewById(R.id.btnDialogOK);
            Button btnCancel = (Button) dialog.findViewById(R.id.btnDialogCancel);

            btnOK.setText(btnTxtOK);
            btnOK.setOnClickListener(okClick);
            btnCancel.setText(btnTxtCancel);
            btnCancel.setOnClickListener(cancelClick);

            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a fixed confirmation whose two texts come from string resources. The previous tracked
     * dialog is first closed through dismiss().
     */
    public static void showRewardUnlockDialog(Context c ,final DialogInterface.OnCancelListener cancel) {
        dismiss();
        dialog = new Dialog(c, R.style.CustomThemeDialog_);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_reward_unlock);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        TextView textView = (TextView) dialog.findViewById(R.id.tvDialogDes);
        textView.setText(c.getResources().getString(R.string.our_team_will_contact));
        // The same variable is reused for a second text view.
        textView = (TextView) dialog.findViewById(R.id.tvTitle2);
        textView.setText(c.getResources().getString(R.string.your_request_received));

        ImageView ivCross = (ImageView) dialog.findViewById(R.id.cross);
        // The cross calls the caller's listener directly and does not dismiss the dialog, so that
        // listener must close it. The listener is never registered as the dialog's
        // OnCancelListener, so the back key and outside taps close the dialog without calling it.
        ivCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel.onCancel(dialog);
            }
        });
        dialog.show();
    }

    /**
     * Shows a notification prompt with a profile picture, title, message and up to two buttons,
     * where type decides whether the cancel button appears. c must be an Activity, because the
     * view is built inside runOnUiThread on it.
     */
    public static void showNotificationDialog(final Context c, final String url, final String title, final String value, final String btnTxtOK, final String btnTxtCancel,
                                               final int type, View.OnClickListener okClick, View.OnClickListener cancelClick,
                                               DialogInterface.OnCancelListener cancelListener) {

        // The old dialog is closed on the calling thread, before the new one is built on the UI
        // thread.
        if (dialog != null) {
            dialog.dismiss();
        }

        // For type 9 an analytics event is logged whose name is the given string resource.
        if (type == 9){
            FlurryAgent.logEvent(c.getResources().getString(R.string.Offline_Encounter_Expiry));
        }

        ((Activity)c).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is assigned only when this runnable runs, so if the method is called
                // off the UI thread, the field still holds null or the old dialog until then.
                dialog = new Dialog(c, R.style.CustomThemeDialog_);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_unfriend);
                dialog.setCanceledOnTouchOutside(false);

                TextView tvTitle = (TextView) dialog.findViewById(R.id.tvDialogTitle);
                tvTitle.setText(title);
                TextView tvMsg = (TextView) dialog.findViewById(R.id.tvDialog);
                tvMsg.setText(value);

                ImageView profileImage = (ImageView) dialog.findViewById(R.id.userImage);
                ImageLoader imageLoader = ImageLoader.getInstance();
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.pic)
                        .showImageForEmptyUri(R.drawable.pic)
                        .showImageOnFail(R.drawable.pic)
                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                // The URL is not checked here; a null or empty one makes the image loader show the
                // placeholder configured with showImageForEmptyUri.
                imageLoader.displayImage(url, profileImage, options);

                Button btnOK = (Button) dialog.findViewById(R.id.btnDialogOK);
                Button btnCancel = (Button) dialog.findViewById(R.id.btnDialogCancel);
                ImageView ivClose = (ImageView) dialog.findViewById(R.id.iconClose);
                btnOK.setText(btnTxtOK);
                // These types only offer a single, centered button
                if (type == 4 ||
                        type == 10 ||
                        type == 9) {
                    // Types 4, 10 and 9 hide the cancel button and centre OK inside its
                    // LinearLayout parent; for these types btnTxtCancel and cancelClick are
                    // ignored.
                    btnCancel.setVisibility(View.GONE);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnOK.getLayoutParams();
                    layoutParams.gravity = Gravity.CENTER;
                    btnOK.setLayoutParams(layoutParams);
                } else {
                    btnCancel.setText(btnTxtCancel);
                    btnCancel.setOnClickListener(cancelClick);
                }
                ivClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                btnOK.setOnClickListener(okClick);

                if (cancelListener != null) {
                    dialog.setOnCancelListener(cancelListener);
                }
                // A failure to show, for example when the window can no longer be attached, is
                // printed instead of crashing the UI thread.
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a yes/no message whose title, text and button labels all come from the layout. The yes
     * and no listeners do not close the dialog themselves, and unlike most show methods the field
     * is simply overwritten.
     */
    static public void showMessageDialog(Context c, View.OnClickListener yesListener, View.OnClickListener noListener, DialogInterface.OnCancelListener cancelListener) {

        dialog = new Dialog(c, R.style.CustomThemeDialog_);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_message);
        dialog.setCanceledOnTouchOutside(false);

        Button btnYes = (Button) dialog.findViewById(R.id.btnDialogOK);
        Button btnNo = (Button) dialog.findViewById(R.id.btnDialogCancel);
        ImageView iconClose = (ImageView) dialog.findViewById(R.id.iconCancel);
        iconClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnYes.setOnClickListener(yesListener);
        btnNo.setOnClickListener(noListener);

        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }
        dialog.show();
    }


    /**
     * Shows a titled two-button confirmation. The cancel text and listener come before the OK ones
     * in the parameter list, so callers must pass them in that order.
     */
    public static void showMessageDialog(Context c, String title, String message
            , String btnTxtCancel, String btnTxtOK, View.OnClickListener cancelClick,
                                         View.OnClickListener okClick) {

        dialog = new Dialog(c, R.style.CustomThemeDialog_);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_message);
        dialog.setCanceledOnTouchOutside(false);

        Button btnCancel = (Button) dialog.findViewById(R.id.btnDialogCancel);
        Button btnOK = (Button) dialog.findViewById(R.id.btnDialogOK);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvDialogTitle);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.tvDialog);

        tvTitle.setText(title);
        tvMsg.setText(message);

        btnCancel.setText(btnTxtCancel);
        btnOK.setText(btnTxtOK);
        btnCancel.setOnClickListener(cancelClick);
        btnOK.setOnClickListener(okClick);
        ImageView iconCancel = (ImageView) dialog.findViewById(R.id.iconCancel);
        iconCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Handles notification types 420 and 1 for the friend module, and only while the current
     * activity is exactly MainActivity; any other type or activity shows nothing. valueScope is
     * appended after the user name in the title.
     */
    public static void showNotificationDialogFriendModule(NotificationModel notificationModel, final int type, String valueScope) {

        // The context is whatever activity the application last stored; the MainActivity casts
        // below depend on the getClass().equals check, which excludes subclasses.
        final Context context = CustomApplication.currentActivityContext;
        String yesTxt = "";
        String noTxt = "";
        // A custom message from the notification takes priority over the plain message.
        String msg = notificationModel.getCustomMessage() != null ? notificationModel.getCustomMessage() : notificationModel.getMessage();
        View.OnClickListener cancelClick = null;
        // For type 420, OK starts a challenge against the notifying user. The second button
        // refreshes the tab and, when the friends fragment is not showing, also switches to page
        // 1, which is why its label is "view" instead of "ok".
        if (type == 420 && context.getClass().equals(MainActivity.class)) {
            boolean isFriendsFragmentVisible = ((MainActivity) context).isFriendsFragmentVisible();
            if (isFriendsFragmentVisible) {
                yesTxt = context.getString(R.string.challenge);
                noTxt = context.getString(R.string.ok);
                cancelClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        ((MainActivity) CustomApplication.currentActivityContext).onRefreshTab(type);
                    }
                };
            } else {
                yesTxt = context.getString(R.string.challenge);
                noTxt = context.getString(R.string.view);
                cancelClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        ((MainActivity) CustomApplication.currentActivityContext).onRefreshTab(type);
                        ((MainActivity) CustomApplication.currentActivityContext).setCurrentItem(1);
                    }
                };
            }
            // Type 420 is not one of the single-button types, so both buttons appear. The cancel
            // listener only stores the notification's current points as gems when the back key
            // cancels the dialog.
            showNotificationDialog(context, notificationModel.getProfileImage(),
                    notificationModel.getUserName() +" "+valueScope, msg, yesTxt,
                    noTxt, type, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            invokeChallengeFlow(context, notificationModel.getUserId(), notificationModel.getUserName(), notificationModel.getProfileImage());
                        }
                    }, cancelClick, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (notificationModel.getCurrentPoints() != null) {
                                String gems = notificationModel.getCurrentPoints();
                                GeneralUtils.updateCurrencyInPreferences(context, "gems", gems);
                            }
                        }
                    });
        }

        // For type 1 the labels are reversed relative to the slots: the OK slot is labelled reject
        // and sends reject_request, while the cancel slot is labelled accept and sends
        // accept_friend.
        if (type == 1 && context.getClass().equals(MainActivity.class)) {
            boolean isFriendsFragmentVisible = ((MainActivity) context).isFriendsFragmentVisible();
            if (isFriendsFragmentVisible) {
                yesTxt = context.getString(R.string.reject);
                noTxt = context.getString(R.string.accept);
                // Both accept variants refresh the tab only after the server answers successfully;
                // the variant without the friends fragment also switches to page 1 at once,
                // without waiting for the response.
                cancelClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        friendAPI(context, "accept_friend", notificationModel.getUserId(), new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                ((MainActivity) CustomApplication.currentActivityContext).onRefreshTab(type);
                                return null;
                            }
                        });
                    }
                };
            } else {
                yesTxt = context.getString(R.string.reject);
                noTxt = context.getString(R.string.accept);
                cancelClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        friendAPI(context, "accept_friend", notificationModel.getUserId(), new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                ((MainActivity) CustomApplication.currentActivityContext).onRefreshTab(type);
                                return null;
                            }
                        });
                        ((MainActivity) CustomApplication.currentActivityContext).setCurrentItem(1);
                    }
                };
            }
            // The reject request refreshes the tab in its success callback, which friendAPI runs
            // only for a 2xx response.
            showNotificationDialog(context, notificationModel.getProfileImage(),
                    notificationModel.getUserName()+" "+valueScope, msg, yesTxt,
                    noTxt, type, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            friendAPI(context, "reject_request", notificationModel.getUserId(), new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    ((MainActivity) CustomApplication.currentActivityContext).onRefreshTab(type);
                                    return null;
                                }
                            });
                        }
                    }, cancelClick, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (notificationModel.getCurrentPoints() != null) {
                                String gems = notificationModel.getCurrentPoints();
                                GeneralUtils.updateCurrencyInPreferences(context, "gems", gems);
                            }
                        }
                    });
        }
    }

    /**
     * Shows the general notification prompt for the current activity. type picks the OK label,
     * optionally reloads the visible friends tab, and after OK decides which screen to open or
     * which stored value to update.
     */
    public static void showNotificationDialog(NotificationModel notificationModel, final int type, String valueScope) {

        final Context context = CustomApplication.currentActivityContext;

        String btnTxtCancel = context.getString(R.string.cancel);
        String btnTxtOK;
        // The OK label by type: 0 and 5 give join, 15 gives challenge, 4 and 10 give ok, and any
        // other type gives view. The cancel label is always cancel, but it is hidden for 4, 10 and
        // 9.
        switch (type) {
            case 0:
            case 5:
                btnTxtOK = context.getString(R.string.join);
                break;
            case 15:
                btnTxtOK = context.getString(R.string.challenge);
                break;
            case 4:
            case 10:
                btnTxtOK = context.getString(R.string.ok);
                break;
            default:
                btnTxtOK = context.getString(R.string.view);
        }

        // Reload the friends tab data if it is currently visible
        if ((type == 1 ||
                type == 10 ||
                type == 8)
                && context.getClass().equals(MainActivity.class)) {
            MainActivity mainActivity = (MainActivity) context;
            boolean isFriendsFragmentVisible = mainActivity.isFriendsFragmentVisible();
            if (isFriendsFragmentVisible) {
                mainActivity.reloadTabData(type, notificationModel);
            }
        }

        String msg = notificationModel.getCustomMessage() != null ? notificationModel.getCustomMessage() : notificationModel.getMessage();

        // The title is the user name, a space and valueScope; the custom message is used in place
        // of the plain one when present.
        showNotificationDialog(context, notificationModel.getProfileImage(),
                notificationModel.getUserName()+" "+valueScope, msg, btnTxtOK,
                btnTxtCancel, type, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dismiss() clears the field first, so the later dismiss() calls in cases
                        // 15 and 9/10 find it null and do nothing.
                        dismiss();
                        switch (type) {
                            // cases in which there is a request id
                            case 0:
                                // Types 0 and 5 open the opponent search only when the
                                // notification's message passes the validity check; otherwise the
                                // tap just closes the dialog.
                                if (GeneralUtils.isRequestValid(context, notificationModel.getMessage())) {
                                    Intent intent = new Intent(context, FindOpponentActivity.class);
                                    intent.putExtra("challenge_id", notificationModel.getChallengeId());
                                    intent.putExtra("is_from_notification", true);
                                    intent.putExtra("match_type", "challenge");
                                    intent.putExtra("request_type", notificationModel.getRequestType());
                                    intent.putExtra("type", notificationModel.getType());
                                    intent.putExtra("type_id", notificationModel.getTypeId());
                                    intent.putExtra("topic_name", notificationModel.getTopicName());
                                    intent.putExtra("category_name", notificationModel.getCategoryName());
                                    // CLEAR_TOP removes the activities above an existing
                                    // FindOpponentActivity, so the challenge opens in that
                                    // instance's place instead of stacking a second copy.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(intent);
                                }
                                break;

                            // Identical to case 0 apart from match_type, which is "rematch" here
                            // instead of "challenge".
                            case 5:
                                if (GeneralUtils.isRequestValid(context, notificationModel.getMessage())) {
                                    Intent intent = new Intent(context, FindOpponentActivity.class);
                                    intent.putExtra("challenge_id", notificationModel.getChallengeId());
                                    intent.putExtra("is_from_notification", true);
                                    intent.putExtra("request_type", notificationModel.getRequestType());
                                    intent.putExtra("match_type", "rematch");
                                    intent.putExtra("type", notificationModel.getType());
                                    intent.putExtra("type_id", notificationModel.getTypeId());
                                    intent.putExtra("topic_name", notificationModel.getTopicName());
                                    intent.putExtra("category_name", notificationModel.getCategoryName());
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(intent);
                                }
                                break;

                            case 15:
                                dismiss();
                                String overriddenMessage = notificationModel.getCustomMessage();
                                if (overriddenMessage == null) {
                                    // Without a custom message, one is built from the user name,
                                    // the default challenge text and the topic, each separated by
                                    // a space.
                                    overriddenMessage = notificationModel.getUserName() + " " + context.getString(R.string.challengeMsgDefault)+" " + notificationModel.getTopicName() ;
                                }
                                Intent intent = new Intent(context, FindOpponentActivity.class);
                                intent.putExtra("type", notificationModel.getType());
                                intent.putExtra("type_id", notificationModel.getTypeId());
                                intent.putExtra("topic_name", notificationModel.getTopicName());
                                // The request type comes from locally stored settings rather than
                                // from the notification, unlike cases 0 and 5. No validity check
                                // or CLEAR_TOP flag is applied here.
                                intent.putExtra("request_type", StorageUtils.getRequestTypeFromGameType(context));
                                intent.putExtra("match_type", "challenge");
                                intent.putExtra("friend_id", notificationModel.getUserId());
                                intent.putExtra("category_name", notificationModel.getCategoryName());
                                intent.putExtra("custom_message", overriddenMessage);
                                intent.putExtra("Respond_Live_Encounter", true);
                                context.startActivity(intent);
                                break;

                            // Type 8 shows tab 4 in place when MainActivity is current; otherwise
                            // it brings MainActivity forward and asks it to open fragment 4.
                            case 8:
                                Class currentClass = context.getClass();
                                if (currentClass.equals(MainActivity.class)) {
                                    ((MainActivity) context).showTab(4);
                                } else {

                                    Intent intent1 = new Intent(context, MainActivity.class);
                                    intent1.putExtra("fragment_to_open", 4);
                                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity
                                    // and delivers the extra to it, instead of creating a fresh
                                    // instance.
                                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    context.startActivity(intent1);
                                }
                                break;

                            // Types 9 and 10 store the notification's total gems, skipping null or
                            // empty values, and open no screen.
                            case 9:
                            case 10:
                                dismiss();
                                if (notificationModel.getTotalGems() != null && !notificationModel.getTotalGems().equals("")) {
                                    String gems = notificationModel.getTotalGems();
                                    GeneralUtils.updateCurrencyInPreferences(context, "gems", gems);
                                }
                                break;

                            // currentClass was declared in case 8, and a switch block shares one
                            // scope, so case 1 assigns it before use; moving or removing case 8
                            // would break the compile.
                            case 1:
                                currentClass = context.getClass();
                                if (currentClass.equals(MainActivity.class)) {
                                    ((MainActivity) context).showTabAndPassData(1, null);
                                } else {
                                    Intent intentEncounter = new Intent(context, MainActivity.class);
                                    intentEncounter.putExtra("fragment_to_open", 1);
                                    // should_reload asks the reopened MainActivity to refresh
                                    // fragment 1.
                                    intentEncounter.putExtra("should_reload", true);
                                    intentEncounter.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    context.startActivity(intentEncounter);
                                }
                                break;

                            // Type 4 stores the current points as gems and then returns to
                            // fragment 0. REORDER_TO_FRONT is not used here, unlike cases 8 and 1.
                            case 4:
                                if (notificationModel.getCurrentPoints() != null) {
                                    String gems = notificationModel.getCurrentPoints();
                                    GeneralUtils.updateCurrencyInPreferences(context, "gems", gems);
                                }
                                Intent intentHome = new Intent(context, MainActivity.class);
                                intentHome.putExtra("fragment_to_open", 0);
                                intentHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                context.startActivity(intentHome);
                                break;

                            default:
                                break;
                        }
                    }
                }, new View.OnClickListener() {
                    // The cancel button dismisses, which does not fire the cancel listener, so it
                    // stores the gems itself; the back key reaches the same update through the
                    // listener below. The close icon stores nothing.
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (notificationModel.getCurrentPoints() != null) {
                            String gems = notificationModel.getCurrentPoints();
                            GeneralUtils.updateCurrencyInPreferences(context, "gems", gems);
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (notificationModel.getCurrentPoints() != null) {
                            String gems = notificationModel.getCurrentPoints();
                            GeneralUtils.updateCurrencyInPreferences(context, "gems", gems);
                        }
                    }
                });
    }

    /**
     * Shows a two-button offline-encounter prompt whose title is replaced by a live countdown of
     * duration milliseconds. Unlike showCustomMessageDialog, the URL and message are used without
     * null checks.
     */
    public static void showOfflineEncounterDialog(final Context c,
                                                  String title,
                                                  String value,
                                                  String btnTxtOK,
                                                  String btnTxtCancel,
                                                  long duration,
                                                  View.OnClickListener okClick,
                                                  View.OnClickListener cancelClick,
                                                  DialogInterface.OnCancelListener cancelListener, String url, String valueScope) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new Dialog(c, R.style.CustomThemeDialog_);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_unfriend);
        dialog.setCanceledOnTouchOutside(false);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvDialogTitle);
        tvTitle.setText(title);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.tvDialog);
        // The message is value, a space and valueScope.
        tvMsg.setText(value+" "+valueScope);

        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic)
                .showImageForEmptyUri(R.drawable.pic)
                .showImageOnFail(R.drawable.pic)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageView profileImage = (ImageView) dialog.findViewById(R.id.userImage);
        imageLoader.displayImage(url, profileImage, options);

        Button btnOK = (Button) dialog.findViewById(R.id.btnDialogOK);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnDialogCancel);
        ImageView ivClose = (ImageView) dialog.findViewById(R.id.iconClose);
        btnOK.setText(btnTxtOK);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnOK.setOnClickListener(okClick);

        btnCancel.setText(btnTxtCancel);
        btnCancel.setOnClickListener(cancelClick);


        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }

        // Shows the remaining time as HH:MM:SS in the title
        new CountDownTimer(duration, 1000) {

            @Override
            public void onTick(long l) {
                // Each tick splits the remaining milliseconds into hours, minutes and seconds;
                // 3,723,000 ms gives 1 hour, 62 − 60 = 2 minutes and 3,723 − 3,720 = 3 seconds,
                // shown as "01:02:03". Hours above 99 widen past two digits.
                tvTitle.setText(c.getString(R.string.timeRemaining) + " " + String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(l), TimeUnit.MILLISECONDS.toMinutes(l) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(l)), TimeUnit.MILLISECONDS.toSeconds(l) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l))));
            }

            @Override
            public void onFinish() {
            }
        }.start();

        // Full width, content height and centred, applied after show() as in
        // showCustomMessageDialog.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Shows a friend action sheet whose buttons depend on the relationship status. Option 1
     * challenges the user in each of the four known statuses, option 2 adds, unfriends, accepts or
     * shows a disabled "request sent", and option 3 appears only as reject for a received request.
     */
    public static void handleFriendsModelDialog(final Context context, final FriendModel model, final Delegate delegate) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(context, R.style.CustomThemeDialog_);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_friend_mode);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        View v = dialog.findViewById(R.id.dialog_container);
        // The container zooms in from the layout's animation resource as the dialog opens.
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
        v.startAnimation(anim);

        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic)
                .showImageForEmptyUri(R.drawable.pic)
                .showImageOnFail(R.drawable.pic)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageView ivUserImage = (ImageView) dialog.findViewById(R.id.userImage);
        TextView tvDialogTitle = (TextView) dialog.findViewById(R.id.tvDialogTitle);
        TextView tvDialog = (TextView) dialog.findViewById(R.id.tvDialog);
        Button btnOption1 = (Button) dialog.findViewById(R.id.btnOption1);
        Button btnOption2 = (Button) dialog.findViewById(R.id.btnOption2);
        Button btnOption3 = (Button) dialog.findViewById(R.id.btnOption3);
        ImageView ivClose = (ImageView) dialog.findViewById(R.id.iconClose);

        imageLoader.displayImage(model.getProfileImage(), ivUserImage, options);

        tvDialogTitle.setText(model.getDisplayName());


        // The storage util is fetched once and captured by every success callback below, which
        // uses it to lower the friend-request badge.
        final MainStorageUtil util = MainStorageUtil.getInstance(context);


        // Unfriending first closes this sheet and then asks for confirmation through
        // showMessageDialog.
        if (model.getStatus().equals(Constants.USER_STATUS.ALREADY_FRIENDS.value)) {
            btnOption1.setText(context.getString(R.string.challenge));
            btnOption2.setText(context.getString(R.string.unfriend));
            btnOption2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // showMessageDialog takes the cancel text first, so "yes" goes on the
                    // cancel-slot button together with the unfriend action, while "no" goes on the
                    // OK-slot button, which only dismisses.
                    showMessageDialog(context, context.getString(R.string.confirmation), context.getString(R.string.unfriend_confirmation_text) + " '"
                                    + model.getDisplayName() + "'."
                            , context.getString(R.string.yes),
                            context.getString(R.string.no)
                            , new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismiss();
                                    friendAPI(context, "delete_request", model.getId(), new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            // The delegate hears which status changed, and the
                                            // badge count is lowered by one, only after the server
                                            // has accepted the request.
                                            delegate.callback("already_friends");
                                            util.updateFriendRequestsBadgeCount(-1);
                                            return null;
                                        }
                                    });
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismiss();
                                }
                            });
                }
            });
            btnOption3.setVisibility(View.GONE);
        } else if (model.getStatus().equals(Constants.USER_STATUS.NO_RELATIONSHIP.value)) {
            btnOption1.setText(context.getString(R.string.challenge));
            btnOption2.setText(context.getString(R.string.addFriend));
            btnOption2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    friendAPI(context, "send_request", model.getId(), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            delegate.callback("add_friend");
                            util.updateFriendRequestsBadgeCount(-1);
                            return null;
                        }
                    });
                }
            });
            btnOption3.setVisibility(View.GONE);
        } else if (model.getStatus().equals(Constants.USER_STATUS.FRIEND_REQUEST_SENT.value)) {
            btnOption1.setText(context.getString(R.string.challenge));
            btnOption2.setText(context.getString(R.string.request_sent));
            // A pending sent request leaves option 2 disabled and dimmed to 40% opacity, with no
            // listener.
            btnOption2.setEnabled(false);
            btnOption2.setAlpha(0.4f);
            btnOption3.setVisibility(View.GONE);
        } else if (model.getStatus().equals(Constants.USER_STATUS.FRIEND_REQUEST_RECEIVED.value)) {
            // A received request swaps the title for a confirmation heading and the message for a
            // question naming the sender. Accept and reject each notify the delegate with their
            // own string.
            tvDialogTitle.setText(context.getString(R.string.confirmation));
            tvDialog.setText(context.getString(R.string.friend_request_dialog_msg) + " " + model.getDisplayName() + "?");
            btnOption1.setText(context.getString(R.string.challenge));
            btnOption2.setText(context.getString(R.string.accept));
            btnOption2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    friendAPI(context, "accept_friend", model.getId(), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            delegate.callback("friend_request");
                            util.updateFriendRequestsBadgeCount(-1);
                            return null;
                        }
                    });
                }
            });
            btnOption3.setText(context.getString(R.string.reject));
            btnOption3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    friendAPI(context, "reject_request", model.getId(), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            delegate.callback("friend_request_delete");
                            util.updateFriendRequestsBadgeCount(-1);
                            return null;
                        }
                    });
                }
            });
        }

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Option 1 runs the challenge flow regardless of status, since it is wired after the
        // branches.
        btnOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                invokeChallengeFlow(context, model.getId(), model.getDisplayName(), model.getProfileImage());
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Opens the challenge tab with the friend's details, but only when the stored user passes the
     * currency check. context must be a MainActivity, since it is cast to one to switch tabs.
     */
    private static void invokeChallengeFlow(Context context, String friendId, String friendDisplayName, String friendProfileImage) {
        UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
        // Gems and points are read from the stored user model at the moment of the tap.
        boolean isUserAboveCurrency = GeneralUtils.checkCurrencyAvailability(context, userModel.getGems(), userModel.getPoints());
        if (isUserAboveCurrency) {
            Bundle bundle = new Bundle();
            bundle.putString("friend_id", friendId);
            bundle.putString("display_name", friendDisplayName);
            bundle.putString("profile_image", friendProfileImage);
            // The request type comes from locally stored settings.
            bundle.putString("request_type", StorageUtils.getRequestTypeFromGameType(context));

            ((MainActivity) context).showTabAndPassDataForChallenge(0, bundle);
        }
    }

    /**
     * Sends a friend action for the stored user and session. The callback runs only when the
     * response is successful, that is, has a 2xx status. A non-2xx response is ignored without
     * notice, and a network failure shows the general error. Retrofit on Android delivers
     * onResponse on the main thread, so the callback may touch views. An exception it throws is
     * printed.
     */
    private static void friendAPI(Context context, String actionName, String friendId, final Callable<Void> callback) {
        // The user id and session are read at call time, so each request uses the latest stored
        // session.
        UserModel model = MainStorageUtil.getInstance(context).getUserModel();
        WitsAPIController.handleFriendRequest(model.getUserId(), model.getSessionId(), StorageUtils.getLanguage(context), friendId, actionName, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Any non-2xx response skips the callback, so tabs, delegates and badges stay as
                // they were.
                if (response.isSuccessful()) {
                    try {
                        callback.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                GeneralUtils.handleError(context);
            }

        });
    }

    /**
     * Asks the server for the points unlock time and, when flag is "1", shows the lock dialog
     * counting down to it. Any other flag shows nothing. A JSONException, such as a missing key,
     * is printed and also shows nothing. A failed request shows the general error.
     */
    public static void ShowLockDialog(Context context) {
        MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(context);
        UserModel userModel = mainStorageUtil.getUserModel();
        // A form POST carrying the method name, session id and user id; the reply is read as a
        // plain string and parsed as JSON below.
        Ion.with(context)
                .load(WitsAPIController.serverUrl("https://quiz-backend.example/api/functions/api/page.php"))
                .setBodyParameter("method","getPointsUnlockTime")
                .setBodyParameter("session_id",userModel.getSessionId())
                .setBodyParameter("user_id",userModel.getUserId())
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    GeneralUtils.handleError(context);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String flag = jsonObject.getString("flag");
                    if (!flag.equals("1"))
                        return;
                    String server_current_time = jsonObject.getString("server_current_time");
                    String points_unlock_time = jsonObject.getString("points_unlock_time");
                    // The server's current time is stored on the user model before any dialog is
                    // built.
                    userModel.setServerCurrentTime(server_current_time);

                    // The previous dialog is closed only after a successful reply with flag "1",
                    // so every other outcome leaves the screen untouched.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    dialog = new Dialog(context, R.style.CustomThemeDialog_);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_freeuser_under_points);
                    dialog.setCanceledOnTouchOutside(false);
                    ImageView cancelBtn = (ImageView)dialog.findViewById(R.id.cancelBtn);
                    ImageView unlockBtn = (ImageView)dialog.findViewById(R.id.unlockBtn);
                    TextView timeRemaining = (TextView)dialog.findViewById(R.id.timeRemaining);
                    // Both times are parsed with the same pattern in the device's time zone, so
                    // their difference does not depend on that zone.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    long unlockTime = 0;
                    long serverTime = 0;
                    // If parsing fails, both values stay at 0, diff is 0 and the label shows
                    // "00:00:00" without starting a countdown.
                    if(points_unlock_time != null && server_current_time != null){
                        try {
                            Date d1 = simpleDateFormat.parse(points_unlock_time);
                            Date d2 = simpleDateFormat.parse(server_current_time);
                            unlockTime = d1.getTime();
                            serverTime = d2.getTime();
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // Math.abs makes the order irrelevant: an unlock time 90 seconds before or
                    // after the server time both give 90,000 ms, counted down in one-second ticks.
                    long diff = Math.abs(unlockTime - serverTime);
                    if(diff>0){
                        final CountDownTimer timer = new CountDownTimer(diff,1000) {
                            @Override
                            public void onTick(long l) {
                                try {
                                    // Shows the remaining time followed by the "remaining" text,
                                    // split as in the offline encounter; for example 7,265,000 ms
                                    // reads "02:01:05".
                                    timeRemaining.setText(String.format("%02d:%02d:%02d"
                                            , TimeUnit.MILLISECONDS.toHours(l)
                                            , TimeUnit.MILLISECONDS.toMinutes(l) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(l))
                                            , TimeUnit.MILLISECONDS.toSeconds(l) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l))) + " " +context.getString(R.string.remaining));
                                    String hms = String.format("%02d:%02d:%02d"
                                            , TimeUnit.MILLISECONDS.toHours(l)
                                            , TimeUnit.MILLISECONDS.toMinutes(l) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(l))
                                            , TimeUnit.MILLISECONDS.toSeconds(l) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l)));
                                    // Ask the server to restore the points right before the countdown ends
                                    if(hms.equals("00:00:01")){
                                        GeneralUtils.showLoading(context);
                                        Ion.with(context)
                                                .load(WitsAPIController.serverUrl("https://quiz-backend.example/api/functions/api/page.php"))
                                                .setBodyParameter("method","updateUserPoints")
                                                .setBodyParameter("session_id",mainStorageUtil.getUserModel().getSessionId())
                                                .setBodyParameter("user_id",mainStorageUtil.getUserModel().getUserId())
                                                .asString().setCallback(new FutureCallback<String>() {
                                            @Override
                                            public void onCompleted(Exception e, String result) {
                                                GeneralUtils.dismissDialog();
                                                try {
                                                    // The analytics event is logged before the reply is
                                                    // parsed, whether or not the server accepted the
                                                    // update.
                                                    FlurryAgent.logEvent(context.getResources().getString(R.string.Points_Added_After_48_Hours));
                                                    JSONObject jsonObject = new JSONObject(result);
                                                    String flag = jsonObject.getString("flag");
                                                    if(flag.equals("1")){
                                                        // On flag "1" the stored points become "250" and the
                                                        // tracked dialog is closed, which also cancels the
                                                        // timer through the dismiss listener.
                                                        mainStorageUtil.getUserModel().setPoints("250");
                                                        dialog.dismiss();
                                                    }

                                                } catch (JSONException e2) {
                                                    e2.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFinish() {

                            }
                        }.start();
                        // Closing the dialog stops the countdown, and with it the points request.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                timer.cancel();
                            }
                        });
                    }else{
                        // With no time difference the label shows zero and nothing is scheduled,
                        // so the points request is never sent from this dialog.
                        timeRemaining.setText("00:00:00 " + context.getString(R.string.remaining));
                    }


                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // Unlock closes the dialog and brings MainActivity forward on fragment 0,
                    // reusing the existing instance.
                    unlockBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("fragment_to_open", 0);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(intent);
                        }
                    });
                    dialog.show();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the result-screen pop-up. Cancel only closes it, while unlock opens MainActivity with
     * getStarted set and finishes the current activity, so context must be an Activity.
     */
    public static void showPopUpOnResult(Context context) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(context, R.style.CustomThemeDialog_);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_popup_result_screen);
        dialog.setCanceledOnTouchOutside(false);
        ImageView cancelBtn = (ImageView)dialog.findViewById(R.id.cancelBtn);
        ImageView unlockBtn = (ImageView)dialog.findViewById(R.id.unlockBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        unlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(context,MainActivity.class);
                // REORDER_TO_FRONT moves an existing MainActivity to the top instead of creating a
                // new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("getStarted",true);
                context.startActivity(intent);
                ((Activity)context).finish();
            }
        });
        dialog.show();
    }

    /**
     * Shows the out-of-gems pop-up, which can be closed by an outside tap, by the back key or by
     * its cancel icon.
     */
    public static void showOutOfGemsPopup(Context context) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(context, R.style.CustomThemeDialog_);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_out_of_gems);
        dialog.setCanceledOnTouchOutside(true);

        ImageView cancelBtn = dialog.findViewById(R.id.cancelBtn);
        Button buyVoucherButton = dialog.findViewById(R.id.btn_buy_voucher);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        buyVoucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InAppPurchaseUtil inAppPurchaseUtil = InAppPurchaseUtil.getInstance(context);
                // Starts the voucher purchase for the given product id, then closes the tracked
                // dialog through dismiss(), which also clears the field.
                inAppPurchaseUtil.purchaseItem("tournament_voucher_purchase_2");
                DialogUtils.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows the tournament-purchase pop-up; both of its buttons only close it.
     */
    public static void showPopUpOnTournamentPurchase(Context context) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(context, R.style.CustomThemeDialog_);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_popup_tournament_screen);
        dialog.setCanceledOnTouchOutside(false);
        ImageView cancelBtn = (ImageView)dialog.findViewById(R.id.cancelBtn);
        ImageView unlockBtn = (ImageView)dialog.findViewById(R.id.unlockBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        unlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the get-started pop-up for a tournament, with the tap on its button handled by
     * clickListener, which must close the dialog itself if needed.
     */
    public static void showPopUpOnGetStarted(Context context, ActiveTournamentModel tournament, View.OnClickListener clickListener) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // An open dialog is closed before the null check, so a null tournament closes it and shows
        // nothing, while the field keeps the closed dialog.
        if(tournament == null)
            return;
        dialog = new Dialog(context, R.style.CustomThemeDialog_);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_popup_get_started);
        dialog.setCanceledOnTouchOutside(false);
        TextView message = (TextView)dialog.findViewById(R.id.message);
        ImageView cancelBtn = (ImageView)dialog.findViewById(R.id.cancelBtn);
        Button unlockBtn = (Button) dialog.findViewById(R.id.unlockBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        unlockBtn.setOnClickListener(clickListener);

        // The reward name is inserted into the string resource with String.format, so that
        // resource must contain a matching placeholder.
        String dialogDesc = String.format(context.getString(R.string.get_started_popup_desc), tournament.getRewardName());
        message.setText(dialogDesc);

        dialog.show();
    }

    /**
     * Shows the tournament-winner pop-up with the winner's picture and name; only the cancel icon
     * or the back key closes it.
     */
    public static void showPopUpTournamentWinner(Context context, FriendModel friendModel) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(context, R.style.CustomThemeDialog_);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_popup_tournament_winner);
        dialog.setCanceledOnTouchOutside(false);
        ImageView cancelBtn = (ImageView)dialog.findViewById(R.id.cancelBtn);
        ImageView winnerImage = (ImageView)dialog.findViewById(R.id.iv_winner);
        TextView winnerName = (TextView)dialog.findViewById(R.id.tvWinnerName);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The winner text is the display name, a space and the "won tournament" string.
        winnerName.setText(friendModel.getDisplayName() + " " + context.getString(R.string.won_tournament));

        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic)
                .showImageForEmptyUri(R.drawable.pic)
                .showImageOnFail(R.drawable.pic)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        imageLoader.displayImage(friendModel.getProfileImage(), winnerImage, options);

        dialog.show();
    }
}
