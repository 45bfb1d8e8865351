// Stand-in of the app's web server, for runs and tests: friends. A friendship is a record of
// "friendships" {user_id: who asked, friend_id: who was asked, state: "asked" or "accepted"}, made
// by the app's requests (or loaded by a run). Users are shown in the shapes that
// DataParseUtils.parseFriendsList and parseFriendRequest read, with their relation to the asking
// user; so are the members of a group or an agenda (MembersDialog, parseTousLesGroupMember), kept
// under "<groups|lounges>/<id>/subscribers", with the asking user's friends beside them (myfriends).
// NaturapassServer hands each request to answer().
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Friends {

    static final String FRIENDSHIPS = "friendships";
    static final String ASKED = "asked";
    static final String ACCEPTED = "accepted";

    private static final Pattern FRIENDS = Pattern.compile("v2/users/([^/]+)/friends");
    private static final Pattern ASK = Pattern.compile("users/([^/]+)/friendship/ask");
    private static final Pattern FRIENDSHIP = Pattern.compile("v2/users/([^/]+)/friendship");
    private static final Pattern MEMBERS = Pattern.compile("((groups|lounges)/[^/]+/subscribers)/friend");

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

    Friends(NaturapassServer server, Function<String, List<Map<String, Object>>> collection) {
        this.server = server;
        this.collection = collection;
    }

    /** The answer to a request of a user with a session, or null when the path is not about friends. */
    Answer answer(String method, String path, Map<String, String> query, Object userId) {
        Matcher m;
        if (method.equals("GET") && (m = FRIENDS.matcher(path)).matches()) {
            return friends(m.group(1), "1".equals(query.get("mutual")), userId);
        }
        if (method.equals("GET") && path.equals("users/search")) {
            return search(query.get("q"), userId);
        }
        if (method.equals("POST") && (m = ASK.matcher(path)).matches()) {
            return ask(m.group(1), userId);
        }
        if (method.equals("GET") && path.equals("v2/user/friendship/invitation")) {
            return invitations(userId);
        }
        if ((m = FRIENDSHIP.matcher(path)).matches()) {
            if (method.equals("PUT")) {
                return accept(m.group(1), userId);
            }
            if (method.equals("DELETE")) {
                return remove(m.group(1), userId);
            }
        }
        if (method.equals("GET") && (m = MEMBERS.matcher(path)).matches()) {
            return members(m.group(1), userId);
        }
        return null;
    }

    /** The friends of a user; with mutual, only those he shares with the asking user. */
    private Answer friends(String id, boolean mutual, Object userId) {
        if (user(id) == null) {
            return message(404, "Utilisateur introuvable.");
        }
        List<Object> shown = new ArrayList<Object>();
        for (Map<String, Object> user : server.users()) {
            Object other = user.get("id");
            if (ACCEPTED.equals(state(id, other)) && (!mutual || ACCEPTED.equals(state(userId, other)))) {
                shown.add(view(user, userId));
            }
        }
        return new Answer(200, Collections.singletonMap("friends", shown));
    }

    /** The members whose name or e-mail holds the text. */
    private Answer search(String text, Object userId) {
        String q = text == null ? "" : text.trim().toLowerCase(Locale.FRENCH);
        List<Object> shown = new ArrayList<Object>();
        for (Map<String, Object> user : server.users()) {
            String name = String.valueOf(profile(user).get("fullname")).toLowerCase(Locale.FRENCH);
            if (!q.isEmpty() && (name.contains(q) || String.valueOf(user.get("email")).toLowerCase(Locale.FRENCH).contains(q))) {
                shown.add(view(user, userId));
            }
        }
        return new Answer(200, Collections.singletonMap("users", shown));
    }

    /** A friend request; asking back someone who asked first makes the two friends. */
    private Answer ask(String id, Object userId) {
        if (user(id) == null) {
            return message(404, "Utilisateur introuvable.");
        }
        if (id.equals(String.valueOf(userId))) {
            return message(400, "Vous ne pouvez pas vous ajouter vous-même.");
        }
        Map<String, Object> friendship = find(userId, id);
        if (friendship == null) {
            Map<String, Object> record = new LinkedHashMap<String, Object>();
            record.put("user_id", userId);
            record.put("friend_id", user(id).get("id"));
            record.put("state", ASKED);
            server.put(FRIENDSHIPS, record);
            return new Answer(200, Collections.singletonMap("relation", relation(id, userId)));
        }
        if (ACCEPTED.equals(friendship.get("state"))) {
            return message(400, "Vous êtes déjà amis.");
        }
        if (same(friendship.get("user_id"), userId)) {
            return message(400, "Votre demande d'amitié est déjà envoyée.");
        }
        friendship.put("state", ACCEPTED);
        return new Answer(200, Collections.singletonMap("relation", relation(id, userId)));
    }

    /** Those who ask for the user's friendship. */
    private Answer invitations(Object userId) {
        List<Object> shown = new ArrayList<Object>();
        for (Map<String, Object> friendship : collection.apply(FRIENDSHIPS)) {
            Map<String, Object> asker = user(String.valueOf(friendship.get("user_id")));
            if (asker != null && ASKED.equals(friendship.get("state")) && same(friendship.get("friend_id"), userId)) {
                Map<String, Object> request = profile(asker);
                request.put("courtesy", asker.get("courtesy"));
                shown.add(request);
            }
        }
        return new Answer(200, Collections.singletonMap("users", shown));
    }

    /** Accepts the request of that user. */
    private Answer accept(String id, Object userId) {
        Map<String, Object> friendship = find(userId, id);
        if (friendship == null || !ASKED.equals(friendship.get("state")) || !same(friendship.get("friend_id"), userId)) {
            return message(404, "Aucune demande d'amitié de cet utilisateur.");
        }
        friendship.put("state", ACCEPTED);
        return new Answer(200, Collections.singletonMap("relation", relation(id, userId)));
    }

    /** Refuses a request, withdraws one, or ends a friendship. */
    private Answer remove(String id, Object userId) {
        for (Iterator<Map<String, Object>> it = collection.apply(FRIENDSHIPS).iterator(); it.hasNext(); ) {
            Map<String, Object> friendship = it.next();
            if (between(friendship, userId, id)) {
                it.remove();
                return new Answer(200, Collections.singletonMap("relation", relation(id, userId)));
            }
        }
        return message(404, "Aucune relation avec cet utilisateur.");
    }

    /**
     * The members of a group or an agenda, each with his profile and marked when he is a friend of
     * the asking user; and the asking user's friends (myfriends), whom he may invite.
     */
    @SuppressWarnings("unchecked")
    private Answer members(String path, Object userId) {
        List<Object> shown = new ArrayList<Object>();
        for (Map<String, Object> subscriber : collection.apply(path)) {
            Map<String, Object> member = new LinkedHashMap<String, Object>(subscriber);
            member.remove("isFriend");
            if (member.get("user") instanceof Map) {
                Map<String, Object> user = new LinkedHashMap<String, Object>((Map<String, Object>) member.get("user"));
                Map<String, Object> account = user(String.valueOf(user.get("id")));
                if (account != null) {
                    user.putAll(profile(account));
                }
                member.put("user", user);
                if (ACCEPTED.equals(state(userId, user.get("id")))) {
                    member.put("isFriend", true);
                }
            }
            shown.add(member);
        }
        List<Object> friends = new ArrayList<Object>();
        for (Map<String, Object> user : server.users()) {
            if (ACCEPTED.equals(state(userId, user.get("id")))) {
                friends.add(profile(user));
            }
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("subscribers", shown);
        answer.put("myfriends", friends);
        return new Answer(200, answer);
    }

    // ---------- Users and relations

    /** A user as the app shows him: id, names, tag and photo. */
    static Map<String, Object> profile(Map<String, Object> user) {
        Map<String, Object> profile = new LinkedHashMap<String, Object>();
        profile.put("id", user.get("id"));
        profile.put("firstname", user.get("firstname"));
        profile.put("lastname", user.get("lastname"));
        profile.put("fullname", ((user.get("firstname") == null ? "" : user.get("firstname")) + " "
                + (user.get("lastname") == null ? "" : user.get("lastname"))).trim());
        profile.put("usertag", user.get("usertag"));
        profile.put("profilepicture", user.get("photo") != null ? user.get("photo") : user.get("profilepicture"));
        return profile;
    }

    /** A user with his relation to the asking one. */
    private Map<String, Object> view(Map<String, Object> user, Object userId) {
        Map<String, Object> view = profile(user);
        view.put("relation", relation(String.valueOf(user.get("id")), userId));
        return view;
    }

    /**
     * friendship: friends already, or asked by the asking user (nothing more to ask);
     * mutualFriends: the friends they share.
     */
    private Map<String, Object> relation(String id, Object userId) {
        String state = state(userId, id);
        Map<String, Object> friendship = find(userId, id);
        int mutual = 0;
        for (Map<String, Object> user : server.users()) {
            if (ACCEPTED.equals(state(id, user.get("id"))) && ACCEPTED.equals(state(userId, user.get("id")))) {
                mutual++;
            }
        }
        Map<String, Object> relation = new LinkedHashMap<String, Object>();
        relation.put("friendship", ACCEPTED.equals(state) || friendship != null && same(friendship.get("user_id"), userId));
        relation.put("mutualFriends", mutual);
        return relation;
    }

    /** "asked", "accepted" or null: the friendship between the two. */
    String state(Object a, Object b) {
        Map<String, Object> friendship = find(a, b);
        return friendship == null ? null : (String) friendship.get("state");
    }

    private Map<String, Object> find(Object a, Object b) {
        for (Map<String, Object> friendship : collection.apply(FRIENDSHIPS)) {
            if (between(friendship, a, b)) {
                return friendship;
            }
        }
        return null;
    }

    private static boolean between(Map<String, Object> friendship, Object a, Object b) {
        Object asker = friendship.get("user_id");
        Object asked = friendship.get("friend_id");
        return same(asker, a) && same(asked, b) || same(asker, b) && same(asked, a);
    }

    Map<String, Object> user(String id) {
        for (Map<String, Object> user : server.users()) {
            if (id.equals(String.valueOf(user.get("id")))) {
                return user;
            }
        }
        return null;
    }

    static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    static Answer message(int status, String message) {
        return new Answer(status, Collections.singletonMap("message", message));
    }
}
