/*
 * Stand-in for the app's servers, which can't be had here: the API server (JSON-RPC 2.0 posts to
 * /v1.1/, see ServerApiInterface), the upload server (multipart posts to /upload/{unixtime}/{hash}/
 * answered with XML holding share, url and thumb, see UploadApiInterface and ImageUploader) and
 * the image, thumb and share URLs it hands out. Everything it is sent (users, attached apps with
 * their tokens, screenshots with dates and owners, deletions, abuse reports) is kept in memory,
 * and every answer is worked out from that. Listens on 127.0.0.1 only.
 */
package com.welrerex.lightshot.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/**
 * Every request goes through handle, which sends JSON-RPC posts to rpc, uploads to upload (or to
 * the set uploadError status) and every GET to serveFile. rpc and upload are synchronized on the
 * stub, and serveFile does its lookups under the same lock, because the cached pool runs exchanges
 * on many threads at once. A user token comes from user_login_ext and an app token bound to it
 * from attach_application_ext. Uploads carrying that app token are owned at once; other uploads
 * stay unsaved until a save call claims them. The maps are public, so code in the same JVM can
 * read what the handlers wrote.
 */
public class ServerStub {

    /**
     * One day in ms, added to end_date so that the whole end day is included.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Only matches() is used, so the time and hash groups just shape the path; the trailing slash
     * is optional.
     */
    private static final Pattern UPLOAD_PATH = Pattern.compile("/upload/(\\d+)/([^/]+)/?");
    /**
     * Group 1 picks image ("i") or thumb ("t"), group 2 the id36; the extension is not checked, so
     * "/t/10000.png" still asks for the thumb of "10000".
     */
    private static final Pattern FILE_PATH = Pattern.compile("/([it])/([0-9a-z]+)\\.\\w+");
    /**
     * The ';' or space before name= keeps filename="..." from matching, since there "name" follows
     * 'e'.
     */
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    /**
     * Case-insensitive; stops at whitespace or ';', so a "; charset=..." tail is dropped.
     */
    private static final Pattern PART_TYPE = Pattern.compile("(?i)content-type:\\s*([^\\s;]+)");

    /** A screenshot: the image and thumb bytes, who owns it, and whether it is deleted. */
    public static class Screen {
        /**
         * seq written in base 36, which is also the key in screens and the last segment of every
         * URL.
         */
        public final String id36;
        /**
         * Set when the Screen is built, that is at upload time; the date filters and the
         * newest-first order both use it.
         */
        public final Date date = new Date();
        public final byte[] image;
        public final String imageType;
        /**
         * Null when the upload had no "thumb" part; thumbUrl and serveFile then fall back to the
         * image.
         */
        public byte[] thumb;
        /**
         * The user token, or null when the uploader's app token was unknown.
         */
        public String owner;
        /**
         * get_screen_info answers only for saved screens, and save refuses one that is already
         * saved.
         */
        public boolean saved;
        public boolean deleted;
        public String description = "";
        /**
         * Width and height stay 0 when ImageIO can't read the image and save sends no width.
         */
        public int width;
        public int height;
        /**
         * Breaks ties between screens uploaded in the same millisecond.
         */
        final long seq;

        Screen(long seq, byte[] image, String imageType) {
            this.seq = seq;
            this.id36 = Long.toString(seq, 36);
            this.image = image;
            this.imageType = imageType;
        }
    }

    /**
     * With timestamps off, Jackson writes each Date as ISO-8601 text rather than epoch ms.
     */
    private final ObjectMapper json = new ObjectMapper().disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    private final HttpServer server;
    private final String baseUrl;
    /**
     * Starts at 36^4 = 1,679,616, so the first id36 is "10000" and every id has at least five
     * digits.
     */
    private long nextSeq = 36L * 36 * 36 * 36;
    /** system:identity -> user token */
    public final Map<String, String> users = new HashMap<>();
    /** app token -> user token */
    public final Map<String, String> appTokens = new HashMap<>();
    /** app id -> app token */
    public final Map<String, String> apps = new HashMap<>();
    /**
     * Keyed by id36, in upload order.
     */
    public final Map<String, Screen> screens = new LinkedHashMap<>();
    /** id36 and reason_id of each abuse report */
    public final List<String[]> abuseReports = new ArrayList<>();
    /** When not 0, the HTTP error status the upload server answers every upload with. */
    public volatile int uploadError;

