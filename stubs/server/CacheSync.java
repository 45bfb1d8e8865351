// Stand-in of the app's web server: the cache synchronisation (PUT v2/user/sqliteex), which
// answers with the SQL statements that fill the app's cache tables (CacheDatabaseProvider runs them
// as they are). The rows are the records kept under v2/user/sqliteex/<section> (section as the
// answer names it: publications, defunts, graves, distributors, agendas, addresss...), one column
// a field, and those built from the records the stand-in keeps for the signed-in user: the
// geolocated publications he sees on the wall (Wall), the deceased profiles linked to him and
// their graves (Defunts), his groups and agendas (Groups, Lounges) and the publication colours
// (v2/publicationcolor, {id, name, color}); the favourites and favourite addresses are kept as
// rows under that path (Favorites, Wall). The other sections (waste sites, breeds, types, brands,
// calibres) are only the rows given there. The rows of the per-user tables are written for the
// signed-in user; a row given twice (same id) replaces the first.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CacheSync {

    static final String PATH = "v2/user/sqliteex";
    /** The publication colours, which GET v2/publicationcolor lists too. */
    static final String COLORS = "v2/publicationcolor";

    /** Request section -> {answer section, cache table, "user" when the table is per user}. */
    private static final String[][] SECTIONS = {
            {"publication", "publications", "tb_carte", "user"},
            {"defunts", "defunts", "tb_defunt", "user"},
            {"graves", "graves", "tb_grave", "user"},
            {"distributor", "distributors", "tb_distributor", ""},
            {"group", "groups", "tb_group", "user"},
            {"hunt", "hunts", "tb_hunt", "user"},
            {"agenda", "agendas", "tb_agenda", "user"},
            {"address", "addresss", "tb_favorite_address", "user"},
            {"favorite", "favorites", "tb_favorite", "user"},
            {"color", "colors", "tb_color", ""},
            {"breed", "breeds", "tb_dog_breed", ""},
            {"type", "types", "tb_dog_type", ""},
            {"brand", "brands", "tb_weapon_brand", ""},
            {"calibre", "calibres", "tb_weapon_calibre", ""},
    };

    private CacheSync() {
    }

    /**
     * The answer {"sqlite": {"<section>": [statements], ...}} to the sections the request asks for:
     * a section {"updated": time} gets the rows updated after that time (all for "" or 0), one
     * with "reload" all rows when it is 1 and none otherwise, "agenda": true all rows.
     */
    static Map<String, Object> answer(NaturapassServer server, Object userId, Map<String, Object> request) {
        Map<String, Object> sqlite = new LinkedHashMap<String, Object>();
        for (String[] section : SECTIONS) {
            Object asked = request.get(section[0]);
            if (asked == null || Boolean.FALSE.equals(asked)) {
                continue;
            }
            List<Object> statements = new ArrayList<Object>();
            List<Map<String, Object>> rows = server.records(PATH + "/" + section[1]);
            rows.addAll(kept(server, section[1], userId));
            for (Map<String, Object> row : rows) {
                // a row kept for one user (its c_user_id) goes to him alone
                Object owner = row.get("c_user_id");
                if (wanted(asked, row) && (owner == null || String.valueOf(owner).equals(String.valueOf(userId)))) {
                    statements.add(insert(section[2], row, section[3].isEmpty() ? null : userId));
                }
            }
            sqlite.put(section[1], statements);
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("sqlite", sqlite);
        return answer;
    }

    /** The rows of the section built from the records the stand-in keeps for the user (none for the other sections). */
    private static List<Map<String, Object>> kept(NaturapassServer server, String section, Object userId) {
        switch (section) {
            case "publications":
                return server.wall().cacheRows(userId);
            case "defunts":
                return server.defunts().cacheRows(userId, false);
            case "graves":
                return server.defunts().cacheRows(userId, true);
            case "groups":
                return server.groups().cacheRows(userId);
            case "hunts":
                return server.lounges().cacheRows(userId, false);
            case "agendas":
                return server.lounges().cacheRows(userId, true);
            case "colors":
                List<Map<String, Object>> colors = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> color : server.records(COLORS)) {
                    colors.add(row("c_id", color.get("id"), "c_name", color.get("name"), "c_color", color.get("color")));
                }
                return colors;
        }
        return new ArrayList<Map<String, Object>>();
    }

    /** A row of the cache: its columns and their values, in turn. */
    static Map<String, Object> row(Object... columns) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (int i = 0; i < columns.length; i += 2) {
            row.put((String) columns[i], columns[i + 1]);
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static boolean wanted(Object asked, Map<String, Object> row) {
        if (!(asked instanceof Map)) {
            return true;
        }
        Map<String, Object> section = (Map<String, Object>) asked;
        if (section.containsKey("reload")) {
            return "1".equals(String.valueOf(section.get("reload")));
        }
        long since = section.get("updated") instanceof Number ? ((Number) section.get("updated")).longValue() : 0;
        return since == 0 || row.get("c_updated") instanceof Number && ((Number) row.get("c_updated")).longValue() > since;
    }

    /** INSERT OR REPLACE of the row's columns (the record's id is the stand-in's own, not a column). */
    private static String insert(String table, Map<String, Object> row, Object userId) {
        Map<String, Object> columns = new LinkedHashMap<String, Object>(row);
        columns.remove("id");
        if (userId != null) {
            columns.put("c_user_id", userId);
        }
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (Map.Entry<String, Object> column : columns.entrySet()) {
            names.append(names.length() == 0 ? "" : ", ").append(column.getKey());
            values.append(values.length() == 0 ? "" : ", ").append(literal(column.getValue()));
        }
        return "INSERT OR REPLACE INTO " + table + " (" + names + ") VALUES (" + values + ")";
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
