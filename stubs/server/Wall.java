// Stand-in of the app's web server, for runs and tests: the paths of the wall. Publications are
// kept under "v2/publications" as the app sent them (or as a run loaded them), with their owner
// and the ids of the users who like them ("likers"); each one is shown to the asking user in the
// shape DataParseUtils.parsePublication reads. Also the comments of a publication (kept under
// "v2/publications/<id>/comments"), the users each user blocks ("v2/users/locks") and the removal
// of a favourite publication or address (rows of the cache sync). NaturapassServer hands each
// request to answer() first.
package server;

import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

final class Wall {

    static final String PUBLICATIONS = "v2/publications";
    /** Where the app's upload (the sync adapter) creates a publication. */
    static final String CREATE = "publications/observations/sharings";
    static final String LOCKS = "v2/users/locks";
    /** The favourite addresses, kept as rows of the cache sync. */
    static final String ADDRESSES = "v2/users/addresses";
    /** Comments a publication shows with it, the last ones. */
    private static final int SHOWN_COMMENTS = 5;

    /** A reply: its HTTP status and its JSON body. */
    static final class Answer {
        final int status;
        final Object body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private final NaturapassServer server;
    /** The server's records by collection path, the lists themselves. */
    private final Function<String, List<Map<String, Object>>> collection;

    Wall(NaturapassServer server, Function<String, List<Map<String, Object>>> collection) {
        this.server = server;
        this.collection = collection;
    }

    /** The answer to a request of a user with a session, or null when the path is not the wall's. */
    Answer answer(String method, String path, Map<String, String> query, Supplier<Map<String, Object>> body, Object userId) {
        if (path.equals(LOCKS) || path.startsWith(LOCKS + "/")) {
            return locks(method, path.substring(LOCKS.length()).replaceAll("^/", ""), body, userId);
        }
        if (path.startsWith(ADDRESSES + "/") && method.equals("DELETE")) {
            return removeRow(CacheSync.PATH + "/addresss", path.substring(ADDRESSES.length() + 1));
        }
        String p = path.startsWith("v2/") ? path.substring(3) : path;
        List<String> segments = Arrays.asList(p.split("/"));
        if (!segments.get(0).equals("publications") || p.equals(CREATE) && !method.equals("POST")) {
            return null;
        }
        if (p.equals(CREATE)) {
            return create(body.get(), userId);
        }
        if (segments.size() == 1 && method.equals("GET")) {
            return page(query, null, userId);
        }
        if (segments.size() < 2 || (PUBLICATIONS + "/favorites").equals(path)) {
            return null;
        }
        String id = segments.get(1);
        String action = segments.size() > 2 ? segments.get(2) : "";
        if (segments.size() > 3) {
            return null;
        }
        switch (action) {
            case "user":
                return method.equals("GET") ? page(query, id, userId) : null;
            case "comment":
                return comment(method, id, body, userId);
            case "favorite":
                return method.equals("DELETE") ? removeRow(Favorites.ROWS, id) : null;
            case "signal":
                return null;
        }
        Map<String, Object> publication = find(id);
        if (publication == null) {
            return message(404, "Publication introuvable.");
        }
        switch (action) {
            case "":
                if (method.equals("GET")) {
                    return new Answer(200, Collections.singletonMap("publication", view(publication, userId)));
                }
                if (method.equals("DELETE")) {
                    if (!isOwner(publication, userId)) {
                        return message(403, "Seul l'auteur peut supprimer cette publication.");
                    }
                    collection.apply(PUBLICATIONS).remove(publication);
                    return new Answer(200, Collections.singletonMap("publication", view(publication, userId)));
                }
                return null;
            case "likes":
                return likes(method, publication, userId);
            case "comments":
                return comments(method, publication, query, body, userId);
            case "content":
            case "geolocation":
            case "legend":
            case "sharing":
            case "status":
            case "color":
            case "observations":
                return method.equals("PUT") ? update(publication, action, body.get(), userId) : null;
        }
        return null;
    }

    // ---------- Publications

