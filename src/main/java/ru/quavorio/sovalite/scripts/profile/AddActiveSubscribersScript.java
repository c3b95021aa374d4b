/*
 * Finds people who liked the current account's wall posts, photos and videos, and sends friend
 * requests to those of them who follow the account and are not blacklisted. runStep handles one
 * step at a time and then calls itself for the next, so steps 0 to 3 run as a recursive chain on
 * the script thread. Steps 0 to 2 each page through one content type, collect item ids and query
 * likes in batches of 25. The resulting user ids go into the shared active list. Step 3 filters
 * followers against that list and reports success.
 */
package ru.quavorio.sovalite.scripts.profile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Video;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.VKAPIException;
import ru.quavorio.sovalite.core.api.news.NewsEntry;
import ru.quavorio.sovalite.core.api.photos.Album;
import ru.quavorio.sovalite.core.api.photos.PhotosGet;
import ru.quavorio.sovalite.core.api.photos.PhotosGetAlbums;
import ru.quavorio.sovalite.core.api.users.UsersGetFollowers;
import ru.quavorio.sovalite.core.api.video.VideoAlbum;
import ru.quavorio.sovalite.core.api.video.VideoGet;
import ru.quavorio.sovalite.core.api.video.VideoGetAlbums;
import ru.quavorio.sovalite.core.api.wall.WallGetExtended;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.scripts.ChainScript;
import ru.quavorio.sovalite.utils.generic.VKArrayList;

/**
 * Adds users who actively participate in your public life (photo, video, wall, etc) to your friends
 */

public class AddActiveSubscribersScript extends ChainScript {
	/**
	 * Wall entries from every fetched page; step 0 fills it and reads only postId.
	 */
	private List<NewsEntry> posts = new ArrayList<>();
	/**
	 * Ids of users who liked anything, without duplicates; steps 0 to 2 fill it and step 3 reads
	 * it.
	 */
	private List<Integer> active = new ArrayList<>();
	private List<Photo> photos = new ArrayList<>();
	private List<Video> videos = new ArrayList<>();

	@Override
	public CharSequence getTitle() {
		return SVApp.instance.getString(R.string.add_active_subs);
	}

	@Override
	public CharSequence getSubtitle() {
		return SVApp.instance.getString(R.string.add_active_subs_desc);
	}

	/**
	 * Maps the step index stored by dispatchNewStep to a string resource, and returns null for any
	 * index outside 0 to 3.
	 */
	@Override
	public CharSequence getCurrentStepTitle() {
		int step = getCurrentStep();
		switch (step) {
			case 0:
				return SVApp.instance.getString(R.string.add_active_subs_step1);
			case 1:
				return SVApp.instance.getString(R.string.add_active_subs_step2);
			case 2:
				return SVApp.instance.getString(R.string.add_active_subs_step3);
			case 3:
				return SVApp.instance.getString(R.string.add_active_subs_step5);
		}
		return null;
	}

	@Override
	protected void onRun() {
		// An exception from any step propagates up through the recursive runStep calls and ends up
		// here, so any failure stops the whole chain and reports a single error.
		try {
			runStep(0);
		} catch (Exception e) {
			e.printStackTrace();
			dispatchOnError();
		}
	}

