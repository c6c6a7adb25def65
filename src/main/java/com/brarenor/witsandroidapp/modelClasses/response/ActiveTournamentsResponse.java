/*
 * Maps the active tournaments reply: the flag and message every reply carries, plus the list under
 * "activeTournaments".
 */
package com.brarenor.witsandroidapp.modelClasses.response;

import com.brarenor.witsandroidapp.modelClasses.ActiveTournamentModel;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * getActiveTournaments: the active tournaments, the first is current.
 */
public class ActiveTournamentsResponse {
    @SerializedName("flag")
    private int flag;
    @SerializedName("message")
    private String message;
    /**
     * Null when the reply lacks the key, so map the flag through GeneralUtils.returnFlag before
     * reading the list.
     */
    @SerializedName("activeTournaments")
    private ArrayList<ActiveTournamentModel> activeTournamentModels;

    public ArrayList<ActiveTournamentModel> getActiveTournamentModels() {
        return activeTournamentModels;
    }

    public int getFlag() {
        return flag;
    }

    public String getMessage() {
        return message;
    }
}
