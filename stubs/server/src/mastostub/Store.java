// Stand-in for a Mastodon-style server, used by the app's start command and tests: its in-memory state.
package mastostub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Everything the server knows; every JSON answer is rendered from it. Callers hold the store's lock. */
final class Store {
    static final class User {
        long id;
        String username, password, displayName, note, avatar, header;
        Instant createdAt = Instant.now();
    }

    static final class Status {
        long id, accountId;
        Long inReplyToId, inReplyToAccountId, reblogOf;
        String text = "", spoiler = "", visibility = "public";
        boolean sensitive;
        Instant createdAt = Instant.now();
        List<Long> media = new ArrayList<>();
        Set<Long> mentions = new LinkedHashSet<>();
        Set<String> tags = new LinkedHashSet<>();
    }

    static final class Media {
        long id, ownerId;
        byte[] bytes;
        String contentType, type, description;
    }

    /** A follow, block, mute or favourite: a numbered link from one record to another. */
    static final class Link {
        long id, from, to;
    }

    static final class Notif {
        long id, userId, fromId, activityId;
        Long statusId;
        String type;
        Instant createdAt = Instant.now();
    }

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final Pattern TOKENS = Pattern.compile(
            "(https?://[^\\s<>\"]+)|(?<![\\w/])@(\\w+)(?:@[\\w.\\-]+(?::\\d+)?)?|(?<![\\w&/])#(\\w+)");

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, JsonObject> apps = new LinkedHashMap<>();
    final Map<String, String[]> codes = new LinkedHashMap<>(); // code -> {username, client_id, redirect_uri, scope}
    final Map<String, Long> tokens = new LinkedHashMap<>();
    final Map<Long, Status> statuses = new LinkedHashMap<>();
    final Map<Long, Media> media = new LinkedHashMap<>();
    final List<Link> follows = new ArrayList<>(), blocks = new ArrayList<>(), mutes = new ArrayList<>(), favourites = new ArrayList<>();
    final List<Notif> notifs = new ArrayList<>();
    final Map<String, byte[]> images = new LinkedHashMap<>();
    private long seq = 100;

