/*
 * Stand-in for the quiz game's server (see GameServer): what it holds and its HTTP methods. Users,
 * sessions, points and gems, premium, favourite topics, friend relations, offline encounters,
 * contests and their scores, the active tournament with its registrations, rewards, and the push
 * messages it would send (kept in an outbox, as push delivery can't be had here). Categories,
 * topics, questions, rewards and the tournament come from gameserver/data.json.
 */
package gameserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.ToIntFunction;

public class GameState {
    static final int STAKE = 25;
    static final int FREE_GAME_POINTS = 25;
    static final int PAGE_SIZE = 10;
    static final long ENCOUNTER_HOURS = 48;

    final String baseUrl;
    final JsonObject data;
    final long tournamentStart = System.currentTimeMillis();
    public final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Map<String, String[]>> relations = new HashMap<>();
    public final Map<String, Encounter> encounters = new LinkedHashMap<>();
    final Map<String, Contest> contests = new HashMap<>();
    public final Map<String, Contest> offlineContests = new HashMap<>();
    public final Set<String> registered = new LinkedHashSet<>();
    final Map<String, List<JsonObject>> outbox = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    private int nextId = 1;

    public static class User {
        public String id, email, password, displayName, userName, country, city, birthday, profileImage = "", sessionId, pushToken;
        public int points = 250, gems, encounterCount;
        public boolean premium;
        public long pointsLockedAt;
        public final Set<String> favourites = new LinkedHashSet<>();
    }

    static class Answer {
        String optionId;
        int correct, seconds;
    }

    public static class Contest {
        public String id, a, b, typeId, requestType, challengeId;
        public boolean bot, surrendered;
        int botBalance;
        public JsonArray questions;
        final Map<String, Map<String, Answer>> answers = new HashMap<>();
        public final Map<String, Integer> earned = new HashMap<>();
    }

    public static class Encounter {
        public String id, p1, p2, encounterTime, occurTime, validTill, status = "pending";
        Contest contest;
        JsonArray p1Answers;
    }