	/**
	 * The next step is called from inside the current one, so a step's work is finished before the
	 * next begins, and a failure in any step aborts the steps after it.
	 */
	private void runStep(int step) throws IOException, JSONException, VKAPIException, InterruptedException {
		dispatchNewStep(step);
		Account ourAcc = AccountsManager.getCurrent();
		switch (step) {
			case 0:
				// Pages of 100 start at offset 0, and count is refreshed from each response, so
				// the loop stops at whatever total the server reports last.
				WallGetExtended.Response r = new WallGetExtended(ourAcc.id, 0, 100, "all").execSync();
				int count = r.count;
				posts.addAll(r.entries);
				for (int i = 100; i < count; i += 100) {
					r = new WallGetExtended(ourAcc.id, i, 100, "all").execSync();
					posts.addAll(r.entries);
					count = r.count;
				}
				int size = posts.size();
				List<Integer> list = new ArrayList<>();
				for (int i = 0; i < size; i++) {
					// When the last item is reached, the partial batch is flushed and the chain
					// moves to the next step from here. For example, with 60 posts, batches go out
					// at i=24 and i=49, and the last 10 ids go out at i=59. The call after the
					// loop is only reached when the list is empty.
					if (i == size - 1) {
						list.add(posts.get(i).postId);
						addAllActive(getLikesForList(list, "post").execSync());
						Thread.sleep(150L);
						list.clear();
						runStep(1);
						return;
					}
					list.add(posts.get(i).postId);
					// Each batch of 25 ids turns into a single execute request. The 150 ms sleep
					// spaces consecutive requests.
					if (list.size() == 25) {
						addAllActive(getLikesForList(list, "post").execSync());
						Thread.sleep(150L);
						list.clear();
					}
					// Progress is the fraction of items handled so far, e.g. 25/60 ≈ 0.42 after
					// the first batch of 60. The last item returns before this line, and the next
					// step's dispatchNewStep resets progress to 0.
					dispatchCurrentProgress((float) (i + 1) / (float) size);
				}
				try {
					runStep(1);
				} catch (Throwable t) {
					throw t;
				}
				break;
			case 1:
				List<Album> albums = new PhotosGetAlbums(ourAcc.id).execSync();
				if (!albums.isEmpty()) {
					int size2 = albums.size();
					for (int i = 0; i < size2; i++) {
						// Photos are fetched in pages of 1000 per album. The loop below requests
						// further offsets up to the album's total count.
						VKArrayList<Photo> photos = new PhotosGet(ourAcc.id, albums.get(i).id, 0, 1000).execSync();
						int count2 = photos.getTotalCount();
						this.photos.addAll(photos);
						for (int j = 1000; j < count2; j += 1000) {
							photos = new PhotosGet(ourAcc.id, albums.get(i).id, j, 1000).execSync();
							this.photos.addAll(photos);
						}
					}
				}
				int size3 = photos.size();
				List<Integer> list2 = new ArrayList<>();
				for (int i = 0; i < size3; i++) {
					if (i == size3 - 1) {
						list2.add(photos.get(i).id);
						addAllActive(getLikesForList(list2, "photo").execSync());
						Thread.sleep(150L);
						list2.clear();
						runStep(2);
						return;
					}
					list2.add(photos.get(i).id);
					if (list2.size() == 25) {
						addAllActive(getLikesForList(list2, "photo").execSync());
						Thread.sleep(150L);
						list2.clear();
					}
					dispatchCurrentProgress((float) (i + 1) / (float) size3);
				}
				runStep(2);
				break;
			case 2:
				VKArrayList<VideoAlbum> videoAlbums = new VideoGetAlbums(ourAcc.id, 0, 100).execSync();
				int count4 = videoAlbums.getTotalCount();
				for (int i = 100; i < count4; i += 100) {
					videoAlbums.addAll(new VideoGetAlbums(ourAcc.id, i, 100).execSync());
				}
				if (!videoAlbums.isEmpty()) {
					int size4 = videoAlbums.size();
					for (int i = 0; i < size4; i++) {
						// Videos are paged 200 at a time per album, and the last argument is the
						// offset.
						VKArrayList<Video> videos = new VideoGet(ourAcc.id, videoAlbums.get(i).id, 200, 0).execSync().videos;
						int count3 = videos.getTotalCount();
						this.videos.addAll(videos);
						for (int j = 200; j < count3; j += 200) {
							videos = new VideoGet(ourAcc.id, videoAlbums.get(i).id, 200, j).execSync().videos;
							this.videos.addAll(videos);
						}
					}
				}
				int size5 = videos.size();
				List<Integer> list3 = new ArrayList<>();
				for (int i = 0; i < size5; i++) {
					if (i == size5 - 1) {
						list3.add(videos.get(i).id);
						addAllActive(getLikesForList(list3, "video").execSync());
						Thread.sleep(150L);
						list3.clear();
						runStep(3);
						return;
					}
					list3.add(videos.get(i).id);
					if (list3.size() == 25) {
						addAllActive(getLikesForList(list3, "video").execSync());
						Thread.sleep(150L);
						list3.clear();
					}
					dispatchCurrentProgress((float) (i + 1) / (float) size5);
				}
				runStep(3);
				break;
			case 3:
				// All followers are fetched in pages of 1000, and each profile is requested with
				// its blacklisted field so that the filter below can read it.
				VKArrayList<UserProfile> usersList = new UsersGetFollowers(ourAcc.id, 0, 1000, "blacklisted").execSync();
				int count5 = usersList.getTotalCount();
				for (int i = 1000; i < count5; i += 1000) {
					usersList.addAll(new UsersGetFollowers(ourAcc.id, i, 1000, "blacklisted").execSync());
				}
				// Keep only followers who are not blacklisted and liked something
				for (Iterator<UserProfile> itr = usersList.iterator(); itr.hasNext();) {
					UserProfile profile = itr.next();
					// A follower is kept only if they are not blacklisted and their id appears
					// among the collected likers. Every other follower is removed in place.
					if (!profile.blacklisted && active.contains(profile.userId)) {
						continue;
					}
					itr.remove();
				}
				int size6 = usersList.size();
				List<Integer> ids = new ArrayList<>();
				for (int i = 0; i < size6; i++) {
					// The same batching as the earlier steps, except that friend requests are sent
					// instead of like queries. Success is reported after the final batch, or after
					// the loop if no followers are left.
					if (i == size6 - 1) {
						ids.add(usersList.get(i).userId);
						addFriendsMore(ids).exec();
						Thread.sleep(150L);
						ids.clear();
						dispatchOnSuccess();
						return;
					}
					ids.add(usersList.get(i).userId);
					if (ids.size() == 25) {
						addFriendsMore(ids).exec();
						Thread.sleep(150L);
						ids.clear();
					}
					dispatchCurrentProgress((float) (i + 1) / (float) size6);
				}
				dispatchOnSuccess();
				break;
		}
	}

