/*
 * Holds one tournament entry that Gson builds from JSON, matching each @SerializedName key to its
 * field. Being Serializable, a whole instance can be written to an object stream. Nearly every
 * value is kept as text, including hours, minutes, dates and participant counts, so callers must
 * parse them. Only two getters alter what they return: getCurrentTime scales its value and
 * getActiveType replaces null with an empty string. Every other getter and setter reads or writes
 * its field as is.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ActiveTournamentModel implements Serializable {

    private String id;
    private String status;
    @SerializedName("actual_hour")
    private String actualHour;
    @SerializedName("actual_min")
    private String actualMin;
    @SerializedName("tournament_duration_hour")
    private String tournamentDurationHour;
    @SerializedName("tournament_duration_min")
    private String tournamentDurationMin;

    @SerializedName("is_played")
    private String isPlayed;

    @SerializedName("display_title")
    private String tournamentName;

    /**
     * The key spellings here and for the count further down must match the JSON exactly, so they
     * stay as written even though they differ from the field names.
     */
    @SerializedName("total_participents")
    private String totalParticipants;

    @SerializedName("expiry_date")
    private String expiryDate;

    @SerializedName("expiry_time")
    private String expiryTime;

    @SerializedName("prize_title")
    private String rewardName;

    @SerializedName("prize_image")
    private String rewardImage;

    @SerializedName("supplier_title")
    private String manufacturerName;

    @SerializedName("supplier_logo")
    private String manufacturerLogo;

    @SerializedName("prize_description")
    private String rewardDescription;

    @SerializedName("played_status")
    private String playedStatus;

    @SerializedName("active_type")
    private String activeType;

    /**
     * Because start_time and current_time are long, the JSON must hold numbers or numeric strings
     * there; Gson rejects anything else and the whole parse fails.
     */
    @SerializedName("start_time")
    private long startTime;

    @SerializedName("current_time")
    private long currentTime;

    @SerializedName("current_date_time")
    private String currentDateTime;

    @SerializedName("total_participents_count")
    private String joinedParticipantsCount;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getIsPlayed() {
        return isPlayed;
    }

    public String getTournamentName() {
        return tournamentName;
    }

    public String getTotalParticipants() {
        return totalParticipants;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getExpiryTime() {
        return expiryTime;
    }

    public String getRewardName() {
        return rewardName;
    }

    public String getRewardImage() {
        return rewardImage;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public String getManufacturerLogo() {
        return manufacturerLogo;
    }

    public String getRewardDescription() {
        return rewardDescription;
    }

    public String getPlayedStatus() {
        return playedStatus;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getJoinedParticipantsCount() {
        return joinedParticipantsCount;
    }

    public String getActualHour() {
        return actualHour;
    }

    public void setActualHour(String actualHour) {
        this.actualHour = actualHour;
    }

    public String getActualMin() {
        return actualMin;
    }

    public void setActualMin(String actualMin) {
        this.actualMin = actualMin;
    }

    public String getTournamentDurationHour() {
        return tournamentDurationHour;
    }

    public void setTournamentDurationHour(String tournamentDurationHour) {
        this.tournamentDurationHour = tournamentDurationHour;
    }

    public String getTournamentDurationMin() {
        return tournamentDurationMin;
    }

    public void setTournamentDurationMin(String tournamentDurationMin) {
        this.tournamentDurationMin = tournamentDurationMin;
    }

    public void setRewardName(String rewardName) {
        this.rewardName = rewardName;
    }

    public void setRewardImage(String rewardImage) {
        this.rewardImage = rewardImage;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Multiplies the stored value by 1000, so 1,700,000,000 becomes 1,700,000,000,000.
     * getStartTime returns its value unscaled, so the two results are not on the same scale.
     */
    public long getCurrentTime() {
        return currentTime * 1000;
    }

    public String getCurrentDateTime() {
        return currentDateTime;
    }

    /**
     * A missing or null active_type comes back as "", so callers may call equals on the result
     * without a null check.
     */
    public String getActiveType() {
        return activeType == null ? "" : activeType;
    }

    public void setJoinedParticipantsCount(String joinedParticipantsCount) {
        this.joinedParticipantsCount = joinedParticipantsCount;
    }
}
