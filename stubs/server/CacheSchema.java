// Stand-in of the app's web server: the schema of the app's cache tables, which the server brings
// up to date. The app creates the first tables itself; the answer of the cache sync (PUT
// v2/user/sqliteex) carries "versions", the schema steps after the version the app sent
// ({"version": {"version": v}}, none before the first step), each {"version", "sqlite":
// [statements]}, which the app applies before the rows. Each step is handed to an account once
// (kept under v2/user/sqliteex/versions): the app runs several syncs at once, and a second one
// asking from the same old version would fail on the step the first one applied, and drop its rows.
// The columns are those the app's cache classes read beyond the tables it creates.
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CacheSchema {

    /** The steps, oldest first: the version, then its statements. */
    private static final String[][] STEPS = {
            {"20170102000000",
                    "ALTER TABLE tb_carte ADD COLUMN c_owner_name TEXT",
                    "ALTER TABLE tb_carte ADD COLUMN c_text TEXT",
                    "ALTER TABLE tb_carte ADD COLUMN c_shareusers TEXT",
                    "ALTER TABLE tb_carte ADD COLUMN c_created INTEGER",
                    "ALTER TABLE tb_favorite ADD COLUMN c_shareusers TEXT"},
    };

    /** The steps given to each account: {user_id, version}. */
    static final String GIVEN = CacheSync.PATH + "/versions";

    private CacheSchema() {
    }

    /** The cache sync's answer, for the user userId, with the steps the app has not got yet. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> upgrade(NaturapassServer server, Object userId, Map<String, Object> answer, Map<String, Object> request) {
        Object sent = request.get("version") instanceof Map ? ((Map<String, Object>) request.get("version")).get("version") : null;
        String known = sent == null ? "" : String.valueOf(sent);
        for (Map<String, Object> given : server.records(GIVEN)) {
            if (String.valueOf(userId).equals(String.valueOf(given.get("user_id"))) && known.compareTo((String) given.get("version")) < 0) {
                known = (String) given.get("version");
            }
        }
        List<Object> versions = new ArrayList<Object>();
        for (String[] step : STEPS) {
            if (known.compareTo(step[0]) < 0) {
                Map<String, Object> version = new LinkedHashMap<String, Object>();
                version.put("version", step[0]);
                version.put("sqlite", Arrays.asList(step).subList(1, step.length));
                versions.add(version);
                Map<String, Object> given = new LinkedHashMap<String, Object>();
                given.put("user_id", userId);
                given.put("version", step[0]);
                server.put(GIVEN, given);
            }
        }
        Map<String, Object> upgraded = new LinkedHashMap<String, Object>(answer);
        upgraded.put("versions", versions);
        return upgraded;
    }
}
