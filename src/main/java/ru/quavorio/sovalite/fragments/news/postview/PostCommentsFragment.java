/*
 * Shows the comments of a wall post or a photo in a paged RecyclerView, and lets the user reply,
 * send text, attachments and stickers, copy comments and delete them. When a comment id is given,
 * only that comment's thread is shown. onLoad fetches pages into the shared comments and profiles
 * lists, and flattens each top-level comment's thread into indented rows, plus a trailing "more"
 * row. The adapter renders from those two lists and finds authors by id. Sending first uploads any
 * pending attachments on a background thread, then creates the comment and appends a local copy
 * without reloading. The offset counter is adjusted on load, send and delete so the next page
 * starts at the right place.
 */
package ru.quavorio.sovalite.fragments.news.postview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.attachments.StickerAttachment;
import ru.quavorio.sovalite.attachments.pending.PendingAttachment;
import ru.quavorio.sovalite.attachments.pending.PendingGraffitiAttachment;
import ru.quavorio.sovalite.attachments.pending.Uploader;
import ru.quavorio.sovalite.attachments.views.RecyclableAttachmentViewsPool;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.wall.Comment;
import ru.quavorio.sovalite.core.api.wall.WallCreateComment;
import ru.quavorio.sovalite.core.api.wall.WallDeleteComment;
import ru.quavorio.sovalite.core.api.wall.WallGetComments;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.HideableNavigationFragment;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.profiles.ProfileFragment;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.AttachmentNameUtils;
import ru.quavorio.sovalite.utils.general.PostUtils;
import ru.quavorio.sovalite.utils.general.TextUtils;
import ru.quavorio.sovalite.utils.general.TimeUtils;
import ru.quavorio.sovalite.view.AvatarImageView;
import ru.quavorio.sovalite.view.menu.MenuBottomSheet;
import ru.quavorio.sovalite.writebar.WritebarWrapper;

