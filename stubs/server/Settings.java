// Stand-in of the app's web server, for runs and tests: the paths of the settings. The user's
// profile (PUT users {"user": {...}}, the photo by POST users/profile/picture) and password
// (POST v2/users/changepasswords) change the account itself; the e-mail and phone notification
// preferences are kept under "v2/user/profile/emailnotif" (records {user_id, group, kind "email" or
// "notification", id, title, label, wanted}, listed by group and kind; an account with none kept
// has those the app's own lists name, as they give them: its e-mails from the app's
// src/main/res/raw/settings_notif.json, its phone's from src/main/res/raw/setting_smartphone.json,
// read from the working directory); the cities of the profile are chosen among the cities kept
// under "v2/user/profile/city" ({id, name}), those a user added kept under
// "v2/users/profiles/huntlocations/cities"; the identity papers under "v2/users/profiles/papers".
// NaturapassServer hands each request to answer() first.
package server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * answer() tries each settings route in turn, by method and exact path or pattern, and returns
 * null when none matches. Records are read through the collection function and changed in place.
 * New records go through server.put, and its result is used as the new paper's id for find().
 * Before preferences are listed or one is set, defaults() copies both JSON lists for a user who
 * has none, so the first such request seeds them. account() matches the user id with equals, while
 * mine() compares string forms; an unknown account throws IllegalArgumentException.
 */
final class Settings {

    static final String PROFILE = "users";
    static final String PICTURE = "users/profile/picture";
    static final String PASSWORD = "v2/users/changepasswords";
    static final String NOTIFICATIONS = "v2/user/profile/emailnotif";
    static final String CITIES = "v2/user/profile/city";
    static final String MY_CITIES = "v2/users/profiles/huntlocations/cities";
    static final String PAPERS = "v2/users/profiles/papers";

    /** v1/users/<setting>/emails|notifications/<0|1>/wanted */
    private static final Pattern WANTED = Pattern.compile("v1/users/([^/]+)/(emails|notifications)/([01])/wanted");
    private static final Pattern ADD_CITY = Pattern.compile("v2/users/([^/]+)/profiles/huntlocations/cities");
    private static final Pattern EDIT_PAPER = Pattern.compile("v2/users/([^/]+)/profiles/papers/media");
    /** A new account's preferences: the app's lists, and the kind each gives. */
    private static final String[][] DEFAULTS = {{"src/main/res/raw/settings_notif.json", "email"},
            {"src/main/res/raw/setting_smartphone.json", "notification"}};

    private final NaturapassServer server;
    private final Function<String, List<Map<String, Object>>> collection;

    Settings(NaturapassServer server, Function<String, List<Map<String, Object>>> collection) {
        this.server = server;
        this.collection = collection;
    }

