/*
 * Part of the stand-in API server (see StubServer): the API methods, computed from the in-memory state. Each area
 * adds here the methods its jobs call, from what the app sends and parses.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class Methods {
    interface Method {
        Object call(Map<String, String> p, int user) throws Exception;
    }

    interface Test {
        boolean test(JSONObject o) throws JSONException;
    }

    static final int CHAT = 2000000000;
    private static final String[] HIDDEN = {"login", "password", "captcha", "code_2fa", "members", "admins", "votes"};

    private final StubServer server;
    final JSONObject state;
    private final Map<String, Method> methods = new HashMap<>();

    Methods(StubServer server) {
        this.server = server;
        this.state = server.state;
        // users and account
        methods.put("users.get", this::usersGet);
        methods.put("users.getFollowers", (p, user) -> users(p, page(pairEnds("requests", num(p, "user_id", user), 1), p, 20), user));
        methods.put("users.getHints", this::hints);
        methods.put("account.getCounters", (p, user) -> new JSONObject().put("messages", unreadConversations(user))
                .put("notifications", unseenNotifications(user)).put("friends", pairEnds("requests", user, 1).size()));
        methods.put("account.registerDevice", this::registerDevice);
        methods.put("account.setOnline", (p, user) -> setOnline(user, 1));
        methods.put("account.setOffline", (p, user) -> setOnline(user, 0));
        methods.put("account.ban", (p, user) -> toggle(mine("banned", user), num(p, "owner_id", 0), true));
        methods.put("account.unban", (p, user) -> toggle(mine("banned", user), num(p, "owner_id", 0), false));
        methods.put("account.getBalance", (p, user) -> new JSONObject().put("votes", user(user).optInt("votes")));
        methods.put("account.getPrivacySettings", this::privacy);
        methods.put("account.setPrivacy", this::setPrivacy);
        methods.put("account.setSilenceMode", (p, user) -> {
            mine("silence", user).put(p.getOrDefault("peer_id", "0"), new JSONObject().put("disabled_until", num(p, "time", 0))
                    .put("disabled_forever", num(p, "time", 0) == -1).put("no_sound", !"1".equals(p.get("sound"))));
            return 1;
        });
        methods.put("status.set", (p, user) -> {
            owner(p.containsKey("group_id") ? -num(p, "group_id", 0) : user).put("status", p.getOrDefault("text", ""));
            return 1;
        });
        methods.put("auth.getExchangeToken", (p, user) -> new JSONObject().put("token", server.newToken(user, "exchange")));
        methods.put("auth.refreshToken", (p, user) -> new JSONObject().put("token", p.get("access_token")));
        methods.put("utils.resolveScreenName", this::resolve);
        // Every link gets the status "not_banned" and the same URL back. The real utils.checkLink
        // checks the link and can also answer "banned" or "processing".
        methods.put("utils.checkLink", (p, user) -> new JSONObject().put("status", "not_banned").put("link", p.getOrDefault("url", "")));
        methods.put("captcha.force", (p, user) -> {
            throw new StubServer.ApiError(14, "Captcha needed");
        });
        methods.put("storage.set", (p, user) -> {
            mine("storage", user).put(need(p, "key"), p.getOrDefault("value", ""));
            return 1;
        });
        // friends and groups
        methods.put("friends.get", (p, user) -> users(p, page(friendIds(num(p, "user_id", user)), p, 5000), user));
        methods.put("friends.getOnline", (p, user) -> ids(page(onlineFriends(num(p, "user_id", user)), p, 5000).getJSONArray("items")));
        methods.put("friends.getMutual", (p, user) -> {
            List<Integer> mine = friendIds(user);
            mine.retainAll(friendIds(num(p, "target_uid", 0)));
            return ids(page(mine, p, 100).getJSONArray("items"));
        });
        methods.put("friends.getRequests", this::friendRequests);
        methods.put("friends.add", this::addFriend);
        methods.put("friends.delete", this::deleteFriend);
        methods.put("groups.get", (p, user) -> {
            JSONObject out = page(filter("groups", g -> has(g.optJSONArray("members"), num(p, "user_id", user))
                    && (!"admin".equals(p.get("filter")) || has(g.optJSONArray("admins"), num(p, "user_id", user)))), p, 1000);
            return "1".equals(p.get("extended")) ? out.put("items", publicList(out.getJSONArray("items"), user)) : out.put("items", ids(out.getJSONArray("items")));
        });
        methods.put("groups.getById", (p, user) -> {
            JSONArray out = new JSONArray();
            for (String id : split(p.getOrDefault("group_ids", p.getOrDefault("group_id", ""))))
                out.put(publicGroup(group(id), user));
            return out;
        });
        methods.put("groups.getMembers", (p, user) -> users(p, page(intList(group(need(p, "group_id")).getJSONArray("members")), p, 1000), user));
        methods.put("groups.join", (p, user) -> toggle(group(need(p, "group_id")).getJSONArray("members"), user, true));
        methods.put("groups.leave", (p, user) -> toggle(group(need(p, "group_id")).getJSONArray("members"), user, false));
        // wall, comments, likes, feed
        methods.put("wall.get", this::wallGet);
        methods.put("wall.getById", this::wallGetById);
        methods.put("wall.post", this::wallPost);
        methods.put("wall.edit", this::wallPost);
        methods.put("wall.delete", (p, user) -> remove("posts", post(num(p, "owner_id", user), num(p, "post_id", 0), user, true)));
        methods.put("wall.subscribe", (p, user) -> toggle(mine("subscriptions", user), num(p, "owner_id", 0), true));
        methods.put("wall.unsubscribe", (p, user) -> toggle(mine("subscriptions", user), num(p, "owner_id", 0), false));
        for (String kind : new String[]{"wall", "photos", "board"}) {
            methods.put(kind + ".getComments", (p, user) -> getComments(kind, p, user));
            methods.put(kind + ".createComment", (p, user) -> createComment(kind, p, user));
            methods.put(kind + ".deleteComment", (p, user) -> remove("comments", find("comments", c -> c.getInt("id") == num(p, "comment_id", 0)
                    && (c.getInt("from_id") == user || c.getInt("owner_id") == user))));
        }
        methods.put("board.getTopics", (p, user) -> withOwners(page(filter("topics", t -> t.getInt("owner_id") == -num(p, "group_id", 0)), p, 40)
                .put("can_add_topics", 1), user));
        methods.put("likes.add", (p, user) -> like(p, user, true));
        methods.put("likes.delete", (p, user) -> like(p, user, false));
        methods.put("likes.getList", (p, user) -> users(p, page(intList(likes(p).optJSONArray(likeKey(p))), p, 100), user));
        methods.put("newsfeed.get", this::newsfeed);
        methods.put("newsfeed.getDiscover", this::discover);
        methods.put("newsfeed.getLikesFeed", (p, user) -> feed(newestFirst(filter("posts", s -> canSee(s, user)
                && has(likes(p).optJSONArray("post_" + s.getInt("owner_id") + "_" + s.getInt("id")), user)), "date"), p, user));
        methods.put("newsfeed.getByType", (p, user) -> {
            // the "top" feed: every post the user may see, the most liked first
            List<JSONObject> found = newestFirst(filter("posts", s -> canSee(s, user)), "date");
            found.sort(Comparator.comparingInt((JSONObject s) -> likeCount(s)).reversed());
            return feed(found, p, user);
        });
        methods.put("newsfeed.getLists", (p, user) -> page(list(mineArray("feed_lists", user)), p, 100));
        methods.put("notifications.get", this::notifications);
        methods.put("notifications.markAsViewed", (p, user) -> {
            mine("viewed", user).put("time", now());
            return 1;
        });
        methods.put("notifications.hide", (p, user) -> toggle(mineArray("hidden", user), need(p, "payload"), true));
        methods.put("stories.get", this::stories);
        methods.put("gifts.get", this::gifts);
        // faves
        methods.put("fave.getPages", this::favePages);
        methods.put("execute.getFave", this::favePosts);
        for (String[] f : new String[][]{{"Post", "posts"}, {"User", "users"}, {"Group", "groups"}, {"PodcastEpisode", "episodes"}}) {
            methods.put("fave.add" + f[0], (p, user) -> toggle(faves(user, f[1]), faveKey(p), true));
            methods.put("fave.remove" + f[0], (p, user) -> toggle(faves(user, f[1]), faveKey(p), false));
        }
        // photos, videos, docs, uploads
        methods.put("photos.get", this::photosGet);
        methods.put("photos.getAll", (p, user) -> photoPage(page(photosOf(num(p, "owner_id", user), null), p, 20)));
        methods.put("photos.getAlbums", this::photoAlbums);
        methods.put("photos.getById", (p, user) -> byKeys("photos", p.getOrDefault("photos", ""),
                o -> photo(o).put("likes", likesOf("photo", o.getInt("owner_id"), o.getInt("id"), user))));
        methods.put("photos.delete", (p, user) -> remove("photos", find("photos", o -> o.getInt("owner_id") == user && o.getInt("id") == num(p, "photo_id", 0))));
        methods.put("photos.copy", (p, user) -> {
            JSONObject src = find("photos", o -> o.getInt("owner_id") == num(p, "owner_id", 0) && o.getInt("id") == num(p, "photo_id", 0));
            if (src == null) throw new StubServer.ApiError(200, "Access denied");
            return add("photos", copy(src).put("owner_id", user).put("album_id", -15).put("date", now())).getInt("id");
        });
        methods.put("photos.getUploadServer", (p, user) -> uploadServer("album", user).put("album_id", num(p, "album_id", 0)).put("user_id", user));
        methods.put("photos.getWallUploadServer", (p, user) -> uploadServer("photo", user).put("user_id", user));
        methods.put("photos.getOwnerPhotoUploadServer", (p, user) -> uploadServer("photo", user));
        methods.put("photos.save", (p, user) -> savePhoto(p, user, "photos_list", num(p, "album_id", 0)));
        methods.put("photos.saveWallPhoto", (p, user) -> savePhoto(p, user, "photo", -7));
        methods.put("photos.saveOwnerPhoto", this::saveOwnerPhoto);
        methods.put("video.get", this::videoGet);
        methods.put("video.getAlbums", (p, user) -> {
            int owner = num(p, "owner_id", user);
            JSONArray items = new JSONArray();
            for (JSONObject a : filter("video_albums", a -> a.getInt("owner_id") == owner)) {
                List<JSONObject> in = filter("videos", v -> v.getInt("owner_id") == owner && v.optInt("album_id") == a.getInt("id"));
                items.put(copy(a).put("count", in.size()).put("image", in.isEmpty() ? new JSONArray() : videoImage(in.get(0))));
            }
            return page(list(items), p, 50);
        });
        methods.put("video.save", (p, user) -> {
            JSONObject v = add("videos", new JSONObject().put("owner_id", user).put("title", p.getOrDefault("name", "Video"))
                    .put("description", p.getOrDefault("description", "")).put("date", now()).put("processing", 1)
                    .put("access_key", Long.toHexString(server.random.nextLong())).put("is_private", num(p, "is_private", 0)));
            return new JSONObject().put("upload_url", server.url() + "/upload?kind=video&user=" + user + "&video=" + v.getInt("id"))
                    .put("owner_id", user).put("video_id", v.getInt("id")).put("access_key", v.getString("access_key"));
        });
        methods.put("docs.getUploadServer", (p, user) -> uploadServer(p.getOrDefault("type", "0"), user));
        methods.put("docs.save", this::saveDoc);
        // audio
        methods.put("audio.get", this::audioGet);
        methods.put("audio.getById", (p, user) -> byKeys("audio", p.getOrDefault("audios", ""), this::audio));
        methods.put("audio.add", (p, user) -> {
            JSONObject src = find("audio", a -> a.getInt("owner_id") == num(p, "owner_id", 0) && a.getInt("id") == num(p, "audio_id", 0));
            if (src == null) throw new StubServer.ApiError(15, "Access denied");
            return add("audio", copy(src).put("owner_id", num(p, "group_id", 0) != 0 ? -num(p, "group_id", 0) : user).put("date", now())).getInt("id");
        });
        methods.put("audio.delete", (p, user) -> remove("audio", find("audio", a -> a.getInt("owner_id") == num(p, "owner_id", user) && a.getInt("id") == num(p, "audio_id", 0))));
        methods.put("audio.edit", (p, user) -> {
            JSONObject a = find("audio", o -> o.getInt("owner_id") == num(p, "owner_id", user) && o.getInt("id") == num(p, "audio_id", 0));
            if (a == null || a.getInt("owner_id") != user) throw new StubServer.ApiError(15, "Access denied");
            a.put("artist", p.getOrDefault("artist", a.optString("artist"))).put("title", p.getOrDefault("title", a.optString("title")));
            return a.getInt("id");
        });
        methods.put("audio.getPlaylists", (p, user) -> withOwners(page(playlistsOf(num(p, "owner_id", user)), p, 50), user));
        methods.put("audio.getPlaylistById", (p, user) -> playlist(playlistFor(p)));
        methods.put("audio.getPopular", (p, user) -> audios(page(filter("audio", a -> !a.optBoolean("podcast")), p, 100).getJSONArray("items")));
        methods.put("audio.getRecommendations", (p, user) -> audios(page(filter("audio", a -> a.getInt("owner_id") != user && !a.optBoolean("podcast")
                && !(a.getInt("owner_id") + "_" + a.getInt("id")).equals(p.get("target_audio"))), p, 100).getJSONArray("items")));
        methods.put("audio.getCatalog", this::audioCatalog);
        methods.put("audio.getUploadServer", (p, user) -> uploadServer("audio", user));
        methods.put("audio.save", this::saveAudio);
        methods.put("podcasts.getEpisodes", (p, user) -> {
            JSONObject out = page(filter("audio", a -> a.optBoolean("podcast") && a.getInt("owner_id") == num(p, "owner_id", user)), p, 50);
            return out.put("items", audios(out.getJSONArray("items")));
        });
        // stickers, polls, notes, apps, articles
        methods.put("store.getStockItems", this::stockItems);
        methods.put("store.getProducts", (p, user) -> {
            JSONArray items = new JSONArray();
            for (JSONObject o : list(state.optJSONArray("products"))) items.put(new JSONObject().put("id", o.getInt("id")));
            return new JSONObject().put("count", items.length()).put("items", items);
        });
        methods.put("store.getCatalog", (p, user) -> {
            Set<String> sections = new LinkedHashSet<>();
            for (JSONObject o : list(state.optJSONArray("products"))) sections.add(o.optString("section", "popular"));
            JSONArray out = new JSONArray();
            for (String s : sections) out.put(new JSONObject().put("name", s).put("title", s));
            return new JSONObject().put("sections", out);
        });
        methods.put("store.getStickersKeywords", this::stickersKeywords);
        methods.put("store.purchase", this::purchase);
        methods.put("store.buyProduct", this::purchase);
        methods.put("messages.getRecentStickers", (p, user) -> {
            JSONArray out = new JSONArray();
            for (JSONObject m : filter("messages", m -> m.getInt("peer_owner") == user && m.getInt("out") == 1))
                for (JSONObject a : list(m.optJSONArray("attachments")))
                    if (a.optString("type").equals("sticker")) out.put(a.getJSONObject("sticker"));
            return new JSONObject().put("count", out.length()).put("items", out);
        });
        methods.put("polls.getById", (p, user) -> poll(p, user));
        methods.put("polls.addVote", (p, user) -> vote(p, user, split(p.getOrDefault("answer_ids", ""))));
        methods.put("polls.deleteVote", (p, user) -> vote(p, user, new ArrayList<>()));
        methods.put("notes.get", (p, user) -> page(filter("notes", n -> n.getInt("owner_id") == num(p, "owner_id", user)), p, 20));
        methods.put("notes.getById", (p, user) -> note(p, user, false));
        methods.put("notes.add", (p, user) -> add("notes", new JSONObject().put("owner_id", user).put("title", p.getOrDefault("title", ""))
                .put("text", p.getOrDefault("text", "")).put("date", now()).put("comments", 0)).getInt("id"));
        methods.put("notes.edit", (p, user) -> {
            note(p, user, true).put("title", p.getOrDefault("title", "")).put("text", p.getOrDefault("text", ""));
            return 1;
        });
        methods.put("notes.delete", (p, user) -> remove("notes", note(p, user, true)));
        methods.put("apps.getVkApps", (p, user) -> {
            JSONArray menu = new JSONArray(), all = new JSONArray();
            for (JSONObject o : list(state.optJSONArray("apps"))) {
                JSONObject app = app(o, user);
                all.put(app);
                if (app.getBoolean("is_in_menu")) menu.put(app);
            }
            return new JSONArray().put(new JSONObject().put("id", "menu").put("title", "Menu").put("items", menu))
                    .put(new JSONObject().put("id", "all").put("title", "All").put("items", all));
        });
        methods.put("apps.get", (p, user) -> {
            JSONArray items = new JSONArray();
            for (JSONObject o : list(state.optJSONArray("apps")))
                if (split(p.getOrDefault("app_id", p.getOrDefault("app_ids", ""))).contains(String.valueOf(o.getInt("id")))) items.put(app(o, user));
            return new JSONObject().put("count", items.length()).put("items", items);
        });
        methods.put("apps.getEmbeddedUrl", (p, user) -> new JSONObject().put("view_url", server.url() + "/app" + need(p, "app_id")
                + "?viewer_id=" + user + "&owner_id=" + p.getOrDefault("owner_id", "0")));
        methods.put("apps.addToMenu", (p, user) -> toggle(mineArray("menu_apps", user), num(p, "app_id", 0), true));
        methods.put("apps.removeFromMenu", (p, user) -> toggle(mineArray("menu_apps", user), num(p, "app_id", 0), false));
        methods.put("apps.uninstall", (p, user) -> toggle(mineArray("menu_apps", user), num(p, "app_id", 0), false));
        methods.put("articles.getByLink", (p, user) -> new JSONArray(filter("articles", o -> split(p.getOrDefault("links", "")).contains(o.optString("url")))));
        methods.put("stats.trackVisitor", (p, user) -> 1);
        methods.put("stats.trackEvents", (p, user) -> 1);
        // messages
        methods.put("messages.getLongPollServer", (p, user) -> new JSONObject().put("key", server.pollKey(p.containsKey("group_id") ? -num(p, "group_id", 0) : user))
                .put("server", server.url() + "/lp").put("ts", server.eventTs).put("pts", server.eventTs));
        methods.put("messages.getLongPollHistory", this::longPollHistory);
        methods.put("messages.send", this::send);
        methods.put("messages.sendVoipEvent", (p, user) -> {
            server.event(num(p, "peer_id", 0), 115, new JSONObject(p.getOrDefault("message", "{}")).put("from_id", user));
            return 1;
        });
        methods.put("messages.getConversations", this::conversations);
        methods.put("messages.getConversationsById", this::conversationsById);
        methods.put("messages.searchConversations", this::searchConversations);
        methods.put("messages.getHistory", this::history);
        methods.put("messages.getById", (p, user) -> withOwners(messageList(filter("messages", m -> m.getInt("peer_owner") == user
                && split(p.getOrDefault("message_ids", "")).contains(m.getString("id")))), user));
        methods.put("messages.search", this::search);
        methods.put("messages.getImportantMessages", (p, user) -> {
            JSONObject out = messageList(filter("messages", m -> m.getInt("peer_owner") == user && m.optBoolean("important")));
            return withOwners(new JSONObject().put("messages", page(list(out.getJSONArray("items")), p, 20)), user);
        });
        methods.put("messages.markAsImportant", (p, user) -> {
            JSONArray done = new JSONArray();
            for (JSONObject m : filter("messages", m -> m.getInt("peer_owner") == user && split(p.getOrDefault("message_ids", "")).contains(m.getString("id")))) {
                m.put("important", "1".equals(p.get("important")));
                done.put(m.getInt("id"));
            }
            return done;
        });
        methods.put("messages.markAsRead", this::markAsRead);
        methods.put("messages.setActivity", this::setActivity);
        methods.put("messages.edit", this::edit);
        methods.put("messages.delete", this::delete);
        methods.put("messages.deleteConversation", this::deleteConversation);
        methods.put("messages.pin", (p, user) -> pin(p, user, true));
        methods.put("messages.unpin", (p, user) -> pin(p, user, false));
        methods.put("messages.getHistoryAttachments", this::historyAttachments);
        methods.put("messages.getConversationMembers", this::members);
        methods.put("messages.createChat", this::createChat);
        methods.put("messages.addChatUser", (p, user) -> chatMember(chat(num(p, "chat_id", 0), user), num(p, "user_id", 0), user, true));
        methods.put("messages.removeChatUser", (p, user) -> chatMember(chat(num(p, "chat_id", 0), user), num(p, "member_id", num(p, "user_id", 0)), user, false));
        methods.put("messages.editChat", (p, user) -> {
            JSONObject chat = chat(num(p, "chat_id", 0), user).put("title", need(p, "title"));
            chatAction(chat, user, "chat_title_update", 0, chat.getString("title"));
            return 1;
        });
        methods.put("messages.getInviteLink", (p, user) -> {
            JSONObject chat = chat(num(p, "peer_id", 0) - CHAT, user);
            if (!chat.has("link") || "1".equals(p.get("reset")))
                chat.put("link", "https://vk.me/join/" + Long.toHexString(server.random.nextLong())); // the form the app opens from a link
            return new JSONObject().put("link", chat.getString("link"));
        });
        methods.put("messages.getChatPreview", (p, user) -> {
            JSONObject chat = chatByLink(p);
            List<Integer> members = intList(chat.getJSONArray("members"));
            return withOwners(new JSONObject().put("preview", new JSONObject().put("admin_id", chat.getInt("owner_id"))
                    .put("members", new JSONArray(members)).put("members_count", members.size()).put("title", chat.getString("title"))
                    .put("joined", members.contains(user)).put("local_id", chat.getInt("id"))), user, members);
        });
        methods.put("messages.joinChatByInviteLink", (p, user) -> {
            JSONObject chat = chatByLink(p);
            if (!has(chat.getJSONArray("members"), user)) {
                chat.getJSONArray("members").put(user);
                chatAction(chat, user, "chat_invite_user_by_link", user, "");
            }
            return new JSONObject().put("chat_id", chat.getInt("id"));
        });
    }

    Object call(String name, Map<String, String> p, int user) throws Exception {
        Method method = methods.get(name);
        if (method == null)
            throw new StubServer.ApiError(3, "Unknown method passed");
        fields = p.getOrDefault("fields", "");
        return method.call(p, user);
    }

    /** The fields of the method being answered: profiles carry their counters only when "counters" is asked for. */
    private String fields = "";

    java.util.Set<String> names() {
        return methods.keySet();
    }

    // ---- state helpers

    JSONArray array(String key) throws JSONException {
        JSONArray a = state.optJSONArray(key);
        if (a == null) state.put(key, a = new JSONArray());
        return a;
    }

    /** Per-user object of a state map (e.g. "banned" → {"1": ...}); arrays and objects are made when first used. */
    private JSONObject mine(String key, int user) throws JSONException {
        JSONObject map = state.optJSONObject(key);
        if (map == null) state.put(key, map = new JSONObject());
        JSONObject o = map.optJSONObject(String.valueOf(user));
        if (o == null) map.put(String.valueOf(user), o = new JSONObject());
        return o;
    }

    private JSONArray mineArray(String key, int user) throws JSONException {
        JSONObject map = state.optJSONObject(key);
        if (map == null) state.put(key, map = new JSONObject());
        JSONArray o = map.optJSONArray(String.valueOf(user));
        if (o == null) map.put(String.valueOf(user), o = new JSONArray());
        return o;
    }

    static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.opt(i) instanceof JSONObject) out.add(a.getJSONObject(i));
        return out;
    }

    List<JSONObject> filter(String key, Test test) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = array(key);
        for (int i = 0; i < a.length(); i++) {
            Object o = a.get(i);
            if (o instanceof JSONObject && test.test((JSONObject) o)) out.add((JSONObject) o);
        }
        return out;
    }

    JSONObject find(String key, Test test) throws JSONException {
        for (JSONObject o : filter(key, test)) return o;
        return null;
    }

    /** Adds an object under a fresh id (one past the largest of its list). */
    private JSONObject add(String key, JSONObject o) throws JSONException {
        int max = 0;
        for (JSONObject e : list(array(key))) max = Math.max(max, e.optInt("id"));
        array(key).put(o.put("id", max + 1));
        return o;
    }

    private int remove(String key, JSONObject o) throws JSONException {
        if (o == null) throw new StubServer.ApiError(15, "Access denied");
        JSONArray a = array(key);
        for (int i = 0; i < a.length(); i++)
            if (a.opt(i) == o) {
                a.remove(i);
                return 1;
            }
        return 0;
    }

    /** Adds or removes a value in a JSON list (a per-user set), or under "ids" of an object. */
    private int toggle(Object set, Object value, boolean add) throws JSONException {
        JSONArray a = set instanceof JSONArray ? (JSONArray) set : ((JSONObject) set).optJSONArray("ids");
        if (a == null) ((JSONObject) set).put("ids", a = new JSONArray());
        for (int i = 0; i < a.length(); i++)
            if (String.valueOf(a.get(i)).equals(String.valueOf(value))) {
                if (!add) a.remove(i);
                return 1;
            }
        if (add) a.put(value);
        return 1;
    }

    private static boolean has(JSONArray a, Object value) {
        for (int i = 0; a != null && i < a.length(); i++)
            if (String.valueOf(a.opt(i)).equals(String.valueOf(value))) return true;
        return false;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static int num(Map<String, String> p, String key, int def) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) return def;
        if (v.equals("true")) return 1;
        if (v.equals("false")) return 0;
        return (int) Double.parseDouble(v);
    }

    private static String need(Map<String, String> p, String key) throws StubServer.ApiError {
        String v = p.get(key);
        if (v == null || v.isEmpty())
            throw new StubServer.ApiError(100, "One of the parameters specified was missing or invalid: " + key + " is undefined");
        return v;
    }

    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        for (String part : s.split(","))
            if (!part.trim().isEmpty()) out.add(part.trim());
        return out;
    }

    private static List<Integer> intList(JSONArray a) throws JSONException {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getInt(i));
        return out;
    }

    /** The list answer shared by the list methods: {count, items} of one page, by offset and count. */
    private static JSONObject page(List<?> all, Map<String, String> p, int defaultCount) throws JSONException {
        int offset = Math.max(0, num(p, "offset", num(p, "start_from", 0)));
        int count = Math.max(0, num(p, "count", defaultCount));
        JSONArray items = new JSONArray();
        for (int i = offset; i < all.size() && i < offset + count; i++) items.put(all.get(i));
        JSONObject out = new JSONObject().put("count", all.size()).put("items", items);
        if (offset + count < all.size()) out.put("next_from", String.valueOf(offset + count));
        return out;
    }

    private static JSONArray ids(Collection<JSONObject> items) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject o : items) out.put(o.getInt("id"));
        return out;
    }

    private static JSONArray ids(JSONArray items) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) out.put(items.get(i) instanceof JSONObject ? items.getJSONObject(i).getInt("id") : items.get(i));
        return out;
    }

    // ---- users and groups

    JSONObject user(int id) throws JSONException {
        return find("users", u -> u.getInt("id") == id);
    }

    private JSONObject group(String id) throws JSONException {
        JSONObject g = find("groups", o -> String.valueOf(o.getInt("id")).equals(id.replace("-", "")) || o.optString("screen_name").equals(id));
        if (g == null) throw new StubServer.ApiError(100, "One of the parameters specified was missing or invalid: group_id");
        return g;
    }

    /** A user (id > 0) or a group (id < 0), as stored. */
    private JSONObject owner(int id) throws JSONException {
        JSONObject o = id > 0 ? user(id) : find("groups", g -> g.getInt("id") == -id);
        if (o == null) throw new StubServer.ApiError(100, "One of the parameters specified was missing or invalid: owner_id");
        return o;
    }

    /** A user as the API shows it: its public fields, without what only the server knows, with the viewer's relations. */
    JSONObject publicUser(JSONObject u, int viewer) throws JSONException {
        JSONObject out = copy(u);
        for (String hidden : HIDDEN) out.remove(hidden);
        int id = u.getInt("id");
        boolean friend = friendIds(viewer).contains(id);
        boolean out1 = hasRequest(viewer, id);
        boolean in = hasRequest(id, viewer);
        // The last_seen platform is always 4 here, whatever the user last used. The service
        // reports the platform the user was actually on.
        out.put("is_friend", friend ? 1 : 0).put("friend_status", friend ? 3 : out1 ? 1 : in ? 2 : 0)
                .put("can_write_private_message", allows(id, "mail_send", viewer) ? 1 : 0).put("can_send_friend_request", friend || out1 ? 0 : 1)
                .put("can_call", id != viewer && allows(id, "calls", viewer))
                .put("is_subscribed", has(mine("subscriptions", viewer).optJSONArray("ids"), id) ? 1 : 0)
                .put("blacklisted_by_me", has(mine("banned", viewer).optJSONArray("ids"), id) ? 1 : 0)
                .put("is_favorite", has(faves(viewer, "users").optJSONArray("ids"), id) ? 1 : 0)
                .put("last_seen", new JSONObject().put("time", u.optLong("last_seen", now()) ).put("platform", 4));
        if (Arrays.asList(fields.split(",")).contains("counters"))
            out.put("counters", new JSONObject().put("friends", friendIds(id).size())
                        .put("photos", photosOf(id, null).size()).put("videos", filter("videos", v -> v.getInt("owner_id") == id).size())
                        .put("audios", filter("audio", a -> a.getInt("owner_id") == id).size())
                        .put("groups", filter("groups", g -> has(g.optJSONArray("members"), id)).size())
                        .put("followers", pairEnds("requests", id, 1).size()));
        return out;
    }

    /** Whether the owner's privacy setting `key` (account.setPrivacy; "all" when never set) lets the viewer in; one that the owner blocked never. */
    private boolean allows(int owner, String key, int viewer) throws JSONException {
        if (owner == viewer) return true;
        if (has(mine("banned", owner).optJSONArray("ids"), viewer)) return false;
        JSONObject setting = mine("privacy", owner).optJSONObject(key);
        if (setting == null) return true;
        JSONObject owners = setting.optJSONObject("owners");
        if (owners != null && has(owners.optJSONArray("excluded"), viewer)) return false;
        String category = setting.optString("category", "all");
        if (category.startsWith("friends")) return friendIds(owner).contains(viewer);
        return category.equals("all") || category.equals("some") && owners != null && has(owners.optJSONArray("allowed"), viewer);
    }

    private JSONObject publicGroup(JSONObject g, int viewer) throws JSONException {
        JSONObject out = copy(g);
        for (String hidden : HIDDEN) out.remove(hidden);
        out.put("type", g.optString("type", "group")).put("is_closed", g.optInt("is_closed"))
                .put("is_member", has(g.optJSONArray("members"), viewer) ? 1 : 0).put("is_admin", has(g.optJSONArray("admins"), viewer) ? 1 : 0)
                .put("admin_level", has(g.optJSONArray("admins"), viewer) ? 3 : 0).put("members_count", g.optJSONArray("members") == null ? 0 : g.getJSONArray("members").length())
                .put("is_favorite", has(faves(viewer, "groups").optJSONArray("ids"), g.getInt("id")) ? 1 : 0)
                .put("is_subscribed", has(mine("subscriptions", viewer).optJSONArray("ids"), -g.getInt("id")) ? 1 : 0);
        if (Arrays.asList(fields.split(",")).contains("counters"))
            out.put("counters", new JSONObject().put("photos", photosOf(-g.getInt("id"), null).size())
                        .put("videos", filter("videos", v -> v.getInt("owner_id") == -g.getInt("id")).size())
                        .put("topics", filter("topics", t -> t.getInt("owner_id") == -g.getInt("id")).size())
                        .put("podcasts", filter("audio", a -> a.optBoolean("podcast") && a.getInt("owner_id") == -g.getInt("id")).size()));
        return out;
    }

    private JSONArray publicList(JSONArray stored, int viewer) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject o : list(stored)) out.put(o.has("name") ? publicGroup(o, viewer) : publicUser(o, viewer));
        return out;
    }

    private Object usersGet(Map<String, String> p, int user) throws Exception {
        JSONArray out = new JSONArray();
        String ids = p.getOrDefault("user_ids", p.getOrDefault("user_id", ""));
        for (String id : ids.isEmpty() ? Arrays.asList(String.valueOf(user)) : split(ids)) {
            JSONObject u = id.matches("\\d+") ? user(Integer.parseInt(id)) : byScreenName(id);
            if (u != null) out.put(publicUser(u, user));
        }
        if (out.length() == 0 && !ids.isEmpty() && !ids.matches("[\\d,]*"))
            throw new StubServer.ApiError(113, "Invalid user id");
        return out;
    }

    /** Turns a page of ids (or of pairs read by `id`) into profiles when fields are asked for. */
    private JSONObject users(Map<String, String> p, JSONObject page, int viewer) throws JSONException {
        JSONArray items = page.getJSONArray("items"), out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            int id = items.get(i) instanceof Integer ? items.getInt(i) : items.getJSONObject(i).getInt("id");
            JSONObject u = user(id);
            if (u != null) out.put(p.containsKey("fields") || "1".equals(p.get("extended")) ? publicUser(u, viewer) : id);
        }
        return page.put("items", out);
    }

    private JSONObject byScreenName(String name) throws JSONException {
        return find("users", u -> u.optString("screen_name").equals(name) || ("id" + u.getInt("id")).equals(name));
    }

    private Object hints(Map<String, String> p, int user) throws Exception {
        String q = p.getOrDefault("q", "").toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject u : list(array("users")))
            if ((u.optString("first_name") + " " + u.optString("last_name")).toLowerCase().contains(q))
                found.add(new JSONObject().put("type", "profile").put("profile", publicUser(u, user)));
        for (JSONObject g : list(array("groups")))
            if (g.optString("name").toLowerCase().contains(q))
                found.add(new JSONObject().put("type", "group").put("group", publicGroup(g, user)));
        return page(found, p, 20);
    }

    private Object resolve(Map<String, String> p, int user) throws Exception {
        String name = need(p, "screen_name");
        JSONObject u = byScreenName(name);
        if (u != null) return new JSONObject().put("type", "user").put("object_id", u.getInt("id"));
        JSONObject g = find("groups", o -> o.optString("screen_name").equals(name) || ("club" + o.getInt("id")).equals(name));
        if (g != null) return new JSONObject().put("type", g.optString("type", "group")).put("object_id", g.getInt("id"));
        return new JSONArray();
    }

    private Object registerDevice(Map<String, String> p, int user) throws Exception {
        need(p, "token");
        JSONObject devices = state.optJSONObject("devices");
        if (devices == null) state.put("devices", devices = new JSONObject());
        JSONObject device = new JSONObject();
        for (Map.Entry<String, String> e : p.entrySet())
            if (!e.getKey().equals("access_token")) device.put(e.getKey(), e.getValue());
        devices.put(String.valueOf(user), device);
        return 1;
    }

    private Object setOnline(int user, int online) throws JSONException {
        user(user).put("online", online).put("last_seen", now());
        // Events 8 and 9: a friend went online / offline (their id negated, platform, time).
        for (int friend : friendIds(user)) server.event(friend, online == 1 ? 8 : 9, -user, online == 1 ? 4 : 0, now());
        return 1;
    }

    private Object privacy(Map<String, String> p, int user) throws Exception {
        JSONObject saved = mine("privacy", user).optJSONObject("online");
        return new JSONObject().put("settings", new JSONArray().put(new JSONObject().put("key", "online")
                .put("value", saved != null ? saved : new JSONObject().put("category", "all"))));
    }

    private Object setPrivacy(Map<String, String> p, int user) throws Exception {
        JSONObject value = new JSONObject().put("category", p.getOrDefault("category", "all"));
        JSONObject owners = new JSONObject();
        if (p.containsKey("allowed_owners[]")) owners.put("allowed", new JSONArray(split(p.get("allowed_owners[]"))));
        if (p.containsKey("excluded_owners[]")) owners.put("excluded", new JSONArray(split(p.get("excluded_owners[]"))));
        if (owners.length() > 0) value.put("owners", owners);
        mine("privacy", user).put(need(p, "key"), value);
        return 1;
    }

    // ---- friends

    List<Integer> friendIds(int user) throws JSONException {
        List<Integer> out = new ArrayList<>();
        JSONArray pairs = array("friends");
        for (int i = 0; i < pairs.length(); i++) {
            JSONArray pair = pairs.getJSONArray(i);
            if (pair.getInt(0) == user) out.add(pair.getInt(1));
            else if (pair.getInt(1) == user) out.add(pair.getInt(0));
        }
        return out;
    }

    private List<Integer> onlineFriends(int user) throws JSONException {
        List<Integer> out = new ArrayList<>();
        for (int id : friendIds(user))
            if (user(id) != null && user(id).optInt("online") == 1) out.add(id);
        return out;
    }

    /** Of the pairs [from, to, ...] where `side` (0 or 1) is this user, the other ends: followers are pairEnds("requests", id, 1). */
    private List<Integer> pairEnds(String key, int user, int side) throws JSONException {
        List<Integer> out = new ArrayList<>();
        JSONArray pairs = array(key);
        for (int i = 0; i < pairs.length(); i++)
            if (pairs.getJSONArray(i).getInt(side) == user) out.add(pairs.getJSONArray(i).getInt(1 - side));
        return out;
    }

    private boolean hasRequest(int from, int to) throws JSONException {
        JSONArray r = array("requests");
        for (int i = 0; i < r.length(); i++)
            if (r.getJSONArray(i).getInt(0) == from && r.getJSONArray(i).getInt(1) == to) return true;
        return false;
    }

    private void dropPair(String key, int a, int b) throws JSONException {
        JSONArray r = array(key);
        for (int i = r.length() - 1; i >= 0; i--) {
            JSONArray pair = r.getJSONArray(i);
            if (pair.getInt(0) == a && pair.getInt(1) == b || key.equals("friends") && pair.getInt(0) == b && pair.getInt(1) == a)
                r.remove(i);
        }
    }

    private Object friendRequests(Map<String, String> p, int user) throws Exception {
        boolean out = "1".equals(p.get("out"));
        List<JSONObject> items = new ArrayList<>();
        JSONArray r = array("requests");
        for (int i = r.length() - 1; i >= 0; i--) {
            JSONArray pair = r.getJSONArray(i);
            if ((out ? pair.getInt(0) : pair.getInt(1)) == user)
                items.add(new JSONObject().put("user_id", pair.getInt(out ? 1 : 0)).put("timestamp", pair.optLong(2)));
        }
        return page(items, p, 20);
    }

    private Object addFriend(Map<String, String> p, int user) throws Exception {
        int id = num(p, "user_id", 0);
        if (user(id) == null || id == user) throw new StubServer.ApiError(174, "Cannot add user himself as friend");
        if (friendIds(user).contains(id)) return 2;
        if (hasRequest(id, user)) {
            dropPair("requests", id, user);
            array("friends").put(new JSONArray().put(user).put(id));
            return 2;
        }
        if (!hasRequest(user, id)) array("requests").put(new JSONArray().put(user).put(id).put(now()));
        return 1;
    }

    private Object deleteFriend(Map<String, String> p, int user) throws Exception {
        int id = num(p, "user_id", 0);
        JSONObject out = new JSONObject().put("success", 1);
        if (friendIds(user).contains(id)) {
            dropPair("friends", user, id);
            // the former friend stays a follower, as the API keeps it
            array("requests").put(new JSONArray().put(id).put(user).put(now()));
            return out.put("friend_deleted", 1);
        }
        if (hasRequest(user, id)) {
            dropPair("requests", user, id);
            return out.put("out_request_deleted", 1);
        }
        if (hasRequest(id, user)) {
            dropPair("requests", id, user);
            return out.put("in_request_deleted", 1);
        }
        return out;
    }

    // ---- owners of a list answer

    /** Adds "profiles" and "groups" for every owner id that the answer names (and `extra`). */
    private JSONObject withOwners(JSONObject out, int viewer, Collection<Integer> extra) throws JSONException {
        Set<Integer> ids = new TreeSet<>(extra);
        collectIds(out, ids);
        JSONArray profiles = new JSONArray(), groups = new JSONArray();
        for (int id : ids) {
            JSONObject o = id > 0 ? user(id) : id < 0 && id > -CHAT ? find("groups", g -> g.getInt("id") == -id) : null;
            if (o != null) (id > 0 ? profiles : groups).put(id > 0 ? publicUser(o, viewer) : publicGroup(o, viewer));
        }
        return out.put("profiles", profiles).put("groups", groups);
    }

    private JSONObject withOwners(JSONObject out, int viewer) throws JSONException {
        return withOwners(out, viewer, new ArrayList<>());
    }

    private static void collectIds(Object o, Set<Integer> ids) throws JSONException {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            for (java.util.Iterator<String> it = j.keys(); it.hasNext(); ) {
                String key = it.next();
                Object v = j.get(key);
                if (v instanceof Integer && (key.equals("from_id") || key.equals("owner_id") || key.equals("source_id")
                        || key.equals("signer_id") || key.equals("user_id") || key.equals("created_by") || key.equals("updated_by") || key.equals("member_id") || key.equals("reply_to_user")
                        || key.equals("peer_id") && (Integer) v < CHAT || key.equals("id") && j.has("type") && j.has("local_id") && (Integer) v < CHAT))
                    ids.add((Integer) v);
                else collectIds(v, ids);
            }
        } else if (o instanceof JSONArray)
            for (int i = 0; i < ((JSONArray) o).length(); i++) collectIds(((JSONArray) o).get(i), ids);
    }

    // ---- attachments: "photo1_5,video-2_3,audio1_7,doc1_2,wall1_4" become the API's objects

    private JSONArray attachments(String keys) throws JSONException {
        return attachments(keys, 0);
    }

    /** As the viewer sees them: a poll holds the viewer's own answers. */
    private JSONArray attachments(String keys, int viewer) throws JSONException {
        JSONArray out = new JSONArray();
        java.util.regex.Pattern key = java.util.regex.Pattern.compile("(photo|video|audio_message|audio|doc|wall|poll)(-?\\d+)_(\\d+)(_\\w+)?");
        for (String k : split(keys == null ? "" : keys)) {
            java.util.regex.Matcher m = key.matcher(k);
            if (!m.matches()) {
                if (k.startsWith("http")) out.put(new JSONObject().put("type", "link").put("link", new JSONObject().put("url", k).put("title", k)));
                continue;
            }
            int owner = Integer.parseInt(m.group(2)), id = Integer.parseInt(m.group(3));
            String type = m.group(1);
            String list = type.equals("photo") ? "photos" : type.equals("video") ? "videos" : type.equals("doc") || type.equals("audio_message") ? "docs" : type.equals("wall") ? "posts" : type.equals("poll") ? "polls" : "audio";
            JSONObject o = find(list, x -> x.optInt("owner_id") == owner && x.getInt("id") == id);
            if (o == null) continue;
            JSONObject shown = type.equals("photo") ? photo(o) : type.equals("video") ? video(o) : type.equals("audio") ? audio(o)
                    : type.equals("doc") || type.equals("audio_message") ? doc(o) : type.equals("wall") ? post(o, viewer) : poll(o, viewer);
            out.put(new JSONObject().put("type", type).put(type, shown));
        }
        return out;
    }

    private JSONObject likesOf(String type, int owner, int id, int viewer) throws JSONException {
        JSONArray who = likes(null).optJSONArray(type + "_" + owner + "_" + id);
        return new JSONObject().put("count", who == null ? 0 : who.length()).put("user_likes", has(who, viewer) ? 1 : 0).put("can_like", 1).put("can_publish", 1);
    }

    // ---- wall

    private JSONObject post(JSONObject s, int viewer) throws JSONException {
        int owner = s.getInt("owner_id"), id = s.getInt("id");
        JSONObject out = copy(s);
        out.remove("friends_only");
        out.put("attachments", attachments(s.optString("attachments"), viewer)).put("post_type", "post")
                .put("from_id", s.optInt("from_id", owner)).put("date", s.optLong("date"))
                .put("comments", new JSONObject().put("count", filter("comments", c -> c.getString("kind").equals("wall")
                        && c.getInt("owner_id") == owner && c.getInt("item_id") == id).size()).put("can_post", 1))
                .put("likes", likesOf("post", owner, id, viewer))
                .put("reposts", new JSONObject().put("count", filter("posts", o -> o.optString("attachments").contains("wall" + owner + "_" + id)).size()).put("user_reposted", 0))
                .put("views", new JSONObject().put("count", s.optInt("views", 1)))
                .put("can_delete", owner == viewer || s.optInt("from_id") == viewer ? 1 : 0).put("can_edit", s.optInt("from_id", owner) == viewer ? 1 : 0)
                .put("is_favorite", has(faves(viewer, "posts").optJSONArray("ids"), owner + "_" + id));
        if (out.has("attachments") && out.getJSONArray("attachments").length() > 0
                && out.getJSONArray("attachments").getJSONObject(0).optString("type").equals("wall")) {
            // a repost shows the reposted post as its copy history
            out.put("copy_history", new JSONArray().put(out.getJSONArray("attachments").getJSONObject(0).getJSONObject("wall")));
            out.getJSONArray("attachments").remove(0);
        }
        return out;
    }

    private JSONObject post(int owner, int id, int viewer, boolean mustOwn) throws JSONException {
        JSONObject s = find("posts", o -> o.getInt("owner_id") == owner && o.getInt("id") == id);
        if (s == null || mustOwn && owner != viewer && s.optInt("from_id") != viewer && !has(owner(owner).optJSONArray("admins"), viewer))
            throw new StubServer.ApiError(s == null ? 100 : 15, s == null ? "One of the parameters specified was missing or invalid: post_id" : "Access denied");
        return s;
    }

    private JSONArray posts(List<JSONObject> stored, int viewer) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : stored) out.put(post(s, viewer));
        return out;
    }

    private List<JSONObject> newestFirst(List<JSONObject> list, String key) {
        list.sort(Comparator.comparingLong((JSONObject o) -> o.optLong(key)).reversed());
        return list;
    }

    private boolean canSee(JSONObject post, int viewer) throws JSONException {
        int owner = post.getInt("owner_id");
        return !post.optBoolean("friends_only") || owner == viewer || friendIds(owner).contains(viewer);
    }

    private Object wallGet(Map<String, String> p, int user) throws Exception {
        int owner = num(p, "owner_id", user);
        String filter = p.getOrDefault("filter", "all");
        List<JSONObject> found = newestFirst(filter("posts", s -> s.getInt("owner_id") == owner && canSee(s, user)
                && (filter.equals("owner") ? s.optInt("from_id", owner) == owner : !filter.equals("others") || s.optInt("from_id", owner) != owner)), "date");
        found.sort(Comparator.comparingInt((JSONObject o) -> o.optInt("is_pinned")).reversed());
        JSONObject out = page(found, p, 20);
        out.put("items", posts(list(out.getJSONArray("items")), user));
        return "1".equals(p.get("extended")) ? withOwners(out, user) : out;
    }

    private Object wallGetById(Map<String, String> p, int user) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String key : split(p.getOrDefault("posts", ""))) {
            String[] parts = key.split("_");
            JSONObject s = find("posts", o -> String.valueOf(o.getInt("owner_id")).equals(parts[0]) && parts.length > 1 && String.valueOf(o.getInt("id")).equals(parts[1]));
            if (s != null && canSee(s, user)) found.add(s);
        }
        JSONArray items = posts(found, user);
        return "1".equals(p.get("extended")) ? withOwners(new JSONObject().put("items", items), user) : items;
    }

    private Object wallPost(Map<String, String> p, int user) throws Exception {
        int owner = num(p, "owner_id", user);
        if (owner != user && (owner > 0 ? !friendIds(owner).contains(user) : !has(owner(owner).optJSONArray("admins"), user)))
            throw new StubServer.ApiError(214, "Access to adding post denied");
        String text = p.getOrDefault("message", ""), attachments = p.getOrDefault("attachments", "");
        if (text.isEmpty() && attachments.isEmpty()) throw new StubServer.ApiError(100, "One of the parameters specified was missing or invalid: message is empty");
        JSONObject s = p.containsKey("post_id") ? post(owner, num(p, "post_id", 0), user, true)
                : add("posts", new JSONObject().put("owner_id", owner).put("date", now())
                .put("from_id", owner < 0 && "1".equals(p.get("from_group")) ? owner : user));
        s.put("text", text).put("attachments", attachments).put("friends_only", "1".equals(p.get("friends_only")));
        if ("1".equals(p.get("pinned"))) {
            for (JSONObject o : filter("posts", o -> o.getInt("owner_id") == owner)) o.remove("is_pinned");
            s.put("is_pinned", 1);
        }
        if (p.containsKey("post_id")) s.put("edited", now());
        if ("1".equals(p.get("signed"))) s.put("signer_id", user);
        return new JSONObject().put("post_id", s.getInt("id"));
    }

    // ---- comments of posts, photos, topics and videos

    private Object getComments(String kind, Map<String, String> p, int user) throws Exception {
        int owner = kind.equals("board") ? -num(p, "group_id", 0) : num(p, "owner_id", user);
        int item = num(p, kind.equals("board") ? "topic_id" : kind.equals("photos") ? "photo_id" : "post_id", 0);
        int parent = num(p, "comment_id", 0);
        List<JSONObject> all = filter("comments", c -> c.getString("kind").equals(kind) && c.getInt("owner_id") == owner && c.getInt("item_id") == item);
        List<JSONObject> level = new ArrayList<>();
        // a thread (comment_id) comes with its root first, then the replies
        for (JSONObject c : all) if (c.getInt("id") == parent || c.optInt("thread_id") == parent) level.add(c);
        JSONObject out = page(level, p, 20);
        JSONArray items = new JSONArray();
        for (JSONObject c : list(out.getJSONArray("items"))) {
            JSONArray thread = new JSONArray();
            int replies = 0;
            for (JSONObject r : all)
                if (parent == 0 && r.optInt("thread_id") == c.getInt("id") && replies++ < num(p, "thread_items_count", 0)) thread.put(comment(r, user));
            items.put(comment(c, user).put("thread", new JSONObject().put("count", replies).put("items", thread).put("can_post", true)));
        }
        return withOwners(out.put("items", items).put("current_level_count", level.size()).put("can_post", true)
                .put("can_admin", owner == user || owner < 0 && has(owner(owner).optJSONArray("admins"), user)), user);
    }

    private JSONObject comment(JSONObject c, int viewer) throws JSONException {
        JSONObject out = copy(c);
        out.remove("kind");
        JSONArray attachments = attachments(c.optString("attachments"));
        if (c.has("sticker_id")) // a sticker comment shows its sticker as the service's does
            attachments.put(new JSONObject().put("type", "sticker").put("sticker", sticker(c.getInt("sticker_id"))));
        return out.put("attachments", attachments).put("likes", likesOf(c.getString("kind").equals("wall") ? "comment"
                : c.getString("kind").equals("photos") ? "photo_comment" : "topic_comment", c.getInt("owner_id"), c.getInt("id"), viewer))
                .put("can_delete", c.getInt("from_id") == viewer || c.getInt("owner_id") == viewer ? 1 : 0)
                .put("parents_stack", c.optInt("thread_id") == 0 ? new JSONArray() : new JSONArray().put(c.getInt("thread_id")));
    }

    private Object createComment(String kind, Map<String, String> p, int user) throws Exception {
        int owner = kind.equals("board") ? -num(p, "group_id", 0) : num(p, "owner_id", user);
        int item = num(p, kind.equals("board") ? "topic_id" : kind.equals("photos") ? "photo_id" : "post_id", 0);
        if (kind.equals("wall")) post(owner, item, user, false);
        int replyTo = num(p, "reply_to_comment", 0);
        JSONObject parent = replyTo == 0 ? null : find("comments", c -> c.getInt("id") == replyTo);
        String attachments = p.getOrDefault("attachments", "");
        JSONObject c = add("comments", new JSONObject().put("kind", kind).put("owner_id", owner).put("item_id", item).put("from_id", user)
                .put("date", now()).put("text", p.getOrDefault("message", "")).put("attachments", attachments));
        if (p.containsKey("sticker_id")) c.put("sticker_id", num(p, "sticker_id", 0));
        if (parent != null)
            c.put("reply_to_comment", replyTo).put("reply_to_user", parent.getInt("from_id"))
                    .put("thread_id", parent.optInt("thread_id") == 0 ? parent.getInt("id") : parent.getInt("thread_id"));
        if (kind.equals("wall")) c.put("post_id", item);
        return new JSONObject().put("comment_id", c.getInt("id"));
    }

    // ---- likes

    private JSONObject likes(Map<String, String> p) throws JSONException {
        JSONObject likes = state.optJSONObject("likes");
        if (likes == null) state.put("likes", likes = new JSONObject());
        return likes;
    }

    private static String likeKey(Map<String, String> p) {
        return p.getOrDefault("type", "post") + "_" + p.getOrDefault("owner_id", "0") + "_" + p.getOrDefault("item_id", "0");
    }

    private Object like(Map<String, String> p, int user, boolean add) throws Exception {
        need(p, "item_id");
        JSONArray who = likes(p).optJSONArray(likeKey(p));
        if (who == null) likes(p).put(likeKey(p), who = new JSONArray());
        toggle(who, user, add);
        return new JSONObject().put("likes", who.length());
    }

    // ---- feeds

    private Object newsfeed(Map<String, String> p, int user) throws Exception {
        Set<Integer> sources = new TreeSet<>();
        String ids = p.getOrDefault("source_ids", "friends,groups,pages,following");
        if (ids.startsWith("list")) {
            for (JSONObject l : list(mineArray("feed_lists", user)))
                if (("list" + l.getInt("id")).equals(ids)) sources.addAll(intList(l.optJSONArray("source_ids")));
        } else {
            sources.add(user);
            if (ids.contains("friends")) sources.addAll(friendIds(user));
            for (JSONObject g : filter("groups", g -> has(g.optJSONArray("members"), user))) sources.add(-g.getInt("id"));
            for (int i = 0; i < array("requests").length(); i++)
                if (array("requests").getJSONArray(i).getInt(0) == user) sources.add(array("requests").getJSONArray(i).getInt(1));
        }
        String filters = p.getOrDefault("filters", "post");
        List<JSONObject> found = filter("posts", s -> sources.contains(s.getInt("owner_id")) && canSee(s, user)
                && (filters.contains("post") || filters.contains("video") && s.optString("attachments").contains("video")
                || filters.contains("audio") && s.optString("attachments").contains("audio")));
        found.addAll(photoItems(sources, split(filters)));
        return feed(newestFirst(found, "date"), p, user);
    }

    /**
     * The feed's "photo" (added to an album) and "wall_photo" (posted on a wall) items of these sources, in the API's form:
     * one item per source and album, dated by its newest photo, with its photos {count, items}, newest first.
     */
    private List<JSONObject> photoItems(Set<Integer> sources, List<String> filters) throws JSONException {
        Map<String, JSONObject> items = new java.util.LinkedHashMap<>();
        // saved photos are copies of others' photos, which the feed doesn't show
        for (JSONObject o : newestFirst(filter("photos", o -> sources.contains(o.getInt("owner_id")) && o.optInt("album_id") != -15), "date")) {
            String type = o.optInt("album_id") == -7 ? "wall_photo" : "photo";
            if (!filters.contains(type)) continue;
            JSONObject item = items.computeIfAbsent(o.getInt("owner_id") + "_" + o.optInt("album_id"), k -> new JSONObject());
            if (item.length() == 0)
                item.put("type", type).put("source_id", o.getInt("owner_id")).put("date", o.optLong("date")).put("photos", new JSONObject().put("items", new JSONArray()));
            JSONArray photos = item.getJSONObject("photos").getJSONArray("items").put(photo(o));
            item.getJSONObject("photos").put("count", photos.length());
        }
        return new ArrayList<>(items.values());
    }

    private int likeCount(JSONObject s) {
        JSONArray who = state.optJSONObject("likes") == null ? null : state.optJSONObject("likes").optJSONArray("post_" + s.optInt("owner_id") + "_" + s.optInt("id"));
        return who == null ? 0 : who.length();
    }

    private JSONObject feed(List<JSONObject> found, Map<String, String> p, int user) throws JSONException {
        JSONObject out = page(found, p, 20);
        JSONArray items = new JSONArray();
        for (JSONObject s : list(out.getJSONArray("items")))
            items.put(s.has("photos") ? s : post(s, user).put("source_id", s.getInt("owner_id")).put("post_id", s.getInt("id")).put("type", "post"));
        return withOwners(out.put("items", items), user);
    }

    private Object discover(Map<String, String> p, int user) throws Exception {
        List<Integer> friends = friendIds(user);
        List<JSONObject> found = newestFirst(filter("posts", s -> s.getInt("owner_id") != user && !friends.contains(s.getInt("owner_id")) && canSee(s, user)), "date");
        JSONObject out = page(found, p, 20);
        JSONArray items = new JSONArray();
        for (JSONObject s : list(out.getJSONArray("items")))
            items.put(new JSONObject().put("template", "post_media").put("post", post(s, user).put("source_id", s.getInt("owner_id")).put("post_id", s.getInt("id"))));
        return withOwners(out.put("items", items), user);
    }

    /** Notifications are computed: others' comments on, and likes of, the user's posts. */
    private List<JSONObject> notificationItems(int user) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject c : filter("comments", c -> c.getString("kind").equals("wall") && c.getInt("owner_id") == user && c.getInt("from_id") != user)) {
            JSONObject from = user(c.getInt("from_id"));
            if (from == null) continue;
            items.add(notification("comment_post", c.getLong("date"), from, "commented on your post: " + c.optString("text"), "wall" + user + "_" + c.getInt("item_id")));
        }
        JSONObject likes = likes(null);
        for (java.util.Iterator<String> it = likes.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.startsWith("post_" + user + "_")) continue;
            for (int liker : intList(likes.getJSONArray(key)))
                if (liker != user && user(liker) != null)
                    items.add(notification("like_post", 0, user(liker), "liked your post", "wall" + key.substring(5)));
        }
        JSONArray hidden = mineArray("hidden", user);
        items.removeIf(n -> has(hidden, n.optString("id")));
        return newestFirst(items, "date");
    }

    private JSONObject notification(String type, long date, JSONObject from, String text, String object) throws JSONException {
        String name = from.optString("first_name") + " " + from.optString("last_name");
        JSONObject icon = new JSONObject().put("type", "user").put("id", from.getInt("id")).put("sizes", new JSONArray()
                .put(new JSONObject().put("url", from.optString("photo_100")).put("width", 100).put("height", 100)));
        return new JSONObject().put("id", type + "_" + from.getInt("id") + "_" + object).put("type", type).put("date", date)
                .put("title", name + " " + text).put("subtitle", date == 0 ? "" : new java.text.SimpleDateFormat("d MMM yyyy, HH:mm", java.util.Locale.ENGLISH).format(new java.util.Date(1000 * date))).put("icon", icon)
                .put("action", new JSONObject().put("type", "open_url").put("url", "https://vk.com/" + object))
                .put("menu_buttons", new JSONArray().put(new JSONObject().put("title", "Hide")
                        .put("action", new JSONObject().put("type", "hide_item").put("payload", type + "_" + from.getInt("id") + "_" + object))));
    }

    private int unseenNotifications(int user) throws JSONException {
        long viewed = mine("viewed", user).optLong("time");
        int n = 0;
        for (JSONObject o : notificationItems(user)) if (o.getLong("date") > viewed) n++;
        return n;
    }

    private Object notifications(Map<String, String> p, int user) throws Exception {
        String q = p.getOrDefault("query", "").toLowerCase();
        List<JSONObject> items = notificationItems(user);
        items.removeIf(n -> !n.optString("title").toLowerCase().contains(q));
        JSONObject out = page(items, p, 30).put("last_viewed", mine("viewed", user).optLong("time"));
        // the users that the icons show come in "profiles"
        List<Integer> icons = new ArrayList<>();
        for (JSONObject n : list(out.getJSONArray("items"))) icons.add(n.getJSONObject("icon").getInt("id"));
        return withOwners(out, user, icons);
    }

    private Object stories(Map<String, String> p, int user) throws Exception {
        Map<Integer, JSONArray> byOwner = new java.util.LinkedHashMap<>();
        int only = num(p, "owner_id", 0);
        List<Integer> sources = friendIds(user);
        sources.add(user);
        for (JSONObject s : newestFirst(filter("stories", s -> only != 0 ? s.getInt("owner_id") == only
                : sources.contains(s.getInt("owner_id")) || s.getInt("owner_id") < 0), "date"))
            byOwner.computeIfAbsent(s.getInt("owner_id"), k -> new JSONArray()).put(copy(s).put("can_see", 1).put("can_reply", 1).put("can_share", 1));
        JSONArray items = new JSONArray();
        for (JSONArray a : byOwner.values()) items.put(a);
        return withOwners(new JSONObject().put("count", items.length()).put("items", items), user);
    }

    /** The gifts a user received, newest first, as the API lists them (without the stored recipient). */
    private Object gifts(Map<String, String> p, int user) throws Exception {
        int to = num(p, "user_id", user);
        JSONObject out = page(newestFirst(filter("gifts", g -> g.getInt("to_id") == to), "date"), p, 20);
        JSONArray items = new JSONArray();
        for (JSONObject g : list(out.getJSONArray("items"))) {
            JSONObject item = copy(g);
            item.remove("to_id");
            items.put(item);
        }
        return out.put("items", items);
    }

    // ---- faves

    private JSONObject faves(int user, String kind) throws JSONException {
        JSONObject mine = mine("fave", user);
        if (!mine.has(kind)) mine.put(kind, new JSONObject().put("ids", new JSONArray()));
        return mine.getJSONObject(kind);
    }

    private static String faveKey(Map<String, String> p) {
        if (p.containsKey("episode_id")) return p.get("owner_id") + "_" + p.get("episode_id");
        if (p.containsKey("id")) return p.get("owner_id") + "_" + p.get("id");
        return p.getOrDefault("user_id", p.getOrDefault("group_id", "0"));
    }

    private Object favePages(Map<String, String> p, int user) throws Exception {
        boolean groups = "groups".equals(p.get("type"));
        List<JSONObject> items = new ArrayList<>();
        for (int id : intList(faves(user, groups ? "groups" : "users").getJSONArray("ids"))) {
            JSONObject o = groups ? find("groups", g -> g.getInt("id") == Math.abs(id)) : user(id);
            if (o != null)
                items.add(new JSONObject().put("type", groups ? "group" : "user").put(groups ? "group" : "user", groups ? publicGroup(o, user) : publicUser(o, user))
                        .put("description", o.optString("status", o.optString("description"))));
        }
        return page(items, p, 50);
    }

    private Object favePosts(Map<String, String> p, int user) throws Exception {
        String type = p.getOrDefault("item_type", "post");
        List<JSONObject> items = new ArrayList<>();
        JSONArray keys = faves(user, "posts").getJSONArray("ids");
        for (int i = keys.length() - 1; i >= 0; i--) {
            String[] k = keys.getString(i).split("_");
            JSONObject s = find("posts", o -> String.valueOf(o.getInt("owner_id")).equals(k[0]) && String.valueOf(o.getInt("id")).equals(k[1]));
            if (s != null) items.add(new JSONObject().put("type", type).put(type, post(s, user)));
        }
        return withOwners(page(items, p, 20), user);
    }

    // ---- photos

    private JSONObject photo(JSONObject s) throws JSONException {
        JSONObject out = copy(s);
        String url = s.optString("url");
        int w = s.optInt("width", 604), h = s.optInt("height", 453);
        // Each of the four sizes points at the same stored URL. Only the width and height change:
        // height = width × stored height / stored width. With the defaults 604×453, size "s" is 75
        // wide and 75 × 453 / 604 = 56 high. The service serves a separately resized file for each
        // size type.
        JSONArray sizes = new JSONArray();
        for (String[] size : new String[][]{{"s", "75"}, {"m", "130"}, {"x", "604"}, {"y", "807"}})
            sizes.put(new JSONObject().put("type", size[0]).put("url", url).put("width", Integer.parseInt(size[1]))
                    .put("height", Integer.parseInt(size[1]) * h / Math.max(1, w)));
        out.remove("url");
        // The reposts count is always 0 here, while the service counts a photo's reposts. Likes
        // are computed for viewer 0, so user_likes stays 0 in every answer built by this method.
        // photos.getById is the exception, because it replaces "likes" with the caller's own.
        return out.put("sizes", sizes).put("width", w).put("height", h).put("can_comment", 1).put("can_repost", 1)
                .put("likes", likesOf("photo", s.getInt("owner_id"), s.getInt("id"), 0))
                .put("comments", new JSONObject().put("count", filter("comments", c -> c.getString("kind").equals("photos")
                        && c.getInt("owner_id") == s.getInt("owner_id") && c.getInt("item_id") == s.getInt("id")).size()))
                .put("reposts", new JSONObject().put("count", 0));
    }

    /** album: null for all; "profile", "wall", "saved" or a number. System albums have negative ids. */
    private List<JSONObject> photosOf(int owner, String album) throws JSONException {
        int id = album == null ? 0 : album.equals("profile") ? -6 : album.equals("wall") ? -7 : album.equals("saved") ? -15 : Integer.parseInt(album);
        return newestFirst(filter("photos", o -> o.getInt("owner_id") == owner && (album == null || o.optInt("album_id") == id)), "date");
    }

    private Object photosGet(Map<String, String> p, int user) throws Exception {
        List<JSONObject> found = photosOf(num(p, "owner_id", user), p.getOrDefault("album_id", "profile"));
        if (!"1".equals(p.get("rev"))) java.util.Collections.reverse(found);
        return photoPage(page(found, p, 50));
    }

    private JSONObject photoPage(JSONObject out) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject o : list(out.getJSONArray("items"))) items.put(photo(o));
        return out.put("items", items);
    }

    private Object photoAlbums(Map<String, String> p, int user) throws Exception {
        int owner = num(p, "owner_id", user);
        List<JSONObject> albums = new ArrayList<>();
        if ("1".equals(p.get("need_system")))
            for (Object[] a : new Object[][]{{-6, "Profile photos"}, {-7, "Wall photos"}, {-15, "Saved photos"}})
                albums.add(new JSONObject().put("id", a[0]).put("owner_id", owner).put("title", a[1]));
        albums.addAll(filter("albums", a -> a.getInt("owner_id") == owner));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : albums) {
            List<JSONObject> in = photosOf(owner, String.valueOf(a.getInt("id")));
            if (a.getInt("id") < 0 && in.isEmpty()) continue;
            out.add(copy(a).put("size", in.size()).put("thumb_src", in.isEmpty() ? "" : in.get(0).optString("url")));
        }
        return page(out, p, 100);
    }

    private JSONObject uploadServer(String kind, int user) throws JSONException {
        return new JSONObject().put("upload_url", server.url() + "/upload?kind=" + kind + "&user=" + user);
    }

    /** The file that the upload endpoint stored, named by what it answered (a JSON string with id, name, size). */
    private JSONObject uploaded(String field) throws Exception {
        JSONObject saved;
        try {
            saved = new JSONObject(field);
        } catch (JSONException e) {
            saved = null;
        }
        if (saved == null || !server.uploads.containsKey(saved.optString("id")))
            throw new StubServer.ApiError(121, "Invalid hash");
        return saved.put("url", server.url() + "/files/" + saved.getString("id"));
    }

    private Object savePhoto(Map<String, String> p, int user, String field, int album) throws Exception {
        JSONObject file = uploaded(p.getOrDefault(field, ""));
        int owner = p.containsKey("group_id") ? -num(p, "group_id", 0) : user;
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(server.uploads.get(file.getString("id"))));
        JSONObject o = add("photos", new JSONObject().put("owner_id", owner).put("album_id", album).put("user_id", user).put("date", now())
                .put("text", p.getOrDefault("caption", "")).put("url", file.getString("url"))
                .put("width", image == null ? 0 : image.getWidth()).put("height", image == null ? 0 : image.getHeight()));
        return new JSONArray().put(photo(o));
    }

    private Object saveOwnerPhoto(Map<String, String> p, int user) throws Exception {
        JSONObject o = ((JSONArray) savePhoto(p, user, "photo", -6)).getJSONObject(0);
        String url = o.getJSONArray("sizes").getJSONObject(2).getString("url");
        user(user).put("photo_50", url).put("photo_100", url).put("photo_200", url).put("photo_max_orig", url);
        // post_id is always 0 because no wall post is made. The real photos.saveOwnerPhoto can
        // publish a post about the new profile photo and return that post's id.
        return new JSONObject().put("photo_src", url).put("photo_src_big", url).put("photo_src_small", url).put("saved", 1).put("post_id", 0);
    }

    private Object byKeys(String list, String keys, Shower shower) throws Exception {
        JSONArray out = new JSONArray();
        for (String key : split(keys)) {
            String[] k = key.split("_");
            JSONObject o = find(list, x -> k.length > 1 && String.valueOf(x.getInt("owner_id")).equals(k[0]) && String.valueOf(x.getInt("id")).equals(k[1]));
            if (o != null) out.put(shower.show(o));
        }
        return out;
    }

    interface Shower {
        JSONObject show(JSONObject stored) throws JSONException;
    }

    // ---- videos and docs

    private JSONArray videoImage(JSONObject v) throws JSONException {
        return new JSONArray().put(new JSONObject().put("url", v.optString("image")).put("width", 320).put("height", 240));
    }

    private JSONObject video(JSONObject s) throws JSONException {
        JSONObject out = copy(s);
        String url = s.optString("url");
        out.remove("url");
        out.remove("image");
        // Only one file, "mp4_360", is offered, and "player" is the same URL. The service lists
        // several resolutions and gives a player page instead of the raw file.
        return out.put("image", videoImage(s)).put("files", new JSONObject().put("mp4_360", url)).put("player", url)
                .put("views", s.optInt("views"))
                .put("likes", likesOf("video", s.getInt("owner_id"), s.getInt("id"), 0)).put("can_add", 1);
    }

    private Object videoGet(Map<String, String> p, int user) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        if (!p.getOrDefault("videos", "").isEmpty()) {
            for (String key : split(p.get("videos"))) {
                String[] k = key.split("_");
                JSONObject v = find("videos", x -> String.valueOf(x.getInt("owner_id")).equals(k[0]) && k.length > 1 && String.valueOf(x.getInt("id")).equals(k[1]));
                if (v != null && (!v.optBoolean("is_private") && v.optInt("is_private") == 0 || v.getInt("owner_id") == user || k.length > 2 && k[2].equals(v.optString("access_key"))))
                    found.add(v);
            }
        } else {
            int owner = num(p, "owner_id", user), album = num(p, "album_id", 0);
            found = newestFirst(filter("videos", v -> v.getInt("owner_id") == owner && (album == 0 || v.optInt("album_id") == album)
                    && (v.optInt("is_private") == 0 || owner == user)), "date");
        }
        JSONObject out = page(found, p, 100);
        JSONArray items = new JSONArray();
        for (JSONObject v : list(out.getJSONArray("items"))) items.put(video(v));
        out.put("items", items);
        return "1".equals(p.get("extended")) ? withOwners(out, user) : out;
    }

    private JSONObject doc(JSONObject s) throws JSONException {
        return copy(s);
    }

    private Object saveDoc(Map<String, String> p, int user) throws Exception {
        JSONObject file = uploaded(p.getOrDefault("file", ""));
        String kind = file.optString("kind", "0"), name = p.getOrDefault("title", file.optString("name"));
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        int docType = ext.matches("txt|pdf|doc|docx") ? 1 : ext.matches("zip|rar|7z") ? 2 : ext.equals("gif") ? 3
                : ext.matches("jpg|jpeg|png|bmp") ? 4 : ext.matches("mp3|ogg|wav|m4a") ? 5 : ext.matches("mp4|avi|mkv") ? 6 : 8;
        JSONObject d = add("docs", new JSONObject().put("owner_id", user).put("title", name).put("ext", ext).put("size", file.getInt("size"))
                .put("url", file.getString("url")).put("date", now()).put("type", docType));
        String type = kind.equals("audio_message") || kind.equals("graffiti") ? kind : "doc";
        // An audio message's duration is estimated from its size (size / 2000, at least 1), so a
        // 10000-byte upload claims 5 seconds. Its waveform is the same fixed nine-value shape
        // every time. The service measures the recording and builds the waveform from its sound.
        if (type.equals("audio_message"))
            d.put("duration", Math.max(1, file.getInt("size") / 2000)).put("link_ogg", file.getString("url")).put("link_mp3", file.getString("url"))
                    .put("waveform", new JSONArray(Arrays.asList(0, 5, 10, 20, 31, 20, 10, 5, 0)));
        // Graffiti is always reported as 512×512, rather than the size of the uploaded image as
        // the service reports it.
        if (type.equals("graffiti")) d.put("width", 512).put("height", 512);
        return new JSONObject().put("type", type).put(type, d);
    }

    // ---- audio

    private JSONObject audio(JSONObject s) throws JSONException {
        // Every track is marked is_hq and given the artist string as its only main artist. The
        // service sets these per track.
        JSONObject out = copy(s).put("is_hq", true).put("access_key", s.optString("access_key", "k" + s.getInt("id")))
                .put("main_artists", new JSONArray().put(new JSONObject().put("id", s.optString("artist")).put("name", s.optString("artist"))));
        // a podcast episode carries podcast_info: its cover (the owner's picture) and its description
        if (s.optBoolean("podcast")) {
            out.remove("description");
            JSONObject cover = new JSONObject().put("sizes", new JSONArray().put(new JSONObject().put("type", "m")
                    .put("url", owner(s.getInt("owner_id")).optString("photo_200")).put("width", 200).put("height", 200)));
            out.put("podcast_info", new JSONObject().put("cover", cover).put("description", s.optString("description")));
        }
        return out;
    }

    private JSONArray audios(JSONArray stored) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject a : list(stored)) out.put(audio(a));
        return out;
    }

    private List<JSONObject> playlistsOf(int owner) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject pl : filter("playlists", pl -> pl.getInt("owner_id") == owner)) out.add(playlist(pl));
        return out;
    }

    private JSONObject playlist(JSONObject s) throws JSONException {
        JSONObject out = copy(s);
        out.remove("audios");
        return out.put("count", s.optJSONArray("audios") == null ? 0 : s.getJSONArray("audios").length()).put("type", 0)
                .put("access_key", s.optString("access_key", "p" + s.getInt("id")));
    }

    private JSONObject playlistFor(Map<String, String> p) throws JSONException {
        JSONObject pl = find("playlists", o -> o.getInt("owner_id") == num(p, "owner_id", 0) && o.getInt("id") == num(p, "playlist_id", 0));
        if (pl == null) throw new StubServer.ApiError(100, "One of the parameters specified was missing or invalid: playlist_id");
        return pl;
    }

    private Object audioGet(Map<String, String> p, int user) throws Exception {
        int owner = num(p, "owner_id", user);
        List<JSONObject> tracks;
        if (num(p, "playlist_id", -1) >= 0) {
            tracks = new ArrayList<>();
            JSONArray keys = playlistFor(p).optJSONArray("audios");
            for (int i = 0; keys != null && i < keys.length(); i++) {
                String[] k = keys.getString(i).split("_");
                JSONObject a = find("audio", x -> String.valueOf(x.getInt("owner_id")).equals(k[0]) && String.valueOf(x.getInt("id")).equals(k[1]));
                if (a != null) tracks.add(a);
            }
        } else tracks = newestFirst(filter("audio", a -> a.getInt("owner_id") == owner && !a.optBoolean("podcast")), "date");
        if ("1".equals(p.get("shuffle"))) java.util.Collections.shuffle(tracks, new java.util.Random(Long.parseLong(p.getOrDefault("shuffle_seed", "0"))));
        JSONObject out = page(tracks, p, 100);
        out.put("items", audios(out.getJSONArray("items")));
        if (p.containsKey("playlists_count"))
            out.put("playlists", new JSONArray(playlistsOf(owner).subList(0, Math.min(num(p, "playlists_count", 0), playlistsOf(owner).size()))));
        return "1".equals(p.get("extended")) ? withOwners(out, user, Arrays.asList(owner)) : out;
    }

    /** Sections: for an artist (artist_id is the artist's name) its card and tracks; for a query the matching tracks and playlists; else all. */
    private Object audioCatalog(Map<String, String> p, int user) throws Exception {
        String artist = p.get("artist_id"), q = p.getOrDefault("q", "").toLowerCase();
        JSONArray tracks = new JSONArray(), playlists = new JSONArray(), items = new JSONArray();
        for (JSONObject a : filter("audio", a -> !a.optBoolean("podcast") && (artist != null ? a.optString("artist").equals(artist)
                : (a.optString("artist") + " " + a.optString("title")).toLowerCase().contains(q))))
            tracks.put(audio(a));
        for (JSONObject pl : list(array("playlists")))
            if (artist == null && pl.optString("title").toLowerCase().contains(q)) playlists.put(playlist(pl));
        if (artist != null)
            items.put(new JSONObject().put("id", "artist").put("type", "artist").put("title", artist)
                    .put("artist", new JSONObject().put("id", artist).put("name", artist).put("photo", new JSONArray())));
        items.put(new JSONObject().put("id", "audios").put("type", artist != null ? "audios" : q.isEmpty() ? "top_audios" : "audios_list")
                .put("title", artist != null ? artist : q.isEmpty() ? "Popular" : "Tracks").put("count", tracks.length()).put("audios", tracks));
        if (playlists.length() > 0)
            items.put(new JSONObject().put("id", "playlists").put("type", "playlists").put("title", "Playlists").put("count", playlists.length()).put("playlists", playlists));
        return withOwners(new JSONObject().put("items", items), user);
    }

    private Object saveAudio(Map<String, String> p, int user) throws Exception {
        JSONObject file = uploaded(p.getOrDefault("audio", ""));
        String name = file.optString("name").replaceAll("\\.[^.]*$", "");
        String[] parts = name.split(" - ", 2);
        // Duration is estimated as size / 16000, at least 1, so a 3200000-byte file claims 200
        // seconds. The service reads the real length from the audio. When the file name has no " -
        // ", the artist is "Unknown artist" and the whole name, without its extension, becomes the
        // title.
        return audio(add("audio", new JSONObject().put("owner_id", user).put("date", now()).put("url", file.getString("url"))
                .put("artist", p.getOrDefault("artist", parts.length > 1 ? parts[0] : "Unknown artist"))
                .put("title", p.getOrDefault("title", parts[parts.length - 1])).put("duration", Math.max(1, file.getInt("size") / 16000))));
    }

    // ---- stickers, polls, notes

    private Object stockItems(Map<String, String> p, int user) throws Exception {
        List<String> ids = split(p.getOrDefault("product_ids", ""));
        String section = p.get("section"), filters = p.getOrDefault("filters", "");
        JSONArray purchased = mineArray("purchases", user);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject o : list(state.optJSONArray("products"))) {
            boolean mine = has(purchased, o.getInt("id"));
            if (!ids.isEmpty() && !ids.contains(String.valueOf(o.getInt("id"))) || section != null && !section.equals(o.optString("section", "popular"))
                    || filters.equals("purchased") && !mine)
                continue;
            JSONObject product = copy(o);
            JSONArray stickers = new JSONArray();
            for (JSONObject st : list(o.optJSONArray("stickers"))) stickers.put(sticker(st, o.getInt("id")));
            product.put("stickers", stickers);
            product.put("purchased", mine ? 1 : 0).put("active", mine ? 1 : 0).put("can_purchase", mine ? 0 : 1)
                    .put("type", "stickers").put("price", o.optInt("price")).put("free", o.optInt("price") == 0 ? 1 : 0);
            items.add(new JSONObject().put("product", product).put("stickers", stickers)
                    .put("title", o.optString("title")).put("author", o.optString("author")).put("photo_70", o.optString("photo_70"))
                    .put("photo_140", o.optString("photo_140")).put("description", o.optString("description"))
                    .put("price", o.optInt("price")).put("free", o.optInt("price") == 0 ? 1 : 0));
        }
        return page(items, p, 1000);
    }

    /** Free packs are added; a paid one is refused, as a store stand-in answers unpaid. */
    private Object purchase(Map<String, String> p, int user) throws Exception {
        JSONObject o = find("products", x -> x.getInt("id") == num(p, "product_id", 0));
        if (o == null) throw new StubServer.ApiError(100, "One of the parameters specified was missing or invalid: product_id");
        if (o.optInt("price") > 0) throw new StubServer.ApiError(500, "Permission denied. You must enable votes processing in application settings");
        toggle(mineArray("purchases", user), o.getInt("id"), true);
        p.put("product_ids", String.valueOf(o.getInt("id")));
        return ((JSONObject) stockItems(p, user)).getJSONArray("items").getJSONObject(0);
    }

    private JSONObject poll(JSONObject s, int viewer) throws JSONException {
        JSONObject out = copy(s);
        JSONArray answers = new JSONArray(), answerIds = new JSONArray();
        int votes = 0;
        for (JSONObject a : list(s.optJSONArray("answers"))) votes += a.optJSONArray("voters") == null ? 0 : a.getJSONArray("voters").length();
        for (JSONObject a : list(s.optJSONArray("answers"))) {
            int n = a.optJSONArray("voters") == null ? 0 : a.getJSONArray("voters").length();
            if (has(a.optJSONArray("voters"), viewer)) answerIds.put(a.getInt("id"));
            JSONObject shown = copy(a).put("votes", n).put("rate", votes == 0 ? 0 : 100.0 * n / votes);
            shown.remove("voters");
            answers.put(shown);
        }
        return out.put("answers", answers).put("votes", votes).put("answer_ids", answerIds).put("can_vote", answerIds.length() == 0);
    }

    private Object poll(Map<String, String> p, int user) throws Exception {
        JSONObject s = find("polls", o -> o.getInt("owner_id") == num(p, "owner_id", 0) && o.getInt("id") == num(p, "poll_id", 0));
        if (s == null) throw new StubServer.ApiError(100, "One of the parameters specified was missing or invalid: poll_id");
        return poll(s, user);
    }

    private Object vote(Map<String, String> p, int user, List<String> answers) throws Exception {
        JSONObject s = find("polls", o -> o.getInt("owner_id") == num(p, "owner_id", 0) && o.getInt("id") == num(p, "poll_id", 0));
        if (s == null) throw new StubServer.ApiError(100, "One of the parameters specified was missing or invalid: poll_id");
        for (JSONObject a : list(s.optJSONArray("answers"))) {
            if (!a.has("voters")) a.put("voters", new JSONArray());
            toggle(a.getJSONArray("voters"), user, answers.contains(String.valueOf(a.getInt("id"))));
        }
        return 1;
    }

    private JSONObject app(JSONObject o, int user) throws JSONException {
        return copy(o).put("is_in_menu", has(mineArray("menu_apps", user), o.getInt("id"))).put("installed", has(mineArray("menu_apps", user), o.getInt("id")))
                .put("webview_url", server.url() + "/app" + o.getInt("id"));
    }

    private JSONObject note(Map<String, String> p, int user, boolean mustOwn) throws Exception {
        JSONObject n = find("notes", o -> o.getInt("id") == num(p, "note_id", 0) && (mustOwn ? o.getInt("owner_id") == user : o.getInt("owner_id") == num(p, "owner_id", user)));
        if (n == null) throw new StubServer.ApiError(180, "Note not found");
        return n;
    }

    // ---- messages: each user holds own copies (peer_owner); a sent message's copies share "gid"

    private JSONArray messages() throws JSONException {
        return array("messages");
    }

    private List<JSONObject> dialog(int user, int peer) throws JSONException {
        List<JSONObject> out = newestFirst(filter("messages", m -> m.getInt("peer_owner") == user && m.getInt("peer_id") == peer), "id");
        return out;
    }

    private int unreadConversations(int user) throws JSONException {
        Set<Integer> peers = new java.util.HashSet<>();
        for (JSONObject m : filter("messages", m -> m.getInt("peer_owner") == user && m.getInt("out") == 0 && m.getInt("read") == 0))
            peers.add(m.getInt("peer_id"));
        return peers.size();
    }

    private int nextMessageId() throws JSONException {
        int max = 0;
        for (int i = 0; i < messages().length(); i++) max = Math.max(max, messages().getJSONObject(i).getInt("id"));
        return max + 1;
    }

    private JSONObject message(JSONObject m) throws JSONException {
        JSONObject out = copy(m);
        for (String k : new String[]{"peer_owner", "read", "gid", "fwd", "reply"}) out.remove(k);
        out.put("read_state", m.getInt("read")).put("conversation_message_id", m.optInt("gid", m.getInt("id")))
                .put("attachments", m.optJSONArray("attachments") == null ? new JSONArray() : m.getJSONArray("attachments"))
                .put("fwd_messages", new JSONArray());
        for (JSONObject f : list(m.optJSONArray("fwd"))) out.getJSONArray("fwd_messages").put(f);
        if (m.has("reply")) out.put("reply_message", m.getJSONObject("reply"));
        return out;
    }

    private JSONObject messageList(List<JSONObject> stored) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject m : stored) items.put(message(m));
        return new JSONObject().put("count", items.length()).put("items", items);
    }

    /** The members of a dialog as the receiving side sees it: the chat's members, or the two users. */
    private List<Integer> receivers(int user, int peer) throws JSONException {
        if (peer > CHAT) return intList(chat(peer - CHAT, user).getJSONArray("members"));
        return peer == user ? Arrays.asList(user) : Arrays.asList(user, peer);
    }

    private JSONObject chat(int id, int user) throws JSONException {
        JSONObject chat = find("chats", c -> c.getInt("id") == id);
        if (chat == null || !has(chat.getJSONArray("members"), user)) throw new StubServer.ApiError(917, "You don't have access to this chat");
        return chat;
    }

    /** Stores a message in each receiver's copy of the dialog and queues event 4 for each. */
    private int deliver(int from, int peer, String text, JSONArray attachments, JSONObject extra, Map<String, String> p) throws JSONException {
        long date = now();
        int gid = nextMessageId(), own = 0;
        // the event's attachments field: attachN_type and attachN per attachment and fwd, as the service's event 4 gives them
        JSONObject lpAttachments = new JSONObject();
        for (int i = 0; i < attachments.length(); i++) {
            String type = attachments.getJSONObject(i).getString("type");
            JSONObject a = attachments.getJSONObject(i).getJSONObject(type);
            lpAttachments.put("attach" + (i + 1) + "_type", type).put("attach" + (i + 1), a.has("owner_id") ? a.getInt("owner_id") + "_" + a.getInt("id") : String.valueOf(a.optInt("id", a.optInt("sticker_id"))));
        }
        if (extra != null && extra.has("fwd")) lpAttachments.put("fwd", String.valueOf(extra.getJSONArray("fwd").length()));
        for (int to : receivers(from, peer)) {
            int id = nextMessageId();
            int seenPeer = peer > CHAT ? peer : to == from ? peer : from;
            JSONObject m = new JSONObject().put("id", id).put("gid", gid).put("from_id", from).put("peer_owner", to).put("peer_id", seenPeer)
                    .put("date", date).put("text", text).put("out", to == from ? 1 : 0).put("read", 0)
                    .put("random_id", p == null ? 0 : num(p, "random_id", 0)).put("attachments", attachments);
            if (extra != null) for (java.util.Iterator<String> it = extra.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, extra.get(k));
            }
            messages().put(m);
            if (to == from) own = id;
            // Event 4 (new message): id, flags (2 = outbox, 1 = unread), peer, time, text, extra fields.
            JSONObject lpExtra = new JSONObject().put("from", String.valueOf(from));
            if (m.has("action")) lpExtra.put("source_act", m.getJSONObject("action").getString("type"))
                    .put("source_mid", String.valueOf(m.getJSONObject("action").optInt("member_id"))).put("source_text", m.getJSONObject("action").optString("text"));
            server.event(to, 4, id, to == from ? 3 : 1, seenPeer, date, text, lpExtra, lpAttachments, m.optInt("random_id"));
            if (to != from) server.event(to, 80, unreadConversations(to), 0);
        }
        return own;
    }

    private Object send(Map<String, String> p, int me) throws Exception {
        // a community's message (group_id) is written from the community's own dialogs
        int user = p.containsKey("group_id") ? -num(p, "group_id", 0) : me;
        if (user < 0 && !has(owner(user).optJSONArray("admins"), me)) throw new StubServer.ApiError(15, "Access denied");
        int peer = num(p, "peer_id", num(p, "user_id", 0));
        if (peer == 0 && p.containsKey("chat_id")) peer = CHAT + num(p, "chat_id", 0);
        if (peer > 0 && peer < CHAT && user(peer) == null || peer < 0 && find("groups", g -> g.getInt("id") == -num(p, "peer_id", 0)) == null)
            throw new StubServer.ApiError(100, "One of the parameters specified was missing or invalid: peer_id");
        if (has(mine("banned", peer).optJSONArray("ids"), user))
            throw new StubServer.ApiError(900, "Can't send messages for users from blacklist");
        // the same random_id sends nothing twice
        for (JSONObject m : filter("messages", m -> m.getInt("peer_owner") == user && m.optInt("random_id") != 0 && m.optInt("random_id") == num(p, "random_id", 0)))
            return m.getInt("id");
        JSONArray attachments = attachments(p.get("attachment"));
        if (p.containsKey("sticker_id"))
            attachments.put(new JSONObject().put("type", "sticker").put("sticker", sticker(num(p, "sticker_id", 0))));
        String text = p.getOrDefault("message", "");
        if (text.isEmpty() && attachments.length() == 0 && !p.containsKey("forward_messages"))
            throw new StubServer.ApiError(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
        JSONObject extra = new JSONObject();
        JSONArray fwd = new JSONArray();
        for (JSONObject m : filter("messages", m -> m.getInt("peer_owner") == user && split(p.getOrDefault("forward_messages", "")).contains(m.getString("id"))))
            fwd.put(message(m));
        if (fwd.length() > 0) extra.put("fwd", fwd);
        JSONObject reply = find("messages", m -> m.getInt("peer_owner") == user && m.getInt("id") == num(p, "reply_to", 0));
        if (reply != null) extra.put("reply", message(reply));
        if (p.containsKey("payload")) extra.put("payload", p.get("payload"));
        return deliver(user, peer, text, attachments, extra, p);
    }

    private JSONObject sticker(int id) throws JSONException {
        for (JSONObject product : list(state.optJSONArray("products")))
            for (JSONObject s : list(product.optJSONArray("stickers")))
                if (s.optInt("sticker_id") == id) return sticker(s, product.getInt("id"));
        return new JSONObject().put("sticker_id", id).put("images", new JSONArray()).put("images_with_background", new JSONArray());
    }

    /** A sticker as the API sends it: its pack, its images also with a background, and no keywords (they come apart). */
    private JSONObject sticker(JSONObject s, int product) throws JSONException {
        JSONObject out = copy(s).put("product_id", product).put("is_allowed", true);
        out.remove("keywords");
        if (!out.has("images_with_background")) out.put("images_with_background", out.getJSONArray("images"));
        return out;
    }

    /** store.getStickersKeywords: for each word of the user's packs' stickers, the stickers it finds. */
    private Object stickersKeywords(Map<String, String> p, int user) throws Exception {
        Map<String, JSONArray> byWord = new java.util.LinkedHashMap<>();
        for (JSONObject product : list(state.optJSONArray("products")))
            if (has(mineArray("purchases", user), product.getInt("id")))
                for (JSONObject s : list(product.optJSONArray("stickers")))
                    for (int i = 0; s.optJSONArray("keywords") != null && i < s.getJSONArray("keywords").length(); i++)
                        byWord.computeIfAbsent(s.getJSONArray("keywords").getString(i), w -> new JSONArray()).put(sticker(s, product.getInt("id")));
        JSONArray dictionary = new JSONArray();
        for (Map.Entry<String, JSONArray> e : byWord.entrySet())
            dictionary.put(new JSONObject().put("words", new JSONArray().put(e.getKey())).put("user_stickers", e.getValue()));
        return new JSONObject().put("count", dictionary.length()).put("dictionary", dictionary);
    }

    private JSONObject conversation(int user, int peer) throws JSONException {
        List<JSONObject> all = dialog(user, peer);
        int last = all.isEmpty() ? 0 : all.get(0).getInt("id"), unread = 0, firstUnreadIn = 0, firstUnreadOut = 0;
        for (JSONObject m : all)
            if (m.getInt("read") == 0) {
                if (m.getInt("out") == 0) {
                    unread++;
                    firstUnreadIn = m.getInt("id");
                } else firstUnreadOut = m.getInt("id");
            }
        String type = peer > CHAT ? "chat" : peer < 0 ? "group" : "user";
        JSONObject c = new JSONObject().put("peer", new JSONObject().put("id", peer).put("type", type).put("local_id", peer > CHAT ? peer - CHAT : Math.abs(peer)))
                .put("last_message_id", last).put("in_read", firstUnreadIn == 0 ? last : firstUnreadIn - 1)
                .put("out_read", firstUnreadOut == 0 ? last : firstUnreadOut - 1).put("unread_count", unread)
                .put("can_write", new JSONObject().put("allowed", !has(mine("banned", peer).optJSONArray("ids"), user)))
                .put("important", false);
        // a bot's keyboard under the input: the newest that the other side sent outside a message (not inline)
        for (JSONObject m : all)
            if (m.getInt("out") == 0 && m.has("keyboard") && !m.getJSONObject("keyboard").optBoolean("inline")) {
                c.put("current_keyboard", m.getJSONObject("keyboard"));
                break;
            }
        JSONObject silence = mine("silence", user).optJSONObject(String.valueOf(peer));
        if (silence != null) c.put("push_settings", silence);
        if (peer > CHAT) {
            JSONObject chat = find("chats", o -> o.getInt("id") == peer - CHAT);
            // Every member gets the same acl: inviting, changing info, changing the pin and seeing
            // the invite link are always allowed. Only the two owner-only flags depend on who
            // asks. In the service these rights follow the chat's own settings and the member's
            // role.
            JSONObject settings = new JSONObject().put("title", chat.getString("title")).put("owner_id", chat.getInt("owner_id"))
                    .put("members_count", chat.getJSONArray("members").length())
                    .put("state", has(chat.getJSONArray("members"), user) ? "in" : "left").put("active_ids", chat.getJSONArray("members"))
                    .put("admin_ids", chat.optJSONArray("admins") == null ? new JSONArray() : chat.getJSONArray("admins"))
                    .put("acl", new JSONObject().put("can_invite", true).put("can_change_info", true).put("can_change_pin", true)
                            .put("can_see_invite_link", true).put("can_change_invite_link", chat.getInt("owner_id") == user)
                            .put("can_promote_users", chat.getInt("owner_id") == user));
            if (chat.has("pinned")) {
                JSONObject pinned = find("messages", m -> m.getInt("peer_owner") == user && m.optInt("gid") == chat.getInt("pinned"));
                if (pinned != null) settings.put("pinned_message", message(pinned));
            }
            c.put("chat_settings", settings);
        }
        return c;
    }

    private List<Integer> peersByLast(int user) throws JSONException {
        Map<Integer, Integer> last = new HashMap<>();
        for (JSONObject m : filter("messages", m -> m.getInt("peer_owner") == user))
            last.merge(m.getInt("peer_id"), m.getInt("id"), Math::max);
        List<Integer> peers = new ArrayList<>(last.keySet());
        peers.sort((a, b) -> last.get(b) - last.get(a));
        return peers;
    }

    private JSONObject conversationItem(int user, int peer) throws JSONException {
        JSONObject conversation = conversation(user, peer);
        // a list item holds the bot keyboard beside its conversation
        JSONObject item = new JSONObject().put("conversation", conversation).put("current_keyboard", conversation.remove("current_keyboard"));
        List<JSONObject> all = dialog(user, peer);
        if (!all.isEmpty()) item.put("last_message", message(all.get(0)));
        return item;
    }

    private Object conversations(Map<String, String> p, int user) throws Exception {
        int owner = p.containsKey("group_id") ? -num(p, "group_id", 0) : user;
        List<JSONObject> items = new ArrayList<>();
        for (int peer : peersByLast(owner)) {
            JSONObject item = conversationItem(owner, peer);
            if (!"unread".equals(p.get("filter")) || item.getJSONObject("conversation").getInt("unread_count") > 0) items.add(item);
        }
        JSONObject out = page(items, p, 20).put("unread_count", unreadConversations(owner));
        return "1".equals(p.get("extended")) ? withOwners(out, user) : out;
    }

    private Object conversationsById(Map<String, String> p, int user) throws Exception {
        JSONArray items = new JSONArray();
        for (String s : split(p.getOrDefault("peer_ids", ""))) {
            int peer = Integer.parseInt(s);
            if (peer > 0 && peer < CHAT && user(peer) == null || peer > CHAT && find("chats", c -> c.getInt("id") == peer - CHAT) == null) continue;
            items.put(conversation(user, peer));
        }
        JSONObject out = new JSONObject().put("count", items.length()).put("items", items);
        return "1".equals(p.get("extended")) ? withOwners(out, user) : out;
    }

    private String title(int user, int peer) throws JSONException {
        if (peer > CHAT) return find("chats", c -> c.getInt("id") == peer - CHAT).getString("title");
        JSONObject o = peer > 0 ? user(peer) : find("groups", g -> g.getInt("id") == -peer);
        return o == null ? "" : o.has("name") ? o.getString("name") : o.optString("first_name") + " " + o.optString("last_name");
    }

    private Object searchConversations(Map<String, String> p, int user) throws Exception {
        String q = p.getOrDefault("q", "").toLowerCase();
        List<JSONObject> items = new ArrayList<>();
        for (int peer : peersByLast(user))
            if (title(user, peer).toLowerCase().contains(q)) items.add(conversation(user, peer));
        // friends without a dialog yet are found too, as the API does
        for (int id : friendIds(user))
            if (!peersByLast(user).contains(id) && title(user, id).toLowerCase().contains(q)) items.add(conversation(user, id));
        JSONObject out = page(items, p, 20);
        return "1".equals(p.get("extended")) ? withOwners(out, user) : out;
    }

    private Object history(Map<String, String> p, int user) throws Exception {
        int owner = p.containsKey("group_id") ? -num(p, "group_id", 0) : user;
        int peer = num(p, "peer_id", num(p, "user_id", 0));
        List<JSONObject> all = dialog(owner, peer);
        int from = 0;
        if (p.containsKey("start_message_id") && num(p, "start_message_id", 0) > 0) {
            while (from < all.size() && all.get(from).getInt("id") > num(p, "start_message_id", 0)) from++;
        }
        from = Math.max(0, from + num(p, "offset", 0));
        int count = num(p, "count", 20);
        List<JSONObject> part = new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + count, all.size())));
        if ("1".equals(p.get("rev"))) java.util.Collections.reverse(part);
        JSONObject out = messageList(part).put("count", all.size());
        if ("1".equals(p.get("extended")) || p.containsKey("fields"))
            withOwners(out.put("conversations", new JSONArray().put(conversation(owner, peer))), user, Arrays.asList(peer));
        return out;
    }

    private Object search(Map<String, String> p, int user) throws Exception {
        String q = p.getOrDefault("q", "").toLowerCase();
        int peer = num(p, "peer_id", 0);
        long before = p.containsKey("date") ? dateOf(p.get("date")) : Long.MAX_VALUE;
        List<JSONObject> found = newestFirst(filter("messages", m -> m.getInt("peer_owner") == user && (peer == 0 || m.getInt("peer_id") == peer)
                && m.optString("text").toLowerCase().contains(q) && m.getLong("date") < before), "id");
        JSONObject page = page(found, p, 20);
        JSONObject out = messageList(list(page.getJSONArray("items"))).put("count", found.size());
        if ("1".equals(p.get("extended"))) {
            JSONArray conversations = new JSONArray();
            Set<Integer> peers = new LinkedHashSet<>();
            for (JSONObject m : list(page.getJSONArray("items"))) peers.add(m.getInt("peer_id"));
            for (int id : peers) conversations.put(conversation(user, id));
            withOwners(out.put("conversations", conversations), user);
        }
        return out;
    }

    /** "ddMMyyyy" as messages.search takes it: the end of that day. */
    private static long dateOf(String date) {
        try {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("ddMMyyyy");
            return format.parse(date).getTime() / 1000 + 86400;
        } catch (java.text.ParseException e) {
            return Long.MAX_VALUE;
        }
    }

    private Object markAsRead(Map<String, String> p, int user) throws Exception {
        int owner = p.containsKey("group_id") ? -num(p, "group_id", 0) : user;
        int peer = num(p, "peer_id", 0), upTo = num(p, "start_message_id", Integer.MAX_VALUE);
        int last = 0;
        for (JSONObject m : dialog(owner, peer))
            if (m.getInt("out") == 0 && m.getInt("read") == 0 && m.getInt("id") <= (upTo == 0 ? Integer.MAX_VALUE : upTo)) {
                m.put("read", 1);
                last = Math.max(last, m.getInt("id"));
                // the sender's copy is read too, and the sender learns it (event 7: out-read up to that message)
                for (JSONObject copy : filter("messages", o -> o.optInt("gid") == m.optInt("gid") && o.getInt("out") == 1)) {
                    copy.put("read", 1);
                    server.event(copy.getInt("peer_owner"), 7, copy.getInt("peer_id"), copy.getInt("id"), now());
                }
            }
        if (last > 0) {
            server.event(owner, 6, peer, last, now());
            server.event(owner, 80, unreadConversations(owner), 0);
        }
        return 1;
    }

    private Object setActivity(Map<String, String> p, int user) throws Exception {
        int peer = num(p, "peer_id", num(p, "user_id", 0));
        int type = "audiomessage".equals(p.get("type")) ? 64 : 63;
        // Event 63 / 64: peer as the receiver sees it, who is typing / recording, their count, time.
        for (int to : receivers(user, peer))
            if (to != user) server.event(to, type, peer > CHAT ? peer : user, new JSONArray().put(user), 1, now());
        return 1;
    }

    private List<JSONObject> copiesOf(int user, int id) throws JSONException {
        JSONObject m = find("messages", o -> o.getInt("peer_owner") == user && o.getInt("id") == id);
        if (m == null) throw new StubServer.ApiError(100, "One of the parameters specified was missing or invalid: message_id");
        return filter("messages", o -> o == m || o.optInt("gid") != 0 && o.optInt("gid") == m.optInt("gid"));
    }

    private Object edit(Map<String, String> p, int user) throws Exception {
        List<JSONObject> copies = copiesOf(user, num(p, "message_id", 0));
        if (copies.get(0).getInt("from_id") != user) throw new StubServer.ApiError(909, "Can't edit this message, because it's too old");
        JSONArray attachments = attachments(p.get("attachment"));
        for (JSONObject m : copies) {
            m.put("text", p.getOrDefault("message", "")).put("update_time", now());
            if (p.containsKey("attachment")) m.put("attachments", attachments);
            // Event 5 (edited): id, flags, peer, time, text, extra fields.
            server.event(m.getInt("peer_owner"), 5, m.getInt("id"), m.getInt("out") == 1 ? 2 : 0, m.getInt("peer_id"), now(), m.getString("text"),
                    new JSONObject().put("from", String.valueOf(m.getInt("from_id"))), new JSONObject(), m.optInt("random_id"));
        }
        return 1;
    }

    private Object delete(Map<String, String> p, int user) throws Exception {
        JSONObject out = new JSONObject();
        for (String id : split(p.getOrDefault("message_ids", ""))) {
            List<JSONObject> copies = copiesOf(user, Integer.parseInt(id));
            boolean forAll = "1".equals(p.get("delete_for_all"));
            if (forAll && copies.get(0).getInt("from_id") != user) throw new StubServer.ApiError(924, "Can't delete this message for everybody");
            for (JSONObject m : copies)
                if (forAll || m.getInt("peer_owner") == user) {
                    remove("messages", m);
                    // Event 2 with flag 128: the message was deleted.
                    server.event(m.getInt("peer_owner"), 2, m.getInt("id"), 128, m.getInt("peer_id"));
                }
            out.put(id, 1);
        }
        return out;
    }

    private Object deleteConversation(Map<String, String> p, int user) throws Exception {
        int owner = num(p, "group_id", 0) != 0 ? -num(p, "group_id", 0) : user, peer = num(p, "peer_id", 0);
        int last = 0;
        for (JSONObject m : dialog(owner, peer)) {
            last = Math.max(last, m.getInt("id"));
            remove("messages", m);
        }
        server.event(owner, 13, peer, last);
        return new JSONObject().put("last_deleted_id", last);
    }

    private Object pin(Map<String, String> p, int user, boolean pin) throws Exception {
        int peer = num(p, "peer_id", 0);
        if (peer <= CHAT) {
            JSONObject pins = mine("pins", user);
            if (pin) pins.put(String.valueOf(peer), num(p, "message_id", 0));
            else pins.remove(String.valueOf(peer));
            return pin ? message(copiesOf(user, num(p, "message_id", 0)).get(0)) : 1;
        }
        JSONObject chat = chat(peer - CHAT, user);
        if (pin) {
            JSONObject m = find("messages", o -> o.getInt("peer_owner") == user && o.getInt("id") == num(p, "message_id", 0));
            if (m == null) throw new StubServer.ApiError(100, "One of the parameters specified was missing or invalid: message_id");
            chat.put("pinned", m.optInt("gid", m.getInt("id")));
            chatAction(chat, user, "chat_pin_message", user, m.optString("text"));
            return message(m);
        }
        chat.remove("pinned");
        chatAction(chat, user, "chat_unpin_message", user, "");
        return 1;
    }

    private Object historyAttachments(Map<String, String> p, int user) throws Exception {
        String type = p.getOrDefault("media_type", "photo");
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject m : dialog(user, num(p, "peer_id", 0)))
            for (JSONObject a : list(m.optJSONArray("attachments")))
                if (a.optString("type").equals(type)) items.add(new JSONObject().put("message_id", m.getInt("id")).put("attachment", a));
        Map<String, String> q = new HashMap<>(p);
        q.put("offset", p.getOrDefault("start_from", "0"));
        return page(items, q, 100);
    }

    private Object members(Map<String, String> p, int user) throws Exception {
        int peer = num(p, "peer_id", 0);
        JSONArray items = new JSONArray();
        if (peer > CHAT) {
            JSONObject chat = chat(peer - CHAT, user);
            boolean admin = chat.getInt("owner_id") == user || has(chat.optJSONArray("admins"), user);
            for (int id : intList(chat.getJSONArray("members")))
                items.put(new JSONObject().put("member_id", id).put("invited_by", chat.getInt("owner_id")).put("join_date", chat.optLong("date"))
                        .put("is_owner", id == chat.getInt("owner_id")).put("is_admin", id == chat.getInt("owner_id") || has(chat.optJSONArray("admins"), id))
                        .put("can_kick", admin && id != user || id == user));
        } else for (int id : receivers(user, peer)) items.put(new JSONObject().put("member_id", id));
        return withOwners(new JSONObject().put("count", items.length()).put("items", items), user);
    }

    private Object createChat(Map<String, String> p, int user) throws Exception {
        JSONArray members = new JSONArray().put(user);
        for (String id : split(p.getOrDefault("user_ids", ""))) if (!id.equals(String.valueOf(user))) members.put(Integer.parseInt(id));
        JSONObject chat = add("chats", new JSONObject().put("title", p.getOrDefault("title", "")).put("owner_id", user).put("members", members).put("date", now()));
        chatAction(chat, user, "chat_create", 0, chat.getString("title"));
        return chat.getInt("id");
    }

    private Object chatMember(JSONObject chat, int member, int user, boolean add) throws Exception {
        if (add ? has(chat.getJSONArray("members"), member) : !has(chat.getJSONArray("members"), member))
            throw new StubServer.ApiError(add ? 15 : 935, add ? "Access denied: user already in chat" : "User not found in chat");
        if (!add && member != user && chat.getInt("owner_id") != user) throw new StubServer.ApiError(15, "Access denied: can't remove this user");
        if (add) chat.getJSONArray("members").put(member);
        chatAction(chat, user, add ? "chat_invite_user" : "chat_kick_user", member, "");
        if (!add) toggle(chat.getJSONArray("members"), member, false);
        return 1;
    }

    private void chatAction(JSONObject chat, int user, String type, int member, String text) throws JSONException {
        deliver(user, CHAT + chat.getInt("id"), "", new JSONArray(), new JSONObject().put("action",
                new JSONObject().put("type", type).put("member_id", member).put("text", text)), null);
    }

    private JSONObject chatByLink(Map<String, String> p) throws Exception {
        String link = need(p, "link");
        JSONObject chat = find("chats", c -> c.optString("link").equals(link));
        if (chat == null) throw new StubServer.ApiError(917, "You don't have access to this chat");
        return chat;
    }

    private Object longPollHistory(Map<String, String> p, int user) throws Exception {
        long ts = Long.parseLong(p.getOrDefault("ts", "0"));
        JSONArray history = new JSONArray();
        List<JSONObject> newMessages = new ArrayList<>();
        Set<Integer> peers = new LinkedHashSet<>();
        for (JSONArray e : server.events.getOrDefault(user, new ArrayList<>()))
            if (e.getLong(0) >= ts) {
                JSONArray update = e.getJSONArray(1);
                history.put(update);
                if (update.getInt(0) == 4) {
                    JSONObject m = find("messages", o -> o.getInt("peer_owner") == user && o.getInt("id") == update.getInt(1));
                    if (m != null) newMessages.add(m);
                }
                if (update.getInt(0) == 4 || update.getInt(0) == 5 || update.getInt(0) == 6 || update.getInt(0) == 7)
                    peers.add(update.getInt(update.getInt(0) == 4 || update.getInt(0) == 5 ? 3 : 1));
            }
        JSONArray conversations = new JSONArray();
        for (int peer : peers) conversations.put(conversation(user, peer));
        // "more" is always false, and every queued event at or after ts is returned in one answer.
        // The service sets "more" when history is cut short and the client must ask again.
        return withOwners(new JSONObject().put("history", history).put("messages", messageList(newMessages))
                .put("conversations", conversations).put("new_pts", server.eventTs).put("more", false), user);
    }
}
