// Stand-in for a Mastodon-style server, used by the app's start command and tests: one parsed request.
package mastostub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Method, path, Host and the parameters of the query string and of a form, multipart or JSON body. */
final class Req {
    final String method;
    final String path;
    final String host;
    final String bearer;
    final Map<String, List<String>> params = new LinkedHashMap<>();
    byte[] file;
    String fileName;
    String fileType;

    Req(HttpExchange ex, String defaultHost) throws IOException {
        method = ex.getRequestMethod().toUpperCase();
        String p = ex.getRequestURI().getPath();
        path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null || h.isEmpty() ? defaultHost : h;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only the Authorization header yields a token in this stub, while Mastodon also accepts
        // an access_token parameter.
        bearer = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        parseForm(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0 || type == null) return;
        String lower = type.toLowerCase();
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        } else if (lower.startsWith("application/json")) {
            parseJson(new String(body, StandardCharsets.UTF_8));
        } else if (lower.startsWith("multipart/form-data")) {
            int b = lower.indexOf("boundary=");
            if (b >= 0) parseMultipart(body, type.substring(b + 9).split(";")[0].replace("\"", "").trim());
        }
    }

    String get(String name) {
        List<String> v = params.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** Values of name and of name[] (repeated keys). */
    List<String> list(String name) {
        List<String> out = new ArrayList<>(params.getOrDefault(name, List.of()));
        out.addAll(params.getOrDefault(name + "[]", List.of()));
        return out;
    }

    private void add(String k, String v) {
        params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
    }

    private void parseForm(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseJson(String s) {
        JsonElement root;
        try {
            root = JsonParser.parseString(s);
        } catch (RuntimeException e) {
            return;
        }
        if (!root.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : ((JsonObject) root).entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonArray()) {
                String k = e.getKey().endsWith("[]") ? e.getKey() : e.getKey() + "[]";
                v.getAsJsonArray().forEach(x -> add(k, x.isJsonPrimitive() ? x.getAsString() : x.toString()));
            } else if (v.isJsonPrimitive()) {
                add(e.getKey(), v.getAsString());
            }
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || next < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(body, headEnd + 4, next - headEnd - 4);
            String name = attr(head, "name"), fname = attr(head, "filename");
            if (fname != null) {
                // Other file parts, such as the thumbnail Mastodon accepts for media, are ignored
                // by this stub, and a later part named file replaces an earlier one.
                if ("file".equals(name)) {
                    file = data.toByteArray();
                    fileName = fname;
                    for (String line : head.split("\r\n")) {
                        if (line.toLowerCase().startsWith("content-type:")) fileType = line.substring(13).trim();
                    }
                }
            } else if (name != null) {
                add(name, data.toString(StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