    GameState(String baseUrl) {
        this.baseUrl = baseUrl;
        data = JsonParser.parseReader(new InputStreamReader(
                GameState.class.getResourceAsStream("/gameserver/data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    synchronized String newId() {
        return String.valueOf(nextId++);
    }

    static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("flag", 0);
        o.addProperty("message", message);
        return o;
    }

    static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("flag", 1);
        o.addProperty("message", message);
        return o;
    }

    // ---- push messages ----

    synchronized void push(String userId, JsonObject message) {
        List<JsonObject> list = outbox.get(userId);
        if (list == null) outbox.put(userId, list = new ArrayList<>());
        list.add(message);
    }

    /** The push messages sent to a user since the last call, oldest first. */
    public synchronized List<JsonObject> takePushMessages(String userId) {
        List<JsonObject> list = outbox.remove(userId);
        return list == null ? new ArrayList<JsonObject>() : list;
    }

    JsonObject pushFrom(User from, int type, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("notificationType", type);
        o.addProperty("message", message);
        o.addProperty("user_id", from.id);
        o.addProperty("user_name", from.displayName);
        o.addProperty("profile_image", from.profileImage);
        o.addProperty("country", from.country);
        return o;
    }

    synchronized byte[] upload(String name) {
        return uploads.get(name);
    }

    // ---- topics and questions ----

    JsonObject topic(String topicId) {
        for (JsonElement c : data.getAsJsonArray("categories")) {
            for (JsonElement t : c.getAsJsonObject().getAsJsonArray("topics")) {
                if (t.getAsJsonObject().get("id").getAsString().equals(topicId)) return t.getAsJsonObject();
            }
        }
        return null;
    }

    String categoryOf(String topicId) {
        for (JsonElement c : data.getAsJsonArray("categories")) {
            for (JsonElement t : c.getAsJsonObject().getAsJsonArray("topics")) {
                if (t.getAsJsonObject().get("id").getAsString().equals(topicId)) return c.getAsJsonObject().get("title").getAsString();
            }
        }
        return "";
    }

    String topicTitle(String topicId) {
        JsonObject t = topic(topicId);
        return t == null ? "" : t.get("title").getAsString();
    }

    JsonArray categories(User u) {
        JsonArray out = new JsonArray();
        for (JsonElement c : data.getAsJsonArray("categories")) {
            JsonObject category = c.getAsJsonObject().deepCopy();
            JsonArray topics = new JsonArray();
            for (JsonElement t : category.getAsJsonArray("topics")) {
                JsonObject topic = t.getAsJsonObject();
                topic.remove("questions");
                topic.addProperty("category_title", category.get("title").getAsString());
                topic.addProperty("is_user_favorite", u.favourites.contains(topic.get("id").getAsString()) ? 1 : 0);
                topics.add(topic);
            }
            category.add("topics", topics);
            out.add(category);
        }
        return out;
    }

    /** A new contest on a topic: its questions in a new order. */
    public synchronized Contest newContest(String a, String b, String typeId, String requestType) {
        Contest c = new Contest();
        c.id = newId();
        c.a = a;
        c.b = b;
        c.typeId = typeId;
        c.requestType = requestType == null ? "points" : requestType;
        List<JsonElement> questions = new ArrayList<>();
        JsonObject topic = topic(typeId);
        if (topic != null) for (JsonElement q : topic.getAsJsonArray("questions")) questions.add(q.deepCopy());
        Collections.shuffle(questions);
        c.questions = new JsonArray();
        for (JsonElement q : questions) c.questions.add(q);
        c.earned.put(a, 0);
        c.earned.put(b, 0);
        contests.put(c.id, c);
        return c;
    }

    /**
     * One question's change for two answers (1 right, 0 wrong, 2 none): the right answer takes 5
     * from the other; both right, the quicker (or equal) one; both not right, a gems game takes 5
     * from each.
     */
    static int[] score(Answer x, Answer y, String requestType) {
        if (x.correct == 1 && y.correct != 1) return new int[]{5, -5};
        if (x.correct != 1 && y.correct == 1) return new int[]{-5, 5};
        if (x.correct == 1) return x.seconds <= y.seconds ? new int[]{5, -5} : new int[]{-5, 5};
        return "gems".equals(requestType) ? new int[]{-5, -5} : new int[]{0, 0};
    }

    int balance(User u, String requestType) {
        return "gems".equals(requestType) ? u.gems : u.points;
    }

    void addBalance(User u, String requestType, int change) {
        if ("gems".equals(requestType)) {
            u.gems += change;
        } else {
            u.points += change;
            if (u.points < FREE_GAME_POINTS && u.pointsLockedAt == 0) u.pointsLockedAt = System.currentTimeMillis();
        }
    }

    // ---- users ----

    synchronized User userByEmail(String email) {
        for (User u : users.values()) if (email != null && email.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    synchronized User session(Map<String, String> p) {
        User u = users.get(p.get("user_id"));
        return u != null && u.sessionId != null && u.sessionId.equals(p.get("session_id")) ? u : null;
    }

    String status(User me, String otherId) {
        Map<String, String[]> mine = relations.get(me.id);
        String[] r = mine == null ? null : mine.get(otherId);
        return r == null ? "0" : r[0];
    }

    void relate(String a, String b, String statusOfA, String statusOfB) {
        String now = time(System.currentTimeMillis());
        for (String[] pair : new String[][]{{a, b, statusOfA}, {b, a, statusOfB}}) {
            Map<String, String[]> m = relations.get(pair[0]);
            if (m == null) relations.put(pair[0], m = new HashMap<>());
            if (pair[2] == null) m.remove(pair[1]);
            else m.put(pair[1], new String[]{pair[2], now});
        }
    }

    List<User> ranked(final String requestType) {
        return ranked(x -> balance(x, requestType));
    }

    /** Every user by a figure, highest first. */
    List<User> ranked(ToIntFunction<User> figure) {
        List<User> list = new ArrayList<>(users.values());
        list.sort(Comparator.comparingInt(figure).reversed());
        return list;
    }

    /** The figure the app shows for a player: gems for a premium one, points for a free one. */
    static int shown(User u) {
        return u.premium ? u.gems : u.points;
    }

    int rankOf(User u, String requestType) {
        return ranked(requestType).indexOf(u) + 1;
    }

    JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("display_name", u.displayName);
        o.addProperty("user_name", u.userName);
        o.addProperty("email", u.email);
        o.addProperty("gender", "");
        o.addProperty("birthday", u.birthday == null ? "" : u.birthday);
        o.addProperty("about", "");
        o.addProperty("profile_image", u.profileImage);
        o.addProperty("country_name", u.country);
        o.addProperty("city_name", u.city == null ? "" : u.city);
        o.addProperty("session_id", u.sessionId);
        o.addProperty("gems", String.valueOf(u.gems));
        o.addProperty("is_premium", u.premium ? "1" : "0");
        o.addProperty("points", String.valueOf(u.points));
        o.addProperty("consumed_gems", "0");
        o.addProperty("referral_code", "W" + u.id);
        o.addProperty("rank", String.valueOf(rankOf(u, u.premium ? "gems" : "points")));
        o.addProperty("level", String.valueOf(u.points / 100 + 1));
        int friends = 0;
        if (relations.get(u.id) != null) for (String[] r : relations.get(u.id).values()) if (r[0].equals("1")) friends++;
        o.addProperty("total_friends", String.valueOf(friends));
        o.addProperty("encounter_count", String.valueOf(u.encounterCount));
        return o;
    }

    JsonObject friendJson(User me, User u, int rank, int figure) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("gems", String.valueOf(figure));
        o.addProperty("display_name", u.displayName);
        o.addProperty("profile_image", u.profileImage);
        o.addProperty("rank", String.valueOf(rank));
        o.addProperty("is_premium", u.premium ? "1" : "0");
        o.addProperty("user_name", u.userName);
        o.addProperty("status", status(me, u.id));
        o.addProperty("country", u.country);
        Map<String, String[]> mine = relations.get(me.id);
        if (mine != null && mine.get(u.id) != null) o.addProperty("date_time", mine.get(u.id)[1]);
        return o;
    }

    /** Other users with their relation to me: those a keyword names, or all; or only related ones. */
    JsonArray friends(User me, String keyword, boolean relatedOnly) {
        JsonArray out = new JsonArray();
        for (User u : users.values()) {
            if (u == me || (relatedOnly && status(me, u.id).equals("0"))) continue;
            if (keyword != null && !(contains(u.displayName, keyword) || contains(u.userName, keyword))) continue;
            out.add(friendJson(me, u, rankOf(u, u.premium ? "gems" : "points"), shown(u)));
        }
        return out;
    }

    static boolean contains(String text, String keyword) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
    }

