/*
 * Lets the user compose a new wall post, or edit one when an edit id is set, with text,
 * attachments and post options; a positive group id from the arguments targets that group. The
 * factories put group, attaches and edit_id into the arguments, which onCreate reads, while
 * setDraft fills text and attachments before the view exists so onViewCreated can show them.
 * Pickers and the options sheet report back through the callback interfaces, which change the
 * attachment list and the option flags. Publishing uploads local attachments one at a time on a
 * background thread, then builds a WallPostRequest on the main thread and closes the page on
 * success.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.vanniktech.emoji.EmojiEditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;

// Screen for writing a new wall post (or editing an existing one) with attachments and post options.
public class PostComposeFragment extends ToolbarTextFragment implements TextWatcher, BackInterceptor, ToggleMenuSheet.OptionsHost, AttachmentCallback {
	/**
	 * Attachments in display order; setDraft replaces this with the draft's own list object, so
	 * later additions and removals change that list too.
	 */
	private List<Attachment> attachments = new ArrayList<>();
	/**
	 * Draft text waiting for the input view to exist; onViewCreated applies it once and then
	 * clears it.
	 */
	private String initialText;
	private View attachmentsRow;
	private View sendButton;
	private EmojiEditText messageInput;
	private LinearLayout attachmentsContainer;
	/**
	 * Recomputed by updateSendButton: true when there is text or at least one attachment.
	 */
	private boolean sendEnabled = false;
	/**
	 * Read from the group argument; it is 0 when that argument is absent, and then sendPost sets
	 * no group id.
	 */
	private int groupId;
	private boolean signed;
	private boolean friendsOnly;
	private boolean closeComments;
	private boolean pinned;
	private boolean ads;
	/**
	 * Id of the post being edited, 0 for a new post; only values above 0 reach the request.
	 */
	private int editId;
	/**
	 * Set by newGroupPostWithAttaches so the media picker opens as soon as the view is ready.
	 */
	private boolean attachesRequested;
	/**
	 * Text from onTextEntered, sent as the attached URL only when it is not empty.
	 */
	private String attachedUrl;

	/**
	 * Takes the text and attachments of an existing post; call it before the view is created so
	 * that onViewCreated can show them.
	 */
	public PostComposeFragment setDraft(FeedPost post) {
		this.attachments = post.attachments;
		this.initialText = post.getTextString();
		return this;
	}

	/**
	 * Stores the edit id in the arguments, where onCreate reads it, so it must be called on an
	 * instance built by a factory (which sets the arguments) and before onCreate runs.
	 */
	public PostComposeFragment setEditId(int editId) {
		assert getArguments() != null;
		getArguments().putInt("edit_id", editId);
		return this;
	}

	public static PostComposeFragment newGroupPost(int groupId) {
		PostComposeFragment fragment = new PostComposeFragment();
		Bundle args = new Bundle();
		args.putInt("group", groupId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Same as newGroupPost, but also flags that the attachment picker should open right away.
	 */
	public static PostComposeFragment newGroupPostWithAttaches(int groupId) {
		PostComposeFragment fragment = new PostComposeFragment();
		Bundle args = new Bundle();
		args.putBoolean("attaches", true);
		args.putInt("group", groupId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments every field keeps its default: no group, no edit and no picker.
		if (args == null) return;
		attachesRequested = args.getBoolean("attaches");
		groupId = args.getInt("group");
		editId = args.getInt("edit_id");
	}

	@Override
	public void setTopPadding(int topPadding) {
		super.setTopPadding(topPadding);
		// The null check covers padding changes that arrive before onCreateView has inflated the
		// row.
		if (attachmentsRow != null) attachmentsRow.setPadding(0, topPadding, 0, getBottomPadding());
	}

	@Override
	public void setBottomPadding(int bottomPadding) {
		super.setBottomPadding(bottomPadding);
		if (attachmentsRow != null) attachmentsRow.setPadding(0, getTopPadding(), 0, bottomPadding);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, container, savedInstanceState);

		// The compose layout is added inside the base fragment's column_frame rather than
		// replacing the base layout, so the superclass toolbar and panels stay in place.
		attachmentsRow = inflater.inflate(R.layout.fragment_compose_post, container, false);
		((ViewGroup) layout.findViewById(R.id.column_frame)).addView(attachmentsRow);

		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		messageInput = view.findViewById(R.id.message_input);
		attachmentsContainer = view.findViewById(R.id.attachments);
		messageInput.addTextChangedListener(this);
		UiHelper.setRegularLightFont(messageInput);

		if (attachesRequested) {
			// Clearing the flag first keeps a rebuilt view from opening the picker a second time.
			attachesRequested = false;
			showPicker();
		}

		if (initialText != null) {
			messageInput.setText(initialText);
			// Cleared so that a later rebuild of the view does not overwrite what the user has
			// typed since.
			initialText = null;
		}
		// A draft's attachments (or those added before the view was rebuilt) are shown at once.
		if (!attachments.isEmpty()) {
			refreshAttachments();
			updateSendButton();
		}

		view.findViewById(R.id.sticker_button).setOnClickListener(this::onStickerClick);
		view.findViewById(R.id.gif_button).setOnClickListener(this::onGifClick);
		view.findViewById(R.id.attach_picker).setOnClickListener(this::onPickerClick);
		view.findViewById(R.id.attach_photo).setOnClickListener(this::onPhotoClick);
	}

	private void onStickerClick(View view) {
		TabSheetDialog.newInstance(StickerPickerFragment.class, new Bundle()).setResultListener(this).showIn(getChildFragmentManager());
	}

	private void onGifClick(View view) {
		TabSheetDialog.newInstance(GiftsTab.class, new Bundle()).setResultListener(this).showIn(getChildFragmentManager());
	}

	private void onPickerClick(View view) {
		showPicker();
	}

	private void onPhotoClick(View view) {
		// Opens the post options sheet for this group; its choices come back through
		// onOptionsChanged and getOptions.
		ToggleMenuSheet.showForGroup(getChildFragmentManager(), groupId);
	}

	private void showPicker() {
		new MediaPickerSheet().setResultListener(this).showIn(getChildFragmentManager());
	}

	private int getIconSize() {
		return SVApp.dpToPx(24.0f);
	}

	@Override
	protected void onRightPanel(LinearLayout panel) {
		super.onRightPanel(panel);
		Context ctx = panel.getContext();
		AppCompatImageView icon = new AppCompatImageView(ctx);
		icon.setImageDrawable(ctx.getDrawable(R.drawable.ic_more_options));
		icon.setImageTintList(ColorStateList.valueOf(SVApp.resolveColor(R.attr.appbarTextColor)));
		icon.setOnClickListener(this::onCloseClick);
		int iconSize = getIconSize();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
		params.setMarginStart(SVApp.dpToPx(12.0f));
		params.gravity = Gravity.CENTER_VERTICAL;
		icon.setId(R.id.appbar_right0);
		panel.addView(icon, params);
	}

	/**
	 * This icon closes the composer (closePage pops the page). The post options open from the
	 * attach_photo button, and publishing is wired to the left icon in onLeftPanel.
	 */
	private void onCloseClick(View v) {
		closePage();
	}

	@Override
	protected void onLeftPanel(LinearLayout panel) {
		super.onLeftPanel(panel);
		Context ctx = panel.getContext();
		AppCompatImageView icon = new AppCompatImageView(ctx);
		icon.setImageDrawable(ctx.getDrawable(R.drawable.ic_publish));
		icon.setImageTintList(ColorStateList.valueOf(SVApp.resolveColor(R.attr.themedWhite)));
		icon.setOnClickListener(v -> uploadAndSend(ctx, v));
		int iconSize = getIconSize();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
		params.setMarginEnd(SVApp.dpToPx(12.0f));
		params.gravity = Gravity.CENTER_VERTICAL;
		icon.setId(R.id.appbar_left0);
		panel.addView(icon, params);
		// The publish icon is kept as sendButton so updateSendButton can change its alpha; it
		// starts at 0.6 because the composer starts empty.
		sendButton = icon;
		sendButton.setAlpha(0.6f);
	}

	private void uploadAndSend(Context ctx, View v) {
		// The loader dialog is anchored to the activity's content root and stays up until the post
		// is sent or an upload fails.
		LoaderDialog dialog = new LoaderDialog(v.getContext(), ((Activity) v.getContext()).findViewById(R.id.content_root_container_frame));
		dialog.show();
		List<UploadableAttachment> pendingUploads = new ArrayList<>();
		// Works on a copy, so the screen's list is left as it is. For example, [local photo, link,
		// local video] leaves uploaded = [link] and pendingUploads = [local photo, local video];
		// after both uploads, uploaded is [link, photo result, video result], so attachments that
		// need no upload move ahead of the uploaded ones.
		List<Attachment> uploaded = new ArrayList<>(this.attachments);
		Handler handler = UiHelper.mainHandler;
		Runnable sendRunnable = () -> sendPost(uploaded, handler, dialog, ctx);
		for (Iterator<Attachment> iterator = uploaded.iterator(); iterator.hasNext(); ) {
			Attachment attachment = iterator.next();
			if (attachment instanceof UploadableAttachment) {
				pendingUploads.add((UploadableAttachment) attachment);
				iterator.remove();
			}
		}

		if (pendingUploads.isEmpty()) {
			// With nothing to upload, the post is sent at once on the thread that handled the
			// click.
			sendRunnable.run();
		} else {
			Logger.log("sova", "Let's upload some pending attachments!");
			new Thread() {
				@Override
				public void run() {
					try {
						// Uploads run one at a time. Each step polls every 100 ms until onUploaded
						// or onError sets done.
						AtomicBoolean failed = new AtomicBoolean(false);
						for (int i = 0; i < pendingUploads.size(); i++) {
							UploadableAttachment attachment = pendingUploads.get(i);
							// Video uploads are flagged as coming from the wall before they start.
							if (attachment instanceof VideoAttachment) ((VideoAttachment) attachment).fromWall = true;
							AtomicBoolean done = new AtomicBoolean(false);
							// onUploaded appends the server's attachment to uploaded, so the
							// results keep the order of pendingUploads.
							AttachmentUploader.upload(attachment, groupId, new AttachmentUploader.UploadCallback<Attachment>() {
								@Override
								public void onProgress(int progress) {
									Logger.log("sova", "Upload progress: " + progress);
								}

								@Override
								public void onUploaded(Attachment attachment) {
									uploaded.add(attachment);
									done.set(true);
								}

								@Override
								public void onError(Exception ex) {
									ex.printStackTrace();
									failed.set(true);
									done.set(true);
								}
							});
							while (!done.get()) {
								sleep(100);
							}
							// One failed upload stops the whole send: the dialog is dismissed on
							// the main thread and no post request is made.
							if (failed.get()) {
								handler.post(dialog::dismiss);
								return;
							}
						}
						pendingUploads.clear();
						// sendRunnable is posted to the main handler because sendPost reads the
						// text from messageInput.
						handler.post(sendRunnable);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}.start();
		}
	}

	private void sendPost(List<Attachment> attachments, Handler handler, LoaderDialog dialog, Context ctx) {
		// The text and attachment list go into the constructor; each option below is added only
		// when it is set.
		WallPostRequest request = new WallPostRequest(messageInput.getText().toString(), attachments);
		if (friendsOnly) request.setFriendsOnly();
		if (signed) request.setSigned();
		if (attachedUrl != null && !attachedUrl.isEmpty()) request.setAttachedUrl(attachedUrl);
		if (pinned) request.setPinned();
		if (ads) request.setAds();
		if (closeComments) request.setCloseComments();
		// Group and edit ids of 0, meaning the argument was absent, are left out of the request.
		if (groupId > 0) request.setGroupId(groupId);
		if (editId > 0) request.setEditId(editId);
		request.exec(new ApiCallback<Integer>() {
			@Override
			public void onSuccess(Integer result) {
				// Result handling is posted to the main handler because it dismisses the dialog,
				// shows a toast and closes the page.
				handler.post(() -> {
					dialog.dismiss();
					Toast.makeText(ctx, R.string.success, Toast.LENGTH_SHORT).show();
					closePage();
				});
			}

			@Override
			public void onFailed(Exception ex) {
				// On failure the page stays open with its text and attachments kept, so the user
				// can publish again.
				handler.post(dialog::dismiss);
				ex.printStackTrace();
				handler.post(() -> Toast.makeText(ctx, R.string.err_tryagain, Toast.LENGTH_SHORT).show());
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void onAttachmentAdded(Attachment attachment) {
		attachments.add(attachment);
		refreshAttachments();
		updateSendButton();
	}

	@Override
	public void onAttachmentRemoved(Attachment attachment) {
		attachments.remove(attachment);
		// Local attachments also have their temp file deleted.
		if (attachment instanceof UploadableAttachment)
			((UploadableAttachment) attachment).deleteTempFile();
	}

	private void refreshAttachments() {
		// Rebuilds the attachment views from the whole list, with this fragment passed as the
		// attachment callback.
		AttachmentsLayout.fillAttachments(attachments, attachmentsContainer, true,
				getNavigationHost(), this);
	}

	private void updateSendButton() {
		// For example, empty text with one attachment gives true and full alpha, while empty text
		// with no attachments gives 0.6.
		sendEnabled = messageInput.getText().length() != 0 || !attachments.isEmpty();
		sendButton.setAlpha(sendEnabled ? 1f : 0.6f);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// sendButton is null until onLeftPanel has run, so text changes that come earlier are
		// skipped.
		if (sendButton != null) updateSendButton();
	}

	@Override
	public boolean hidesDock() {
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.new_post;
	}

	@Override
	public void onOptionsChanged(boolean signed, boolean closeComments, boolean friendsOnly, boolean pinned, boolean ads) {
		this.signed = signed;
		this.closeComments = closeComments;
		this.friendsOnly = friendsOnly;
		this.pinned = pinned;
		this.ads = ads;
	}

	@Override
	public boolean[] getOptions() {
		// The order signed, closeComments, friendsOnly, pinned, ads must stay in step with the
		// parameter order of onOptionsChanged.
		return new boolean[] {signed, closeComments, friendsOnly, pinned, ads};
	}

	@Override
	public void onTextEntered(String text) {
		this.attachedUrl = text;
	}
}
