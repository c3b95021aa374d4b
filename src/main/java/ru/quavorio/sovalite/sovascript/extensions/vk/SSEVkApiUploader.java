/*
 * Uploads one file from a content URI as a multipart form POST, adding the fields of a JSON object
 * as extra text parts, and reports the result to an UploadListener. The request is built in the
 * caller's thread and sent with enqueue on the client from APIExecutor.getClient(). The listener
 * is then called from OkHttp's callback. Errors while building the request go through the same
 * onUploadFailed path as network errors.
 */
package ru.quavorio.sovalite.sovascript.extensions.vk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.APIExecutor;

import unnamed.UriRequestBody;

public class SSEVkApiUploader {
    private static final String TAG = "SSEVkApiUploader";

    public static void upload(Context context, String url, String key, String fileUriString, String params, UploadListener listener) {
        try {
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            // The file part's name is the key plus the extension that MimeTypeMap gives for the
            // content resolver's MIME type. For example, key "photo" with type image/jpeg gives
            // the name "photo.jpg".
            multipartBuilder.addFormDataPart(key, key + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(Uri.parse(fileUriString))), new UriRequestBody(context, Uri.parse(fileUriString)));

            // params must be the text of a JSON object. Malformed text throws JSONException, which
            // the outer catch reports as a failure before any request is sent.
            JSONObject paramsObject = new JSONObject(params);
            Iterator<String> keys = paramsObject.keys();
            while (keys.hasNext()) {
                String field = keys.next();
                Object value = paramsObject.get(field);

                // For example, {"album_id":5,"hq":true} produces the parts album_id=5 and hq=1.
                // Nested objects or arrays are sent as their JSON text through String.valueOf.
                if (value instanceof Boolean)
                    value = ((boolean) value) ? 1 : 0; //Booleans are sent as numbers

                multipartBuilder.addFormDataPart(field, String.valueOf(value));
            }

            Request uploadRequest = new Request.Builder()
                    .url(url)
                    .post(multipartBuilder.build())
                    .build();

            // OkHttp calls onResponse for every HTTP status, not only 2xx. So an error status
            // still reaches onUploadCompleted with its body, and only transport errors reach
            // onFailure.
            APIExecutor.getClient().newCall(uploadRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w(TAG, "Upload failed:");
                    Log.w(TAG, e);
                    listener.onUploadFailed(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d(TAG, "Upload  succeeded!");
                    // The whole body is read into one String, which fully consumes the response.
                    listener.onUploadCompleted(response.body().string());
                }
            });
        } catch (Exception e) {
            Log.w(TAG, e);
            listener.onUploadFailed(e);
        }
    }

    /**
     * Both methods are called on OkHttp's callback thread or, for build errors, on the thread that
     * called upload.
     */
    public interface UploadListener {
        void onUploadCompleted(String vkResponse);

        void onUploadFailed(Exception e);
    }
}