    JsonArray ranking(User me, List<User> list, ToIntFunction<User> figure) {
        JsonArray out = new JsonArray();
        int rank = 0;
        for (User u : list) out.add(friendJson(me, u, ++rank, figure.applyAsInt(u)));
        return out;
    }

    JsonObject encounterJson(Encounter e, User opponent) {
        JsonObject o = new JsonObject();
        o.addProperty("p_encounter_id", e.id);
        o.addProperty("opponent_id", opponent.id);
        o.addProperty("opponent_name", opponent.displayName);
        o.addProperty("o_profile_image", opponent.profileImage);
        o.addProperty("encounter_occur_time", e.occurTime);
        o.addProperty("valid_till", e.validTill);
        o.addProperty("current_time", time(System.currentTimeMillis()));
        o.addProperty("played_for", topicTitle(e.contest.typeId));
        o.addProperty("encounter_time", e.encounterTime);
        return o;
    }

    boolean open(Encounter e) {
        return e.status.equals("pending") && time(System.currentTimeMillis()).compareTo(e.validTill) < 0;
    }

    void addEncounters(JsonObject o, User u) {
        JsonArray pending = new JsonArray(), mine = new JsonArray();
        for (Encounter e : encounters.values()) {
            if (!e.status.equals("pending")) continue;
            if (e.p2.equals(u.id)) pending.add(encounterJson(e, users.get(e.p1)));
            if (e.p1.equals(u.id)) mine.add(encounterJson(e, users.get(e.p2)));
        }
        o.add("pending_encounters", pending);
        o.add("my_pending_encounters", mine);
    }

    JsonObject tournamentJson() {
        JsonObject t = data.getAsJsonObject("tournament").deepCopy();
        long end = tournamentStart + TimeUnit.HOURS.toMillis(t.get("actual_hour").getAsLong() + t.get("tournament_duration_hour").getAsLong());
        t.addProperty("status", System.currentTimeMillis() < end ? "1" : "0");
        t.addProperty("is_played", "0");
        t.addProperty("played_status", "0");
        t.addProperty("start_time", tournamentStart);
        t.addProperty("current_time", System.currentTimeMillis());
        t.addProperty("current_date_time", time(System.currentTimeMillis()));
        t.addProperty("expiry_date", time(end).substring(0, 10));
        t.addProperty("expiry_time", time(end).substring(11));
        t.addProperty("total_participents_count", String.valueOf(registered.size()));
        return t;
    }

