// Stand-in of the app's web server, for runs and tests. It keeps in memory what the app sends
// (accounts made by sign-up, sessions, devices, records posted on any other path) and answers
// from it. Paths are relative to BaseWebService's base URL, which points at this server.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NaturapassServer {

    // The paths as the app's res/values strings spell them (login_url = "users/login?",
    // getUserFacebookLoginAction_url = "users/facebook/login?", users_url = "users",
    // postFacebookUserAction_url = "facebook", android = "android", devices = "devices") and the
    // literal paths of the code.
    public static final String LOGIN = "users/login";
    public static final String FACEBOOK_LOGIN = "users/facebook/login";
    public static final String USERS = "users";
    public static final String FACEBOOK = "facebook";
    public static final String FACEBOOK_EMAIL = "facebook/email";
    public static final String USER_IDENTIFIER = "user/identifier";
    public static final String ANDROID = "android";
    public static final String DEVICES = "devices";
    public static final String INTERSTICE = "users/interstice";
    public static final String PASSWORD_RESET = "users/password/reset";
    public static final String UPLOADS = "uploads";

    public static final String SESSION_COOKIE = "PHPSESSID";

    private final HttpServer http;
    private final ExecutorService executor;
    /** The app's R.string.password_key; null when not given. */
    private final String passwordKey;
    private final SecureRandom random = new SecureRandom();

    private long nextId = 1;
    private final List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
    /** Session id to user id. */
    private final Map<String, Object> sessions = new HashMap<String, Object>();
    /** Records by collection path, e.g. "v2/users/defunts". */
    private final Map<String, List<Map<String, Object>>> collections = new HashMap<String, List<Map<String, Object>>>();
    /** Key of the list a GET answers, by collection path, when it is not the last path segment. */
    private final Map<String, String> listKeys = new HashMap<String, String>();
    /** Uploaded files by path ("uploads/<id>/<file name>"). */
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private volatile boolean maintenance;
    /** The wall's paths (publications, likes, comments, blocked users). */
    private final Wall wall = new Wall(this, this::collection);
    /** The deceased profiles' paths (profiles, graves, searches, death notices, invitations). */
    private final Defunts defunts = new Defunts(this, this::collection);
    /** The settings' paths (profile, password, notification preferences, cities, papers). */
    private final Settings settings = new Settings(this, this::collection);

    /** The friends' paths (friends, search, requests, members of a group or an agenda). */
    private final Friends friends = new Friends(this, this::collection);
    /** The chat socket server beside this one (port 0: a free one; otherwise the next port). */
    private final ChatServer chat;
    /** The discussions' paths (conversations, messages, read marks), live over the chat socket. */
    private final Discussions discussions;
    /** The groups' paths (lists, members, wall, chat, albums, settings, subscription and its payment page). */
    private final Groups groups;
    /** The agendas' paths (lists, members and participation, invitations, wall, chat, settings). */
    private final Lounges lounges;

    private NaturapassServer(int port, String passwordKey) throws IOException {
        this.passwordKey = passwordKey;
        chat = new ChatServer(port == 0 ? 0 : port + 1);
        discussions = new Discussions(this, this::collection, friends, chat);
        groups = new Groups(this, this::collection, chat);
        lounges = new Lounges(this, this::collection, friends, chat);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on the port (0: a free one), with password_key from the system property naturapass.password_key. */
    public static NaturapassServer start(int port) throws IOException {
        return start(port, System.getProperty("naturapass.password_key"));
    }

    /**
     * passwordKey is the app's R.string.password_key. It is needed only to check accounts loaded
     * with a plain password; sign-up already sends SHA1(password_key + password).
     */
    public static NaturapassServer start(int port, String passwordKey) throws IOException {
        return new NaturapassServer(port, passwordKey);
    }

    /** Arguments: [port (8080)] [JSON file of records to load]. */
    public static void main(String[] args) throws IOException {
        NaturapassServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) {
            server.load(new File(args[1]));
        }
        System.out.println("Naturapass server stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The groups' paths, for what only the test may do there (a payment accepted by the bank). */
    public Groups groups() {
        return groups;
    }

    /** The agendas' paths, for what only the test may look at (their chat room). */
    public Lounges lounges() {
        return lounges;
    }

    /** The wall's and the deceased profiles' paths, whose records the cache sync answers too. */
    Wall wall() {
        return wall;
    }

    Defunts defunts() {
        return defunts;
    }

    /** The port of the chat socket server (BaseWebService.getBaseChatUrl()). */
    public int getChatPort() {
        return chat.getPort();
    }

    /** Whether a socket of the chat announced this user ("npevent-user:connected"). */
    public boolean isOnChat(String usertag) {
        return chat.isJoined(ChatServer.USER + usertag);
    }

    public void stop() {
        chat.stop();
        http.stop(0);
        executor.shutdownNow();
    }

    /** While on, every request is answered 503 (maintenance). */
    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    /** Makes a GET on path answer {"<key>": [...]} instead of using the last path segment. */
    public synchronized void setListKey(String path, String key) {
        listKeys.put(path, key);
    }

    public void load(File file) throws IOException {
        load(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Loads {"users": [accounts], "<collection path>": [records], ...}. An account's "password"
     * is what the app sends (SHA-1 hex of password_key + password) or, when the server was given
     * password_key, the plain password.
     */
    @SuppressWarnings("unchecked")
    public synchronized void load(String json) {
        Map<String, Object> all = (Map<String, Object>) Json.parse(json);
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            for (Object item : (List<Object>) entry.getValue()) {
                if (entry.getKey().equals(USERS)) {
                    addUser((Map<String, Object>) item);
                } else {
                    put(entry.getKey(), (Map<String, Object>) item);
                }
            }
        }
    }

    /** Adds an account; returns its id (the one it has, or a new one). */
    public synchronized Object addUser(Map<String, Object> user) {
        Map<String, Object> account = withId(user);
        // Each account has a tag, by which the chat knows its sockets.
        account.putIfAbsent("usertag", ("" + account.get("firstname") + "-" + account.get("lastname") + "-" + account.get("id"))
                .toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]+", "-"));
        users.add(account);
        return account.get("id");
    }

    /** Adds a record to the collection at path; returns its id (the one it has, or a new one). */
    public synchronized Object put(String path, Map<String, Object> record) {
        return keep(path, record).get("id");
    }

    /** The records kept at path, as the app or the loaded input gave them. */
    public synchronized List<Map<String, Object>> records(String path) {
        return new ArrayList<Map<String, Object>>(collection(path));
    }

    /** The accounts, with their stored passwords. */
    public synchronized List<Map<String, Object>> users() {
        return new ArrayList<Map<String, Object>>(users);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = Form.decode(exchange.getRequestURI().getRawPath(), false).replaceAll("^/+|/+$", "");
            Request request = new Request(exchange.getRequestMethod(), path,
                    Form.pairs(exchange.getRequestURI().getRawQuery(), false),
                    exchange.getRequestHeaders().getFirst("Content-Type"), readAll(exchange.getRequestBody()),
                    sessionId(exchange.getRequestHeaders().get("Cookie")));
            synchronized (this) {
                reply = answer(request);
            }
        } catch (IllegalArgumentException | ClassCastException e) {
            reply = Reply.message(400, "Requête invalide : " + e.getMessage());
        } catch (Exception e) {
            reply = Reply.message(500, e.toString());
        }
        if (reply.cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + reply.cookie + "; Path=/");
        }
        exchange.getResponseHeaders().add("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply answer(Request r) {
        if (maintenance) {
            return Reply.message(503, "Le service est en maintenance, veuillez réessayer plus tard.");
        }
        if (r.is("GET", LOGIN)) {
            Map<String, Object> user = findUser("email", r.query.get("email"));
            if (user != null && !passwordMatches(user.get("password"), r.query.get("password"))) {
                return Reply.message(401, "Mot de passe incorrect.");
            }
            return login(user, r.query);
        }
        if (r.is("GET", FACEBOOK_LOGIN)) {
            return login(findUser("facebook_id", r.query.get("facebookid")), r.query);
        }
        if (r.is("POST", USERS) || r.is("POST", FACEBOOK + "/" + USERS)) {
            return signUp(r);
        }
        if (r.is("PUT", FACEBOOK_EMAIL)) {
            return attachFacebook(r);
        }
        if (r.is("PUT", PASSWORD_RESET)) {
            return resetPassword(r);
        }
        if (r.is("GET", INTERSTICE)) {
            List<Map<String, Object>> ads = collection(INTERSTICE);
            return ads.isEmpty() ? Reply.message(404, "Aucune publicité.") : Reply.json(200, ads.get(ads.size() - 1));
        }
        if (r.method.equals("GET") && r.path.startsWith(UPLOADS + "/")) {
            byte[] file = uploads.get(r.path);
            return file == null ? Reply.message(404, "Fichier introuvable.")
                    : new Reply(200, URLConnection.guessContentTypeFromName(r.path), file, null);
        }

        // Some agendas' and groups' paths answer without a session too (all of them, the payment pages).
        Groups.Answer loungesAnswer = lounges.answer(r.method, r.path, r.query, r::fields, sessions.get(r.sessionId));
        if (loungesAnswer != null) {
            return Reply.json(loungesAnswer.status, loungesAnswer.body);
        }
        Groups.Answer groupsAnswer = groups.answer(r.method, r.path, r.query, r::fields, sessions.get(r.sessionId));
        if (groupsAnswer != null) {
            return groupsAnswer.page == null ? Reply.json(groupsAnswer.status, groupsAnswer.body)
                    : new Reply(groupsAnswer.status, "text/html; charset=utf-8", groupsAnswer.page.getBytes(StandardCharsets.UTF_8), null);
        }
        Object userId = sessions.get(r.sessionId);
        if (userId == null) {
            return Reply.message(401, "Votre session a expiré, veuillez vous reconnecter.");
        }
        if (r.is("PUT", USER_IDENTIFIER)) {
            Map<String, Object> body = r.fields();
            Map<String, Object> device = registerDevice(userId, (String) body.get("device"),
                    (String) body.get("identifier"), (String) body.get("name"));
            return device == null ? Reply.message(400, "Identifiant d'appareil manquant.") : Reply.json(200, device);
        }
        String devicesPrefix = USERS + "/" + ANDROID + "/" + DEVICES + "/";
        if (r.method.equals("DELETE") && r.path.startsWith(devicesPrefix)) {
            String token = r.path.substring(devicesPrefix.length());
            for (Iterator<Map<String, Object>> it = collection(USERS + "/" + ANDROID + "/" + DEVICES).iterator(); it.hasNext(); ) {
                Map<String, Object> device = it.next();
                if (token.equals(device.get("identifier")) && userId.equals(device.get("user_id"))) {
                    it.remove();
                    // The app calls this on log-out: the session ends with it.
                    sessions.remove(r.sessionId);
                    return Reply.json(200, device);
                }
            }
            return Reply.message(404, "Appareil inconnu.");
        }
        // A notification opened in the app's list (v2/user/notifications/<id>/read) stays read.
        String notificationsPrefix = "v2/user/notifications/";
        if (r.method.equals("PUT") && r.path.startsWith(notificationsPrefix) && r.path.endsWith("/read")) {
            String id = r.path.substring(notificationsPrefix.length(), r.path.length() - "/read".length());
            for (Map<String, Object> notification : collection("v2/user/notifications")) {
                if (id.equals(String.valueOf(notification.get("id")))) {
                    notification.put("read", 1);
                    return Reply.json(200, notification);
                }
            }
            return Reply.message(404, "Notification introuvable.");
        }
        if (r.is("POST", Favorites.PATH)) {
            return Reply.json(200, Favorites.save(this, userId, r.fields()));
        }
        if (r.method.equals("PUT") && r.path.matches(Reports.STATUS)) {
            Wall.Answer status = Reports.status(this, r.path, userId, r.fields());
            return Reply.json(status.status, status.body);
        }
        Wall.Answer settingsAnswer = settings.answer(r.method, r.path, r.query, r::fields, userId);
        if (settingsAnswer != null) {
            return Reply.json(settingsAnswer.status, settingsAnswer.body);
        }
        Wall.Answer wallAnswer = wall.answer(r.method, r.path, r.query, r::fields, userId);
        if (wallAnswer != null) {
            return Reply.json(wallAnswer.status, wallAnswer.body);
        }
        Wall.Answer defuntsAnswer = defunts.answer(r.method, r.path, r.query, r::fields, userId);
        if (defuntsAnswer != null) {
            return Reply.json(defuntsAnswer.status, defuntsAnswer.body);
        }
        Friends.Answer amisAnswer = friends.answer(r.method, r.path, r.query, userId);
        if (amisAnswer == null) {
            amisAnswer = discussions.answer(r.method, r.path, r.query, r::fields, userId);
        }
        if (amisAnswer != null) {
            return Reply.json(amisAnswer.status, amisAnswer.body);
        }
        if (r.is("GET", CacheSync.COLORS)) {
            return Reply.json(200, Collections.singletonMap("colors", collection(CacheSync.COLORS)));
        }
        if (r.is("PUT", CacheSync.PATH)) {
            return Reply.json(200, CacheSchema.upgrade(this, userId, CacheSync.answer(this, userId, r.fields()), r.fields()));
        }
        return generic(r);
    }

    /** Opens a session for the account found by e-mail or Facebook id, if any. */
    private Reply login(Map<String, Object> user, Map<String, String> query) {
        if (user == null) {
            return Reply.message(404, "Aucun compte ne correspond à cet identifiant.");
        }
        registerDevice(user.get("id"), query.get("device"), query.get("identifier"), query.get("name"));
        String sid = newSessionId();
        sessions.put(sid, user.get("id"));
        Map<String, Object> shown = new LinkedHashMap<String, Object>(user);
        shown.remove("password");
        shown.put("sid", sid);
        Reply reply = Reply.json(200, Collections.singletonMap("user", shown));
        reply.cookie = sid;
        return reply;
    }

    /** Sign-up by the form user[email], user[password], ..., user[photo][file] (or user[facebook_id]). */
    @SuppressWarnings("unchecked")
    private Reply signUp(Request r) {
        Map<String, Object> user = new LinkedHashMap<String, Object>((Map<String, Object>) r.fields().get("user"));
        if (user.get("email") != null && findUser("email", (String) user.get("email")) != null) {
            return Reply.message(400, "Un compte existe déjà avec cette adresse e-mail.");
        }
        // The app reads the profile photo as a path string.
        if (user.get("photo") instanceof Map) {
            user.put("photo", ((Map<String, Object>) user.get("photo")).get("file"));
        }
        return Reply.json(200, Collections.singletonMap("user_id", addUser(user)));
    }

    /** Facebook sign-up fallback: {"user":{"fid","email"}} gives the account with that e-mail the Facebook id. */
    @SuppressWarnings("unchecked")
    private Reply attachFacebook(Request r) {
        Map<String, Object> item = (Map<String, Object>) r.fields().get("user");
        Map<String, Object> user = findUser("email", (String) item.get("email"));
        if (user == null) {
            return Reply.message(404, "Aucun compte ne correspond à cette adresse e-mail.");
        }
        user.put("facebook_id", item.get("fid"));
        return Reply.json(200, Collections.singletonMap("success", true));
    }

    /** Forgotten password: keeps the request of a known e-mail (the mail it would send is not sent here). */
    @SuppressWarnings("unchecked")
    private Reply resetPassword(Request r) {
        Map<String, Object> item = (Map<String, Object>) r.fields().get("user");
        if (findUser("email", (String) item.get("email")) == null) {
            return Reply.message(404, "Aucun compte ne correspond à cette adresse e-mail.");
        }
        collection(PASSWORD_RESET).add(new LinkedHashMap<String, Object>(item));
        return Reply.json(200, Collections.singletonMap("success", true));
    }

    /** Keeps the push token of the user's device (one record per token), unless there is none. */
    private Map<String, Object> registerDevice(Object userId, String device, String identifier, String name) {
        if (identifier == null || identifier.isEmpty() || identifier.equals("null")) {
            return null;
        }
        List<Map<String, Object>> devices = collection(USERS + "/" + device + "/" + DEVICES);
        for (Iterator<Map<String, Object>> it = devices.iterator(); it.hasNext(); ) {
            if (identifier.equals(it.next().get("identifier"))) {
                it.remove();
            }
        }
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        record.put("identifier", identifier);
        record.put("device", device);
        record.put("name", name);
        record.put("user_id", userId);
        put(USERS + "/" + device + "/" + DEVICES, record);
        return record;
    }

    /**
     * Any other path: POST and PUT keep the body as a new record of the collection at the path,
     * GET lists the collection as {"<last segment>": [...]}, DELETE removes the record whose id
     * is the last segment (or else the whole collection at the path).
     */
    private Reply generic(Request r) {
        String last = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (r.method.equals("POST") || r.method.equals("PUT")) {
            Map<String, Object> record = new LinkedHashMap<String, Object>(r.fields());
            record.remove("id");
            return Reply.json(200, keep(r.path, record));
        }
        if (r.method.equals("GET")) {
            String key = listKeys.containsKey(r.path) ? listKeys.get(r.path) : last;
            return Reply.json(200, Collections.singletonMap(key, collection(r.path)));
        }
        if (r.method.equals("DELETE")) {
            int slash = r.path.lastIndexOf('/');
            if (slash > 0) {
                for (Iterator<Map<String, Object>> it = collection(r.path.substring(0, slash)).iterator(); it.hasNext(); ) {
                    Map<String, Object> record = it.next();
                    if (last.equals(String.valueOf(record.get("id")))) {
                        it.remove();
                        return Reply.json(200, record);
                    }
                }
            }
            List<Map<String, Object>> removed = collections.remove(r.path);
            if (removed != null && !removed.isEmpty()) {
                return Reply.json(200, Collections.singletonMap(last, removed));
            }
            return Reply.message(404, "Élément introuvable.");
        }
        return Reply.message(405, "Méthode non prise en charge.");
    }

    private Map<String, Object> keep(String path, Map<String, Object> record) {
        Map<String, Object> kept = withId(record);
        collection(path).add(kept);
        return kept;
    }

    private List<Map<String, Object>> collection(String path) {
        List<Map<String, Object>> records = collections.get(path);
        if (records == null) {
            records = new ArrayList<Map<String, Object>>();
            collections.put(path, records);
        }
        return records;
    }

    private Map<String, Object> withId(Map<String, Object> record) {
        Object id = record.get("id");
        if (id == null) {
            id = nextId++;
        } else if (id instanceof Long && (Long) id >= nextId) {
            nextId = (Long) id + 1;
        }
        Map<String, Object> kept = new LinkedHashMap<String, Object>();
        kept.put("id", id);
        kept.putAll(record);
        kept.put("id", id);
        return kept;
    }

    private Map<String, Object> findUser(String field, String value) {
        for (Map<String, Object> user : users) {
            if (value != null && value.equalsIgnoreCase(String.valueOf(user.get(field)))) {
                return user;
            }
        }
        return null;
    }

    boolean passwordMatches(Object stored, String sent) {
        if (stored == null || sent == null) {
            return false;
        }
        return sent.equalsIgnoreCase(stored.toString())
                || passwordKey != null && sent.equalsIgnoreCase(sha1(passwordKey + stored));
    }

    /** SHA-1 hex, as LoginActivity.encryptPassword computes it. */
    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newSessionId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String sessionId(List<String> cookieHeaders) {
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String cookie : header.split(";")) {
                    cookie = cookie.trim();
                    if (cookie.startsWith(SESSION_COOKIE + "=")) {
                        return cookie.substring(SESSION_COOKIE.length() + 1);
                    }
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final String contentType;
        final byte[] body;
        final String sessionId;

        Request(String method, String path, Map<String, String> query, String contentType, byte[] body, String sessionId) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.contentType = contentType == null ? "" : contentType;
            this.body = body;
            this.sessionId = sessionId;
        }

        boolean is(String method, String path) {
            return this.method.equals(method) && this.path.equals(path);
        }

        /**
         * The body as a map: a JSON object, or form fields nested by their brackets. A file part
         * is kept under uploads/ and its field holds the file's path on this server.
         */
        @SuppressWarnings("unchecked")
        Map<String, Object> fields() {
            Map<String, Object> fields = new LinkedHashMap<String, Object>();
            if (contentType.startsWith("multipart/form-data")) {
                for (Form.Part part : Form.multipart(contentType, body)) {
                    if (part.fileName == null) {
                        Form.putNested(fields, part.name, part.text());
                    } else {
                        String path = UPLOADS + "/" + nextId++ + "/" + part.fileName;
                        uploads.put(path, part.data);
                        Form.putNested(fields, part.name, "/" + path);
                    }
                }
                return fields;
            }
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                return (Map<String, Object>) Json.parse(text);
            }
            for (Map.Entry<String, String> field : Form.pairs(text, true).entrySet()) {
                Form.putNested(fields, field.getKey(), field.getValue());
            }
            return fields;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String cookie;

        Reply(int status, String type, byte[] body, String cookie) {
            this.status = status;
            this.type = type == null ? "application/octet-stream" : type;
            this.body = body;
            this.cookie = cookie;
        }

        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8",
                    Json.write(value).getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply message(int status, String message) {
            return json(status, Collections.singletonMap("message", message));
        }
    }
}