    /** A new publication of the user, from the JSON body or the upload form ("publication[...]"). */
    @SuppressWarnings("unchecked")
    private Answer create(Map<String, Object> sent, Object userId) {
        if (!(sent.get("publication") instanceof Map)) {
            return message(400, "Publication manquante.");
        }
        Map<String, Object> record = new LinkedHashMap<String, Object>((Map<String, Object>) sent.get("publication"));
        record.remove("id");
        if (record.get("media") instanceof Map) {
            Map<String, Object> media = new LinkedHashMap<String, Object>((Map<String, Object>) record.get("media"));
            String file = (String) media.remove("file");
            if (file != null && !file.isEmpty()) {
                String type = URLConnection.guessContentTypeFromName(file);
                media.put("type", type != null && type.startsWith("video/") ? "101" : "100");
                media.put("path", file);
                record.put("media", media);
            } else {
                record.remove("media");
            }
        }
        if (sent.get("observation") != null) {
            record.put("observation", sent.get("observation"));
        }
        record.put("owner", person(userId));
        record.put("likers", new ArrayList<Object>());
        Object id = server.put(PUBLICATIONS, record);
        return new Answer(200, Collections.singletonMap("publication", view(find(String.valueOf(id)), userId)));
    }

    /**
     * A page of the publications the user sees, newest first: query limit and offset; sharing,
     * the share codes kept (a comma list); ownerId, the wall of one user.
     */
    private Answer page(Map<String, String> query, String ownerId, Object userId) {
        List<String> shares = query.containsKey("sharing") ? Arrays.asList(query.get("sharing").split(",")) : null;
        List<Map<String, Object>> seen = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(collection.apply(PUBLICATIONS));
        Collections.reverse(all);
        for (Map<String, Object> publication : all) {
            if (isSeenBy(publication, userId) && (ownerId == null || ownerId.equals(ownerIdOf(publication)))
                    && (shares == null || shares.contains(share(publication)))) {
                seen.add(view(publication, userId));
            }
        }
        int offset = Math.min(number(query.get("offset"), 0), seen.size());
        int end = Math.min(offset + number(query.get("limit"), seen.size()), seen.size());
        return new Answer(200, Collections.singletonMap("publications", seen.subList(offset, end)));
    }