    JsonObject loginReply(User u) {
        JsonObject o = ok("");
        o.add("user_data", userJson(u));
        o.add("friends", friends(u, null, true));
        o.add("ranking_by_global", ranking(u, ranked(GameState::shown), GameState::shown));
        o.add("categories", categories(u));
        addEncounters(o, u);
        JsonArray tournaments = new JsonArray();
        tournaments.add(tournamentJson());
        o.add("activeTournaments", tournaments);
        return o;
    }

    synchronized User newUser(Map<String, String> p) {
        User u = new User();
        u.id = newId();
        u.email = p.get("email");
        u.password = p.get("password");
        u.displayName = p.get("display_name");
        u.userName = p.get("user_name_id");
        u.country = p.get("country_name");
        u.city = p.get("city_name");
        u.birthday = p.get("birthday");
        if (p.get("profile_image") != null) u.profileImage = p.get("profile_image");
        users.put(u.id, u);
        return u;
    }

    // ---- HTTP methods ----

    public synchronized JsonObject call(JsonObject body) {
        Map<String, String> p = new HashMap<>();
        for (String key : new String[]{"method", "user_id", "session_id"}) {
            if (body.has(key) && !body.get(key).isJsonNull()) p.put(key, body.get(key).getAsString());
        }
        if (!"saveInterestedTopics".equals(p.get("method"))) return fail("Unknown method");
        User u = session(p);
        if (u == null) return fail("Your session has expired. Please log in again.");
        u.favourites.clear();
        for (JsonElement t : body.getAsJsonArray("topics")) u.favourites.add(t.getAsJsonObject().get("topic_id").getAsString());
        return ok("Your favourite topics are saved.");
    }

