/*
 * Holds the parsed server reply about a match. Gson maps each JSON key named in @SerializedName
 * onto a field, so renaming a key means changing the annotation, not the field name. Data flows
 * one way: the reply is deserialized, then read through the getters, while the constructor and
 * setters let callers build or patch an instance. Keys missing from the JSON leave their fields at
 * Java defaults: null for strings, lists and models, and 0 or false for primitives. Readers must
 * allow for those defaults.
 */
package com.brarenor.witsandroidapp.modelClasses.response;

import com.google.gson.annotations.SerializedName;
import com.brarenor.witsandroidapp.modelClasses.AnswerArrayRequest;
import com.brarenor.witsandroidapp.modelClasses.InterestedUserModel;
import com.brarenor.witsandroidapp.modelClasses.OpponentDataModel;
import com.brarenor.witsandroidapp.modelClasses.QuestionOptionsModel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Because this implements Serializable, writing an instance with Java serialization also needs
 * every non-null list element and nested model to be serializable, or the write fails with
 * NotSerializableException.
 */
public class MatchResponse implements Serializable {

    @SerializedName("flag")
    private int flag;

    @SerializedName("message")
    private String message;

    /**
     * The JSON key oId fills opponentId, so code that matches raw JSON must use the key, not the
     * field name.
     */
    @SerializedName("oId")
    private String opponentId;

    @SerializedName("displayName")
    private String displayName;

    @SerializedName("profileImage")
    private String profileImage;

    @SerializedName("points")
    private int points;

    @SerializedName("gems")
    private int gems;

    @SerializedName("oLanguage")
    private int opponentLanguage;

    @SerializedName("type")
    private int type;

    /**
     * Bound to the key type_id; the separate key typeId fills typeId2 below, so the two are
     * distinct values and can differ.
     */
    @SerializedName("type_id")
    private int typeId;

    /**
     * isBot arrives as an int while isSuperBot below is a boolean, so callers compare this one
     * numerically and test the other directly.
     */
    @SerializedName("isBot")
    private int isBot;

    @SerializedName("isSuperBot")
    private boolean isSuperBot;

    /**
     * This is null, not empty, when the reply lacks randAnswer, so check for null before
     * iterating; the same holds for every list field here.
     */
    @SerializedName("randAnswer")
    private ArrayList<Integer> randAnswersList;

    @SerializedName("contestId")
    private int contestId;

    @SerializedName("questionOptions")
    private ArrayList<QuestionOptionsModel> questionOptionsList;

    @SerializedName("interested_users")
    private InterestedUserModel interestedUserModel;

    @SerializedName("challenge_id")
    private String challengeId;

    @SerializedName("p_encounter_id")
    private String pEncounterId;

    @SerializedName("opponent_submission")
    private ArrayList<AnswerArrayRequest> opponentSubmissionsList;

    @SerializedName("opponent_data")
    private OpponentDataModel opponentDataModel;

    /**
     * The four rank fields are strings, not numbers, so ordering or arithmetic needs parsing
     * first, and parsing fails on null or non-numeric text.
     */
    @SerializedName("rank_by_points")
    private String rankByPoints;

    @SerializedName("rank_by_gems")
    private String rankByGems;

    @SerializedName("my_rank_by_points")
    private String myRankByPoints;

    @SerializedName("my_rank_by_gems")
    private String myRankByGems;

    @SerializedName("categoryName")
    private String categoryName;

    @SerializedName("typeId")
    private int typeId2;

    /**
     * status has a getter but no setter, so only deserialization writes it; the constructor leaves
     * it at 0.
     */
    @SerializedName("status")
    private int status;

    /**
     * Unlike the other fields, country has package access, so classes in this package can change
     * it without setCountry.
     */
    @SerializedName("country")
    String country;

    // It should start game on the basis of this field
    @SerializedName("should_start_game")
    private int shouldStartGame;


