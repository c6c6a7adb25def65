/*
 * A contest result read from the annotated keys. It mixes types: both scores and the opponent's
 * points and gems are ints, while this user's points and gems stay strings.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;

/**
 * A contest's result for this user (gameContestResult): both scores, and the currency the user
 * and the opponent now hold.
 */
public class ResultModel {
    /**
     * A primitive int, so a missing score reads as 0.
     */
    @SerializedName("user_score")
    private int userScore;
    @SerializedName("opponent_score")
    private int opponentScore;
    @SerializedName("request_type")
    private String requestType;
    /**
     * This user's points and gems are strings, unlike opponentPoints and opponentGems below, so
     * callers must parse them before any arithmetic.
     */
    @SerializedName("points")
    private String points;
    @SerializedName("gems")
    private String gems;
    @SerializedName("opponent_points")
    private int opponentPoints;
    @SerializedName("opponent_gems")
    private int opponentGems;

    public String getGems() {
        return gems;
    }

    public int getOpponentGems() {
        return opponentGems;
    }

    public int getOpponentPoints() {
        return opponentPoints;
    }

    public int getOpponentScore() {
        return opponentScore;
    }

    public String getPoints() {
        return points;
    }

    public String getRequestType() {
        return requestType;
    }

    public int getUserScore() {
        return userScore;
    }
}