    public synchronized JsonObject call(Map<String, String> p, byte[] file) {
        String method = String.valueOf(p.get("method"));
        long now = System.currentTimeMillis();
        switch (method) {
            case "userSignUP": {
                if (userByEmail(p.get("email")) != null) return fail("This email is already registered.");
                User u = newUser(p);
                u.sessionId = UUID.randomUUID().toString();
                return loginReply(u);
            }
            case "userLogin": {
                User u = userByEmail(p.get("email"));
                if (u == null || u.password == null || !u.password.equals(p.get("password"))) return fail("The email or password is wrong.");
                u.sessionId = UUID.randomUUID().toString();
                return loginReply(u);
            }
            case "userSocialLogin": {
                User u = userByEmail(p.get("email"));
                if (u == null) u = newUser(p);
                u.sessionId = UUID.randomUUID().toString();
                return loginReply(u);
            }
            case "userPasswordReset":
                // No mail is sent in this stub; only the reply says a link was sent.
                return userByEmail(p.get("email")) == null ? fail("No account uses this email.") : ok("A link to reset the password is sent.");
            case "getActiveTournaments": {
                JsonObject o = ok("");
                JsonArray list = new JsonArray();
                list.add(tournamentJson());
                o.add("activeTournaments", list);
                return o;
            }
            case "getRegisterTournamentUser":
            case "registerUserToTournament": {
                if (!users.containsKey(p.get("user_id"))) return fail("Unknown user");
                if (method.equals("registerUserToTournament")) registered.add(p.get("user_id"));
                JsonObject o = ok("");
                o.addProperty("is_user_registered", registered.contains(p.get("user_id")) ? 1 : 0);
                o.add("tournament", tournamentJson());
                return o;
            }
        }
        User u = session(p);
        if (u == null) return fail("Your session has expired. Please log in again.");
        switch (method) {
            case "getHomeContent":
                return loginReply(u);
            case "getProfile":
                return userJson(u);
            case "userLogOut":
                u.sessionId = null;
                return ok("");
            case "notificationRegistration":
                u.pushToken = p.get("notification_key");
                return ok("");
            case "showFriends":
            case "searchFriends": {
                JsonObject o = ok("");
                o.add("friends", friends(u, method.equals("searchFriends") ? String.valueOf(p.get("search_keyword")) : null, method.equals("showFriends")));
                return o;
            }
            case "sendFriendRequest":
            case "acceptFriendRequest":
            case "rejectFriendRequest":
            case "deleteFriend": {
                User f = users.get(p.get("friend_id"));
                if (f == null || f == u) return fail("Unknown user");
                if (method.equals("sendFriendRequest")) {
                    relate(u.id, f.id, "3", "2");
                    push(f.id, pushFrom(u, 1, u.displayName + " sent you a friend request"));
                } else if (method.equals("acceptFriendRequest")) {
                    if (!status(u, f.id).equals("2")) return fail("There is no request from this user.");
                    relate(u.id, f.id, "1", "1");
                    push(f.id, pushFrom(u, 420, u.displayName + " accepted your friend request"));
                } else {
                    relate(u.id, f.id, null, null);
                }
                return ok("");
            }
            case "getPendingMatchData":
            case "cancelPendingEncounter": {
                Encounter e = encounters.get(p.get("p_encounter_id"));
                if (e == null || !e.p2.equals(u.id) || !open(e)) {
                    if (e != null && e.status.equals("pending")) e.status = "expired";
                    JsonObject o = fail("This encounter is no longer open.");
                    o.addProperty("success", 0);
                    return o;
                }
                User p1 = users.get(e.p1);
                if (method.equals("cancelPendingEncounter")) {
                    e.status = "declined";
                    p1.gems += STAKE;
                    JsonObject n = pushFrom(u, 9, u.displayName + " declined your encounter");
                    n.addProperty("encounter_id", e.id);
                    n.addProperty("total_gems", String.valueOf(p1.gems));
                    push(p1.id, n);
                    JsonObject o = ok("The encounter is declined.");
                    o.addProperty("success", 1);
                    return o;
                }
                JsonObject o = ok("");
                o.addProperty("oId", p1.id);
                o.addProperty("type", 2);
                o.addProperty("type_id", Integer.parseInt(e.contest.typeId));
                o.addProperty("typeId", Integer.parseInt(e.contest.typeId));
                o.addProperty("contestId", Integer.parseInt(e.contest.id));
                o.addProperty("p_encounter_id", e.id);
                o.addProperty("categoryName", categoryOf(e.contest.typeId));
                o.addProperty("country", p1.country);
                o.add("questionOptions", e.contest.questions);
                o.add("opponent_submission", e.p1Answers);
                JsonObject opponent = new JsonObject();
                opponent.addProperty("opponent_id", p1.id);
                opponent.addProperty("opponent_name", p1.displayName);
                opponent.addProperty("opponent_image", p1.profileImage);
                o.add("opponent_data", opponent);
                return o;
            }
            case "gameContestResult": {
                Contest c = contests.get(p.get("contest_id"));
                if (c == null || !(u.id.equals(c.a) || u.id.equals(c.b))) return fail("Unknown contest");
                String other = u.id.equals(c.a) ? c.b : c.a;
                User o2 = users.get(other);
                JsonObject o = ok("");
                o.addProperty("user_score", c.earned.get(u.id));
                o.addProperty("opponent_score", c.earned.get(other));
                o.addProperty("request_type", c.requestType);
                o.addProperty("points", String.valueOf(u.points));
                o.addProperty("gems", String.valueOf(u.gems));
                o.addProperty("opponent_points", o2 != null ? o2.points : c.botBalance);
                o.addProperty("opponent_gems", o2 != null ? o2.gems : c.botBalance);
                return o;
            }
            case "rankingByCountry": {
                // Players are ranked and shown by what they earned in this topic's contests.
                Map<String, Integer> inTopic = new HashMap<>();
                for (Contest c : contests.values()) {
                    if (String.valueOf(p.get("type_id")).equals(c.typeId)) {
                        for (Map.Entry<String, Integer> e : c.earned.entrySet()) inTopic.merge(e.getKey(), e.getValue(), Integer::sum);
                    }
                }
                ToIntFunction<User> earned = x -> inTopic.getOrDefault(x.id, 0);
                List<User> country = new ArrayList<>();
                for (User x : ranked(earned)) if (x.country != null && x.country.equals(p.get("country"))) country.add(x);
                JsonObject o = ok("");
                o.add("ranking_by_country", ranking(u, country, earned));
                o.add("ranking_by_global", ranking(u, ranked(earned), earned));
                return o;
            }
            case "globalRanking":
            case "globalRankingSearch": {
                boolean premium = "PREMIUM".equals(p.get("ranking_type"));
                List<User> list = new ArrayList<>();
                for (User x : ranked(premium ? "gems" : "points")) {
                    if (x.premium == premium && (method.equals("globalRanking") || contains(x.displayName, String.valueOf(p.get("search_keyword"))))) list.add(x);
                }
                int page = method.equals("globalRanking") ? Math.max(1, Integer.parseInt(p.get("page_no"))) : 1;
                List<User> onPage = method.equals("globalRanking")
                        ? list.subList(Math.min(list.size(), (page - 1) * PAGE_SIZE), Math.min(list.size(), page * PAGE_SIZE)) : list;
                JsonArray out = new JsonArray();
                int rank = method.equals("globalRanking") ? (page - 1) * PAGE_SIZE : 0;
                for (User x : onPage) out.add(friendJson(u, x, ++rank, shown(x)));
                JsonObject o = onPage.isEmpty() ? fail("No more players") : ok("");
                o.add("ranking_by_global", out);
                return o;
            }
            case "getRewardsList": {
                JsonObject o = ok("");
                o.add("categories", data.getAsJsonArray("rewards"));
                return o;
            }
            case "claimRewardLatest": {
                JsonObject reward = null;
                for (JsonElement c : data.getAsJsonArray("rewards")) {
                    for (JsonElement r : c.getAsJsonObject().getAsJsonArray("rewards")) {
                        if (r.getAsJsonObject().get("id").getAsString().equals(p.get("reward_id"))) reward = r.getAsJsonObject();
                    }
                }
                if (reward == null) return fail("Unknown reward");
                if (!u.premium) return fail("Only premium users can redeem rewards.");
                int price = reward.get("unlock_price").getAsInt();
                if (u.gems < price) return fail("You need " + price + " gems for this reward.");
                u.gems -= price;
                JsonObject o = ok("Your reward is on its way.");
                JsonObject d = new JsonObject();
                d.addProperty("Gems", String.valueOf(u.gems));
                o.add("data", d);
                return o;
            }
            case "inAppPointsPurchase": {
                u.gems += Integer.parseInt(p.get("purchased_point"));
                JsonObject o = ok("");
                JsonObject d = new JsonObject();
                d.addProperty("current_points", String.valueOf(u.gems));
                o.add("data", d);
                return o;
            }
            case "updatePremiumKey":
                if (!u.premium) {
                    u.premium = true;
                    u.gems += 100;
                }
                return ok("");
            case "updateProfile": {
                if (p.get("display_name") != null) u.displayName = p.get("display_name");
                if (p.get("country") != null) u.country = p.get("country");
                if (p.get("user_name_id") != null) u.userName = p.get("user_name_id");
                if (p.get("birthday") != null) u.birthday = p.get("birthday");
                if (file != null) {
                    String name = u.id + "-" + newId() + ".jpg";
                    uploads.put(name, file);
                    u.profileImage = baseUrl + "/uploads/" + name;
                }
                JsonObject o = ok("Your profile is updated.");
                JsonObject d = new JsonObject();
                d.addProperty("profile_image", u.profileImage);
                d.addProperty("display_name", u.displayName);
                d.addProperty("country", u.country);
                o.add("data", d);
                return o;
            }
            case "renderEncounters":
                u.encounterCount = 0;
                return ok("");
            case "getPendingEncounters": {
                JsonObject o = ok("");
                addEncounters(o, u);
                return o;
            }
            case "getPointsUnlockTime": {
                if (u.pointsLockedAt == 0) return fail("Your points are not locked.");
                JsonObject o = ok("");
                o.addProperty("server_current_time", time(now));
                o.addProperty("points_unlock_time", time(u.pointsLockedAt + TimeUnit.HOURS.toMillis(48)));
                return o;
            }
            case "updateUserPoints": {
                if (u.pointsLockedAt == 0 || now < u.pointsLockedAt + TimeUnit.HOURS.toMillis(48)) {
                    return fail("Your points are not unlocked yet.");
                }
                u.points = 250;
                u.pointsLockedAt = 0;
                return ok("");
            }
        }
        return fail("Unknown method " + method);
    }

