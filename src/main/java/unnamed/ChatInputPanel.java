/*
 * Runs a chat write bar built from views found under a root view. It handles text entry with an
 * emoji popup and a sticker grid, a horizontal strip of pending attachments, a panel of keyboard
 * buttons, sticker suggestions, and a send button that swaps with a hold-to-record mic. The items
 * list is shared state: the strip adapter draws it, sendMessage hands it to the listener, and the
 * text watcher checks whether it is empty to pick send or record mode. Finished messages, picked
 * stickers, graffiti URIs, recording start and stop, and keyboard offsets all go out through
 * ChatInputListener.
 */
package unnamed;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vanniktech.emoji.EmojiMultiAutoCompleteTextView;
import com.vanniktech.emoji.EmojiPopup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.audio.VoiceRecorder;
import ru.quavorio.sovalite.view.RecordingView;
import ru.quavorio.sovalite.view.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.view.span.PingSpan;

public class ChatInputPanel implements StickerCallback, AttachmentCallback {
	private View rootView;
	private View overlayView;
	private RecyclerView itemsView;
	private RelativeLayout itemsContainer;
	private EmojiMultiAutoCompleteTextView inputField;
	private EmojiPopup emojiPopup;
	private ImageView sendButton;
	private ImageView stickerButton;
	private RecyclerView stickerRecycler;
	private KeyboardAdapter stickerAdapter;
	private RecyclerView stickerKeyboard;
	private ImageView micButton;
	/**
	 * Receives every outgoing result: the composed text and items, stickers, graffiti URIs,
	 * recording events and keyboard offsets.
	 */
	ChatInputListener listener;
	/**
	 * When null, the additional button stays hidden, and toggleStickers must not run because it
	 * reads buttons.length.
	 */
	private Message2.Keyboard attachments;
	/**
	 * Updated only when the show or hide animation ends, so it reflects the button's finished
	 * state.
	 */
	private boolean attachButtonShown;
	private boolean stickersOpen;
	/**
	 * Despite the name, this gates the send/mic switch. When false, updateSendToggle does nothing
	 * and the mic mode never turns on.
	 */
	private boolean stickersEnabled;
	private RecordingView recordingView;
	private View hintsView;
	private RecyclerView suggestionsView;
	private SuggestionAdapter suggestionsAdapter;
	/**
	 * Pending attachments shown in the strip. sendMessage clears it once the listener has been
	 * called.
	 */
	private List<Attachment> items = new ArrayList<>();
	private ViewSwitcher sendSwitcher;
	private ViewSwitcher modeSwitcher;
	private ValueAnimator fadeAnimator;
	private VoiceRecorder audioRecorder = new VoiceRecorder();
	/**
	 * True while the switcher shows the mic. onRecordTouch starts recording only in this mode.
	 */
	private boolean recordEnabled = false;
	private Handler handler = UiHelper.mainHandler;

	@SuppressLint("ClickableViewAccessibility")
	public ChatInputPanel(View root, FragmentManager fragmentManager, ChatInputListener listener, boolean showSend) {
		// The mic mode exists only if the voice setting allows it and the caller asked for a send
		// control.
		stickersEnabled = !AppSettings.isDisableWritebarVoice() && showSend;
		this.listener = listener;
		rootView = root;
		itemsView = root.findViewById(R.id.recyclerView);
		itemsContainer = root.findViewById(R.id.attache_items_container);
		LinearLayoutManager layoutManager = new FastScrollLinearLayoutManager(root.getContext());
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		itemsView.setLayoutManager(layoutManager);
		itemsView.setAdapter(new RecyclerView.Adapter() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return createItemHolder(parent, viewType);
			}

			public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
				return new ItemHolder(parent);
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				bindItemHolder((ItemHolder) holder, position);
			}

			public void bindItemHolder(ItemHolder holder, int position) {
				Attachment item = items.get(position);
				holder.iconView.setImageResource(item.getIconResId());
				holder.titleView.setText(item.getTitle());
			}

