/*
 * Stands in for Katamba's own API server (the .php endpoints under the app's serverHost), which
 * these machines lack. A small working replacement: the JDK's HttpServer on 127.0.0.1 at a free
 * port, state in memory, every answer computed from what earlier calls stored. Compiled with the
 * tests only (stubs/api), never into the app. The endpoints and fields are those of the shared
 * API.md, read off Singleton and its callers.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    /** Streams per page of streams.php; the `count` field is the offset. */
    public static final int PAGE_SIZE = 20;
    /** Length in seconds of one HLS segment. */
    static final int SEGMENT = 2;
    /** A 16x16 PNG served as every stream's preview. */
    static final byte[] PREVIEW = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2"
            + "AAAAFklEQVR42mPQ0LAhCTGMahjVMHw1AABbmowBVs+QbQAAAABJRU5ErkJggg==");

    static class User {
        String id, fullName, email, username, password = "", bio = "", twitterId = "", facebookId = "";
        byte[] avatar;
        final Map<String, String> device = new HashMap<>();
        final Set<String> following = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
    }

    static class Stream {
        String id, userId, title, lat, lng;
        boolean isPrivate, live = true;
        long start, end;
        int likes, guests, guestsTotal;
        final Set<String> allowed = new HashSet<>(), watching = new LinkedHashSet<>(), watched = new HashSet<>();
        final List<String[]> comments = new ArrayList<>(); // {userId, text}
    }

    static class Message {
        int seq;
        String from, to, text;
        long sent;
        boolean received;
        final Set<String> hiddenFor = new HashSet<>();
    }

    /** A mistaken input: answered as status "error" with this message. */
    static class Fail extends Exception {
        Fail(String message) {
            super(message);
        }
    }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String base;
    private final JSONArray helpSections;
    private final SecureRandom random = new SecureRandom();

    // State; every access holds the lock of this object.
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // authToken -> userId
    private final Map<String, Stream> streams = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<String[]> reports = new ArrayList<>(); // {reporterId, userId}
    private final List<String> passwordResets = new ArrayList<>();
    private int lastUserId, lastStreamId, lastMessage;

    private ApiServer() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("help.json")) {
            if (in == null) {
                throw new IOException("help.json is not on the class path beside ApiServer");
            }
            helpSections = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)).getJSONArray("helpSections");
        } catch (JSONException e) {
            throw new IOException("help.json: " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts a server with empty state on a free port of 127.0.0.1. */
    public static ApiServer start() throws IOException {
        ApiServer api = new ApiServer();
        api.server.start();
        return api;
    }

    /** The base URL, e.g. "http://127.0.0.1:PORT", for the app's serverHost. */
    public String url() {
        return base;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // - HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith(".php")) {
                Map<String, String> form = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                readRequest(ex, form, files);
                JSONObject reply;
                synchronized (this) {
                    reply = call(path, form, files);
                }
                if (reply == null) {
                    send(ex, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                Object[] file;
                synchronized (this) {
                    file = serve(path);
                }
                if (file == null) {
                    send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, (String) file[0], (byte[]) file[1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query fields, then url-encoded or multipart body fields; file parts go to files. */
    private static void readRequest(HttpExchange ex, Map<String, String> form, Map<String, byte[]> files) throws IOException {
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), form);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(body, param(type, "boundary"), form, files);
        } else {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
        }
    }

    private static void parseUrlEncoded(String s, Map<String, String> form) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** Splits the body on the boundary; a part with a filename is a file, the others text. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> form, Map<String, byte[]> files) throws IOException {
        if (boundary == null) {
            throw new IOException("multipart without boundary");
        }
        // ISO-8859-1 maps each byte to one char, so indexes in the string are indexes in the bytes.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int at = all.indexOf(delimiter);
        while (at >= 0) {
            int partStart = at + delimiter.length();
            if (all.startsWith("--", partStart)) {
                break; // the closing delimiter
            }
            int headersEnd = all.indexOf("\r\n\r\n", partStart);
            int next = all.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                throw new IOException("truncated multipart body");
            }
            String headers = all.substring(partStart, headersEnd);
            byte[] content = all.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            String disposition = "";
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    disposition = line;
                }
            }
            String name = param(disposition, "name");
            if (name != null) {
                if (param(disposition, "filename") != null) {
                    files.put(name, content);
                } else {
                    form.put(new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
                            new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next + 2;
        }
    }

    /** The value of `key=value` or `key="value"` in a header such as Content-Disposition. */
    private static String param(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith(key + "=")) {
                String v = p.substring(key.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // - Files the answers point at (GET): avatars, previews, playlists and segments, help pages

    private Object[] serve(String path) throws JSONException {
        String[] p = path.substring(1).split("/");
        if (p.length == 2 && p[0].equals("avatars") && p[1].endsWith(".jpg")) {
            User u = users.get(p[1].substring(0, p[1].length() - 4));
            return u == null || u.avatar == null ? null : new Object[] {imageType(u.avatar), u.avatar};
        }
        if (p.length == 2 && p[0].equals("help") && p[1].endsWith(".html")) {
            for (int i = 0; i < helpSections.length(); i++) {
                JSONObject h = helpSections.getJSONObject(i);
                if ((h.getString("section") + ".html").equals(p[1])) {
                    String title = html(h.getString("title"));
                    String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n"
                            + "<body><h1>" + title + "</h1>\n<p>" + html(h.optString("body")) + "</p></body></html>\n";
                    return new Object[] {"text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8)};
                }
            }
            return null;
        }
        Stream s = p.length == 3 && p[0].equals("streams") ? streams.get(p[1]) : null;
        if (s == null) {
            return null;
        }
        if (p[2].equals("preview.png")) {
            return new Object[] {"image/png", PREVIEW};
        }
        if (p[2].equals("index.m3u8")) {
            return new Object[] {"application/vnd.apple.mpegurl", playlist(s).getBytes(StandardCharsets.UTF_8)};
        }
        if (p[2].matches("\\d+\\.ts")) {
            // One MPEG-TS null packet: a well-formed, empty segment.
            byte[] ts = new byte[188];
            java.util.Arrays.fill(ts, (byte) 0xFF);
            ts[0] = 0x47;
            ts[1] = 0x1F;
            ts[3] = 0x10;
            return new Object[] {"video/mp2t", ts};
        }
        return null;
    }

    /**
     * One playlist with the variant's size (RESOLUTION) and its segments: a live one lists the
     * last three segments up to now and has no end tag; a replay lists all of them and ends with
     * #EXT-X-ENDLIST.
     */
    private String playlist(Stream s) {
        long total = Math.max(1, ((s.live ? now() : s.end) - s.start) / SEGMENT + 1);
        long first = s.live ? Math.max(0, total - 3) : 0;
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n")
                .append("#EXT-X-STREAM-INF:BANDWIDTH=640000,RESOLUTION=360x640\n")
                .append("#EXT-X-TARGETDURATION:").append(SEGMENT).append('\n')
                .append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        if (!s.live) {
            b.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        }
        for (long i = first; i < total; i++) {
            b.append("#EXTINF:").append(SEGMENT).append(".0,\n").append(i).append(".ts\n");
        }
        return s.live ? b.toString() : b.append("#EXT-X-ENDLIST\n").toString();
    }

    private static String imageType(byte[] b) {
        return b.length > 1 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' ? "image/png" : "image/jpeg";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // - Endpoints (called holding the lock)

    private JSONObject call(String path, Map<String, String> f, Map<String, byte[]> files) throws JSONException {
        try {
            switch (path) {
                case "/users/auth.php": return auth(f);
                case "/users/login.php": return login(f);
                case "/users/signup.php": return signup(f);
                case "/users/facebookLogin.php": return socialLogin(f, false);
                case "/users/twitterLogin.php": return socialLogin(f, true);
                case "/users/resetPassword.php": return resetPassword(f);
                case "/users/update.php": return update(f);
                case "/users/avatar.php": return avatar(f, files);
                case "/users/logout.php": me(f); tokens.remove(f.get("authToken")); return ok("You are logged out.");
                case "/users/delete.php": return deleteUser(f);
                case "/users/users.php": return users(f);
                case "/users/follow.php": return follow(f);
                case "/users/block.php": return block(f);
                case "/users/report.php": return report(f);
                case "/streams/streams.php": return streams(f);
                case "/streams/create.php": return create(f);
                case "/streams/end.php": return end(f);
                case "/streams/setWatcher.php": return setWatcher(f);
                case "/streams/like.php": return like(f);
                case "/streams/comment.php": return comment(f);
                case "/streams/activities.php": return activities(f);
                case "/streams/watchers.php": return watchers(f);
                case "/help/help.php": return help();
                case "/messages/messages.php": return messages(f);
                case "/messages/send.php": return sendMessage(f);
                case "/messages/delete.php": return deleteConversation(f);
                default: return null;
            }
        } catch (Fail e) {
            return answer("error", e.getMessage(), new JSONObject());
        }
    }

    // -- Users and sessions

    private JSONObject auth(Map<String, String> f) throws Fail, JSONException {
        User u = me(f);
        // The full check-in and the two partial ones (deviceChipset, deviceToken) all land here.
        keep(u, f, "deviceToken", "deviceChipset", "deviceId", "deviceModel", "deviceOS", "platform", "version");
        return ok("", "users", list(self(u, f.get("authToken"))));
    }

    private JSONObject login(Map<String, String> f) throws Fail, JSONException {
        String who = text(f, "email"), password = f.containsKey("password") ? f.get("password") : "";
        if (who.isEmpty() || password.isEmpty()) {
            throw new Fail("Please enter your email or username and your password.");
        }
        User u = who.contains("@") ? byEmail(who) : byUsername(who);
        if (u == null || !u.password.equals(password)) {
            throw new Fail("Wrong email, username or password.");
        }
        keep(u, f, "deviceToken", "platform", "version");
        return session(u, "Welcome back!");
    }

    private JSONObject signup(Map<String, String> f) throws Fail, JSONException {
        String fullName = text(f, "fullName"), email = text(f, "email"), username = text(f, "username");
        String password = f.containsKey("password") ? f.get("password") : "";
        if (fullName.isEmpty() || email.isEmpty() || username.isEmpty() || password.isEmpty()) {
            throw new Fail("Please fill in all the fields.");
        }
        checkEmail(email, null);
        checkUsername(username, null);
        User u = newUser(fullName, email, username);
        u.password = password;
        return session(u, "Welcome to Katamba!");
    }

    /** Twitter and Facebook log-in; the first one makes the account from what the service gave. */
    private JSONObject socialLogin(Map<String, String> f, boolean twitter) throws Fail, JSONException {
        // For Twitter, authToken and authTokenSecret are Twitter's, not a session of this server.
        String id = text(f, twitter ? "twitterId" : "facebookId");
        if (id.isEmpty() || text(f, twitter ? "authToken" : "accessToken").isEmpty()) {
            throw new Fail((twitter ? "Twitter" : "Facebook") + " log-in failed. Please try again.");
        }
        User u = find(x -> id.equals(twitter ? x.twitterId : x.facebookId));
        if (u == null) {
            String name = text(f, twitter ? "username" : "fullName"), email = text(f, "email");
            u = newUser(name.isEmpty() ? "Katamba user" : name, byEmail(email) == null ? email : "",
                    freeUsername(name.isEmpty() ? email.replaceAll("@.*", "") : name));
            u.twitterId = twitter ? id : "";
            u.facebookId = twitter ? "" : id;
        }
        return session(u, "Welcome!");
    }

    private JSONObject resetPassword(Map<String, String> f) throws Fail, JSONException {
        String email = text(f, "email");
        if (email.isEmpty()) {
            throw new Fail("Please enter your email.");
        }
        User u = byEmail(email);
        if (u == null) {
            throw new Fail("No account uses this email address.");
        }
        passwordResets.add(u.email);
        return ok("We sent you an email with a link to reset your password.");
    }

    private JSONObject update(Map<String, String> f) throws Fail, JSONException {
        User u = me(f);
        String fullName = text(f, "fullName"), email = text(f, "email"), username = text(f, "username");
        // An account made by Twitter or Facebook may have no email; the others must keep one.
        if (fullName.isEmpty() || username.isEmpty() || (email.isEmpty() && !u.email.isEmpty())) {
            throw new Fail("Please fill in your name, email and username.");
        }
        if (!email.isEmpty()) {
            checkEmail(email, u);
        }
        checkUsername(username, u);
        u.fullName = fullName;
        u.email = email;
        u.username = username;
        u.bio = text(f, "bio");
        return ok("Your profile was updated.", "users", list(self(u, f.get("authToken"))));
    }

    private JSONObject avatar(Map<String, String> f, Map<String, byte[]> files) throws Fail, JSONException {
        User u = me(f);
        byte[] image = files.get("avatar");
        if (image == null || image.length == 0) {
            throw new Fail("No image was received.");
        }
        u.avatar = image;
        return ok("Your avatar was updated.", "users", list(self(u, f.get("authToken"))));
    }

    private JSONObject deleteUser(Map<String, String> f) throws Fail, JSONException {
        User u = me(f);
        String id = u.id;
        users.remove(id);
        tokens.values().removeIf(id::equals);
        for (User x : users.values()) {
            x.following.remove(id);
            x.blocked.remove(id);
        }
        streams.values().removeIf(s -> s.userId.equals(id));
        for (Stream s : streams.values()) {
            s.allowed.remove(id);
            s.watching.remove(id);
        }
        messages.removeIf(m -> m.from.equals(id) || m.to.equals(id));
        return ok("Your account was deleted.");
    }

    private JSONObject users(Map<String, String> f) throws Fail, JSONException {
        User me = caller(f);
        String type = text(f, "type"), userId = text(f, "userId"), qr = text(f, "qr").toLowerCase(Locale.ROOT);
        List<User> found = new ArrayList<>();
        switch (type) {
            case "":
                found.add(target(userId, me));
                break;
            case "Recent": // who broadcast lately, newest first
                for (Stream s : newestFirst(me)) {
                    User u = users.get(s.userId);
                    if (!found.contains(u) && !blocks(me, u) && found.size() < PAGE_SIZE) {
                        found.add(u);
                    }
                }
                break;
            case "Explore": // everyone else, highest score first
                for (User u : users.values()) {
                    if (u != me && !blocks(me, u)) {
                        found.add(u);
                    }
                }
                found.sort((a, b) -> score(b) != score(a) ? score(b) - score(a) : Integer.parseInt(b.id) - Integer.parseInt(a.id));
                break;
            case "Search":
                for (User u : users.values()) {
                    if (!blocks(me, u) && (u.username.toLowerCase(Locale.ROOT).contains(qr) || u.fullName.toLowerCase(Locale.ROOT).contains(qr))) {
                        found.add(u);
                    }
                }
                break;
            case "Following":
                for (String id : target(userId, me).following) {
                    found.add(users.get(id));
                }
                break;
            case "Followers":
                User of = target(userId, me);
                for (User u : users.values()) {
                    if (u.following.contains(of.id)) {
                        found.add(u);
                    }
                }
                break;
            case "Blocked":
                for (String id : me(f).blocked) {
                    found.add(users.get(id));
                }
                break;
            default:
                throw new Fail("Unknown list: " + type);
        }
        JSONArray a = new JSONArray();
        for (User u : found) {
            a.put(profile(u, me));
        }
        return ok("", "users", a);
    }

    private JSONObject follow(Map<String, String> f) throws Fail, JSONException {
        User me = me(f), u = target(text(f, "userId"), null);
        if (u == me) {
            throw new Fail("You cannot follow yourself.");
        }
        boolean now = !me.following.remove(u.id);
        if (now) {
            me.following.add(u.id);
        }
        return ok(now ? "You follow " + u.username + "." : "You unfollowed " + u.username + ".", "users", list(profile(u, me)));
    }

    private JSONObject block(Map<String, String> f) throws Fail, JSONException {
        User me = me(f), u = target(text(f, "userId"), null);
        if (u == me) {
            throw new Fail("You cannot block yourself.");
        }
        boolean now = !me.blocked.remove(u.id);
        if (now) { // blocking also ends following both ways
            me.blocked.add(u.id);
            me.following.remove(u.id);
            u.following.remove(me.id);
        }
        return ok(now ? "You blocked " + u.username + "." : "You unblocked " + u.username + ".", "users", list(profile(u, me)));
    }

    private JSONObject report(Map<String, String> f) throws Fail, JSONException {
        User me = me(f), u = target(text(f, "userId"), null);
        reports.add(new String[] {me.id, u.id});
        return ok("Thank you. We will look into " + u.username + "'s account.");
    }

    // -- Streams

    private JSONObject streams(Map<String, String> f) throws Fail, JSONException {
        User me = caller(f);
        String type = text(f, "type"), owner = text(f, "userId"), streamId = text(f, "streamId");
        boolean located = text(f, "location").equals("1");
        int offset = Math.max(0, number(text(f, "count"), 0));
        List<Stream> found = new ArrayList<>();
        for (Stream s : newestFirst(me)) {
            if (!streamId.isEmpty() ? s.id.equals(streamId)
                    : (type.isEmpty() || type.equals(s.live ? "live" : "replay"))
                    && (owner.isEmpty() || owner.equals(s.userId))
                    && (!located || !s.lat.isEmpty() && !s.lng.isEmpty())) {
                found.add(s);
            }
        }
        JSONArray a = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + PAGE_SIZE; i++) {
            a.put(stream(found.get(i)));
        }
        return ok("", "streams", a);
    }

    private JSONObject create(Map<String, String> f) throws Fail, JSONException {
        User me = me(f);
        for (Stream s : streams.values()) { // one live stream per broadcaster
            if (s.live && s.userId.equals(me.id)) {
                finish(s);
            }
        }
        Stream s = new Stream();
        s.id = Integer.toString(++lastStreamId);
        s.userId = me.id;
        s.title = text(f, "title");
        s.isPrivate = text(f, "private").equals("1");
        if (s.isPrivate) {
            for (String id : text(f, "users").split(",")) {
                if (users.containsKey(id.trim()) && !id.trim().equals(me.id)) {
                    s.allowed.add(id.trim());
                }
            }
        }
        s.lat = coordinate(text(f, "lat"), 90);
        s.lng = coordinate(text(f, "lng"), 180);
        s.start = now();
        streams.put(s.id, s);
        return ok("You are live.", "streams", list(stream(s)));
    }

    private JSONObject end(Map<String, String> f) throws Fail, JSONException {
        User me = me(f);
        Stream s = stream(f);
        if (!s.userId.equals(me.id)) {
            throw new Fail("Only the broadcaster can end this stream.");
        }
        finish(s);
        return ok("The stream ended.", "streams", list(stream(s)));
    }

    private JSONObject setWatcher(Map<String, String> f) throws Fail, JSONException {
        Stream s = stream(f);
        User me = caller(f);
        boolean active = text(f, "active").equals("1");
        if (me == null) { // no session: a guest
            s.guests = Math.max(0, s.guests + (active ? 1 : -1));
            s.guestsTotal += active ? 1 : 0;
        } else if (active) {
            s.watching.add(me.id);
            s.watched.add(me.id);
        } else {
            s.watching.remove(me.id);
        }
        return ok("");
    }

    private JSONObject like(Map<String, String> f) throws Fail, JSONException {
        Stream s = stream(f);
        int count = number(text(f, "count"), 0);
        if (count < 1) {
            throw new Fail("Nothing to like.");
        }
        s.likes += count;
        return ok("", "likesCount", Integer.toString(s.likes));
    }

    private JSONObject comment(Map<String, String> f) throws Fail, JSONException {
        User me = me(f);
        Stream s = stream(f);
        String comment = text(f, "comment");
        if (comment.isEmpty()) {
            throw new Fail("Please write a comment.");
        }
        s.comments.add(new String[] {me.id, comment});
        return ok("");
    }

    private JSONObject activities(Map<String, String> f) throws Fail, JSONException {
        Stream s = stream(f);
        JSONArray a = new JSONArray();
        for (String[] c : s.comments) {
            User u = users.get(c[0]);
            a.put(obj("userId", u.id, "username", u.username, "fullName", u.fullName, "avatarUrl", avatarUrl(u), "text", c[1]));
        }
        return ok("", "activities", a, "commentsCount", Integer.toString(s.comments.size()),
                "likesCount", Integer.toString(s.likes), "streamState", s.live ? "live" : "ended");
    }

    private JSONObject watchers(Map<String, String> f) throws Fail, JSONException {
        Stream s = stream(f);
        JSONArray a = new JSONArray();
        for (String id : s.watching) {
            User u = users.get(id);
            a.put(obj("userId", u.id, "username", u.username, "fullName", u.fullName, "avatarUrl", avatarUrl(u)));
        }
        return ok("", "watchers", a, "totalWatchersCount", Integer.toString(s.watched.size() + s.guestsTotal),
                "watchersCount", Integer.toString(s.watching.size() + s.guests), "guestWatchersCount", Integer.toString(s.guests));
    }

    private JSONObject help() throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = 0; i < helpSections.length(); i++) {
            JSONObject h = helpSections.getJSONObject(i);
            a.put(obj("section", h.getString("section"), "title", h.getString("title"),
                    "url", base + "/help/" + h.getString("section") + ".html"));
        }
        return ok("", "helpSections", a);
    }

    // -- Messages

    private JSONObject messages(Map<String, String> f) throws Fail, JSONException {
        User me = me(f);
        String other = text(f, "userId");
        JSONArray a = new JSONArray();
        if (other.isEmpty()) { // one row a conversation, the latest first
            Map<String, Message> latest = new LinkedHashMap<>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message m = messages.get(i);
                if (sees(me, m) && !latest.containsKey(peer(m, me))) {
                    latest.put(peer(m, me), m);
                }
            }
            for (Map.Entry<String, Message> e : latest.entrySet()) {
                User u = users.get(e.getKey());
                Message m = e.getValue();
                a.put(obj("userId", u.id, "username", u.username, "fullName", u.fullName, "avatarUrl", avatarUrl(u),
                        "senderId", m.from, "message", m.text, "received", m.received ? "1" : "0",
                        "sent", Long.toString(m.sent), "timeString", ago(m.sent)));
            }
        } else { // one conversation, oldest first, after the first `count`; reading marks it received
            int offset = Math.max(0, number(text(f, "count"), 0)), i = 0;
            for (Message m : messages) {
                if (sees(me, m) && peer(m, me).equals(other)) {
                    if (i++ >= offset) {
                        a.put(obj("messageId", Integer.toString(m.seq), "senderId", m.from, "message", m.text,
                                "sent", Long.toString(m.sent), "received", m.received ? "1" : "0",
                                "avatarUrl", avatarUrl(users.get(m.from))));
                    }
                    if (m.to.equals(me.id)) {
                        m.received = true;
                    }
                }
            }
        }
        long unread = messages.stream().filter(m -> sees(me, m) && m.to.equals(me.id) && !m.received).count();
        return ok("", "messages", a, "newMessagesCount", Long.toString(unread));
    }

    private JSONObject sendMessage(Map<String, String> f) throws Fail, JSONException {
        User me = me(f), u = target(text(f, "userId"), null);
        String text = text(f, "message");
        if (u == me) {
            throw new Fail("You cannot message yourself.");
        }
        if (text.isEmpty()) {
            throw new Fail("Please write a message.");
        }
        if (u.blocked.contains(me.id)) {
            throw new Fail("You cannot message " + u.username + ".");
        }
        Message m = new Message();
        m.seq = ++lastMessage;
        m.from = me.id;
        m.to = u.id;
        m.text = text;
        m.sent = now();
        messages.add(m);
        return ok("Message sent.");
    }

    private JSONObject deleteConversation(Map<String, String> f) throws Fail, JSONException {
        User me = me(f);
        String other = text(f, "userId");
        for (Message m : messages) {
            if (sees(me, m) && peer(m, me).equals(other)) {
                m.hiddenFor.add(me.id);
            }
        }
        messages.removeIf(m -> m.hiddenFor.contains(m.from) && m.hiddenFor.contains(m.to));
        return ok("The conversation was deleted.");
    }

    // - Helpers (called holding the lock)

    /** The session's user; a missing or unknown authToken is an error. */
    private User me(Map<String, String> f) throws Fail {
        User u = caller(f);
        if (u == null) {
            throw new Fail("Your session has ended. Please log in again.");
        }
        return u;
    }

    /** The session's user, or null when there is no valid authToken (a guest). */
    private User caller(Map<String, String> f) {
        String userId = tokens.get(text(f, "authToken"));
        return userId == null ? null : users.get(userId);
    }

    /** The user userId, or the caller when userId is empty. */
    private User target(String userId, User me) throws Fail {
        User u = userId.isEmpty() ? me : users.get(userId);
        if (u == null) {
            throw new Fail("This user does not exist.");
        }
        return u;
    }

    private Stream stream(Map<String, String> f) throws Fail {
        Stream s = streams.get(text(f, "streamId"));
        if (s == null) {
            throw new Fail("This stream does not exist.");
        }
        return s;
    }

    private JSONObject session(User u, String message) throws JSONException {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) {
            token.append(String.format("%02x", x));
        }
        tokens.put(token.toString(), u.id);
        return ok(message, "users", list(self(u, token.toString())));
    }

    private User newUser(String fullName, String email, String username) {
        User u = new User();
        u.id = Integer.toString(++lastUserId);
        u.fullName = fullName;
        u.email = email;
        u.username = username;
        users.put(u.id, u);
        return u;
    }

    private User find(Predicate<User> test) {
        return users.values().stream().filter(test).findFirst().orElse(null);
    }

    private User byEmail(String email) {
        return email.isEmpty() ? null : find(u -> u.email.equalsIgnoreCase(email));
    }

    private User byUsername(String username) {
        return find(u -> u.username.equalsIgnoreCase(username));
    }

    private static void keep(User u, Map<String, String> f, String... keys) {
        for (String k : keys) {
            if (f.containsKey(k)) {
                u.device.put(k, f.get(k));
            }
        }
    }

    private void checkEmail(String email, User self) throws Fail {
        if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            throw new Fail("Please enter a valid email address.");
        }
        User u = byEmail(email);
        if (u != null && u != self) {
            throw new Fail("This email is already taken.");
        }
    }

    private void checkUsername(String username, User self) throws Fail {
        if (!username.matches("[^@\\s]+")) {
            throw new Fail("A username cannot hold spaces or @.");
        }
        User u = byUsername(username);
        if (u != null && u != self) {
            throw new Fail("This username is already taken.");
        }
    }

    private String freeUsername(String seed) {
        String name = seed.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._]", "");
        name = name.isEmpty() ? "user" : name;
        String candidate = name;
        for (int i = 2; byUsername(candidate) != null; i++) {
            candidate = name + i;
        }
        return candidate;
    }

    /** The logged user as auth, login and sign-up answer it. */
    private JSONObject self(User u, String token) throws JSONException {
        return obj("userId", u.id, "fullName", u.fullName, "email", u.email, "username", u.username, "bio", u.bio,
                "avatarUrl", avatarUrl(u), "authToken", token,
                "deviceToken", u.device.containsKey("deviceToken") ? u.device.get("deviceToken") : "");
    }

    /** A user as users.php lists it, with the flags seen from the caller (all "0" for a guest). */
    private JSONObject profile(User u, User me) throws JSONException {
        long followers = users.values().stream().filter(x -> x.following.contains(u.id)).count();
        long visibleStreams = streams.values().stream().filter(s -> s.userId.equals(u.id) && visible(s, me)).count();
        return obj("userId", u.id, "username", u.username, "fullName", u.fullName, "avatarUrl", avatarUrl(u),
                "bio", u.bio, "score", Integer.toString(score(u)), "numOfStreams", Long.toString(visibleStreams),
                "numOfFollowers", Long.toString(followers), "numOfFollowing", Integer.toString(u.following.size()),
                "following", flag(me != null && me.following.contains(u.id)),
                "follower", flag(me != null && u.following.contains(me.id)),
                "blocked", flag(me != null && me.blocked.contains(u.id)));
    }

    /** 10 a follower, 5 a stream, 1 a like on any of the user's streams. */
    private int score(User u) {
        return 10 * (int) users.values().stream().filter(x -> x.following.contains(u.id)).count()
                + streams.values().stream().filter(s -> s.userId.equals(u.id)).mapToInt(s -> 5 + s.likes).sum();
    }

    private JSONObject stream(Stream s) throws JSONException {
        User u = users.get(s.userId);
        String url = base + "/streams/" + s.id;
        return obj("streamId", s.id, "userId", u.id, "username", u.username, "fullName", u.fullName,
                "avatarUrl", avatarUrl(u), "title", s.title, "timeString", ago(s.start), "startDate", Long.toString(s.start),
                "likesCount", Integer.toString(s.likes),
                "watchersCount", Integer.toString(s.live ? s.watching.size() + s.guests : s.watched.size() + s.guestsTotal),
                "previewUrl", url + "/preview.png", "type", s.live ? "live" : "replay", "private", flag(s.isPrivate),
                "streamUrl", url + "/index.m3u8", "aspectRatio", "keep", "lat", s.lat, "lng", s.lng);
    }

    /** Streams the caller may see (private ones only by their owner and chosen users), newest first. */
    private List<Stream> newestFirst(User me) {
        List<Stream> list = new ArrayList<>();
        for (Stream s : streams.values()) {
            if (visible(s, me)) {
                list.add(0, s); // ids grow with time
            }
        }
        return list;
    }

    private static boolean visible(Stream s, User me) {
        return !s.isPrivate || me != null && (me.id.equals(s.userId) || s.allowed.contains(me.id));
    }

    private static boolean blocks(User me, User u) {
        return me != null && me.blocked.contains(u.id);
    }

    private static void finish(Stream s) {
        if (s.live) {
            s.live = false;
            s.end = now();
            s.watching.clear();
            s.guests = 0;
        }
    }

    private static boolean sees(User me, Message m) {
        return (m.from.equals(me.id) || m.to.equals(me.id)) && !m.hiddenFor.contains(me.id);
    }

    private static String peer(Message m, User me) {
        return m.from.equals(me.id) ? m.to : m.from;
    }

    private String avatarUrl(User u) {
        return u.avatar == null ? "" : base + "/avatars/" + u.id + ".jpg";
    }

    private static String coordinate(String value, double limit) {
        try {
            return Math.abs(Double.parseDouble(value)) <= limit ? value : "";
        } catch (NumberFormatException e) {
            return "";
        }
    }

    private static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String ago(long seconds) {
        long d = Math.max(0, now() - seconds);
        return d < 60 ? "just now" : d < 3600 ? d / 60 + "m ago" : d < 86400 ? d / 3600 + "h ago"
                : d < 7 * 86400 ? d / 86400 + "d ago" : d / (7 * 86400) + "w ago";
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    private static String text(Map<String, String> f, String key) {
        String v = f.get(key);
        return v == null ? "" : v.trim();
    }

    private static JSONArray list(Object item) {
        return new JSONArray().put(item);
    }

    private static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static JSONObject ok(String message, Object... data) throws JSONException {
        return answer("success", message, obj(data));
    }

    private static JSONObject answer(String status, String message, JSONObject data) throws JSONException {
        return obj("status", status, "message", message, "data", data);
    }
}
