/*
 * A question with its text, optional image and option list, read from the annotated keys. It is
 * Serializable as a whole because ArrayList and OptionsModel both are.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A question of a match with its options.
 */
public class QuestionOptionsModel implements Serializable {
    @SerializedName("question_id")
    private int questionId;
    @SerializedName("question_text")
    private String questionText;
    /**
     * Null when the response has no question_image key.
     */
    @SerializedName("question_image")
    private String questionImage;
    /**
     * Returned as the stored list, not a copy; it is null when the options key is missing.
     */
    @SerializedName("options")
    private ArrayList<OptionsModel> optionsModelList;

    public ArrayList<OptionsModel> getOptionsModelList() {
        return optionsModelList;
    }

    public int getQuestionId() {
        return questionId;
    }

    public String getQuestionImage() {
        return questionImage;
    }

    public String getQuestionText() {
        return questionText;
    }
}
