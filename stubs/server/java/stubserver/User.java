/*
 * Stand-in for the app's backend server (see StubServer): one user's state, kept in memory.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class User {
    final String id;
    String email, phone, password;
    JsonObject profile;
    /** Goals the user set by hand (calorieIntake, activity, water); missing ones come from the profile. */
    final Map<String, Double> manualGoals = new HashMap<>();
    /** Macro split in percent {protein, carbs, fat}, or null for the default 20/50/30. */
    double[] macroPct;
    final Set<Integer> favoriteRecipes = new LinkedHashSet<>();
    final Set<String> favoriteWorkouts = new LinkedHashSet<>();
    final Set<String> fcmTokens = new LinkedHashSet<>();
    /** Log entries, each with "logId" and "date" (yyyyMMdd as a number). */
    final List<JsonObject> foodLogs = new ArrayList<>(), waterLogs = new ArrayList<>(),
            workoutLogs = new ArrayList<>(), fastingLogs = new ArrayList<>();
    final Map<Integer, String> answers = new HashMap<>();
    JsonObject subscription, plan;
    String pendingSubscription;

    User(String id) {
        this.id = id;
    }
}
