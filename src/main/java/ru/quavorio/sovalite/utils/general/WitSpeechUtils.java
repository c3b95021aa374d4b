/*
 * Converts voice messages to text one at a time on a dedicated background thread. Each queued
 * message is downloaded, posted as MP3 to a speech endpoint, and the "_text" field of the JSON
 * reply is stored in VoiceDecodeStore under the message's stable id. Registered listeners are told
 * when a message is queued, decoded or failed, and all three callbacks run on that background
 * thread, not the UI thread.
 */
package ru.quavorio.sovalite.utils.general;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.APIExecutor;
import unnamed.AudioMessage;
import unnamed.VoiceDecodeStore;

public class WitSpeechUtils {
    private static final String API_URL = "https://api.wit.ai/speech";
    private static final String CLIENT_TOKEN = "YOUR_WIT_CLIENT_TOKEN";
    /**
     * Bound to the single wit_speech thread, so posted jobs run in the order they were queued.
     */
    private static Handler handler;
    private static HandlerThread handlerThread = new HandlerThread("wit_speech");
    static {
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Shared by every decode job.
     */
    public static List<DecodedListener> listeners = new ArrayList<>();

    public static void addToQueue(AudioMessage audio) {
        handler.post(() -> {
            try {
                for (DecodedListener listener : listeners) listener.onQueuedDecode(audio);
                OkHttpClient client = APIExecutor.getClient();
                // The audio is read fully into memory before the upload.
                byte[] audioBytes = client.newCall(new Request.Builder()
                        .url(audio.linkMp3)
                        .build()).execute().body().bytes();
                // A "speechUrl" preference overrides the default endpoint.
                Request request = new Request.Builder()
                        .url(AppSettings.getPrefs().getString("speechUrl", API_URL))
                        .post(RequestBody.create(MediaType.get("audio/mpeg3"), audioBytes))
                        .addHeader("Authorization", "Bearer " + CLIENT_TOKEN)
                        .build();
                Response response = client.newCall(request).execute();
                JSONObject object = new JSONObject(response.body().string());
                // optString yields an empty string when the reply has no "_text", and that empty
                // text is saved and reported as decoded.
                String text = object.optString("_text");
                VoiceDecodeStore.save(audio.getStableId(), text);
                for (DecodedListener listener : listeners) listener.onDecoded(audio, text);
            } catch (Exception e) {
                e.printStackTrace();
                for (DecodedListener listener : listeners) listener.onDecodeError(audio, e);
            }
        });
    }

    public interface DecodedListener {
        void onQueuedDecode(AudioMessage audio);
        void onDecoded(AudioMessage audio, String text);
        void onDecodeError(AudioMessage attachment, Exception e);
    }
}
