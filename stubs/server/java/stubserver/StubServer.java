/*
 * Stand-in for the social network's servers, for runs and tests on this machine (none of the real ones can be had
 * here): the API host (/method/<name>, with `execute` run by Mozilla Rhino), the OAuth host's direct auth (/token)
 * with its captcha images (/captcha.png), the long-poll server (/lp), the upload server (/upload, its files served
 * back under /files/), the desktop site's sign-in by exchange token (/login, see Site) and, outside the social network,
 * the speech service (/speech, see Speech), the chat wallpaper catalog (see Wallpapers) and Last.fm's web service (see
 * LastFm). Plain HTTP on 127.0.0.1.
 * Its state lives in memory, seeded from stubs/server/data.json ("{base}" there stands for this server's URL); every
 * answer is computed from that state and the request. Each area adds the methods its jobs call in Methods.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {
    /** The seed file, found from the working directory (the checkout's top). */
    public static final File DATA = new File("stubs/server/data.json");

    JSONObject state;
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    final Map<Integer, List<JSONArray>> events = new HashMap<>();
    final Map<Integer, String> pollKeys = new HashMap<>();
    final Map<String, byte[]> uploads = new LinkedHashMap<>();
    final Map<String, Integer> exchangeTokens = new HashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    Methods methods;
    private final HttpServer http;
    int eventTs = 1;

    private StubServer(String seed, int port) throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.state = new JSONObject(seed.replace("{base}", url()));
        this.methods = new Methods(this);
        // the seed's pictures ("{base}/files/seed-photo") are one plain placeholder image
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(0x5B7FA6));
        g.fillRect(0, 0, 640, 480);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        uploads.put("seed-photo", png.toByteArray());
        // and the animated sticker ("{base}/files/seed-animation") a Lottie animation: a circle growing for one second
        uploads.put("seed-animation", ("{\"v\":\"5.5.7\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":128,\"h\":128,\"layers\":[{\"ty\":4,\"ind\":1,"
                + "\"ip\":0,\"op\":30,\"st\":0,\"ks\":{\"p\":{\"a\":0,\"k\":[64,64]},\"s\":{\"a\":1,\"k\":[{\"t\":0,\"s\":[50,50]},{\"t\":30,\"s\":[100,100]}]}},"
                + "\"shapes\":[{\"ty\":\"el\",\"p\":{\"a\":0,\"k\":[0,0]},\"s\":{\"a\":0,\"k\":[100,100]}},{\"ty\":\"fl\",\"c\":{\"a\":0,\"k\":[0.36,0.5,0.65,1]},\"o\":{\"a\":0,\"k\":100}}]}]}").getBytes(StandardCharsets.UTF_8));
        JSONObject seeded = state.optJSONObject("tokens");
        if (seeded != null)
            for (java.util.Iterator<String> it = seeded.keys(); it.hasNext(); ) {
                String token = it.next();
                tokens.put(token, seeded.getInt(token));
            }
        http.createContext("/method/", ex -> answer(ex, () -> api(ex)));
        http.createContext("/token", ex -> answer(ex, () -> directAuth(params(ex))));
        http.createContext("/lp", ex -> answer(ex, () -> longPoll(params(ex))));
        http.createContext("/upload", ex -> answer(ex, () -> upload(ex)));
        http.createContext("/captcha.png", this::captchaImage);
        http.createContext("/files/", this::file);
        http.createContext("/speech", ex -> answer(ex, () -> Speech.transcript(readAll(ex.getRequestBody()))));
        Site.register(this, http);
        Wallpapers.register(this, http);
        LastFm.register(this, http);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** Starts a server seeded from data.json; port 0 takes a free one. */
    public static StubServer start(int port) throws IOException, JSONException {
        return new StubServer(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8), port);
    }

    /** The base URL, with its scheme, as the app's host settings take it. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The key that the captcha with this sid shows (its image draws it), for a test that reads it as a person would. */
    public synchronized String captchaKey(String sid) {
        return captchas.get(sid);
    }

    /** What account.registerDevice stored for this user, or null. */
    public synchronized JSONObject device(int userId) {
        JSONObject devices = state.optJSONObject("devices");
        return devices == null ? null : devices.optJSONObject(String.valueOf(userId));
    }

    // ---- requests

    interface Answer {
        Object get() throws Exception;
    }

    private void answer(HttpExchange ex, Answer answer) throws IOException {
        Object result;
        try {
            result = answer.get();
        } catch (ApiError e) {
            result = e.toJson();
        } catch (Exception e) {
            result = new ApiError(1, "Unknown error occurred: " + e).toJson();
        }
        byte[] body = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseQuery(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.startsWith("application/x-www-form-urlencoded"))
            parseQuery(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A one-time token of this user (auth.getExchangeToken), taken by the site's /login. */
    synchronized String newToken(int user, String kind) {
        String token = kind + Long.toHexString(random.nextLong());
        exchangeTokens.put(token, user);
        return token;
    }

    private Object api(HttpExchange ex) throws Exception {
        String method = ex.getRequestURI().getPath().substring("/method/".length());
        Map<String, String> params = params(ex);
        Integer user;
        synchronized (this) {
            user = tokens.get(params.get("access_token"));
        }
        if (user == null)
            throw new ApiError(5, "User authorization failed: invalid access_token");
        return new JSONObject().put("response", call(method, params, user));
    }

    /** Runs one API method for this user; `execute` runs its code against the same methods. */
    Object call(String method, Map<String, String> params, int user) throws Exception {
        if (method.equals("execute"))
            return Execute.run(this, params, user);
        synchronized (this) {
            return methods.call(method, params, user);
        }
    }

    // ---- direct auth (the OAuth host)

    private synchronized Object directAuth(Map<String, String> p) throws JSONException {
        JSONObject user = null;
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.optString("login").equals(p.get("username")) || u.optString("screen_name").equals(p.get("username")))
                user = u;
        }
        if (user == null || !user.optString("password").equals(p.get("password")))
            return new JSONObject().put("error", "invalid_client").put("error_description", "Username or password is incorrect");
        if (user.optBoolean("captcha")) {
            String sid = p.get("captcha_sid");
            String key = sid == null ? null : captchas.remove(sid);
            if (key == null || !key.equals(p.get("captcha_key"))) {
                sid = String.valueOf(1000000 + random.nextInt(9000000));
                captchas.put(sid, String.valueOf(10000 + random.nextInt(90000)));
                return new JSONObject().put("error", "need_captcha").put("captcha_sid", sid)
                        .put("captcha_img", url() + "/captcha.png?sid=" + sid);
            }
        }
        String code = user.optString("code_2fa", null);
        if (code != null && !code.equals(p.get("code")))
            return new JSONObject().put("error", "need_validation").put("validation_type",
                    "1".equals(p.get("force_sms")) ? "2fa_sms" : "2fa_app")
                    .put("error_description", p.containsKey("code") ? "Wrong code" : "Enter the code from the app");
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, user.getInt("id"));
        return new JSONObject().put("access_token", token).put("expires_in", 0).put("user_id", user.getInt("id"));
    }

    private void captchaImage(HttpExchange ex) throws IOException {
        String key;
        synchronized (this) {
            key = captchas.get(params(ex).get("sid"));
        }
        if (key == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(130, 50, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 130, 50);
        g.setColor(java.awt.Color.BLACK);
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, 28));
        g.drawString(key, 12, 36);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }

    // ---- long poll

    /** Queues a long-poll update for this user (the message-writing methods call it). */
    synchronized void event(int user, Object... update) {
        JSONArray u = new JSONArray();
        for (Object o : update) u.put(o);
        events.computeIfAbsent(user, k -> new ArrayList<>()).add(new JSONArray().put(eventTs++).put(u));
        notifyAll();
    }

    synchronized String pollKey(int user) {
        return pollKeys.computeIfAbsent(user, k -> Long.toHexString(random.nextLong()));
    }

    private synchronized Object longPoll(Map<String, String> p) throws Exception {
        Integer user = null;
        for (Map.Entry<Integer, String> e : pollKeys.entrySet())
            if (e.getValue().equals(p.get("key"))) user = e.getKey();
        if (user == null || !"a_check".equals(p.get("act")))
            return new JSONObject().put("failed", 2);
        int ts = Integer.parseInt(p.getOrDefault("ts", "0"));
        // Only a ts beyond the counter is refused with failed 1 here. The queue is never trimmed,
        // so an old ts, 0 included, replays every event still held. The social network's long-poll
        // server instead answers failed 1 once the history for that ts is lost.
        if (ts > eventTs)
            return new JSONObject().put("failed", 1).put("ts", eventTs);
        long until = System.currentTimeMillis() + 1000L * Math.min(25, Integer.parseInt(p.getOrDefault("wait", "25")));
        JSONArray updates = new JSONArray();
        while (true) {
            for (JSONArray e : events.getOrDefault(user, new ArrayList<>()))
                if (e.getInt(0) >= ts) updates.put(e.get(1));
            long left = until - System.currentTimeMillis();
            if (updates.length() > 0 || left <= 0) break;
            wait(left);
        }
        return new JSONObject().put("ts", eventTs).put("pts", eventTs).put("updates", updates);
    }

    // ---- uploads

    private Object upload(HttpExchange ex) throws IOException, JSONException {
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = type == null || !type.contains("boundary=") ? null : type.substring(type.indexOf("boundary=") + 9);
        Map<String, String> query = new HashMap<>();
        parseQuery(ex.getRequestURI().getRawQuery(), query);
        String kind = query.getOrDefault("kind", "0");
        String field = "file", name = "file";
        byte[] file = body;
        if (boundary != null) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int part = text.indexOf("--" + boundary);
            int headersEnd = text.indexOf("\r\n\r\n", part);
            int end = text.indexOf("\r\n--" + boundary, headersEnd);
            String headers = text.substring(part, headersEnd);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(headers);
            if (m.find()) {
                field = m.group(1);
                if (m.group(3) != null) name = m.group(3);
            }
            file = text.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        }
        String id;
        synchronized (this) {
            id = "upload" + (uploads.size() + 1);
            uploads.put(id, file);
        }
        JSONObject saved = new JSONObject().put("id", id).put("name", name).put("size", file.length).put("kind", kind);
        if (kind.equals("video")) {
            // the video that video.save made gets its file
            synchronized (this) {
                for (int i = 0; i < methods.array("videos").length(); i++) {
                    JSONObject v = methods.array("videos").getJSONObject(i);
                    if (String.valueOf(v.getInt("id")).equals(query.get("video")))
                        v.put("processing", 0).put("url", url() + "/files/" + id).put("duration", Math.max(1, file.length / 100000));
                }
            }
            return new JSONObject().put("video_id", Integer.parseInt(query.getOrDefault("video", "0"))).put("size", file.length);
        }
        // an album upload answers photos_list and an audio upload audio, as their save methods take them
        if (kind.equals("album")) field = "photos_list";
        if (kind.equals("audio")) field = "audio";
        return new JSONObject().put("server", 1).put(field, saved.toString()).put("hash", Integer.toHexString(saved.toString().hashCode()));
    }

    private void file(HttpExchange ex) throws IOException {
        byte[] body;
        String url = url() + ex.getRequestURI().getPath();
        synchronized (this) {
            body = uploads.get(ex.getRequestURI().getPath().substring("/files/".length()));
            // a seed track or voice message that is no upload: silence of its own declared length
            try {
                JSONObject track = body != null ? null : methods.find("audio", a -> a.optString("url").equals(url));
                if (track == null && body == null) track = methods.find("docs", d -> d.optString("link_ogg").equals(url));
                if (track != null) body = silence(track.getInt("duration"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A silent WAV (8-bit mono PCM, 4 kHz) this many seconds long. */
    static byte[] silence(int seconds) {
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + seconds * 4000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + seconds * 4000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(4000).putInt(4000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(seconds * 4000);
        while (wav.hasRemaining()) wav.put((byte) 0x80);
        return wav.array();
    }

    /** An API error, answered in the API's {"error":{"error_code","error_msg"}} shape. */
    public static class ApiError extends RuntimeException {
        final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }

        JSONObject toJson() {
            try {
                return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", getMessage()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
