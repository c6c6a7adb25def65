/*
 * Receives Firebase data messages, parses the JSON in their "data" entry into a NotificationModel,
 * and then either handles it inside the running activity or posts a system notification.
 * onMessageReceived passes the string to parseNotification. parseNotification calls
 * shouldShowNotificationWithinApplication, which reads the shared static
 * CustomApplication.currentActivityContext, to choose between processNotification (dialogs, badge
 * and storage updates, tab reloads) and showNotificationInNotificationBar (a PendingIntent routed
 * by type). Integer type codes pick the behaviour on both paths, and getTitleFromType supplies the
 * titles. The default notification sound then plays unless the push preference suppressed the bar
 * notification.
 */
package com.brarenor.witsandroidapp.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brarenor.witsandroidapp.CustomApplication;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.activity.FindOpponentActivity;
import com.brarenor.witsandroidapp.activity.GamePlayActivity;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.activity.ResultActivity;
import com.brarenor.witsandroidapp.activity.SplashActivity;
import com.brarenor.witsandroidapp.modelClasses.NotificationModel;
import com.brarenor.witsandroidapp.modelClasses.OfflineEncounter;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.utils.DialogUtils;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;

import java.util.Random;

import org.json.JSONObject;

public class WITSFCMMessagingService  extends FirebaseMessagingService {
    /**
     * The same id is used to create the channel on Android 8.0+ and to build every notification,
     * so the two must match.
     */
    private static final String CHANNEL_ID ="CHANNEL_ID" ;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message without a "data" entry passes null on. JSON parsing then fails, and the outer
        // catch in parseNotification absorbs the failure, so nothing is shown.
        if (remoteMessage == null) return;
        String dataStrFromServer =remoteMessage.getData().get("data");
        parseNotification(dataStrFromServer);

    }

    private void parseNotification(String string){
        try{
            // The payload is parsed twice: JSONObject is used for the key check and the log line,
            // and Gson maps the same text onto NotificationModel.
            JSONObject object = new JSONObject(string);
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson customGson = gsonBuilder.create();
            NotificationModel notificationModel = customGson.fromJson(object.toString(), NotificationModel.class);
            // When "notificationType" is absent the type stays 0, which is a challenge code. For
            // example, {"message":"hi"} on the bar path opens FindOpponentActivity with match_type
            // "challenge".
            int notificationType=0;
            Log.i("WITS","notification json : "+object.toString());
            if (object.has("notificationType")){
                notificationType = notificationModel.getNotificationType();
            }
            boolean showSound = true;
            // Tournament notifications (16, 17) always go to the notification bar
            if (shouldShowNotificationWithinApplication() && notificationType!=16 && notificationType!=17){
                // In-app handling casts the current activity to MainActivity for several types. If
                // that cast or anything else throws, the message falls back to the notification
                // bar without consulting "cb_push".
                try{
                    processNotification(CustomApplication.currentActivityContext, notificationType, notificationModel);
                }catch (Exception e){
                    e.printStackTrace();
                    showNotificationInNotificationBar(notificationModel, notificationType);
                }
            }else {
                // "cb_push" is stored by Settings as "true" or "false" and defaults to "true", so
                // push is on until the user turns it off. It gates only the notification-bar path.
                String pushEnabled = StorageUtils.getDataFromPreferences("cb_push", "true",this);
                if(pushEnabled.equals("true")) {
                    showNotificationInNotificationBar(notificationModel, notificationType);
                } else {
                    // Only a disabled push preference silences the sound; the in-app path always
                    // plays it.
                    showSound = false;
                }
            }
            if(showSound){
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Returns true only when an activity is recorded and it is not one of the three game-flow
     * screens. With no recorded activity (app not in the foreground) or during play, the bar is
     * used instead of dialogs.
     */
    public boolean shouldShowNotificationWithinApplication() {
        if (CustomApplication.currentActivityContext != null) {
            Class<?> cls = CustomApplication.currentActivityContext.getClass();
            if (cls.equals(GamePlayActivity.class)
                    || cls.equals(FindOpponentActivity.class)
                    || cls.equals(ResultActivity.class)) {
                return false;
            } else
                return true;
        } else {
            return false;
        }
    }

    /**
     * Routes the tap by type. For 1/420/4, 8 and 10, SplashActivity starts when no activity is
     * recorded and MainActivity otherwise. For 15, 16, 17 and unknown types it is always
     * SplashActivity, and for 0/5 it is FindOpponentActivity. "fragment_to_open" tells the
     * receiver which tab to show.
     */
    private void showNotificationInNotificationBar(NotificationModel notificationModel, int type) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent  = null;
        MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(getApplicationContext());

        String title = null;

        // Friend types open tab 1 and carry the model and type, so the receiver can show the
        // notification dialog.
        if (type == 1 || type == 420 || type == 4) {
            if(CustomApplication.currentActivityContext ==null) {
                notificationIntent = new Intent(this, SplashActivity.class);
            }else{
                notificationIntent = new Intent(this, MainActivity.class);
            }
            notificationIntent.putExtra("fragment_to_open",1);
            notificationIntent.putExtra("show_notification_dialog",true);
            notificationIntent.putExtra("notification_model", notificationModel);
            notificationIntent.putExtra("notificationType", type);
            title = getString(R.string.friend_request);
        }else if (type == 8){
            title = getTitleFromType(type);
            if(CustomApplication.currentActivityContext ==null) {
                notificationIntent = new Intent(this, SplashActivity.class);
            }else{
                notificationIntent = new Intent(this, MainActivity.class);
            }
            notificationIntent.putExtra("fragment_to_open",4);
        }else if(type == 10) {
            if(CustomApplication.currentActivityContext ==null) {
                notificationIntent = new Intent(this, SplashActivity.class);
            }else{
                notificationIntent = new Intent(this, MainActivity.class);
            }
            notificationIntent.putExtra("fragment_to_open",0);
            title = getTitleFromType(type);
        }else if (type == 15) {
            title = getTitleFromType(type);
            notificationIntent = new Intent(this, SplashActivity.class);
            notificationIntent.putExtra("fragment_to_open",0);
            notificationIntent.putExtra("show_notification_dialog",true);
            notificationIntent.putExtra("notification_model", notificationModel);
            notificationIntent.putExtra("notificationType", type);
        }else if (type == 0 || type == 5) {
            title = getString(R.string.challegeRequest);
            notificationIntent = new Intent(this, FindOpponentActivity.class);
            // challenge_id is attached only when the payload has one; the remaining challenge
            // extras are copied as they are, even if null.
            if(notificationModel.getChallengeId() != null){
                notificationIntent.putExtra("challenge_id", notificationModel.getChallengeId());
            }
            notificationIntent.putExtra("is_from_notification", true);
            notificationIntent.putExtra("request_type", notificationModel.getRequestType());
            notificationIntent.putExtra("type", notificationModel.getType());
            notificationIntent.putExtra("type_id", notificationModel.getTypeId());
            notificationIntent.putExtra("topic_name", notificationModel.getTopicName());
            notificationIntent.putExtra("category_name", notificationModel.getCategoryName());
            // Type 5 is a rematch and type 0 a challenge; FindOpponentActivity receives this as
            // "match_type".
            if(type == 5){
                notificationIntent.putExtra("match_type","rematch");
            }else {
                notificationIntent.putExtra("match_type","challenge");
            }
        }else if(type == 16){
            notificationIntent = new Intent(this,SplashActivity.class);
            notificationIntent.putExtra("fragment_to_open",0);
            // The broadcast is sent when the notification is posted, not when it is tapped, so any
            // registered local receivers react immediately.
            Intent intent1= new Intent("action_tournament_started");
            intent1.putExtra("type",type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);
        }else if (type == 17){
            // Marks the stored user as premium before posting. A missing user model is skipped
            // here, unlike in processNotification.
            UserModel userModel = mainStorageUtil.getUserModel();
            if(userModel != null){
                userModel.setIsPremium("1");
                mainStorageUtil.setUserModel(userModel);
            }
            notificationIntent = new Intent(this,SplashActivity.class);
            notificationIntent.putExtra("fragment_to_open",0);
            // The message is compared with a localized string resource, so "is_from" is set only
            // on an exact text match. A null message throws here, outside the inner try, so
            // parseNotification's catch swallows it and no notification or sound follows.
            if (notificationModel.getMessage().equals(getString(R.string.tournamnet_just_ended)))
                notificationIntent.putExtra("is_from","TOURNAMENT");
            Intent intent1= new Intent("action_tournament_started");
            intent1.putExtra("type",type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);
        }
   else {
            title = getTitleFromType(type);
            notificationIntent = new Intent(this, SplashActivity.class);
            notificationIntent.putExtra("fragment_to_open",0);
        }
        // getTitleFromType returns an empty string for types without a case, such as 4, 15, 16, 17
        // and 420.
        notificationIntent.putExtra("fromNotification", getTitleFromType(type));
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity (delivered
        // through onNewIntent) and removes activities above it, instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each notification gets its own request code, so each keeps its own PendingIntent and
        // tapping it delivers its own extras.
        PendingIntent intent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String message = "";
            try {
                // customMessage takes precedence over message whenever it is non-null.
                message = notificationModel.getCustomMessage() != null ? notificationModel.getCustomMessage() :  notificationModel.getMessage();
        // Channels are required from Android 8.0. Re-creating an existing channel has no effect.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(WITSFCMMessagingService.this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setColor(Color.parseColor("#008577"))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(intent);

        notification.setContentText(message);
                // nextInt(8999) yields 0 to 8998, so ids run from 1000 to 9998. Ids are random, so
                // two notifications can collide, and the later one then replaces the earlier.
                int notificationId = new Random().nextInt(8999) + 1000;
                notificationManager.notify(notificationId, notification.build());

            }catch (Exception e){
                // A failure while building or posting drops the notification, but the exception
                // stops here, so parseNotification still plays the sound.
                e.printStackTrace();
            }

    }
    /**
     * Types 0, 5 and 8 share the challenge text. Any type not listed yields "".
     */
    private String getTitleFromType(int type) {
        String title = "";
        switch (type) {
            case 0:
            case 5:
                title = getString(R.string.notification_challenge_text);
                break;
            case 1:
                title = getString(R.string.notification_added_text);
                break;
            case 8:
                title = getString(R.string.notification_challenge_text);
                break;
            case 9:
                title = getString(R.string.cancelledOfflineGame);
             break;
            case 10:
                title = getString(R.string.completedGame);
                break;
        }
        return title;
    }
    /**
     * Runs on the recorded foreground activity. Types 1/420, 8 and 10 cast it to MainActivity, so
     * on any other activity they throw, and parseNotification falls back to the bar. Types without
     * a branch (for example 4 or 15) show nothing in-app, although the sound still plays.
     */
    private void processNotification(Context context, int type, NotificationModel notificationModel) {
        if (context == null) return;
        MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(context);
        if (type == 1 || type == 420) {
            ((MainActivity) CustomApplication.currentActivityContext).reloadTabData(type, notificationModel);
            DialogUtils.showNotificationDialogFriendModule(notificationModel, type, getTitleFromType(type));
            // The friend-request badge count is updated after the tab reload and dialog, using the
            // same type code.
            mainStorageUtil.updateFriendRequestsBadgeCount(type);
        }else if (type == 8) {
            // The encounter id is passed twice, as the first and the last constructor argument.
            OfflineEncounter offlineEncounter = new OfflineEncounter(notificationModel.getEncounterId(),
                    notificationModel.getUserId(), notificationModel.getUserName(), notificationModel.getProfileImage(),
                    notificationModel.getEncounterOccurTime(), notificationModel.getValidTill(), notificationModel.getCurrentTime(),
                    notificationModel.getTopicName(), notificationModel.getEncounterId());
            // The new encounter is inserted at index 0, so the newest appears first, and the
            // pending badge is then refreshed.
            mainStorageUtil.getPendingEncountersList().add(0,offlineEncounter);
            mainStorageUtil.updatePendingEncounterBadgeCount();
            ((MainActivity) CustomApplication.currentActivityContext).reloadTabData(type, notificationModel);
            DialogUtils.showNotificationDialog(notificationModel, type, getTitleFromType(type));
        } else if (type == 0 || type == 5){
            DialogUtils.showNotificationDialog(notificationModel, type, getTitleFromType(type));
        }
        else if (type == 10) {
            // A completed game (type 10) removes its pending encounter by id before the tab
            // reloads, so the list no longer shows it.
            mainStorageUtil.removePendingEncounter(notificationModel.getEncounterId());
            ((MainActivity) CustomApplication.currentActivityContext).reloadTabData(type, notificationModel);
            DialogUtils.showNotificationDialog(notificationModel, type, getTitleFromType(type));
        }else if ( type == 16){
            Intent intent = new Intent("action_tournament_started");
            LocalBroadcastManager.getInstance(CustomApplication.currentActivityContext).sendBroadcast(intent);
            DialogUtils.showNotificationDialog(notificationModel, type, getTitleFromType(type));
        }
        else if ( type == 17){
            UserModel userModel = mainStorageUtil.getUserModel();
            userModel.setIsPremium("1");
            mainStorageUtil.setUserModel(userModel);
            Intent intent = new Intent("action_tournament_started");
            LocalBroadcastManager.getInstance(CustomApplication.currentActivityContext).sendBroadcast(intent);
            DialogUtils.showNotificationDialog(notificationModel, type, getTitleFromType(type));
        }
    }


}
