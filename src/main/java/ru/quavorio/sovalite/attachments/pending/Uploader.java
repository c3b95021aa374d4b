/*
 * Runs uploads on a new thread each. The thread asks the attachment for an upload URL, builds a
 * multipart form with the file bytes wrapped in ProgressRequestBody, and posts it. It then parses
 * the JSON reply and hands it to createFullAttachment, reporting the result to a listener.
 * uploadNotif layers a progress notification over that listener, using the channel that
 * createNotificationChannel registers on Android O and later. Listener callbacks run on the upload
 * thread.
 */
package ru.quavorio.sovalite.attachments.pending;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.core.api.APIExecutor;
import ru.quavorio.sovalite.utils.general.NetworkUtils;
import ru.quavorio.sovalite.utils.general.ViewUtils;

public class Uploader {
	private static final String NOTIFICATION_CHANNEL = "upload";
	/**
	 * Supplies notification ids so that uploads running at once get separate notifications.
	 */
	private static final Random random = new Random();

	/**
	 * Returns at once; the listener is called from the started thread, not the caller's.
	 */
	public static <T extends Attachment> void upload(PendingAttachment<T> attachment, int groupId, UploadListener<T> listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Fetched first, since attachments may record state here that
					// createFullAttachment needs, as PendingPhotoAttachment does with groupId.
					String uploadServer = attachment.getUploadServer(groupId);
					String contentType = attachment.getContentType();
					MultipartBody.Builder multipartBody = new MultipartBody.Builder()
							.setType(MultipartBody.FORM);
					// Bytes come from one of three sources: raw bytes from the attachment, a local
					// file when the Uri path exists on disk, or otherwise the whole content read
					// through the ContentResolver.
					if (attachment.isRawBytesSupported())
						multipartBody.addFormDataPart(URLEncoder.encode(attachment.getFileName(), "UTF-8"), attachment.getFilePath(),
								new ProgressRequestBody(RequestBody.create(contentType != null ?
										MediaType.parse(contentType) : createNull(), attachment.getRawBytes()), listener));
					else {
						File file = new File(attachment.getFile().getPath());
						if (file.exists())
							multipartBody.addFormDataPart(URLEncoder.encode(attachment.getFileName(), "UTF-8"), attachment.getFilePath(),
									new ProgressRequestBody(RequestBody.create(contentType != null ?
											MediaType.parse(contentType) : createNull(), file), listener));
						else {
							ContentResolver resolver = SVApp.instance.getContentResolver();
							InputStream stream = resolver.openInputStream(attachment.getFile());
							// The content stream is copied fully into memory, so the request body
							// is a byte array of known length.
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							NetworkUtils.write(stream, os);
							multipartBody.addFormDataPart(URLEncoder.encode(attachment.getFileName(), "UTF-8"), attachment.getFilePath(),
									new ProgressRequestBody(RequestBody.create(contentType != null ?
											MediaType.parse(contentType) : createNull(), os.toByteArray()), listener));
						}
					}
					// Lets the attachment add its own extra form fields after the file part.
					attachment.addFormData(multipartBody);
					OkHttpClient client = APIExecutor.getClient();
					Request sendPhoto = new Request.Builder().url(uploadServer).post(multipartBody.build()).build();
					Response response = client.newCall(sendPhoto).execute();
					// A reply body that is not a JSON object throws here and ends up in onError.
					JSONObject object = new JSONObject(response.body().string());
					T a = attachment.createFullAttachment(object);
					listener.onUploaded(a);
				} catch (Exception e) {
					// An exception from any step, including the listener's onUploaded, is printed
					// and passed to onError.
					e.printStackTrace();
					listener.onError(e);
				}
			}
		}.start();
	}

	public static void createNotificationChannel() {
		// Notification channels exist only from Android O; earlier versions post without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = SVApp.instance.getResources().getString(R.string.upload_channel);
			// Low importance with vibration and lights off keeps repeated progress updates silent.
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, name, NotificationManager.IMPORTANCE_LOW);
			channel.enableVibration(false);
			channel.enableLights(false);
			NotificationManager notMan = SVApp.instance.getSystemService(NotificationManager.class);
			notMan.createNotificationChannel(channel);
		}
	}

	public static <T extends Attachment> void uploadNotif(PendingAttachment<T> attachment, int groupId, CharSequence title, UploadListener<T> listener) {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(SVApp.instance);
		int id = random.nextInt();
		upload(attachment, groupId, new UploadListener<T>() {
			@Override
			public void onProgress(int percent) {
				// Reusing the same tag and id updates one notification in place instead of
				// stacking new ones.
				notificationManager.notify(NOTIFICATION_CHANNEL, id, createNotification(title, percent));
			}

			@Override
			public void onUploaded(T attachment) {
				notificationManager.cancel(NOTIFICATION_CHANNEL, id);
				listener.onUploaded(attachment);
			}

			@Override
			public void onError(Exception e) {
				notificationManager.cancel(NOTIFICATION_CHANNEL, id);
				// The toast is posted to the UI handler because this callback runs on the upload
				// thread.
				ViewUtils.uiHandler.post(() -> Toast.makeText(SVApp.instance, R.string.error, Toast.LENGTH_SHORT).show());
				listener.onError(e);
			}
		});
	}

	/**
	 * The bar is determinate with a maximum of 100, matching the percent values from
	 * ProgressRequestBody.
	 */
	private static Notification createNotification(CharSequence title, int percent) {
		return new NotificationCompat.Builder(SVApp.instance, NOTIFICATION_CHANNEL)
				.setSmallIcon(R.drawable.ic_upload_24)
				.setContentTitle(SVApp.instance.getString(R.string.uploading, title))
				.setProgress(100, percent, false)
				.build();
	}

	// Builds a placeholder "null/null" media type through the private constructor
	private static MediaType createNull() {
		try {
			// The four-String constructor is found by reflection; if it cannot be found or
			// invoked, the error is printed and null is returned, which RequestBody.create accepts
			// as no media type.
			Constructor<MediaType> constructor = MediaType.class.getDeclaredConstructor(String.class, String.class, String.class, String.class);
			constructor.setAccessible(true);
			return constructor.newInstance("null", "null", "", "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * onProgress may fire many times, then exactly one of onUploaded or onError follows, unless
	 * onUploaded itself throws, which also triggers onError.
	 */
	public interface UploadListener<T extends Attachment> {
		void onProgress(int percent);
		void onUploaded(T attachment);
		void onError(Exception e);
	}
}
