/*
 * Stand-in for the app's backend server (see StubServer): the catalog seed files of stubs/server/seed,
 * with every "/media/..." or "/articles/..." string turned into an address on this server.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

final class Seed {
    final JsonObject recipes, ingredients, workouts, plans, subscriptions, articles, questionnaires, misc;

    Seed(String base) {
        recipes = load("recipes.json", base);
        ingredients = load("ingredients.json", base);
        workouts = load("workouts.json", base);
        plans = load("plans.json", base);
        subscriptions = load("subscriptions.json", base);
        articles = load("articles.json", base);
        questionnaires = load("questionnaires.json", base);
        misc = load("misc.json", base);
    }

    private static JsonObject load(String file, String base) {
        return absolute(JsonParser.parseString(StubServer.readSeed(file)), base).getAsJsonObject();
    }

    private static JsonElement absolute(JsonElement e, String base) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), absolute(x.getValue(), base));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(absolute(x, base));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            if (s.startsWith("/media/") || s.startsWith("/articles/")) return new JsonPrimitive(base + s);
        }
        return e;
    }

    /** Objects of an array field, keyed by their "id" as text. */
    static Map<String, JsonObject> byId(JsonObject file, String field) {
        Map<String, JsonObject> m = new LinkedHashMap<>();
        for (JsonObject o : J.objs(J.a(file, field))) m.put(J.s(o, "id"), o);
        return m;
    }
}