			@Override
			public int getItemCount() {
				return items.size();
			}
		});
		LinearLayoutManager layoutManager1 = new FastScrollLinearLayoutManager(root.getContext());
		layoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
		inputField = root.findViewById(R.id.write_bar_input);
		emojiPopup = EmojiPopup.Builder.fromRootView(root)
				.build(inputField);
		View emojiButton = root.findViewById(R.id.stickers_button);
		emojiButton.setOnClickListener(this::onEmojiClick);
		emojiButton.setOnLongClickListener(this::insertShrug);
		sendButton = root.findViewById(R.id.contact_send);
		sendButton.setOnClickListener(this::onSendButtonClick);
		stickerButton = root.findViewById(R.id.stickers_additional_button);
		stickerButton.setOnClickListener(this::onStickerClick);
		stickerRecycler = root.findViewById(R.id.buttons_recycler);
		stickerRecycler.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
		stickerAdapter = new KeyboardAdapter(this);
		stickerRecycler.setAdapter(stickerAdapter);
		// The sticker keyboard opens and closes with the emoji popup: recents, then each pack under its title.
		stickerKeyboard = root.findViewById(R.id.stickers_main_recycler);
		StickerAdapter keyboardAdapter = new StickerAdapter(stickerKeyboard, this);
		// Header rows span all SPAN_COUNT columns so a pack title fills its row, while each
		// sticker takes one cell.
		GridLayoutManager stickerGrid = new GridLayoutManager(root.getContext(), StickerAdapter.SPAN_COUNT);
		stickerGrid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return keyboardAdapter.getItemViewType(position) == StickerAdapter.TYPE_HEADER ? StickerAdapter.SPAN_COUNT : 1;
			}
		});
		stickerKeyboard.setLayoutManager(stickerGrid);
		stickerKeyboard.setAdapter(keyboardAdapter);
		micButton = root.findViewById(R.id.item_type);
		// The mic reacts to raw touches rather than clicks because recording follows the press
		// from down to up or cancel.
		micButton.setOnTouchListener((v, event) -> onRecordTouch(root, listener, v, event));
		root.findViewById(R.id.attachment_button)
				.setOnClickListener(v -> showAttachMenu(fragmentManager, v));
		inputField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Empty text with no attachments means record mode. Any text or item switches back
				// to send.
				updateSendToggle(editable.length() == 0 && items.isEmpty());
				animateAttachButton(inputField.getText().length() == 0 && items.isEmpty());
				updateSuggestions();
			}
		});
		itemsContainer.setVisibility(View.GONE);
		// Top-edge moves of the bar, such as those caused by the soft keyboard, are reported to
		// the listener.
		rootView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
				-> onLayoutChanged(listener, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
		sendSwitcher = root.findViewById(R.id.item_switch);
		modeSwitcher = root.findViewById(R.id.send_switcher);
		root.findViewById(R.id.item_send).setOnClickListener(this::onSwitcherSendClick);
		// recordEnabled starts false, so passing true flips the switcher once into mic mode, and
		// passing false leaves send showing.
		updateSendToggle(showSend);
		animateAttachButton(true);
		hintsView = root.findViewById(R.id.suggestions_card);
		suggestionsView = root.findViewById(R.id.hints_recycler);
		LinearLayoutManager suggestionManager = new LinearLayoutManager(root.getContext());
		suggestionManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		suggestionsView.setLayoutManager(suggestionManager);
		suggestionsAdapter = new SuggestionAdapter(this);
		suggestionsView.setAdapter(suggestionsAdapter);
	}

	public void setOverlayView(View overlayView) {
		this.overlayView = overlayView;
	}

	public void setAttachments(Message2.Keyboard attachments) {
		this.attachments = attachments;
		// A newly set keyboard may make the additional button appear at once if the bar is empty.
		animateAttachButton(inputField.getText().length() == 0 && items.isEmpty());
		stickerAdapter.setKeyboard(attachments);
	}

	public Message2.Keyboard getAttachments() {
		return attachments;
	}

	private void animateAttachButton(boolean show) {
		// Exits early when the button is already in the wanted state. The button can show only
		// while a keyboard is set.
		if (attachButtonShown == (show && attachments != null)) return;
		show = show && attachments != null;
		if (show) {
			stickerButton.setVisibility(View.VISIBLE);
		}
		boolean finalShow = show;
		// Alpha and scale run together from 0 to 1 when showing and from 1 to 0 when hiding, over
		// 150 ms.
		ValueAnimator animator = ValueAnimator.ofFloat(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f)
				.setDuration(150);
		animator.addUpdateListener(anim -> {
			float value = (float) anim.getAnimatedValue();
			stickerButton.setAlpha(value);
			stickerButton.setScaleX(value);
			stickerButton.setScaleY(value);
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (!finalShow) {
					stickerButton.setVisibility(View.GONE);
				}
				attachButtonShown = finalShow;
			}
		});
		animator.start();
	}

	public void setRecordingView(RecordingView view) {
		recordingView = view;
		// The recorder and the view are linked, and the view reports back to this panel.
		audioRecorder.setView(view);
		view.setCallback(this);
	}

	public void setBottomPadding(int padding) {
		rootView.setPaddingRelative(rootView.getPaddingStart(), rootView.getPaddingTop(), rootView.getPaddingEnd(), padding);
		if (recordingView != null) {
			// The recording view overlays the bar, so it gets the same bottom padding, using the
			// root's start, top and end padding.
			recordingView.setPaddingRelative(rootView.getPaddingStart(), rootView.getPaddingTop(), rootView.getPaddingEnd(), padding);
		}
	}

	public EditText getInputField() {
		return inputField;
	}

	public void setRootVisibility(int visibility) {
		rootView.setVisibility(visibility);
	}

	private void onEmojiClick(View view) {
		emojiPopup.toggle();
		// The sticker grid is toggled on each emoji click together with the popup.
		stickerKeyboard.setVisibility(stickerKeyboard.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	private boolean insertShrug(View view) {
		EmojiMultiAutoCompleteTextView et = inputField;
		// Appends the shrug after a space if text exists, otherwise inserts it alone, and moves
		// the cursor to the end. Returning true consumes the long click.
		et.setText(!et.getText().toString().isEmpty() ? et.getText().toString() + " ¯\\_(ツ)_/¯ " : "¯\\_(ツ)_/¯ ");
		et.setSelection(et.getText().length());
		return true;
	}

	private void onSendButtonClick(View v) {
		sendMessage();
	}

	private void onStickerClick(View v) {
		toggleStickers();
	}

	/**
	 * While set, touches are only watched for up or cancel, which ends the locked recording.
	 */
	public boolean recordingActive = false;

	private boolean onRecordTouch(View root, ChatInputListener listener, View v, MotionEvent event) {
		Logger.log("sova-wb", "Touch event: " + event.toString());
		// Masks off the pointer index so multi-touch actions compare equal to their base action.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (recordingActive) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				Logger.log("sova", "Got cancel!");
				recordingActive = false;
				// obtain gives the recording view its own copy of the event.
				recordingView.handleTouch(MotionEvent.obtain(event));
				recordingView.unlock();
			}
			return true;
		} else {
			if (audioRecorder.isRecording()) {
				// While recording, every touch is forwarded to the recording view, which decides
				// whether it is consumed.
				return recordingView.handleTouch(MotionEvent.obtain(event));
			} else if (recordEnabled) {
				// On API 23 and later, a missing RECORD_AUDIO permission is requested instead, and
				// the touch is consumed without recording.
				if (Build.VERSION.SDK_INT >= 23 && ColorUtils.checkSelfPermission(root.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions((Activity) root.getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, 0);
					return true;
				}
				if (action == MotionEvent.ACTION_DOWN) {
					listener.onRecordStart();
					audioRecorder.startRecording();
					recordingView.startRecording();
					recordingView.setAlpha(0.0f);
					recordingView.setVisibility(View.VISIBLE);
					recordingView.animate().alpha(1.0f).setDuration(root.getResources().getInteger(R.integer
							.fade_duration_short))
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									recordingView.setVisibility(View.VISIBLE);
									recordingView.setAlpha(1.0f);
								}
							}).start();
					// Runs when recording ends. It fades the view out on the main thread, then
					// decides whether and how to send.
					recordingView.setRecorder(this.audioRecorder, (oggFile, wavFile, bytes, cancelled, duration, locked) -> {
						handler.post(() -> {
							recordingView.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									if (!locked) {
										recordingView.unlock();
									}
									recordingView.setVisibility(View.GONE);
									recordingView.setAlpha(1.0f);
									// Durations are truncated to whole seconds, so a 900 ms take
									// gives 0 and nothing is sent.
									int seconds = (int) (recordingView.stopRecording(duration) / 1000L);
									if (seconds != 0) {
										if (!cancelled) {
											StringBuilder str = new StringBuilder();
											for (byte aByte : bytes) {
												str.append((int) aByte);
												str.append(", ");
											}
											if (wavFile != null) wavFile.delete();
											handler.post(() -> {
												listener.onRecordStop();
												VoiceMessageAttachment attachment = new VoiceMessageAttachment(oggFile.getAbsolutePath(), bytes, seconds, true, false);
												// With the prepare setting on, the voice clip is
												// added as a pending attachment. Otherwise it
												// replaces the pending list and is sent at once.
												if (AppSettings.isPrepareVoice()) {
													onAttachmentAdded(attachment);
												} else {
													items = new ArrayList<>(Collections.singletonList(attachment));
													sendMessage();
												}
											});
										}
									}
								}
							}).setDuration(root.getResources().getInteger(R.integer.fade_duration_short)).start();
						});
					});
					recordingView.handleTouch(MotionEvent.obtain(event));
				}
				return true;
			} else {
				// Outside record mode the touch is left unhandled.
				return false;
			}
		}
	}

	private void showAttachMenu(FragmentManager fm, View view) {
		MediaPickerSheet sheet = new MediaPickerSheet()
				.setResultListener(this);
		sheet.showIn(fm);
	}

	private static void onLayoutChanged(ChatInputListener listener, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Reports oldTop - top, so a bar moving up from 1500 to 900 gives +600 and moving back
		// down gives -600.
		if (top != oldTop)
			listener.onKeyboardOffset(oldTop - top);
	}

	private void updateSuggestions() {
		String input = "";
		// Text is searched only while no attachments are pending. Otherwise the search gets an
		// empty string.
		if (items.isEmpty()) {
			input = inputField.getText().toString();
		}
		List<Sticker> stickers = AttachmentsLayouts.search(input);
		boolean oldEmpty = suggestionsAdapter.items.isEmpty();
		boolean newEmpty = stickers.isEmpty();
		suggestionsAdapter.setItems(stickers);
		// The fade runs only when the list switches between empty and non-empty. A change in
		// contents alone just updates the adapter.
		if (oldEmpty == newEmpty) return;
		// Cancels any fade still running so two animators never drive the same view.
		if (fadeAnimator != null) fadeAnimator.cancel();
		hintsView.setVisibility(View.VISIBLE);
		fadeAnimator = ValueAnimator.ofFloat(hintsView.getAlpha(), newEmpty ? 0.0f : 1.0f)
				.setDuration(150);
		int offset = SVApp.dpToPx(82f);
		fadeAnimator.addUpdateListener(anim -> {
			float value = (float) anim.getAnimatedValue();
			hintsView.setAlpha(value);
			// At value 0 the card sits 82dp lower and at 1 in place. The overlay fades the
			// opposite way.
			hintsView.setTranslationY(offset - offset * value);
			if (overlayView != null)
				overlayView.setAlpha(1f - value);
		});
		fadeAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The card is hidden only after it has fully faded out.
				if (newEmpty)
					hintsView.setVisibility(View.GONE);
			}
		});
		fadeAnimator.start();
	}

	private void toggleStickers() {
		stickersOpen = !stickersOpen;
		// Panel height is 16dp plus one button height per keyboard button. Sliding by this much
		// hides it below the bar.
		int h = SVApp.dpToPx(16) + attachments.buttons.length * rootView.getResources().getDimensionPixelSize(R.dimen.keyboard_button_height);
		ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) stickerRecycler.getLayoutParams());
		params.bottomMargin = -h;
		if (stickersOpen) stickerRecycler.setVisibility(View.VISIBLE);
		// Opening animates from 1 to 0 and closing from 0 to 1. The margin equals -h times the
		// value, so the panel slides up into view or down out of it.
		ValueAnimator animator = ValueAnimator.ofFloat(stickersOpen ? 1.0f : 0.0f, stickersOpen ? 0.0f : 1.0f)
				.setDuration(150);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(anim -> {
			float value = (float) anim.getAnimatedValue();
			params.bottomMargin = (int) (-h * value);
			stickerRecycler.requestLayout();
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Reads the flag at the end, so a toggle made mid-animation decides whether the
				// panel is finally hidden.
				if (!stickersOpen) {
					stickerRecycler.setVisibility(View.GONE);
				}
			}
		});
		animator.start();
	}

	private void sendMessage() {
		Editable etEditable = inputField.getText();
		// Nothing is sent when both the text and the pending list are empty.
		if ((etEditable.length() == 0) && items.isEmpty()) {
			return;
		}
		CharSequence et = etEditable.toString();
		//Handle mentions.
		PingSpan[] spans = etEditable.getSpans(0, etEditable.length(), PingSpan.class);
		// Spans are rewritten left to right, so offset holds how much earlier replacements have
		// lengthened the string.
		Arrays.sort(spans, (a, b) -> etEditable.getSpanStart(a) - etEditable.getSpanStart(b));
		int offset = 0;
		for (PingSpan span : spans) {
			int spanStart = etEditable.getSpanStart(span);
			int spanEnd = etEditable.getSpanEnd(span);
			String spanClippedText = etEditable.subSequence(spanStart, spanEnd).toString();
			// Positive ids give id and negative ids give club with the sign dropped. For example,
			// "hi Bob!" with a span over Bob and id 5 becomes "hi [id5|Bob]!", and offset grows by
			// 9 - 3 = 6.
			String pingText = "[" + (span.userId > 0 ? "id" : "club") + Math.abs(span.userId)
					+ "|" + spanClippedText + "]";
			String tail = ((et.length() > spanEnd + offset) ? et.toString().substring(spanEnd + offset) : "");
			et = et.toString().substring(0, spanStart + offset)
					+ pingText
					+ tail;
			offset += pingText.length() - spanClippedText.length();
		}
		listener.onMessageReady(et.toString(), items);
		listener.onAfterSend();
		inputField.getText().clear();
		inputField.setInputType(inputField.getInputType());
		// The list handed to onMessageReady is this same object, so it is emptied here after the
		// listener returns.
		items.clear();
		Objects.requireNonNull(itemsView.getAdapter()).notifyDataSetChanged();
		updateItemsVisibility();
	}

	private boolean sendMode = false;

	public void setSendMode(boolean sendMode) {
		// Flips the switcher only on a real change, keeping the shown child in step with the flag.
		if (sendMode == this.sendMode) return;
		this.modeSwitcher.showNext();
		this.sendMode = sendMode;
	}

	private void updateSendToggle(boolean showSend) {
		if (!stickersEnabled) return;
		// Exits early if the mode is unchanged, because showNext only toggles and would otherwise
		// leave the switcher out of step.
		if (showSend == recordEnabled) return;
		sendSwitcher.showNext();
		// In mic mode only the mic takes clicks, and in send mode only the send button does.
		micButton.setClickable(showSend);
		sendButton.setClickable(!showSend);
		recordEnabled = showSend;
	}

	private void onSwitcherSendClick(View v) {
		sendMessage();
	}

	public void onStop() {
	}

	public void onSendPressed() {
		listener.onReplyCancelled();
	}

	public void hideEmojiPopup() {
		emojiPopup.dismiss();
	}

	public void setText(String text) {
		inputField.setText(text);
	}

	public List<Attachment> getItems() {
		return items;
	}

	public void setItems(List<Attachment> items) {
		// Replaces the list reference that the adapter and sendMessage read.
		this.items = items;
		updateItemsVisibility();
	}

	@Override
	public void onAttachmentAdded(Attachment attachment) {
		items.add(attachment);
		updateItemsVisibility();
		// The new item is always last, so only that position is announced.
		Objects.requireNonNull(itemsView.getAdapter()).notifyItemInserted(items.size() - 1);
		updateSuggestions();
	}

	public void clearItems() {
		items.clear();
		updateItemsVisibility();
		Objects.requireNonNull(itemsView.getAdapter()).notifyDataSetChanged();
		updateSuggestions();
	}

	private boolean itemsVisible = false;

	private void updateItemsVisibility() {
		boolean visible = !items.isEmpty();
		// Animates only when the strip switches between empty and non-empty.
		if (visible == itemsVisible) return;
		itemsVisible = visible;
		int height = rootView.getResources().getDimensionPixelSize(R.dimen.attach_items_height);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemsContainer.getLayoutParams();
		// When showing, the strip starts a full height below and slides up as the value goes from
		// 1 to 0. Hiding goes the other way and ends with GONE.
		if (visible) params.bottomMargin = -height;
		itemsContainer.setVisibility(View.VISIBLE);
		ValueAnimator animator = ValueAnimator.ofFloat(visible ? 1.0f : 0.0f, visible ? 0.0f : 1.0f).setDuration(150);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (!visible) {
					itemsContainer.setVisibility(View.GONE);
				}
			}
		});
		animator.addUpdateListener(anim -> {
			float value = (float) anim.getAnimatedValue();
			params.bottomMargin = (int) (-height * value);
			itemsContainer.requestLayout();
		});
		animator.start();
		// A change in attachments can also switch between send and record mode.
		updateSendToggle(inputField.getText().length() == 0 && items.isEmpty());
	}

	@Override
	public void saveAndPickSticker(Sticker sticker, StickerAdapter adapter) {
		listener.onStickerSent(sticker);
		// Drops any earlier copy of this sticker so it appears only once, at the front.
		for (Iterator<Sticker> iterator = AttachmentsLayouts.recentStickers.iterator(); iterator.hasNext(); ) {
			Sticker st = iterator.next();

			if (st.stickerId == sticker.stickerId) {

				iterator.remove();
			}
		}
		AttachmentsLayouts.recentStickers.add(0, sticker);

		// Trims to 32 entries by removing the 33rd, which holds as long as the list had at most 32
		// before this call.
		if (AttachmentsLayouts.recentStickers.size() > 32) {
			AttachmentsLayouts.recentStickers.remove(32);
		}
		AttachmentsLayouts.rebuildIndex();

		adapter.notifyDataSetChanged();
	}

	@Override
	public void sendSticker(Sticker sticker) {
		// Turns the sticker id into a position in the local packs: each pack holds 120 stickers.
		// For example, id -500245 gives index 245, which is pack 2, position 5.
		int index = -(sticker.stickerId - -500000);
		int packIndex = index / 120;
		int position = index % 120;

		LocalStickerPack stickerPack = null;
		List<LocalStickerPack> packs = LocalStickerPack.loadAll(SVApp.instance);
		for (LocalStickerPack thisPack : packs) {
			if (thisPack.index == packIndex) {
				stickerPack = thisPack;
				break;
			}
		}
		// An id pointing at a missing pack is logged and ignored.
		if (stickerPack == null) {
			Logger.log("writebar", "No pack found at index " + packIndex);
			return;
		}
		String uri = stickerPack.getStickerFile(position).getAbsolutePath();
		listener.onUriPicked(new GraffitiAttachment2(Uri.parse(uri)));
	}

	@Override
	public void onAttachmentRemoved(Attachment attachment) {
		// The position is taken before removal so the exact row can be announced. If the item is
		// absent, the whole list is refreshed.
		int pos = items.indexOf(attachment);
		items.remove(attachment);
		RecyclerView.Adapter adapter = Objects.requireNonNull(itemsView.getAdapter());
		if (pos != -1) {
			adapter.notifyItemRemoved(pos);
		} else {
			adapter.notifyDataSetChanged();
		}
		// Uploadable items own a temporary file, which is deleted once the item leaves the list.
		if (attachment instanceof UploadableAttachment) {
			((UploadableAttachment) attachment).deleteTempFile();
		}
		updateItemsVisibility();
		updateSuggestions();
	}

	private class ItemHolder extends RecyclerView.ViewHolder {
		private ImageView actionButton;
		private ImageView iconView;
		private TextView titleView;

		ItemHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_attach_item, parent, false));
			actionButton = itemView.findViewById(R.id.cancel_btn);
			iconView = itemView.findViewById(R.id.item_icon);
			titleView = itemView.findViewById(R.id.item_text);
			actionButton.setOnClickListener(this::onItemClick);
		}

		private void onItemClick(View v) {
			int pos = getAdapterPosition();
			// Skips clicks arriving while the row has no adapter position, for example during a
			// pending layout.
			if (pos == RecyclerView.NO_POSITION) return;
			onAttachmentRemoved(items.get(pos));
		}
	}

	/**
	 * Only onReplyCancelled, onStickerSent, onMessageReady and onKeyboardOffset must be
	 * implemented. The other callbacks default to doing nothing.
	 */
	public interface ChatInputListener {
		void onReplyCancelled();

		default void onAttachmentPicked(Message2.Keyboard.KeyboardButton payload) {
		}

		default void onRecordStart() {
		}

		default void onAfterSend() {
		}

		void onStickerSent(Sticker sticker);

		default void onUriPicked(GraffitiAttachment2 uri) {
		}

		void onMessageReady(String str, List<Attachment> items);

		void onKeyboardOffset(int offset);

		default void onRecordStop() {
		}
	}
}
