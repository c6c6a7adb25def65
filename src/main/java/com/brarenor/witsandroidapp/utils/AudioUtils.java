/*
 * Keeps one shared instance with two MediaPlayer slots, one for a looping sound and one for a
 * one-shot sound. A new sound in a slot stops and frees the one before it. Stopping a sound
 * releases its player, so it cannot resume.
 */
package com.brarenor.witsandroidapp.utils;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the game's sounds while the "cb_sound" setting is on: one looping sound at a time (search,
 * timer) and one-shot sounds (answers, win).
 */
public class AudioUtils {
    private static AudioUtils instance;
    private MediaPlayer loopingPlayer;
    private MediaPlayer oneTimePlayer;

    public static AudioUtils getInstance(Context context) {
        if (instance == null)
            instance = new AudioUtils();
        return instance;
    }

    private static boolean isSoundOn(Context context) {
        // Sound is on unless the preference holds exactly "false"; an unset preference reads as
        // "true".
        return !StorageUtils.getDataFromPreferences("cb_sound", "true", context).equals("false");
    }

    public void startLoopingSound(Context context, int soundId) {
        // Runs before the setting check, so a call made with sound off still stops a loop that is
        // playing.
        pauseLoopingSounds();
        if (!isSoundOn(context))
            return;
        // Built from the application context. MediaPlayer.create returns null when the resource
        // cannot be played, hence the null check.
        loopingPlayer = MediaPlayer.create(context.getApplicationContext(), soundId);
        if (loopingPlayer != null) {
            loopingPlayer.setLooping(true);
            loopingPlayer.start();
        }
    }

    public void startSoundOneTime(Context context, int soundId) {
        if (!isSoundOn(context))
            return;
        release(oneTimePlayer);
        oneTimePlayer = MediaPlayer.create(context.getApplicationContext(), soundId);
        if (oneTimePlayer != null)
            oneTimePlayer.start();
    }

    public void pauseLoopingSounds() {
        release(loopingPlayer);
        loopingPlayer = null;
    }

    public void pauseAllSounds() {
        pauseLoopingSounds();
        release(oneTimePlayer);
        oneTimePlayer = null;
    }

    private static void release(MediaPlayer player) {
        if (player != null) {
            player.stop();
            player.release();
        }
    }
}
