/*
 * Part of the stand-in server (see StubServer): the chat wallpaper catalog that the wallpaper picker reads (its
 * setting wallpapersUrl points at /lite/backgrounds.php). The catalog is a JSON array of image URLs, one for each
 * colour in data.json's "wallpapers"; /lite/backgrounds/<n>.png serves the n-th as a plain image of that colour.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

class Wallpapers {
    static void register(StubServer server, HttpServer http) {
        http.createContext("/lite/backgrounds.php", ex -> {
            JSONArray catalog = new JSONArray();
            synchronized (server) {
                for (int i = 0; i < server.state.optJSONArray("wallpapers").length(); i++)
                    catalog.put(server.url() + "/lite/backgrounds/" + i + ".png");
            }
            byte[] body = catalog.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        http.createContext("/lite/backgrounds/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/lite/backgrounds/".length()), color = null;
            if (name.matches("\\d{1,6}\\.png"))
                synchronized (server) {
                    color = server.state.optJSONArray("wallpapers").optString(Integer.parseInt(name.replace(".png", "")), null);
                }
            if (color == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(90, 160, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(java.awt.Color.decode(color));
            g.fillRect(0, 0, 90, 160);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.size());
            try (OutputStream out = ex.getResponseBody()) {
                png.writeTo(out);
            }
        });
    }
}
