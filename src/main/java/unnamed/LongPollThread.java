/*
 * Runs a long-poll loop on its own thread, which the constructor starts. Each request carries the
 * current timestamp. A reply either advances the timestamp and passes each update to
 * LongPollManager.dispatchUpdateAt, or reports a failure code. When the loop ends, the thread
 * removes its userId entry from LongPollManager.workers.
 */
package unnamed;

import android.util.Log;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class LongPollThread extends Thread {
	private String key;
	private String server;
	private int timestamp;
	private int userId;

	LongPollThread(int userId, String key, String server, int timestamp) {
		this.userId = userId;
		this.key = key;
		this.server = server;
		this.timestamp = timestamp;
		// The thread starts during construction, so every field must be assigned before this call.
		start();
	}

	@Override
	public void run() {
		URL url;
		HttpURLConnection urlConnection;
		while (!isInterrupted() && LongPollManager.isNetworkAvailable()) {
			try {
				// Adds an https scheme only when the server string has none. The wait parameter
				// lets the server hold the reply for up to 15 seconds.
				url = new URL((server.contains("://") ? "" : "https://") + server + "?act=a_check&key=" + key + "&ts=" + timestamp + "&wait=15&mode=234&version=5");
				urlConnection = (HttpURLConnection) url.openConnection();
				// A timeout throws SocketTimeoutException, which is an InterruptedIOException, so
				// the catch below ignores it and the loop retries.
				urlConnection.setConnectTimeout(15000);
				urlConnection.connect();
				if (isInterrupted()) {
					return;
				}
				JSONObject object = new JSONObject(StreamUtils.readStreamToString(urlConnection.getInputStream()));
				if (object.has("failed")) {
					// Code 1 continues with the timestamp the server returns, codes 2 and 3 end
					// the thread, and any other code is logged before the same request is retried.
					switch (object.getInt("failed")) {
						case 1:
							timestamp = object.getInt("ts");
							break;
						case 2:
						case 3:
							unregister();
							return;
						default:
							Log.e("sova", "Unknown longpoll error: " + object.getInt("failed"));
							break;
					}
				} else {
					// The timestamp advances before dispatch, so the next request asks only for
					// later events.
					timestamp = object.getInt("ts");
					JSONArray updates = object.getJSONArray("updates");
					for (int i = 0; i < updates.length(); i++) {
						LongPollManager.dispatchUpdateAt(updates.getJSONArray(i), null, false, userId);
					}
				}
			} catch (InterruptedIOException ignore) {
			} catch (Exception e){
				e.printStackTrace();
				unregister();
				return;
			}
		}
		// Reached when the thread is interrupted or no network is available.
		unregister();
	}

	private void unregister() {
		LongPollManager.workers.remove(userId);
	}
}
