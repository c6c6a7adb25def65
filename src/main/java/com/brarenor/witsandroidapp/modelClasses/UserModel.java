/*
 * Holds the user's profile, balances and session as text fields, read by Gson under the server's
 * key names or built through the long constructor. Balances and flags are strings too, so callers
 * such as GeneralUtils parse or compare "gems", "points" and "is_premium" as text. Only a few
 * fields have setters. GeneralUtils.updateCurrencyInPreferences changes gems and points on the
 * copy held in memory, so screens see a new balance without reloading the user.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user, as the server sends it in "user_data" and getProfile, and as
 * StorageUtils keeps it in the preferences.
 */
public class UserModel {
    @SerializedName("display_name")
    private String displayName;
    @SerializedName("user_name")
    private String userName;
    @SerializedName("gender")
    private String gender;
    @SerializedName("birthday")
    private String birthday;
    @SerializedName("about")
    private String about;
    @SerializedName("profile_image")
    private String profileImage;
    @SerializedName("country_name")
    private String countryName;
    @SerializedName("city_name")
    private String cityName;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("session_id")
    private String sessionId;
    /**
     * Gem balance as text. GeneralUtils.checkCurrencyAvailability needs at least 10 of them before
     * a premium user's game.
     */
    @SerializedName("gems")
    private String gems;
    /**
     * Premium flag as text. GeneralUtils.isPremiumUser treats only exactly "1" as premium, so
     * "true", "01" or null count as free.
     */
    @SerializedName("is_premium")
    private String isPremium;
    /**
     * Point balance as text. A free user needs at least 25 of them before a game can start.
     */
    @SerializedName("points")
    private String points;
    @SerializedName("consumed_gems")
    private String consumedGems;
    @SerializedName("referral_code")
    private String referralCode;
    @SerializedName("rank")
    private String rank;
    @SerializedName("level")
    private String level;
    @SerializedName("total_friends")
    private String totalFriends;
    /**
     * Only Gson fills email: the constructor takes no email and no setter exists, so a model built
     * by hand keeps it null.
     */
    @SerializedName("email")
    private String email;
    /**
     * encounterCount and serverCurrentTime are left null by the constructor and come only from
     * Gson or their setters.
     */
    @SerializedName("encounter_count")
    private String encounterCount;
    @SerializedName("server_current_time")
    private String serverCurrentTime;

    /**
     * Takes eighteen strings in the order the fields are declared, from displayName to
     * totalFriends. Two swapped string arguments still compile, so keep this order when calling it
     * or adding a field.
     */
    public UserModel(String displayName, String userName, String gender, String birthday, String about, String profileImage, String countryName, String cityName, String userId, String sessionId, String gems, String isPremium, String points, String consumedGems, String referralCode, String rank, String level, String totalFriends) {
        this.displayName = displayName;
        this.userName = userName;
        this.gender = gender;
        this.birthday = birthday;
        this.about = about;
        this.profileImage = profileImage;
        this.countryName = countryName;
        this.cityName = cityName;
        this.userId = userId;
        this.sessionId = sessionId;
        this.gems = gems;
        this.isPremium = isPremium;
        this.points = points;
        this.consumedGems = consumedGems;
        this.referralCode = referralCode;
        this.rank = rank;
        this.level = level;
        this.totalFriends = totalFriends;
    }

    public String getAbout() {
        return about;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getCityName() {
        return cityName;
    }

    public String getConsumedGems() {
        return consumedGems;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEncounterCount() {
        return encounterCount;
    }

    public String getEmail() {
        return email;
    }

    public String getGems() {
        return gems;
    }

    public String getGender() {
        return gender;
    }

    public String getIsPremium() {
        return isPremium;
    }

    public String getLevel() {
        return level;
    }

    public String getPoints() {
        return points;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getRank() {
        return rank;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTotalFriends() {
        return totalFriends;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setEncounterCount(String encounterCount) {
        this.encounterCount = encounterCount;
    }

    /**
     * Called by GeneralUtils.updateCurrencyInPreferences after the preference is saved, keeping
     * this in-memory copy in step with it. setPoints is used the same way.
     */
    public void setGems(String gems) {
        this.gems = gems;
    }

    public void setIsPremium(String isPremium) {
        this.isPremium = isPremium;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public void setServerCurrentTime(String serverCurrentTime) {
        this.serverCurrentTime = serverCurrentTime;
    }
}
