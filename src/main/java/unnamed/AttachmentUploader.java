/*
 * Each upload runs on its own thread. The thread asks the attachment for an upload URL, then
 * builds a request body from the attachment's bytes, its streamed Uri, the file at its Uri path,
 * or a copy read through the content resolver. It sends that body as a progress-reporting
 * multipart form part through the shared API client, and the attachment turns the JSON answer into
 * the result. The overload that takes a title wraps the caller's callback: it updates a
 * notification under the "upload" tag on progress and cancels it when the upload ends.
 * Notifications on Android O and later need createUploadChannel to have run first.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.APIExecutor;

/**
 * Sends an UploadableAttachment to the upload server it asks for and turns the server's answer
 * into the final attachment. Every callback runs on the upload thread.
 */
public class AttachmentUploader {
    private static final String NOTIFICATION_CHANNEL = "upload";
    /**
     * One shared generator, used only to pick notification ids.
     */
    private static final Random random = new Random();

    /**
     * Same as the three-argument upload; nothing is added.
     */
    public static <T extends Attachment> void uploadAttachment(UploadableAttachment<T> attachment, int groupId, UploadCallback<T> callback) {
        upload(attachment, groupId, callback);
    }

    public static <T extends Attachment> void upload(UploadableAttachment<T> attachment, int groupId, UploadCallback<T> callback) {
        // Because every call starts a new thread, callbacks never arrive on the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // requestUploadUrl runs on this thread, so it may block.
                    String uploadUrl = attachment.requestUploadUrl(groupId);
                    // With no mime type the media type is null, which OkHttp accepts for a body.
                    MediaType type = attachment.getMimeType() != null ? MediaType.parse(attachment.getMimeType()) : null;
                    RequestBody body;
                    // Checked in order: byte attachments first, then streamed ones, then the Uri
                    // path.
                    if (attachment.readsBytes()) {
                        body = RequestBody.create(type, attachment.getBytes());
                    } else if (attachment.isStreamed()) {
                        // Streamed attachments hand their Uri to UriRequestBody and are not
                        // buffered here.
                        body = new UriRequestBody(SVApp.instance, attachment.getUri());
                    } else {
                        // A content Uri has no file behind its path, so it is read through the
                        // resolver.
                        File file = attachment.getUri().getPath() != null ? new File(attachment.getUri().getPath()) : null;
                        if (file != null && file.exists()) {
                            body = RequestBody.create(type, file);
                        } else {
                            // This fallback copies the whole stream into memory before sending, so
                            // memory use grows with the file size.
                            InputStream stream = SVApp.instance.getContentResolver().openInputStream(attachment.getUri());
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            StreamUtils.copyStreamAndClose(stream, os);
                            body = RequestBody.create(type, os.toByteArray());
                        }
                    }
                    MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    // ProgressRequestBody gets the callback so that progress can be reported while
                    // the body is written.
                    multipart.addFormDataPart(attachment.getFormField(), attachment.getFileName(), new ProgressRequestBody(body, callback));
                    // Fields added here by the attachment come after the file part.
                    attachment.addToMultipart(multipart);
                    Request request = new Request.Builder().url(uploadUrl).post(multipart.build()).build();
                    // execute is synchronous. The body is parsed as JSON whatever the status code,
                    // so a non-JSON answer throws and ends in onError.
                    Response response = APIExecutor.getClient().newCall(request).execute();
                    T result = attachment.parseResult(new JSONObject(response.body().string()));
                    // The temp file is removed after a successful parse and before onUploaded.
                    attachment.deleteTempFile();
                    callback.onUploaded(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        }.start();
    }

    /**
     * Same upload with a progress notification titled with the given text.
     */
    public static <T extends Attachment> void upload(UploadableAttachment<T> attachment, int groupId, CharSequence title, UploadCallback<T> callback) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(SVApp.instance);
        // The id may be negative. The same id is used by notify and cancel for this one upload.
        int id = random.nextInt();
        upload(attachment, groupId, new UploadCallback<T>() {
            @Override
            public void onProgress(int percent) {
                // Reusing the tag and id replaces the previous notification instead of adding
                // another.
                notificationManager.notify(NOTIFICATION_CHANNEL, id, createNotification(title, percent));
                callback.onProgress(percent);
            }

            @Override
            public void onUploaded(T result) {
                notificationManager.cancel(NOTIFICATION_CHANNEL, id);
                callback.onUploaded(result);
            }

            @Override
            public void onError(Exception e) {
                notificationManager.cancel(NOTIFICATION_CHANNEL, id);
                // A Toast needs the main thread, and this callback runs on the upload thread.
                UiHelper.mainHandler.post(() -> Toast.makeText(SVApp.instance, R.string.error, Toast.LENGTH_SHORT).show());
                callback.onError(e);
            }
        });
    }

    public static void createUploadChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = SVApp.instance.getResources().getString(R.string.upload_channel);
            // IMPORTANCE_LOW shows the channel's notifications without sound.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, name, NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            channel.enableLights(false);
            SVApp.instance.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * The maximum is 100, so percent is read as 0 to 100 on a determinate bar.
     */
    private static Notification createNotification(CharSequence title, int percent) {
        return new NotificationCompat.Builder(SVApp.instance, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_upload_24)
                .setContentTitle(SVApp.instance.getString(R.string.uploading, title))
                .setProgress(100, percent, false)
                .build();
    }

    /**
     * All three methods are called on the upload thread.
     */
    public interface UploadCallback<T> {
        void onProgress(int percent);

        void onUploaded(T attachment);

        void onError(Exception e);
    }
}
