// Stand-in of the app's web server, for runs and tests: the discussions between users. A
// conversation is a record of "v1/conversations" {participants: user ids, reads: {user id: last
// message read}}, its messages records of "v1/conversations/<id>/messages" {content, created,
// owner_id, guid}, made by the messages the app sends (v1/messages, also from the sync adapter's
// queue). Each message goes live to the other participants over the chat socket (ChatServer,
// event "npevent-chat:message"). The conversation lists show them in the shape
// DataParseUtils.parserDiscussion reads; the group and agenda conversations of these lists are
// the records kept under "v2/user/groupconversations" and "v2/user/huntconversations".
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Discussions {

    static final String CONVERSATIONS = "v1/conversations";
    static final String GROUP_CONVERSATIONS = "v2/user/groupconversations";
    static final String HUNT_CONVERSATIONS = "v2/user/huntconversations";
    static final String EVENT_MESSAGE = "npevent-chat:message";

    private static final Pattern MESSAGES = Pattern.compile(CONVERSATIONS + "/([^/]+)/messages");

    private final NaturapassServer server;
    private final Function<String, List<Map<String, Object>>> collection;
    private final Friends friends;
    private final ChatServer chat;

    Discussions(NaturapassServer server, Function<String, List<Map<String, Object>>> collection, Friends friends, ChatServer chat) {
        this.server = server;
        this.collection = collection;
        this.friends = friends;
        this.chat = chat;
    }

    /** The answer to a request of a user with a session, or null when the path is not a discussion's. */
    Friends.Answer answer(String method, String path, Map<String, String> query, Supplier<Map<String, Object>> body, Object userId) {
        Matcher m;
        if (method.equals("POST") && path.equals("v1/messages")) {
            return send(body.get(), userId);
        }
        if (method.equals("GET") && (m = MESSAGES.matcher(path)).matches()) {
            return messages(m.group(1), query, userId);
        }
        if (method.equals("PUT") && path.equals("v1/read/message")) {
            return read(body.get(), userId);
        }
        if (method.equals("GET") && path.equals("v2/user/allconversations")) {
            Map<String, Object> all = new LinkedHashMap<String, Object>();
            all.put("messages", page(conversations(userId), query.get("limit"), query.get("offset")));
            all.put("messagesGroup", page(collection.apply(GROUP_CONVERSATIONS), query.get("limit_group"), query.get("offset_group")));
            all.put("messagesHunt", page(collection.apply(HUNT_CONVERSATIONS), query.get("limit_hunt"), query.get("offset_hunt")));
            return new Friends.Answer(200, all);
        }
        if (method.equals("GET") && path.equals("v2/user/conversations")) {
            return new Friends.Answer(200, Collections.singletonMap("messages", page(conversations(userId), query.get("limit"), query.get("offset"))));
        }
        if (method.equals("GET") && path.equals(GROUP_CONVERSATIONS)) {
            return new Friends.Answer(200, Collections.singletonMap("messagesGroup", page(collection.apply(GROUP_CONVERSATIONS), query.get("limit"), query.get("offset"))));
        }
        if (method.equals("GET") && path.equals(HUNT_CONVERSATIONS)) {
            return new Friends.Answer(200, Collections.singletonMap("messagesHunt", page(collection.apply(HUNT_CONVERSATIONS), query.get("limit"), query.get("offset"))));
        }
        return null;
    }

    /**
     * A message {content, create_time, guid} to a conversation ("conversation": its id) or to
     * participants (their ids), whose conversation is found or begun. A guid sent again (a retry of
     * the sync adapter) gives the message already kept.
     */
    @SuppressWarnings("unchecked")
    private Friends.Answer send(Map<String, Object> sent, Object userId) {
        Map<String, Object> conversation;
        if (sent.get("conversation") != null) {
            conversation = find(sent.get("conversation"));
            if (conversation == null) {
                return Friends.message(404, "Discussion introuvable.");
            }
            if (!isParticipant(conversation, userId)) {
                return Friends.message(403, "Vous ne participez pas à cette discussion.");
            }
        } else if (sent.get("participants") instanceof List && !((List<Object>) sent.get("participants")).isEmpty()) {
            Set<String> ids = new LinkedHashSet<String>();
            ids.add(String.valueOf(userId));
            for (Object id : (List<Object>) sent.get("participants")) {
                if (friends.user(String.valueOf(id)) == null) {
                    return Friends.message(404, "Utilisateur introuvable.");
                }
                ids.add(String.valueOf(id));
            }
            conversation = withParticipants(ids);
        } else {
            return Friends.message(400, "Destinataire manquant.");
        }
        String path = messagesPath(conversation.get("id"));
        for (Map<String, Object> kept : collection.apply(path)) {
            if (sent.get("guid") != null && sent.get("guid").equals(kept.get("guid"))) {
                return new Friends.Answer(200, Collections.singletonMap("message", view(conversation, kept, userId)));
            }
        }
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("content", sent.get("content"));
        message.put("created", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));
        message.put("owner_id", userId);
        message.put("guid", sent.get("guid"));
        Object id = server.put(path, message);
        message = last(path);
        reads(conversation).put(String.valueOf(userId), id);
        for (Object participant : (List<Object>) conversation.get("participants")) {
            Map<String, Object> user = friends.user(String.valueOf(participant));
            if (!Friends.same(participant, userId) && user != null) {
                chat.send(ChatServer.USER + user.get("usertag"), EVENT_MESSAGE, view(conversation, message, participant));
            }
        }
        return new Friends.Answer(200, Collections.singletonMap("message", view(conversation, message, userId)));
    }

    /** A page of the messages, from the newest: {"messages": [...]}, oldest first. */
    private Friends.Answer messages(String id, Map<String, String> query, Object userId) {
        Map<String, Object> conversation = find(id);
        if (conversation == null) {
            return Friends.message(404, "Discussion introuvable.");
        }
        if (!isParticipant(conversation, userId)) {
            return Friends.message(403, "Vous ne participez pas à cette discussion.");
        }
        List<Map<String, Object>> newest = new ArrayList<Map<String, Object>>(collection.apply(messagesPath(conversation.get("id"))));
        Collections.reverse(newest);
        List<Object> shown = new ArrayList<Object>();
        for (Map<String, Object> message : page(newest, query.get("limit"), query.get("offset"))) {
            shown.add(0, view(conversation, message, userId));
        }
        return new Friends.Answer(200, Collections.singletonMap("messages", shown));
    }

    /** {"conversation": {"id"}}: its messages are read; readCount is the conversations that were unread (0 or 1). */
    @SuppressWarnings("unchecked")
    private Friends.Answer read(Map<String, Object> sent, Object userId) {
        Object id = sent.get("conversation") instanceof Map ? ((Map<String, Object>) sent.get("conversation")).get("id") : null;
        Map<String, Object> conversation = find(id);
        if (conversation == null || !isParticipant(conversation, userId)) {
            return Friends.message(404, "Discussion introuvable.");
        }
        int unread = unread(conversation, userId);
        Map<String, Object> message = last(messagesPath(conversation.get("id")));
        reads(conversation).put(String.valueOf(userId), message.get("id"));
        return new Friends.Answer(200, Collections.singletonMap("readCount", unread > 0 ? 1 : 0));
    }

    /** The user's conversations as the lists show them, the last written to first. */
    private List<Map<String, Object>> conversations(Object userId) {
        List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> conversation : collection.apply(CONVERSATIONS)) {
            Map<String, Object> message = last(messagesPath(conversation.get("id")));
            if (isParticipant(conversation, userId) && message != null) {
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("messageId", message.get("id"));
                item.put("content", message.get("content"));
                item.put("created", message.get("created"));
                item.put("unreadCount", unread(conversation, userId));
                item.put("owner", owner(message));
                item.put("conversation", conversationView(conversation, message, userId));
                mine.add(item);
            }
        }
        Collections.sort(mine, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare(((Number) b.get("messageId")).longValue(), ((Number) a.get("messageId")).longValue());
            }
        });
        return mine;
    }

    /** A message as the chat reads it (DataParseUtils.parseLoungeMessage), with its conversation. */
    private Map<String, Object> view(Map<String, Object> conversation, Map<String, Object> message, Object viewer) {
        Map<String, Object> view = new LinkedHashMap<String, Object>();
        view.put("id", message.get("id"));
        view.put("content", message.get("content"));
        view.put("created", message.get("created"));
        view.put("owner", owner(message));
        view.put("conversation", conversationView(conversation, last(messagesPath(conversation.get("id"))), viewer));
        return view;
    }

    /** The conversation's id, its last update and the participants other than the viewer. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> conversationView(Map<String, Object> conversation, Map<String, Object> last, Object viewer) {
        List<Object> others = new ArrayList<Object>();
        for (Object participant : (List<Object>) conversation.get("participants")) {
            Map<String, Object> user = friends.user(String.valueOf(participant));
            if (!Friends.same(participant, viewer) && user != null) {
                others.add(Friends.profile(user));
            }
        }
        Map<String, Object> view = new LinkedHashMap<String, Object>();
        view.put("id", conversation.get("id"));
        view.put("updated", last.get("created"));
        view.put("participants", others);
        return view;
    }

    private Map<String, Object> owner(Map<String, Object> message) {
        Map<String, Object> user = friends.user(String.valueOf(message.get("owner_id")));
        return user == null ? Collections.<String, Object>singletonMap("id", message.get("owner_id")) : Friends.profile(user);
    }

    /** The messages of others after the last one the user read. */
    @SuppressWarnings("unchecked")
    private int unread(Map<String, Object> conversation, Object userId) {
        Object read = reads(conversation).get(String.valueOf(userId));
        long lastRead = read == null ? 0 : Long.parseLong(String.valueOf(read));
        int unread = 0;
        for (Map<String, Object> message : collection.apply(messagesPath(conversation.get("id")))) {
            if (!Friends.same(message.get("owner_id"), userId) && Long.parseLong(String.valueOf(message.get("id"))) > lastRead) {
                unread++;
            }
        }
        return unread;
    }

    /** The conversation of exactly these users, begun if they have none. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> withParticipants(Set<String> ids) {
        for (Map<String, Object> conversation : collection.apply(CONVERSATIONS)) {
            Set<String> participants = new LinkedHashSet<String>();
            for (Object participant : (List<Object>) conversation.get("participants")) {
                participants.add(String.valueOf(participant));
            }
            if (participants.equals(ids)) {
                return conversation;
            }
        }
        List<Object> participants = new ArrayList<Object>();
        for (String id : ids) {
            participants.add(friends.user(id).get("id"));
        }
        Map<String, Object> conversation = new LinkedHashMap<String, Object>();
        conversation.put("participants", participants);
        server.put(CONVERSATIONS, conversation);
        return last(CONVERSATIONS);
    }

    @SuppressWarnings("unchecked")
    private boolean isParticipant(Map<String, Object> conversation, Object userId) {
        for (Object participant : (List<Object>) conversation.get("participants")) {
            if (Friends.same(participant, userId)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> find(Object id) {
        for (Map<String, Object> conversation : collection.apply(CONVERSATIONS)) {
            if (Friends.same(conversation.get("id"), id)) {
                return conversation;
            }
        }
        return null;
    }

    /** Last message read by user id; a conversation loaded without it gets it. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> reads(Map<String, Object> conversation) {
        if (!(conversation.get("reads") instanceof Map)) {
            conversation.put("reads", new LinkedHashMap<String, Object>());
        }
        return (Map<String, Object>) conversation.get("reads");
    }

    private Map<String, Object> last(String path) {
        List<Map<String, Object>> records = collection.apply(path);
        return records.isEmpty() ? null : records.get(records.size() - 1);
    }

    private static String messagesPath(Object conversationId) {
        return CONVERSATIONS + "/" + conversationId + "/messages";
    }

    /** limit records from offset (all when no limit is given). */
    private static List<Map<String, Object>> page(List<Map<String, Object>> records, String limit, String offset) {
        int from = offset == null ? 0 : Math.min(Integer.parseInt(offset), records.size());
        int to = limit == null ? records.size() : Math.min(from + Integer.parseInt(limit), records.size());
        return new ArrayList<Map<String, Object>>(records.subList(from, to));
    }
}
