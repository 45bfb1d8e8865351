// Stand-in of the app's web server: the cache synchronisation (PUT v2/user/sqliteex), which
// answers with the SQL statements that fill the app's cache tables (CacheDatabaseProvider runs them
// as they are). The rows are the records kept under v2/user/sqliteex/<section> (section as the
// answer names it: publications, defunts, graves, distributors, agendas, addresss...), one column
// a field; the rows of the per-user tables are written for the signed-in user.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CacheSync {

    static final String PATH = "v2/user/sqliteex";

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
            for (Map<String, Object> row : server.records(PATH + "/" + section[1])) {
                if (wanted(asked, row)) {
                    statements.add(insert(section[2], row, section[3].isEmpty() ? null : userId));
                }
            }
            sqlite.put(section[1], statements);
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("sqlite", sqlite);
        return answer;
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
