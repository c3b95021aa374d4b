/*
 * Bottom sheet, laid over an activity's decor view, for choosing conversations to forward to. The
 * activity's forwardManager is loaded through setForwardMessages or setForwardPeers, which open it
 * half expanded; its four-column grid shows ImCache.conversations, or server search results once a
 * query is answered. Tapping a card toggles the peer's selection, and Send issues one
 * SendMessageRequest per selected peer. BottomSheetBehavior's slide offset drives the backdrop,
 * fades, spacer and corner radius, and the grid adapter and blur are attached only while the sheet
 * is off-screen-hidden no longer. Hiding resets selection, lists and inputs, and EventDispatcher
 * events refresh the grid until unregisterFromEvents is called.
 */
package ru.quavorio.sovalite.forward;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.view.AvatarImageView;

import unnamed.Attachment;
import unnamed.Conversation;
import unnamed.ConversationSearchRequest;
import com.facebook.device.yearclass.YearClass;
import unnamed.DrawableUtils;
import unnamed.EventDispatcher;
import unnamed.ForwardedMessageEvent;
import unnamed.GetConversations;
import unnamed.ImCache;
import unnamed.MethodAnnotation;
import unnamed.SendMessageRequest;
import unnamed.UiHelper;

public class ForwardSheet implements TextWatcher {
    /**
     * Shared generator for the random int passed with each send request.
     */
    private static Random random = new Random();

    public static void setForwardMessages(MainActivity2 activity, ArrayList<Attachment> forwardMessages) {
        // The two setters each clear the other list, so a send carries only attachments or only
        // peer ids.
        activity.forwardManager.forwardMessages = forwardMessages;
        activity.forwardManager.peerIds = null;
        activity.forwardManager.showSheet();
    }

    public static void setForwardPeers(MainActivity2 activity, ArrayList<Integer> peerIds) {
        activity.forwardManager.peerIds = peerIds;
        activity.forwardManager.forwardMessages = null;
        activity.forwardManager.showSheet();
    }

    public void showSheet() {
        // Makes the HALF_EXPANDED callback reload the grid once, so it shows the cache as it is
        // when the sheet opens.
        needsRefresh = true;
        sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
    }

    private View backdrop;
    private EditText messageInput;
    private EditText searchInput;
    private Space spacer;
    private ViewGroup contentContainer;
    private ViewGroup selectedBar;
    /**
     * Height the spacer grows to at full expansion; onSlide scales it by the positive part of the
     * slide offset.
     */
    public int sheetHeight;
    private BottomSheetBehavior sheetBehavior;
    private ArrayList<Attachment> forwardMessages;
    private ArrayList<Integer> peerIds;
    /**
     * The adapter picks searchResults or ImCache.conversations when it binds, so any switch
     * between them needs notifyDataSetChanged.
     */
    private RecyclerView.Adapter adapter;
    private List<Conversation> searchResults = new ArrayList<>();
    /**
     * True only after search results arrive while the sheet is expanded; an empty query or hiding
     * clears it.
     */
    private boolean searchMode;
    /**
     * Start time of the newest pending search, or 0 when none is pending; responses compare
     * against it to discard stale results.
     */
    private long searchRequestTime;
    private boolean needsRefresh;
    /**
     * Selected peer ids in tap order; Send walks them in that order.
     */
    private List<Integer> selectedPeerIds = new ArrayList<>();

