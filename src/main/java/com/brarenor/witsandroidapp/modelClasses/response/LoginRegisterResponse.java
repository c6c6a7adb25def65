/*
 * Holds the login or registration reply as Gson reads it from JSON: a flag and message, the user's
 * data, friend and global ranking lists, categories, two encounter lists and active tournaments.
 * It has no explicit constructor, so Gson builds it through the default one and then fills the
 * fields by key. Every list except the global ranking has a setter, so rankingByGlobalList can
 * only be read.
 */
package com.brarenor.witsandroidapp.modelClasses.response;

import com.google.gson.annotations.SerializedName;
import com.brarenor.witsandroidapp.modelClasses.ActiveTournamentModel;
import com.brarenor.witsandroidapp.modelClasses.CategoryModel;
import com.brarenor.witsandroidapp.modelClasses.FriendModel;
import com.brarenor.witsandroidapp.modelClasses.OfflineEncounter;
import com.brarenor.witsandroidapp.modelClasses.UserModel;

import java.util.ArrayList;

public class LoginRegisterResponse {

    /**
     * A missing flag key leaves this int at 0.
     */
    @SerializedName("flag")
    int flag;

    @SerializedName("message")
    String message;

    @SerializedName("user_data")
    UserModel userModel;

    @SerializedName("friends")
    ArrayList<FriendModel> friendModelList;

    /**
     * Global ranking entries use the same FriendModel type as friends and differ only by their
     * key.
     */
    @SerializedName("ranking_by_global")
    ArrayList<FriendModel> rankingByGlobalList;

    @SerializedName("categories")
    ArrayList<CategoryModel> categoryModelList;

    /**
     * Lists are null if their key is absent or null in the JSON, so check before iterating.
     */
    @SerializedName("pending_encounters")
    ArrayList<OfflineEncounter> pendingEncountersList;

    @SerializedName("my_pending_encounters")
    ArrayList<OfflineEncounter> myPendingEncounters;

    /**
     * This key is camelCase, unlike the snake_case keys around it, and must match the JSON
     * exactly.
     */
    @SerializedName("activeTournaments")
    ArrayList<ActiveTournamentModel> activeTournamentsList;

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

    public UserModel getUserModel() {
        return userModel;
    }

    public void setUserModel(UserModel userModel) {
        this.userModel = userModel;
    }

    public ArrayList<FriendModel> getFriendModelList() {
        return friendModelList;
    }

    public void setFriendModelList(ArrayList<FriendModel> friendModelList) {
        this.friendModelList = friendModelList;
    }

    public ArrayList<CategoryModel> getCategoryModelList() {
        return categoryModelList;
    }

    public void setCategoryModelList(ArrayList<CategoryModel> categoryModelList) {
        this.categoryModelList = categoryModelList;
    }

    public ArrayList<OfflineEncounter> getPendingEncountersList() {
        return pendingEncountersList;
    }

    public void setPendingEncountersList(ArrayList<OfflineEncounter> pendingEncountersList) {
        this.pendingEncountersList = pendingEncountersList;
    }

    public ArrayList<OfflineEncounter> getMyPendingEncounters() {
        return myPendingEncounters;
    }

    public void setMyPendingEncounters(ArrayList<OfflineEncounter> myPendingEncounters) {
        this.myPendingEncounters = myPendingEncounters;
    }

    public ArrayList<ActiveTournamentModel> getActiveTournamentsList() {
        return activeTournamentsList;
    }

    public void setActiveTournamentsList(ArrayList<ActiveTournamentModel> activeTournamentsList) {
        this.activeTournamentsList = activeTournamentsList;
    }

    public ArrayList<FriendModel> getRankingByGlobalList() {
        return rankingByGlobalList;
    }
}
