/*
 * Checks that the first profile in a response is an admin. If it is, the code requests a long-poll
 * server for groupId, stores a new LongPollThread for that group in LongPollManager's workers map,
 * and calls callback.onComplete. If either request fails, the error is printed and passed to
 * callback.onError. Both fields must be set before the callback runs.
 */
package unnamed;

import java.util.List;

import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiException;
import ru.quavorio.sovalite.core.api.UserProfile;

final class AdminCheckCallback implements ApiCallback {
	LongPollManager.LongPollCallback callback;
	int groupId;

	@SuppressWarnings("unchecked")
    @Override
	public void onSuccess(Object rObj) {
		checkAdmin((List<UserProfile>) rObj);
	}

	public void checkAdmin(List<UserProfile> response) {
		// Only element 0 is checked. An empty list throws from get(0), and a non-admin result
		// throws ApiException with code -1 before any server is requested.
		if (!response.get(0).isAdmin)
			throw new ApiException(-1, "Not an admin now");
		new GetLongPollServer(groupId).exec(new ApiCallback() {
			@Override
			public void onSuccess(Object rObj) {
				handleServer((GetLongPollServer.LongPollServer) rObj);
			}

			public void handleServer(GetLongPollServer.LongPollServer response) {
				LongPollManager.workers.put(groupId, new LongPollThread(groupId, response.key, response.server, response.ts));
				callback.onComplete();
			}

			@Override
			public void onFailed(Exception e) {
				e.printStackTrace();
				callback.onError(e);
			}
		});
	}

	@Override
	public void onFailed(Exception e) {
		e.printStackTrace();
		callback.onError(e);
	}
}
