/*
 * Drives a chat input bar built around an existing view tree: a text field with an emoji and
 * sticker popup, a send button that swaps with a hold-to-record voice button, an animated strip of
 * pending attachments and an optional bot keyboard. Text edits, attachment changes and recording
 * results all feed the shared attaches list, which the preview adapter, the text watcher and
 * doSend read directly. doSend turns mention spans into inline markup and hands text plus
 * attachments to the WritebarListener, then resets the bar. setRecordingView has to be called
 * before the record button is pressed, because the touch handler dereferences recordingView.
 */
package ru.quavorio.sovalite.writebar;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevan.tsg.g2.TelegramStickersPack;
import com.galvevan.tsg.g2.TelegramStickersService;
import com.vanniktech.emoji.EmojiMultiAutoCompleteTextView;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.Utils;
import com.vanniktech.emoji.stickers.OnStickerClickListener;
import com.vanniktech.emoji.stickers.StickersAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.attachments.StickerAttachment;
import ru.quavorio.sovalite.attachments.pending.PendingAttachment;
import ru.quavorio.sovalite.attachments.pending.PendingAudioMessageAttachment;
import ru.quavorio.sovalite.attachments.pending.PendingGraffitiAttachment;
import ru.quavorio.sovalite.audio.VoiceRecorder;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.fragments.menu.AttachmentsBottomFragment;
import ru.quavorio.sovalite.im.api.Message;
import ru.quavorio.sovalite.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.span.PingSpan;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.ChatUtils;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.view.RecordingView;

public class WritebarWrapper implements OnStickerClickListener, AttachmentCallback {
    private View root;
    private ImageView sendBtn;
    /**
     * Recording callbacks arrive off the UI thread, so their view work is posted through this
     * handler.
     */
    Handler uiHandler = ViewUtils.uiHandler;

    // Writebar attaches
    private boolean voiceAllowed;
    /**
     * Shared live list: the preview adapter binds from this field on every bind, so replacing the
     * list (as setAttaches and the direct-send voice path do) changes what is shown on the next
     * refresh.
     */
    List<Attachment> attaches = new ArrayList<>();
    private RecyclerView curAttachesRecycler;
    private RelativeLayout curAttachesContainer;
    /**
     * Last animated state of the attachment strip; checkCurrentAttaches compares against it so the
     * slide animation only runs on an actual empty/non-empty transition.
     */
    private boolean attachesVisible = false;
    private static final int ANIMATION_DURATION = 150;

    // Writebar bot buttons
    private ImageView botBtn;
    /**
     * Tracks the bot button's settled state; it is only written when the show or hide animation
     * ends.
     */
    private boolean botKeyboardBtnVisible;
    private Message.BotKeyboard botKeyboard;
    private boolean isBotKeyboardVisible;
    private RecyclerView botKeyboardRecycler;
    private BotButtonsAdapter botAdapter;

    private ViewSwitcher editSwitcher;

    // Writebar voice message
    private VoiceRecorder recorder = new VoiceRecorder();
    private ImageView voiceBtn;
    private ViewSwitcher voiceSwither;
    private boolean voiceVisible = false;
    /**
     * Set from outside while a recording is being cancelled; the touch handler then swallows every
     * event until the finger lifts, resets this flag and releases the recording view.
     */
    public boolean cancelVoice = false;
    RecordingView recordingView;

    private boolean editing = false;

    private EmojiMultiAutoCompleteTextView edit;
    private EmojiPopup popup;

    WritebarListener listener;

