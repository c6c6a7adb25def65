/*
 * Stores the signed-in user, single string settings and topic lists in the app's default
 * SharedPreferences, and reads them back. saveLoginObject and getUserModel must use the same key
 * names, because the second rebuilds the UserModel only from keys the first wrote. Every method
 * here opens the same default preferences file, so clearAllPreferences wipes the user, the
 * language setting and any saved topic list together. All writes use commit(), which writes
 * synchronously before returning.
 */
package com.brarenor.witsandroidapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarenor.witsandroidapp.CustomApplication;
import com.brarenor.witsandroidapp.modelClasses.TopicsModel;
import com.brarenor.witsandroidapp.modelClasses.UserModel;

import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

    /**
     * Reads the "user_language" string through getDataFromPreferences and returns "0" when nothing
     * was saved under that key.
     */
    public static String getLanguage(Context context) {
        return getDataFromPreferences("user_language", "0", context);
    }

    /**
     * Writes each UserModel field under its own string key in one editor and commits them
     * together. It sets the static CustomApplication.USER_ID before the commit, so code reading
     * that field sees the new id even if the write later fails.
     */
    public static void saveLoginObject(UserModel userModel, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        CustomApplication.USER_ID = userModel.getUserId();
        editor.putString("id", userModel.getUserId());
        editor.putString("display_name", userModel.getDisplayName());
        editor.putString("user_name", userModel.getUserName());
        editor.putString("profile_image", userModel.getProfileImage());
        editor.putString("gender", userModel.getGender());
        editor.putString("birthday", userModel.getBirthday());
        editor.putString("about", userModel.getAbout());
        editor.putString("cur_country_name", userModel.getCountryName());
        editor.putString("city_name", userModel.getCityName());
        editor.putString("session_id", userModel.getSessionId());
        editor.putString("gems", userModel.getGems());
        editor.putString("is_premium", userModel.getIsPremium());
        editor.putString("points", userModel.getPoints());
        editor.putString("consumed_gems", userModel.getConsumedGems());
        editor.putString("referral_code", userModel.getReferralCode());
        editor.putString("rank", userModel.getRank());
        editor.putString("level", userModel.getLevel());
        editor.putString("total_friends", userModel.getTotalFriends());
        // commit() is synchronous, so a getUserModel call made right after this reads the new
        // values.
        editor.commit();
    }

    /**
     * Rebuilds the UserModel from the keys saveLoginObject wrote, or returns null when no complete
     * login is stored, for example before the first login or after clearAllPreferences.
     */
    public static UserModel getUserModel(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        UserModel userModel = null;
        String id = sharedPreferences.getString("id", null);
        String display_name = sharedPreferences.getString("display_name", null);
        String userName = sharedPreferences.getString("user_name", null);
        String profile_image = sharedPreferences.getString("profile_image", null);
        String gender = sharedPreferences.getString("gender", null);
        String birthday = sharedPreferences.getString("birthday", null);
        String about = sharedPreferences.getString("about", null);
        String cur_country_name = sharedPreferences.getString("cur_country_name", null);
        String city_name = sharedPreferences.getString("city_name", null);
        String session_id = sharedPreferences.getString("session_id", null);
        String gems = sharedPreferences.getString("gems", null);
        String is_premium = sharedPreferences.getString("is_premium", null);
        String points = sharedPreferences.getString("points", null);
        String consumedGems = sharedPreferences.getString("consumed_gems", null);
        String refCode = sharedPreferences.getString("referral_code", null);
        String rank = sharedPreferences.getString("rank", null);
        String level = sharedPreferences.getString("level", null);
        String totalFriends = sharedPreferences.getString("total_friends", null);
        // Only id, display_name, user_name, profile_image and session_id are required; the other
        // fields, such as gems or rank, may be null in the returned model. The constructor takes
        // the display name first and the id ninth, which differs from the key order above.
        if (id != null && display_name != null && userName != null && profile_image != null && session_id != null) {
            userModel = new UserModel(display_name, userName, gender, birthday, about, profile_image, cur_country_name, city_name, id, session_id, gems, is_premium, points, consumedGems, refCode, rank, level, totalFriends);
        }
        return userModel;
    }

    /**
     * Writes one string under any key. Callers read it back through getDataFromPreferences with
     * the same key.
     */
    public static void saveDataInPreferences(String key, String value, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns defaultValue when the key is absent; a key stored with a non-string type makes
     * getString throw ClassCastException.
     */
    public static String getDataFromPreferences(String key, String defaultValue, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(key, defaultValue);
    }

    /**
     * Removes every key in the default preferences, not only the login fields. Afterwards
     * getUserModel returns null, getLanguage returns "0" and getTopicsList returns null.
     */
    public static void clearAllPreferences(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Serializes the whole list into one JSON string with Gson and stores it under the caller's
     * key; getTopicsList must be called with the same key to read it back.
     */
    public static void saveTopicsList(Context context, String key, ArrayList<TopicsModel> topics) {
        String jsonTopics = new Gson().toJson(topics);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, jsonTopics);
        editor.commit();
    }

    public static ArrayList<TopicsModel> getTopicsList(Context context, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When the key was never saved this is null, and Gson's fromJson then returns null, so
        // callers get null rather than an empty list.
        String jsonTopics = sharedPreferences.getString(key, null);
        // The anonymous TypeToken subclass carries the generic type List<TopicsModel>, so Gson
        // builds TopicsModel items instead of generic maps. Gson's default List implementation is
        // ArrayList, so the assignment to ArrayList works.
        ArrayList<TopicsModel> topics = new Gson().fromJson(jsonTopics, new TypeToken<List<TopicsModel>>() {
        }.getType());
        return topics;
    }

    /**
     * Chooses the string from the premium check alone: "points" for non-premium users and "gems"
     * for premium ones. The context is passed straight to GeneralUtils.isPremiumUser.
     */
    public static String getRequestTypeFromGameType(Context context) {
        if (!GeneralUtils.isPremiumUser(context))
            return "points";
        else
            return "gems";

    }
}
