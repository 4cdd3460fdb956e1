/*
 * Stand-in for the app's backend server (see StubServer): day summaries (meal, water, diet), the home
 * dashboard worked out from the stored logs against the user's goals, and the articles.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.StubServer.Http;
import stubserver.StubServer.Raw;

final class Summaries {
    private Summaries() {}

    static void register(StubServer s) {
        s.get("/api/logging/food_logging/(\\d+)/summary/([^/]+)", true, r -> {
            List<JsonObject> logs = Food.onDay(r.user.foodLogs, StubServer.dayLong(r.p(1))).stream()
                    .filter(l -> Food.mealKey(J.s(l, "mealType")).equals(Food.mealKey(r.p(2)))).collect(Collectors.toList());
            return J.obj("recipes", logs.stream().map(Food::logItem).collect(Collectors.toList()),
                    "nutritionInfo", nutrition(logs));
        });
        s.get("/api/logging/water_logging/(\\d+)/summary", true, r -> {
            long date = StubServer.dayLong(r.p(1));
            List<JsonObject> logs = Food.onDay(r.user.waterLogs, date);
            return J.obj("loggedDate", String.valueOf(date), "current", total(logs, "litres"),
                    "goal", Accounts.goal(r.user, "water"), "records", logs.stream().map(l -> J.obj("time", (long) J.d(l, "time", 0),
                            "value", Math.round(J.d(l, "litres", 0) * 1000), "logId", J.i(l, "logId", 0))).collect(Collectors.toList()));
        });
        s.get("/api/logging/dietSummary/(\\d+)", true, r -> diet(s, r.user, StubServer.dayLong(r.p(1))));
        s.get("/api/home/v1/(\\d+)", true, r -> home(s, r));
        s.get("/api/media/blogs/all-with-tags", true, r -> articles(s, null));
        s.get("/api/media/blogs/search-by-tags", true, r -> articles(s, r.q("tags")));
    }

    static JsonObject nutrition(List<JsonObject> foodLogs) {
        return Food.sum(foodLogs.stream().map(l -> J.o(l, "nutrition")).collect(Collectors.toList()));
    }

    static double total(List<JsonObject> logs, String field) {
        return J.r2(logs.stream().mapToDouble(l -> J.d(l, field, 0)).sum());
    }

    private static JsonObject pair(double current, double goal) {
        return J.obj("current", J.r2(current), "goal", J.r2(goal));
    }

    private static Object diet(StubServer s, User u, long date) {
        JsonObject n = nutrition(Food.onDay(u.foodLogs, date));
        JsonObject rda = J.o(s.seed.misc, "rda"), limits = J.o(rda, "limits");
        double kcal = Accounts.goal(u, "calorieIntake");
        Map<String, JsonObject> fatty = new LinkedHashMap<>();
        List<JsonObject> fattyAcids = new ArrayList<>();
        for (JsonObject f : J.objs(J.a(rda, "fattyAcids"))) {
            double goal = kcal * J.d(f, "pctOfCalories", 10) / 100 / 9;
            fatty.put(J.s(f, "key"), pair(J.d(n, J.s(f, "key"), 0), goal));
            fattyAcids.add(nutrient(n, f, goal));
        }
        Map<String, Object> macros = new LinkedHashMap<>();
        macros.put("calories", pair(J.d(n, "totalCalories", 0), kcal));
        macros.put("carbohydrates", pair(J.d(n, "carbohydrates", 0), Accounts.goal(u, "carbs") / 4));
        macros.put("protein", pair(J.d(n, "protein", 0), Accounts.goal(u, "protein") / 4));
        macros.put("fat", pair(J.d(n, "fat", 0), Accounts.goal(u, "fat") / 9));
        macros.put("saturatedFat", fatty.get("tsfa"));
        macros.put("monoUnsaturatedFat", fatty.get("tmufa"));
        macros.put("polyUnsaturatedFat", fatty.get("tpufa"));
        macros.put("sugar", pair(J.d(n, "sugar", 0), J.d(limits, "sugar", 50)));
        macros.put("fiber", pair(J.d(n, "totalFiber", 0), J.d(limits, "totalFiber", 30)));
        macros.put("cholesterol", pair(J.d(n, "cholesterol", 0), J.d(limits, "cholesterol", 300)));
        macros.put("sodium", pair(J.d(n, "sodium", 0), J.d(limits, "sodium", 2300)));
        return J.obj("macroNutrients", macros,
                "vitamins", J.objs(J.a(rda, "vitamins")).stream().map(v -> nutrient(n, v, J.d(v, "goal", 1))).collect(Collectors.toList()),
                "minerals", J.objs(J.a(rda, "minerals")).stream().map(v -> nutrient(n, v, J.d(v, "goal", 1))).collect(Collectors.toList()),
                "fattyAcids", fattyAcids);
    }

    private static JsonObject nutrient(JsonObject n, JsonObject def, double goal) {
        double current = J.d(n, J.s(def, "key"), 0);
        return J.obj("name", J.s(def, "name"), "unit", J.s(def, "unit"), "current", J.r2(current), "goal", J.r2(goal),
                "percentageValue", goal > 0 ? J.r2(current / goal * 100) : 0.0);
    }

    private static Object home(StubServer s, StubServer.Req r) {
        User u = r.user;
        long date = StubServer.dayLong(r.p(1));
        List<JsonObject> food = Food.onDay(u.foodLogs, date);
        JsonObject n = nutrition(food);
        double kcal = J.d(n, "totalCalories", 0), goal = Accounts.goal(u, "calorieIntake");
        Map<String, Double> meals = new LinkedHashMap<>();
        for (String m : new String[]{"breakfast", "lunch", "snack", "dinner"})
            meals.put(m.equals("snack") ? "snacks" : m, total(food.stream().filter(l -> Food.mealKey(J.s(l, "mealType")).equals(m))
                    .map(l -> J.o(l, "nutrition")).collect(Collectors.toList()), "totalCalories"));
        // The home tab reads the macros' progress in kcal (grams x 4, 4 and 9 against the kcal goals).
        JsonObject progress = J.obj("calories", pair(kcal, goal),
                "carbs", pair(J.d(n, "carbohydrates", 0) * 4, Accounts.goal(u, "carbs")),
                "protein", pair(J.d(n, "protein", 0) * 4, Accounts.goal(u, "protein")),
                "fat", pair(J.d(n, "fat", 0) * 9, Accounts.goal(u, "fat")),
                "water", pair(total(Food.onDay(u.waterLogs, date), "litres"), Accounts.goal(u, "water")),
                "workout", pair(total(Food.onDay(u.workoutLogs, date), "calories"), Accounts.goal(u, "activity")));
        String name = J.s(u.profile, "name");
        long left = Math.round(goal - kcal);
        JsonObject greetings = J.obj("title", name == null ? "Hello" : "Hello " + name.trim().split("\\s+")[0],
                "subtitle", left > 0 ? left + " kcal left for today" : "You have reached today's calorie goal");
        List<JsonObject> banners = new ArrayList<>();
        String active = u.plan == null ? null : J.s(u.plan, "planId");
        for (JsonObject p : Plans.matching(s, r.q("gender"), r.q("diet"), r.q("calories"))) {
            if (J.s(p, "id").equals(active)) continue;
            JsonObject b = J.obj("title", J.s(p, "title"), "subtitle", J.s(p, "description"), "pillText", J.s(p, "tag"),
                    "imageUrl", J.s(p, "imageUrl"), "textColor", "#FFFFFF", "buttonColor", "#1B5E20",
                    "action", J.obj("title", "View plan", "type", "NAVIGATE", "metadata", J.obj("planId", J.s(p, "id"),
                            "planName", J.s(p, "title"), "planImageUrl", J.s(p, "imageUrl"), "planTag", J.s(p, "tag"))));
            if (J.s(p, "tag") != null && J.s(p, "tag").equalsIgnoreCase(r.q("planTag"))) banners.add(0, b);
            else banners.add(b);
        }
        List<JsonObject> blogs = new ArrayList<>();
        List<String> wanted = r.q("tags") == null ? List.of() : List.of(r.q("tags").split(","));
        for (int pass = 0; pass < 2 && blogs.isEmpty(); pass++)
            for (Map.Entry<String, List<JsonObject>> e : byTag(s).entrySet()) {
                if (pass == 0 && wanted.stream().noneMatch(t -> J.norm(t).equals(J.norm(e.getKey())))) continue;
                blogs.add(J.obj("title", e.getKey(), "items", e.getValue().stream().map(a -> J.obj("id", J.s(a, "id"),
                        "title", J.s(a, "title"), "subtitle", J.s(a, "description"), "imageUrl", J.s(a, "image"),
                        "url", s.baseUrl() + "/articles/" + J.s(a, "id"))).collect(Collectors.toList())));
            }
        return J.obj("greetings", greetings, "overview", J.obj("progress", progress, "meals", meals),
                "promotionBanners", banners, "featuredRecipes", Food.featured(s, r.q("diet")), "blogs", blogs,
                "sectionsOrder", List.of("greetings", "overview", "quickActions", "promotionBanners", "featuredRecipes", "blogs"),
                "quickActions", List.of());
    }

    private static Map<String, List<JsonObject>> byTag(StubServer s) {
        Map<String, List<JsonObject>> m = new LinkedHashMap<>();
        for (JsonObject a : J.objs(J.a(s.seed.articles, "articles")))
            m.computeIfAbsent(J.s(a, "tag"), k -> new ArrayList<>()).add(a);
        return m;
    }

    private static Object articles(StubServer s, String tags) {
        List<String> wanted = tags == null ? null : List.of(tags.split(","));
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<JsonObject>> e : byTag(s).entrySet())
            if (wanted == null || wanted.stream().anyMatch(t -> J.norm(t).equals(J.norm(e.getKey()))))
                out.put(e.getKey(), e.getValue().stream().map(a -> J.obj("url", s.baseUrl() + "/articles/" + J.s(a, "id"),
                        "title", J.s(a, "title"), "description", J.s(a, "description"), "imageURL", J.s(a, "image")))
                        .collect(Collectors.toList()));
        return out;
    }

    static Object articlePage(StubServer s, String id) {
        JsonObject a = Seed.byId(s.seed.articles, "articles").get(id);
        if (a == null) throw new Http(404, "not_found", "No such article");
        String page = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + J.s(a, "title")
                + "</title></head><body><h1>" + J.s(a, "title") + "</h1><img src=\"" + J.s(a, "image") + "\" width=\"100%\">"
                + J.s(a, "body") + "</body></html>";
        return new Raw(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
    }
}