    /**
     * Fills only the sixteen listed fields. challengeId, pEncounterId, the opponent submissions
     * and data, the rank strings, categoryName, typeId2, status, country and shouldStartGame stay
     * null or 0 until set. Lists and models are stored as passed, so later changes made by the
     * caller show through the getters.
     */
    public MatchResponse(int flag, String message, String opponentId, String displayName, String profileImage,
                         int points, int gems, int opponentLanguage, int type, int typeId, int isBot,
                         boolean isSuperBot, ArrayList<Integer> randAnswersList, int contestId,
                         ArrayList<QuestionOptionsModel> questionOptionsList, InterestedUserModel interestedUserModel) {

        this.flag               = flag;
        this.message            = message;
        this.opponentId         = opponentId;
        this.displayName        = displayName;
        this.profileImage       = profileImage;
        this.points             = points;
        this.gems               = gems;
        this.opponentLanguage   = opponentLanguage;
        this.type               = type;
        this.typeId             = typeId;
        this.isBot              = isBot;
        this.isSuperBot         = isSuperBot;
        this.randAnswersList    = randAnswersList;
        this.contestId          = contestId;
        this.questionOptionsList= questionOptionsList;
        this.interestedUserModel= interestedUserModel;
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

    public String getOpponentId() {
        return opponentId;
    }

    public void setOpponentId(String opponentId) {
        this.opponentId = opponentId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getGems() {
        return gems;
    }

    public void setGems(int gems) {
        this.gems = gems;
    }

    public int getOpponentLanguage() {
        return opponentLanguage;
    }

    public void setOpponentLanguage(int opponentLanguage) {
        this.opponentLanguage = opponentLanguage;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getIsBot() {
        return isBot;
    }

    public void setIsBot(int isBot) {
        this.isBot = isBot;
    }

    /**
     * setSuperBot drops the "is" prefix, but Gson reads and writes the field itself, so the JSON
     * key stays isSuperBot whatever the accessors are called.
     */
    public boolean isSuperBot() {
        return isSuperBot;
    }

    public void setSuperBot(boolean superBot) {
        isSuperBot = superBot;
    }

    /**
     * Returns the list itself, not a copy, so a caller that modifies it also changes this
     * response.
     */
    public ArrayList<Integer> getRandAnswersList() {
        return randAnswersList;
    }

    public void setRandAnswersList(ArrayList<Integer> randAnswersList) {
        this.randAnswersList = randAnswersList;
    }

    public int getContestId() {
        return contestId;
    }

    public void setContestId(int contestId) {
        this.contestId = contestId;
    }

    public ArrayList<QuestionOptionsModel> getQuestionOptionsList() {
        return questionOptionsList;
    }

    public void setQuestionOptionsList(ArrayList<QuestionOptionsModel> questionOptionsList) {
        this.questionOptionsList = questionOptionsList;
    }

    public InterestedUserModel getInterestedUserModel() {
        return interestedUserModel;
    }

    public void setInterestedUserModel(InterestedUserModel interestedUserModel) {
        this.interestedUserModel = interestedUserModel;
    }

    public String getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(String challengeId) {
        this.challengeId = challengeId;
    }

    public String getpEncounterId() {
        return pEncounterId;
    }

    public void setpEncounterId(String pEncounterId) {
        this.pEncounterId = pEncounterId;
    }

    public ArrayList<AnswerArrayRequest> getOpponentSubmissionsList() {
        return opponentSubmissionsList;
    }

    public void setOpponentSubmissionsList(ArrayList<AnswerArrayRequest> opponentSubmissionsList) {
        this.opponentSubmissionsList = opponentSubmissionsList;
    }

    public OpponentDataModel getOpponentDataModel() {
        return opponentDataModel;
    }

    public void setOpponentDataModel(OpponentDataModel opponentDataModel) {
        this.opponentDataModel = opponentDataModel;
    }

    public String getRankByPoints() {
        return rankByPoints;
    }

    public void setRankByPoints(String rankByPoints) {
        this.rankByPoints = rankByPoints;
    }

    public String getRankByGems() {
        return rankByGems;
    }

    public void setRankByGems(String rankByGems) {
        this.rankByGems = rankByGems;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getMyRankByPoints() {
        return myRankByPoints;
    }

    public void setMyRankByPoints(String myRankByPoints) {
        this.myRankByPoints = myRankByPoints;
    }

    public String getMyRankByGems() {
        return myRankByGems;
    }

    public void setMyRankByGems(String myRankByGems) {
        this.myRankByGems = myRankByGems;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Returns the value from the JSON key typeId, not type_id; getTypeId gives the other one.
     */
    public int getTypeId2() {
        return typeId2;
    }

    public void setTypeId2(int typeId2) {
        this.typeId2 = typeId2;
    }

    public int getStatus() {
        return status;
    }

    /**
     * This is read only, like getStatus, so it stays 0 for instances made by the constructor.
     */
    public int getShouldStartGame() {
        return shouldStartGame;
    }
}
