/*
 * Carries one answer in the form Gson writes it to JSON, under the snake_case keys in the
 * annotations. All four values are strings, so the caller must format the correctness flag and the
 * seconds taken. Serializable lets the object pass through a Java object stream.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AnswerArrayRequest implements Serializable {
    @SerializedName("question_id")
    String questionId;
    @SerializedName("q_option_id")
    String qOptionId;

    @SerializedName("is_ans_correct")
    String isAnsCorrect;

    @SerializedName("ans_in_sec")
    String ansInSec;

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getqOptionId() {
        return qOptionId;
    }

    public void setqOptionId(String qOptionId) {
        this.qOptionId = qOptionId;
    }

    public String getIsAnsCorrect() {
        return isAnsCorrect;
    }

    public void setIsAnsCorrect(String isAnsCorrect) {
        this.isAnsCorrect = isAnsCorrect;
    }

    public String getAnsInSec() {
        return ansInSec;
    }

    public void setAnsInSec(String ansInSec) {
        this.ansInSec = ansInSec;
    }
}