@SuppressWarnings("NullableProblems")
public class PostCommentsFragment extends RecyclerLoaderFragment implements HideableNavigationFragment,
		WritebarWrapper.WritebarListener, View.OnClickListener {
	/**
	 * Bundle keys written by the factory methods and read back in onCreate.
	 */
	private static final String EXTRA_OWNER_ID = "owner_id", EXTRA_POST_ID = "post_id",
			EXTRA_COMMENT_ID = "comment_id", EXTRA_MORE_LOAD = "more_load", EXTRA_PHOTO = "photo",
			EXTRA_ACCESS_KEY = "access_key";
	/**
	 * LOAD_COUNT is the page size, and a shorter page ends paging. MORE_COUNT is the thread size
	 * above which a "more" row is added, and it also sets the scroll target after a thread is
	 * opened from that row.
	 */
	private static final int LOAD_COUNT = 50, MORE_COUNT = 10;
	private static final int HIDE_ANIMATION_DURATION = 160;
	private String accessKey;
	private boolean moreLoad;
	private int ownerId;
	private int postId;
	/**
	 * Zero means the whole post is shown. Any other value selects the thread request and becomes
	 * the default reply target when sending.
	 */
	int commentId;
	/**
	 * Flat list of rows bound by the adapter, holding top-level comments, thread replies and
	 * "more" rows in display order.
	 */
	List<CommentItem> comments = new ArrayList<>();
	/**
	 * Authors across all loaded pages, kept free of duplicates by containsProfile.
	 */
	List<UserProfile> profiles = new ArrayList<>();
	/**
	 * Number of top-level comments received from the server. Send adds one and delete takes one
	 * away, so the next page request skips rows already shown.
	 */
	int offset = 0;
	private boolean canLoadMore = true;
	private boolean canComment = true;
	private boolean photo;
	private RecyclableAttachmentViewsPool viewPool = new RecyclableAttachmentViewsPool();
	private Random random = new Random();
	private View writebarShadow;
	/**
	 * The comment chosen for reply. It drives the reply bar and the replyToUser of the local copy,
	 * while replyTo is the id sent to the server.
	 */
	Comment replyComment;
	private RelativeLayout replyBar;
	private TextView replyName;
	private TextView replyText;
	int replyTo;
	/**
	 * Updated only when the show or hide animation ends, and compared against the wanted state in
	 * updateReply.
	 */
	private boolean isReplyBarVisible = false;
	private WritebarWrapper writeBar;

	@Override
	public int getBaseToolbarFragmentLayout() {
		return R.layout.post_comments_fragment;
	}

	@Override
	public int getTitleResId() {
		return R.string.comments_on_post;
	}

	@Override
	protected boolean hideWhenLoading() {
		return false;
	}

	@Override
	public boolean isRefreshEnabled() {
		return true;
	}

	/**
	 * Sets the photo flag, which makes load, send and delete use the photo variants of the
	 * requests together with the access key.
	 */
	public static PostCommentsFragment createPhotoFragment(int ownerId, int photoId, String accessKey) {
		PostCommentsFragment fragment = new PostCommentsFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_OWNER_ID, ownerId);
		args.putInt(EXTRA_POST_ID, photoId);
		args.putString(EXTRA_ACCESS_KEY, accessKey);
		args.putBoolean(EXTRA_PHOTO, true);
		fragment.setArguments(args);
		return fragment;
	}

	public static PostCommentsFragment createFragment(int ownerId, int postId) {
		PostCommentsFragment fragment = new PostCommentsFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_OWNER_ID, ownerId);
		args.putInt(EXTRA_POST_ID, postId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public boolean shouldHideNavigation() {
		return true;
	}

	/**
	 * Opens a single thread. When moreLoad is true, the list scrolls down once after the first
	 * load.
	 */
	public static PostCommentsFragment createFragment(int ownerId, int postId, int commentId, boolean moreLoad) {
		PostCommentsFragment fragment = new PostCommentsFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_OWNER_ID, ownerId);
		args.putInt(EXTRA_POST_ID, postId);
		args.putInt(EXTRA_COMMENT_ID, commentId);
		args.putBoolean(EXTRA_MORE_LOAD, moreLoad);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keys that are absent read as 0, false or null, so commentId stays 0 for the whole-post
		// fragments.
		if (getArguments() != null) {
			ownerId = getArguments().getInt(EXTRA_OWNER_ID);
			postId = getArguments().getInt(EXTRA_POST_ID);
			commentId = getArguments().getInt(EXTRA_COMMENT_ID);
			moreLoad = getArguments().getBoolean(EXTRA_MORE_LOAD);
			photo = getArguments().getBoolean(EXTRA_PHOTO);
			accessKey = getArguments().getString(EXTRA_ACCESS_KEY);
		}
		// The receiver attached here is detached again in onDestroy.
		viewPool.attachReceiver(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		viewPool.detachReceiver(getActivity());
	}

	private void onClear() {
		comments.clear();
		profiles.clear();
	}

	private ApiRequest<WallGetComments.Result> createRequest(int ownerId, int postId, int offset) {
		if (photo) return new WallGetComments(ownerId, postId, offset, LOAD_COUNT).photo(accessKey);
		else return new WallGetComments(ownerId, postId, offset, LOAD_COUNT);
	}

	@Override
	protected void onLoad() {
		setLoading(true);
		// The thread variant passes commentId, so the server returns the root comment followed by
		// its replies.
		ApiRequest<WallGetComments.Result> req = (commentId == 0) ? createRequest(ownerId, postId, offset) :
				new WallGetComments(ownerId, postId, commentId, offset, LOAD_COUNT);
		req.exec(new ApiCallback<WallGetComments.Result>() {
			@Override
			public void onSuccess(WallGetComments.Result result) {
				// Rows are cleared only when the first page arrives, so the old list stays visible
				// until it is replaced.
				if (offset == 0) onClear();
				canComment = result.canPost;
				for (UserProfile profile : result.profiles) {
					// Profiles repeat across pages, so only ids not yet stored are added.
					if (!containsProfile(profile.userId)) profiles.add(profile);
				}
				for (int i = 0; i < result.comments.size(); i++) {
					Comment comment = result.comments.get(i);
					CommentItem ci;
					comments.add((ci = new CommentItem(comment)));
					// In thread mode the first result is the root, and the rest are shown
					// indented. Example: results [root, a, b] give root at full width, with a and
					// b as sub-comments.
					if (commentId != 0 && i != 0) {
						ci.isSubComment = true;
					}
					if (comment.thread != null) {
						for (Comment threadComment : comment.thread.items) {
							comments.add(new CommentItem(threadComment, comment));
						}
						// Example: a thread with a total of 15 gets a "more" row after its shown
						// items, while a total of 10 gets none. The row has a null comment and
						// keeps the parent for navigation.
						if (comment.thread.items.getTotalCount() > MORE_COUNT) {
							comments.add(new CommentItem(null, comment));
						}
					}
				}
				// Example: 50 results leave paging on, while 37 results mean the last page was
				// reached.
				if (result.comments.size() < LOAD_COUNT) {
					canLoadMore = false;
				}
				// Only top-level results are counted here, because the thread rows added above are
				// not part of the server's paging.
				offset += result.comments.size();
				dispatchOnLoaded();
			}

			@Override
			public void onFailed(Exception e) {
				e.printStackTrace();
				dispatchOnError();
			}
		});
	}

	final boolean containsProfile(int id) {
		for (UserProfile profile : profiles) {
			if (profile.userId == id) return true;
		}
		return false;
	}

	private UserProfile getProfile(int id) {
		for (UserProfile profile : profiles) {
			if (profile.userId == id) return profile;
		}
		return null;
	}

	@Override
	protected void onReload() {
		super.onReload();
		offset = 0;
		canLoadMore = true;
		canComment = true;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				LinearLayoutManager llm = (LinearLayoutManager) recycler.getLayoutManager();
				// Loads the next page once the last row is visible. The isLoading check stops a
				// second request while one is in flight, and canLoadMore stops requests after a
				// short page.
				if (!isLoading() && (llm.findLastVisibleItemPosition() >= comments.size() - 1) && canLoadMore) {
					onLoad();
				}
			}
		});

		replyBar = view.findViewById(R.id.reply_bar);
		replyName = replyBar.findViewById(R.id.tv_reply_chat_name);
		replyText = replyBar.findViewById(R.id.tv_reply_text);
		replyBar.findViewById(R.id.iv_pin_close).setOnClickListener(this);
		replyBar.setOnClickListener(this);

		// The writebar calls back into this fragment for send, sticker, graffiti and height
		// changes.
		writeBar = new WritebarWrapper(view.findViewById(R.id.writebar), getChildFragmentManager(), this, false);
		writebarShadow = view.findViewById(R.id.wb_input_shadow);
	}

	@Override
	public void consumeStatusBar(int height) {
		super.consumeStatusBar(height);
		// Top padding keeps the first row clear of the toolbar.
		if (recycler != null) recycler.setPadding(0, getToolbarHeight(), 0, 0);
	}

	@Override
	public void consumeNavigationBar(int navigationBarHeight) {
		if (writeBar != null) writeBar.setBottomPadding(navigationBarHeight);
	}

	@Override
	public void onVoiceRecording() {

	}

	@Override
	public void onReplyClearButtonClicked() {
		// Clears only the reply id, so replyComment and the reply bar are left as they are.
		replyTo = 0;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (writeBar != null) writeBar.onDestroy();
	}

	@NonNull
	@Override
	protected RecyclerView.Adapter createAdapter() {
		return new RecyclerView.Adapter() {
			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
				// View type 1 marks the "more" row, and every other row is a comment.
				return (viewType == 1) ? new MoreHolder(viewGroup) : new CommentHolder(viewGroup);
			}

			@Override
			public int getItemViewType(int position) {
				return comments.get(position).moreComment ? 1 : 0;
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
				CommentItem item = comments.get(position);
				// "More" rows have no comment to bind, and their click handler is set in
				// MoreHolder.
				if (item.moreComment) return;

				CommentHolder holder = (CommentHolder) h;
				// Sub-comments are indented 44dp at the start edge, while every row keeps 12dp at
				// the end.
				holder.itemView.setPaddingRelative(item.isSubComment ? SVApp.dp(44) : 0, 0, SVApp.dp(12), 0);
				Comment comment = item.comment;
				UserProfile profile = getProfile(comment.fromId);

				// Authors that are unknown or deleted are replaced by a placeholder group profile,
				// so the "deleted comment" text is shown as the name.
				if (profile == null || comment.isDeleted) profile = createDead();

				holder.name.setText(DataSync.formatVerified(profile));
				if (comment.text.isEmpty()) {
					holder.text.setVisibility(View.GONE);
				} else{
					holder.text.setText(comment.getParsedText());
					holder.text.setVisibility(View.VISIBLE);
				}
				holder.time.setText(TimeUtils.getDateFormattedRelative(SVApp.instance, comment.date));

				if (comment.replyToUser != 0) {
					UserProfile replyTo = getProfile(comment.replyToUser);
					if (replyTo == null) replyTo = createDead();
					// Groups show their name. Users show the dative form of the first name, to
					// read as "to someone".
					String replyName = replyTo.isGroup ? replyTo.name : replyTo.firstNameDat;
					holder.replyName.setText(replyName);
					holder.replyName.setVisibility(View.VISIBLE);
				} else holder.replyName.setVisibility(View.GONE);

				holder.avatar.setImageURI(profile.photo100);
				// Uses fromId from the comment rather than the profile, so a placeholder author
				// still opens the real id.
				holder.avatar.setOnClickListener(view -> navigate(ProfileFragment.createFragment(comment.fromId)));
				holder.avatar.setCurrentAvatar(profile);

				// Attachment views come from the shared viewPool, and the container is hidden when
				// there is nothing to show.
				if (comment.attachments.isEmpty()) {
					holder.attaches.setVisibility(View.GONE);
				} else {
					PostUtils.bindAttachments(comment.attachments, holder.attaches, true, viewPool, null);
					holder.attaches.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public int getItemCount() {
				return comments.size();
			}
		};
	}

	@Override
	public void onLoaded() {
		super.onLoaded();
		// The writebar and its shadow are hidden when the server reports that posting is not
		// allowed.
		writeBar.setVisibility(canComment ? View.VISIBLE : View.GONE);
		writebarShadow.setVisibility(canComment ? View.VISIBLE : View.GONE);
		if (moreLoad) {
			moreLoad = false;
			// Runs only once after a thread is opened from a "more" row. It scrolls to position 9,
			// which is MORE_COUNT - 1.
			recycler.smoothScrollToPosition(MORE_COUNT - 1);
		}
	}

	@Override
	public void sendGraffitiSticker(PendingGraffitiAttachment attachment) {
		// Graffiti takes the normal send path as a pending attachment. The list is mutable because
		// send removes pending items from it.
		send("", new ArrayList<>(Collections.singletonList(attachment)));
	}

	@Override
	public void send(String textSend, List<Attachment> attachesSend) {
		// Pending attachments are moved out of attachesSend with iterator.remove, so the caller's
		// list keeps only ready attachments. Upload results are added back to it later.
		List<PendingAttachment> pendingAttachments = new ArrayList<>();
		Iterator<Attachment> i = attachesSend.iterator();
		while (i.hasNext()) {
			Attachment attachment = i.next();
			if (attachment instanceof PendingAttachment) {
				pendingAttachments.add((PendingAttachment) attachment);
				i.remove();
			}
		}
		Runnable sendTask = () -> {
			// With no reply chosen, the reply goes to the thread root in thread view, and to 0
			// (none) in post view.
			int replyTo = this.replyTo == 0 ? commentId : this.replyTo;
			ApiRequest<Integer> request = new WallCreateComment(ownerId, postId, textSend, attachesSend, replyTo, random.nextInt());
			// For photos, the request is rebuilt with the photo variant and the access key, and it
			// replaces the one above.
			if (photo) {
				request = new WallCreateComment(ownerId, postId, textSend, attachesSend, replyTo, random.nextInt()).photo(accessKey);
			}
			request.exec(new ApiCallback<Integer>() {
				@Override
				public void onSuccess(Integer id) {
					// Counts the new comment so that the next page request skips it.
					offset++;
					// The local copy is built from the sent values plus the id returned by the
					// server, so no reload is needed.
					Comment comment = new Comment();
					comment.attachments = attachesSend;
					comment.text = textSend;
					comment.date = System.currentTimeMillis() / 1000L;
					// Uses replyComment rather than replyTo, so a fallback reply to the thread
					// root shows no reply name.
					comment.replyToUser = replyComment != null ? replyComment.fromId : 0;
					comment.id = id;
					comment.canEdit = true;
					comment.fromId = AccountsManager.getCurrentId();
					// The current account's profile is added so the adapter can find the author of
					// the new row.
					if (!containsProfile(comment.fromId)) profiles.add(AccountsManager.getCurrent().toUserProfile());
					CommentItem ci;
					comments.add((ci = new CommentItem(comment)));
					if (commentId != 0) {
						ci.isSubComment = true;
					}
					// Reply state is cleared and the list refreshed on the handler, after the
					// comment has been added to the list.
					getHandler().post(() -> {
						replyComment = null;
						PostCommentsFragment.this.replyTo = 0;
						updateReply();
						Objects.requireNonNull(recycler.getAdapter()).notifyDataSetChanged();
						recycler.smoothScrollToPosition(recycler.getAdapter().getItemCount());
					});
				}

				@Override
				public void onFailed(Exception e) {
					e.printStackTrace();
					getHandler().post(() -> Toast.makeText(getActivity(), R.string.send_error, Toast.LENGTH_SHORT).show());
				}
			});
			// Clears the writebar attachments right after the request is dispatched, before the
			// result is known.
			writeBar.getAttaches().clear();
		};
		// With nothing to upload, the comment is sent at once on the calling thread.
		if (pendingAttachments.isEmpty()) sendTask.run();
		else {
			Logger.d("sova", "Let's upload some pending attachments to comments!");
			// A background thread is used because the upload loop below blocks while it polls for
			// each result.
			new Thread() {
				@Override
				public void run() {
					try {
						for (int i = 0; i < pendingAttachments.size(); i++) {
							PendingAttachment pa = pendingAttachments.get(i);
							// Fresh flags for each attachment. onError sets failed before wait, so
							// the loop sees the failure once it stops waiting.
							AtomicBoolean wait = new AtomicBoolean(false);
							AtomicBoolean failed = new AtomicBoolean(false);
							Uploader.upload(pa, 0, new Uploader.UploadListener<Attachment>() {
								@Override
								public void onProgress(int progress) {
									Logger.d("sova", "Upload progress: " + progress);
								}

								@Override
								public void onUploaded(Attachment result) {
									attachesSend.add(result);
									wait.set(true);
								}

								@Override
								public void onError(Exception e) {
									e.printStackTrace();
									failed.set(true);
									wait.set(true);
								}
							});
							// Block until this attachment has been uploaded
							while (!wait.get()) {
								// Polls every 100 ms with no timeout, so the loop ends only when
								// the listener sets wait.
								sleep(100);
							}
							if (failed.get()) {
								getHandler().post(() -> Toast.makeText(getActivity(), R.string.send_error, Toast.LENGTH_SHORT).show());
								// The first failed upload stops the whole send. Results uploaded
								// before it stay in attachesSend, but no comment is created.
								return;
							}
						}
						pendingAttachments.clear();
						// The comment is created on this background thread once every upload has
						// succeeded.
						sendTask.run();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	@Override
	public void onWritebarHeightChanged(int height) {
		// Scrolls the list by the new writebar height so the bottom rows stay in view.
		recycler.scrollBy(0, height);
	}

	@Override
	public void sendSticker(StickerAttachment sticker) {
		// Uses the same reply target fallback as send: the chosen reply, else the thread root,
		// else 0.
		int replyTo = this.replyTo == 0 ? commentId : this.replyTo;
		(photo ? new WallCreateComment(ownerId, postId, sticker.stickerId, replyTo, random.nextInt()).photo(accessKey) : new WallCreateComment(ownerId, postId, sticker.stickerId, replyTo, random.nextInt())).exec(new ApiCallback<Integer>() {
			@Override
			public void onSuccess(Integer id) {
				offset++;
				Comment comment = new Comment();
				comment.attachments = Collections.singletonList(sticker);
				comment.text = "";
				comment.date = System.currentTimeMillis() / 1000L;
				comment.replyToUser = replyComment != null ? replyComment.fromId : 0;
				comment.id = id;
				comment.canEdit = true;
				comment.fromId = AccountsManager.getCurrentId();
				if (!containsProfile(comment.fromId)) profiles.add(AccountsManager.getCurrent().toUserProfile());
				CommentItem ci;
				comments.add((ci = new CommentItem(comment)));
				if (commentId != 0) {
					ci.isSubComment = true;
				}
				// Unlike send, this leaves the reply state as it is and only refreshes the list.
				getHandler().post(() -> Objects.requireNonNull(recycler.getAdapter()).notifyDataSetChanged());
			}

			@Override
			public void onFailed(Exception e) {
				e.printStackTrace();
				getHandler().post(() -> Toast.makeText(getActivity(), R.string.send_error, Toast.LENGTH_SHORT).show());
			}
		});
	}

	private void requestFocus() {
		writeBar.getEditText().requestFocus();
		// The text field takes focus and the soft keyboard is asked to show, so the user can type
		// the reply at once.
		InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(writeBar.getEditText(), InputMethodManager.SHOW_IMPLICIT);
	}

	private String getName(int userId) {
		UserProfile profile = getProfile(userId);
		// "..." stands in for an author whose profile has not been loaded.
		return profile != null ? profile.getName() : "...";
	}

	final void updateReply() {
		// The bar is driven by replyComment, not replyTo, so clearing only replyTo leaves the bar
		// shown.
		boolean show = replyComment != null;
		if (show) {
			replyName.setText(getName(replyComment.fromId));
			if (replyComment.text.isEmpty()) {
				// A comment with no text is shown by the name of its first attachment in italics,
				// which requires at least one attachment.
				String s = AttachmentNameUtils.getNameForAttachment(replyComment.attachments.get(0));
				Spannable ss = new SpannableString(s);
				ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), 0);
				replyText.setText(ss);
			} else {
				replyText.setText(replyComment.getParsedText());
			}
		}
		// Animates only when the wanted state differs from the recorded one. Showing moves the
		// bottom margin from -replyHeight to 0, and hiding moves it from 0 to -replyHeight.
		if (show != isReplyBarVisible) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) replyBar.getLayoutParams();
			final int replyHeight = getResources().getDimensionPixelSize(R.dimen.reply_height);
			// Sets the margin at the start of the animation before the bar is made visible, so it
			// slides in from below.
			params.bottomMargin = (int) (-replyHeight * (show ? 0 : 1));
			if (show) replyBar.setVisibility(View.VISIBLE);
			final boolean visible = show;
			ValueAnimator animator = ValueAnimator.ofFloat(show ? 1 : 0, show ? 0 : 1).setDuration(HIDE_ANIMATION_DURATION);
			animator.addUpdateListener(animation -> {
				params.bottomMargin = (int) (-replyHeight * (float) animation.getAnimatedValue());
				replyBar.requestLayout();
			});
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (visible) {
						requestFocus();
					} else replyBar.setVisibility(View.GONE);
					// The state is recorded only at the end, so a call made during the animation
					// still compares against the old state.
					isReplyBarVisible = visible;
				}
			});
			animator.start();
		} else if (show) {
			requestFocus();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_pin_close:
				replyTo = 0;
				replyComment = null;
				updateReply();
				break;
			case R.id.reply_bar:
				// Tapping the reply bar searches the rows for the replied comment and scrolls to
				// it. "More" rows are skipped because their comment is null.
				int position = -1;
				for (int i = 0; i < comments.size(); i++) {
					CommentItem item = comments.get(i);
					if (item.comment != null && item.comment.id == replyComment.id) {
						position = i;
						break;
					}
				}
				if (position != -1)
					recycler.smoothScrollToPosition(position);
				break;
		}
	}

	/**
	 * Placeholder author marked as a group, so the binder shows its name field, which is set to
	 * the "deleted comment" text.
	 */
	private UserProfile createDead() {
		UserProfile profile = new UserProfile();
		profile.isGroup = true;
		profile.name = getResources().getString(R.string.deleted_comment);
		return profile;
	}

	/**
	 * One row of the list. A row is either a comment, marked as a sub-comment or not, or a "more"
	 * row that links to its parent.
	 */
	class CommentItem {
		boolean isSubComment;
		Comment comment;
		boolean moreComment;
		Comment parentComment;

		CommentItem(Comment comment) {
			isSubComment = false;
			this.comment = comment;
		}

		/**
		 * Used for thread rows. A null comment marks the "more" row that opens the parent's
		 * thread.
		 */
		CommentItem(Comment comment, Comment parent) {
			this.comment = comment;
			if (comment == null) moreComment = true;
			parentComment = parent;
			isSubComment = true;
		}
	}

	private class MoreHolder extends RecyclerView.ViewHolder {

		MoreHolder(@NonNull ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.more_comments, parent, false));
			itemView.setOnClickListener(view -> {
				// Opens the parent's thread with moreLoad set, so it scrolls down after loading.
				Comment comment = comments.get(getAdapterPosition()).parentComment;
				navigate(createFragment(ownerId, postId, comment.id, true));
			});
		}
	}

	class CommentHolder extends RecyclerView.ViewHolder {
		TextView name;
		TextView time;
		TextView replyName;
		TextView text;
		AvatarImageView avatar;
		LinearLayout attaches;

		CommentHolder(@NotNull ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_layout, parent, false));
			name = itemView.findViewById(R.id.comment_name);
			time = itemView.findViewById(R.id.tv_comments_time);
			replyName = itemView.findViewById(R.id.comment_name_reply);
			text = itemView.findViewById(R.id.tv_content);
			avatar = itemView.findViewById(R.id.iv_avatar);
			attaches = itemView.findViewById(R.id.ll_comment_attaches);

			itemView.setOnClickListener(view -> {
				CommentItem item = comments.get(getAdapterPosition());
				ArrayList<Integer> ids = new ArrayList<>();
				ids.add(R.id.copy);
				// Reply is offered for sub-comments in thread view, or for any photo comment.
				// Go-to-thread is offered only for top-level comments of a post, and delete only
				// where canEdit is set.
				if (item.isSubComment && commentId != 0 || photo) ids.add(R.id.reply);
				if (!item.isSubComment && commentId == 0 && !photo) ids.add(R.id.go_to_thread);
				if (item.comment.canEdit) ids.add(R.id.delete);
				Comment comment = item.comment;
				new MenuBottomSheet(view.getContext(), R.menu.comment_menu, ids).setMenuListener(menuItem -> {
					switch (menuItem.getItemId()) {
						case R.id.copy:
							TextUtils.copyTextToClipboard(comment.getParsedText());
							return true;
						case R.id.reply:
							replyTo = comment.id;
							replyComment = comment;
							updateReply();
							return true;
						case R.id.go_to_thread:
							navigate(createFragment(ownerId, postId, comment.id, false));
							return true;
						case R.id.delete:
							new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
									.setTitle(R.string.delete_comment_sure)
									.setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
										(photo ? new WallDeleteComment(ownerId, comment.id).photo(accessKey) : new WallDeleteComment(ownerId, comment.id)).exec(new ApiCallback<Integer>() {
											@Override
											public void onSuccess(Integer integer) {
												// A row is removed only if it is not the open
												// thread's root and has no replies. Otherwise its
												// content is blanked in place so its replies keep
												// their parent.
												boolean remove = commentId != comment.id && (comment.thread == null || comment.thread.items.isEmpty());
												if (remove) {
													for (CommentItem ci : comments) {
														if (ci.comment != null && ci.comment.id == comment.id) {
															comments.remove(ci);
															// Only a removed row lowers offset, and a blanked
															// row keeps its place in the paging.
															offset--;
															break;
														}
													}
												} else {
													// With fromId 0 the author lookup finds no profile
													// unless one has id 0, so the row is shown as the
													// deleted placeholder.
													comment.fromId = 0;
													comment.text = "";
													comment.attachments.clear();
												}
												getHandler().post(() -> getAdapter().notifyDataSetChanged());
											}

											@Override
											public void onFailed(Exception e) {
												e.printStackTrace();
												getHandler().post(() -> Toast.makeText(getActivity(), R.string.comment_delete_error, Toast.LENGTH_SHORT).show());
											}
										});
									})
									.setNegativeButton(android.R.string.cancel, null)
									.create().show();
							return true;
					}
					return false;
				}).show(getFragmentManager());
			});
		}
	}
}