    /**
     * The rows of the map's cache (tb_carte) for the user: the geolocated publications he sees on
     * the wall, as the app's map reads them (ids of groups, hunts and users as "[3],[7]").
     */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> cacheRows(Object userId) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> publication : collection.apply(PUBLICATIONS)) {
            Map<String, Object> view = view(publication, userId);
            if (!isSeenBy(publication, userId) || !view.containsKey("geolocation")) {
                continue;
            }
            Map<String, Object> place = (Map<String, Object>) view.get("geolocation");
            Map<String, Object> owner = (Map<String, Object>) publication.get("owner");
            Map<String, Object> media = view.get("media") instanceof Map ? (Map<String, Object>) view.get("media") : Collections.<String, Object>emptyMap();
            Map<String, Object> observation = publication.get("observation") instanceof Map ? (Map<String, Object>) publication.get("observation")
                    : Collections.<String, Object>emptyMap();
            rows.add(CacheSync.row("c_id", publication.get("id"), "c_owner_id", owner.get("id"), "c_type", media.get("type"),
                    "c_lat", place.get("latitude"), "c_lon", place.get("longitude"), "c_legend", publication.get("legend"),
                    "c_sharing", share(publication), "c_groups", bracketed(publication.get("groups")), "c_hunts", bracketed(publication.get("hunts")),
                    "c_shareusers", bracketed(publication.get("users")), "c_friend", 1, "c_member", 1,
                    "c_category_id", observation.get("category"), "c_owner_name", person(owner.get("id")).get("fullname"),
                    "c_text", publication.get("content"), "c_object_type", publication.get("type"), "c_status", publication.get("status"),
                    "c_created", seconds(publication.get("created"))));
        }
        return rows;
    }

    /** A list of ids as the app sends it ("3,7", "[3,7]" or "[]") as its cache keeps it: "[3],[7]". */
    static String bracketed(Object ids) {
        List<String> kept = new ArrayList<String>();
        for (String id : String.valueOf(ids == null ? "" : ids).replaceAll("\\[|\\]", "").split(",")) {
            if (!id.trim().isEmpty()) {
                kept.add("[" + id.trim() + "]");
            }
        }
        return String.join(",", kept);
    }

    /** The time the app sent ("yyyy-MM-dd'T'HH:mm:ssZ"), in seconds; null when there is none. */
    private static Long seconds(Object date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRENCH).parse(String.valueOf(date)).getTime() / 1000;
        } catch (ParseException e) {
            return null;
        }
    }

    /** The owner sees his own; the others see it when it is shared, unless they block its owner. */
    private boolean isSeenBy(Map<String, Object> publication, Object userId) {
        if (isOwner(publication, userId)) {
            return true;
        }
        return !share(publication).equals("0") && !lockedBy(userId).contains(ownerIdOf(publication));
    }

    /** The edits of EditListFragment's screens, each on its own path; the owner's only. */
    @SuppressWarnings("unchecked")
    private Answer update(Map<String, Object> publication, String field, Map<String, Object> sent, Object userId) {
        if (!isOwner(publication, userId)) {
            return message(403, "Seul l'auteur peut modifier cette publication.");
        }
        switch (field) {
            case "content":
            case "legend":
                publication.put(field, sent.get(field));
                break;
            case "geolocation":
                publication.put("geolocation", sent);
                break;
            case "sharing":
                Map<String, Object> sharing = (Map<String, Object>) sent.get("sharing");
                publication.put("sharing", sharing);
                break;
            case "status":
                publication.put("status", sent.get("publication_status"));
                break;
            case "color":
                publication.put("publicationcolor", sent.get("publicationcolor"));
                break;
            case "observations":
                publication.put("observation", sent);
                break;
        }
        return new Answer(200, Collections.singletonMap("publication", view(publication, userId)));
    }

    /** POST likes it, DELETE takes the like back (both answer the count); GET lists who likes it. */
    @SuppressWarnings("unchecked")
    private Answer likes(String method, Map<String, Object> publication, Object userId) {
        List<Object> likers = likers(publication);
        String me = String.valueOf(userId);
        if (method.equals("GET")) {
            List<Map<String, Object>> people = new ArrayList<Map<String, Object>>();
            for (Object liker : likers) {
                Map<String, Object> person = person(liker);
                if (person.containsKey("firstname")) {
                    people.add(person);
                }
            }
            return new Answer(200, Collections.singletonMap("likes", people));
        }
        for (Iterator<Object> it = likers.iterator(); it.hasNext(); ) {
            if (String.valueOf(it.next()).equals(me)) {
                it.remove();
            }
        }
        if (method.equals("POST")) {
            likers.add(userId);
        } else if (!method.equals("DELETE")) {
            return null;
        }
        return new Answer(200, Collections.singletonMap("likes", likers.size()));
    }

    /** The publication as the app reads it, for the asking user. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> view(Map<String, Object> publication, Object userId) {
        Map<String, Object> view = new LinkedHashMap<String, Object>();
        view.put("id", publication.get("id"));
        for (String key : new String[]{"content", "created", "legend", "type", "status", "owner"}) {
            if (publication.get(key) != null) {
                view.put(key, publication.get(key));
            }
        }
        if (publication.get("media") instanceof Map) {
            Map<String, Object> media = (Map<String, Object>) publication.get("media");
            Map<String, Object> shown = new LinkedHashMap<String, Object>();
            shown.put("type", media.get("type"));
            shown.put("path", media.get("path"));
            view.put("media", shown);
        }
        view.put("sharing", Collections.singletonMap("share", share(publication)));
        if (publication.get("geolocation") instanceof Map) {
            Map<String, Object> place = (Map<String, Object>) publication.get("geolocation");
            if (place.get("latitude") != null && !String.valueOf(place.get("latitude")).isEmpty()) {
                view.put("geolocation", place);
            }
        }
        List<Object> likers = likers(publication);
        view.put("likes", likers.size());
        boolean likes = false;
        for (Object liker : likers) {
            likes |= String.valueOf(liker).equals(String.valueOf(userId));
        }
        view.put("isUserLike", likes);
        List<Map<String, Object>> comments = collection.apply(commentsPath(publication));
        Map<String, Object> shown = new LinkedHashMap<String, Object>();
        shown.put("total", comments.size());
        shown.put("data", comments.subList(Math.max(0, comments.size() - SHOWN_COMMENTS), comments.size()));
        view.put("comments", shown);
        return view;
    }

    // ---------- Comments

    /** GET the limit comments before the loaded last ones (oldest first); POST adds one. */
    @SuppressWarnings("unchecked")
    private Answer comments(String method, Map<String, Object> publication, Map<String, String> query,
                            Supplier<Map<String, Object>> body, Object userId) {
        List<Map<String, Object>> comments = collection.apply(commentsPath(publication));
        if (method.equals("GET")) {
            int end = Math.max(0, comments.size() - number(query.get("loaded"), 0));
            int start = Math.max(0, end - number(query.get("limit"), end));
            return new Answer(200, Collections.singletonMap("comments", new ArrayList<Map<String, Object>>(comments.subList(start, end))));
        }
        if (!method.equals("POST")) {
            return null;
        }
        Object sent = body.get().get("comment");
        Object content = sent instanceof Map ? ((Map<String, Object>) sent).get("content") : null;
        if (content == null || String.valueOf(content).trim().isEmpty()) {
            return message(400, "Commentaire vide.");
        }
        Map<String, Object> comment = new LinkedHashMap<String, Object>();
        comment.put("content", content);
        comment.put("owner", person(userId));
        server.put(commentsPath(publication), comment);
        return new Answer(200, Collections.singletonMap("comment", comments.get(comments.size() - 1)));
    }

    /** A comment by its id: DELETE by its author or the publication's owner, PUT by its author. */
    @SuppressWarnings("unchecked")
    private Answer comment(String method, String commentId, Supplier<Map<String, Object>> body, Object userId) {
        for (Map<String, Object> publication : collection.apply(PUBLICATIONS)) {
            List<Map<String, Object>> comments = collection.apply(commentsPath(publication));
            for (Map<String, Object> comment : comments) {
                if (!String.valueOf(comment.get("id")).equals(commentId)) {
                    continue;
                }
                boolean author = String.valueOf(userId).equals(String.valueOf(((Map<String, Object>) comment.get("owner")).get("id")));
                if (method.equals("DELETE") && (author || isOwner(publication, userId))) {
                    comments.remove(comment);
                } else if (method.equals("PUT") && author) {
                    comment.put("content", ((Map<String, Object>) body.get().get("comment")).get("content"));
                } else {
                    return message(403, "Ce commentaire n'est pas le vôtre.");
                }
                return new Answer(200, Collections.singletonMap("comment", comment));
            }
        }
        return message(404, "Commentaire introuvable.");
    }

    private static String commentsPath(Map<String, Object> publication) {
        return PUBLICATIONS + "/" + publication.get("id") + "/comments";
    }

    // ---------- Blocked users and favourites

    /** POST {"id"} blocks a user, GET lists the users the asking user blocks, DELETE /<id> unblocks. */
    private Answer locks(String method, String lockedId, Supplier<Map<String, Object>> body, Object userId) {
        List<Map<String, Object>> locks = collection.apply(LOCKS);
        if (method.equals("GET") && lockedId.isEmpty()) {
            List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> lock : locks) {
                if (String.valueOf(userId).equals(String.valueOf(lock.get("user_id")))) {
                    Map<String, Object> shown = new LinkedHashMap<String, Object>(lock);
                    shown.remove("user_id");
                    mine.add(shown);
                }
            }
            return new Answer(200, Collections.singletonMap("locks", mine));
        }
        if (method.equals("POST") && lockedId.isEmpty()) {
            Object id = body.get().get("id");
            if (!lockedBy(userId).contains(String.valueOf(id))) {
                Map<String, Object> lock = new LinkedHashMap<String, Object>(person(id));
                lock.remove("firstname");
                lock.remove("lastname");
                lock.put("user_id", userId);
                server.put(LOCKS, lock);
            }
            return new Answer(200, Collections.singletonMap("success", true));
        }
        if (method.equals("DELETE") && !lockedId.isEmpty()) {
            for (Iterator<Map<String, Object>> it = locks.iterator(); it.hasNext(); ) {
                Map<String, Object> lock = it.next();
                if (lockedId.equals(String.valueOf(lock.get("id"))) && String.valueOf(userId).equals(String.valueOf(lock.get("user_id")))) {
                    it.remove();
                    return new Answer(200, Collections.singletonMap("success", true));
                }
            }
            return message(404, "Cet utilisateur n'est pas bloqué.");
        }
        return null;
    }

    private List<String> lockedBy(Object userId) {
        List<String> ids = new ArrayList<String>();
        for (Map<String, Object> lock : collection.apply(LOCKS)) {
            if (String.valueOf(userId).equals(String.valueOf(lock.get("user_id")))) {
                ids.add(String.valueOf(lock.get("id")));
            }
        }
        return ids;
    }

    /**
     * A favourite publication or a favourite address, a row of its cache table (see Favorites and
     * CacheSync) by its c_id, is taken out of them.
     */
    private Answer removeRow(String rows, String id) {
        for (Iterator<Map<String, Object>> it = collection.apply(rows).iterator(); it.hasNext(); ) {
            Map<String, Object> row = it.next();
            if (id.equals(String.valueOf(row.get("c_id")))) {
                it.remove();
                return new Answer(200, Collections.singletonMap("success", true));
            }
        }
        return message(404, "Favori introuvable.");
    }

    // ---------- Helpers

    private Map<String, Object> find(String id) {
        for (Map<String, Object> publication : collection.apply(PUBLICATIONS)) {
            if (id.equals(String.valueOf(publication.get("id")))) {
                return publication;
            }
        }
        return null;
    }

    /** A user as the app shows one (owner of a publication or a comment, liker, blocked user). */
    private Map<String, Object> person(Object userId) {
        Map<String, Object> person = new LinkedHashMap<String, Object>();
        person.put("id", userId);
        for (Map<String, Object> user : server.users()) {
            if (String.valueOf(user.get("id")).equals(String.valueOf(userId))) {
                for (String key : new String[]{"firstname", "lastname", "photo", "usertag"}) {
                    if (user.get(key) != null) {
                        person.put(key, user.get(key));
                    }
                }
                person.put("fullname", (user.get("firstname") + " " + (user.get("lastname") == null ? "" : user.get("lastname"))).trim());
            }
        }
        return person;
    }

    @SuppressWarnings("unchecked")
    private static String ownerIdOf(Map<String, Object> publication) {
        Object owner = publication.get("owner");
        return owner instanceof Map ? String.valueOf(((Map<String, Object>) owner).get("id")) : null;
    }

    private static boolean isOwner(Map<String, Object> publication, Object userId) {
        return String.valueOf(userId).equals(ownerIdOf(publication));
    }

    @SuppressWarnings("unchecked")
    private static String share(Map<String, Object> publication) {
        Object sharing = publication.get("sharing");
        Object share = sharing instanceof Map ? ((Map<String, Object>) sharing).get("share") : null;
        return share == null || String.valueOf(share).isEmpty() ? "0" : String.valueOf(share);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> likers(Map<String, Object> publication) {
        if (!(publication.get("likers") instanceof List)) {
            publication.put("likers", new ArrayList<Object>());
        }
        return (List<Object>) publication.get("likers");
    }

    private static int number(String value, int otherwise) {
        return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value);
    }

    private static Answer message(int status, String message) {
        return new Answer(status, Collections.singletonMap("message", message));
    }
}
