/*
 * Holds a ranking reply parsed by Gson: a flag and a message plus three FriendModel lists keyed
 * ranking_by_global, ranking_by_country and ranking_by_gems. Callers read each list through its
 * getter. A list whose key is missing stays null rather than empty.
 */
package com.brarenor.witsandroidapp.modelClasses.response;

import com.google.gson.annotations.SerializedName;
import com.brarenor.witsandroidapp.modelClasses.FriendModel;

import java.io.Serializable;
import java.util.ArrayList;

public class RankMainResponse implements Serializable {

    /**
     * Every field here has package access, so classes in this package can bypass the setters.
     */
    @SerializedName("flag")
    int flag;

    @SerializedName("message")
    String message;

    @SerializedName("ranking_by_global")
    ArrayList<FriendModel> rankByGlobalList;

    @SerializedName("ranking_by_country")
    ArrayList<FriendModel> rankByCountryList;

    @SerializedName("ranking_by_gems")
    ArrayList<FriendModel> rankByGemsList;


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

    /**
     * Returns the stored list, not a copy; the other two list getters behave the same way.
     */
    public ArrayList<FriendModel> getRankByGlobalList() {
        return rankByGlobalList;
    }

    public void setRankByGlobalList(ArrayList<FriendModel> rankByGlobalList) {
        this.rankByGlobalList = rankByGlobalList;
    }

    public ArrayList<FriendModel> getRankByCountryList() {
        return rankByCountryList;
    }

    public void setRankByCountryList(ArrayList<FriendModel> rankByCountryList) {
        this.rankByCountryList = rankByCountryList;
    }

    public ArrayList<FriendModel> getRankByGemsList() {
        return rankByGemsList;
    }

    public void setRankByGemsList(ArrayList<FriendModel> rankByGemsList) {
        this.rankByGemsList = rankByGemsList;
    }
}