    Store(Path usersJson) throws IOException {
        JsonArray arr = JsonParser.parseString(Files.readString(usersJson, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("users");
        for (JsonElement e : arr) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            // Users are numbered 1, 2, … in file order, and all other records get ids from 101 up
            // through nextId, while Mastodon issues time-based ids.
            u.id = users.size() + 1;
            u.username = o.get("username").getAsString();
            u.password = o.get("password").getAsString();
            u.displayName = o.get("display_name").getAsString();
            u.note = o.get("note").getAsString();
            u.avatar = o.get("avatar").getAsString();
            u.header = o.get("header").getAsString();
            Color c = Color.decode(o.get("color").getAsString());
            images.put(u.avatar, png(96, 96, c));
            images.put(u.header, png(600, 200, c.darker()));
            users.put(u.id, u);
        }
    }

    private static byte[] png(int w, int h, Color c) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    long nextId() {
        return ++seq;
    }

    User byName(String name) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(name)) return u;
        return null;
    }

    static boolean has(List<Link> links, long from, long to) {
        return links.stream().anyMatch(l -> l.from == from && l.to == to);
    }

    Link link(List<Link> links, long from, long to) {
        for (Link l : links) if (l.from == from && l.to == to) return l;
        Link l = new Link();
        l.id = nextId();
        l.from = from;
        l.to = to;
        links.add(l);
        return l;
    }

    void unlink(List<Link> links, long from, long to) {
        links.removeIf(l -> {
            boolean hit = l.from == from && l.to == to;
            if (hit) notifs.removeIf(n -> n.activityId == l.id);
            return hit;
        });
    }

    /** True when the viewer blocks or mutes the author (or the reblogged author) of s. */
    boolean hidden(long viewer, Status s) {
        Status o = s.reblogOf == null ? s : statuses.get(s.reblogOf);
        for (long a : new long[]{s.accountId, o == null ? s.accountId : o.accountId}) {
            if (has(blocks, viewer, a) || has(mutes, viewer, a) || has(blocks, a, viewer)) return true;
        }
        return false;
    }

    void notify(long to, long from, String type, Long statusId, long activityId) {
        if (to == from || has(blocks, to, from) || has(mutes, to, from)) return;
        Notif n = new Notif();
        n.id = nextId();
        n.userId = to;
        n.fromId = from;
        n.type = type;
        n.statusId = statusId;
        n.activityId = activityId;
        notifs.add(n);
    }

    Status post(long author, String text, Long replyTo, String spoiler, boolean sensitive, String visibility, List<Long> mediaIds) {
        Status s = new Status();
        s.id = nextId();
        s.accountId = author;
        s.text = text;
        s.spoiler = spoiler == null ? "" : spoiler;
        s.sensitive = sensitive;
        if (visibility != null) s.visibility = visibility;
        s.media.addAll(mediaIds);
        Status parent = replyTo == null ? null : statuses.get(replyTo);
        if (parent != null) {
            s.inReplyToId = parent.id;
            s.inReplyToAccountId = parent.accountId;
        }
        Matcher m = TOKENS.matcher(text);
        while (m.find()) {
            // Only the user part is looked up, so @bob@elsewhere mentions the local bob here,
            // where Mastodon resolves the account on that domain.
            User u = m.group(2) == null ? null : byName(m.group(2));
            if (u != null) s.mentions.add(u.id);
            if (m.group(3) != null) s.tags.add(m.group(3).toLowerCase());
        }
        statuses.put(s.id, s);
        for (long u : s.mentions) notify(u, author, "mention", s.id, s.id);
        return s;
    }

    Status reblogOf(long user, long original) {
        for (Status s : statuses.values()) if (s.accountId == user && Long.valueOf(original).equals(s.reblogOf)) return s;
        return null;
    }

    Status reblog(long user, Status original) {
        Status r = reblogOf(user, original.id);
        if (r != null) return r;
        r = new Status();
        r.id = nextId();
        r.accountId = user;
        r.reblogOf = original.id;
        statuses.put(r.id, r);
        notify(original.accountId, user, "reblog", original.id, r.id);
        return r;
    }

    /** Removes s, the reblogs of it and everything pointing at it. */
    void delete(Status s) {
        statuses.remove(s.id);
        notifs.removeIf(n -> n.activityId == s.id || Long.valueOf(s.id).equals(n.statusId));
        favourites.removeIf(f -> f.to == s.id);
        for (Status r : new ArrayList<>(statuses.values())) if (Long.valueOf(s.id).equals(r.reblogOf)) delete(r);
    }

    String url(String host, String path) {
        return "https://" + host + path;
    }

    JsonObject account(String host, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(u.id));
        o.addProperty("username", u.username);
        o.addProperty("acct", u.username);
        o.addProperty("display_name", u.displayName);
        // locked and bot are always false here, while Mastodon reports each account's own
        // settings.
        o.addProperty("locked", false);
        o.addProperty("bot", false);
        o.addProperty("created_at", ISO.format(u.createdAt));
        o.addProperty("note", u.note);
        o.addProperty("url", url(host, "/@" + u.username));
        o.addProperty("avatar", url(host, u.avatar));
        o.addProperty("avatar_static", url(host, u.avatar));
        o.addProperty("header", url(host, u.header));
        o.addProperty("header_static", url(host, u.header));
        o.addProperty("followers_count", follows.stream().filter(l -> l.to == u.id).count());
        o.addProperty("following_count", follows.stream().filter(l -> l.from == u.id).count());
        o.addProperty("statuses_count", statuses.values().stream().filter(s -> s.accountId == u.id).count());
        o.add("emojis", new JsonArray());
        o.add("fields", new JsonArray());
        return o;
    }

    JsonObject relationship(long me, long other) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(other));
        o.addProperty("following", has(follows, me, other));
        o.addProperty("followed_by", has(follows, other, me));
        o.addProperty("blocking", has(blocks, me, other));
        o.addProperty("muting", has(mutes, me, other));
        // requested is always false, and relationship keys Mastodon also sends, such as
        // blocked_by, are absent.
        o.addProperty("requested", false);
        return o;
    }

    JsonObject status(String host, long viewer, Status s) {
        User a = users.get(s.accountId);
        Status shown = s.reblogOf == null ? s : statuses.get(s.reblogOf);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(s.id));
        o.addProperty("uri", url(host, "/users/" + a.username + "/statuses/" + s.id));
        o.addProperty("url", url(host, "/@" + a.username + "/" + s.id));
        o.addProperty("created_at", ISO.format(s.createdAt));
        o.add("account", account(host, a));
        o.addProperty("in_reply_to_id", s.inReplyToId == null ? null : String.valueOf(s.inReplyToId));
        o.addProperty("in_reply_to_account_id", s.inReplyToAccountId == null ? null : String.valueOf(s.inReplyToAccountId));
        o.add("reblog", s.reblogOf == null ? JsonNull.INSTANCE : status(host, viewer, shown));
        o.addProperty("content", s.reblogOf == null ? html(host, s.text) : "");
        o.addProperty("spoiler_text", s.spoiler);
        o.addProperty("sensitive", s.sensitive);
        o.addProperty("visibility", s.visibility);
        o.addProperty("reblogs_count", statuses.values().stream().filter(r -> Long.valueOf(shown.id).equals(r.reblogOf)).count());
        o.addProperty("favourites_count", favourites.stream().filter(f -> f.to == shown.id).count());
        o.addProperty("replies_count", statuses.values().stream().filter(r -> Long.valueOf(shown.id).equals(r.inReplyToId)).count());
        o.addProperty("reblogged", reblogOf(viewer, shown.id) != null);
        o.addProperty("favourited", has(favourites, viewer, shown.id));
        // muted is always false, though Mastodon sets it for a conversation the viewer muted; keys
        // such as poll, card and language are absent rather than null.
        o.addProperty("muted", false);
        JsonArray att = new JsonArray();
        for (long id : s.media) if (media.containsKey(id)) att.add(attachment(host, media.get(id)));
        o.add("media_attachments", att);
        JsonArray men = new JsonArray();
        for (long id : s.mentions) {
            User u = users.get(id);
            JsonObject m = new JsonObject();
            m.addProperty("id", String.valueOf(u.id));
            m.addProperty("username", u.username);
            m.addProperty("acct", u.username);
            m.addProperty("url", url(host, "/@" + u.username));
            men.add(m);
        }
        o.add("mentions", men);
        JsonArray tags = new JsonArray();
        for (String t : s.tags) tags.add(tag(host, t, false));
        o.add("tags", tags);
        o.add("emojis", new JsonArray());
        return o;
    }

    JsonObject tag(String host, String name, boolean history) {
        JsonObject t = new JsonObject();
        t.addProperty("name", name);
        t.addProperty("url", url(host, "/tags/" + name));
        // history is an empty array here, while Mastodon lists recent daily use counts.
        if (history) t.add("history", new JsonArray());
        return t;
    }

    JsonObject attachment(String host, Media m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(m.id));
        o.addProperty("type", m.type);
        o.addProperty("url", url(host, "/media/" + m.id + "/original"));
        o.addProperty("preview_url", url(host, "/media/" + m.id + "/small"));
        // No meta or blurhash keys, both of which Mastodon includes for images.
        o.add("remote_url", JsonNull.INSTANCE);
        o.addProperty("text_url", url(host, "/media/" + m.id));
        o.addProperty("description", m.description);
        return o;
    }

    JsonObject notification(String host, long viewer, Notif n) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(n.id));
        o.addProperty("type", n.type);
        o.addProperty("created_at", ISO.format(n.createdAt));
        o.add("account", account(host, users.get(n.fromId)));
        Status s = n.statusId == null ? null : statuses.get(n.statusId);
        o.add("status", s == null ? JsonNull.INSTANCE : status(host, viewer, s));
        return o;
    }

    /** Text as Mastodon-style HTML: paragraphs, line breaks, links, mentions and hashtags. */
    String html(String host, String text) {
        StringBuilder out = new StringBuilder("<p>");
        Matcher m = TOKENS.matcher(text);
        int last = 0;
        while (m.find()) {
            out.append(esc(text.substring(last, m.start())));
            User u = m.group(2) == null ? null : byName(m.group(2));
            if (m.group(1) != null) {
                // Mastodon splits long link text into invisible and ellipsis spans; here the full
                // URL is shown as it is.
                out.append("<a href=\"").append(esc(m.group(1))).append("\" rel=\"nofollow noopener\" target=\"_blank\">")
                        .append(esc(m.group(1))).append("</a>");
            } else if (u != null) {
                // Mastodon wraps a mention link in a span with class h-card, which this markup
                // lacks.
                out.append("<a href=\"").append(url(host, "/@" + u.username))
                        .append("\" class=\"u-url mention\">@<span>").append(u.username).append("</span></a>");
            } else if (m.group(3) != null) {
                out.append("<a href=\"").append(url(host, "/tags/" + m.group(3).toLowerCase()))
                        .append("\" class=\"mention hashtag\" rel=\"tag\">#<span>").append(m.group(3)).append("</span></a>");
            } else {
                out.append(esc(m.group()));
            }
            last = m.end();
        }
        out.append(esc(text.substring(last)));
        return out.append("</p>").toString().replace("\r\n", "\n").replace("\n\n", "</p><p>").replace("\n", "<br />");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