    // ---- offline encounters ----

    /** Player 1's answers against an absent player: the encounter waits for player 2. */
    public synchronized JsonObject saveOfflineGameResult(JsonObject body) {
        User u = users.get(body.get("user_id").getAsString());
        if (u == null || !body.get("session_id").getAsString().equals(u.sessionId)) return fail("Your session has expired. Please log in again.");
        Contest c = offlineContests.remove(u.id);
        User p2 = users.get(body.get("opponent_id").getAsString());
        if (c == null || p2 == null || !c.b.equals(p2.id)) return fail("There is no encounter against this player.");
        long now = System.currentTimeMillis();
        Encounter e = new Encounter();
        e.id = newId();
        e.p1 = u.id;
        e.p2 = p2.id;
        e.contest = c;
        e.p1Answers = body.getAsJsonArray("answers_array");
        e.encounterTime = body.has("encounter_time") ? body.get("encounter_time").getAsString() : time(now);
        e.occurTime = time(now);
        e.validTill = time(now + TimeUnit.HOURS.toMillis(ENCOUNTER_HOURS));
        encounters.put(e.id, e);
        u.gems -= STAKE;
        p2.encounterCount++;
        JsonObject n = pushFrom(u, 8, u.displayName + " played " + topicTitle(c.typeId) + " against you");
        n.addProperty("encounter_id", e.id);
        n.addProperty("encounter_occur_time", e.occurTime);
        n.addProperty("valid_till", e.validTill);
        n.addProperty("current_time", time(now));
        n.addProperty("topic_name", topicTitle(c.typeId));
        push(p2.id, n);
        JsonObject o = ok("Your answers are saved.");
        o.addProperty("p_encounter_id", e.id);
        o.addProperty("encounter_occur_time", e.occurTime);
        o.addProperty("valid_till", e.validTill);
        o.addProperty("current_time", time(now));
        o.addProperty("encounter_time", e.encounterTime);
        o.addProperty("total_gems", String.valueOf(u.gems));
        return o;
    }

