/*
 * A single answer option. It is Serializable, so it can travel inside QuestionOptionsModel through
 * an Intent or Bundle.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * One of a question's four options; isCorrect is 1 for the right one.
 */
public class OptionsModel implements Serializable {
    @SerializedName("id")
    private int id;
    @SerializedName("option_text")
    private String optionText;
    /**
     * An int rather than a boolean, so callers test it against 1. A missing key leaves 0, which
     * reads as a wrong option.
     */
    @SerializedName("is_correct")
    private int isCorrect;

    public int getId() {
        return id;
    }

    public int getIsCorrect() {
        return isCorrect;
    }

    public String getOptionText() {
        return optionText;
    }
}
