/*
 * Part of the stand-in API server (see StubServer): the desktop site's pages that the app reads. /login takes an
 * exchange token (auth.getExchangeToken) and answers with the remixsid / remixstid session cookies, then sends the
 * browser on to "/"; a page asked for with a session cookie that the server did not give answers a redirect to /login.
 * The pages: foaf.php (a profile's dates), al_im.php (its init, a chat's hash, flags, admins and access), share.php
 * (a link attachment), settings (apps,
 * security and the sign-in history, behind the password confirmation of al_settings.php / activation.php /
 * al_login.php), al_apps.php (join / quit an app) and payments (a redirect; the stand-in sells nothing).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class Site {
    static void register(StubServer server, HttpServer http) {
        http.createContext("/login", ex -> {
            Map<String, String> p = StubServer.params(ex);
            Integer user;
            synchronized (server) {
                user = server.exchangeTokens.remove(p.getOrDefault("exchange_token", ""));
            }
            if (user == null) {
                send(ex, "<html><body>Sign in</body></html>");
                return;
            }
            String sid = Long.toHexString(server.random.nextLong()) + Long.toHexString(server.random.nextLong());
            synchronized (server) {
                server.sessions.put(sid, user);
            }
            ex.getResponseHeaders().add("Set-Cookie", "remixsid=" + sid + "; path=/; HttpOnly");
            ex.getResponseHeaders().add("Set-Cookie", "remixstid=" + Long.toHexString(server.random.nextLong()) + "; path=/");
            redirect(ex, "/");
        });
        http.createContext("/", ex -> {
            Integer user = user(server, ex);
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = StubServer.params(ex);
            try {
                if (path.equals("/foaf.php")) {
                    foaf(server, ex, p);
                    return;
                }
                // the web apps' pages (vkuiHost: podcasts, community_manage, stats, profile, and app<id>) are plain pages
                if (path.matches("/(podcasts|community_manage|stats|profile|app\\d+)/?")) {
                    send(ex, "<html><head><title>" + path.substring(1) + "</title></head><body><h1>" + path.substring(1) + "</h1></body></html>");
                    return;
                }
                if (user == null) {
                    // the start page without a session is the sign-in page; the others send the browser there
                    if (path.equals("/")) send(ex, "<html><body>Sign in</body></html>");
                    else redirect(ex, "/login");
                    return;
                }
                synchronized (server) {
                    page(server, ex, user, path, p);
                }
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
        });
    }

    private static final java.text.SimpleDateFormat FOAF_DATE = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.ENGLISH);

    private static void foaf(StubServer server, HttpExchange ex, Map<String, String> p) throws IOException, org.json.JSONException {
        org.json.JSONObject u;
        synchronized (server) {
            u = server.methods.user(Integer.parseInt(p.getOrDefault("id", "0").replaceAll("\\D", "0")));
        }
        if (u == null) {
            send(ex, "<?xml version=\"1.0\"?><rdf:RDF></rdf:RDF>");
            return;
        }
        // A user with no reg_date gets the same fixed creation instant of 1700000000 seconds past
        // the epoch, which is 1000 times that in milliseconds for Date, where a real profile's
        // FOAF page gives that account's own registration date.
        String created = FOAF_DATE.format(new java.util.Date(1000L * u.optLong("reg_date", 1700000000L)));
        String seen = FOAF_DATE.format(new java.util.Date(1000L * u.optLong("last_seen", Methods.now())));
        send(ex, "<?xml version=\"1.0\"?><rdf:RDF><foaf:Person><ya:created dc:date=\"" + created + "\"/>"
                + "<ya:lastLoggedIn dc:date=\"" + seen + "\"/></foaf:Person></rdf:RDF>");
    }

    /** The hash that a page hands out for a user and a thing (a chat, a form); the next request must send it back. */
    private static String hash(int user, Object what) {
        return Integer.toHexString((user + "/" + what + "/stub").hashCode());
    }

    /** The "al" reply: "<!--" and a JSON object whose payload holds the answer's parts. */
    private static String al(Object... parts) {
        org.json.JSONArray payload = new org.json.JSONArray();
        for (Object part : parts) payload.put(part);
        return "<!--" + new org.json.JSONObject(java.util.Collections.singletonMap("payload", new org.json.JSONArray().put(0).put(payload)));
    }

    private static void page(StubServer server, HttpExchange ex, int user, String path, Map<String, String> p) throws IOException, org.json.JSONException {
        String act = p.getOrDefault("act", "");
        Methods m = server.methods;
        switch (path) {
            case "/share.php": {
                // a link attachment: its preview names the link's host (the stand-in fetches nothing)
                String url = p.getOrDefault("url", "");
                if (!hash(user, "share").equals(p.get("hash")) || !url.matches("https?://[^/\\s]+.*")) {
                    send(ex, "<script>parent.onUploadFail();</script>");
                    return;
                }
                int id = m.array("links").length() + 1;
                m.array("links").put(new org.json.JSONObject().put("id", id).put("owner_id", user).put("url", url));
                org.json.JSONArray done = new org.json.JSONArray().put("share").put(user + "_" + id)
                        .put(new org.json.JSONObject().put("url", url).put("title", java.net.URI.create(url).getHost()).put("description", url)
                                .put("images", new org.json.JSONArray()));
                send(ex, "<script>parent.onUploadDone(" + done + ");</script>");
                return;
            }
            case "/al_im.php": {
                if (act.isEmpty()) {
                    send(ex, "<script>IM.init(" + new org.json.JSONObject().put("share_timehash", hash(user, "share")) + ");</script>");
                    return;
                }
                int peer = Integer.parseInt(p.getOrDefault("peer", "0"));
                org.json.JSONObject chat = null;
                for (org.json.JSONObject c : Methods.list(m.array("chats")))
                    if (Methods.CHAT + c.getInt("id") == peer) chat = c;
                if (chat == null) {
                    send(ex, al(false));
                    return;
                }
                if (!act.equals("a_start") && !hash(user, peer).equals(p.get("hash"))) {
                    send(ex, al("Invalid hash"));
                    return;
                }
                if (!chat.has("caccess")) chat.put("caccess", chat.getJSONArray("members"));
                if (act.equals("a_start"))
                    send(ex, al(new org.json.JSONObject().put("hash", hash(user, peer)).put("data", new org.json.JSONObject().put("flags", chat.optInt("flags")))));
                else if (act.equals("a_get_chat_details"))
                    send(ex, al(new org.json.JSONObject().put("link", chat.optString("link")).put("caccess", chat.getJSONArray("caccess"))));
                else {
                    if (chat.getInt("owner_id") != user) {
                        send(ex, al("Access denied"));
                        return;
                    }
                    if (act.equals("a_update_flags")) chat.put("flags", Integer.parseInt(p.getOrDefault("flags", "0")));
                    if (act.equals("a_toggle_admin")) toggle(chat, "admins", p.get("mid"), "1".equals(p.get("is_admin")));
                    if (act.equals("a_change_caccess")) toggle(chat, "caccess", p.get("member_id"), "1".equals(p.get("access")));
                    send(ex, al(true));
                }
                return;
            }
            case "/al_settings.php":
                send(ex, "[0,\"\\\"" + hash(user, "settings") + "\\\"\"]");
                return;
            case "/activation.php":
                send(ex, hash(user, "settings").equals(p.get("hash")) ? "{box: 1, hash: '" + hash(user, "validate") + "', act: 1}" : "");
                return;
            case "/al_login.php": {
                org.json.JSONObject u = m.user(user);
                boolean ok = hash(user, "validate").equals(p.get("hash")) && u.optString("password").equals(p.get("pass"));
                if (ok) server.sessions.put("confirmed" + user, user);
                send(ex, al(ok));
                return;
            }
            case "/settings":
                if (act.equals("security")) {
                    if (!server.sessions.containsKey("confirmed" + user)) redirect(ex, "/");
                    else send(ex, "<script>var cur = {\"history_hash\":\"" + hash(user, "history") + "\"};</script>");
                } else if (act.equals("apps")) {
                    StringBuilder html = new StringBuilder();
                    for (org.json.JSONObject app : Methods.list(m.array("apps"))) {
                        if (!has(m, "menu_apps", user, app.getInt("id"))) continue;
                        html.append("<div id=\"app").append(app.getInt("id")).append("\"><div class=\"app_settings_image\"><img src=\"")
                                .append(app.optString("icon_75")).append("\"/></div><div class=\"app_settings_name\">").append(app.optString("title"))
                                .append("</div><div class=\"app_settings_data\">").append(app.optString("type"))
                                .append("</div><a onclick=\"Settings.removeApp(").append(app.getInt("id")).append(", '")
                                .append(hash(user, app.getInt("id"))).append("');\">x</a></div>");
                    }
                    send(ex, al(0, html.toString()));
                } else if (act.equals("a_activity_history_box") && hash(user, "history").equals(p.get("hash"))) {
                    // one entry for each session that /login gave this user
                    StringBuilder html = new StringBuilder();
                    // Each entry comes only from the stub's session table: the address, the client
                    // name and the platform are the same fixed text for every session, and the
                    // shown token is the first six characters of the session id, whereas a real
                    // sign-in history describes where each session signed in from and on what
                    // device.
                    for (Map.Entry<String, Integer> e : server.sessions.entrySet())
                        if (e.getValue() == user && !e.getKey().startsWith("confirmed"))
                            // the page's JSON quoting gives the \" and \/ that the history's patterns read
                            html.append("<div class=\"settings_history_main_info\">SovaLite<span>&lt;b&gt;IP address: 127.0.0.1&lt;/b&gt;")
                                    .append("<div class=\"settings_history_add_info\">Android<span>")
                                    .append("<span class=\"settings_history_separated\">").append(e.getKey(), 0, 6).append("</span>")
                                    .append("<span onclick=\"Settings.endSession({});\">end session</span>");
                    send(ex, al(html.toString()));
                } else send(ex, al(false));
                return;
            case "/al_apps.php": {
                int id = Integer.parseInt(p.getOrDefault("id", "0"));
                boolean ok = hash(user, id).equals(p.get("hash"));
                if (ok) {
                    org.json.JSONObject menus = m.state.optJSONObject("menu_apps");
                    if (menus == null) m.state.put("menu_apps", menus = new org.json.JSONObject());
                    if (!menus.has(String.valueOf(user))) menus.put(String.valueOf(user), new org.json.JSONArray());
                    toggleArray(menus.getJSONArray(String.valueOf(user)), String.valueOf(id), act.equals("join"));
                }
                send(ex, al(ok));
                return;
            }
            case "/payments":
                redirect(ex, "/payments/unavailable");
                return;
            default:
                send(ex, "<html><body>id" + user + "</body></html>");
        }
    }

    private static boolean has(Methods m, String key, int user, int value) throws org.json.JSONException {
        org.json.JSONObject map = m.state.optJSONObject(key);
        org.json.JSONArray a = map == null ? null : map.optJSONArray(String.valueOf(user));
        for (int i = 0; a != null && i < a.length(); i++)
            if (String.valueOf(a.get(i)).equals(String.valueOf(value))) return true;
        return false;
    }

    private static void toggle(org.json.JSONObject chat, String key, String id, boolean on) throws org.json.JSONException {
        if (!chat.has(key)) chat.put(key, new org.json.JSONArray());
        toggleArray(chat.getJSONArray(key), id, on);
    }

    private static void toggleArray(org.json.JSONArray a, String id, boolean on) throws org.json.JSONException {
        for (int i = a.length() - 1; i >= 0; i--)
            if (String.valueOf(a.get(i)).equals(id)) a.remove(i);
        if (on) a.put(Integer.parseInt(id));
    }

    /** The user whose session cookie the request carries, or null. */
    static Integer user(StubServer server, HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair[0].equals("remixsid") && pair.length > 1)
                synchronized (server) {
                    return server.sessions.get(pair[1]);
                }
        }
        return null;
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    static void send(HttpExchange ex, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
