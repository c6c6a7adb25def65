/*
 * Stand-in for Firebase Cloud Messaging's token service (push delivery can't be had here): the
 * token is one random id made for this installation and kept in its preferences.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final SharedPreferences preferences;

    private FirebaseMessaging(Context context) {
        preferences = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
    }

    /**
     * This method takes a context, where Firebase's getInstance takes none.
     */
    public static synchronized FirebaseMessaging getInstance(Context context) {
        if (instance == null) instance = new FirebaseMessaging(context.getApplicationContext());
        return instance;
    }

    /**
     * The task is already complete, where Firebase's resolves only after a server round trip.
     */
    public Task<String> getToken() {
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
