// Stand-in of the app's web server, deceased profiles part (called from NaturapassServer): the
// profiles a user creates, checks, edits, deletes, reports, searches by cemetery and is invited
// to, the communes and cemeteries they are looked up in, and the death notices. It keeps them in
// the server's generic store, under the paths below, and answers in the shapes the app reads.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

final class Defunts {

    /** Profiles: the fields the app sends under defunt[...], with owner_id, linked_users, graveId, media. */
    static final String DEFUNTS = "v2/users/defunts";
    /** Graves of the profiles: latofgrave, longofgrave, cimeteryId. */
    static final String GRAVES = "graves";
    /** Communes {id, name} and cemeteries {id, name, commune (its id)}, which the searches look in. */
    static final String COMMUNES = "communes";
    static final String CIMETIERES = "cimetieres";
    /** Death notices, with the fields DataParseUtils.parseAvisDeces reads. */
    static final String AVIS = "v2/avisdedeces";
    static final String INVITES = "v2/users/invites";
    static final String REPORTS = "v2/users/reports/fakedefunts";

    private final NaturapassServer server;
    /** The server's records by collection path, the lists themselves. */
    private final Function<String, List<Map<String, Object>>> collection;

    Defunts(NaturapassServer server, Function<String, List<Map<String, Object>>> collection) {
        this.server = server;
        this.collection = collection;
    }

