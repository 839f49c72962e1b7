// Stand-in for a Mastodon-style server, used by the app's start command and tests: HTTPS on 127.0.0.1.
package mastostub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongFunction;
import java.util.stream.Collectors;

/**
 * Serves the Mastodon REST calls the app makes, from state kept in memory. Seed users come from
 * the file named by -Dstub.users (default stubs/server/users.json), the key from -Dstub.keystore
 * (default stubs/server/localhost.p12, password "changeit").
 */
public final class StubServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store store;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });

    private static final class Reply {
        int code;
        String type;
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    public StubServer(int port) {
        try {
            store = new Store(Path.of(System.getProperty("stub.users", "stubs/server/users.json")));
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(System.getProperty("stub.keystore", "stubs/server/localhost.p12")))) {
                ks.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(executor);
            server.createContext("/", this::handle);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A token for a seeded user, as if they had logged in. */
    public String issueToken(String username) {
        synchronized (store) {
            Store.User u = store.byName(username);
            if (u == null) throw new IllegalArgumentException("no user " + username);
            String token = secret();
            store.tokens.put(token, u.id);
            return token;
        }
    }

    public static void main(String[] args) {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        s.start();
        System.out.println("stub listening on https://localhost:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply rep;
        try {
            Req r = new Req(ex, "localhost:" + port());
            synchronized (store) {
                rep = route(r);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            rep = error(500, e.toString());
        }
        rep.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        if (rep.type != null) ex.getResponseHeaders().set("Content-Type", rep.type);
        ex.sendResponseHeaders(rep.code, rep.body.length == 0 ? -1 : rep.body.length);
        if (rep.body.length > 0) ex.getResponseBody().write(rep.body);
        ex.close();
    }

    /** Captured * segments when r is method + pattern, else null. */
    private static String[] m(Req r, String method, String pattern) {
        if (!r.method.equals(method)) return null;
        String[] have = r.path.split("/", -1), want = pattern.split("/", -1);
        if (have.length != want.length) return null;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*")) out.add(have[i]);
            else if (!want[i].equals(have[i])) return null;
        }
        return out.toArray(new String[0]);
    }

    private Reply route(Req r) {
        String[] a;
        if (m(r, "POST", "/api/v1/apps") != null) return createApp(r);
        if (m(r, "GET", "/oauth/authorize") != null) return authorizeForm(r);
        if (m(r, "POST", "/oauth/authorize") != null) return authorize(r);
        if (m(r, "POST", "/oauth/token") != null) return token(r);
        if (r.method.equals("GET") && store.images.containsKey(r.path)) return bytes(store.images.get(r.path), "image/png");
        if ((a = m(r, "GET", "/media/*")) != null || (a = m(r, "GET", "/media/*/*")) != null) {
            Store.Media md = store.media.get(num(a[0]));
            return md == null ? notFound() : bytes(md.bytes, md.contentType);
        }
        if (!r.path.startsWith("/api/")) return notFound();
        Long me = r.bearer == null ? null : store.tokens.get(r.bearer);
        // Every route past this point needs a valid bearer token in this stub, unlike Mastodon,
        // which lets GET /api/v1/accounts/:id and the statuses of public accounts be read without
        // one.
        if (me == null) return error(401, "The access token is invalid");
        String h = r.host;

        if (m(r, "GET", "/api/v1/accounts/verify_credentials") != null) return json(200, store.account(h, store.users.get(me)));
        if (m(r, "GET", "/api/v1/accounts/relationships") != null) {
            JsonArray out = new JsonArray();
            for (String id : r.list("id")) if (store.users.containsKey(num(id))) out.add(store.relationship(me, num(id)));
            return json(200, out);
        }
        if ((a = m(r, "GET", "/api/v1/accounts/*")) != null) {
            Store.User u = store.users.get(num(a[0]));
            return u == null ? notFound() : json(200, store.account(h, u));
        }
        if ((a = m(r, "GET", "/api/v1/accounts/*/*")) != null && store.users.containsKey(num(a[0]))) {
            long id = num(a[0]);
            switch (a[1]) {
                case "statuses":
                    // Only exclude_replies and only_media are honoured here; Mastodon also filters
                    // this list by exclude_reblogs, pinned and tagged, which this stub ignores.
                    boolean noReplies = "true".equals(r.get("exclude_replies")), onlyMedia = "true".equals(r.get("only_media"));
                    return paged(r, statusKeys(s -> s.accountId == id && !(noReplies && s.inReplyToId != null)
                            && !(onlyMedia && s.media.isEmpty())), k -> store.status(h, me, store.statuses.get(k)));
                case "followers":
                    return linkPage(r, store.follows, l -> l.to == id, l -> store.account(h, store.users.get(l.from)));
                case "following":
                    return linkPage(r, store.follows, l -> l.from == id, l -> store.account(h, store.users.get(l.to)));
                default:
                    return notFound();
            }
        }
        // A follow here always takes effect at once and returns the new relationship, whereas
        // Mastodon creates a pending follow request when the target account is locked.
        if ((a = m(r, "POST", "/api/v1/accounts/*/*")) != null && store.users.containsKey(num(a[0]))) return relate(me, num(a[0]), a[1]);
        if (m(r, "GET", "/api/v1/blocks") != null) return linkPage(r, store.blocks, l -> l.from == me, l -> store.account(h, store.users.get(l.to)));

        if (m(r, "GET", "/api/v1/timelines/home") != null) {
            return paged(r, statusKeys(s -> (s.accountId == me || Store.has(store.follows, me, s.accountId)) && !store.hidden(me, s)),
                    k -> store.status(h, me, store.statuses.get(k)));
        }
        if (m(r, "GET", "/api/v1/timelines/public") != null) {
            // The local, remote and only_media parameters that Mastodon accepts on the public
            // timeline are ignored here, so every public non-reblog status from any account is
            // listed.
            return paged(r, statusKeys(s -> s.reblogOf == null && s.visibility.equals("public") && !store.hidden(me, s)),
                    k -> store.status(h, me, store.statuses.get(k)));
        }
        if ((a = m(r, "GET", "/api/v1/timelines/tag/*")) != null) {
            String tag = a[0].toLowerCase();
            return paged(r, statusKeys(s -> s.reblogOf == null && s.visibility.equals("public") && s.tags.contains(tag) && !store.hidden(me, s)),
                    k -> store.status(h, me, store.statuses.get(k)));
        }
        if (m(r, "GET", "/api/v1/favourites") != null) {
            return linkPage(r, store.favourites, l -> l.from == me, l -> store.status(h, me, store.statuses.get(l.to)));
        }
        if (m(r, "GET", "/api/v1/notifications") != null) {
            List<String> excluded = r.list("exclude_types");
            Map<Long, Store.Notif> byId = new LinkedHashMap<>();
            for (Store.Notif n : store.notifs) if (n.userId == me && !excluded.contains(n.type)) byId.put(n.id, n);
            return paged(r, new ArrayList<>(byId.keySet()), k -> store.notification(h, me, byId.get(k)));
        }

        if (m(r, "POST", "/api/v1/statuses") != null) return postStatus(r, me);
        String act = null;
        if ((a = m(r, "GET", "/api/v1/statuses/*")) != null || (a = m(r, "DELETE", "/api/v1/statuses/*")) != null) act = r.method;
        else if ((a = m(r, "GET", "/api/v1/statuses/*/context")) != null) act = "context";
        else if ((a = m(r, "POST", "/api/v1/statuses/*/*")) != null && List.of("reblog", "unreblog", "favourite", "unfavourite").contains(a[1])) act = a[1];
        if (act != null) {
            Store.Status s = store.statuses.get(num(a[0]));
            return s == null ? notFound() : statusAction(r, me, s, act);
        }
        if (m(r, "POST", "/api/v1/media") != null || m(r, "POST", "/api/v2/media") != null) return upload(r, me);
        if (m(r, "GET", "/api/v2/search") != null) return search(r, true);
        if (m(r, "GET", "/api/v1/search") != null) return search(r, false);
        return notFound();
    }

    private Reply createApp(Req r) {
        String name = r.get("client_name"), redirect = r.get("redirect_uris");
        if (name == null || redirect == null) return error(422, "Validation failed: client_name and redirect_uris are required");
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(store.nextId()));
        o.addProperty("name", name);
        o.addProperty("website", r.get("website"));
        o.addProperty("redirect_uri", redirect);
        o.addProperty("client_id", secret());
        o.addProperty("client_secret", secret());
        o.addProperty("scopes", r.get("scopes") == null ? "read" : r.get("scopes"));
        store.apps.put(o.get("client_id").getAsString(), o);
        return json(200, o);
    }

    private JsonObject app(Req r) {
        JsonObject app = store.apps.get(r.get("client_id"));
        String uri = r.get("redirect_uri");
        return app != null && uri != null && List.of(app.get("redirect_uri").getAsString().split("\\s+")).contains(uri) ? app : null;
    }

    private Reply authorizeForm(Req r) {
        if (app(r) == null) return html(400, "<p>Unknown client_id or redirect_uri.</p>");
        return html(200, form(r, null));
    }

    private String form(Req r, String err) {
        StringBuilder b = new StringBuilder("<h1>Sign in</h1><p>").append(Store.esc(app(r).get("name").getAsString()))
                .append(" asks for: ").append(Store.esc(String.valueOf(r.get("scope")))).append("</p>");
        if (err != null) b.append("<p class=\"error\">").append(err).append("</p>");
        b.append("<form method=\"post\" action=\"/oauth/authorize\">");
        for (String k : new String[]{"client_id", "redirect_uri", "response_type", "scope"}) {
            if (r.get(k) != null) b.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(Store.esc(r.get(k))).append("\">");
        }
        return b.append("<label>Username <input name=\"username\" autofocus></label> ")
                .append("<label>Password <input type=\"password\" name=\"password\"></label> ")
                .append("<button type=\"submit\">Authorize</button></form>").toString();
    }

    private Reply authorize(Req r) {
        if (app(r) == null) return html(400, "<p>Unknown client_id or redirect_uri.</p>");
        Store.User u = r.get("username") == null ? null : store.byName(r.get("username"));
        if (u == null || !u.password.equals(r.get("password"))) return html(200, form(r, "Invalid username or password."));
        String code = secret(), uri = r.get("redirect_uri");
        store.codes.put(code, new String[]{u.username, r.get("client_id"), uri, r.get("scope") == null ? "read" : r.get("scope")});
        Reply rep = new Reply();
        rep.code = 302;
        rep.headers.put("Location", uri + (uri.contains("?") ? "&" : "?") + "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8));
        return rep;
    }

    private Reply token(Req r) {
        JsonObject app = store.apps.get(r.get("client_id"));
        if (app == null || !app.get("client_secret").getAsString().equals(r.get("client_secret"))) {
            return oauthError(401, "invalid_client", "Client authentication failed.");
        }
        // Mastodon also issues tokens for the client_credentials grant; this stub answers every
        // grant other than authorization_code with unsupported_grant_type.
        if (!"authorization_code".equals(r.get("grant_type"))) return oauthError(400, "unsupported_grant_type", "Only authorization_code is supported.");
        String[] c = r.get("code") == null ? null : store.codes.get(r.get("code"));
        if (c == null || !c[1].equals(r.get("client_id")) || !c[2].equals(r.get("redirect_uri"))) {
            return oauthError(400, "invalid_grant", "The authorization code is invalid, expired or was issued to another client.");
        }
        store.codes.remove(r.get("code"));
        String token = secret();
        store.tokens.put(token, store.byName(c[0]).id);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "Bearer");
        o.addProperty("scope", c[3]);
        o.addProperty("created_at", Instant.now().getEpochSecond());
        return json(200, o);
    }

    private Reply relate(long me, long other, String action) {
        switch (action) {
            case "follow":
                if (me == other || Store.has(store.blocks, me, other) || Store.has(store.blocks, other, me)) return error(403, "This action is not allowed");
                if (!Store.has(store.follows, me, other)) store.notify(other, me, "follow", null, store.link(store.follows, me, other).id);
                break;
            case "unfollow":
                store.unlink(store.follows, me, other);
                break;
            case "block":
                if (me == other) return error(403, "This action is not allowed");
                store.link(store.blocks, me, other);
                store.unlink(store.follows, me, other);
                store.unlink(store.follows, other, me);
                break;
            case "unblock":
                store.unlink(store.blocks, me, other);
                break;
            case "mute":
                if (me == other) return error(403, "This action is not allowed");
                store.link(store.mutes, me, other);
                break;
            case "unmute":
                store.unlink(store.mutes, me, other);
                break;
            default:
                return notFound();
        }
        return json(200, store.relationship(me, other));
    }

    private Reply postStatus(Req r, long me) {
        String text = r.get("status") == null ? "" : r.get("status");
        List<Long> mediaIds = new ArrayList<>();
        for (String id : r.list("media_ids")) {
            Store.Media md = store.media.get(num(id));
            if (md != null && md.ownerId == me) mediaIds.add(md.id);
        }
        if (text.trim().isEmpty() && mediaIds.isEmpty()) return error(422, "Validation failed: Text can't be blank");
        String spoiler = r.get("spoiler_text") == null ? "" : r.get("spoiler_text");
        boolean sensitive = "true".equals(r.get("sensitive")) || "1".equals(r.get("sensitive")) || !spoiler.isEmpty();
        Long reply = r.get("in_reply_to_id") == null || r.get("in_reply_to_id").isEmpty() ? null : num(r.get("in_reply_to_id"));
        Store.Status s = store.post(me, text, reply, spoiler, sensitive, r.get("visibility"), mediaIds);
        return json(200, store.status(r.host, me, s));
    }

    private Reply statusAction(Req r, long me, Store.Status s, String action) {
        String h = r.host;
        Store.Status orig = s.reblogOf == null ? s : store.statuses.get(s.reblogOf);
        switch (action) {
            case "GET":
                return json(200, store.status(h, me, s));
            case "DELETE": {
                if (s.accountId != me) return error(403, "This action is not allowed");
                JsonObject o = store.status(h, me, s);
                o.addProperty("text", s.text);
                store.delete(s);
                return json(200, o);
            }
            case "context": {
                JsonArray anc = new JsonArray(), desc = new JsonArray();
                List<Store.Status> up = new ArrayList<>();
                for (Store.Status p = parent(s); p != null; p = parent(p)) up.add(0, p);
                up.stream().filter(p -> !store.hidden(me, p)).forEach(p -> anc.add(store.status(h, me, p)));
                descendants(h, me, s.id, desc);
                JsonObject o = new JsonObject();
                o.add("ancestors", anc);
                o.add("descendants", desc);
                return json(200, o);
            }
            case "reblog":
                return json(200, store.status(h, me, store.reblog(me, orig)));
            case "unreblog": {
                Store.Status rb = store.reblogOf(me, orig.id);
                if (rb != null) store.delete(rb);
                return json(200, store.status(h, me, orig));
            }
            case "favourite":
                if (!Store.has(store.favourites, me, orig.id)) {
                    store.notify(orig.accountId, me, "favourite", orig.id, store.link(store.favourites, me, orig.id).id);
                }
                return json(200, store.status(h, me, orig));
            case "unfavourite":
                store.unlink(store.favourites, me, orig.id);
                return json(200, store.status(h, me, orig));
            default:
                return notFound();
        }
    }

    private Store.Status parent(Store.Status s) {
        return s.inReplyToId == null ? null : store.statuses.get(s.inReplyToId);
    }

    private void descendants(String h, long me, long id, JsonArray out) {
        for (Store.Status c : store.statuses.values()) {
            if (Long.valueOf(id).equals(c.inReplyToId) && !store.hidden(me, c)) {
                out.add(store.status(h, me, c));
                descendants(h, me, c.id, out);
            }
        }
    }

    private Reply upload(Req r, long me) {
        if (r.file == null) return error(422, "Validation failed: File can't be blank");
        Store.Media md = new Store.Media();
        md.id = store.nextId();
        md.ownerId = me;
        md.bytes = r.file;
        String type = r.fileType != null && !r.fileType.equals("null") ? r.fileType : URLConnection.guessContentTypeFromName(r.fileName);
        md.contentType = type == null ? "application/octet-stream" : type;
        md.type = md.contentType.startsWith("image/") ? "image" : md.contentType.startsWith("video/") ? "video" : "unknown";
        md.description = r.get("description");
        store.media.put(md.id, md);
        return json(200, store.attachment(r.host, md));
    }

    private Reply search(Req r, boolean v2) {
        String q = r.get("q") == null ? "" : r.get("q").trim().toLowerCase();
        String name = q.replaceFirst("^[@#]", "").replaceFirst("@.*$", "");
        JsonArray accounts = new JsonArray(), tags = new JsonArray();
        if (!name.isEmpty()) {
            for (Store.User u : store.users.values()) {
                if (u.username.toLowerCase().contains(name) || u.displayName.toLowerCase().contains(name)) accounts.add(store.account(r.host, u));
            }
            TreeSet<String> known = new TreeSet<>();
            store.statuses.values().forEach(s -> known.addAll(s.tags));
            for (String t : known) {
                if (t.contains(name)) {
                    if (v2) tags.add(store.tag(r.host, t, true));
                    else tags.add(t);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("accounts", accounts);
        // Statuses are never searched here, so this list is always empty, while Mastodon can
        // return matching statuses.
        o.add("statuses", new JsonArray());
        o.add("hashtags", tags);
        return json(200, o);
    }

    private List<Long> statusKeys(java.util.function.Predicate<Store.Status> keep) {
        return store.statuses.values().stream().filter(keep).map(s -> s.id).collect(Collectors.toList());
    }

    private Reply linkPage(Req r, List<Store.Link> links, java.util.function.Predicate<Store.Link> keep,
                           java.util.function.Function<Store.Link, JsonElement> render) {
        Map<Long, Store.Link> byId = new LinkedHashMap<>();
        for (Store.Link l : links) if (keep.test(l)) byId.put(l.id, l);
        return paged(r, new ArrayList<>(byId.keySet()), k -> render.apply(byId.get(k)));
    }

    /** One page of keys (newest first) by max_id, since_id, min_id and limit, with its Link header. */
    private Reply paged(Req r, List<Long> keys, LongFunction<JsonElement> render) {
        keys.sort(Comparator.reverseOrder());
        Long max = optNum(r.get("max_id")), since = optNum(r.get("since_id")), min = optNum(r.get("min_id"));
        Long lim = optNum(r.get("limit"));
        // Every list here defaults to 20 items and is capped at 40. In Mastodon those numbers hold
        // for status lists, but followers, following, blocks and notifications default to 40 and
        // are capped at 80.
        int limit = lim == null || lim < 1 ? 20 : (int) Math.min(lim, 40);
        List<Long> sel = keys.stream().filter(k -> (max == null || k < max) && (since == null || k > since) && (min == null || k > min))
                .collect(Collectors.toList());
        List<Long> page = min != null ? sel.subList(Math.max(0, sel.size() - limit), sel.size()) : sel.subList(0, Math.min(limit, sel.size()));
        JsonArray out = new JsonArray();
        page.forEach(k -> out.add(render.apply(k)));
        Reply rep = json(200, out);
        List<String> link = new ArrayList<>();
        // The next and prev links carry only max_id or min_id, so filters from the request such as
        // limit or exclude_types drop out when a client follows them; Mastodon keeps those
        // parameters in its pagination links.
        String base = "https://" + r.host + r.path;
        if (!page.isEmpty() && keys.get(keys.size() - 1) < page.get(page.size() - 1)) {
            link.add("<" + base + "?max_id=" + page.get(page.size() - 1) + ">; rel=\"next\"");
        }
        if (!page.isEmpty()) link.add("<" + base + "?min_id=" + page.get(0) + ">; rel=\"prev\"");
        if (!link.isEmpty()) rep.headers.put("Link", String.join(", ", link));
        return rep;
    }

    private static long num(String s) {
        Long n = optNum(s);
        return n == null ? -1 : n;
    }

    private static Long optNum(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String secret() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static Reply json(int code, JsonElement body) {
        Reply rep = new Reply();
        rep.code = code;
        rep.type = "application/json; charset=utf-8";
        rep.body = body.toString().getBytes(StandardCharsets.UTF_8);
        return rep;
    }

    private static Reply error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return json(code, o);
    }

    private static Reply oauthError(int code, String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return json(code, o);
    }

    private static Reply notFound() {
        return error(404, "Record not found");
    }

    private static Reply html(int code, String body) {
        Reply rep = new Reply();
        rep.code = code;
        rep.type = "text/html; charset=utf-8";
        rep.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        return rep;
    }

    private static Reply bytes(byte[] b, String type) {
        Reply rep = new Reply();
        rep.code = 200;
        rep.type = type;
        rep.body = b;
        return rep;
    }
}
