/*
 * Stand-in for the app's backend server (see StubServer): accounts and sign-in (one-time code printed
 * to the log, JWT tokens), web sign-in pages, profile, goals, profile image, push tokens, campaigns.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

import stubserver.StubServer.Http;
import stubserver.StubServer.Raw;

final class Accounts {
    private static final long ATTEMPT_MILLIS = 10 * 60 * 1000;

    private Accounts() {}

    static void register(StubServer s) {
        s.post("/api/users", false, r -> signIn(s, r.body()));
        s.post("/api/users/verify_user_account", false, r -> verify(s, r));
        s.post("/api/users/forgot_password", false, r -> forgot(s, r.body()));
        s.post("/api/users/reset_password", false, r -> reset(s, r));
        s.post("/api/auth/accessToken", false, r -> refresh(s, r.body()));
        s.get("/api/account/social/login-(google|facebook)", false, r -> social(s, r.p(1)));
        s.delete("/api/users", true, r -> deleteUser(s, r.user));
        s.get("/api/users/me", true, r -> J.obj("username", r.user.email != null ? r.user.email : r.user.phone,
                "id", r.user.id, "name", J.s(r.user.profile, "name"), "email", r.user.email, "phoneNumber", r.user.phone));
        s.post("/api/users/profile", true, r -> saveProfile(r.user, J.o(r.body(), "userProfile")));
        // A new account has an empty profile (no name yet), which the app takes as incomplete.
        s.get("/api/users/profile", true, r -> r.user.profile != null ? r.user.profile : new JsonObject());
        s.get("/api/goals", true, r -> goalsJson(r.user));
        s.post("/api/goals/v1", true, r -> saveGoals(r.user, r.body()));
        s.post("/api/goals/disableUserGoals/(\\d+)", true, r -> {
            r.user.manualGoals.clear();
            r.user.macroPct = null;
            return goalsJson(r.user);
        });
        s.post("/api/media/profile/image", true, r -> upload(s, r));
        s.post("/api/notifications/token/register", true, r -> {
            r.user.fcmTokens.add(fcmToken(r.body()));
            return new JsonObject();
        });
        // The app calls this at log-out with the device token, to take it off the user.
        s.put("/api/notifications/token/update", true, r -> {
            r.user.fcmTokens.remove(fcmToken(r.body()));
            return new JsonObject();
        });
        s.delete("/api/notifications/token/unregister", true, r -> {
            r.user.fcmTokens.clear();
            return new JsonObject();
        });
        s.get("/api/campaigns/(\\d+)", false, r -> campaign(s, r.p(1)).get("open"));
        s.post("/api/campaigns/(\\d+)/responses", false, r -> {
            campaign(s, r.p(1));
            s.eventLog.add(J.obj("campaign", Integer.parseInt(r.p(1)), "response", r.body()));
            return null;
        });
    }

    // ---- sign-in ----
    private static String key(String contact) {
        return contact == null ? null : contact.replace(" ", "").toLowerCase();
    }

    static String lastOtp(StubServer s, String contact) {
        return s.lastCodes.get(key(contact));
    }

    private static User find(StubServer s, String email, String phone) {
        for (User u : s.users.values())
            if (email != null && email.equalsIgnoreCase(u.email) || phone != null && key(phone).equals(key(u.phone)))
                return u;
        return null;
    }

    private static User create(StubServer s, String email, String phone) {
        User u = new User(UUID.randomUUID().toString());
        u.email = email;
        u.phone = phone == null ? null : phone.replace(" ", "");
        s.users.put(u.id, u);
        return u;
    }

    private static Object signIn(StubServer s, JsonObject b) {
        String email = J.s(b, "email"), phone = J.s(b, "phoneNumber");
        if (J.s(b, "password") != null) { // password sign-up
            if (email == null) email = J.s(b, "username");
            if (email == null) email = J.s(b, "userId");
            if (email == null) throw new Http(400, "missing_email", "An e-mail is needed");
            if (find(s, email, null) != null) throw new Http(409, "exists", "This account exists");
            create(s, email, null).password = J.s(b, "password");
            return null;
        }
        if (email == null && phone == null) throw new Http(400, "missing_contact", "Send an e-mail or a phone number");
        String contact = email != null ? email : phone;
        String attemptId = attemptOf(s, contact); // one attempt per contact: a resend keeps its id, with a new code
        if (attemptId == null) attemptId = UUID.randomUUID().toString();
        String code = String.format("%06d", s.random.nextInt(1_000_000));
        s.attempts.put(attemptId, J.obj("contact", contact, "email", email, "phoneNumber", phone, "code", code,
                "at", System.currentTimeMillis()));
        s.lastCodes.put(key(contact), code);
        System.out.println("[stub-server] one-time code for " + contact + ": " + code);
        return J.obj("email", email, "phoneNumber", phone, "attemptId", attemptId);
    }

    /** The id of the contact's sign-in attempt, or null. */
    private static String attemptOf(StubServer s, String contact) {
        for (Map.Entry<String, JsonObject> e : s.attempts.entrySet())
            if (key(J.s(e.getValue(), "contact")).equals(key(contact))) return e.getKey();
        return null;
    }

    private static Object verify(StubServer s, StubServer.Req r) {
        JsonObject b = r.body();
        String code = J.s(b, "code") != null ? J.s(b, "code") : J.s(b, "otp");
        if (code == null && J.s(b, "attemptId") == null) { // account verification by token
            s.authenticate(r.header("Authorization"));
            return null;
        }
        String id = J.s(b, "attemptId"), email = J.s(b, "email"), phone = J.s(b, "phoneNumber");
        JsonObject a = id == null ? null : s.attempts.get(id);
        if (a == null) { // no attempt id: the contact's attempt
            id = attemptOf(s, email != null ? email : phone);
            a = id == null ? null : s.attempts.get(id);
        }
        boolean sameContact = a != null && (email == null || email.equalsIgnoreCase(J.s(a, "email")))
                && (phone == null || key(phone).equals(key(J.s(a, "phoneNumber"))));
        if (!sameContact || code == null || !code.equals(J.s(a, "code"))
                || System.currentTimeMillis() - J.d(a, "at", 0) > ATTEMPT_MILLIS)
            throw new Http(401, "invalid_code", "The code is wrong or has expired");
        s.attempts.remove(id);
        User u = find(s, J.s(a, "email"), J.s(a, "phoneNumber"));
        if (u == null) u = create(s, J.s(a, "email"), J.s(a, "phoneNumber"));
        return s.login(u);
    }

    private static Object refresh(StubServer s, JsonObject b) {
        String t = J.s(b, "refreshToken");
        User u = t == null ? null : s.users.get(s.refreshTokens.get(t.replaceAll("#+$", "")));
        if (u == null) throw new Http(401, "unauthorized", "Unknown refresh token");
        return J.obj("accessToken", s.token(u), "refreshToken", t, "userID", u.id);
    }

    private static Object social(StubServer s, String provider) {
        User u = create(s, null, null);
        u.email = provider + "-" + u.id.substring(0, 8) + "@example.com";
        JsonObject t = s.login(u);
        String to = "hintapp://auth?token=" + J.s(t, "accessToken") + "&refreshToken=" + J.s(t, "refreshToken")
                + "&userId=" + u.id;
        String page = "<html><body><a href=\"" + to + "\">Continue</a></body></html>";
        return new Raw(302, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), to);
    }

    private static Object forgot(StubServer s, JsonObject b) {
        String who = J.s(b, "userId") != null ? J.s(b, "userId") : J.s(b, "username") != null ? J.s(b, "username") : J.s(b, "email");
        User u = who == null ? null : s.users.containsKey(who) ? s.users.get(who) : find(s, who, who);
        if (u == null) throw new Http(404, "not_found", "No such account");
        String t = s.randomHex(16);
        s.resetTokens.put(t, u.id);
        System.out.println("[stub-server] password reset link for " + who + ": " + s.baseUrl() + "/reset?token=" + t);
        return new JsonObject();
    }

    private static Object reset(StubServer s, StubServer.Req r) {
        JsonObject b = r.body();
        String auth = r.header("Authorization");
        User u;
        if (J.s(b, "oldPassword") != null) {
            u = s.authenticate(auth);
            if (u.password == null || !u.password.equals(J.s(b, "oldPassword")))
                throw new Http(400, "wrong_password", "The old password is wrong");
        } else {
            String t = auth == null ? "" : auth.replaceFirst("^Bearer ", "").trim();
            u = s.users.get(s.resetTokens.remove(t));
            if (u == null) throw new Http(401, "unauthorized", "Unknown reset token");
        }
        String p = J.s(b, "password");
        if (p == null || !p.equals(J.s(b, "confirmPassword")))
            throw new Http(400, "mismatch", "The passwords differ");
        u.password = p;
        return new JsonObject();
    }

    private static Object deleteUser(StubServer s, User u) {
        s.users.remove(u.id);
        s.refreshTokens.values().removeIf(u.id::equals);
        s.recipes.values().removeIf(x -> u.id.equals(J.s(x, "owner")));
        return null;
    }

    // ---- profile and goals ----
    private static Object saveProfile(User u, JsonObject in) {
        if (in == null) throw new Http(400, "missing_profile", "userProfile is needed");
        JsonObject p = u.profile == null ? new JsonObject() : u.profile;
        for (String k : in.keySet()) if (!in.get(k).isJsonNull()) p.add(k, in.get(k));
        p.remove("error");
        p.remove("reason");
        double h = J.d(p, "height", 0), w = J.d(p, "weight", 0);
        if (h > 0 && w > 0) p.addProperty("bmi", Math.round(w / Math.pow(h / 100, 2) * 10) / 10.0);
        p.addProperty("defaultCalories", defaultCalories(p));
        u.profile = p;
        return p;
    }

    /** Mifflin-St Jeor energy need from the profile, times the activity factor. */
    static double defaultCalories(JsonObject p) {
        if (p == null) return 2000;
        int age = 30;
        try {
            age = Period.between(LocalDate.parse(J.s(p, "dob"), DateTimeFormatter.ofPattern("MM-dd-yyyy")), LocalDate.now()).getYears();
        } catch (RuntimeException ignored) {
            // no or unreadable date of birth: 30
        }
        double bmr = 10 * J.d(p, "weight", 70) + 6.25 * J.d(p, "height", 170) - 5 * age
                + ("male".equalsIgnoreCase(J.s(p, "gender")) ? 5 : -161);
        String level = String.valueOf(J.s(p, "activityLevel")).toLowerCase();
        double f = level.equals("sedentary") ? 1.2 : level.equals("moderate") ? 1.55 : level.equals("high") ? 1.725 : 1.375;
        return Math.round(bmr * f);
    }

    /** A goal value: calorieIntake, activity (kcal), water (litres), or carbs/protein/fat (kcal). */
    static double goal(User u, String name) {
        if (u.manualGoals.containsKey(name)) return u.manualGoals.get(name);
        switch (name) {
            case "calorieIntake": return defaultCalories(u.profile);
            case "activity": return 300;
            case "water": return 3;
            default:
                double[] pct = u.macroPct != null ? u.macroPct : new double[]{20, 50, 30};
                int i = name.equals("protein") ? 0 : name.equals("carbs") ? 1 : 2;
                return Math.round(goal(u, "calorieIntake") * pct[i] / 100);
        }
    }

    static JsonObject goalsJson(User u) {
        JsonObject top = new JsonObject(), macros = new JsonObject();
        for (String n : new String[]{"calorieIntake", "activity", "water"})
            top.add(n, J.obj("name", n, "value", goal(u, n), "editable", true, "manual", u.manualGoals.containsKey(n)));
        for (String n : new String[]{"carbs", "protein", "fat"}) {
            JsonObject g = J.obj("name", n, "value", goal(u, n), "editable", true, "manual", u.macroPct != null);
            top.add(n, g);
            macros.add(n, g);
        }
        return J.obj("default", J.obj("goals", top, "children", J.obj("macroNutrients", J.obj("goals", macros))));
    }

    private static Object saveGoals(User u, JsonObject b) {
        for (JsonObject g : J.objs(J.a(b, "goals"))) {
            String n = J.s(g, "name");
            if (n != null && J.d(g, "value", 0) > 0) u.manualGoals.put(n, J.d(g, "value", 0));
        }
        JsonObject m = J.o(b, "macroDistribution");
        if (m != null) {
            double p = J.d(m, "proteinPercentage", 0), c = J.d(m, "carbsPercentage", 0), f = J.d(m, "fatPercentage", 0);
            if (p + c + f > 0) u.macroPct = new double[]{p, c, f};
        }
        return goalsJson(u);
    }

    // ---- profile image ----
    private static Object upload(StubServer s, StubServer.Req r) {
        String type = String.valueOf(r.header("Content-Type"));
        int bi = type.indexOf("boundary=");
        if (bi < 0) throw new Http(400, "not_multipart", "Send multipart/form-data");
        String boundary = "--" + type.substring(bi + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(r.raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.substring(0, end).contains("name=\"image\"")) continue;
            String headers = part.substring(0, end).toLowerCase();
            String partType = headers.contains("image/png") ? "image/png" : "image/jpeg";
            String body = part.substring(end + 4);
            if (body.endsWith("\r\n")) body = body.substring(0, body.length() - 2);
            String name = "upload/" + r.user.id + "-" + s.newId() + (partType.equals("image/png") ? ".png" : ".jpg");
            s.uploads.put(name, body.getBytes(StandardCharsets.ISO_8859_1));
            s.uploadTypes.put(name, partType);
            String url = s.mediaUrl(name);
            if (r.user.profile != null) r.user.profile.addProperty("profilePicture", url);
            return Raw.text("text/plain; charset=utf-8", url);
        }
        throw new Http(400, "missing_image", "No part named image");
    }

    private static String fcmToken(JsonObject b) {
        String t = J.s(b, "fcmToken") != null ? J.s(b, "fcmToken") : J.s(b, "token");
        if (t == null) throw new Http(400, "missing_token", "fcmToken is needed");
        return t;
    }

    private static JsonObject campaign(StubServer s, String id) {
        JsonObject c = Seed.byId(s.seed.misc, "campaigns").get(id);
        if (c == null) throw new Http(404, "not_found", "No such campaign");
        return c;
    }
}
