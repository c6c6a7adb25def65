/*
 * A plain holder of two strings with getters and setters. Unlike the other models, it carries no
 * @SerializedName keys.
 */
package com.brarenor.witsandroidapp.modelClasses;


/**
 * One question of the tournament FAQ with its answer.
 */
public class FAQModel {
    private String question;
    private String answer;

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
