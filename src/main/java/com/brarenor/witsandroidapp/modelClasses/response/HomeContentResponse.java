/*
 * Holds the home screen payload that Gson reads from JSON: a status flag and message, profile
 * fields, point and gem totals, lists of categories, topics and two kinds of encounters, a
 * referral code and the current date. Gson fills the fields by their annotated keys, while the
 * fifteen-argument constructor lets other code build one by hand. Every field also has a setter,
 * so an instance can be changed after parsing.
 */
package com.brarenor.witsandroidapp.modelClasses.response;

import com.google.gson.annotations.SerializedName;
import com.brarenor.witsandroidapp.modelClasses.CategoryModel;
import com.brarenor.witsandroidapp.modelClasses.OfflineEncounter;
import com.brarenor.witsandroidapp.modelClasses.TopicsModel;

import java.util.ArrayList;

public class HomeContentResponse {

    /**
     * flag is an int, so a missing flag key leaves it at 0.
     */
    @SerializedName("flag")
    int flag;

    @SerializedName("message")
    String message;

    @SerializedName("display_name")
    String displayName;

    /**
     * isPremium, isVerifier and cashable are strings rather than booleans, so callers must compare
     * text.
     */
    @SerializedName("is_premium")
    String isPremium;

    @SerializedName("profile_image")
    String profileImage;

    @SerializedName("is_verifier")
    String isVerifier;

    /**
     * points and consumedGems are numbers sent as strings and need parsing before any arithmetic.
     */
    @SerializedName("points")
    String points;

    @SerializedName("consumed_gems")
    String consumedGems;

    /**
     * Each list is null when its key is absent or null in the JSON, and empty when the JSON array
     * is empty, so callers need to handle both cases.
     */
    @SerializedName("categories")
    ArrayList<CategoryModel> categoryModelArrayList;

    @SerializedName("topics")
    ArrayList<TopicsModel> topicsModelArrayList;

    /**
     * The two encounter lists share one type and are told apart only by their keys,
     * pending_encounters and my_pending_encounters.
     */
    @SerializedName("pending_encounters")
    ArrayList<OfflineEncounter> pendingEncountersList;

    @SerializedName("my_pending_encounters")
    ArrayList<OfflineEncounter> myEncountersList;


    /**
     * The referral code is stored and returned exactly as received, with no format check.
     */
    @SerializedName("user_referral_code")
    String userReferralCode;

    @SerializedName("cash_able")
    String cashable;

    /**
     * currentDate stays as text and is not parsed anywhere in this class.
     */
    @SerializedName("current_date")
    String currentDate;

    /**
     * Parameters follow field order, and most are adjacent strings, so swapping two compiles
     * silently. Gson does not run this constructor when parsing, and the lists passed in are
     * stored as given, not copied.
     */
    public HomeContentResponse(int flag, String message, String displayName, String isPremium, String profileImage,
                               String isVerifier, String points, String consumedGems, ArrayList<CategoryModel> categoryModelArrayList,
                               ArrayList<TopicsModel> topicsModelArrayList, ArrayList<OfflineEncounter> pendingEncountersList, ArrayList<OfflineEncounter> myEncountersList,
                               String userReferralCode, String cashable, String currentDate) {
        this.flag = flag;
        this.message = message;
        this.displayName = displayName;
        this.isPremium = isPremium;
        this.profileImage = profileImage;
        this.isVerifier = isVerifier;
        this.points = points;
        this.consumedGems = consumedGems;
        this.categoryModelArrayList = categoryModelArrayList;
        this.topicsModelArrayList = topicsModelArrayList;
        this.pendingEncountersList = pendingEncountersList;
        this.myEncountersList = myEncountersList;
        this.userReferralCode = userReferralCode;
        this.cashable = cashable;
        this.currentDate = currentDate;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getIsPremium() {
        return isPremium;
    }

    public void setIsPremium(String isPremium) {
        this.isPremium = isPremium;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getIsVerifier() {
        return isVerifier;
    }

    public void setIsVerifier(String isVerifier) {
        this.isVerifier = isVerifier;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public String getConsumedGems() {
        return consumedGems;
    }

    public void setConsumedGems(String consumedGems) {
        this.consumedGems = consumedGems;
    }

    public ArrayList<CategoryModel> getCategoryModelArrayList() {
        return categoryModelArrayList;
    }

    public void setCategoryModelArrayList(ArrayList<CategoryModel> categoryModelArrayList) {
        this.categoryModelArrayList = categoryModelArrayList;
    }

    public ArrayList<TopicsModel> getTopicsModelArrayList() {
        return topicsModelArrayList;
    }

    public void setTopicsModelArrayList(ArrayList<TopicsModel> topicsModelArrayList) {
        this.topicsModelArrayList = topicsModelArrayList;
    }

    public ArrayList<OfflineEncounter> getPendingEncountersList() {
        return pendingEncountersList;
    }

    public void setPendingEncountersList(ArrayList<OfflineEncounter> pendingEncountersList) {
        this.pendingEncountersList = pendingEncountersList;
    }

    public ArrayList<OfflineEncounter> getMyEncountersList() {
        return myEncountersList;
    }

    public void setMyEncountersList(ArrayList<OfflineEncounter> myEncountersList) {
        this.myEncountersList = myEncountersList;
    }

    public String getUserReferralCode() {
        return userReferralCode;
    }

    public void setUserReferralCode(String userReferralCode) {
        this.userReferralCode = userReferralCode;
    }

    public String getCashable() {
        return cashable;
    }

    public void setCashable(String cashable) {
        this.cashable = cashable;
    }

    public String getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }
}
