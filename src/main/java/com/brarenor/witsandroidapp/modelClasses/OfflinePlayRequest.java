/*
 * A request body: Gson writes each field under its annotated key, for example pEncounterId as
 * p_encounter_id. The class has no constructor or accessors, only the serialized field names.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * Body of saveOfflineGameResult.php and submitFinalResult.php: one player's answers in an
 * offline encounter; p_encounter_id names the encounter player 2 answers.
 */
public class OfflinePlayRequest {
    @SerializedName("user_id")
    private String userId;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("opponent_id")
    private String opponentId;
    @SerializedName("encounter_time")
    private String encounterTime;
    @SerializedName("type")
    private String type;
    @SerializedName("type_id")
    private String typeId;
    @SerializedName("p_encounter_id")
    private String pEncounterId;
    /**
     * Serialized as the JSON array answers_array, one element per AnswerArrayRequest.
     */
    @SerializedName("answers_array")
    private ArrayList<AnswerArrayRequest> answersArray;
}
