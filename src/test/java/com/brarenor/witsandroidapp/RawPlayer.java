/*
 * A scripted opponent for match tests: a socket.io client that connects on its own connection and
 * records every event the server sends. The constructor connects and blocks in await until the
 * server's "connected" event arrives. emit sends a JSON body that always carries this player's
 * user id, and answer builds an answer from a match's question data. await keeps idling the app's
 * main looper while it waits, so the app under test goes on running on the same thread.
 */
package com.brarenor.witsandroidapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import org.json.JSONObject;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import gameserver.GameServer;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/** The other player of a match: a plain socket.io client that the test drives. */
final class RawPlayer {
    /**
     * This player's user id, put into every emitted body.
     */
    final String id;
    private final Socket socket;
    /**
     * One entry per incoming event, holding the event name at index 0 and its arguments after it.
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    RawPlayer(GameServer server, JsonObject user) throws Exception {
        id = user.get("user_id").getAsString();
        IO.Options options = new IO.Options();
        // forceNew makes socket.io open a new connection instead of reusing one to the same URL,
        // so this player never shares the app's socket.
        options.forceNew = true;
        socket = IO.socket(server.url(), options);
        socket.onAnyIncoming(new Emitter.Listener() {
            public void call(Object... args) {
                events.add(args);
            }
        });
        socket.connect();
        await("connected");
    }

    void emit(String event, Object... keysAndValues) throws Exception {
        JSONObject data = new JSONObject();
        data.put("user_id", id);
        // Arguments come in key/value pairs; an odd count throws on the last key, a key that is
        // not a String fails the cast, and a pair keyed "user_id" replaces this player's id.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        socket.emit(event, data);
    }

    /** The next event of that name, its first argument as JSON; the app runs meanwhile. */
    JSONObject await(String event) throws Exception {
        // Gives up after ten seconds; each round runs the app's looper, then waits up to 20 ms for
        // an event.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] e = events.poll(20, TimeUnit.MILLISECONDS);
            // Events of other names are taken off the queue and dropped, so a later await for them
            // will not see them; the first argument is parsed from its string form.
            if (e != null && event.equals(e[0])) return new JSONObject(String.valueOf(e[1]));
        }
        // fail throws, so the null after it is never returned.
        fail("no " + event);
        return null;
    }

    /** This player's answer to a question of a contest: the right option, a wrong one, or none. */
    void answer(JSONObject match, int question, String correctness, int seconds) throws Exception {
        JSONObject q = match.getJSONArray("questionOptions").getJSONObject(question);
        String option = "-1";
        // "2" skips the loop and leaves option "-1", meaning no answer. "1" keeps the option with
        // is_correct 1, and any other value keeps one without it; the last match wins, so with
        // flags 0,1,0,0 and "0" the fourth option is sent.
        for (int i = 0; i < 4 && !correctness.equals("2"); i++) {
            JSONObject o = q.getJSONArray("options").getJSONObject(i);
            if ((o.getInt("is_correct") == 1) == correctness.equals("1")) option = o.getString("id");
        }
        // Seconds go as a string, and request_type is always "points".
        emit("individualQuestionResult", "question_id", q.getString("question_id"), "contest_id", match.getString("contestId"),
                "q_option_id", option, "is_correct", correctness, "seconds", String.valueOf(seconds), "request_type", "points");
    }

    void close() {
        socket.disconnect();
    }
}
