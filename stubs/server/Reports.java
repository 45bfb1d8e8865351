// Stand-in of the app's web server: the processing status of a report (a publication of type 3,
// kept under v2/publications), which the administrators set (PUT v2/publications/<id>/status
// {"publication_status": n}, a bit of 1 processed, 2 in progress, 4 not processed, 8 no dump
// found, 16 not for the council). The answer gives the report back with its new status.
package server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class Reports {

    static final String STATUS = "v2/publications/\\d+/status";

    private Reports() {
    }

    /** The answer to the change, for the user userId: 403 unless an administrator, 404 for no such publication. */
    static Wall.Answer status(NaturapassServer server, String path, Object userId, Map<String, Object> sent) {
        String id = path.split("/")[2];
        boolean admin = false;
        for (Map<String, Object> user : server.users()) {
            admin |= String.valueOf(user.get("id")).equals(String.valueOf(userId)) && Boolean.TRUE.equals(user.get("isAdmin"));
        }
        if (!admin) {
            return new Wall.Answer(403, Collections.singletonMap("message", "Seuls les administrateurs changent le statut d'un signalement."));
        }
        for (Map<String, Object> publication : server.records("v2/publications")) {
            if (id.equals(String.valueOf(publication.get("id")))) {
                publication.put("status", sent.get("publication_status"));
                Map<String, Object> shown = new LinkedHashMap<String, Object>();
                shown.put("id", publication.get("id"));
                shown.put("type", publication.get("type"));
                shown.put("status", publication.get("status"));
                return new Wall.Answer(200, Collections.singletonMap("publication", shown));
            }
        }
        return new Wall.Answer(404, Collections.singletonMap("message", "Publication introuvable."));
    }
}
