/*
 * Stand-in for the app's backend server (see StubServer): recipes (catalog and the user's own),
 * ingredients, favourites, search with paging, and the food, water and fasting logs.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.StubServer.Http;

final class Food {
    static final String[] NUTRIENTS = {"calcium", "carbohydrates", "cholesterol", "fat", "iron", "potassium", "protein",
            "sodium", "sugar", "tmufa", "totalCalories", "totalCaloriesFromCarbs", "totalCaloriesFromFat",
            "totalCaloriesFromProtein", "totalFiber", "totalQuantity", "tpufa", "tsfa", "vitaminA", "vitaminB",
            "vitaminC", "vitaminD"};

    private Food() {}

    static void register(StubServer s) {
        for (JsonObject e : J.objs(J.a(s.seed.recipes, "recipes"))) {
            JsonObject r = catalogRecipe(s, e);
            s.recipes.put(J.i(r, "id", 0), r);
        }
        s.get("/api/recipes", true, r -> search(s, r));
        s.get("/api/recipes/details/(\\d+)", true, r -> details(r.user, recipe(s, r.user, r.p(1))));
        s.get("/api/recipes/favorites", true, r -> r.user.favoriteRecipes.stream().map(s.recipes::get)
                .filter(x -> x != null && visible(r.user, x)).map(Food::recipeItem).collect(Collectors.toList()));
        s.put("/api/recipes/(\\d+)/favorites", true, r -> {
            r.user.favoriteRecipes.add(J.i(recipe(s, r.user, r.p(1)), "id", 0));
            return null;
        });
        s.delete("/api/recipes/(\\d+)/favorites", true, r -> {
            r.user.favoriteRecipes.remove(Integer.parseInt(r.p(1)));
            return null;
        });
        s.get("/api/recipes/categories", true, r -> J.obj("featuredRecipes", featured(s, null), "categories",
                J.a(s.seed.recipes, "chips")));
        s.get("/api/recipes/user", true, r -> {
            List<JsonObject> own = s.recipes.values().stream().filter(x -> r.user.id.equals(J.s(x, "owner")))
                    .map(Food::searchItem).collect(Collectors.toList());
            if (!"asc".equalsIgnoreCase(r.q("sort"))) Collections.reverse(own);
            return paged(own, r.qi("page", 1), r.qi("per", 12), null);
        });
        s.post("/api/recipes", true, r -> saveOwn(s, r.user, r.body(), false));
        s.put("/api/recipes", true, r -> saveOwn(s, r.user, r.body(), true));
        s.delete("/api/recipes/user/(\\d+)", true, r -> {
            JsonObject x = own(s, r.user, J.obj("id", Integer.parseInt(r.p(1))));
            s.recipes.remove(J.i(x, "id", 0));
            return null;
        });
        s.get("/api/recipes/create/required_data", true, r -> J.o(s.seed.misc, "createRecipe"));
        s.get("/api/ingredients/search", true, r -> {
            String q = r.q("query") == null ? "" : r.q("query").toLowerCase();
            List<JsonObject> hits = J.objs(J.a(s.seed.ingredients, "ingredients")).stream()
                    .filter(i -> (J.s(i, "name") + " " + J.s(i, "foodGroup")).toLowerCase().contains(q))
                    .map(i -> J.obj("id", J.s(i, "id"), "foodGroup", J.s(i, "foodGroup"), "name", J.s(i, "name")))
                    .collect(Collectors.toList());
            return paged(hits, r.qi("page", 1), r.qi("per", 25), r.q("query"));
        });
        s.get("/api/logging/food_logging", true, r -> suggestions(r.user, r.q("mealType"), r.qi("limit", 5)));
        s.post("/api/logging/food_logging", true, r -> logFood(s, r.user, r.body()));
        s.post("/api/logging/food_logging/delete", true, r -> deleteLogs(r.user.foodLogs, r.body()));
        s.post("/api/logging/water_logging", true, r -> logWater(s, r.user, r.body()));
        s.post("/api/logging/water_logging/delete", true, r -> deleteLogs(r.user.waterLogs, r.body()));
        s.post("/api/logging/fasting", true, r -> {
            long date = StubServer.dayLong(String.valueOf(J.i(r.body(), "date", 0)));
            r.user.fastingLogs.removeIf(x -> J.d(x, "date", 0) == date);
            r.user.fastingLogs.add(J.obj("logId", s.newId(), "date", date, "mealTypes", J.a(r.body(), "mealTypes")));
            return null;
        });
    }

    // ---- nutrition ----
    static JsonObject scale(JsonObject n, double f) {
        JsonObject o = new JsonObject();
        for (String k : NUTRIENTS) o.addProperty(k, J.r2(J.d(n, k, 0) * f));
        return o;
    }

    static JsonObject sum(List<JsonObject> ns) {
        JsonObject o = scale(null, 0);
        for (JsonObject n : ns) for (String k : NUTRIENTS) o.addProperty(k, J.r2(J.d(o, k, 0) + J.d(n, k, 0)));
        return o;
    }

    /** Energy from carbohydrates and protein (4 kcal/g) and fat (9 kcal/g). */
    private static JsonObject withEnergySplit(JsonObject n) {
        n.addProperty("totalCaloriesFromCarbs", J.r2(4 * J.d(n, "carbohydrates", 0)));
        n.addProperty("totalCaloriesFromProtein", J.r2(4 * J.d(n, "protein", 0)));
        n.addProperty("totalCaloriesFromFat", J.r2(9 * J.d(n, "fat", 0)));
        return n;
    }

    private static JsonObject unit(JsonObject n, double size) {
        JsonObject o = n.deepCopy();
        o.addProperty("size", size);
        return o;
    }

    /** Nutrition of servingSize units of unit, by the rule the app shows: value * servingSize / size. */
    static JsonObject nutritionFor(JsonObject recipe, String unit, double servingSize) {
        JsonObject byUnit = J.o(J.o(recipe, "byUnit"), unit);
        if (byUnit == null) throw new Http(400, "bad_unit", "Unit " + unit + " is not supported by this recipe");
        return scale(byUnit, servingSize / J.d(byUnit, "size", 1));
    }

    static JsonObject defaultNutrition(JsonObject recipe) {
        return nutritionFor(recipe, J.s(recipe, "servingUnit"), J.d(recipe, "servingSize", 1));
    }

    // ---- recipes ----
    private static JsonObject catalogRecipe(StubServer s, JsonObject e) {
        double grams = J.d(e, "grams", 100);
        JsonObject n = withEnergySplit(scale(J.o(e, "n"), 1));
        n.addProperty("totalQuantity", grams);
        JsonArray composition = new JsonArray();
        for (JsonArray c : arrays(J.a(e, "composition")))
            composition.add(J.obj("ingredient", ingredientRef(s, c.get(0).getAsString()), "quantity",
                    c.get(1).getAsDouble(), "unit", c.get(2).getAsString()));
        JsonArray steps = new JsonArray();
        for (JsonArray c : arrays(J.a(e, "instructions")))
            steps.add(J.obj("title", c.get(0).getAsString(), "description", c.get(1).getAsString()));
        Map<String, Object> byUnit = new LinkedHashMap<>();
        byUnit.put("serving", unit(n, 1));
        byUnit.put("g", unit(scale(n, 100 / grams), 100));
        return J.obj("id", J.i(e, "id", 0), "name", J.s(e, "name"), "description", J.s(e, "description"),
                "imageURL", J.s(e, "image"), "servingSize", 1.0, "servingUnit", "serving", "byUnit", byUnit,
                "tags", J.a(e, "tags"), "mealTypes", J.a(e, "mealTypes"), "diets", J.a(e, "diets"),
                "cuisines", J.a(e, "cuisines"), "composition", composition, "instructions", steps);
    }

    private static List<JsonArray> arrays(JsonArray a) {
        List<JsonArray> out = new ArrayList<>();
        a.forEach(x -> out.add(x.getAsJsonArray()));
        return out;
    }

    private static JsonObject ingredient(StubServer s, String id, String name) {
        for (JsonObject i : J.objs(J.a(s.seed.ingredients, "ingredients")))
            if (J.s(i, "id").equals(id) || id == null && J.s(i, "name").equalsIgnoreCase(name)) return i;
        throw new Http(400, "unknown_ingredient", "No ingredient " + (id != null ? id : name));
    }

    private static JsonObject ingredientRef(StubServer s, String id) {
        JsonObject i = ingredient(s, id, null);
        return J.obj("id", id, "name", J.s(i, "name"), "foodGroup", J.s(i, "foodGroup"));
    }

    /** Grams in one unit of an ingredient; "piece" uses the ingredient's own weight when the seed gives one. */
    private static double grams(StubServer s, JsonObject ingredient, String unit) {
        JsonObject units = J.o(s.seed.misc, "unitGrams");
        if ("piece".equalsIgnoreCase(unit) && J.d(ingredient, "pieceGrams", 0) > 0) return J.d(ingredient, "pieceGrams", 0);
        return J.d(units, unit == null ? "g" : unit.toLowerCase(), 1);
    }

    /** The user's recipe from CreateRecipeDataModel, its nutrition worked out from the ingredients. */
    private static Object saveOwn(StubServer s, User u, JsonObject m, boolean update) {
        if (J.s(m, "name") == null || J.a(m, "composition").size() == 0)
            throw new Http(400, "incomplete", "A recipe needs a name and ingredients");
        int id = update ? J.i(own(s, u, m), "id", 0) : s.newId();
        List<JsonObject> parts = new ArrayList<>();
        JsonArray composition = new JsonArray();
        double grams = 0;
        for (JsonObject c : J.objs(J.a(m, "composition"))) {
            JsonObject ing = ingredient(s, J.s(c, "ingredientID"), J.s(c, "name"));
            double g = J.d(c, "quantity", 0) * grams(s, ing, J.s(c, "unit"));
            grams += g;
            parts.add(scale(J.o(ing, "per100g"), g / 100));
            composition.add(J.obj("ingredient", J.obj("id", J.s(ing, "id"), "name", J.s(ing, "name"),
                    "foodGroup", J.s(ing, "foodGroup")), "quantity", J.d(c, "quantity", 0), "unit", J.s(c, "unit")));
        }
        JsonObject n = withEnergySplit(sum(parts));
        n.addProperty("totalQuantity", J.r2(grams));
        double size = J.d(m, "servingSize", 0) > 0 ? J.d(m, "servingSize", 0) : 1;
        String servingUnit = J.s(m, "servingUnit") != null ? J.s(m, "servingUnit") : "serving";
        Map<String, Object> byUnit = new LinkedHashMap<>();
        byUnit.put(servingUnit, unit(n, size));
        if (!servingUnit.equals("g") && grams > 0) byUnit.put("g", unit(scale(n, 100 / grams), 100));
        JsonArray steps = new JsonArray();
        for (JsonObject i : J.objs(J.a(m, "instructions")))
            steps.add(J.obj("title", J.s(i, "title"), "description", J.s(i, "description")));
        JsonArray tags = new JsonArray();
        J.strs(J.a(m, "mealTypes")).forEach(t -> tags.add(t.toLowerCase()));
        String image = J.s(m, "imageURL") != null ? J.s(m, "imageURL") : s.mediaUrl("recipe-user-" + id + ".png");
        JsonObject model = m.deepCopy();
        J.put(model, "id", id);
        J.put(model, "imageURL", image);
        J.put(model, "exclusive", true);
        s.recipes.put(id, J.obj("id", id, "owner", u.id, "name", J.s(m, "name"), "description", J.s(m, "description"),
                "imageURL", image, "servingSize", size, "servingUnit", servingUnit, "byUnit", byUnit, "tags", tags,
                "mealTypes", J.a(m, "mealTypes"), "diets", new JsonArray(), "cuisines", new JsonArray(),
                "composition", composition, "instructions", steps, "model", model));
        return model;
    }

    private static JsonObject own(StubServer s, User u, JsonObject m) {
        JsonObject x = s.recipes.get(J.i(m, "id", -1));
        if (x == null) throw new Http(404, "not_found", "No such recipe");
        if (!u.id.equals(J.s(x, "owner"))) throw new Http(403, "forbidden", "Not your recipe");
        return x;
    }

    static boolean visible(User u, JsonObject recipe) {
        String owner = J.s(recipe, "owner");
        return owner == null || owner.equals(u.id);
    }

    static JsonObject recipe(StubServer s, User u, String id) {
        JsonObject x = s.recipes.get((int) Long.parseLong(id));
        if (x == null || !visible(u, x)) throw new Http(404, "not_found", "No such recipe");
        return x;
    }

    private static Object details(User u, JsonObject x) {
        JsonObject n = defaultNutrition(x);
        JsonObject byUnit = J.o(x, "byUnit");
        return J.obj("id", J.i(x, "id", 0), "name", J.s(x, "name"), "description", J.s(x, "description"),
                "imageURL", J.s(x, "imageURL"), "calories", J.d(n, "totalCalories", 0), "nutritionInfo", n,
                "nutritionInfoByUnit", byUnit, "supportedUnits", new ArrayList<>(byUnit.keySet()),
                "servingSize", J.d(x, "servingSize", 1), "servingUnit", J.s(x, "servingUnit"), "servings", 1,
                "composition", J.a(x, "composition"), "instructions", J.a(x, "instructions"), "tags", J.a(x, "tags"),
                "mealTypes", J.a(x, "mealTypes"), "diets", J.a(x, "diets"), "cuisines", J.a(x, "cuisines"),
                "exclusive", J.s(x, "owner") != null, "favorite", u.favoriteRecipes.contains(J.i(x, "id", 0)));
    }

    static JsonObject searchItem(JsonObject x) {
        return J.obj("id", J.i(x, "id", 0), "name", J.s(x, "name"), "imageURL", J.s(x, "imageURL"),
                "calories", J.d(defaultNutrition(x), "totalCalories", 0), "servingSize", J.d(x, "servingSize", 1),
                "servingUnit", J.s(x, "servingUnit"));
    }

    /** A recipe in the log model's shape, at its default serving. */
    static JsonObject recipeItem(JsonObject x) {
        return J.obj("recipeID", J.i(x, "id", 0), "name", J.s(x, "name"), "imageURL", J.s(x, "imageURL"),
                "calories", J.d(defaultNutrition(x), "totalCalories", 0), "servingSize", J.d(x, "servingSize", 1),
                "servingUnit", J.s(x, "servingUnit"));
    }

    /** A food log entry in the log model's shape: its recipe, serving, calories, date and id. */
    static JsonObject logItem(JsonObject log) {
        return J.obj("recipeID", J.i(log, "recipeId", 0), "name", J.s(log, "name"), "imageURL", J.s(log, "imageURL"),
                "calories", J.d(J.o(log, "nutrition"), "totalCalories", 0), "servingSize", J.d(log, "servingSize", 1),
                "servingUnit", J.s(log, "servingUnit"), "logId", J.i(log, "logId", 0), "date", (long) J.d(log, "date", 0),
                "mealType", J.s(log, "mealType"));
    }

    static JsonObject paged(List<JsonObject> all, int page, int per, String search) {
        page = Math.max(1, page);
        per = Math.max(1, per);
        int from = Math.min(all.size(), (page - 1) * per);
        return J.obj("items", all.subList(from, Math.min(all.size(), from + per)), "metadata",
                J.obj("per", per, "total", all.size(), "page", page, "misc", J.obj("search", search)));
    }

    private static Object search(StubServer s, StubServer.Req r) {
        String text = r.q("search"), tags = r.q("tags");
        List<String> wanted = tags == null ? List.of() : List.of(tags.toLowerCase().split("\\s*,\\s*"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject x : s.recipes.values()) {
            if (!visible(r.user, x)) continue;
            List<String> labels = new ArrayList<>(J.strs(J.a(x, "tags")));
            labels.addAll(J.strs(J.a(x, "mealTypes")));
            labels.replaceAll(String::toLowerCase);
            boolean ok = text == null || J.s(x, "name").toLowerCase().contains(text.toLowerCase())
                    || labels.stream().anyMatch(l -> l.contains(text.toLowerCase()));
            if (ok && (wanted.isEmpty() || wanted.stream().anyMatch(labels::contains))) hits.add(searchItem(x));
        }
        return paged(hits, r.qi("page", 1), r.qi("per", 25), text != null ? text : tags);
    }

    /** Seed categories; with a diet, only recipes that suit it (a category left empty is dropped). */
    static List<JsonObject> featured(StubServer s, String diet) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : J.objs(J.a(s.seed.recipes, "categories"))) {
            List<JsonObject> items = new ArrayList<>();
            for (String id : J.strs(J.a(c, "recipeIds"))) {
                JsonObject x = s.recipes.get(Integer.parseInt(id));
                if (x == null || diet != null && J.strs(J.a(x, "diets")).stream().noneMatch(d -> J.norm(d).equals(J.norm(diet))))
                    continue;
                String kcal = String.valueOf(Math.round(J.d(defaultNutrition(x), "totalCalories", 0)));
                items.add(J.obj("name", J.s(x, "name"), "recipeID", J.i(x, "id", 0), "imageURL", J.s(x, "imageURL"),
                        "servingUnit", J.s(x, "servingUnit"), "calories", kcal,
                        "imageURLs", List.of(J.obj("url", J.s(x, "imageURL"), "size", "small"))));
            }
            if (!items.isEmpty()) out.add(J.obj("name", J.s(c, "name"), "title", J.s(c, "title"),
                    "description", J.s(c, "description"), "recipes", items));
        }
        return out;
    }

    // ---- logs ----
    /** Breakfast, Lunch, Dinner, or Snack for every kind of snack. */
    static String mealKey(String mealType) {
        String m = mealType == null ? "" : mealType.toLowerCase();
        return m.contains("snack") ? "snack" : m;
    }

    private static Object logFood(StubServer s, User u, JsonObject b) {
        long date = StubServer.dayLong(String.valueOf((long) J.d(b, "loggedDate", 0)));
        String meal = J.s(b, "mealType");
        if (meal == null) throw new Http(400, "missing_meal", "mealType is needed");
        List<JsonObject> entries = new ArrayList<>();
        for (JsonObject item : J.objs(J.a(b, "recipes"))) {
            JsonObject x = recipe(s, u, J.s(item, "recipeID"));
            String unit = J.s(item, "servingUnit") != null ? J.s(item, "servingUnit") : J.s(x, "servingUnit");
            double size = J.d(item, "servingSize", J.d(x, "servingSize", 1));
            entries.add(J.obj("logId", s.newId(), "date", date, "mealType", meal, "recipeId", J.i(x, "id", 0),
                    "name", J.s(x, "name"), "imageURL", J.s(x, "imageURL"),
                    "servingSize", size, "servingUnit", unit, "nutrition", nutritionFor(x, unit, size)));
        }
        if (entries.isEmpty()) throw new Http(400, "empty", "No recipes to log");
        u.foodLogs.addAll(entries);
        return J.obj("loggedDate", String.valueOf(date), "mealType", meal, "nutritionInfo",
                sum(entries.stream().map(e -> J.o(e, "nutrition")).collect(Collectors.toList())));
    }

    private static Object suggestions(User u, String mealType, int limit) {
        List<JsonObject> logs = new ArrayList<>();
        for (JsonObject l : u.foodLogs)
            if (mealType == null || mealKey(J.s(l, "mealType")).equals(mealKey(mealType))) logs.add(0, l);
        Map<Integer, JsonObject> latest = new LinkedHashMap<>();
        Map<Integer, Integer> counts = new HashMap<>();
        for (JsonObject l : logs) {
            latest.putIfAbsent(J.i(l, "recipeId", 0), l);
            counts.merge(J.i(l, "recipeId", 0), 1, Integer::sum);
        }
        List<Integer> recent = new ArrayList<>(latest.keySet());
        List<Integer> frequent = new ArrayList<>(recent);
        frequent.sort(Comparator.comparing(counts::get).reversed());
        return J.obj("recentlyLogged", J.obj("meals", new JsonArray(), "recipes", items(recent, latest, limit)),
                "frequentlyLogged", J.obj("meals", new JsonArray(), "recipes", items(frequent, latest, limit)));
    }

    private static List<JsonObject> items(List<Integer> ids, Map<Integer, JsonObject> latest, int limit) {
        List<JsonObject> out = new ArrayList<>();
        for (int id : ids.subList(0, Math.min(Math.max(limit, 0), ids.size()))) {
            JsonObject item = logItem(latest.get(id));
            item.remove("logId");
            out.add(item);
        }
        return out;
    }

    private static Object logWater(StubServer s, User u, JsonObject b) {
        long date = StubServer.dayLong(String.valueOf((long) J.d(b, "loggedDate", 0)));
        long now = System.currentTimeMillis() / 1000;
        for (JsonObject w : J.objs(J.a(b, "water"))) {
            String by = String.valueOf(J.s(w, "measuredBy")), unit = String.valueOf(J.s(w, "servingUnit"));
            double size = J.d(w, "servingSize", 0);
            double litres = by.equalsIgnoreCase("Glass") ? size * 0.25 : by.equalsIgnoreCase("Bottles") ? size
                    : unit.equalsIgnoreCase("Gallon") ? size * 3.785 : size;
            if (litres > 0) u.waterLogs.add(J.obj("logId", s.newId(), "date", date, "time", now, "litres", J.r2(litres)));
        }
        return null;
    }

    static Object deleteLogs(List<JsonObject> logs, JsonObject b) {
        List<Integer> ids = new ArrayList<>();
        J.a(b, "logIds").forEach(e -> ids.add(e.getAsInt()));
        logs.removeIf(l -> ids.contains(J.i(l, "logId", -1)));
        return null;
    }

    /** Log entries of one day. */
    static List<JsonObject> onDay(List<JsonObject> logs, long date) {
        return logs.stream().filter(l -> (long) J.d(l, "date", 0) == date).collect(Collectors.toList());
    }
}
