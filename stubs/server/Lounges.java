// Stand-in of the app's web server, for runs and tests: the paths of the agendas ("lounges", also
// called hunts). An agenda is kept under "lounges" as the app created it (or as a run loaded it:
// name, description, access 0 private, 1 semi-private, 2 public, meetingDate and endDate
// ("dd-MM-yyyy HH:mm", Paris time, as the app sends them), meetingAddress {address, latitude,
// longitude}, owner (a user id), loungetag, photo, allow_add, allow_show, allow_add_chat,
// allow_show_chat, groups (the ids of the groups whose agenda shows it)); who belongs to it under
// "lounges/<id>/subscribers" ({user: {id, ...}, access 0 invited, 1 asking, 2 member, 3 admin,
// participation 1 yes, 2 maybe, 0 no, publicComment, and his settings mailable and wanted}), where
// Friends lists them too; the participants without an account under "lounges/<id>/notmembers"; who
// is banned under "lounges/<id>/banned"; the chat under "lounges/messages"; the invitations by
// e-mail under "lounges/<id>/invites/mail". Each agenda is shown to the asking user in the shape
// DataParseUtils.parseLounges reads, its dates as the app's HuntDB reads them, his own place under
// "connected". An agenda whose end date is past is in the user's history, no more in his agendas.
// NaturapassServer hands each request to answer() first, with or without a session.
package server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Lounges {

    static final String LOUNGES = "lounges";
    static final String MESSAGES = "lounges/messages";
    /** The e-mail notification choices the server offers ({val, label}), as a run gives them. */
    static final String EMAIL_CHOICES = "lounges/settings/email";

    static final int INVITED = 0, ASKING = 1, MEMBER = 2, ADMIN = 3;
    static final int PRIVATE = 0, SEMI_PRIVATE = 1;

    /** The dates as the app sends them, and as it reads them back (HuntDB). */
    private static final String SENT_DATE = "dd-MM-yyyy HH:mm";
    private static final String SHOWN_DATE = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final TimeZone PARIS = TimeZone.getTimeZone("Europe/Paris");

    private static final Pattern JOINS = Pattern.compile("lounges/([^/]+)/joins/([^/]+)");
    private static final Pattern JOIN_NEW = Pattern.compile("lounges/([^/]+)/users/([^/]+)/joinnew");
    private static final Pattern JOIN_NEWS = Pattern.compile("lounges/([^/]+)/joinnews/([^/]+)");
    private static final Pattern SETTING = Pattern.compile("users/([^/]+)/notifications/([^/]+)/wanteds/([^/]+)/object");

    private final NaturapassServer server;
    private final Function<String, List<Map<String, Object>>> collection;
    private final Friends friends;
    /** Where the agenda's chat messages and changes of its limits go live, to its room. */
    private final ChatServer chat;

    Lounges(NaturapassServer server, Function<String, List<Map<String, Object>>> collection, Friends friends, ChatServer chat) {
        this.server = server;
        this.collection = collection;
        this.friends = friends;
        this.chat = chat;
    }

    /** Whether a socket is in the chat room of the agenda (the app opened its chat). */
    public boolean isOnChat(Object loungeId) {
        Map<String, Object> lounge;
        synchronized (server) {
            lounge = lounge(String.valueOf(loungeId));
        }
        return lounge != null && chat.isJoined(ChatServer.LOUNGE + lounge.get("loungetag"));
    }

    /** The answer to a request, or null when the path is not the agendas'. userId is null without a session. */
    Groups.Answer answer(String method, String path, Map<String, String> query, Supplier<Map<String, Object>> body, Object userId) {
        String p = path.replaceFirst("^v[12]/", "");
        List<String> s = Arrays.asList(p.split("/"));
        Matcher m;
        if ((m = SETTING.matcher(p)).matches() && m.group(1).startsWith("lounge.")) {
            // The same path sets a group's notifications: the kind of notification tells them apart
            Map<String, Object> lounge = lounge(m.group(3));
            return userId == null ? expired() : lounge == null ? notFound() : mobileSetting(lounge, m.group(2), userId);
        }
        if (p.equals("users/searcharea") && method.equals("GET")) {
            return userId == null ? expired() : friendsOf(userId, query);
        }
        boolean hunts = s.get(0).equals("hunts");
        if (!hunts && !s.get(0).equals(LOUNGES)) {
            return null;
        }
        if (s.size() == 1 && method.equals("GET")) {
            return list(query, userId);
        }
        if (userId == null) {
            return expired();
        }
        if (s.size() == 1) {
            return method.equals("POST") && !hunts ? create(body.get(), userId) : null;
        }
        if (s.size() == 2 && (s.get(1).equals("owning") || s.get(1).equals("history")) && method.equals("GET")) {
            return mine(s.get(1).equals("history"), query, userId);
        }
        if (s.size() == 2 && s.get(1).equals("pending") && method.equals("GET")) {
            return pending(query, userId);
        }
        if ((m = JOINS.matcher(p)).matches() && !m.group(2).equals("multiples")) {
            return join(method, m.group(1), lounge(m.group(2)), userId);
        }
        if ((m = JOIN_NEW.matcher(p)).matches() && method.equals("PUT")) {
            Map<String, Object> lounge = lounge(m.group(1));
            return lounge == null ? notFound() : accept(lounge, m.group(2), userId);
        }
        if ((m = JOIN_NEWS.matcher(p)).matches() && method.equals("DELETE")) {
            return join(method, m.group(1), lounge(m.group(2)), userId);
        }
        Map<String, Object> lounge = lounge(s.get(1));
        if (lounge == null) {
            return s.get(1).matches("\\d+") ? notFound() : null;
        }
        String action = s.size() > 2 ? s.get(2) : "";
        if (hunts) {
            switch (action) {
                case "allowaddshow":
                case "allowaddshowchat":
                    return method.equals("PUT") ? limits(lounge, body.get(), userId) : null;
                case "groups":
                    return method.equals("POST") ? groups(lounge, body.get(), userId) : null;
                case "subscribers":
                    return method.equals("GET") ? subscribers(lounge, userId) : null;
                case "publications":
                    return method.equals("GET") && s.size() == 3 ? wall(lounge, query, userId) : null;
            }
            return null;
        }
        switch (action) {
            case "":
                return one(method, lounge, body, userId);
            case "photos":
                return method.equals("POST") ? photo(lounge, body.get(), userId) : null;
            case "joins":
                return s.size() == 4 && method.equals("POST") ? invite(lounge, body.get(), userId) : null;
            case "invites":
                if (s.size() == 5 && s.get(4).equals("groups") && method.equals("POST")) {
                    return inviteGroup(lounge, s.get(3), userId);
                }
                return s.size() == 4 && s.get(3).equals("mail") && method.equals("POST") ? mail(lounge, body.get(), userId) : null;
            case "ask":
                return method.equals("GET") ? asking(lounge, userId) : null;
            case "subscribers":
                // lounges/<id>/subscribers/friend: Friends lists them, marking the user's friends
                return s.size() == 5 && method.equals("PUT") ? subscriber(lounge, s.get(3), s.get(4), body.get(), userId) : null;
            case "notmembers":
                return notMembers(method, lounge, s.size() > 3 ? s.get(3) : null, body, userId);
            case "message":
            case "messages":
                if (method.equals("POST") && s.size() == 3) {
                    return sendMessage(lounge, body.get(), userId);
                }
                return method.equals("GET") && s.size() == 4 ? messages(lounge, query, userId) : null;
            case "parameters":
                return method.equals("GET") ? settings(lounge, userId) : null;
        }
        return null;
    }

    // ---------- Agendas

    /** All the agendas a user may see (the private ones only to their people), by name filter. */
    private Groups.Answer list(Map<String, String> query, Object userId) {
        List<Map<String, Object>> seen = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> lounge : collection.apply(LOUNGES)) {
            if ((number(lounge.get("access")) != PRIVATE || member(lounge, userId) != null) && matches(lounge, query)) {
                seen.add(view(lounge, userId));
            }
        }
        return new Groups.Answer(200, Collections.singletonMap(LOUNGES, page(seen, query)));
    }

    /** The agendas the user is a member or an admin of: those not ended yet, or the ended ones (history). */
    private Groups.Answer mine(boolean history, Map<String, String> query, Object userId) {
        List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> lounge : collection.apply(LOUNGES)) {
            if (access(lounge, userId) >= MEMBER && isEnded(lounge) == history) {
                mine.add(view(lounge, userId));
            }
        }
        return new Groups.Answer(200, Collections.singletonMap(LOUNGES, page(mine, query)));
    }

    /** The invitations waiting for the user and his own requests waiting for an admin. */
    private Groups.Answer pending(Map<String, String> query, Object userId) {
        List<Map<String, Object>> waiting = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> lounge : collection.apply(LOUNGES)) {
            int access = access(lounge, userId);
            if (access == INVITED || access == ASKING) {
                waiting.add(view(lounge, userId));
            }
        }
        return new Groups.Answer(200, Collections.singletonMap(LOUNGES, page(waiting, query)));
    }

    /** A new agenda {"lounge": {...}} of the user, who is its owner and admin. */
    @SuppressWarnings("unchecked")
    private Groups.Answer create(Map<String, Object> sent, Object userId) {
        if (!(sent.get("lounge") instanceof Map)) {
            return message(400, "Agenda manquant.");
        }
        Map<String, Object> record = new LinkedHashMap<String, Object>((Map<String, Object>) sent.get("lounge"));
        record.remove("id");
        String error = check(record);
        if (error != null) {
            return message(400, error);
        }
        record.put("owner", userId);
        Object id = server.put(LOUNGES, record);
        Map<String, Object> lounge = lounge(String.valueOf(id));
        lounge.put("loungetag", String.valueOf(record.get("name")).toLowerCase(Locale.FRENCH).replaceAll("[^a-z0-9]+", "-") + "-" + id);
        addMember(lounge, userId, ADMIN);
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("lounge_id", id);
        answer.put("lounge", view(lounge, userId));
        return new Groups.Answer(200, answer);
    }

    /** A name, and an end after the meeting, both dates as the app writes them. */
    private static String check(Map<String, Object> lounge) {
        if (lounge.get("name") == null || String.valueOf(lounge.get("name")).trim().isEmpty()) {
            return "Le nom de l'agenda est obligatoire.";
        }
        Date meeting = parseSent(lounge.get("meetingDate"));
        Date end = parseSent(lounge.get("endDate"));
        if (meeting == null || end == null) {
            return "Les dates de début et de fin sont obligatoires.";
        }
        return end.after(meeting) ? null : "La date de fin doit suivre la date de début.";
    }

    /** GET one agenda; PUT its fields (its admins); DELETE it (its owner). */
    @SuppressWarnings("unchecked")
    private Groups.Answer one(String method, Map<String, Object> lounge, Supplier<Map<String, Object>> body, Object userId) {
        if (method.equals("GET")) {
            if (number(lounge.get("access")) == PRIVATE && member(lounge, userId) == null) {
                return message(403, "Cet agenda est privé.");
            }
            return new Groups.Answer(200, Collections.singletonMap("lounge", view(lounge, userId)));
        }
        if (access(lounge, userId) != ADMIN) {
            return message(403, "Seuls les administrateurs de l'agenda peuvent le modifier.");
        }
        if (method.equals("PUT")) {
            Object sent = body.get().get("lounge");
            if (!(sent instanceof Map)) {
                return message(400, "Agenda manquant.");
            }
            Map<String, Object> changed = new LinkedHashMap<String, Object>(lounge);
            for (String key : new String[]{"name", "description", "access", "geolocation", "meetingDate", "endDate", "meetingAddress",
                    "allow_add", "allow_show", "allow_add_chat", "allow_show_chat"}) {
                if (((Map<String, Object>) sent).containsKey(key)) {
                    changed.put(key, ((Map<String, Object>) sent).get(key));
                }
            }
            String error = check(changed);
            if (error != null) {
                return message(400, error);
            }
            lounge.putAll(changed);
            return new Groups.Answer(200, Collections.singletonMap("lounge", view(lounge, userId)));
        }
        if (method.equals("DELETE")) {
            if (!isOwner(lounge, userId)) {
                return message(403, "Seul le créateur peut supprimer l'agenda.");
            }
            collection.apply(LOUNGES).remove(lounge);
            members(lounge).clear();
            return new Groups.Answer(200, Collections.singletonMap("success", true));
        }
        return null;
    }

    /** The photo of the agenda, from the upload form lounge[photo]. */
    @SuppressWarnings("unchecked")
    private Groups.Answer photo(Map<String, Object> lounge, Map<String, Object> sent, Object userId) {
        if (access(lounge, userId) != ADMIN) {
            return message(403, "Seuls les administrateurs de l'agenda peuvent le modifier.");
        }
        Object form = sent.get("lounge");
        if (!(form instanceof Map) || ((Map<String, Object>) form).get("photo") == null) {
            return message(400, "Photo manquante.");
        }
        lounge.put("photo", ((Map<String, Object>) form).get("photo"));
        return new Groups.Answer(200, Collections.singletonMap("lounge", view(lounge, userId)));
    }

    /** Who may publish and see the wall, and write and read the chat; sent live to the agenda's room. */
    private Groups.Answer limits(Map<String, Object> lounge, Map<String, Object> sent, Object userId) {
        if (access(lounge, userId) != ADMIN) {
            return message(403, "Seuls les administrateurs de l'agenda peuvent le modifier.");
        }
        Map<String, Object> change = new LinkedHashMap<String, Object>();
        change.put("id", lounge.get("id"));
        for (String key : new String[]{"allow_add", "allow_show", "allow_add_chat", "allow_show_chat"}) {
            if (sent.containsKey(key)) {
                lounge.put(key, number(sent.get(key)));
            }
            change.put(key, number(lounge.get(key)));
        }
        chat.send(ChatServer.LOUNGE + lounge.get("loungetag"), "npevent-lounge:change-allow", change);
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("success", true);
        answer.put("hunt", view(lounge, userId));
        return new Groups.Answer(200, answer);
    }

    /** The groups whose agenda shows this one {"groups": [ids]}: groups the user is a member of. */
    @SuppressWarnings("unchecked")
    private Groups.Answer groups(Map<String, Object> lounge, Map<String, Object> sent, Object userId) {
        if (access(lounge, userId) != ADMIN) {
            return message(403, "Seuls les administrateurs de l'agenda peuvent le modifier.");
        }
        if (!(sent.get("groups") instanceof List)) {
            return message(400, "Aucun groupe choisi.");
        }
        List<Object> kept = lounge.get("groups") instanceof List ? new ArrayList<Object>((List<Object>) lounge.get("groups")) : new ArrayList<Object>();
        for (String id : ids(sent.get("groups"))) {
            if (groupAccess(id, userId) < MEMBER) {
                return message(403, "Vous n'êtes pas membre de ce groupe.");
            }
            if (!ids(kept).contains(id)) {
                kept.add(Long.valueOf(id));
            }
        }
        lounge.put("groups", kept);
        return new Groups.Answer(200, Collections.singletonMap("success", true));
    }

    // ---------- Members

    /**
     * POST, the user's own id: he joins (a public agenda or an invitation), asks to join (a
     * semi-private one) or can't (a private one). POST, another's id: a member invites him.
     * DELETE: the member leaves, an admin takes out a member or an invitation, or the invited user
     * refuses, or one asking withdraws.
     */
    private Groups.Answer join(String method, String memberId, Map<String, Object> lounge, Object userId) {
        if (lounge == null) {
            return notFound();
        }
        Map<String, Object> member = member(lounge, memberId);
        boolean self = sameId(memberId, userId);
        if (method.equals("POST")) {
            if (!self) {
                if (access(lounge, userId) < MEMBER) {
                    return message(403, "Seuls les membres de l'agenda peuvent inviter.");
                }
                if (friends.user(memberId) == null) {
                    return message(404, "Utilisateur introuvable.");
                }
                if (member == null && !isBanned(lounge, memberId)) {
                    member = addMember(lounge, memberId, INVITED);
                }
                return new Groups.Answer(200, Collections.singletonMap("access", member == null ? -1 : member.get("access")));
            }
            if (isBanned(lounge, userId)) {
                return message(403, "Vous avez été banni de cet agenda.");
            }
            int access = number(lounge.get("access"));
            if (member == null && access == PRIVATE) {
                return message(403, "Cet agenda est privé : il faut y être invité.");
            }
            int granted = member != null && number(member.get("access")) == INVITED || access != SEMI_PRIVATE ? MEMBER : ASKING;
            if (member == null) {
                member = addMember(lounge, userId, granted);
            } else if (number(member.get("access")) < granted) {
                member.put("access", granted);
            }
            return new Groups.Answer(200, Collections.singletonMap("access", member.get("access")));
        }
        if (!method.equals("DELETE")) {
            return null;
        }
        if (member == null) {
            return message(404, "Cette personne n'est pas dans l'agenda.");
        }
        if (!self && access(lounge, userId) != ADMIN) {
            return message(403, "Seuls les administrateurs de l'agenda peuvent le faire.");
        }
        if (isOwner(lounge, memberId)) {
            return message(403, "Le créateur ne peut pas quitter son agenda.");
        }
        members(lounge).remove(member);
        return new Groups.Answer(200, Collections.singletonMap("success", true));
    }

    /** The invited user accepts (his own id), or an admin validates a request or an invitation. */
    private Groups.Answer accept(Map<String, Object> lounge, String memberId, Object userId) {
        Map<String, Object> member = member(lounge, memberId);
        if (member == null) {
            return message(404, "Aucune invitation ni demande pour cet agenda.");
        }
        int access = number(member.get("access"));
        boolean allowed = sameId(memberId, userId) ? access == INVITED : access < MEMBER && access(lounge, userId) == ADMIN;
        if (!allowed) {
            return message(403, "Cette participation ne peut pas être validée.");
        }
        member.put("access", MEMBER);
        return new Groups.Answer(200, Collections.singletonMap("access", MEMBER));
    }

    /** A member invites users {"lounge": {"subscribers": [ids]}}; who is already in is left as he is. */
    @SuppressWarnings("unchecked")
    private Groups.Answer invite(Map<String, Object> lounge, Map<String, Object> sent, Object userId) {
        if (access(lounge, userId) < MEMBER) {
            return message(403, "Seuls les membres de l'agenda peuvent inviter.");
        }
        Object inner = sent.get("lounge");
        Object ids = inner instanceof Map ? ((Map<String, Object>) inner).get("subscribers") : null;
        if (!(ids instanceof List) || ((List<Object>) ids).isEmpty()) {
            return message(400, "Aucune personne à inviter.");
        }
        return new Groups.Answer(200, Collections.singletonMap("subscribers", inviteAll(lounge, ids(ids))));
    }

    /** A member invites the members of one of his groups. */
    @SuppressWarnings("unchecked")
    private Groups.Answer inviteGroup(Map<String, Object> lounge, String groupId, Object userId) {
        if (access(lounge, userId) < MEMBER || groupAccess(groupId, userId) < MEMBER) {
            return message(403, "Seuls les membres de l'agenda et du groupe peuvent inviter ce groupe.");
        }
        List<String> ids = new ArrayList<String>();
        for (Map<String, Object> member : collection.apply(Groups.GROUPS + "/" + groupId + "/subscribers")) {
            if (number(member.get("access")) >= MEMBER) {
                ids.add(String.valueOf(((Map<String, Object>) member.get("user")).get("id")));
            }
        }
        return new Groups.Answer(200, Collections.singletonMap("subscribers", inviteAll(lounge, ids)));
    }

    private List<Object> inviteAll(Map<String, Object> lounge, List<String> ids) {
        List<Object> invited = new ArrayList<Object>();
        for (String id : ids) {
            if (friends.user(id) != null && member(lounge, id) == null && !isBanned(lounge, id)) {
                addMember(lounge, id, INVITED);
                invited.add(Long.valueOf(id));
            }
        }
        return invited;
    }

    /** An invitation by e-mail {"email": {to, subject, body}} to people without an account: kept (not sent here). */
    @SuppressWarnings("unchecked")
    private Groups.Answer mail(Map<String, Object> lounge, Map<String, Object> sent, Object userId) {
        if (access(lounge, userId) < MEMBER) {
            return message(403, "Seuls les membres de l'agenda peuvent inviter.");
        }
        Object email = sent.get("email");
        if (!(email instanceof Map) || String.valueOf(((Map<String, Object>) email).get("to")).trim().isEmpty()) {
            return message(400, "Aucune adresse e-mail.");
        }
        Map<String, Object> record = new LinkedHashMap<String, Object>((Map<String, Object>) email);
        record.put("from", userId);
        server.put(LOUNGES + "/" + lounge.get("id") + "/invites/mail", record);
        return new Groups.Answer(200, Collections.singletonMap("success", true));
    }

    /** The requests waiting for the agenda's admins. */
    private Groups.Answer asking(Map<String, Object> lounge, Object userId) {
        if (access(lounge, userId) != ADMIN) {
            return message(403, "Seuls les administrateurs de l'agenda peuvent le voir.");
        }
        List<Map<String, Object>> people = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> member : members(lounge)) {
            if (number(member.get("access")) == ASKING) {
                Map<String, Object> shown = new LinkedHashMap<String, Object>();
                shown.put("user", person(userIdOf(member)));
                shown.put("access", ASKING);
                people.add(shown);
            }
        }
        return new Groups.Answer(200, Collections.singletonMap("subscribers", people));
    }

    /**
     * The people of the agenda as its members see them (the user's friends with their relation),
     * and its participants without an account.
     */
    private Groups.Answer subscribers(Map<String, Object> lounge, Object userId) {
        if (access(lounge, userId) < MEMBER) {
            return message(403, "Vous n'êtes pas membre de cet agenda.");
        }
        List<Map<String, Object>> people = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> member : members(lounge)) {
            Map<String, Object> user = person(userIdOf(member));
            user.put("photo", user.remove("profilepicture"));
            if (Friends.ACCEPTED.equals(friends.state(userId, user.get("id")))) {
                user.put("relation", Collections.singletonMap("friendship", true));
            }
            Map<String, Object> shown = new LinkedHashMap<String, Object>();
            shown.put("user", user);
            for (String key : new String[]{"access", "participation", "publicComment"}) {
                if (member.get(key) != null) {
                    shown.put(key, member.get(key));
                }
            }
            people.add(shown);
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("subscribers", people);
        answer.put("non_members", collection.apply(notMembersPath(lounge)));
        return new Groups.Answer(200, answer);
    }

    /**
     * participation: the member's own answer, or an admin's for him {participation, publicComment}.
     * admin: an admin makes a member admin {"admin": 1} or not (0); ban: he takes him out for
     * good. mailable: the user's own choice of e-mails (the id is the choice's val).
     */
    private Groups.Answer subscriber(Map<String, Object> lounge, String id, String action, Map<String, Object> sent, Object userId) {
        if (action.equals("mailable")) {
            Map<String, Object> me = member(lounge, userId);
            if (me == null || number(me.get("access")) < MEMBER) {
                return message(403, "Vous n'êtes pas membre de cet agenda.");
            }
            me.put("mailable", number(id));
            return new Groups.Answer(200, Collections.singletonMap("success", true));
        }
        Map<String, Object> member = member(lounge, id);
        if (action.equals("participation")) {
            if (member == null || !sameId(id, userId) && access(lounge, userId) != ADMIN) {
                return message(member == null ? 404 : 403, member == null ? "Cette personne n'est pas dans l'agenda."
                        : "Seuls les administrateurs de l'agenda peuvent le faire.");
            }
            return participation(member, sent);
        }
        if (access(lounge, userId) != ADMIN) {
            return message(403, "Seuls les administrateurs de l'agenda peuvent le faire.");
        }
        if (member == null || number(member.get("access")) < MEMBER) {
            return message(404, "Cette personne n'est pas membre de l'agenda.");
        }
        if (isOwner(lounge, id)) {
            return message(403, "Le créateur reste administrateur de son agenda.");
        }
        switch (action) {
            case "admin":
                member.put("access", number(sent.get("admin")) == 1 ? ADMIN : MEMBER);
                break;
            case "ban":
                members(lounge).remove(member);
                server.put(bannedPath(lounge), Collections.<String, Object>singletonMap("user_id", userIdOf(member)));
                break;
            default:
                return null;
        }
        return new Groups.Answer(200, Collections.singletonMap("success", true));
    }

    /** 1 participates, 2 maybe, 0 not; with the comment the others see. */
    private static Groups.Answer participation(Map<String, Object> member, Map<String, Object> sent) {
        int participation = number(sent.get("participation"));
        if (participation < 0 || participation > 2) {
            return message(400, "Participation inconnue.");
        }
        member.put("participation", participation);
        member.put("publicComment", sent.get("publicComment") == null ? "" : sent.get("publicComment"));
        return new Groups.Answer(200, Collections.singletonMap("success", true));
    }

    /**
     * The participants without an account, the admins' to handle: POST one {firstname, lastname,
     * participation, publicComment, privateComment}; PUT his participation; DELETE him.
     */
    private Groups.Answer notMembers(String method, Map<String, Object> lounge, String id, Supplier<Map<String, Object>> body, Object userId) {
        if (access(lounge, userId) != ADMIN) {
            return message(403, "Seuls les administrateurs de l'agenda peuvent le faire.");
        }
        List<Map<String, Object>> people = collection.apply(notMembersPath(lounge));
        if (id == null) {
            if (!method.equals("POST")) {
                return null;
            }
            Map<String, Object> sent = body.get();
            String name = ((sent.get("firstname") == null ? "" : sent.get("firstname")) + " "
                    + (sent.get("lastname") == null ? "" : sent.get("lastname"))).trim();
            if (name.isEmpty()) {
                return message(400, "Le nom du participant est obligatoire.");
            }
            Map<String, Object> person = new LinkedHashMap<String, Object>();
            person.put("fullname", name);
            person.put("privateComment", sent.get("privateComment") == null ? "" : sent.get("privateComment"));
            Groups.Answer answer = participation(person, sent);
            if (answer.status != 200) {
                return answer;
            }
            Object created = server.put(notMembersPath(lounge), person);
            return new Groups.Answer(200, Collections.singletonMap("id", created));
        }
        for (Iterator<Map<String, Object>> it = people.iterator(); it.hasNext(); ) {
            Map<String, Object> person = it.next();
            if (sameId(person.get("id"), id)) {
                if (method.equals("PUT")) {
                    return participation(person, body.get());
                }
                if (method.equals("DELETE")) {
                    it.remove();
                    return new Groups.Answer(200, Collections.singletonMap("success", true));
                }
                return null;
            }
        }
        return message(404, "Participant introuvable.");
    }

    /** The friends of the user, to invite them (users/searcharea), in the shape parseFriendsList reads. */
    private Groups.Answer friendsOf(Object userId, Map<String, String> query) {
        List<Map<String, Object>> shown = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> user : server.users()) {
            if (Friends.ACCEPTED.equals(friends.state(userId, user.get("id")))) {
                Map<String, Object> friend = Friends.profile(user);
                friend.put("friendship", true);
                shown.add(friend);
            }
        }
        return new Groups.Answer(200, Collections.singletonMap("users", page(shown, query)));
    }

    // ---------- Wall, chat and notification settings

    /**
     * The publications shared with the agenda ("hunts" of their upload), newest first, to its
     * members; only its admins see them when the agenda keeps its wall to them.
     */
    @SuppressWarnings("unchecked")
    private Groups.Answer wall(Map<String, Object> lounge, Map<String, String> query, Object userId) {
        int access = access(lounge, userId);
        if (access < MEMBER || access < ADMIN && number(lounge.get("allow_show")) == 0) {
            return message(403, "Vous ne pouvez pas voir les publications de cet agenda.");
        }
        List<Map<String, Object>> shared = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> publication : collection.apply(Wall.PUBLICATIONS)) {
            if (ids(publication.get("hunts")).contains(String.valueOf(lounge.get("id")))) {
                Map<String, Object> shown = new LinkedHashMap<String, Object>(publication);
                Object owner = publication.get("owner") instanceof Map ? ((Map<String, Object>) publication.get("owner")).get("id") : publication.get("owner");
                shown.put("owner", person(owner));
                List<Object> likers = publication.get("likers") instanceof List ? (List<Object>) publication.get("likers") : new ArrayList<Object>();
                shown.remove("likers");
                shown.put("likes", likers.size());
                shown.put("isUserLike", ids(likers).contains(String.valueOf(userId)));
                shown.put("sharing", Collections.singletonMap("share", 2));
                shared.add(0, shown);
            }
        }
        return new Groups.Answer(200, Collections.singletonMap("publications", page(shared, query)));
    }

    /**
     * A chat message of a member {"content", "guid"} (message online, messages from the offline
     * queue), kept once by its guid, handed on live to the agenda's room.
     */
    private Groups.Answer sendMessage(Map<String, Object> lounge, Map<String, Object> sent, Object userId) {
        int access = access(lounge, userId);
        if (access < MEMBER || access < ADMIN && (number(lounge.get("allow_add_chat")) == 0 || number(lounge.get("allow_show_chat")) == 0)) {
            return message(403, "Vous ne pouvez pas écrire dans la discussion de cet agenda.");
        }
        String content = sent.get("content") == null ? "" : String.valueOf(sent.get("content")).trim();
        if (content.isEmpty()) {
            return message(400, "Message vide.");
        }
        Map<String, Object> known = sent.get("guid") == null ? null : find(MESSAGES, "guid", String.valueOf(sent.get("guid")));
        if (known != null) {
            return new Groups.Answer(200, Collections.singletonMap("message", known));
        }
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("lounge_id", lounge.get("id"));
        message.put("content", content);
        message.put("created", shownDate(new Date()));
        if (sent.get("guid") != null) {
            message.put("guid", sent.get("guid"));
        }
        Map<String, Object> owner = person(userId);
        owner.put("isAdmin", access == ADMIN);
        message.put("owner", owner);
        Map<String, Object> kept = find(MESSAGES, "id", String.valueOf(server.put(MESSAGES, message)));
        chat.send(ChatServer.LOUNGE + lounge.get("loungetag"), "npevent-lounge:message", kept);
        return new Groups.Answer(200, Collections.singletonMap("message", kept));
    }

    /** The messages of the agenda's chat, newest first, limit after offset. */
    private Groups.Answer messages(Map<String, Object> lounge, Map<String, String> query, Object userId) {
        int access = access(lounge, userId);
        if (access < MEMBER || access < ADMIN && number(lounge.get("allow_show_chat")) == 0) {
            return message(403, "Vous ne pouvez pas lire la discussion de cet agenda.");
        }
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> message : collection.apply(MESSAGES)) {
            if (sameId(message.get("lounge_id"), lounge.get("id"))) {
                all.add(0, message);
            }
        }
        return new Groups.Answer(200, Collections.singletonMap("messages", page(all, query)));
    }

    /** The mobile notifications the user wants from the agenda (PUT v1/users/lounge.<kind>/notifications/<wanted>/wanteds/<agenda>/object). */
    private Groups.Answer mobileSetting(Map<String, Object> lounge, String wanted, Object userId) {
        Map<String, Object> me = member(lounge, userId);
        if (me == null || number(me.get("access")) < MEMBER) {
            return message(403, "Vous n'êtes pas membre de cet agenda.");
        }
        me.put("wanted", number(wanted));
        return new Groups.Answer(200, Collections.singletonMap("success", true));
    }

    /** The user's notification settings in the agenda: his mobile choice, and the e-mail choices with his own active. */
    private Groups.Answer settings(Map<String, Object> lounge, Object userId) {
        Map<String, Object> me = member(lounge, userId);
        if (me == null || number(me.get("access")) < MEMBER) {
            return message(403, "Vous n'êtes pas membre de cet agenda.");
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        if (me.get("wanted") != null) {
            answer.put("mobile", Collections.singletonList(Collections.singletonMap("wanted", me.get("wanted"))));
        }
        List<Map<String, Object>> email = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> choice : collection.apply(EMAIL_CHOICES)) {
            Map<String, Object> shown = new LinkedHashMap<String, Object>();
            shown.put("val", choice.get("val"));
            shown.put("label", choice.get("label"));
            shown.put("active", me.get("mailable") != null && sameId(me.get("mailable"), choice.get("val")));
            email.add(shown);
        }
        answer.put("email", email);
        return new Groups.Answer(200, answer);
    }

    /**
     * The agendas the user is a member or an admin of, as rows of the app's cache, for the cache
     * sync: tb_hunt, or tb_agenda (which adds his access and the photo); dates in seconds.
     */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> cacheRows(Object userId, boolean agenda) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> lounge : collection.apply(LOUNGES)) {
            int access = access(lounge, userId);
            if (access >= MEMBER) {
                Map<String, Object> view = view(lounge, userId);
                Map<String, Object> place = lounge.get("meetingAddress") instanceof Map ? (Map<String, Object>) lounge.get("meetingAddress")
                        : Collections.<String, Object>emptyMap();
                Date meeting = parseSent(lounge.get("meetingDate"));
                Date end = parseSent(lounge.get("endDate"));
                Map<String, Object> row = CacheSync.row("c_id", lounge.get("id"), "c_name", lounge.get("name"),
                        "c_description", lounge.get("description"), "c_access", lounge.get("access"), "c_admin", access == ADMIN ? 1 : 0,
                        "c_nb_participant", view.get("nbParticipants"), "c_start_date", meeting == null ? null : meeting.getTime() / 1000,
                        "c_end_date", end == null ? null : end.getTime() / 1000, "c_meeting_address", place.get("address"),
                        "c_meeting_lat", place.get("latitude"), "c_meeting_lon", place.get("longitude"),
                        "c_allow_add", view.get("allow_add"), "c_allow_show", view.get("allow_show"),
                        "c_allow_chat_add", view.get("allow_add_chat"), "c_allow_chat_show", view.get("allow_show_chat"));
                if (agenda) {
                    row.put("c_subscribers", access);
                    row.put("c_photo", view.get("photo"));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    // ---------- Helpers

    /** The agenda as the app reads it, for the asking user (null: no session). */
    private Map<String, Object> view(Map<String, Object> lounge, Object userId) {
        Map<String, Object> view = new LinkedHashMap<String, Object>(lounge);
        view.put("owner", person(lounge.get("owner")));
        view.put("photo", lounge.get("photo") == null ? "" : lounge.get("photo"));
        view.put("meetingDate", shownDate(parseSent(lounge.get("meetingDate"))));
        view.put("endDate", shownDate(parseSent(lounge.get("endDate"))));
        Map<String, Object> limitation = new LinkedHashMap<String, Object>();
        for (String key : new String[]{"allow_add", "allow_show", "allow_add_chat", "allow_show_chat"}) {
            view.put(key, number(lounge.get(key)));
            limitation.put(key, number(lounge.get(key)));
        }
        view.put("limitation", limitation);
        int subscribers = 0, admins = 0, pending = 0, participants = 0;
        for (Map<String, Object> member : members(lounge)) {
            int access = number(member.get("access"));
            subscribers += access >= MEMBER ? 1 : 0;
            admins += access == ADMIN ? 1 : 0;
            pending += access == ASKING ? 1 : 0;
            participants += access >= MEMBER && member.get("participation") != null && number(member.get("participation")) == 1 ? 1 : 0;
        }
        for (Map<String, Object> person : collection.apply(notMembersPath(lounge))) {
            participants += number(person.get("participation")) == 1 ? 1 : 0;
        }
        view.put("nbSubscribers", subscribers);
        view.put("nbAdmins", admins);
        view.put("nbPending", pending);
        view.put("nbParticipants", participants);
        Map<String, Object> member = member(lounge, userId);
        if (member != null) {
            Map<String, Object> connected = new LinkedHashMap<String, Object>();
            connected.put("user", person(userId));
            for (String key : new String[]{"access", "participation", "publicComment"}) {
                if (member.get(key) != null) {
                    connected.put(key, member.get(key));
                }
            }
            view.put("connected", connected);
        } else {
            view.put("connected", false);
        }
        return view;
    }

    private boolean isEnded(Map<String, Object> lounge) {
        Date end = parseSent(lounge.get("endDate"));
        return end != null && end.before(new Date());
    }

    private static Date parseSent(Object date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(SENT_DATE, Locale.FRENCH);
        format.setTimeZone(PARIS);
        try {
            return format.parse(String.valueOf(date));
        } catch (ParseException e) {
            return null;
        }
    }

    private static String shownDate(Date date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(SHOWN_DATE, Locale.FRENCH);
        format.setTimeZone(PARIS);
        return format.format(date);
    }

    /** The access of the user in the agenda: -1 when he is not in it. */
    private int access(Map<String, Object> lounge, Object userId) {
        Map<String, Object> member = member(lounge, userId);
        return member == null ? -1 : number(member.get("access"));
    }

    /** The access of the user in a group, as the groups' paths keep it: -1 when he is not in it. */
    @SuppressWarnings("unchecked")
    private int groupAccess(String groupId, Object userId) {
        for (Map<String, Object> member : collection.apply(Groups.GROUPS + "/" + groupId + "/subscribers")) {
            if (member.get("user") instanceof Map && sameId(((Map<String, Object>) member.get("user")).get("id"), userId)) {
                return number(member.get("access"));
            }
        }
        return -1;
    }

    private List<Map<String, Object>> members(Map<String, Object> lounge) {
        return collection.apply(LOUNGES + "/" + lounge.get("id") + "/subscribers");
    }

    private Map<String, Object> member(Map<String, Object> lounge, Object userId) {
        if (userId == null) {
            return null;
        }
        for (Map<String, Object> member : members(lounge)) {
            if (sameId(userIdOf(member), userId)) {
                return member;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Object userIdOf(Map<String, Object> member) {
        return member.get("user") instanceof Map ? ((Map<String, Object>) member.get("user")).get("id") : null;
    }

    private Map<String, Object> addMember(Map<String, Object> lounge, Object userId, int access) {
        Map<String, Object> member = new LinkedHashMap<String, Object>();
        member.put("user", person(userId));
        member.put("access", access);
        server.put(LOUNGES + "/" + lounge.get("id") + "/subscribers", member);
        return member(lounge, userId);
    }

    private static String notMembersPath(Map<String, Object> lounge) {
        return LOUNGES + "/" + lounge.get("id") + "/notmembers";
    }

    private static String bannedPath(Map<String, Object> lounge) {
        return LOUNGES + "/" + lounge.get("id") + "/banned";
    }

    private boolean isBanned(Map<String, Object> lounge, Object userId) {
        for (Map<String, Object> ban : collection.apply(bannedPath(lounge))) {
            if (sameId(ban.get("user_id"), userId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOwner(Map<String, Object> lounge, Object userId) {
        return userId != null && sameId(lounge.get("owner"), userId);
    }

    private Map<String, Object> lounge(String id) {
        return find(LOUNGES, "id", id);
    }

    private Map<String, Object> find(String path, String key, String value) {
        for (Map<String, Object> record : collection.apply(path)) {
            if (value != null && value.equals(String.valueOf(record.get(key)))) {
                return record;
            }
        }
        return null;
    }

    /** A user as the app shows one (owner, member, author of a message), as Friends shows him. */
    private Map<String, Object> person(Object userId) {
        Map<String, Object> user = userId == null ? null : friends.user(String.valueOf(userId));
        return user != null ? Friends.profile(user) : new LinkedHashMap<String, Object>(Collections.singletonMap("id", userId));
    }

    /** The name holds the filter (as the search sends it), when there is one. */
    private static boolean matches(Map<String, Object> lounge, Map<String, String> query) {
        String filter = query.get("filter");
        return filter == null || String.valueOf(lounge.get("name")).toLowerCase(Locale.FRENCH).contains(filter.toLowerCase(Locale.FRENCH));
    }

    private static <T> List<T> page(List<T> all, Map<String, String> query) {
        int offset = Math.min(number(query.get("offset")), all.size());
        int limit = query.containsKey("limit") ? number(query.get("limit")) : all.size();
        return all.subList(offset, Math.min(offset + limit, all.size()));
    }

    /** The ids in a list of ids or of records, or in a text such as "[3,5]". */
    @SuppressWarnings("unchecked")
    private static List<String> ids(Object values) {
        List<String> ids = new ArrayList<String>();
        if (values instanceof List) {
            for (Object value : (List<Object>) values) {
                ids.add(String.valueOf(value instanceof Map ? ((Map<String, Object>) value).get("id") : value));
            }
        } else if (values != null) {
            Matcher m = Pattern.compile("\\d+").matcher(String.valueOf(values));
            while (m.find()) {
                ids.add(m.group());
            }
        }
        return ids;
    }

    private static boolean sameId(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    private static int number(Object value) {
        if (value == null || String.valueOf(value).isEmpty()) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
    }

    private static Groups.Answer message(int status, String message) {
        return new Groups.Answer(status, Collections.singletonMap("message", message));
    }

    private static Groups.Answer notFound() {
        return message(404, "Agenda introuvable.");
    }

    private static Groups.Answer expired() {
        return message(401, "Votre session a expiré, veuillez vous reconnecter.");
    }
}
