/*
 * Maps the reply of the two tournament registration calls. A caller reads the flag, the
 * registration int and the returned tournament; message has no getter here.
 */
package com.brarenor.witsandroidapp.modelClasses.response;

import com.brarenor.witsandroidapp.modelClasses.ActiveTournamentModel;
import com.google.gson.annotations.SerializedName;

/**
 * getRegisterTournamentUser and registerUserToTournament: whether the user is registered
 * (1), and the tournament with its new participant count.
 */
public class IsUserRegisteredToTournamentResponse {
    @SerializedName("flag")
    private int flag;
    @SerializedName("message")
    private String message;
    /**
     * An int that is zero when the key is missing. Compare it with 1, as GeneralUtils does with
     * the stored registration value.
     */
    @SerializedName("is_user_registered")
    private int isUserRegistered;
    @SerializedName("tournament")
    private ActiveTournamentModel tournamentModel;

    public int getFlag() {
        return flag;
    }

    public int getIsUserRegistered() {
        return isUserRegistered;
    }

    public ActiveTournamentModel getTournamentModel() {
        return tournamentModel;
    }
}
