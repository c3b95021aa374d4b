/*
 * Runs a local HTTP server on the loopback address that streams audio tracks, cover images and
 * voice clips to the app. The static wrap methods turn a remote URL into a loopback URL that
 * carries the encoded remote URL, plus the owner and track ids for tracks, on the port chosen when
 * the single instance is built. serve() decodes those query parameters. For /track it answers from
 * the cached file when MusicCache has one, honouring a Range header, and otherwise proxies the
 * remote stream with the same range. /cover and /voice fetch through the shared OkHttp client.
 */
package ru.quavorio.sovalite.audio.cache;

import android.annotation.SuppressLint;
import android.net.Uri;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import ru.quavorio.sovalite.audio.api.objects.MusicTrack;
import ru.quavorio.sovalite.core.api.APIExecutor;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.NetworkUtils;

public class AudioCacheServer extends NanoHTTPD {
    /**
     * In each template the %d is the bound port and the %s slots take the URL-encoded remote URL;
     * for tracks they also take the owner id and track id, which serve() reads back as oid and
     * aid.
     */
    private static final String CACHE_WRAP_STRING = "http://127.0.0.1:%d/track?url=%s&oid=%s&aid=%s";
    private static final String COVER_WRAP_STRING = "http://127.0.0.1:%d/cover?url=%s";
    private static final String VOICE_WRAP_STRING = "http://127.0.0.1:%d/voice?url=%s";
    /**
     * First port tried by getFreePort; each busy port moves the search up by one.
     */
    private static final int PORT_START_RANGE = 48502;
    /**
     * Created during class loading, so the port probe and the server start happen on first use of
     * any static member.
     */
    private static final AudioCacheServer instance = new AudioCacheServer(getFreePort(PORT_START_RANGE));

    private int portBound;
    private String currentTrack;
    private InputStream currentStream;

