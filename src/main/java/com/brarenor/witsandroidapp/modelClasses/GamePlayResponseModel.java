/*
 * Holds the outcome of one answered question as Gson reads it from JSON, with the point totals as
 * ints and the correctness flag and chosen option id as strings.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GamePlayResponseModel implements Serializable {

    /**
     * If a points key is missing from the JSON, Gson leaves that int field at 0, so 0 cannot be
     * told apart from an absent value.
     */
    @SerializedName("points")
    int points;

    @SerializedName("is_correct")
    String isCorrect;

    @SerializedName("q_options_id")
    String qOptionId;

    @SerializedName("earned_points")
    int earnedPoints;

    @SerializedName("points2")
    int points2;

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getIsCorrect() {
        return isCorrect;
    }

    public void setIsCorrect(String isCorrect) {
        this.isCorrect = isCorrect;
    }

    public String getqOptionId() {
        return qOptionId;
    }

    public void setqOptionId(String qOptionId) {
        this.qOptionId = qOptionId;
    }

    public int getEarnedPoints() {
        return earnedPoints;
    }

    public void setEarnedPoints(int earnedPoints) {
        this.earnedPoints = earnedPoints;
    }

    public int getPoints2() {
        return points2;
    }

    public void setPoints2(int points2) {
        this.points2 = points2;
    }
}