    /** The answer to a request of a user with a session, or null when the path is not the settings'. */
    @SuppressWarnings("unchecked")
    Wall.Answer answer(String method, String path, Map<String, String> query, Supplier<Map<String, Object>> body, Object userId) {
        if (method.equals("PUT") && path.equals(PROFILE)) {
            Map<String, Object> user = account(userId);
            user.putAll((Map<String, Object>) body.get().get("user"));
            return new Wall.Answer(200, Collections.singletonMap("user", shown(user)));
        }
        if (method.equals("POST") && path.equals(PICTURE)) {
            Map<String, Object> user = account(userId);
            user.put("photo", ((Map<String, Object>) body.get().get("user")).get("photo"));
            return new Wall.Answer(200, Collections.singletonMap("user", shown(user)));
        }
        if (method.equals("POST") && path.equals(PASSWORD)) {
            return changePassword(account(userId), (Map<String, Object>) body.get().get("user"));
        }
        if (method.equals("GET") && path.equals(NOTIFICATIONS + "/parametersbygroup")) {
            defaults(userId);
            return new Wall.Answer(200, notifications(userId));
        }
        Matcher wanted = WANTED.matcher(path);
        if (method.equals("PUT") && wanted.matches()) {
            defaults(userId);
            String kind = wanted.group(2).equals("emails") ? "email" : "notification";
            for (Map<String, Object> setting : collection.apply(NOTIFICATIONS)) {
                if (mine(setting, userId) && kind.equals(setting.get("kind")) && wanted.group(1).equals(String.valueOf(setting.get("id")))) {
                    setting.put("wanted", Long.parseLong(wanted.group(3)));
                }
            }
            // The choice is kept at its path too, as any PUT is.
            server.put(path, Collections.<String, Object>singletonMap("wanted", Long.parseLong(wanted.group(3))));
            return new Wall.Answer(200, Collections.singletonMap("success", true));
        }
        if (method.equals("GET") && path.equals(CITIES)) {
            return new Wall.Answer(200, Collections.singletonMap("cities", cities(query, userId)));
        }
        Matcher addCity = ADD_CITY.matcher(path);
        if (method.equals("POST") && addCity.matches()) {
            Map<String, Object> city = find(CITIES, addCity.group(1));
            if (city == null) {
                return new Wall.Answer(404, Collections.singletonMap("message", "Commune introuvable."));
            }
            Map<String, Object> added = new LinkedHashMap<String, Object>();
            added.put("user_id", userId);
            added.put("city_id", city.get("id"));
            server.put(MY_CITIES, added);
            return new Wall.Answer(200, Collections.singletonMap("success", true));
        }
        if (method.equals("GET") && path.equals(PAPERS)) {
            List<Map<String, Object>> papers = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> paper : collection.apply(PAPERS)) {
                if (mine(paper, userId)) {
                    papers.add(paper);
                }
            }
            return new Wall.Answer(200, Collections.singletonMap("papers", papers));
        }
        if (method.equals("POST") && path.equals(PAPERS)) {
            Map<String, Object> paper = new LinkedHashMap<String, Object>();
            paper.put("user_id", userId);
            paper.put("type", 0L);
            paper.put("medias", new ArrayList<Object>());
            Object id = server.put(PAPERS, paper);
            return editPaper(find(PAPERS, String.valueOf(id)), (Map<String, Object>) body.get().get("paper"));
        }
        Matcher editPaper = EDIT_PAPER.matcher(path);
        if (method.equals("POST") && editPaper.matches()) {
            Map<String, Object> paper = find(PAPERS, editPaper.group(1));
            if (paper == null || !mine(paper, userId)) {
                return new Wall.Answer(404, Collections.singletonMap("message", "Papier introuvable."));
            }
            return editPaper(paper, (Map<String, Object>) body.get().get("paper"));
        }
        return null;
    }

    /** {"user": {"current_password", "new": {"first", "second"}}}, the passwords as the app hashes them. */
    @SuppressWarnings("unchecked")
    private Wall.Answer changePassword(Map<String, Object> user, Map<String, Object> sent) {
        if (sent == null || !server.passwordMatches(user.get("password"), (String) sent.get("current_password"))) {
            return new Wall.Answer(400, Collections.singletonMap("message", "Le mot de passe actuel est incorrect."));
        }
        Map<String, Object> chosen = (Map<String, Object>) sent.get("new");
        Object first = chosen.get("first");
        if (first == null || String.valueOf(first).isEmpty() || !first.equals(chosen.get("second"))) {
            return new Wall.Answer(400, Collections.singletonMap("message", "Les deux nouveaux mots de passe ne sont pas identiques."));
        }
        user.put("password", first);
        return new Wall.Answer(200, Collections.singletonMap("success", true));
    }

    /** Keeps the preferences of the app's lists for the user when he has none. */
    @SuppressWarnings("unchecked")
    private void defaults(Object userId) {
        for (Map<String, Object> setting : collection.apply(NOTIFICATIONS)) {
            if (mine(setting, userId)) {
                return;
            }
        }
        for (String[] list : DEFAULTS) {
            Map<String, Object> groups;
            try {
                groups = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(Paths.get(list[0])), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (Map.Entry<String, Object> group : groups.entrySet()) {
                for (Object item : (List<Object>) ((Map<String, Object>) group.getValue()).get(list[1])) {
                    Map<String, Object> setting = new LinkedHashMap<String, Object>((Map<String, Object>) item);
                    setting.put("user_id", userId);
                    setting.put("group", group.getKey());
                    setting.put("kind", list[1]);
                    server.put(NOTIFICATIONS, setting);
                }
            }
        }
    }

    /** {"<group>": {"email": [...], "notification": [...]}} of the user's preferences. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> notifications(Object userId) {
        Map<String, Object> groups = new LinkedHashMap<String, Object>();
        for (Map<String, Object> setting : collection.apply(NOTIFICATIONS)) {
            if (!mine(setting, userId)) {
                continue;
            }
            Map<String, Object> group = (Map<String, Object>) groups.get(setting.get("group"));
            if (group == null) {
                group = new LinkedHashMap<String, Object>();
                groups.put(String.valueOf(setting.get("group")), group);
            }
            List<Object> kind = (List<Object>) group.get(setting.get("kind"));
            if (kind == null) {
                kind = new ArrayList<Object>();
                group.put(String.valueOf(setting.get("kind")), kind);
            }
            Map<String, Object> shown = new LinkedHashMap<String, Object>();
            shown.put("id", String.valueOf(setting.get("id")));
            shown.put("title", setting.get("title"));
            shown.put("label", setting.get("label"));
            shown.put("wanted", setting.get("wanted"));
            kind.add(shown);
        }
        return groups;
    }

    /** A page (limit, offset) of the cities whose name holds the filter, each marked added or not. */
    private List<Map<String, Object>> cities(Map<String, String> query, Object userId) {
        String filter = query.get("filter") == null ? "" : query.get("filter").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> city : collection.apply(CITIES)) {
            if (String.valueOf(city.get("name")).toLowerCase(Locale.ROOT).contains(filter)) {
                Map<String, Object> shown = new LinkedHashMap<String, Object>();
                shown.put("id", city.get("id"));
                shown.put("name", city.get("name"));
                shown.put("added", added(city.get("id"), userId) ? 1 : 0);
                found.add(shown);
            }
        }
        int offset = Math.min(found.size(), Integer.parseInt(query.getOrDefault("offset", "0")));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(found.size())));
        return new ArrayList<Map<String, Object>>(found.subList(offset, Math.min(found.size(), offset + limit)));
    }

    private boolean added(Object cityId, Object userId) {
        for (Map<String, Object> added : collection.apply(MY_CITIES)) {
            if (mine(added, userId) && String.valueOf(cityId).equals(String.valueOf(added.get("city_id")))) {
                return true;
            }
        }
        return false;
    }

    /** Sets the paper's name, text and (when a file is sent) its one media; {"paper": paper}. */
    @SuppressWarnings("unchecked")
    private Wall.Answer editPaper(Map<String, Object> paper, Map<String, Object> sent) {
        paper.put("name", sent.get("name"));
        paper.put("text", sent.get("text"));
        if (sent.get("medias") instanceof Map) {
            for (Object media : ((Map<String, Object>) sent.get("medias")).values()) {
                paper.put("medias", Collections.singletonList(Collections.singletonMap("path", ((Map<String, Object>) media).get("file"))));
            }
        }
        return new Wall.Answer(200, Collections.singletonMap("paper", paper));
    }

    private Map<String, Object> account(Object userId) {
        for (Map<String, Object> user : server.users()) {
            if (userId.equals(user.get("id"))) {
                return user;
            }
        }
        throw new IllegalArgumentException("compte inconnu");
    }

    private static Map<String, Object> shown(Map<String, Object> user) {
        Map<String, Object> shown = new LinkedHashMap<String, Object>(user);
        shown.remove("password");
        return shown;
    }

    private Map<String, Object> find(String path, String id) {
        for (Map<String, Object> record : collection.apply(path)) {
            if (id.equals(String.valueOf(record.get("id")))) {
                return record;
            }
        }
        return null;
    }

    private static boolean mine(Map<String, Object> record, Object userId) {
        return String.valueOf(userId).equals(String.valueOf(record.get("user_id")));
    }
}