    private ServerStub(int port) throws IOException {
        // Port 0 lets the system pick a free port; baseUrl then reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server-stub");
            // Daemon threads don't keep the JVM alive, which is why main has to block.
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in on a free port and points both of the app's server URLs at it. */
    public static ServerStub start() throws IOException {
        return start(0);
    }

    public static ServerStub start(int port) throws IOException {
        ServerStub stub = new ServerStub(port);
        System.setProperty("lightshot.base_url", stub.baseUrl);
        // One server answers API, upload and file paths, so both properties get the same URL.
        System.setProperty("lightshot.upload_url", stub.baseUrl);
        return stub;
    }

    public static void main(String[] args) throws Exception {
        ServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Server stand-in listening on " + stub.baseUrl());
        // The latch is never counted down, so main waits forever while the daemon threads serve.
        new CountDownLatch(1).await();
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Reads the whole body before routing; any exception becomes a 500 whose body is the exception
     * text.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex);
            if ("POST".equals(ex.getRequestMethod()) && path.equals("/v1.1/")) {
                send(ex, 200, "application/json", rpc(json.readTree(body)));
            } else if ("POST".equals(ex.getRequestMethod()) && uploadError != 0 && UPLOAD_PATH.matcher(path).matches()) {
                send(ex, uploadError, "text/plain", "unavailable".getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(ex.getRequestMethod()) && UPLOAD_PATH.matcher(path).matches()) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                String xml = upload(type == null ? "" : type, body);
                // 400 when upload reports an error in its XML, otherwise 200.
                send(ex, xml.contains("<error>") ? 400 : 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(ex.getRequestMethod())) {
                serveFile(ex, path);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- JSON-RPC ----

    private synchronized byte[] rpc(JsonNode req) throws IOException {
        JsonNode p = req.path("params");
        Map<String, Object> result = new LinkedHashMap<>();
        String method = req.path("method").asText();
        switch (method) {
            case "user_login_ext": {
                String system = str(p, "system");
                String token = str(p, "insystem_token");
                // Only these four systems log in; the same system and identity always map to the
                // same key, and computeIfAbsent keeps the first token for it.
                boolean known = Arrays.asList("fb", "tw", "gg", "gg2").contains(system);
                if (known && !token.trim().isEmpty()) {
                    String key = system + ":" + identity(system, token, str(p, "insystem_token_secret"));
                    users.computeIfAbsent(key, k -> UUID.randomUUID().toString());
                    result.put("user_token", users.get(key));
                }
                // Success follows from whether a token was put: an unknown system or a blank token
                // gives false and no user_token.
                result.put("success", result.containsKey("user_token"));
                break;
            }
            case "attach_application_ext": {
                String appId = str(p, "app_id");
                // The user token must be one that user_login_ext handed out.
                boolean ok = users.containsValue(str(p, "user_token")) && !appId.isEmpty();
                if (ok) {
                    String appToken = UUID.randomUUID().toString();
                    // Re-attaching an app id drops its old token so only the newest works; for a
                    // new id apps.get gives null and the remove does nothing.
                    appTokens.remove(apps.get(appId));
                    apps.put(appId, appToken);
                    appTokens.put(appToken, str(p, "user_token"));
                    result.put("app_token", appToken);
                }
                result.put("success", ok);
                break;
            }
            case "detach_application_ext": {
                String appToken = str(p, "app_token");
                // A stale or wrong token for that app id fails and removes nothing.
                boolean ok = appToken.equals(apps.get(str(p, "app_id")));
                if (ok) {
                    apps.remove(str(p, "app_id"));
                    appTokens.remove(appToken);
                }
                result.put("success", ok);
                break;
            }
            case "get_user_screens_ext":
            case "search_user_screens": {
                // An unknown app token gives null here, so every screen is skipped and the answer
                // has success false and total 0.
                String user = appTokens.get(str(p, "app_token"));
                String query = str(p, "query").toLowerCase(Locale.ROOT);
                Date from = date(p.get("start_date"));
                Date to = date(p.get("end_date"));
                List<Screen> list = new ArrayList<>();
                for (Screen s : screens.values()) {
                    if (user == null || !user.equals(s.owner) || s.deleted) continue;
                    // An empty query matches all; otherwise id36 or description must contain it,
                    // ignoring case.
                    if (!query.isEmpty() && !s.id36.contains(query) && !s.description.toLowerCase(Locale.ROOT).contains(query)) continue;
                    if (from != null && s.date.before(from)) continue;
                    // The picked end day counts whole.
                    if (to != null && s.date.getTime() >= to.getTime() + DAY) continue;
                    list.add(s);
                }
                list.sort(NEWEST_FIRST);
                // total is counted before paging, so it stays the same across pages.
                int total = list.size();
                Screen start = screens.get(str(p, "start_id36"));
                if (start != null) {
                    // Drops start_id36 and everything newer, so the page begins just after it; an
                    // unknown id36 drops nothing.
                    list.removeIf(s -> NEWEST_FIRST.compare(s, start) <= 0);
                }
                int count = p.path("count").asInt(0);
                // count 0 or missing means no limit.
                if (count > 0 && list.size() > count) list = list.subList(0, count);
                List<Map<String, Object>> out = new ArrayList<>();
                for (Screen s : list) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id36", s.id36);
                    m.put("date", s.date);
                    m.put("thumb", thumbUrl(s));
                    m.put("url", imageUrl(s));
                    m.put("share_url", shareUrl(s));
                    m.put("description", s.description);
                    out.add(m);
                }
                result.put("success", user != null);
                result.put("total", total);
                result.put("screens", out);
                break;
            }
            case "get_screen_info": {
                // Looks the screen up by the URL's last path segment, as in a share URL ending in
                // the id36.
                Screen s = screens.get(lastSegment(str(p, "screen_url")));
                boolean ok = s != null && s.saved && !s.deleted;
                result.put("success", ok);
                if (ok) {
                    result.put("id36", s.id36);
                    // Compares with the user token sent, not an app token.
                    result.put("is_user", s.owner != null && s.owner.equals(str(p, "user_token")));
                    result.put("date", s.date);
                    result.put("description", s.description);
                    result.put("url", imageUrl(s));
                    result.put("thumb", thumbUrl(s));
                    result.put("width", s.width);
                    result.put("height", s.height);
                }
                break;
            }
            case "save": {
                // Registers an image the upload server handed out as a bare url.
                Screen s = screens.get(lastSegment(str(p, "img_url")).replaceAll("\\..*", ""));
                boolean ok = s != null && !s.saved;
                if (ok) {
                    s.saved = true;
                    // An unknown app token leaves owner null: the screen is saved but lists for no
                    // user.
                    s.owner = appTokens.get(str(p, "app_token"));
                    // Without a positive width the sizes read at upload remain.
                    if (p.path("width").asInt() > 0) {
                        s.width = p.path("width").asInt();
                        s.height = p.path("height").asInt();
                    }
                    result.put("url", shareUrl(s));
                } else {
                    result.put("info", s == null ? "unknown image" : "already saved");
                }
                result.put("success", ok);
                break;
            }
            case "delete_screen_ext":
            case "undo_delete_screen_ext": {
                Screen s = screens.get(str(p, "id36"));
                String user = appTokens.get(str(p, "app_token"));
                boolean delete = method.equals("delete_screen_ext");
                // Fails for another user's screen or when the screen is already in the asked-for
                // state.
                boolean ok = s != null && user != null && user.equals(s.owner) && s.deleted != delete;
                if (ok) s.deleted = delete;
                result.put("success", ok);
                break;
            }
            case "report_abuse": {
                Screen s = screens.get(str(p, "id36"));
                // Fails for unknown or deleted screens or an empty reason_id; repeated reports are
                // all kept.
                boolean ok = s != null && !s.deleted && !str(p, "reason_id").isEmpty();
                if (ok) abuseReports.add(new String[]{s.id36, str(p, "reason_id")});
                result.put("success", ok);
                break;
            }
            default: {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("code", -32601);
                error.put("message", "Method not found: " + method);
                return reply(req, "error", error);
            }
        }
        return reply(req, "result", result);
    }

    private byte[] reply(JsonNode req, String key, Object value) throws IOException {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("jsonrpc", "2.0");
        // The request id is echoed as sent; a missing id becomes JSON null.
        r.put("id", req.get("id"));
        r.put(key, value);
        return json.writeValueAsBytes(r);
    }

    /**
     * Newest date first, then higher seq; seq is unique, so the order is total and start_id36
     * paging is exact.
     */
    private static final Comparator<Screen> NEWEST_FIRST = (a, b) -> {
        int c = b.date.compareTo(a.date);
        return c != 0 ? c : Long.compare(b.seq, a.seq);
    };

    /** Facebook sends the user id as the secret; a Google id token names its user in "sub". */
    private String identity(String system, String token, String secret) {
        // Facebook with a non-empty secret: the secret names the user.
        if (system.equals("fb") && !secret.isEmpty()) return secret;
        String[] jwt = token.split("\\.");
        if (jwt.length == 3) {
            try {
                // The middle JWT part is base64url JSON; padding is not required by this decoder.
                JsonNode claims = json.readTree(Base64.getUrlDecoder().decode(jwt[1]));
                if (claims.hasNonNull("sub")) return claims.get("sub").asText();
            } catch (Exception ignored) {
                // not a JWT: the token itself names the user
            }
        }
        // Any other token, or one whose claims lack "sub", names the user by itself.
        return token;
    }

    private static String str(JsonNode p, String key) {
        JsonNode n = p.get(key);
        // Absent and JSON null both become "", so callers never see null.
        return n == null || n.isNull() ? "" : n.asText();
    }

    /** Dates come as Date.toString() (how the app's JSON-RPC writer sends them), ISO text or epoch ms. */
    private static Date date(JsonNode n) {
        // A number is epoch ms; text is tried as Date.toString with US names, then as ISO; null
        // means no bound.
        if (n == null || n.isNull() || n.asText().isEmpty()) return null;
        if (n.isNumber()) return new Date(n.asLong());
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(n.asText());
        } catch (Exception e) {
            try {
                return new StdDateFormat().parse(n.asText());
            } catch (Exception e2) {
                return null;
            }
        }
    }

    private static String lastSegment(String url) {
        // A string URI.create rejects throws, which handle turns into a 500; "/10000/" still gives
        // "10000" because split drops trailing empties.
        String path = url.isEmpty() ? "" : URI.create(url.trim()).getPath();
        String[] parts = path == null ? new String[0] : path.split("/");
        return parts.length == 0 ? "" : parts[parts.length - 1];
    }

    // ---- upload and files ----

    /** Stores the image part; with a known app token the screen is the app user's and gets a share link at once. */
    private synchronized String upload(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        Map<String, String> types = new HashMap<>();
        // Without a boundary there are no parts, so the upload fails with "no image".
        Map<String, byte[]> parts = b.find() ? multipart(body, b.group(1), types) : new HashMap<>();
        byte[] image = parts.get("image");
        if (image == null || image.length == 0) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>error</status><error>no image</error></response>";
        }
        // nextSeq advances only for accepted images; the part's content type decides the .png or
        // .jpg URL.
        Screen s = new Screen(nextSeq++, image, types.get("image"));
        s.thumb = parts.get("thumb");
        try {
            // ImageIO.read gives null for a format it can't read, leaving the size 0.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
            if (img != null) {
                s.width = img.getWidth();
                s.height = img.getHeight();
            }
        } catch (IOException ignored) {
            // size stays unknown
        }
        String token = parts.containsKey("app_token") ? new String(parts.get("app_token"), StandardCharsets.UTF_8) : "";
        s.owner = appTokens.get(token);
        // Without a known app token the screen stays unsaved and the reply has no share element.
        s.saved = s.owner != null;
        screens.put(s.id36, s);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>success</status>");
        if (s.saved) xml.append("<share>").append(shareUrl(s)).append("</share>");
        xml.append("<url>").append(imageUrl(s)).append("</url><thumb>").append(thumbUrl(s)).append("</thumb></response>");
        return xml.toString();
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary, Map<String, String> types) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            // Skips the delimiter and its CRLF.
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            // A closing "--boundary--" has no later delimiter, so the loop ends there.
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            Matcher name = PART_NAME.matcher(head);
            Matcher type = PART_TYPE.matcher(head);
            if (name.find()) {
                // Body runs from after the blank line to 2 bytes before the next delimiter,
                // dropping its CRLF; a repeated name keeps the later part.
                parts.put(name.group(1), Arrays.copyOfRange(body, headEnd + 4, next - 2));
                // A part without Content-Type is taken as application/octet-stream.
                types.put(name.group(1), type.find() ? type.group(1) : "application/octet-stream");
            }
            pos = next;
        }
        return parts;
    }

    /**
     * Plain byte-by-byte search; -1 when the pattern is absent or longer than data.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** /i/{id36}.ext is the image, /t/{id36}.jpg its thumb, /{id36} the share link (serves the image). */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        Matcher m = FILE_PATH.matcher(path);
        Screen s;
        boolean thumb = false;
        // Lookups happen under the lock, the send after it.
        synchronized (this) {
            if (m.matches()) {
                s = screens.get(m.group(2));
                thumb = m.group(1).equals("t");
            } else {
                // A share path such as "/10000" serves the image; "/" gives "" and so 404.
                s = screens.get(lastSegment(path));
            }
        }
        if (s == null || s.deleted) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else if (thumb && s.thumb != null) {
            send(ex, 200, "image/jpeg", s.thumb);
        } else {
            send(ex, 200, s.imageType, s.image);
        }
    }

    private String imageUrl(Screen s) {
        // Any type containing "png" gives ".png"; everything else, octet-stream included, ".jpg".
        return baseUrl + "i/" + s.id36 + (s.imageType.contains("png") ? ".png" : ".jpg");
    }

    private String thumbUrl(Screen s) {
        return s.thumb != null ? baseUrl + "t/" + s.id36 + ".jpg" : imageUrl(s);
    }

    private String shareUrl(Screen s) {
        return baseUrl + s.id36;
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // -1 tells HttpServer there is no body; otherwise the exact length is sent.
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
