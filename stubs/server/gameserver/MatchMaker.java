/*
 * Stand-in for the quiz game's server (see GameServer): the socket.io match server. It pairs two
 * players searching the same topic, or after a short wait offers an absent player who likes the
 * topic (an offline encounter) or a bot; it carries challenges, rematches and cancels between two
 * connected users, scores each question once both answers are in, and passes on a surrender.
 * Every reply is the JSON text the app parses.
 */
package gameserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class MatchMaker {
    static final long OPPONENT_WAIT_MS = 3000;
    private static final String[] BOT_NAMES = {"Layla Hassan", "Omar Khalid", "Sara Ali", "Yusuf Amin"};

    private final GameState state;
    private final Map<String, SocketIOClient> clients = new HashMap<>();
    private final Map<String, String[]> waiting = new HashMap<>();
    private final Map<String, ScheduledFuture<?>> waitTimers = new HashMap<>();
    private final Map<String, Map<String, String>> challenges = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    void stop() {
        timer.shutdownNow();
    }

    private interface Handler {
        void handle(SocketIOClient client, Map<String, String> data);
    }

    MatchMaker(SocketIOServer server, GameState state) {
        this.state = state;
        server.addConnectListener(new ConnectListener() {
            @Override
            public void onConnect(final SocketIOClient client) {
                // netty-socketio calls this before the client has its connect reply; the event
                // would reach the client early, so it follows a moment later.
                timer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        client.sendEvent("connected", "{\"flag\":1,\"message\":\"connected\"}");
                    }
                }, 500, TimeUnit.MILLISECONDS);
            }
        });
        server.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                synchronized (MatchMaker.this.state) {
                    for (Iterator<Map.Entry<String, SocketIOClient>> it = clients.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, SocketIOClient> e = it.next();
                        if (e.getValue() == client) {
                            cancelSearch(e.getKey());
                            it.remove();
                        }
                    }
                }
            }
        });
        on(server, "findPlayerOpponent", (client, d) -> findPlayerOpponent(d));
        on(server, "cancelChallenge", (client, d) -> cancelChallenge(d));
        on(server, "sendChallenge", (client, d) -> sendChallenge(d));
        on(server, "acceptChallenge", (client, d) -> acceptChallenge(d));
        on(server, "reMatch", (client, d) -> reMatch(d));
        on(server, "individualQuestionResult", (client, d) -> questionResult(d));
        on(server, "notifyOnSurrender", (client, d) -> surrender(d));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void on(SocketIOServer server, String event, final Handler handler) {
        server.addEventListener(event, Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map raw, AckRequest ack) {
                Map<String, String> data = new HashMap<>();
                for (Object e : raw.entrySet()) {
                    Map.Entry entry = (Map.Entry) e;
                    data.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
                }
                synchronized (state) {
                    if (state.users.containsKey(data.get("user_id"))) clients.put(data.get("user_id"), client);
                    handler.handle(client, data);
                }
            }
        });
    }

    private void send(String userId, String event, JsonObject payload) {
        SocketIOClient client = clients.get(userId);
        if (client != null) client.sendEvent(event, payload.toString());
    }

    private JsonObject keyed(String userId, JsonObject payload) {
        JsonObject o = new JsonObject();
        o.add(userId, payload);
        return o;
    }

    /** The match as one player sees it. */
    private JsonObject match(GameState.Contest c, String me, String opponentId) {
        GameState.User self = state.users.get(me);
        GameState.User opponent = state.users.get(opponentId);
        JsonObject o = GameState.ok("");
        o.addProperty("oId", opponentId);
        o.addProperty("displayName", opponent != null ? opponent.displayName : BOT_NAMES[Integer.parseInt(c.id) % BOT_NAMES.length]);
        o.addProperty("profileImage", opponent != null ? opponent.profileImage : "");
        o.addProperty("points", opponent != null ? opponent.points : c.botBalance);
        o.addProperty("gems", opponent != null ? opponent.gems : c.botBalance);
        o.addProperty("country", opponent != null ? opponent.country : self.country);
        o.addProperty("type", 2);
        o.addProperty("type_id", Integer.parseInt(c.typeId));
        o.addProperty("typeId", Integer.parseInt(c.typeId));
        o.addProperty("isBot", c.bot ? 1 : 0);
        o.addProperty("isSuperBot", false);
        o.addProperty("contestId", Integer.parseInt(c.id));
        o.add("questionOptions", c.questions);
        o.addProperty("categoryName", state.categoryOf(c.typeId));
        o.addProperty("status", opponent != null && state.status(self, opponentId).equals("1") ? 1 : 0);
        o.addProperty("should_start_game", 1);
        o.addProperty("my_rank_by_points", String.valueOf(state.rankOf(self, "points")));
        o.addProperty("my_rank_by_gems", String.valueOf(state.rankOf(self, "gems")));
        o.addProperty("rank_by_points", opponent != null ? String.valueOf(state.rankOf(opponent, "points")) : "");
        o.addProperty("rank_by_gems", opponent != null ? String.valueOf(state.rankOf(opponent, "gems")) : "");
        if (c.challengeId != null) o.addProperty("challenge_id", c.challengeId);
        return o;
    }

    private void findPlayerOpponent(Map<String, String> d) {
        final String userId = d.get("user_id");
        if ("true".equals(d.get("is_cancel"))) {
            cancelSearch(userId);
            return;
        }
        final String key = d.get("type_id") + "|" + d.get("request_type");
        String[] other = waiting.get(key);
        if (other != null && !other[0].equals(userId) && clients.containsKey(other[0])) {
            cancelSearch(other[0]);
            GameState.Contest c = state.newContest(other[0], userId, d.get("type_id"), d.get("request_type"));
            send(other[0], "findPlayerOpponent", match(c, other[0], userId));
            send(userId, "findPlayerOpponent", match(c, userId, other[0]));
            return;
        }
        cancelSearch(userId);
        waiting.put(key, new String[]{userId, d.get("type_id"), d.get("request_type")});
        waitTimers.put(userId, timer.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (state) {
                    String[] w = waiting.get(key);
                    if (w != null && w[0].equals(userId)) {
                        cancelSearch(userId);
                        noOpponent(w[0], w[1], w[2]);
                    }
                }
            }
        }, OPPONENT_WAIT_MS, TimeUnit.MILLISECONDS));
    }

    /** No one else searches: an absent player who likes the topic, or else a bot. */
    private void noOpponent(String userId, String typeId, String requestType) {
        for (GameState.User u : state.users.values()) {
            if (!u.id.equals(userId) && !clients.containsKey(u.id) && u.favourites.contains(typeId)) {
                GameState.Contest c = state.newContest(userId, u.id, typeId, requestType);
                state.offlineContests.put(userId, c);
                JsonObject o = match(c, userId, u.id);
                JsonObject interested = new JsonObject();
                interested.addProperty("user_id", u.id);
                interested.addProperty("display_name", u.displayName);
                interested.addProperty("profile_image", u.profileImage);
                interested.addProperty("gems", String.valueOf(GameState.STAKE));
                interested.addProperty("country", u.country);
                o.add("interested_users", interested);
                send(userId, "findPlayerOpponent", o);
                return;
            }
        }
        GameState.Contest c = state.newContest(userId, "bot-" + state.newId(), typeId, requestType);
        c.bot = true;
        c.botBalance = "gems".equals(requestType) ? 25 : 250;
        send(userId, "findPlayerOpponent", match(c, userId, c.b));
    }

    private void cancelSearch(String userId) {
        for (Iterator<String[]> it = waiting.values().iterator(); it.hasNext(); ) {
            if (it.next()[0].equals(userId)) it.remove();
        }
        ScheduledFuture<?> f = waitTimers.remove(userId);
        if (f != null) f.cancel(false);
    }

    private Map<String, String> newChallenge(String from, String to, String typeId, String requestType, String message) {
        Map<String, String> ch = new HashMap<>();
        ch.put("id", state.newId());
        ch.put("from", from);
        ch.put("to", to);
        ch.put("type_id", typeId);
        ch.put("request_type", requestType);
        ch.put("status", "pending");
        challenges.put(ch.get("id"), ch);
        GameState.User sender = state.users.get(from);
        String topic = state.topicTitle(typeId);
        JsonObject n = state.pushFrom(sender, message == null ? 5 : 0, sender.displayName + " challenges you in " + topic);
        n.addProperty("challenge_id", ch.get("id"));
        n.addProperty("request_type", requestType);
        n.addProperty("type", "2");
        n.addProperty("type_id", typeId);
        n.addProperty("topic_name", topic);
        n.addProperty("category_name", state.categoryOf(typeId));
        if (message != null) n.addProperty("custom_message", message);
        state.push(to, n);
        return ch;
    }

    private void sendChallenge(Map<String, String> d) {
        String userId = d.get("user_id");
        if (state.users.get(d.get("friend_id")) == null) {
            send(userId, "sendChallenge", keyed(userId, GameState.fail("Your friend is not found.")));
            return;
        }
        Map<String, String> ch = newChallenge(userId, d.get("friend_id"), d.get("type_id"), d.get("challenge_type"),
                d.get("custom_message") == null ? "" : d.get("custom_message"));
        JsonObject o = GameState.ok("Your challenge is sent.");
        o.addProperty("challenge_id", ch.get("id"));
        send(userId, "sendChallenge", keyed(userId, o));
    }

    private void reMatch(Map<String, String> d) {
        String userId = d.get("user_id");
        GameState.Contest c = state.contests.get(d.get("contest_id"));
        String other = c == null ? null : userId.equals(c.a) ? c.b : c.a;
        if (c == null || c.bot || state.users.get(other) == null) {
            send(userId, "reMatch", keyed(userId, GameState.fail("Wait! What? Your opponent just left! Try again later.")));
            return;
        }
        Map<String, String> ch = newChallenge(userId, other, c.typeId, d.get("challenge_type"), null);
        JsonObject o = GameState.ok("Your rematch request is sent.");
        o.addProperty("challenge_id", ch.get("id"));
        send(userId, "reMatch", keyed(userId, o));
    }

    private void acceptChallenge(Map<String, String> d) {
        String userId = d.get("user_id");
        Map<String, String> ch = challenges.get(d.get("challenge_id"));
        if (ch == null || !ch.get("status").equals("pending") || !ch.get("to").equals(userId)) {
            send(userId, "acceptChallenge", keyed(userId, GameState.fail("This challenge is no longer open.")));
            return;
        }
        if (!clients.containsKey(ch.get("from"))) {
            send(userId, "acceptChallenge", keyed(userId, GameState.fail("Your friend has gone away.")));
            return;
        }
        ch.put("status", "accepted");
        GameState.Contest c = state.newContest(ch.get("from"), userId, ch.get("type_id"), ch.get("request_type"));
        c.challengeId = ch.get("id");
        send(userId, "acceptChallenge", keyed(userId, match(c, userId, ch.get("from"))));
        send(ch.get("from"), "findPlayerOpponent", match(c, ch.get("from"), userId));
    }

    private void cancelChallenge(Map<String, String> d) {
        String userId = d.get("user_id");
        Map<String, String> ch = d.get("challenge_id") == null ? null : challenges.get(d.get("challenge_id"));
        if (ch == null) {
            cancelSearch(userId);
            return;
        }
        if (ch.get("status").equals("pending")) {
            ch.put("status", "cancelled");
            String other = ch.get("from").equals(userId) ? ch.get("to") : ch.get("from");
            send(other, "cancelChallenge", GameState.ok("The challenge is cancelled."));
        }
    }

    /** One player's answer; once both are in, the question is scored and both are told. */
    private void questionResult(Map<String, String> d) {
        GameState.Contest c = state.contests.get(d.get("contest_id"));
        if (c == null || c.surrendered) return;
        String questionId = d.get("question_id");
        Map<String, GameState.Answer> answers = c.answers.get(questionId);
        if (answers == null) c.answers.put(questionId, answers = new HashMap<>());
        if (answers.size() == 2) return;
        GameState.Answer a = new GameState.Answer();
        a.optionId = d.get("q_option_id");
        a.correct = Integer.parseInt(d.get("is_correct"));
        a.seconds = Integer.parseInt(d.get("seconds"));
        answers.put(d.get("user_id"), a);
        if (answers.size() < 2) return;
        int[] change = GameState.score(answers.get(c.a), answers.get(c.b), c.requestType);
        JsonObject both = new JsonObject();
        both.add(c.a, apply(c, c.a, answers.get(c.a), change[0]));
        both.add(c.b, apply(c, c.b, answers.get(c.b), change[1]));
        send(c.a, "individualQuestionResult", keyed(c.a, both));
        send(c.b, "individualQuestionResult", keyed(c.b, both));
    }

    private JsonObject apply(GameState.Contest c, String player, GameState.Answer answer, int change) {
        GameState.User u = state.users.get(player);
        int before = u != null ? state.balance(u, c.requestType) : c.botBalance;
        if (u != null) state.addBalance(u, c.requestType, change);
        else c.botBalance += change;
        c.earned.put(player, c.earned.get(player) + change);
        JsonObject o = new JsonObject();
        o.addProperty("points", before);
        o.addProperty("is_correct", answer == null ? "2" : String.valueOf(answer.correct));
        o.addProperty("q_options_id", answer == null ? "-1" : answer.optionId);
        o.addProperty("earned_points", change);
        o.addProperty("points2", before + change);
        return o;
    }

    /** The surrendering player loses one question's worth to the other, and both are told. */
    private void surrender(Map<String, String> d) {
        GameState.Contest c = state.contests.get(d.get("contest_id"));
        if (c == null || c.surrendered) return;
        String quitter = d.get("user_id");
        String other = quitter.equals(c.a) ? c.b : c.a;
        JsonObject both = new JsonObject();
        both.add(quitter, apply(c, quitter, null, -5));
        both.add(other, apply(c, other, null, 5));
        c.surrendered = true;
        for (String player : new String[]{c.a, c.b}) {
            JsonObject o = keyed(player, both);
            o.addProperty("againstContest", c.id);
            send(player, "notifyOnSurrender", o);
        }
    }
}