    @SuppressLint("ClickableViewAccessibility")
    public WritebarWrapper(View root, FragmentManager fManager, WritebarListener listener, boolean voiceAllowed) {
        // The preference can veto voice messages even when the caller allows them; setVoiceVisible
        // checks this field, not the parameter.
        this.voiceAllowed = !Prefs.isWritebarVoiceDisabled() && voiceAllowed;
        this.listener = listener;
        this.root = root;

        curAttachesRecycler = root.findViewById(R.id.wb_cur_attaches);
        curAttachesContainer = root.findViewById(R.id.wb_cur_attaches_container);

        FastScrollLinearLayoutManager attachesManager = new FastScrollLinearLayoutManager(root.getContext());
        attachesManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        curAttachesRecycler.setLayoutManager(attachesManager);
        curAttachesRecycler.setAdapter(new RecyclerView.Adapter<AttachPreviewHolder>() {
            @NonNull
            @Override
            public AttachPreviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new AttachPreviewHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull AttachPreviewHolder holder, int position) {
                // Reads the field at bind time rather than a captured list, so the adapter follows
                // later reassignments of attaches.
                Attachment attach = attaches.get(position);
                holder.attachIcon.setImageResource(attach.getPanelIcon());
                holder.title.setText(attach.getPanelTitle());
            }

            @Override
            public int getItemCount() {
                return attaches.size();
            }
        });
        FastScrollLinearLayoutManager voiceManager = new FastScrollLinearLayoutManager(root.getContext());
        voiceManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        edit = root.findViewById(R.id.input);
        popup = EmojiPopup.Builder.fromRootView(root).setStickerClickListener(this).build(edit);
        // Compares the visible window frame with the screen height to size the popup. Example:
        // screen 1920, visible bottom 2000 gives heightDiff -80, so the popup is told to fix its
        // position and gets a navigation height of 82.
        Rect rect = Utils.windowVisibleDisplayFrame((Activity) root.getContext());
        int screenHeight = Utils.screenHeight((Activity) root.getContext());
        int heightDiff = screenHeight - rect.bottom;
        popup.setShouldFix(heightDiff < 0);
        popup.setNavHeight(-heightDiff + 2);

        View emojiBtn = root.findViewById(R.id.iv_emoji);
        emojiBtn.setOnClickListener(v1 -> {
            // Re-registers this wrapper each time, so sticker clicks from the popup always come
            // back to onClick and onClickTelegram here.
            popup.setOnStickerClickListener(this);
            popup.toggle();
        });

        emojiBtn.setOnLongClickListener(v1 -> {
            // Long press appends the shrug face, with a separating space when text already exists,
            // and then moves the cursor to the end.
            edit.setText(!edit.getText().toString().isEmpty() ? edit.getText().toString() + " ¯\\_(ツ)_/¯ " : "¯\\_(ツ)_/¯ ");
            edit.setSelection(edit.getText().length());
            return true;
        });

        sendBtn = root.findViewById(R.id.iv_send);
        sendBtn.setOnClickListener(v1 -> doSend());

        // Bot keyboard initialization
        botBtn = root.findViewById(R.id.iv_bots_keyboard);
        botBtn.setOnClickListener(v -> toggleBotKeyboard());
        botKeyboardRecycler = root.findViewById(R.id.bot_keyboard);
        botKeyboardRecycler.setLayoutManager(new LinearLayoutManager(this.root.getContext()));
        botAdapter = new BotButtonsAdapter(this);
        botKeyboardRecycler.setAdapter(botAdapter);

        // Voice message initialization
        voiceBtn = root.findViewById(R.id.iv_record);
        voiceBtn.setOnTouchListener((v, event) -> {
            Logger.d("sova-wb", "Touch event: " + event.toString());
            // Masks off the pointer index bits so multi-touch variants compare equal to plain
            // ACTION_UP, ACTION_DOWN and so on.
            int act = event.getAction() & MotionEvent.ACTION_MASK;
            // Checks run in a fixed order: pending cancel first, then an active recording, then
            // whether the voice button is showing at all. Reordering them would let a cancelled or
            // running recording start a second one.
            if (cancelVoice) {
                if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                    Logger.d("sova", "Got cancel!");
                    cancelVoice = false;
                    // Copies of each event are handed over because the system recycles the
                    // original after dispatch.
                    recordingView.consumeTouchEvent(MotionEvent.obtain(event));
                    recordingView.release();
                }
                return true;
            }
            if (recorder.isRecording()) {
                return recordingView.consumeTouchEvent(MotionEvent.obtain(event));
            }
            if (!voiceVisible) {
                // Returning false while the send button is showing lets the touch fall through to
                // normal click handling.
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(root.getContext(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) root.getContext(), new String[] {Manifest.permission.RECORD_AUDIO}, 0);
                    // The triggering touch is consumed; the user must press again once permission
                    // is granted.
                    return true;
                }
            }