    public ForwardSheet(Context context) {
        final ViewGroup decor = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        // Inflated with the decor view as parent for layout params but not attached; it is added
        // to the decor at the end of the constructor.
        final CoordinatorLayout root = (CoordinatorLayout) LayoutInflater.from(context).inflate(R.layout.forward_window, decor, false);
        ForwardBlurView blurView = root.findViewById(R.id.forward_blurview);
        // The blur draws from the activity's view with id coordinator, i.e. the content behind the
        // sheet.
        blurView.setupWith(decor.findViewById(R.id.coordinator))
                .setBlurAlgorithm(new RenderScriptBlur(context))
                .setBlurRadius(getBlurRadius());

        root.findViewById(R.id.clear_button).setOnClickListener(this::onClearClicked);
        RecyclerView contactView = root.findViewById(R.id.contacts);
        // Four columns; bindContact sets each card's width to a quarter of the root, e.g. 1080 px
        // wide gives 270 px cards.
        contactView.setLayoutManager(new GridLayoutManager(context, 4));
        adapter = new RecyclerView.Adapter() {
            {
                // Stable ids are the peer ids returned by getItemId.
                setHasStableIds(true);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindContact((ContactViewHolder) holder, position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createContactHolder(parent, viewType);
            }

            public ContactViewHolder createContactHolder(ViewGroup parent, int viewType) {
                return new ContactViewHolder(parent);
            }

            public void bindContact(ContactViewHolder holder, int position) {
                Conversation contact = (searchMode ? searchResults : ImCache.conversations).get(position);
                holder.itemView.getLayoutParams().width = root.getWidth() / 4;
                holder.nameView.setText(contact.title);
                holder.avatarView.setCurrentAvatar(contact);
                holder.avatarView.setImageURI(contact.photo200);
                holder.checkView.setVisibility(selectedPeerIds.contains(contact.peerId) ? View.VISIBLE : View.GONE);
                holder.itemView.setOnClickListener(view -> onItemClick(contact, holder, view));
            }

            private void onItemClick(Conversation contact, ContactViewHolder holder, View view) {
                // Channel cards cannot be selected; taps on them are ignored.
                if (contact.isChannel) return;
                // Records whether the selection was empty before this tap, so the sheet expands
                // only on the first pick: 0→1 selected expands, 1→2 does not.
                boolean shouldAnimate = selectedPeerIds.isEmpty();
                if (selectedPeerIds.contains(contact.peerId))
                    selectedPeerIds.remove((Integer) contact.peerId);
                else
                    selectedPeerIds.add(contact.peerId);
                if (shouldAnimate && !selectedPeerIds.isEmpty())
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                holder.checkView.setVisibility(selectedPeerIds.contains(contact.peerId) ? View.VISIBLE : View.GONE);
                // Fades the selected bar from its current alpha to 1 or 0 in 150 ms; it is made
                // visible before a fade-in and hidden only in onAnimationEnd, so a fade-out can be
                // seen.
                ValueAnimator ani = ValueAnimator.ofFloat(selectedBar.getAlpha(), selectedPeerIds.isEmpty() ? 0 : 1).setDuration(150);
                if (!selectedPeerIds.isEmpty())
                    selectedBar.setVisibility(View.VISIBLE);
                ani.addUpdateListener(animator1 -> onAnimationUpdate(animator1));
                ani.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        selectedBar.setVisibility(selectedPeerIds.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                });
                ani.start();
            }

            private void onAnimationUpdate(ValueAnimator animator1) {
                selectedBar.setAlpha((Float) animator1.getAnimatedValue());
            }

            @Override
            public int getItemCount() {
                return (searchMode ? searchResults : ImCache.conversations).size();
            }

            @Override
            public long getItemId(int position) {
                List<Conversation> conversations = searchMode ? searchResults : ImCache.conversations;
                // A position past the end of the list gets -1 instead of throwing.
                return conversations.size() > position ? conversations.get(position).peerId : -1;
            }
        };
        // The sheet starts hidden, so the grid starts frozen without an adapter and blur is off;
        // onSlide turns them on once the sheet moves.
        contactView.setLayoutFrozen(true);
        blurView.setBlurEnabled(false);
        blurView.setBlurAutoUpdate(false);
        spacer = root.findViewById(R.id.spacer);
        backdrop = root.findViewById(R.id.backdrop);
        contentContainer = root.findViewById(R.id.content_container);
        searchInput = root.findViewById(R.id.search_window_input);
        searchInput.addTextChangedListener(this);
        selectedBar = root.findViewById(R.id.selected_bar);

        // Corner radius factor, driven by the sheet's slide offset
        AtomicReference<Float> radiusRef = new AtomicReference<>((float) 0);
        blurView.setClipToOutline(true);
        blurView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Radius = margin × factor; e.g. a 24 px margin at slide offset 0.5 gives factor
                // 0.5 and a 12 px radius, and full expansion gives square corners.
                outline.setRoundRect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight(), SVApp.instance.getResources().getDimensionPixelSize(R.dimen.forward_blurview_margin) * radiusRef.get());
            }
        });

        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        ImageView expandBtn = root.findViewById(R.id.expand_button);
        sheetBehavior = BottomSheetBehavior.from(blurView);
        sheetBehavior.setHideable(true);
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Hiding resets all sheet state; clearing the search text also runs
                    // afterTextChanged, which leaves search mode.
                    forwardMessages = null;
                    peerIds = null;
                    selectedPeerIds.clear();
                    searchMode = false;
                    searchRequestTime = 0;
                    messageInput.setText("");
                    searchInput.setText("");
                } else if (newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    // Reloads only on the first half-expansion after showSheet.
                    if (needsRefresh) {
                        needsRefresh = false;
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    // Full expansion focuses the search field and asks for the keyboard.
                    searchInput.requestFocus();
                    inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // Backdrop alpha is 1 + offset: hidden (-1) gives 0, offset 0 gives 1, and
                // positive offsets go above 1.
                backdrop.setAlpha(1 - -(slideOffset));
                // At -1 the grid loses its adapter and freezes and blur stops; any other offset
                // restores them. The visibility checks let each switch run once per transition.
                if (slideOffset == -1 && backdrop.getVisibility() != View.GONE) {
                    backdrop.setVisibility(View.GONE);
                    if (contactView.getAdapter() != null) {
                        contactView.setAdapter(null);
                        contactView.setLayoutFrozen(true);
                        blurView.setBlurEnabled(false);
                        blurView.setBlurAutoUpdate(false);
                    }
                } else if (slideOffset != -1 && backdrop.getVisibility() != View.VISIBLE) {
                    backdrop.setVisibility(View.VISIBLE);
                    if (contactView.getAdapter() == null) {
                        contactView.setAdapter(adapter);
                        contactView.setLayoutFrozen(false);
                        blurView.setBlurEnabled(true);
                        blurView.setBlurAutoUpdate(true);
                    }
                }
                // n is the positive part of the offset, from 0 to 1 toward full expansion; the
                // spacer grows to sheetHeight × n while content and the expand button fade out and
                // the search field fades in.
                float n = Math.max(0, slideOffset);
                spacer.setMinimumHeight((int) (sheetHeight * n));
                radiusRef.set(1 - n);
                blurView.invalidateOutline();
                contentContainer.setAlpha(1 - n);
                searchInput.setAlpha(n);
                expandBtn.setAlpha(1 - n);
                // Leaving full expansion clears the search focus and hides the keyboard, undoing
                // the STATE_EXPANDED handler.
                if (slideOffset < 1 && searchInput.isFocused()) {
                    searchInput.clearFocus();
                    ((InputMethodManager) SVApp.instance.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
                // A visible selected bar follows 1 + offset, clamped at offset -1, so it fades as
                // the sheet hides and is set GONE once fully hidden.
                if (selectedBar.getVisibility() == View.VISIBLE) {
                    slideOffset = Math.max(-1, slideOffset);
                    selectedBar.setAlpha(1 + slideOffset);
                    if (slideOffset == -1)
                        selectedBar.setVisibility(View.GONE);
                }
            }
        });
        // Starts hidden until showSheet is called.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        backdrop.setOnClickListener(this::onCollapseClicked);
        expandBtn.setOnClickListener(this::onExpandClicked);
        messageInput = root.findViewById(R.id.forward_message_input);
        root.findViewById(R.id.send_button).setOnClickListener(v -> onSendClicked(context, v));
        // Registers onNewMessage; the owner must call unregisterFromEvents to stop it.
        EventDispatcher.register(this);
        decor.addView(root);
    }

    private void onClearClicked(View clearButton) {
        clearOrCollapse();
    }

    private void onCollapseClicked(View backdropView) {
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void onExpandClicked(View expandButton) {
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void onSendClicked(Context context, View v) {
        String message = messageInput.getEditableText().toString();
        for (int peerId : selectedPeerIds) {
            // Every selected peer gets the same text and lists and a fresh random int; exec() is
            // given no callback, so outcomes are not reported here.
            SendMessageRequest request = new SendMessageRequest(peerId, message, forwardMessages == null ? Collections.emptyList() : forwardMessages, peerIds == null ? Collections.emptyList() : peerIds, 0, random.nextInt(), 0);
            request.exec();
        }
        // The toast appears as soon as the requests are issued, without waiting for any response.
        Toast.makeText(context, R.string.message_sent, Toast.LENGTH_SHORT).show();
        // Hiding also clears the selection, lists and inputs through the state callback.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public BottomSheetBehavior getSheetBehavior() {
        return sheetBehavior;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty query returns the grid to cached conversations, and zeroing searchRequestTime
        // makes any pending response be ignored.
        if (s.length() == 0) {
            searchMode = false;
            searchRequestTime = 0;
            if (adapter != null) adapter.notifyDataSetChanged();
        } else {
            // Old results are cleared at once, so a grid already in search mode empties until the
            // new response arrives.
            searchResults.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
            // Each keystroke overwrites the start time, so only the latest query's response is
            // applied; typing "ab" sends "a" at t1 and "ab" at t2, and the "a" response sees t1 ≠
            // t2 and is dropped.
            long time = searchRequestTime = System.currentTimeMillis();
            ConversationSearchRequest request = new ConversationSearchRequest(s.toString(), 100, 0);
            request.exec(new ApiCallback() {
                @Override
                public void onSuccess(Object result) {
                    // The callback may run off the main thread, so the results are handled on the
                    // main thread.
                    UiHelper.postToMainThread(() -> handleResults((GetConversations.ConversationsResult) result));
                }

                public void handleResults(GetConversations.ConversationsResult result) {
                    // Ignore results of outdated searches
                    if (time != searchRequestTime) return;
                    searchRequestTime = 0;
                    // Results are used only while the sheet is fully expanded; otherwise they are
                    // dropped, though the pending time is already reset.
                    if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        searchResults = result.conversations;
                        searchMode = true;
                        // handleResults runs on the main thread, so the adapter is notified
                        // directly.
                        notifyAdapter();
                    }
                }

                private void notifyAdapter() {
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                    // The error toast is shown only while the sheet is expanded.
                    if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                        UiHelper.postToMainThread(() -> showSearchError());
                }

                private void showSearchError() {
                    Toast.makeText(SVApp.instance, R.string.error_search, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void clearOrCollapse() {
        // With an empty query, the clear button steps down: expanded goes to half expanded, and
        // any other state hides the sheet; otherwise it only clears the query.
        if (searchInput.getText().length() == 0) {
            if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
            } else {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        } else {
            searchInput.setText("");
        }
    }

    public void unregisterFromEvents() {
        EventDispatcher.unregister(this);
    }

    @MethodAnnotation
    public void onNewMessage(ForwardedMessageEvent event) {
        // Refreshes only while the sheet is not hidden, and the adapter update is posted to the
        // main thread.
        if (adapter != null && sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN)
            UiHelper.postToMainThread(() -> refreshAdapter());
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    public void setBottomInset(int bottomPadding) {
        // The bar's bottom padding is the inset plus 64 dp, e.g. a 48 px inset at density 2 gives
        // 48 + 128 = 176 px.
        selectedBar.setPadding(0, 0, 0, bottomPadding + SVApp.dpToPx(64));
    }

    // Newer devices get a smaller blur radius
    private static int getBlurRadius() {
        // E.g. year class 2016 gives radius 10, and 2018 gives 8.
        return 10 - (YearClass.get(SVApp.instance) - 2016);
    }

    private static class ContactViewHolder extends RecyclerView.ViewHolder {
        /**
         * These field initializers run after the super constructor, so itemView is already
         * inflated.
         */
        private TextView nameView = itemView.findViewById(R.id.contact_name);
        private AvatarImageView avatarView = itemView.findViewById(R.id.contact_image);
        private View checkView = itemView.findViewById(R.id.contact_check);

        private ContactViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.forward_contact_card, parent, false));
            // The check background is a circle drawable made from a fresh sz × sz bitmap and a
            // color from SVApp.resolveColor.
            int sz = itemView.getResources().getDimensionPixelSize(R.dimen.forward_check_size);
            ((ImageView) itemView.findViewById(R.id.check_background)).setImageDrawable(DrawableUtils.circleDrawable(
                    Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888),
                    SVApp.resolveColor(2130968749)));
        }
    }
}
