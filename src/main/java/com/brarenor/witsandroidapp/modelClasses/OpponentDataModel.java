/*
 * Three strings naming an opponent by id, name and image, read from the annotated keys. It is
 * Serializable, so it can be passed in an Intent or Bundle.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * The player 1 of a pending encounter that player 2 accepts.
 */
public class OpponentDataModel implements Serializable {
    @SerializedName("opponent_id")
    private String opponentId;
    @SerializedName("opponent_name")
    private String opponentName;
    @SerializedName("opponent_image")
    private String opponentImage;

    public String getOpponentId() {
        return opponentId;
    }

    public String getOpponentImage() {
        return opponentImage;
    }

    public String getOpponentName() {
        return opponentName;
    }
}