            // Only ACTION_DOWN starts a recording; the final return true keeps later MOVE and UP
            // events of the same gesture coming to this listener, and the recorder branch above
            // forwards them.
            if (act == MotionEvent.ACTION_DOWN) {
                recorder.start();
                recordingView.start();
                recordingView.setAlpha(0f);
                recordingView.setVisibility(View.VISIBLE);
                recordingView.animate().alpha(1f)
                        .setDuration(root.getResources().getInteger(R.integer.voice_record_animation_duration))
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                recordingView.setVisibility(View.VISIBLE);
                                recordingView.setAlpha(1);
                            }
                        })
                        .start();
                // Completion callback: fades the recording view out on the UI thread, then decides
                // whether to discard, queue or send the clip.
                recordingView.setVoiceRecorder(recorder, (vorbis, pcm, voiceWaveform, cancelled, time, ignoreTouch) -> uiHandler.post(() -> recordingView.animate().alpha(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (!ignoreTouch) {
                                    recordingView.release();
                                }
                                recordingView.setVisibility(View.GONE);
                                recordingView.setAlpha(1);

                                // Whole seconds, truncated. Any value under 1000 from stop divides
                                // to 0 and the clip is dropped without a message.
                                int duration = (int) (recordingView.stop(time) / 1000);
                                if (duration == 0) {
                                    return;
                                }

                                if (!cancelled) {
                                    StringBuilder waveBuilder = new StringBuilder();
                                    for (byte c : voiceWaveform)
                                        waveBuilder.append(c).append(", ");
                                    if (pcm != null) pcm.delete();
                                    uiHandler.post(() -> {
                                        PendingAudioMessageAttachment voiceAttachment = new PendingAudioMessageAttachment(vorbis.getAbsolutePath(), voiceWaveform, duration, true, false);
                                        // With the prepare preference on, the clip goes to the
                                        // preview strip for review; otherwise the attachment list
                                        // is replaced by just this clip and sent at once, so
                                        // existing attachments are not sent with it.
                                        if (Prefs.isVoicePrepareEnabled())
                                            addAttachment(voiceAttachment);
                                        else {
                                            attaches = new ArrayList<>(Collections.singletonList(voiceAttachment));
                                            doSend();
                                        }
                                    });
                                }
                            }
                        })
                        .setDuration(root.getResources().getInteger(R.integer.voice_record_animation_duration))
                        .start()));
                // Hands the DOWN event to the recording view so it sees the gesture from its
                // start.
                recordingView.consumeTouchEvent(MotionEvent.obtain(event));
            }
            return true;
        });

        root.findViewById(R.id.iv_attach).setOnClickListener(v -> new AttachmentsBottomFragment().setAttachCallback(WritebarWrapper.this).show(fManager));

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // The voice button and the bot keyboard button are both shown only while there is
                // no text and no attachment.
                setVoiceVisible(editable.length() == 0 && attaches.isEmpty());
                updateBKButton(edit.getText().length() == 0 && attaches.isEmpty());
            }
        });

        curAttachesContainer.setVisibility(View.GONE);
        // Reports how far the bar's top edge moved, positive when it grew upward. Example: top
        // going from 1500 to 1400 reports 100.
        this.root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (top != oldTop)
                listener.onWritebarHeightChanged(oldTop - top);
        });

        voiceSwither = root.findViewById(R.id.wb_voice_switcher);
        editSwitcher = root.findViewById(R.id.wb_edit_switcher);
        // Must run after the switchers and buttons are looked up, since setVoiceVisible calls
        // showNext and changes clickability on them.
        setVoiceVisible(voiceAllowed);

        this.root.findViewById(R.id.wb_fab_done).setOnClickListener(v -> doSend());

        updateBKButton(true);
    }

    public void setBotKeyboard(Message.BotKeyboard botKeyboard) {
        this.botKeyboard = botKeyboard;
        // Recomputes button visibility because a null keyboard forces the bot button hidden
        // whatever the input state.
        updateBKButton(edit.getText().length() == 0 && attaches.isEmpty());
        botAdapter.setKeyboard(botKeyboard);
    }

    public Message.BotKeyboard getBotKeyboard() {
        return botKeyboard;
    }

    private void updateBKButton(boolean show) {
        // The button never shows without a keyboard. Repeated calls with the same target are
        // ignored, so each flip of the input state produces one animation.
        boolean finalShow = show && botKeyboard != null;
        if (botKeyboardBtnVisible == finalShow) return;
        if (finalShow) {
            // Made visible before growing so the scale-up is drawn; on hide it stays visible until
            // the shrink finishes and only then becomes GONE.
            botBtn.setVisibility(View.VISIBLE);
        }
        // Animates 0 to 1 when showing and 1 to 0 when hiding, driving alpha and both scales
        // together.
        ValueAnimator animator = ValueAnimator.ofFloat(finalShow ? 0 : 1, finalShow ? 1 : 0).setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(valueAnimator -> {
            float val = (float) valueAnimator.getAnimatedValue();
            botBtn.setAlpha(val);
            botBtn.setScaleX(val);
            botBtn.setScaleY(val);
        });
        animator.addListener(new AnimatorListenerAdapter() {
                                 @Override
                                 public void onAnimationEnd(Animator animation) {
                                     if (!finalShow) {
                                         botBtn.setVisibility(View.GONE);
                                     }
                                     botKeyboardBtnVisible = finalShow;
                                 }
                             });
        animator.start();
    }

    /**
     * Wires recorder, view and wrapper to each other; the view gets this wrapper so it can call
     * back, for example onVoiceRecording.
     */
    public void setRecordingView(RecordingView recordingView) {
        this.recordingView = recordingView;
        recorder.setRecordingView(recordingView);
        recordingView.attachWritebarWrapper(this);
    }

    public void setBottomPadding(int padding) {
        root.setPaddingRelative(root.getPaddingStart(), root.getPaddingTop(), root.getPaddingEnd(), padding);
        // recordingView is null until setRecordingView is called, so only the root gets padding
        // before that.
        if (recordingView != null)
            recordingView.setPaddingRelative(root.getPaddingStart(), root.getPaddingTop(), root.getPaddingEnd(), padding);
    }

    public EditText getEditText() {
        return edit;
    }

    public void setVisibility(int visibility) {
        root.setVisibility(visibility);
    }

    public int getHeight() {
        return root.getMeasuredHeight();
    }

    private void toggleBotKeyboard() {
        isBotKeyboardVisible = !isBotKeyboardVisible;
        // Height is one button row per keyboard row plus 16dp. Example: 3 rows at 48px with dp(16)
        // = 32 gives 176. The button calling this is only visible while botKeyboard is non-null.
        int height = botKeyboard.buttons.length * root.getResources().getDimensionPixelSize(R.dimen.bot_button_height) + SVApp.dp(16);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) botKeyboardRecycler.getLayoutParams();
        // Starts fully below the bar, then animates the margin from -height to 0 on show (value 1
        // to 0) and from 0 back to -height on hide.
        params.bottomMargin = -height;
        if (isBotKeyboardVisible) {
            botKeyboardRecycler.setVisibility(View.VISIBLE);
        }
        ValueAnimator animator = ValueAnimator.ofFloat(isBotKeyboardVisible ? 1 : 0, isBotKeyboardVisible ? 0 : 1).setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(valueAnimator -> {
            params.bottomMargin = (int) (-height * (float) valueAnimator.getAnimatedValue());
            botKeyboardRecycler.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isBotKeyboardVisible) {
                    // Checks the flag at the end, so a toggle pressed mid-animation decides
                    // whether the view ends up GONE.
                    botKeyboardRecycler.setVisibility(View.GONE);
                }
            }
        });
        animator.start();
    }

    final void doSend() {
        Editable text = edit.getText();
        // Nothing is sent when there is neither text nor an attachment.
        if (text.length() == 0 && attaches.isEmpty()) return;
        String out = text.toString();
        int corrLength = 0;
        PingSpan[] spans = text.getSpans(0, text.length(), PingSpan.class);
        // Spans are processed in text order because corrLength only accounts for replacements made
        // earlier in the string.
        Arrays.sort(spans, (s1, s2) -> Integer.compare(text.getSpanStart(s1), text.getSpanStart(s2)));
        for (PingSpan span : spans) {
            int pos1 = text.getSpanStart(span);
            int pos2 = text.getSpanEnd(span);
            String subText = text.subSequence(pos1, pos2).toString();
            // Positive ids become user mentions and negative ids community mentions. Example: "hi
            // Bob!" with a span on Bob and pingId 42 yields "hi [id42|Bob]!", corrLength grows by
            // 7, and later spans are shifted by 7 in out.
            String replacement = "[" + (span.pingId > 0 ? "id" : "club") + Math.abs(span.pingId) + "|" + subText + "]";
            out = out.substring(0, pos1 + corrLength) + replacement + (out.length() > pos2 + corrLength ? out.substring(pos2 + corrLength) : "");
            corrLength += replacement.length() - subText.length();
        }
        // send receives the live attaches list, which is cleared right after it returns, so a
        // listener that keeps it must copy it.
        listener.send(out, attaches);
        listener.onReplyClearButtonClicked();
        edit.getText().clear();
        attaches.clear();
        Objects.requireNonNull(curAttachesRecycler.getAdapter()).notifyDataSetChanged();
        // Collapses the strip and restores the voice button now that the list is empty.
        checkCurrentAttaches();
    }

    public void setEditing(boolean editing) {
        if (editing == this.editing) return;
        // The switcher is flipped only on a real change, so its shown child stays in step with the
        // editing flag.
        editSwitcher.showNext();
        this.editing = editing;
    }

    private void setVoiceVisible(boolean visible) {
        if (!voiceAllowed) {
            return;
        }
        if (visible == voiceVisible) return;
        // Swaps between the two children and moves clickability with them, so only the visible
        // button reacts to taps.
        voiceSwither.showNext();
        voiceBtn.setClickable(visible);
        sendBtn.setClickable(!visible);
        voiceVisible = visible;
    }

    public void onVoiceRecording() {
        listener.onVoiceRecording();
    }

    public void dismissEmojis() {
        popup.dismiss();
    }

    public void setText(String s) {
        edit.setText(s);
    }

    public List<Attachment> getAttaches() {
        return attaches;
    }

    public void setAttaches(List<Attachment> attaches) {
        // Keeps the caller's list instance; later add and remove calls mutate it.
        this.attaches = attaches;
        checkCurrentAttaches();
    }

    @Override
    public void addAttachment(Attachment a) {
        attaches.add(a);
        checkCurrentAttaches();
        // checkCurrentAttaches runs first so the strip starts opening when the first item is
        // inserted.
        Objects.requireNonNull(curAttachesRecycler.getAdapter()).notifyItemInserted(attaches.size() - 1);
    }

    @Override
    public void clearAttaches() {
        attaches.clear();
        checkCurrentAttaches();
        Objects.requireNonNull(curAttachesRecycler.getAdapter()).notifyDataSetChanged();
    }

    private void checkCurrentAttaches() {
        // The strip is shown whenever the list is non-empty; the margin slides from -height to 0
        // on show and from 0 to -height on hide.
        boolean visible = !attaches.isEmpty();
        if (visible == attachesVisible) return;
        attachesVisible = visible;
        int height = root.getResources().getDimensionPixelSize(R.dimen.current_attaches_height);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) curAttachesContainer.getLayoutParams();
        if (visible) {
            params.bottomMargin = -height;
        }
        // Set visible in both directions so the collapse animation is drawn; GONE is applied only
        // once hiding finishes.
        curAttachesContainer.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofFloat(visible ? 1 : 0, visible ? 0 : 1).setDuration(ANIMATION_DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
                                 @Override
                                 public void onAnimationEnd(Animator animation) {
                                     if (!visible) {
                                         curAttachesContainer.setVisibility(View.GONE);
                                     }
                                 }
                             }
        );
        animator.addUpdateListener(valueAnimator -> {
            params.bottomMargin = (int) (-height * (float) valueAnimator.getAnimatedValue());
            curAttachesContainer.requestLayout();
        });
        animator.start();
        // Attachment changes affect whether the voice button may show, so that is re-evaluated
        // here too.
        setVoiceVisible(edit.getText().length() == 0 && attaches.isEmpty());
    }

    @Override
    public void onClick(StickerAttachment stickerAttachment, StickersAdapter adapter) {
        listener.sendSticker(stickerAttachment);
        // Moves the sticker to the front of the recents: any entry with the same id is removed
        // first, so recents hold no duplicates.
        Iterator<StickerAttachment> iterator = ChatUtils.recentStickers.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().stickerId == stickerAttachment.stickerId)
                iterator.remove();
        }

        ChatUtils.recentStickers.add(0, stickerAttachment);
        // At most one entry is added per call, so dropping index 32 keeps the list at 32 items.
        if (ChatUtils.recentStickers.size() > 32)
            ChatUtils.recentStickers.remove(32);
        ChatUtils.computeStickersPositions();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClickTelegram(StickerAttachment stickerAttachment) {
        // Telegram stickers carry negative fake ids: 120 stickers per pack, offset by 500000
        int stickerId = -(stickerAttachment.stickerId + 500000);
        // Example: a sticker id of -500245 gives 245, which maps to pack index 2 and position 5
        // within that pack.
        int packIndex = stickerId / 120;

        int index = stickerId % 120;
        TelegramStickersPack pack = null;

        for (TelegramStickersPack p : TelegramStickersService.getInstance(SVApp.instance).getActivePacksListReference()) {
            if (p.index == packIndex) {
                pack = p;
                break;
            }
        }

        // A pack that is not among the active packs is logged and nothing is sent.
        if (pack == null) {
            Logger.d("writebar", "No pack found at index " + packIndex);
            return;
        }

        String graffitiSticker = pack.getStickerFile(index).getAbsolutePath();
        listener.sendGraffitiSticker(new PendingGraffitiAttachment(Uri.parse(graffitiSticker)));
    }

    @Override
    public void removeAttachment(Attachment a) {
        // The position is taken before removal so the adapter can animate that slot; an attachment
        // not in the list gets a full refresh instead.
        int pos = attaches.indexOf(a);
        attaches.remove(a);
        RecyclerView.Adapter adapter = Objects.requireNonNull(curAttachesRecycler.getAdapter());
        if (pos != -1) {
            adapter.notifyItemRemoved(pos);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Pending attachments get a chance to react to their removal, for example to release work
        // they started.
        if (a instanceof PendingAttachment)
            ((PendingAttachment) a).onAttachmentRemoved();
        checkCurrentAttaches();
    }

    public void onDestroy() {
    }

    /**
     * Only send, sendSticker, onWritebarHeightChanged and onVoiceRecording are required; graffiti
     * stickers, reply clearing and bot button clicks default to doing nothing.
     */
    public interface WritebarListener {
        void send(String text, List<Attachment> attaches);
        void sendSticker(StickerAttachment stickerAttachment);
        void onWritebarHeightChanged(int diff);

        void onVoiceRecording();

        default void sendGraffitiSticker(PendingGraffitiAttachment attach) {
        }

        default void onReplyClearButtonClicked() {
        }

        default void onBotButtonClicked(Message.BotKeyboard.BotButton button) {
        }
    }

    private class AttachPreviewHolder extends RecyclerView.ViewHolder {
        private ImageView closeBtn;
        private ImageView attachIcon;
        private TextView title;

        AttachPreviewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.attach_preview_item, parent, false));
            closeBtn = itemView.findViewById(R.id.iv_attach_item_close);
            attachIcon = itemView.findViewById(R.id.iv_attach_item_icon);
            title = itemView.findViewById(R.id.tv_attach_item);
            closeBtn.setOnClickListener(b -> {
                // The position can be NO_POSITION while the list is being re-laid out, in which
                // case the tap is ignored rather than removing the wrong item.
                int p = getAdapterPosition();
                if (p != RecyclerView.NO_POSITION) removeAttachment(attaches.get(p));
            });
        }
    }
}
