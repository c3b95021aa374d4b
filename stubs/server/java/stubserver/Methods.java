/*
 * Part of the stand-in API server (see StubServer): the API methods, computed from the in-memory state. Each area
 * adds here the methods its jobs call, from what the app sends and parses.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

class Methods {
    interface Method {
        Object call(Map<String, String> p, int user) throws Exception;
    }

    private final StubServer server;
    private final JSONObject state;
    private final Map<String, Method> methods = new HashMap<>();

    Methods(StubServer server) {
        this.server = server;
        this.state = server.state;
        methods.put("users.get", this::usersGet);
        methods.put("account.getCounters", (p, user) -> new JSONObject()
                .put("messages", unreadConversations(user)).put("notifications", 0));
        methods.put("account.registerDevice", this::registerDevice);
        methods.put("messages.getLongPollServer", (p, user) -> new JSONObject().put("key", server.pollKey(user))
                .put("server", server.url() + "/lp").put("ts", server.eventTs).put("pts", server.eventTs));
        methods.put("messages.send", this::send);
        methods.put("messages.getConversationsById", this::conversationsById);
    }

    Object call(String name, Map<String, String> p, int user) throws Exception {
        Method method = methods.get(name);
        if (method == null)
            throw new StubServer.ApiError(3, "Unknown method passed");
        return method.call(p, user);
    }

    java.util.Set<String> names() {
        return methods.keySet();
    }

    // ---- users

    JSONObject user(int id) throws JSONException {
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getInt("id") == id) return users.getJSONObject(i);
        return null;
    }

    /** A user as the API shows it: its public fields, without what only the server knows. */
    JSONObject publicUser(JSONObject u) throws JSONException {
        JSONObject out = new JSONObject(u.toString());
        for (String hidden : new String[]{"login", "password", "captcha", "code_2fa"}) out.remove(hidden);
        return out;
    }

    private Object usersGet(Map<String, String> p, int user) throws Exception {
        JSONArray out = new JSONArray();
        String ids = p.getOrDefault("user_ids", p.getOrDefault("user_id", ""));
        for (String id : (ids.isEmpty() ? String.valueOf(user) : ids).split(",")) {
            JSONObject u = id.trim().matches("\\d+") ? user(Integer.parseInt(id.trim())) : byScreenName(id.trim());
            if (u != null) out.put(publicUser(u));
        }
        if (out.length() == 0)
            throw new StubServer.ApiError(113, "Invalid user id");
        return out;
    }

    private JSONObject byScreenName(String name) throws JSONException {
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).optString("screen_name").equals(name)) return users.getJSONObject(i);
        return null;
    }

    private Object registerDevice(Map<String, String> p, int user) throws JSONException {
        if (!p.containsKey("token"))
            throw new IllegalArgumentException("token");
        JSONObject devices = state.optJSONObject("devices");
        if (devices == null) state.put("devices", devices = new JSONObject());
        devices.put(String.valueOf(user), new JSONObject(p).put("access_token", JSONObject.NULL));
        return 1;
    }

    // ---- messages

    private JSONArray messages() throws JSONException {
        return state.getJSONArray("messages");
    }

    private int unreadConversations(int user) throws JSONException {
        java.util.Set<Integer> peers = new java.util.HashSet<>();
        for (int i = 0; i < messages().length(); i++) {
            JSONObject m = messages().getJSONObject(i);
            if (m.getInt("peer_owner") == user && m.getInt("out") == 0 && m.getInt("read") == 0) peers.add(m.getInt("peer_id"));
        }
        return peers.size();
    }

    private int nextMessageId() throws JSONException {
        int max = 0;
        for (int i = 0; i < messages().length(); i++) max = Math.max(max, messages().getJSONObject(i).getInt("id"));
        return max + 1;
    }

    private Object send(Map<String, String> p, int user) throws Exception {
        int peer = Integer.parseInt(p.getOrDefault("peer_id", p.getOrDefault("user_id", "0")));
        if (user(peer) == null)
            throw new StubServer.ApiError(100, "One of the parameters specified was missing or invalid: peer_id");
        String text = p.getOrDefault("message", "");
        long date = System.currentTimeMillis() / 1000;
        int id = nextMessageId();
        messages().put(new JSONObject().put("id", id).put("from_id", user).put("peer_owner", user).put("peer_id", peer)
                .put("date", date).put("text", text).put("out", 1).put("read", 0));
        // Event 4 (new message): id, flags (2 = outbox, 1 = unread), peer, time, text, extra fields.
        server.event(user, 4, id, 3, peer, date, text, new JSONObject().put("from", String.valueOf(user)), new JSONObject());
        if (peer != user) {
            int copy = nextMessageId();
            messages().put(new JSONObject().put("id", copy).put("from_id", user).put("peer_owner", peer).put("peer_id", user)
                    .put("date", date).put("text", text).put("out", 0).put("read", 0));
            server.event(peer, 4, copy, 1, user, date, text, new JSONObject().put("from", String.valueOf(user)), new JSONObject());
        }
        return id;
    }

    private Object conversationsById(Map<String, String> p, int user) throws Exception {
        JSONArray items = new JSONArray(), profiles = new JSONArray();
        for (String s : p.getOrDefault("peer_ids", "").split(",")) {
            if (s.trim().isEmpty()) continue;
            int peer = Integer.parseInt(s.trim());
            JSONObject u = user(peer);
            if (u == null) continue;
            int last = 0, unread = 0, inRead = 0, outRead = 0;
            for (int i = 0; i < messages().length(); i++) {
                JSONObject m = messages().getJSONObject(i);
                if (m.getInt("peer_owner") != user || m.getInt("peer_id") != peer) continue;
                last = Math.max(last, m.getInt("id"));
                if (m.getInt("out") == 0 && m.getInt("read") == 0) unread++;
                if (m.getInt("read") == 1) {
                    if (m.getInt("out") == 0) inRead = Math.max(inRead, m.getInt("id"));
                    else outRead = Math.max(outRead, m.getInt("id"));
                }
            }
            items.put(new JSONObject().put("peer", new JSONObject().put("id", peer).put("type", "user").put("local_id", peer))
                    .put("last_message_id", last).put("in_read", inRead).put("out_read", outRead).put("unread_count", unread));
            if ("1".equals(p.get("extended"))) profiles.put(publicUser(u));
        }
        JSONObject out = new JSONObject().put("count", items.length()).put("items", items);
        return "1".equals(p.get("extended")) ? out.put("profiles", profiles) : out;
    }
}