    /** Player 2's answers: both are scored question by question, and both players are paid. */
    synchronized JsonObject submitFinalResult(JsonObject body) {
        User u = users.get(body.get("user_id").getAsString());
        if (u == null || !body.get("session_id").getAsString().equals(u.sessionId)) return fail("Your session has expired. Please log in again.");
        Encounter e = encounters.get(body.has("p_encounter_id") ? body.get("p_encounter_id").getAsString() : "");
        if (e == null || !e.p2.equals(u.id) || !open(e)) return fail("This encounter is no longer open.");
        Map<String, Answer> first = answers(e.p1Answers);
        Map<String, Answer> second = answers(body.getAsJsonArray("answers_array"));
        Contest c = e.contest;
        int p1Earned = 0, p2Earned = 0;
        for (JsonElement q : c.questions) {
            String qid = q.getAsJsonObject().get("question_id").getAsString();
            int[] change = score(orNone(second.get(qid)), orNone(first.get(qid)), "gems");
            p2Earned += change[0];
            p1Earned += change[1];
        }
        c.earned.put(u.id, p2Earned);
        c.earned.put(e.p1, p1Earned);
        e.status = "done";
        User p1 = users.get(e.p1);
        u.gems += p2Earned;
        p1.gems += STAKE + p1Earned;
        JsonObject n = pushFrom(u, 10, u.displayName + " played your encounter in " + topicTitle(c.typeId));
        n.addProperty("encounter_id", e.id);
        n.addProperty("total_gems", String.valueOf(p1.gems));
        push(p1.id, n);
        JsonObject o = ok("");
        o.addProperty("earned_gems", String.valueOf(p2Earned));
        o.addProperty("opponent_earned_gems", String.valueOf(p1Earned));
        o.addProperty("contest_id", c.id);
        o.addProperty("type", "2");
        o.addProperty("type_id", c.typeId);
        o.addProperty("user_total_gems", String.valueOf(u.gems));
        return o;
    }

    static Map<String, Answer> answers(JsonArray list) {
        Map<String, Answer> out = new HashMap<>();
        if (list == null) return out;
        for (JsonElement a : list) {
            JsonObject o = a.getAsJsonObject();
            Answer answer = new Answer();
            answer.optionId = o.get("q_option_id").getAsString();
            answer.correct = o.get("is_ans_correct").getAsInt();
            answer.seconds = o.get("ans_in_sec").getAsInt();
            out.put(o.get("question_id").getAsString(), answer);
        }
        return out;
    }

    static Answer orNone(Answer a) {
        if (a != null) return a;
        Answer none = new Answer();
        none.optionId = "-1";
        none.correct = 2;
        none.seconds = 10;
        return none;
    }

}
