// Stand-in of the app's web server, for runs and tests: the paths of the groups. A group is kept
// under "groups" as the app created it (or as a run loaded it: name, description, access 0 private,
// 1 semi-private, 2 public, defunt_id, owner (a user id), grouptag, allow_add, allow_show,
// allow_add_chat, allow_show_chat, is_open 0 trial, 1 paid, 2 closed, subscription); who belongs to
// it under "groups/<id>/subscribers" ({user: {id, ...}, access 0 invited, 1 asking, 2 member,
// 3 admin, and his settings mailable and wanted}), where Friends lists them; who is banned from it
// under "groups/<id>/banned" ({user_id}). Each group is shown to the asking user in the shape
// DataParseUtils.parseGroupItem reads, with his own access under "connected". Also the group's wall
// (the publications shared with it), chat, albums and music, notification settings, and the paid
// subscription: the payment page that the server gives answers "refused" until the test that runs
// the stand-in calls pay(ref) (the bank's answer), and only then is the group open.
// NaturapassServer hands each request to answer() first, with or without a session.
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public final class Groups {

    static final String GROUPS = "groups";
    static final String MESSAGES = "groups/messages";
    static final String ALBUMS = "groups/albums";
    static final String MEDIA = "groups/albums/media";
    static final String PAYMENTS = "groups/payments";
    /** The e-mail notification choices the server offers ({val, label}), as a run gives them. */
    static final String EMAIL_CHOICES = "groups/settings/email";
    /** The agendas, as the agendas' paths (Lounges) keep them ({..., groups: [group ids]}). */
    static final String LOUNGES = "lounges";
    /** Paybox's code of an accepted payment, the one the app checks; any other is a refusal. */
    static final String PAID = "00000";
    static final String REFUSED = "00001";

    static final int INVITED = 0, ASKING = 1, MEMBER = 2, ADMIN = 3;
    static final int PAID_OPEN = 1;

    /** A reply: its HTTP status and its JSON body, or a web page. */
    static final class Answer {
        final int status;
        final Object body;
        final String page;

        Answer(int status, Object body) {
            this(status, body, null);
        }

        Answer(int status, Object body, String page) {
            this.status = status;
            this.body = body;
            this.page = page;
        }
    }

    private final NaturapassServer server;
    private final Function<String, List<Map<String, Object>>> collection;
    /** Where the group's chat messages and changes of its limits go live, to its room. */
    private final ChatServer chat;

    Groups(NaturapassServer server, Function<String, List<Map<String, Object>>> collection, ChatServer chat) {
        this.server = server;
        this.collection = collection;
        this.chat = chat;
    }

    /**
     * The bank's answer for the payment ref: accepted. Only the test (or run) driving the stand-in
     * calls it; the payment page then ends on success and the group is open and subscribed.
     */
    public void pay(String ref) {
        synchronized (server) {
            Map<String, Object> payment = find(PAYMENTS, "ref", ref);
            if (payment == null) {
                throw new IllegalArgumentException("Paiement inconnu : " + ref);
            }
            payment.put("paid", true);
            Map<String, Object> group = find(GROUPS, "id", String.valueOf(payment.get("group_id")));
            group.put("is_open", PAID_OPEN);
            group.put("subscription", 1);
        }
    }

    /** Whether a socket has joined the group's chat room ("npevent-group:join" with its tag). */
    public boolean isOnChat(Object groupId) {
        Map<String, Object> group;
        synchronized (server) {
            group = group(String.valueOf(groupId));
        }
        return group != null && chat.isJoined(ChatServer.GROUP + group.get("grouptag"));
    }

    /** The answer to a request, or null when the path is not the groups'. userId is null without a session. */
    Answer answer(String method, String path, Map<String, String> query, Supplier<Map<String, Object>> body, Object userId) {
        if (method.equals("GET") && (path.equals("payment") || path.equals("cancel-subscription"))) {
            return paymentPage(path.equals("payment"), query.get("ref"));
        }
        String p = path.replaceFirst("^v[12]/", "");
        List<String> s = Arrays.asList(p.split("/"));
        if (p.equals("group/invitation")) {
            return userId == null ? expired() : invitations(userId);
        }
        if (s.get(0).equals("albums")) {
            return userId == null ? expired() : albums(method, s, query, body, userId);
        }
        if (s.get(0).equals("users") && s.size() == 7 && s.get(1).startsWith("group.") && s.get(2).equals("notifications") && s.get(6).equals("object")) {
            return userId == null ? expired() : mobileSetting(s.get(3), s.get(5), userId);
        }
        if (!s.get(0).equals(GROUPS)) {
            return null;
        }
        if (s.size() == 1 && method.equals("GET")) {
            return list(query, userId);
        }
        if (userId == null) {
            return expired();
        }
        if (s.size() == 1) {
            return method.equals("POST") ? create(body.get(), userId) : null;
        }
        if (s.size() == 2 && s.get(1).equals("owning")) {
            return method.equals("GET") ? mine(query, userId) : null;
        }
        if (s.size() == 2 && s.get(1).equals("albums")) {
            return method.equals("POST") ? createAlbum(body.get(), userId) : null;
        }
        // groups/<user>/joins|joinnews/<group>: a join (POST), leaving or refusing one (DELETE)
        if (s.size() == 4 && (s.get(2).equals("joins") || s.get(2).equals("joinnews")) && !s.get(3).equals("multiples")) {
            return join(method, s.get(1), group(s.get(3)), userId);
        }
        String action = s.size() > 2 ? s.get(2) : "";
        if (action.equals("subscribers") && s.size() == 4) {
            // groups/<group>/subscribers/friend: Friends lists them, marking the user's friends
            return null;
        }
        Map<String, Object> group = group(s.get(1));
        if (group == null) {
            return message(404, "Groupe introuvable.");
        }
        switch (action) {
            case "":
                return one(method, group, body, userId);
            case "photos":
                return method.equals("POST") ? photo(group, body.get(), userId) : null;
            case "allowaddshow":
            case "allowaddshowchat":
                return method.equals("PUT") ? limits(group, body.get(), userId) : null;
            case "joins":
                return method.equals("POST") ? invite(group, body.get(), userId) : null;
            case "users":
                // groups/<group>/users/<user>/joinnew|join: an invitation accepted, or a request validated
                return s.size() == 5 && method.equals("PUT") ? accept(group, s.get(3), userId) : null;
            case "subscribers":
                return s.size() == 5 && method.equals("PUT") ? subscriber(group, s.get(3), s.get(4), body.get(), userId) : null;
            case "ask":
                return method.equals("GET") ? subscribers(group, ASKING) : null;
            case "publications":
                return method.equals("GET") ? wall(group, query, userId) : null;
            case "messages":
                return method.equals("POST") ? sendMessage(group, body.get(), userId) : null;
            case "albums":
                return method.equals("GET") ? groupAlbums(group) : null;
            case "parameters":
                return method.equals("GET") ? settings(group, userId) : null;
            case "subscription":
                return subscription(method, group, userId);
        }
        return null;
    }

    // ---------- Groups

    /** All the groups, by defunt_id and filter. */
    private Answer list(Map<String, String> query, Object userId) {
        List<Map<String, Object>> seen = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> group : collection.apply(GROUPS)) {
            if (matches(group, query) && (!query.containsKey("defunt_id")
                    || query.get("defunt_id").equals(String.valueOf(group.get("defunt_id"))))) {
                seen.add(view(group, userId));
            }
        }
        return new Answer(200, Collections.singletonMap("groups", page(seen, query)));
    }

    /** The groups the user is a member or an admin of. */
    private Answer mine(Map<String, String> query, Object userId) {
        List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> group : collection.apply(GROUPS)) {
            if (access(group, userId) >= MEMBER && matches(group, query)) {
                mine.add(view(group, userId));
            }
        }
        return new Answer(200, Collections.singletonMap("groups", page(mine, query)));
    }

    /** The groups the user is a member or an admin of, as rows of the app's cache (tb_group), for the cache sync. */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> cacheRows(Object userId) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> group : collection.apply(GROUPS)) {
            int access = access(group, userId);
            if (access >= MEMBER) {
                Map<String, Object> view = view(group, userId);
                Map<String, Object> owner = (Map<String, Object>) view.get("owner");
                rows.add(CacheSync.row("c_id", group.get("id"), "c_name", group.get("name"), "c_description", group.get("description"),
                        "c_access", group.get("access"), "c_admin", access == ADMIN ? 1 : 0, "c_nb_member", view.get("nbSubscribers"),
                        "c_allow_add", group.get("allow_add"), "c_allow_show", group.get("allow_show"),
                        "c_allow_chat_add", group.get("allow_add_chat"), "c_allow_chat_show", group.get("allow_show_chat"),
                        "c_defunt_id", group.get("defunt_id"), "c_photo", group.get("photo"), "c_subcriber_access", access,
                        "c_owner_name", owner.get("fullname"), "c_owner_photo", owner.get("profilepicture"), "c_owner_id", owner.get("id"),
                        "c_open", group.containsKey("is_open") ? group.get("is_open") : 0,
                        "c_subscription", group.containsKey("subscription") ? group.get("subscription") : -1));
            }
        }
        return rows;
    }

    /** A new group {"group": {...}} of the user, who is its owner and admin. */
    @SuppressWarnings("unchecked")
    private Answer create(Map<String, Object> sent, Object userId) {
        if (!(sent.get("group") instanceof Map)) {
            return message(400, "Groupe manquant.");
        }
        Map<String, Object> record = new LinkedHashMap<String, Object>((Map<String, Object>) sent.get("group"));
        record.remove("id");
        if (String.valueOf(record.get("name")).trim().isEmpty()) {
            return message(400, "Le nom du groupe est obligatoire.");
        }
        record.put("owner", userId);
        Object id = server.put(GROUPS, record);
        Map<String, Object> group = group(String.valueOf(id));
        group.put("grouptag", String.valueOf(record.get("name")).toLowerCase().replaceAll("[^a-z0-9]+", "-") + "-" + id);
        addMember(group, userId, ADMIN);
        return new Answer(200, Collections.singletonMap("group", view(group, userId)));
    }

    /** GET one group (with its agendas); PUT its name, description and access; DELETE it. */
    @SuppressWarnings("unchecked")
    private Answer one(String method, Map<String, Object> group, Supplier<Map<String, Object>> body, Object userId) {
        if (method.equals("GET")) {
            Map<String, Object> view = view(group, userId);
            List<Object> hunts = new ArrayList<Object>();
            for (Map<String, Object> lounge : collection.apply(LOUNGES)) {
                if (lounge.get("groups") instanceof List && ids((List<Object>) lounge.get("groups")).contains(String.valueOf(group.get("id")))) {
                    // Each agenda as the agendas' paths show it to the user, when he may see it
                    Answer shown = server.lounges().answer("GET", LOUNGES + "/" + lounge.get("id"), Collections.<String, String>emptyMap(),
                            Collections::emptyMap, userId);
                    if (shown != null && shown.status == 200) {
                        hunts.add(((Map<String, Object>) shown.body).get("lounge"));
                    }
                }
            }
            view.put("hunts", hunts);
            return new Answer(200, Collections.singletonMap("group", view));
        }
        if (access(group, userId) != ADMIN) {
            return message(403, "Seuls les administrateurs du groupe peuvent le modifier.");
        }
        if (method.equals("PUT")) {
            Object sent = body.get().get("group");
            if (!(sent instanceof Map)) {
                return message(400, "Groupe manquant.");
            }
            for (String key : new String[]{"name", "description", "access"}) {
                if (((Map<String, Object>) sent).containsKey(key)) {
                    group.put(key, ((Map<String, Object>) sent).get(key));
                }
            }
            return new Answer(200, Collections.singletonMap("group", view(group, userId)));
        }
        if (method.equals("DELETE")) {
            if (!isOwner(group, userId)) {
                return message(403, "Seul le propriétaire peut supprimer le groupe.");
            }
            collection.apply(GROUPS).remove(group);
            members(group).clear();
            return new Answer(200, Collections.singletonMap("success", true));
        }
        return null;
    }

    /** The photo of the group, from the upload form group[photo]. */
    @SuppressWarnings("unchecked")
    private Answer photo(Map<String, Object> group, Map<String, Object> sent, Object userId) {
        if (access(group, userId) != ADMIN) {
            return message(403, "Seuls les administrateurs du groupe peuvent le modifier.");
        }
        Object form = sent.get("group");
        if (!(form instanceof Map) || ((Map<String, Object>) form).get("photo") == null) {
            return message(400, "Photo manquante.");
        }
        group.put("photo", ((Map<String, Object>) form).get("photo"));
        return new Answer(200, Collections.singletonMap("group", view(group, userId)));
    }

    /** Who may publish and see the wall, and write and read the chat. */
    private Answer limits(Map<String, Object> group, Map<String, Object> sent, Object userId) {
        if (access(group, userId) != ADMIN) {
            return message(403, "Seuls les administrateurs du groupe peuvent le modifier.");
        }
        Map<String, Object> change = new LinkedHashMap<String, Object>();
        change.put("id", group.get("id"));
        for (String key : new String[]{"allow_add", "allow_show", "allow_add_chat", "allow_show_chat"}) {
            if (sent.containsKey(key)) {
                group.put(key, number(sent.get(key)));
            }
            change.put(key, number(group.get(key)));
        }
        chat.send(ChatServer.GROUP + group.get("grouptag"), "npevent-group:change-allow", change);
        return new Answer(200, Collections.singletonMap("group", view(group, userId)));
    }

    // ---------- Members

    /**
     * POST: the user asks to join; he is in at once in a public group or when invited, and
     * otherwise waits for an admin to validate his request. DELETE: the member leaves (his own id)
     * or an admin takes out a member or refuses an invitation or a request.
     */
    private Answer join(String method, String memberId, Map<String, Object> group, Object userId) {
        if (group == null) {
            return message(404, "Groupe introuvable.");
        }
        Map<String, Object> member = member(group, memberId);
        boolean self = sameId(memberId, userId);
        if (method.equals("POST")) {
            if (!self) {
                return message(403, "Vous ne pouvez faire rejoindre le groupe qu'à vous-même.");
            }
            if (isBanned(group, userId)) {
                return message(403, "Vous avez été banni de ce groupe.");
            }
            int granted = member != null && number(member.get("access")) == INVITED || number(group.get("access")) == 2 ? MEMBER : ASKING;
            if (member == null) {
                member = addMember(group, userId, granted);
            } else if (number(member.get("access")) < granted) {
                member.put("access", granted);
            }
            return new Answer(200, Collections.singletonMap("access", member.get("access")));
        }
        if (!method.equals("DELETE")) {
            return null;
        }
        if (member == null) {
            return message(404, "Cette personne n'est pas dans le groupe.");
        }
        if (!self && access(group, userId) != ADMIN) {
            return message(403, "Seuls les administrateurs du groupe peuvent le faire.");
        }
        if (isOwner(group, memberId)) {
            return message(403, "Le propriétaire ne peut pas quitter son groupe.");
        }
        members(group).remove(member);
        return new Answer(200, Collections.singletonMap("success", true));
    }

    /** The invited user accepts (his own id), or an admin validates a request. */
    private Answer accept(Map<String, Object> group, String memberId, Object userId) {
        Map<String, Object> member = member(group, memberId);
        if (member == null) {
            return message(404, "Aucune invitation ni demande pour ce groupe.");
        }
        int access = number(member.get("access"));
        boolean self = sameId(memberId, userId);
        if (self ? access != INVITED : access != ASKING || access(group, userId) != ADMIN) {
            return message(403, "Cette adhésion ne peut pas être validée.");
        }
        member.put("access", MEMBER);
        return new Answer(200, Collections.singletonMap("access", MEMBER));
    }

    /** An admin invites users {"group": {"subscribers": [ids]}}; who is already in is left as he is. */
    @SuppressWarnings("unchecked")
    private Answer invite(Map<String, Object> group, Map<String, Object> sent, Object userId) {
        if (access(group, userId) < MEMBER) {
            return message(403, "Seuls les membres du groupe peuvent inviter.");
        }
        Object inner = sent.get("group");
        Object ids = inner instanceof Map ? ((Map<String, Object>) inner).get("subscribers") : null;
        if (!(ids instanceof List) || ((List<Object>) ids).isEmpty()) {
            return message(400, "Aucune personne à inviter.");
        }
        List<Object> invited = new ArrayList<Object>();
        for (String id : ids((List<Object>) ids)) {
            if (person(id).get("firstname") != null && member(group, id) == null && !isBanned(group, id)) {
                addMember(group, id, INVITED);
                invited.add(id);
            }
        }
        return new Answer(200, Collections.singletonMap("subscribers", invited));
    }

    /** The people of the group who are of one access (requests: ASKING). */
    private Answer subscribers(Map<String, Object> group, int only) {
        List<Map<String, Object>> people = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> member : members(group)) {
            if (number(member.get("access")) == only) {
                Map<String, Object> shown = new LinkedHashMap<String, Object>();
                shown.put("user", person(userIdOf(member)));
                shown.put("access", member.get("access"));
                people.add(shown);
            }
        }
        return new Answer(200, Collections.singletonMap("subscribers", people));
    }

    /**
     * An admin makes a member admin {"admin": 1} or not (0), bans him, or the owner hands the group
     * over (owner). mailable: the user's own choice of e-mails (the id is the choice's val).
     */
    private Answer subscriber(Map<String, Object> group, String id, String action, Map<String, Object> sent, Object userId) {
        if (action.equals("mailable")) {
            Map<String, Object> me = member(group, userId);
            if (me == null || number(me.get("access")) < MEMBER) {
                return message(403, "Vous n'êtes pas membre de ce groupe.");
            }
            me.put("mailable", number(id));
            return new Answer(200, Collections.singletonMap("success", true));
        }
        if (access(group, userId) != ADMIN) {
            return message(403, "Seuls les administrateurs du groupe peuvent le faire.");
        }
        Map<String, Object> member = member(group, id);
        if (member == null || number(member.get("access")) < MEMBER) {
            return message(404, "Cette personne n'est pas membre du groupe.");
        }
        if (isOwner(group, id)) {
            return message(403, "Le propriétaire reste administrateur de son groupe.");
        }
        switch (action) {
            case "admin":
                member.put("access", number(sent.get("admin")) == 1 ? ADMIN : MEMBER);
                break;
            case "ban":
                members(group).remove(member);
                server.put(bannedPath(group), Collections.<String, Object>singletonMap("user_id", userIdOf(member)));
                break;
            case "owner":
                if (!isOwner(group, userId)) {
                    return message(403, "Seul le propriétaire peut céder le groupe.");
                }
                group.put("owner", number(id));
                member.put("access", ADMIN);
                break;
            default:
                return null;
        }
        return new Answer(200, Collections.singletonMap("success", true));
    }

    /** The invitations waiting for the user (access) and the requests waiting for him as admin (validations). */
    private Answer invitations(Object userId) {
        List<Map<String, Object>> invited = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> validations = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> group : collection.apply(GROUPS)) {
            int access = access(group, userId);
            if (access == INVITED) {
                invited.add(view(group, userId));
            } else if (access == ADMIN) {
                for (Map<String, Object> member : members(group)) {
                    if (number(member.get("access")) == ASKING) {
                        Map<String, Object> validation = new LinkedHashMap<String, Object>();
                        validation.put("user", person(userIdOf(member)));
                        validation.put("group", view(group, userId));
                        validations.add(validation);
                    }
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("validations", validations);
        answer.put("access", invited);
        return new Answer(200, answer);
    }

    // ---------- Wall, chat and notification settings

    /**
     * The publications shared with the group (their "groups": the ids as the upload form sends
     * them, "3" or "3,5", or a list), newest first, to its members; to its admins only when the
     * group shows them to admins only.
     */
    @SuppressWarnings("unchecked")
    private Answer wall(Map<String, Object> group, Map<String, String> query, Object userId) {
        int access = access(group, userId);
        if (access < MEMBER || access < ADMIN && number(group.get("allow_show")) == 0) {
            return message(403, "Vous ne pouvez pas voir les publications de ce groupe.");
        }
        List<Map<String, Object>> shared = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> publication : collection.apply(Wall.PUBLICATIONS)) {
            Object groups = publication.get("groups");
            List<String> ids = groups instanceof List ? ids((List<Object>) groups)
                    : Arrays.asList(String.valueOf(groups).replaceAll("[\\[\\]\" ]", "").split(","));
            if (ids.contains(String.valueOf(group.get("id")))) {
                Map<String, Object> shown = new LinkedHashMap<String, Object>(publication);
                Object owner = publication.get("owner");
                shown.put("owner", person(owner instanceof Map ? ((Map<String, Object>) owner).get("id") : owner));
                Object likers = shown.remove("likers");
                shown.put("likes", likers instanceof List ? ((List<Object>) likers).size() : 0);
                shared.add(0, shown);
            }
        }
        return new Answer(200, Collections.singletonMap("publications", page(shared, query)));
    }

    /** A chat message of a member {"content", "create_time", "guid"}, kept once by its guid, handed on live. */
    private Answer sendMessage(Map<String, Object> group, Map<String, Object> sent, Object userId) {
        int access = access(group, userId);
        if (access < MEMBER || access < ADMIN && (number(group.get("allow_add_chat")) == 0 || number(group.get("allow_show_chat")) == 0)) {
            return message(403, "Vous ne pouvez pas écrire dans la discussion de ce groupe.");
        }
        String content = sent.get("content") == null ? "" : String.valueOf(sent.get("content")).trim();
        if (content.isEmpty()) {
            return message(400, "Message vide.");
        }
        if (sent.get("guid") != null && find(MESSAGES, "guid", String.valueOf(sent.get("guid"))) != null) {
            return new Answer(200, Collections.singletonMap("message", find(MESSAGES, "guid", String.valueOf(sent.get("guid")))));
        }
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("group_id", group.get("id"));
        message.put("content", content);
        message.put("created", sent.get("create_time"));
        if (sent.get("guid") != null) {
            message.put("guid", sent.get("guid"));
        }
        message.put("owner", person(userId));
        server.put(MESSAGES, message);
        Map<String, Object> kept = collection.apply(MESSAGES).get(collection.apply(MESSAGES).size() - 1);
        chat.send(ChatServer.GROUP + group.get("grouptag"), "npevent-group:message", kept);
        return new Answer(200, Collections.singletonMap("message", kept));
    }

    /** The messages of the group's chat, the newest limit after offset, oldest first. */
    private Answer messages(Map<String, Object> group, Map<String, String> query, Object userId) {
        int access = access(group, userId);
        if (access < MEMBER || access < ADMIN && number(group.get("allow_show_chat")) == 0) {
            return message(403, "Vous ne pouvez pas lire la discussion de ce groupe.");
        }
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> message : collection.apply(MESSAGES)) {
            if (sameId(message.get("group_id"), group.get("id"))) {
                all.add(0, message);
            }
        }
        List<Map<String, Object>> shown = new ArrayList<Map<String, Object>>(page(all, query));
        Collections.reverse(shown);
        return new Answer(200, Collections.singletonMap("messages", shown));
    }

    /** The mobile notifications the user wants from the group (PUT v1/users/<id>/notifications/<wanted>/wanteds/<group>/object). */
    private Answer mobileSetting(String wanted, String groupId, Object userId) {
        Map<String, Object> group = group(groupId);
        Map<String, Object> me = group == null ? null : member(group, userId);
        if (me == null || number(me.get("access")) < MEMBER) {
            return message(404, "Groupe introuvable.");
        }
        me.put("wanted", number(wanted));
        return new Answer(200, Collections.singletonMap("success", true));
    }

    /** The user's notification settings in the group: his mobile choice, and the e-mail choices with his own active. */
    private Answer settings(Map<String, Object> group, Object userId) {
        Map<String, Object> me = member(group, userId);
        if (me == null || number(me.get("access")) < MEMBER) {
            return message(403, "Vous n'êtes pas membre de ce groupe.");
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
        return new Answer(200, answer);
    }

    // ---------- Albums and music

    /** The albums of the group (photos 205, videos 211, music 215). */
    private Answer groupAlbums(Map<String, Object> group) {
        List<Map<String, Object>> albums = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> album : collection.apply(ALBUMS)) {
            if (sameId(album.get("group"), group.get("id"))) {
                albums.add(album);
            }
        }
        return new Answer(200, Collections.singletonMap("albums", albums));
    }

    /** A new album {"name", "group", "type"} of a member of the group. */
    private Answer createAlbum(Map<String, Object> sent, Object userId) {
        Map<String, Object> group = group(String.valueOf(sent.get("group")));
        if (group == null || access(group, userId) < MEMBER) {
            return message(403, "Vous n'êtes pas membre de ce groupe.");
        }
        if (sent.get("name") == null || String.valueOf(sent.get("name")).trim().isEmpty()) {
            return message(400, "Le nom de l'album est obligatoire.");
        }
        Map<String, Object> album = new LinkedHashMap<String, Object>();
        album.put("name", sent.get("name"));
        album.put("group", number(sent.get("group")));
        album.put("type", number(sent.get("type")));
        album.put("owner", Collections.singletonMap("id", userId));
        Object id = server.put(ALBUMS, album);
        return new Answer(200, Collections.singletonMap("album", find(ALBUMS, "id", String.valueOf(id))));
    }

    /**
     * v2/albums/<id>: GET its media (limit after offset); photos|videos POST the uploaded files
     * (album[photo|video][file][]); musics POST {"name", "singer"} (answered as "media"); media DELETE one medium by its
     * id. v2/albums/<group>/messages/offset and message: the group's chat; DELETE message: one of
     * the user's messages by its id.
     */
    @SuppressWarnings("unchecked")
    private Answer albums(String method, List<String> s, Map<String, String> query, Supplier<Map<String, Object>> body, Object userId) {
        if (s.size() < 2) {
            return null;
        }
        String action = s.size() > 2 ? s.get(2) : "";
        if (action.equals("messages") || action.equals("message") && method.equals("POST")) {
            Map<String, Object> group = group(s.get(1));
            if (group == null) {
                return message(404, "Groupe introuvable.");
            }
            return action.equals("messages") ? (method.equals("GET") ? messages(group, query, userId) : null)
                    : sendMessage(group, body.get(), userId);
        }
        if (action.equals("message")) {
            Map<String, Object> message = find(MESSAGES, "id", s.get(1));
            if (message == null || !method.equals("DELETE")) {
                return message == null ? message(404, "Message introuvable.") : null;
            }
            if (!sameId(((Map<String, Object>) message.get("owner")).get("id"), userId)) {
                return message(403, "Ce message n'est pas le vôtre.");
            }
            collection.apply(MESSAGES).remove(message);
            return new Answer(200, Collections.singletonMap("success", true));
        }
        if (action.equals("media")) {
            Map<String, Object> medium = find(MEDIA, "id", s.get(1));
            if (medium == null || !method.equals("DELETE")) {
                return medium == null ? message(404, "Média introuvable.") : null;
            }
            Map<String, Object> album = find(ALBUMS, "id", String.valueOf(medium.get("album")));
            Map<String, Object> group = album == null ? null : group(String.valueOf(album.get("group")));
            if (!sameId(((Map<String, Object>) medium.get("owner")).get("id"), userId) && (group == null || access(group, userId) != ADMIN)) {
                return message(403, "Seuls son auteur et les administrateurs peuvent supprimer ce média.");
            }
            collection.apply(MEDIA).remove(medium);
            return new Answer(200, Collections.singletonMap("success", true));
        }
        Map<String, Object> album = find(ALBUMS, "id", s.get(1));
        Map<String, Object> group = album == null ? null : group(String.valueOf(album.get("group")));
        if (group == null) {
            return message(404, "Album introuvable.");
        }
        if (access(group, userId) < MEMBER) {
            return message(403, "Vous n'êtes pas membre de ce groupe.");
        }
        if (action.isEmpty() && method.equals("GET")) {
            List<Map<String, Object>> media = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> medium : collection.apply(MEDIA)) {
                if (sameId(medium.get("album"), album.get("id"))) {
                    media.add(medium);
                }
            }
            return new Answer(200, Collections.singletonMap("list", page(media, query)));
        }
        if (!method.equals("POST")) {
            return null;
        }
        List<Map<String, Object>> added = new ArrayList<Map<String, Object>>();
        if (action.equals("photos") || action.equals("videos")) {
            Object form = body.get().get("album");
            Object kind = form instanceof Map ? ((Map<String, Object>) form).get(action.equals("photos") ? "photo" : "video") : null;
            Object files = kind instanceof Map ? ((Map<String, Object>) kind).get("file") : null;
            if (!(files instanceof Map) || ((Map<String, Object>) files).isEmpty()) {
                return message(400, "Aucun fichier envoyé.");
            }
            for (Object file : ((Map<String, Object>) files).values()) {
                Map<String, Object> medium = new LinkedHashMap<String, Object>();
                medium.put("album", album.get("id"));
                medium.put("url", file);
                medium.put("thumb", file);
                medium.put("owner", owner(userId));
                added.add(find(MEDIA, "id", String.valueOf(server.put(MEDIA, medium))));
            }
        } else if (action.equals("musics")) {
            Map<String, Object> sent = body.get();
            if (sent.get("name") == null || String.valueOf(sent.get("name")).trim().isEmpty()) {
                return message(400, "Le titre est obligatoire.");
            }
            Map<String, Object> medium = new LinkedHashMap<String, Object>();
            medium.put("album", album.get("id"));
            medium.put("name", sent.get("name"));
            medium.put("singer", sent.get("singer"));
            medium.put("owner", owner(userId));
            return new Answer(200, Collections.singletonMap("media", find(MEDIA, "id", String.valueOf(server.put(MEDIA, medium)))));
        } else {
            return null;
        }
        return new Answer(200, Collections.singletonMap("list", added));
    }

    // ---------- Subscription

    /**
     * POST: a payment of the group's subscription by one of its members, {"url": the payment page,
     * "ref"}. DELETE: its owner ends the running subscription, {"ref": its payment}.
     */
    private Answer subscription(String method, Map<String, Object> group, Object userId) {
        if (method.equals("POST")) {
            if (access(group, userId) < MEMBER) {
                return message(403, "Vous n'êtes pas membre de ce groupe.");
            }
            Map<String, Object> payment = new LinkedHashMap<String, Object>();
            payment.put("group_id", group.get("id"));
            payment.put("paid", false);
            Object id = server.put(PAYMENTS, payment);
            Map<String, Object> kept = find(PAYMENTS, "id", String.valueOf(id));
            kept.put("ref", "NP-" + group.get("id") + "-" + id);
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("url", "http://127.0.0.1:" + server.getPort() + "/payment?ref=" + kept.get("ref"));
            answer.put("ref", kept.get("ref"));
            return new Answer(200, answer);
        }
        if (method.equals("DELETE")) {
            if (!isOwner(group, userId)) {
                return message(403, "Seul le propriétaire peut résilier l'abonnement du groupe.");
            }
            Map<String, Object> running = null;
            for (Map<String, Object> payment : collection.apply(PAYMENTS)) {
                if (sameId(payment.get("group_id"), group.get("id")) && Boolean.TRUE.equals(payment.get("paid"))) {
                    running = payment;
                }
            }
            if (running == null || number(group.get("subscription")) != 1) {
                return message(404, "Ce groupe n'a pas d'abonnement en cours.");
            }
            group.put("subscription", 0);
            return new Answer(200, Collections.singletonMap("ref", running.get("ref")));
        }
        return null;
    }

    /**
     * The payment page the app opens: its link leads to the result page, payment-success, whose
     * error is 00000 once the bank accepted the payment (pay) and a refusal otherwise. The
     * cancellation page leads to success when the subscription was ended.
     */
    private Answer paymentPage(boolean payment, String ref) {
        Map<String, Object> record = ref == null ? null : find(PAYMENTS, "ref", ref);
        if (record == null) {
            return new Answer(404, null, "<html><body>Paiement inconnu.</body></html>");
        }
        Map<String, Object> group = group(String.valueOf(record.get("group_id")));
        boolean done = payment ? Boolean.TRUE.equals(record.get("paid"))
                : group != null && number(group.get("subscription")) == 0;
        String next = "http://127.0.0.1:" + server.getPort() + "/payment-success?ref=" + ref + "&error=" + (done ? PAID : REFUSED);
        return new Answer(200, null, "<html><body><a id=\"next\" href=\"" + next + "\">"
                + (payment ? "Payer" : "Résilier") + "</a></body></html>");
    }

    // ---------- Helpers

    /** The group as the app reads it, for the asking user (null: no session). */
    private Map<String, Object> view(Map<String, Object> group, Object userId) {
        Map<String, Object> view = new LinkedHashMap<String, Object>(group);
        if (!(group.get("owner") instanceof Map)) {
            view.put("owner", person(group.get("owner")));
        }
        int subscribers = 0, admins = 0, pending = 0;
        for (Map<String, Object> member : members(group)) {
            int access = number(member.get("access"));
            subscribers += access >= MEMBER ? 1 : 0;
            admins += access == ADMIN ? 1 : 0;
            pending += access == ASKING ? 1 : 0;
        }
        view.put("nbSubscribers", subscribers);
        view.put("nbAdmins", admins);
        view.put("nbPending", pending);
        Map<String, Object> member = member(group, userId);
        if (member != null) {
            Map<String, Object> connected = new LinkedHashMap<String, Object>();
            connected.put("user", person(userId));
            connected.put("access", member.get("access"));
            view.put("connected", connected);
        }
        return view;
    }

    /** The access of the user in the group: -1 when he is not in it. */
    private int access(Map<String, Object> group, Object userId) {
        Map<String, Object> member = member(group, userId);
        return member == null ? -1 : number(member.get("access"));
    }

    private List<Map<String, Object>> members(Map<String, Object> group) {
        return collection.apply(GROUPS + "/" + group.get("id") + "/subscribers");
    }

    private Map<String, Object> member(Map<String, Object> group, Object userId) {
        if (userId == null) {
            return null;
        }
        for (Map<String, Object> member : members(group)) {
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

    private Map<String, Object> addMember(Map<String, Object> group, Object userId, int access) {
        Map<String, Object> member = new LinkedHashMap<String, Object>();
        member.put("user", person(userId));
        member.put("access", access);
        server.put(GROUPS + "/" + group.get("id") + "/subscribers", member);
        return member(group, userId);
    }

    private String bannedPath(Map<String, Object> group) {
        return GROUPS + "/" + group.get("id") + "/banned";
    }

    private boolean isBanned(Map<String, Object> group, Object userId) {
        for (Map<String, Object> ban : collection.apply(bannedPath(group))) {
            if (sameId(ban.get("user_id"), userId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOwner(Map<String, Object> group, Object userId) {
        return userId != null && sameId(group.get("owner"), userId);
    }

    private Map<String, Object> group(String id) {
        return find(GROUPS, "id", id);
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
        for (Map<String, Object> user : server.users()) {
            if (sameId(user.get("id"), userId)) {
                return Friends.profile(user);
            }
        }
        return new LinkedHashMap<String, Object>(Collections.singletonMap("id", userId));
    }

    /** The owner of a medium as parseDataAlbumItem reads it: an id with a photo. */
    private Map<String, Object> owner(Object userId) {
        Map<String, Object> owner = new LinkedHashMap<String, Object>();
        owner.put("id", userId);
        Object photo = person(userId).get("profilepicture");
        owner.put("photo", photo == null ? "" : photo);
        return owner;
    }

    /** The name holds the filter (as the search sends it), when there is one. */
    private static boolean matches(Map<String, Object> group, Map<String, String> query) {
        String filter = query.get("filter");
        return filter == null || String.valueOf(group.get("name")).toLowerCase().contains(filter.toLowerCase());
    }

    private static <T> List<T> page(List<T> all, Map<String, String> query) {
        int offset = Math.min(number(query.get("offset")), all.size());
        int limit = query.containsKey("limit") ? number(query.get("limit")) : all.size();
        return all.subList(offset, Math.min(offset + limit, all.size()));
    }

    private static List<String> ids(List<Object> values) {
        List<String> ids = new ArrayList<String>();
        for (Object value : values) {
            ids.add(String.valueOf(value instanceof Map ? ((Map<?, ?>) value).get("id") : value));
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

    private static Answer message(int status, String message) {
        return new Answer(status, Collections.singletonMap("message", message));
    }

    private static Answer expired() {
        return message(401, "Votre session a expiré, veuillez vous reconnecter.");
    }
}
