/*
 * Stand-in for the app's backend server (see StubServer): the plans store, the user's active plan and
 * its days, subscription tiers and products (payments always answer unpaid), and the questionnaires.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.StubServer.Http;

final class Plans {
    private static final List<String> STEPS = List.of("SUBSCRIBED", "EXPERT_ASSIGNED", "PLAN_IN_DRAFT", "PLAN_APPROVED", "PLAN_ACTIVE");

    private Plans() {}

    static void register(StubServer s) {
        s.get("/api/plansStore", true, r -> store(s, r));
        s.post("/api/userplan/activate", true, r -> {
            JsonObject b = r.body();
            plan(s, J.s(b, "planId"));
            r.user.plan = J.obj("planId", J.s(b, "planId"), "startDate", String.valueOf(StubServer.dayLong(String.valueOf(J.s(b, "startDate")))));
            return null;
        });
        s.delete("/api/userplan/deactivate", true, r -> {
            r.user.plan = null;
            return null;
        });
        s.put("/api/userplan/([^/]+)/start/(\\d+)", true, r -> {
            if (r.user.plan == null || !r.p(1).equals(J.s(r.user.plan, "planId"))) throw new Http(404, "not_found", "This plan is not active");
            r.user.plan.addProperty("startDate", String.valueOf(StubServer.dayLong(r.p(2))));
            return null;
        });
        s.get("/api/userplan/status/(\\d+)", true, r -> status(s, r.user, StubServer.dayLong(r.p(1))));
        s.get("/api/userplan/(\\d+)", true, r -> {
            JsonObject day = activeDay(s, r.user, StubServer.dayLong(r.p(1)));
            if (day == null) throw new Http(404, "not_found", "No active plan on this day");
            return day;
        });
        s.get("/api/plans/([^/]+)/summary", true, r -> summary(s, plan(s, r.p(1))));
        s.get("/api/plans/([^/]+)/tips", true, r -> J.a(plan(s, r.p(1)), "tips"));
        s.get("/api/plans/([^/]+)/faq", true, r -> J.a(plan(s, r.p(1)), "faq"));
        s.get("/api/plans/([^/]+)/suggestions", true, r -> J.obj("dos", J.a(plan(s, r.p(1)), "dos"), "donts", J.a(plan(s, r.p(1)), "donts")));
        s.get("/api/plans/([^/]+)/preview", true, r -> day(s, r.user, plan(s, r.p(1)), 1, null));

        s.get("/api/subscriptions/products/v2", true, r -> products(s, r));
        s.post("/api/subscriptions/verify_purchase", true, r -> {
            // In this stub every store purchase is rejected with 400, whatever the body holds, so
            // this route never gives a user a subscription. A real verification would check the
            // purchase and could accept it.
            throw new Http(400, "not_verified", "This server cannot verify store purchases");
        });
        s.post("/api/subscriptions/razorpay/create", true, r -> {
            String planId = J.s(r.body(), "planId");
            boolean known = s.seed.subscriptions.getAsJsonObject("subscriptionPlans").entrySet().stream()
                    .anyMatch(e -> J.objs(e.getValue().getAsJsonArray()).stream().anyMatch(p -> J.s(p, "planId").equals(planId)));
            if (!known) throw new Http(404, "not_found", "No such subscription plan");
            // The subscription id is only a random local string; nothing is created with Razorpay.
            // The one check made is that the plan id appears in the seed's subscriptionPlans.
            r.user.pendingSubscription = "sub_" + s.randomHex(7);
            return J.obj("subscriptionId", r.user.pendingSubscription);
        });
        s.post("/api/subscriptions/razorpay/verify", true, r -> {
            // Payment checks always fail here with 400, whatever signature or ids the body
            // carries, so a pending Razorpay subscription never becomes active in this stub.
            throw new Http(400, "payment_not_verified", "This server cannot verify payments");
        });
        s.post("/api/subscriptions/track", true, r -> {
            s.eventLog.add(J.obj("user", r.user.id, "track", r.body()));
            return null;
        });
        s.get("/api/subscriptions/tiers", true, r -> J.obj("tiers", J.objs(J.a(s.seed.subscriptions, "tiers")).stream()
                .map(t -> {
                    JsonObject c = t.deepCopy();
                    c.remove("details");
                    return c;
                }).collect(Collectors.toList())));
        s.get("/api/subscriptions/tiers/([^/]+)/details", true, r -> {
            JsonObject t = Seed.byId(s.seed.subscriptions, "tiers").get(r.p(1));
            if (t == null) throw new Http(404, "not_found", "No such tier");
            return J.obj("tierDetails", J.a(t, "details"));
        });
        s.get("/api/subscriptions/status", true, r -> {
            if (r.user.subscription == null) throw new Http(404, "not_found", "No subscription");
            return r.user.subscription;
        });
        s.post("/api/subscriptions/razorpay/cancel", true, r -> {
            JsonObject sub = r.user.subscription;
            if (sub == null) throw new Http(404, "not_found", "No subscription");
            // Dates in milliseconds; a cancelled Razorpay subscription stays cancellable (its kind), without a renewal.
            long now = System.currentTimeMillis();
            boolean atCycleEnd = r.qi("cycleEnd", 1) != 0 && J.d(sub, "renewalDate", 0) > now;
            sub.addProperty("endDate", atCycleEnd ? (long) J.d(sub, "renewalDate", now) : now);
            sub.remove("renewalDate");
            sub.addProperty("active", atCycleEnd);
            return sub;
        });

        s.get("/api/questionnaire/response/(\\d+)", true, r -> {
            JsonObject q = J.o(s.seed.questionnaires, r.p(1));
            if (q == null) throw new Http(404, "not_found", "No questionnaire here");
            q = q.deepCopy();
            for (JsonObject sec : J.objs(J.a(q, "sections")))
                for (JsonObject qu : J.objs(J.a(sec, "questions"))) {
                    String a = r.user.answers.get(J.i(qu, "id", -1));
                    qu.add("userAnswerResponses", J.tree(a == null ? List.of() : List.of(a)));
                }
            return J.obj("data", q);
        });
        s.post("/api/questionnaire/userresponse", true, r -> {
            for (JsonObject a : J.objs(J.a(r.body(), "questionAnswers")))
                r.user.answers.put(J.i(a, "questionId", -1), J.s(a, "answer"));
            return null;
        });
    }

    static JsonObject plan(StubServer s, String id) {
        JsonObject p = id == null ? null : Seed.byId(s.seed.plans, "plans").get(id);
        if (p == null) throw new Http(404, "not_found", "No such plan");
        return p;
    }

    /** Seed plans that suit the gender, diet label and daily calories (an empty filter lets all through). */
    static List<JsonObject> matching(StubServer s, String gender, String diet, String calories) {
        double kcal;
        try {
            kcal = Double.parseDouble(calories);
        } catch (RuntimeException e) {
            kcal = -1;
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : Seed.byId(s.seed.plans, "plans").values()) {
            if (!fits(J.a(p, "genders"), gender) || !fits(J.a(p, "diets"), diet)) continue;
            if (kcal > 0 && (kcal < J.d(p, "kcalMin", 0) || kcal > J.d(p, "kcalMax", 1e9))) continue;
            out.add(p);
        }
        return out;
    }

    private static boolean fits(JsonArray allowed, String value) {
        return value == null || allowed.size() == 0 || J.strs(allowed).stream().anyMatch(a -> J.norm(a).equals(J.norm(value)));
    }

    private static Object store(StubServer s, StubServer.Req r) {
        Map<String, JsonObject> fit = new LinkedHashMap<>();
        matching(s, r.q("gender"), r.q("diet"), r.q("calories")).forEach(p -> fit.put(J.s(p, "id"), p));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : J.objs(J.a(s.seed.plans, "categories"))) {
            List<JsonObject> plans = J.strs(J.a(c, "planIds")).stream().filter(fit::containsKey).map(fit::get)
                    .map(p -> J.obj("id", J.s(p, "id"), "title", J.s(p, "title"), "description", J.s(p, "description"),
                            "imageUrl", J.s(p, "imageUrl"), "planType", J.s(p, "planType"), "tag", J.s(p, "tag")))
                    .collect(Collectors.toList());
            if (!plans.isEmpty()) out.add(J.obj("categoryId", J.s(c, "categoryId"), "title", J.s(c, "title"),
                    "description", J.s(c, "description"), "displayType", J.s(c, "displayType"), "plans", plans));
        }
        return out;
    }

    private static Object summary(StubServer s, JsonObject p) {
        List<JsonObject> typical = new ArrayList<>();
        for (String id : J.strs(J.a(p, "typicalRecipeIds"))) {
            JsonObject x = s.recipes.get(Integer.parseInt(id));
            JsonObject n = Food.defaultNutrition(x);
            typical.add(J.obj("recipeId", id, "name", J.s(x, "name"), "imageUrl", J.s(x, "imageURL"),
                    "calories", J.d(n, "totalCalories", 0), "nutritionInfo", n, "servingSize", J.d(x, "servingSize", 1),
                    "servingUnit", J.s(x, "servingUnit")));
        }
        return J.obj("id", J.s(p, "id"), "title", J.s(p, "title"), "planName", J.s(p, "title"),
                "description", J.s(p, "description"), "overview", J.s(p, "overview"), "typicalRecipes", typical,
                "keyBenefits", J.a(p, "keyBenefits"), "imageUrl", J.s(p, "imageUrl"), "planPrice", J.i(p, "planPrice", 0),
                "planType", J.s(p, "planType"), "reference", J.o(p, "reference"), "productIds", J.a(p, "productIds"),
                "testimonials", J.a(p, "testimonials"));
    }

    /**
     * The user's plan day for a date: day = date - start + 1, the content repeating the seed cycle. A
     * date before the start shows day 1 (the plan is waiting to begin); null without a plan or after its end.
     */
    static JsonObject activeDay(StubServer s, User u, long date) {
        if (u.plan == null) return null;
        JsonObject p = plan(s, J.s(u.plan, "planId"));
        String start = J.s(u.plan, "startDate");
        long day = ChronoUnit.DAYS.between(StubServer.day(start), StubServer.day(String.valueOf(date))) + 1;
        if (day > J.i(p, "days", 28)) return null;
        return day(s, u, p, (int) Math.max(1, day), start);
    }

    private static JsonObject day(StubServer s, User u, JsonObject p, int day, String start) {
        JsonArray cycle = J.a(p, "cycle");
        JsonObject c = cycle.get((day - 1) % cycle.size()).getAsJsonObject();
        List<JsonObject> meals = new ArrayList<>();
        List<String> order = new ArrayList<>();
        double dayKcal = 0;
        for (JsonObject m : J.objs(J.a(c, "meals"))) {
            List<JsonObject> recipes = new ArrayList<>();
            double kcal = 0;
            for (String id : J.strs(J.a(m, "recipeIds"))) {
                JsonObject x = s.recipes.get(Integer.parseInt(id));
                double k = J.d(Food.defaultNutrition(x), "totalCalories", 0);
                kcal += k;
                recipes.add(J.obj("recipeId", J.i(x, "id", 0), "name", J.s(x, "name"), "imageUrl", J.s(x, "imageURL"),
                        "calories", k, "servingSize", J.d(x, "servingSize", 1), "servingUnit", J.s(x, "servingUnit")));
            }
            dayKcal += kcal;
            meals.add(J.obj("name", J.s(m, "name"), "order", J.i(m, "order", 0), "calories", J.r2(kcal), "recipes", recipes));
            order.add(J.s(m, "name"));
        }
        List<JsonObject> slots = new ArrayList<>();
        for (JsonObject w : J.objs(J.a(c, "workoutSlots"))) {
            List<JsonObject> ws = new ArrayList<>();
            for (String id : J.strs(J.a(w, "workoutIds"))) ws.add(Workouts.planWorkout(s, u, id, ws.size() + 1));
            slots.add(J.obj("name", J.s(w, "name"), "duration", J.i(w, "duration", 0), "workouts", ws));
            order.add(Math.min(1, order.size()), J.s(w, "name")); // workouts follow the first meal
        }
        return J.obj("planId", J.s(p, "id"), "name", J.s(p, "title"), "imageURL", J.s(p, "imageUrl"), "day", day,
                "planStartDate", start, "order", order, "mealDay", J.obj("calories", J.r2(dayKcal), "day", day, "meals", meals),
                "workoutDay", J.obj("workoutSlots", slots));
    }

    private static Object status(StubServer s, User u, long date) {
        JsonObject day = activeDay(s, u, date);
        boolean paid = u.subscription != null && u.subscription.get("active").getAsBoolean();
        List<String> done = new ArrayList<>();
        for (String step : STEPS) if (step.equals("SUBSCRIBED") ? paid : day != null) done.add(step);
        List<String> pending = day != null ? List.of() : STEPS.stream().filter(x -> !done.contains(x)).collect(Collectors.toList());
        return J.obj("status", J.obj("completedSteps", done, "pendingSteps", pending), "planDay", day);
    }

    /** The first Razorpay plan of the tier: a Razorpay subscription's status names its plan, as the app reads it. */
    static String razorpayPlanFor(StubServer s, String tierType) {
        JsonArray plans = J.a(J.o(s.seed.subscriptions, "subscriptionPlans"), tierType.toLowerCase());
        if (plans.size() == 0) throw new IllegalArgumentException("no tier " + tierType);
        return J.s(plans.get(0).getAsJsonObject(), "planId");
    }

    private static Object products(StubServer s, StubServer.Req r) {
        Map<String, JsonElement> ids = new LinkedHashMap<>();
        for (JsonObject t : J.objs(J.a(s.seed.subscriptions, "tiers"))) ids.put(J.s(t, "type"), J.a(t, "productIds"));
        boolean rzp = "1".equals(r.header("rzp_sub_eligible"));
        return J.obj("productIds", ids, "platform", "android", "status", r.user.subscription,
                "subscriptionPlans", rzp ? J.o(s.seed.subscriptions, "subscriptionPlans") : null,
                "rzpKeyId", rzp ? J.s(s.seed.subscriptions, "rzpKeyId") : null);
    }
}