    private AudioCacheServer(int port) {
        super("127.0.0.1", port);
        portBound = port;
        // A failed start is only logged, and the wrap methods still hand out URLs for this port.
        try {
            start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.d("sova", "Started audio cache server at port " + getBoundPort());
    }

    public int getBoundPort() {
        return portBound;
    }

    /**
     * Probes a port by opening and closing a ServerSocket; any IOException recurses to start + 1,
     * so with 48502 and 48503 taken it returns 48504.
     */
    private static int getFreePort(int start) {
        try {
            new ServerSocket(start).close();
        } catch (IOException e) {
            if (!(e instanceof BindException))
                e.printStackTrace();
            return getFreePort(start + 1);
        }
        return start;
    }

    public static AudioCacheServer getInstance() {
        return instance;
    }

    @SuppressLint("DefaultLocale")
    public static String wrapVoiceUrl(String url) {
        try {
            // Falls back to the raw URL if UTF-8 is reported unsupported.
            return String.format(VOICE_WRAP_STRING, getInstance().getBoundPort(),
                    URLEncoder.encode(url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return url;
        }
    }

    @SuppressLint("DefaultLocale")
    public static String wrapTrackUrl(MusicTrack track) {
        // Only tracks whose cached flag is set are routed through the server; all others play from
        // their remote URL directly.
        if (track.cached) {
            try {
                return String.format(CACHE_WRAP_STRING, getInstance().getBoundPort(),
                        URLEncoder.encode(track.url, "UTF-8"),
                        track.ownerId, track.id);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return track.url;
            }
        }
        return track.url;
    }

    @SuppressLint("DefaultLocale")
    public static String wrapCoverUrl(String url) {
        // No /cover URL is built here: a local cover URI from MusicCache replaces the URL,
        // otherwise the remote URL comes back unchanged.
        Uri uri = MusicCache.tryGetCover(url);
        if (uri != null)
            return uri.toString();
        return url;
    }

    /**
     * Has no body; calling it forces the class to load, which creates and starts the instance.
     */
    public static void init() { }

    @Override
    public Response serve(IHTTPSession session) {
        if (!session.getRemoteIpAddress().equals("127.0.0.1"))
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text", "Not allowed.");
        String path = session.getUri();
        String params = session.getQueryParameterString();
        Map<String, String> urlParams = new HashMap<>();
        // Splits the raw query on & and = and decodes each name and value, reversing the
        // URLEncoder step in the wrap methods; an encoded URL holds no raw & or =, so it arrives
        // as one value.
        for (String par : params.split("&")) {
            String[] parts = par.split("=");
            try {
                urlParams.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        switch (path) {
            case "/track":
                String url = urlParams.get("url");
                int aid = Integer.parseInt(urlParams.get("aid")), oid = Integer.parseInt(urlParams.get("oid"));
                Logger.d("cache", "Checking " + aid + ", " + oid + ", " + url + ", " + session.getHeaders());
                // NanoHTTPD stores header names in lower case, hence the key "range".
                String range = session.getHeaders().get("range");
                long start = 0, end = 0;
                if (range != null) {
                    // Strips the six-character "bytes=" prefix and splits on "-":
                    // "bytes=1000-1999" gives start 1000 and end 1999, while "bytes=1000-" leaves
                    // end at 0, meaning up to the end of the file.
                    String[] rangeParts = range.substring(6).split("-");
                    start = Long.parseLong(rangeParts[0]);
                    if (rangeParts.length > 1)
                        end = Long.parseLong(rangeParts[1]);
                }
                MusicTrack track = MusicCache.getTrack(oid, aid);
                if (track != null) {
                    if (track.cached) {
                        File file = new File(track.cacheUri.getPath());
                        if (file.exists()) {
                            try {
                                FileInputStream fis = new FileInputStream(file);
                                if (start != 0) {
                                    fis.skip(start);
                                }
                                long total = file.length();
                                // The length is end - start + 1 for a closed range, so 1000-1999
                                // sends 1000 bytes; for an open range it is fis.available() after
                                // the skip.
                                Response resp = newFixedLengthResponse(range != null ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                                        "audio/mpeg", fis,
                                        end != 0 ? end - start + 1 : fis.available());
                                if (range != null)
                                    resp.addHeader("Content-Range", "bytes " + start + "-" + (end != 0 ? end : total - 1) + "/" + total);
                                resp.addHeader("Accept-Ranges", "bytes");
                                return resp;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Reached when there is no cache entry, the track is not marked cached, the file
                // is missing, or opening the file threw an IOException.
                try {
                    Request.Builder requestBuilder = new Request.Builder().url(url);
                    if (range != null)
                        requestBuilder.addHeader("Range", range);
                    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                    // The client's Range header is forwarded unchanged and the remote
                    // Content-Range is copied back, so offsets refer to the remote file.
                    if (range != null)
                        connection.addRequestProperty("Range", range);
                    connection.addRequestProperty("User-Agent", APIExecutor.getFullAgent());
                    connection.addRequestProperty("Connection", "Keep-Alive");
                    connection.connect();
                    InputStream source = connection.getInputStream();
                    String len = connection.getHeaderField("Content-Length");
                    // A missing Content-Length leaves length at 0, which switches the response to
                    // chunked transfer.
                    long length = 0;
                    if (len != null)
                        length = Long.parseLong(len);
                    Response resp = newFixedLengthResponse(range != null ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, connection.getHeaderField("Content-Type"), source, length);
                    if (range != null) {
                        resp.addHeader("Content-Range", connection.getHeaderField("Content-Range"));
                    }
                    resp.addHeader("Accept-Ranges", "bytes");
                    if (length == 0)
                        resp.setChunkedTransfer(true);
                    return resp;
                } catch (IOException e) {
                    e.printStackTrace();
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "", "Internal error");
                }
            case "/cover":
                url = urlParams.get("url");
                OkHttpClient client = APIExecutor.getClient();
                try {
                    okhttp3.Response resp = client.newCall(new Request.Builder().url(url).build()).execute();
                    // Streams the remote body directly with its own content type and length.
                    return newFixedLengthResponse(Response.Status.OK, resp.body().contentType().toString(), resp.body().source().inputStream(), resp.body().contentLength());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A failed fetch breaks out of the switch to NanoHTTPD's default serve().
                break;
            case "/voice":
                url = urlParams.get("url");
                client = APIExecutor.getClient();
                try {
                    // Reads the whole voice clip into memory first so the response carries an
                    // exact fixed length.
                    InputStream is = client.newCall(new Request.Builder().url(url).build()).execute().body().source().inputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    NetworkUtils.write(is, baos);
                    byte[] data = baos.toByteArray();
                    Logger.d("sova-voice-cache", "Returning byte array with length " + data.length);
                    return newFixedLengthResponse(Response.Status.OK, "audio/mpeg", new ByteArrayInputStream(data), data.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
        // Unknown paths and failed /cover or /voice fetches end here.
        return super.serve(session);
    }

}
