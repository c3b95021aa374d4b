/*
 * Part of the stand-in API server (see StubServer): the desktop site's pages that the app reads. /login takes an
 * exchange token (auth.getExchangeToken) and answers with the remixsid / remixstid session cookies, then sends the
 * browser on to "/"; a page asked for with a session cookie that the server did not give answers a redirect to /login.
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
                redirect(ex, "/login?act=error");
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
            if (user == null && !ex.getRequestURI().getPath().equals("/")) {
                redirect(ex, "/login");
                return;
            }
            send(ex, "<html><body>" + (user == null ? "" : "id" + user) + "</body></html>");
        });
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
