/*
 * Describes one encounter with an opponent: its id, the opponent's id, name and image, and several
 * time values, all kept as strings exactly as the JSON gives them. Unlike the other models beside
 * it, it does not implement Serializable, so it cannot go into an object stream as it stands.
 * Instances come either from Gson, which fills the fields by key, or from the nine-argument
 * constructor.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;

public class OfflineEncounter {
    @SerializedName("p_encounter_id")
    String pEncounterId;

    @SerializedName("opponent_id")
    String opponentId;

    @SerializedName("opponent_name")
    String opponentName;

    @SerializedName("o_profile_image")
    String opponentProfileImage;

    @SerializedName("encounter_occur_time")
    String encounterOccurTime;

    /**
     * validTill and encounterOccurTime are plain text, so any comparison of times needs the caller
     * to parse them first.
     */
    @SerializedName("valid_till")
    String validTill;

    /**
     * current_time is a String here and is returned unchanged, whereas ActiveTournamentModel reads
     * the same key as a long and multiplies it by 1000.
     */
    @SerializedName("current_time")
    String currentTime;

    @SerializedName("played_for")
    String playedFor;

    @SerializedName("encounter_time")
    String encounterTime;

    /**
     * Arguments follow field order, and all nine are strings, so swapping two compiles without
     * error. Gson does not run this constructor when parsing, so code added here would not apply
     * to parsed instances.
     */
    public OfflineEncounter(String pEncounterId, String opponentId, String opponentName, String opponentProfileImage,
                            String encounterOccurTime, String validTill, String currentTime, String playedFor, String encounterTime) {
        this.pEncounterId = pEncounterId;
        this.opponentId = opponentId;
        this.opponentName = opponentName;
        this.opponentProfileImage = opponentProfileImage;
        this.encounterOccurTime = encounterOccurTime;
        this.validTill = validTill;
        this.currentTime = currentTime;
        this.playedFor = playedFor;
        this.encounterTime = encounterTime;
    }

    public String getpEncounterId() {
        return pEncounterId;
    }

    public void setpEncounterId(String pEncounterId) {
        this.pEncounterId = pEncounterId;
    }

    public String getOpponentId() {
        return opponentId;
    }

    public void setOpponentId(String opponentId) {
        this.opponentId = opponentId;
    }

    public String getOpponentName() {
        return opponentName;
    }

    public void setOpponentName(String opponentName) {
        this.opponentName = opponentName;
    }

    public String getOpponentProfileImage() {
        return opponentProfileImage;
    }

    public void setOpponentProfileImage(String opponentProfileImage) {
        this.opponentProfileImage = opponentProfileImage;
    }

    public String getEncounterOccurTime() {
        return encounterOccurTime;
    }

    public void setEncounterOccurTime(String encounterOccurTime) {
        this.encounterOccurTime = encounterOccurTime;
    }

    public String getValidTill() {
        return validTill;
    }

    public void setValidTill(String validTill) {
        this.validTill = validTill;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }

    public String getPlayedFor() {
        return playedFor;
    }

    public void setPlayedFor(String playedFor) {
        this.playedFor = playedFor;
    }

    public String getEncounterTime() {
        return encounterTime;
    }

    public void setEncounterTime(String encounterTime) {
        this.encounterTime = encounterTime;
    }
}
