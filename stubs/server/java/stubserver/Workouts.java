/*
 * Stand-in for the app's backend server (see StubServer): the free and pro workout catalogs, details,
 * favourites, and the workout log with calories worked out from MET values and the user's weight.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.StubServer.Http;

final class Workouts {
    private static final List<String> SET_TYPES = List.of("weight training", "body weight", "isometric");

    private Workouts() {}

    static void register(StubServer s) {
        s.get("/api/workouts/v2", true, r -> catalog(s, r.q("catalog")));
        s.get("/api/workouts/favorites", true, r -> favorites(s, r.user));
        s.put("/api/workouts/([^/]+)/favorites", true, r -> {
            r.user.favoriteWorkouts.add(J.s(workout(s, r.p(1)), "id"));
            return null;
        });
        s.delete("/api/workouts/([^/]+)/favorites", true, r -> {
            r.user.favoriteWorkouts.remove(r.p(1));
            return null;
        });
        s.get("/api/workouts/([^/]+)", true, r -> details(s, r.user, workout(s, r.p(1))));
        s.get("/api/logging/workouts/recent", true, r -> recent(r.user));
        s.get("/api/logging/workouts", true, r -> J.obj("allStaticWorkouts",
                Seed.byId(s.seed.workouts, "workouts").values().stream().map(Workouts::item).collect(Collectors.toList()),
                "favoriteWorkouts", favorites(s, r.user), "recentWorkouts", recent(r.user)));
        s.post("/api/logging/workouts", true, r -> log(s, r.user, r.body()));
        s.get("/api/logging/workouts/(\\d+)/summary", true, r -> {
            long date = StubServer.dayLong(r.p(1));
            List<JsonObject> logs = Food.onDay(r.user.workoutLogs, date);
            return J.obj("loggedDate", String.valueOf(date), "current", Summaries.total(logs, "calories"),
                    "goal", Accounts.goal(r.user, "activity"), "workouts", logs);
        });
        s.post("/api/logging/workouts/delete", true, r -> Food.deleteLogs(r.user.workoutLogs, r.body()));
    }

    static JsonObject workout(StubServer s, String id) {
        JsonObject w = Seed.byId(s.seed.workouts, "workouts").get(id);
        if (w == null) throw new Http(404, "not_found", "No such workout");
        return w;
    }

    private static JsonObject item(JsonObject w) {
        return J.obj("id", J.s(w, "id"), "name", J.s(w, "name"), "description", J.s(w, "description"),
                "imageURL", J.s(w, "image"), "type", J.s(w, "type"), "videoURL", J.s(w, "video"));
    }

    private static Object catalog(StubServer s, String tier) {
        Map<String, List<JsonObject>> groups = new LinkedHashMap<>();
        for (String g : J.strs(J.a(s.seed.workouts, "groupsOrder"))) groups.put(g, new ArrayList<>());
        for (JsonObject w : Seed.byId(s.seed.workouts, "workouts").values())
            if (tier == null || tier.equalsIgnoreCase(J.s(w, "tier")))
                groups.computeIfAbsent(J.s(w, "group"), k -> new ArrayList<>()).add(item(w));
        groups.values().removeIf(List::isEmpty);
        return J.obj("groupsOrder", new ArrayList<>(groups.keySet()), "workoutGroups", groups.entrySet().stream()
                .map(e -> J.obj("groupName", e.getKey(), "workouts", e.getValue())).collect(Collectors.toList()));
    }

    private static List<JsonObject> favorites(StubServer s, User u) {
        Map<String, JsonObject> all = Seed.byId(s.seed.workouts, "workouts");
        return u.favoriteWorkouts.stream().filter(all::containsKey).map(id -> item(all.get(id))).collect(Collectors.toList());
    }

    /** The last ten different workouts the user logged, newest first, with their last values. */
    private static List<JsonObject> recent(User u) {
        Map<String, JsonObject> seen = new LinkedHashMap<>();
        for (int i = u.workoutLogs.size() - 1; i >= 0 && seen.size() < 10; i--) {
            JsonObject w = u.workoutLogs.get(i).deepCopy();
            w.remove("logId");
            w.remove("date");
            seen.putIfAbsent(J.s(w, "id"), w);
        }
        return new ArrayList<>(seen.values());
    }

    static boolean setBased(String type) {
        return type != null && SET_TYPES.contains(type.toLowerCase());
    }

    /** MET of the effort x body weight (kg, 70 without a profile) x hours. */
    static double calories(User u, JsonObject w, String effort, double minutes) {
        JsonArray met = J.a(w, "met");
        int i = "light".equalsIgnoreCase(effort) ? 0 : "vigorous".equalsIgnoreCase(effort) ? 2 : 1;
        double value = met.size() > i ? met.get(i).getAsDouble() : 4;
        return J.r2(value * J.d(u.profile, "weight", 70) * minutes / 60);
    }

    /** Minutes spent on sets: about four seconds a repetition plus any timed hold. */
    private static double setMinutes(JsonArray sets) {
        double secs = 0;
        for (JsonObject x : J.objs(sets)) secs += 4 * J.d(x, "repetitions", 0) + J.d(x, "durationInSecs", 0);
        return secs / 60;
    }

    private static JsonArray defaultSets(JsonObject w) {
        JsonArray sets = J.a(w, "sets").deepCopy();
        if (sets.size() > 0 || !setBased(J.s(w, "type"))) return sets;
        boolean hold = "isometric".equalsIgnoreCase(J.s(w, "type"));
        for (int i = 0; i < 3; i++)
            sets.add(J.obj("repetitions", hold ? null : 12, "durationInSecs", hold ? 45 : null, "restInSecs", 60));
        return sets;
    }

    private static Object details(StubServer s, User u, JsonObject w) {
        String effort = J.s(w, "defaultEffort") != null ? J.s(w, "defaultEffort") : "moderate";
        JsonArray sets = defaultSets(w);
        double minutes = setBased(J.s(w, "type")) ? setMinutes(sets) : J.d(w, "defaultDuration", 30);
        return J.obj("id", J.s(w, "id"), "name", J.s(w, "name"), "description", J.s(w, "description"),
                "imageURL", J.s(w, "image"), "type", J.s(w, "type"), "calories", calories(u, w, effort, minutes),
                "defaultDuration", J.d(w, "defaultDuration", 30), "defaultDistance", w.has("defaultDistance") ? J.d(w, "defaultDistance", 0) : null,
                "defaultEffort", effort, "favorite", u.favoriteWorkouts.contains(J.s(w, "id")), "sets", sets.size() > 0 ? sets : null);
    }

    private static Object log(StubServer s, User u, JsonObject b) {
        long date = StubServer.dayLong(String.valueOf((long) J.d(b, "loggedDate", 0)));
        List<JsonObject> logged = new ArrayList<>();
        for (JsonObject item : J.objs(J.a(b, "workouts"))) {
            JsonObject w = workout(s, J.s(item, "id"));
            String type = J.s(w, "type");
            String effort = J.s(item, "effort") != null ? J.s(item, "effort") : J.s(w, "defaultEffort");
            JsonArray sets = J.a(item, "sets");
            double minutes = setBased(type) ? setMinutes(sets) : J.d(item, "duration", J.d(w, "defaultDuration", 30));
            logged.add(J.obj("logId", s.newId(), "date", date, "id", J.s(w, "id"), "name", J.s(w, "name"),
                    "description", J.s(w, "description"), "imageURL", J.s(w, "image"), "type", type,
                    "videoURL", J.s(w, "video"), "duration", J.r2(minutes), "distance", item.has("distance") ? J.d(item, "distance", 0) : null,
                    "effort", effort, "sets", sets.size() > 0 ? sets : null, "calories", calories(u, w, effort, minutes)));
        }
        if (logged.isEmpty()) throw new Http(400, "empty", "No workouts to log");
        u.workoutLogs.addAll(logged);
        return J.obj("loggedDate", String.valueOf(date), "totalCalories", Summaries.total(logged, "calories"),
                "totalDuration", Summaries.total(logged, "duration"), "workoutsLogged", logged);
    }

    /** A catalog workout as a plan day shows it, at its default duration and effort. */
    static JsonObject planWorkout(StubServer s, User u, String id, int order) {
        JsonObject w = workout(s, id);
        String effort = J.s(w, "defaultEffort") != null ? J.s(w, "defaultEffort") : "moderate";
        double minutes = setBased(J.s(w, "type")) ? setMinutes(defaultSets(w)) : J.d(w, "defaultDuration", 30);
        return J.obj("id", id, "name", J.s(w, "name"), "description", J.s(w, "description"), "imageURL", J.s(w, "image"),
                "type", J.s(w, "type").toLowerCase(), "videoURL", J.s(w, "video"), "order", order, "effort", effort,
                "duration", J.d(w, "defaultDuration", J.r2(minutes)), "distance", J.d(w, "defaultDistance", 0),
                "calories", calories(u, w, effort, minutes));
    }
}
