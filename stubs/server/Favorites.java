// Stand-in of the app's web server: the favourites a user saves from a report, the templates of the
// next ones (POST v2/publications/favorites {"favorite": {...}}). Each is kept as a row of the
// app's favourites cache table (v2/user/sqliteex/favorites, which the cache sync answers too, to
// him alone), its category named by its path in the server's category tree ("v2/categories":
// nodes {id, name, children}) and its card details by the names of the cards' labels
// ("v2/categories/cards": cards {id, labels [{id, name}]}), as the app shows them. The answer hands
// the app the SQL that stores the favourites in its cache, as the cache sync does.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Favorites {

    static final String PATH = "v2/publications/favorites";
    static final String ROWS = CacheSync.PATH + "/favorites";
    static final String CATEGORIES = "v2/categories";
    static final String CARDS = "v2/categories/cards";

    private Favorites() {
    }

    /** Keeps the favourite sent; the answer {"favorite": row, "sqlite": [statements]}. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> save(NaturapassServer server, Object userId, Map<String, Object> sent) {
        Map<String, Object> favorite = (Map<String, Object>) sent.get("favorite");
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("c_name", favorite.get("name"));
        row.put("c_legend", favorite.get("legend"));
        row.put("c_color", number(favorite.get("publicationcolor")));
        Object sharing = favorite.get("sharing");
        row.put("c_sharing", sharing instanceof Map ? number(((Map<String, Object>) sharing).get("share")) : 0);
        row.put("c_groups", ids(favorite.get("groups")));
        row.put("c_hunts", ids(favorite.get("hunts")));
        row.put("c_shareusers", people(server, ids(favorite.get("users"))));
        Object category = favorite.get("category");
        row.put("c_category", number(category));
        row.put("c_tree", category == null ? "" : path(server.records(CATEGORIES), String.valueOf(category)));
        row.put("c_card", favorite.containsKey("card") ? number(favorite.get("card")) : -1);
        row.put("c_specific", number(favorite.get("specific")));
        row.put("c_animal", number(favorite.get("animal")));
        row.put("c_attchments", favorite.get("attachments") instanceof List
                ? Json.write(named((List<Object>) favorite.get("attachments"), server.records(CARDS))) : "");
        row.put("c_default", 0);
        row.put("c_user_id", userId);
        row.put("c_updated", System.currentTimeMillis() / 1000);
        Object id = server.put(ROWS, row);
        row = server.records(ROWS).get(server.records(ROWS).size() - 1);
        row.put("c_id", id);

        Map<String, Object> sync = (Map<String, Object>) CacheSync.answer(server, userId,
                Collections.<String, Object>singletonMap("favorite", Collections.singletonMap("updated", ""))).get("sqlite");
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("favorite", row);
        answer.put("sqlite", sync.get("favorites"));
        return answer;
    }

    /** The names from the root to the category, joined by "/", or "" when the tree has no such category. */
    @SuppressWarnings("unchecked")
    private static String path(List<Map<String, Object>> nodes, String id) {
        for (Map<String, Object> node : nodes) {
            if (id.equals(String.valueOf(node.get("id")))) {
                return String.valueOf(node.get("name"));
            }
            if (node.get("children") instanceof List) {
                String below = path((List<Map<String, Object>>) node.get("children"), id);
                if (!below.isEmpty()) {
                    return node.get("name") + "/" + below;
                }
            }
        }
        return "";
    }

    /** The card details with their label's name instead of its id, when a card has that label. */
    @SuppressWarnings("unchecked")
    private static List<Object> named(List<Object> attachments, List<Map<String, Object>> cards) {
        List<Object> named = new ArrayList<Object>();
        for (Object item : attachments) {
            Map<String, Object> attachment = new LinkedHashMap<String, Object>((Map<String, Object>) item);
            for (Map<String, Object> card : cards) {
                for (Map<String, Object> label : (List<Map<String, Object>>) card.get("labels")) {
                    if (String.valueOf(label.get("id")).equals(String.valueOf(attachment.get("label")))) {
                        attachment.put("label", label.get("name"));
                    }
                }
            }
            named.add(attachment);
        }
        return named;
    }

    /** The users as the app keeps them with a favourite: "<id>_<full name>", comma-separated. */
    private static String people(NaturapassServer server, String ids) {
        List<String> people = new ArrayList<String>();
        for (String id : ids.split(",")) {
            for (Map<String, Object> user : server.users()) {
                if (!id.isEmpty() && id.equals(String.valueOf(user.get("id")))) {
                    people.add(id + "_" + (user.get("firstname") + " " + (user.get("lastname") == null ? "" : user.get("lastname"))).trim());
                }
            }
        }
        return String.join(",", people);
    }

    /** A list of ids as the app sends it ("3,7", or "[]" for none), without the brackets. */
    private static String ids(Object sent) {
        return sent == null ? "" : String.valueOf(sent).replaceAll("\\[|\\]", "");
    }

    private static long number(Object value) {
        return value == null || String.valueOf(value).isEmpty() ? 0 : Long.parseLong(String.valueOf(value));
    }
}