    /** The answer to a request of a user with a session, or null when the path is not this part's. */
    Wall.Answer answer(String method, String path, Map<String, String> query, Supplier<Map<String, Object>> body, Object userId) {
        Request r = new Request(method, path, query, body);
        String[] segments = path.split("/");
        if (r.is("GET", "v2/user/defuntlist")) {
            List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> defunt : collection.apply(DEFUNTS)) {
                if (linked(defunt, userId)) {
                    mine.add(defunt);
                }
            }
            return new Wall.Answer(200, Collections.singletonMap("defunt", mine));
        }
        if (r.is("POST", "v2/users/checkdefunts")) {
            Map<String, Object> match = match(defuntFields(r.fields()));
            return match == null ? message(404, "Aucun défunt ne correspond.") : existed(match);
        }
        if (r.is("POST", DEFUNTS)) {
            return create(r.fields(), userId);
        }
        if (segments.length == 4 && r.path.startsWith("v2/users/") && segments[3].equals("defunt")) {
            Map<String, Object> defunt = find(DEFUNTS, segments[2]);
            if (defunt == null) {
                return message(404, "Défunt introuvable.");
            }
            if (r.method.equals("PUT")) {
                return update(defunt, r.fields());
            }
            if (r.method.equals("DELETE")) {
                if (!same(defunt.get("owner_id"), userId)) {
                    return message(403, "Seul le créateur du profil peut le supprimer.");
                }
                collection.apply(DEFUNTS).remove(defunt);
                return new Wall.Answer(200, Collections.singletonMap("success", true));
            }
        }
        if (r.method.equals("POST") && segments.length == 4 && r.path.startsWith("v2/defunts/") && segments[3].equals("photos")) {
            Map<String, Object> defunt = find(DEFUNTS, segments[2]);
            Object photo = defuntFields(r.fields()).get("photo");
            if (defunt == null || photo == null) {
                return message(404, "Défunt ou photo introuvable.");
            }
            defunt.put("media", Collections.singletonMap("path", photo));
            return new Wall.Answer(200, Collections.singletonMap("defunt", defunt));
        }
        if (r.method.equals("POST") && segments.length == 4 && r.path.startsWith("v2/users/") && segments[3].equals("linktodefunts")) {
            return accept(segments[2], userId);
        }
        if (r.is("POST", REPORTS)) {
            Map<String, Object> report = child(r.fields(), "report");
            if (find(DEFUNTS, String.valueOf(report.get("defuntId"))) == null) {
                return message(404, "Défunt introuvable.");
            }
            report.put("user_id", userId);
            server.put(REPORTS, report);
            return new Wall.Answer(200, Collections.singletonMap("success", true));
        }
        if (r.is("GET", "v2/user/search/defunts/cemetery")) {
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> defunt : collection.apply(DEFUNTS)) {
                if (same(defunt.get("cemetery"), r.query.get("id"))
                        && contains(r.query.get("q"), defunt.get("firstname"), defunt.get("lastname"))) {
                    found.add(defunt);
                }
            }
            return new Wall.Answer(200, Collections.singletonMap("defunts", found));
        }
        if (r.is("GET", "v2/user/search/communes")) {
            return new Wall.Answer(200, Collections.singletonMap("communes",
                    named(COMMUNES, null, r.query.get("q"))));
        }
        if (r.is("GET", "v2/user/search/cimetieres")) {
            return new Wall.Answer(200, Collections.singletonMap("cimetieres",
                    named(CIMETIERES, r.query.get("commune"), r.query.get("q"))));
        }
        if (r.is("GET", AVIS + "/all")) {
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> avis : collection.apply(AVIS)) {
                if (contains(r.query.get("search"), avis.get("firstname"), avis.get("lastname"), avis.get("commune"))) {
                    found.add(avis);
                }
            }
            int offset = Math.min(number(r.query.get("offset"), 0), found.size());
            int end = Math.min(offset + number(r.query.get("limit"), found.size()), found.size());
            return new Wall.Answer(200, Collections.singletonMap("list", found.subList(offset, end)));
        }
        if (r.method.equals("PUT") && segments.length == 4 && r.path.startsWith(AVIS + "/") && segments[3].equals("linktodefunt")) {
            Map<String, Object> avis = find(AVIS, segments[2]);
            Object defuntId = r.fields().get("defunt");
            if (avis == null || find(DEFUNTS, String.valueOf(defuntId)) == null) {
                return message(404, "Avis de décès ou défunt introuvable.");
            }
            avis.put("defunt", Collections.singletonMap("id", defuntId));
            return new Wall.Answer(200, Collections.singletonMap("success", true));
        }
        return null;
    }

    /**
     * The rows of the cache for the user: the profiles linked to him (tb_defunt), or their graves
     * (tb_grave), as the app's DefuntDB and GraveDB read them.
     */
    List<Map<String, Object>> cacheRows(Object userId, boolean graves) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> defunt : collection.apply(DEFUNTS)) {
            if (!linked(defunt, userId)) {
                continue;
            }
            Map<String, Object> grave = find(GRAVES, String.valueOf(defunt.get("graveId")));
            if (graves) {
                if (grave != null) {
                    rows.add(CacheSync.row("c_id", grave.get("id"), "c_cemetery_id", grave.get("cimeteryId"),
                            "c_lat", grave.get("latofgrave"), "c_long", grave.get("longofgrave")));
                }
                continue;
            }
            rows.add(CacheSync.row("c_id", defunt.get("id"), "c_civility", defunt.get("civility"), "c_first_name", defunt.get("firstname"),
                    "c_last_name", defunt.get("lastname"), "c_other_name", defunt.get("othername"), "c_maiden_name", defunt.get("maidenname"),
                    "c_dob", defunt.get("dateofbirth"), "c_dod", defunt.get("dateofdeath"), "c_birth_city", defunt.get("cityofbirth"),
                    "cityofcemetery", defunt.get("cityofcemetery"), "c_cemetery", defunt.get("nameofcemetery"),
                    "c_address_cemetery", defunt.get("addressofcemetery"), "c_lat", defunt.get("latofgrave"), "c_long", defunt.get("longofgrave"),
                    "c_photo", child(defunt, "media").get("path"), "c_grave_id", defunt.get("graveId"),
                    "c_linked_user_id", Wall.bracketed(defunt.containsKey("linked_users") ? defunt.get("linked_users") : defunt.get("owner_id")),
                    "c_defunt_owner_id", defunt.get("owner_id")));
        }
        return rows;
    }

    /**
     * A new profile from the fields defunt[...], cemetery (its id) and avisdedeces (the death
     * notice it is made from, which is then linked to it). The user owns it and the grave entered
     * is kept with it; a profile of the same person answers as the check does.
     */
    private Wall.Answer create(Map<String, Object> fields, Object userId) {
        Map<String, Object> defunt = defuntFields(fields);
        Map<String, Object> match = match(defunt);
        if (match != null) {
            return existed(match);
        }
        Object photo = child(defunt, "media").get("file");
        defunt.remove("media");
        if (photo != null) {
            defunt.put("media", Collections.singletonMap("path", photo));
        }
        if (fields.get("cemetery") != null) {
            defunt.put("cemetery", fields.get("cemetery"));
        }
        Map<String, Object> grave = new LinkedHashMap<String, Object>();
        grave.put("latofgrave", defunt.get("latofgrave"));
        grave.put("longofgrave", defunt.get("longofgrave"));
        grave.put("cimeteryId", defunt.get("cemetery"));
        grave = keep(GRAVES, grave);
        defunt.put("graveId", grave.get("id"));
        defunt.put("owner_id", userId);
        defunt.put("linked_users", new ArrayList<Object>(Collections.singletonList(userId)));
        defunt = keep(DEFUNTS, defunt);
        Map<String, Object> avis = find(AVIS, String.valueOf(fields.get("avisdedeces")));
        if (avis != null) {
            avis.put("defunt", Collections.singletonMap("id", defunt.get("id")));
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("defunt", defunt);
        answer.put("grave", grave);
        return new Wall.Answer(200, answer);
    }

    /** {"defunt": {fields}, "cemetery": id}: the fields given replace the profile's; a grave position moves its grave. */
    private Wall.Answer update(Map<String, Object> defunt, Map<String, Object> body) {
        Map<String, Object> changes = child(body, "defunt");
        defunt.putAll(changes);
        if (body.get("cemetery") != null && !String.valueOf(body.get("cemetery")).isEmpty()) {
            defunt.put("cemetery", body.get("cemetery"));
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("defunt", defunt);
        Map<String, Object> grave = find(GRAVES, String.valueOf(defunt.get("graveId")));
        if (grave != null && changes.containsKey("latofgrave")) {
            grave.put("latofgrave", changes.get("latofgrave"));
            grave.put("longofgrave", changes.get("longofgrave"));
            grave.put("cimeteryId", defunt.get("cemetery"));
            answer.put("grave", grave);
        }
        return new Wall.Answer(200, answer);
    }

    /** An invitation accepted: the profile joins the user's, if someone invited them to it (by id or e-mail). */
    @SuppressWarnings("unchecked")
    private Wall.Answer accept(String defuntId, Object userId) {
        Map<String, Object> defunt = find(DEFUNTS, defuntId);
        String email = null;
        for (Map<String, Object> user : server.users()) {
            if (same(user.get("id"), userId)) {
                email = String.valueOf(user.get("email"));
            }
        }
        for (Map<String, Object> invite : collection.apply(INVITES)) {
            if (defunt != null && same(invite.get("defunts"), defuntId)
                    && (listed(invite.get("users"), String.valueOf(userId)) || listed(invite.get("emails"), email))) {
                if (!linked(defunt, userId)) {
                    List<Object> linked = new ArrayList<Object>();
                    if (defunt.get("linked_users") instanceof List) {
                        linked.addAll((List<Object>) defunt.get("linked_users"));
                    }
                    linked.add(userId);
                    defunt.put("linked_users", linked);
                }
                return new Wall.Answer(200, Collections.singletonMap("defunt", defunt));
            }
        }
        return message(404, "Aucune invitation à ce profil.");
    }

    private static Wall.Answer existed(Map<String, Object> defunt) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("message", "Ce défunt a déjà un profil.");
        answer.put("defunt", defunt);
        return new Wall.Answer(200, answer);
    }

    /** The profile of the same person: same names and dates. */
    private Map<String, Object> match(Map<String, Object> checked) {
        for (Map<String, Object> defunt : collection.apply(DEFUNTS)) {
            boolean same = true;
            for (String field : new String[]{"firstname", "lastname", "dateofbirth", "dateofdeath"}) {
                same &= String.valueOf(defunt.get(field)).trim().equalsIgnoreCase(String.valueOf(checked.get(field)).trim());
            }
            if (same) {
                return defunt;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private boolean linked(Map<String, Object> defunt, Object userId) {
        Object linked = defunt.get("linked_users");
        if (linked instanceof List) {
            for (Object id : (List<Object>) linked) {
                if (same(id, userId)) {
                    return true;
                }
            }
        }
        return same(defunt.get("owner_id"), userId);
    }

    /** Communes, or cemeteries of one commune, whose name holds the text typed. */
    private List<Map<String, Object>> named(String path, String commune, String q) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> place : collection.apply(path)) {
            if ((commune == null || same(place.get("commune"), commune)) && contains(q, place.get("name"))) {
                found.add(place);
            }
        }
        return found;
    }

    private static Map<String, Object> defuntFields(Map<String, Object> fields) {
        return child(fields, "defunt");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> child(Map<String, Object> map, String key) {
        Object child = map.get(key);
        return child instanceof Map ? new LinkedHashMap<String, Object>((Map<String, Object>) child)
                : new LinkedHashMap<String, Object>();
    }

    private Map<String, Object> find(String path, String id) {
        for (Map<String, Object> record : collection.apply(path)) {
            if (same(record.get("id"), id)) {
                return record;
            }
        }
        return null;
    }

    private Map<String, Object> keep(String path, Map<String, Object> record) {
        return find(path, String.valueOf(server.put(path, record)));
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    /** Whether one of the values holds the text (no text: all do), case aside; '+' is a space. */
    private static boolean contains(String text, Object... values) {
        if (text == null || text.trim().isEmpty()) {
            return true;
        }
        String wanted = text.replace('+', ' ').trim().toLowerCase();
        for (Object value : values) {
            if (value != null && String.valueOf(value).toLowerCase().contains(wanted)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a list joined with ';' (as the app sends e-mails and ids) holds the value. */
    private static boolean listed(Object list, String value) {
        if (list == null || value == null) {
            return false;
        }
        for (String item : String.valueOf(list).split(";")) {
            if (item.trim().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static Wall.Answer message(int status, String message) {
        return new Wall.Answer(status, Collections.singletonMap("message", message));
    }

    private static int number(String text, int otherwise) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** The request as this part reads it; the body is read once, when asked for. */
    private static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        private final Supplier<Map<String, Object>> body;

        Request(String method, String path, Map<String, String> query, Supplier<Map<String, Object>> body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        boolean is(String method, String path) {
            return this.method.equals(method) && this.path.equals(path);
        }

        Map<String, Object> fields() {
            return body.get();
        }
    }
}