	/**
	 * Clears the collected data after the base class interrupts the thread.
	 */
	@Override
	protected void onCancel() {
		super.onCancel();
		active.clear();
		posts.clear();
		photos.clear();
		videos.clear();
	}

	/**
	 * Uses a linear contains check, so repeated likers are stored only once.
	 */
	private void addAllActive(List<Integer> in) {
		for (int j: in) {
			if (!active.contains(j)) active.add(j);
		}
	}

	/**
	 * Joins one friends.add call per id into a single execute code string. The trailing ';' is cut
	 * off and then appended again. The result is not read here.
	 */
	private ApiRequest<JSONObject> addFriendsMore(List<Integer> ids) {
		StringBuilder builder = new StringBuilder();
		for (int v: ids) {
			builder.append("API.friends.add({\"user_id\": ");
			builder.append(v);
			builder.append("});");
		}
		int len = builder.length();
		return (ApiRequest<JSONObject>) new ApiRequest<JSONObject>("execute")
				.param("code", builder.substring(0, len - 1) + ";");
	}

	/**
	 * Builds an execute request whose code returns an array with one likes.getList result per id.
	 * Up to 1000 likers are requested for each item. The item type is passed separately as the
	 * type parameter and read through Args.type.
	 */
	private ApiRequest<List<Integer>> getLikesForList(List<Integer> ids, String type) {
		StringBuilder builder = new StringBuilder();
		for (int v: ids) {
			builder.append("API.likes.getList({\"type\": Args.type, \"item_id\": ");
			builder.append(v);
			builder.append(", \"count\": 1000}),");
		}
		// Drops the trailing comma left after the last call, so the array literal is valid.
		int len = builder.length();
		return new ApiRequest<List<Integer>>("execute") {
			@Override
			public List<Integer> parseResponse(Object response) throws JSONException {
				ArrayList<Integer> result = new ArrayList<>();
				// Each element is an object with an items array of user ids. All of these are
				// flattened into one list, keeping duplicates, which addAllActive removes.
				JSONArray array = (JSONArray) response;
				for (int i = 0; i < array.length(); i++) {
					JSONArray jArray = array.getJSONObject(i).getJSONArray("items");
					for (int j = 0; j < jArray.length(); j++) {
						result.add(jArray.getInt(j));
					}
				}
				return result;
			}
		}.param("code", "return [" + builder.substring(0, len - 1) + "];")
				.param("type", type);
	}

	@Override
	public int getStepsCount() {
		// Matches the four cases handled by runStep and getCurrentStepTitle.
		return 4;
	}
}
