/*
 * Shows the comments of a post, a photo or a board topic, or one comment's reply thread, and lets
 * the user post, reply, like, copy and delete comments. loadData fetches pages of 50 through
 * GetComments and flattens each comment, its inline replies and an optional "more replies" row
 * into items, while the authors go into profiles. The adapter binds rows by looking up authors in
 * profiles. Input panel callbacks send text, attachments or stickers and append a locally built
 * Comment to items. The shared offset is moved by page loads, new posts and deletions. The reply
 * target kept in replyTo and replyToId drives the animated reply panel through updateReplyPanel.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.VerifiedBadges;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.view.AvatarImageView;
import ru.quavorio.sovalite.view.PassTextView;
import ru.quavorio.sovalite.view.span.ClickableMovementMethod;

/**
 * Acts as the click listener for the reply panel, as a back interceptor and as the listener that
 * receives messages, stickers and keyboard offsets from the input panel.
 */
public class CommentsFragment extends RecyclerListFragment implements View.OnClickListener, BackInterceptor, ChatInputPanel.ChatInputListener {
    /**
     * When true, showContent scrolls once to position 10 and then clears the flag, so the jump
     * happens only after the first load.
     */
    private boolean moreLoad;
    /**
     * Flattened rows shown by the adapter. Adapter positions index straight into this list, so
     * inserting or removing here must be followed by a notify.
     */
    private List<CommentItem> items = new ArrayList<>();
    /**
     * Authors gathered from responses and from the current account. hasProfile keeps a single
     * entry per id.
     */
    private List<UserProfile> profiles = new ArrayList<>();
    /**
     * Start of the next page. It grows by 50 per page, by 1 per posted comment and shrinks by 1
     * per removed row, so later pages stay aligned with the server list.
     */
    private int offset = 0;
    /**
     * Attached in onCreate and detached in onDestroy; it is handed to every attachments layout
     * that is filled.
     */
    private AttachmentHolder mediaHelper = new AttachmentHolder();
    /**
     * One spring system shared by all like animations; every CommentHolder creates its spring
     * here.
     */
    private SpringSystem animators = SpringSystem.create();
    /**
     * Cleared once a page returns fewer than 50 comments, which stops the scroll listener from
     * loading more.
     */
    private boolean hasMore = true;
    /**
     * A non-zero commentId means thread mode, replyToId is the target of the next post, and a
     * non-zero topicId means board-topic mode.
     */
    private int ownerId, postId, commentId, replyToId, topicId;
    /**
     * replyPanelShown is the state the panel last finished animating to; canAdmin comes from the
     * last response and allows deleting any comment.
     */
    private boolean isPhoto, replyPanelShown = false, canAdmin;
    private String accessKey;
    /**
     * Set from the response's canPost and applied to the input bar in showContent.
     */
    private boolean inputVisible = true;
    private RelativeLayout replyPanel;
    private TextView replyAuthor, replyText;
    /**
     * Comment being answered; null means the reply panel should be hidden.
     */
    private Comment replyTo;
    private ChatInputPanel inputBar;
    private View inputView;
    /**
     * Supplies the random value passed to each CreateComment.
     */
    private Random random = new Random();

    /**
     * Stops the input bar along with the view. The null check covers the case where onViewCreated
     * never ran.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (inputBar != null)
            inputBar.onStop();
    }

    /**
     * Sets the photo flag, so loading, posting and deleting carry the access key and likes use the
     * photo-comment type.
     */
    public static CommentsFragment newInstanceWithAccessKey(int ownerId, int postId, String accessKey) {
        CommentsFragment fragment = new CommentsFragment();
        Bundle args = new Bundle();
        args.putInt("owner_id", ownerId);
        args.putInt("post_id", postId);
        args.putString("access_key", accessKey);
        args.putBoolean("photo", true);
        fragment.setArguments(args);
        return fragment;
    }

    public static CommentsFragment newInstance(int ownerId, int postId) {
        CommentsFragment fragment = new CommentsFragment();
        Bundle args = new Bundle();
        args.putInt("owner_id", ownerId);
        args.putInt("post_id", postId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes the topic id both to the field and to the arguments; onCreate reads it back from the
     * arguments, so it survives recreation. postId stays 0 in this mode.
     */
    public static CommentsFragment newTopicInstance(int ownerId, int topicId) {
        CommentsFragment fragment = new CommentsFragment();
        fragment.topicId = topicId;
        Bundle args = new Bundle();
        args.putInt("topic", topicId);
        args.putInt("owner_id", ownerId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the thread of commentId. A non-null replyTo presets the reply target, and moreLoad
     * asks for the one-time scroll to position 10.
     */
    public static CommentsFragment newReplyInstance(int ownerId, int postId, int commentId, boolean moreLoad, Comment replyTo) {
        CommentsFragment fragment = new CommentsFragment();
        Bundle args = new Bundle();
        args.putInt("owner_id", ownerId);
        args.putInt("post_id", postId);
        args.putInt("comment_id", commentId);
        args.putBoolean("more_load", moreLoad);
        args.putParcelable("reply_to", replyTo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys read as 0, false or null, which selects the plain post mode with no thread,
        // topic or reply target.
        if (getArguments() != null) {
            ownerId = getArguments().getInt("owner_id");
            postId = getArguments().getInt("post_id");
            commentId = getArguments().getInt("comment_id");
            moreLoad = getArguments().getBoolean("more_load");
            isPhoto = getArguments().getBoolean("photo");
            accessKey = getArguments().getString("access_key");
            topicId = getArguments().getInt("topic");
            Comment replyTo = getArguments().getParcelable("reply_to");
            // Both fields are set so that showContent opens the panel and scrolls to the preset
            // target.
            if (replyTo != null) {
                replyToId = replyTo.id;
                this.replyTo = replyTo;
            }
        }
        mediaHelper.attach(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mediaHelper.detach(getActivity());
        // A copy is iterated so that destroying springs cannot disturb the loop.
        for (Spring animator : new ArrayList<>(animators.getAllSprings()))
            animator.destroy();
    }

    /**
     * Called only when the first page arrives, so older rows stay on screen until the new data is
     * there.
     */
    private void clearItems() {
        items.clear();
        profiles.clear();
    }

    /**
     * Topic mode wins over photo mode, and topic requests force postId to 0; for example topicId 7
     * with isPhoto true still builds a topic request. Page size is always 50.
     */
    private ApiRequest<GetComments.Result> buildRequest(int ownerId, int postId, int offset) {
        if (topicId != 0)
            return new GetComments(ownerId, 0, offset, 50).setTopicId(topicId);
        if (isPhoto)
            return new GetComments(ownerId, postId, offset, 50).setAccessKey(accessKey);
        return new GetComments(ownerId, postId, offset, 50);
    }

    @Override
    protected void loadData() {
        setLoading(true);
        // In thread mode the request is built from commentId alone and ignores the topic and photo
        // settings.
        ApiRequest<GetComments.Result> request = commentId == 0 ? buildRequest(ownerId, postId, offset) :
                new GetComments(ownerId, postId, commentId, offset, 50);
        request.exec(new ApiCallback<GetComments.Result>() {
            @Override
            public void onSuccess(GetComments.Result r) {
                // Offset 0 means a first load or a reload, so the old rows are dropped only now,
                // on success.
                if (offset == 0) {
                    clearItems();
                }
                inputVisible = r.canPost;
                // Duplicate authors across pages are skipped by id.
                for (UserProfile p : r.profiles) {
                    if (!hasProfile(p.id))
                        profiles.add(p);
                }
                for (int i = 0; i < r.comments.size(); i++) {
                    Comment comment = r.comments.get(i);
                    CommentItem item = new CommentItem(comment);
                    // In thread mode the first comment of each response stays at the left edge and
                    // the rest are indented.
                    if (commentId != 0 && i != 0)
                        item.indented = true;
                    items.add(item);
                    // Inline replies follow their parent; the two-argument constructor indents
                    // them and records the parent.
                    if (comment.thread != null) {
                        for (Comment reply : comment.thread.items)
                            items.add(new CommentItem(reply, comment));
                        // With more than 10 replies a row with a null comment is appended. It
                        // renders as "more replies" and opens the parent's thread. For example, a
                        // count of 14 gives the inline replies followed by one such row.
                        if (comment.thread.items.getCount() > 10)
                            items.add(new CommentItem(null, comment));
                    }
                }
                canAdmin = r.canAdmin;
                // Example: 50 comments keep hasMore true and move offset from 0 to 50; 23 comments
                // clear hasMore.
                if (r.comments.size() < 50)
                    hasMore = false;
                offset += 50;
                postShowContent();
            }

            @Override
            public void onFailed(Exception e) {
                // offset is not advanced on failure, so a retry requests the same page.
                e.printStackTrace();
                postShowError();
            }
        });
    }

    private boolean hasProfile(int id) {
        for (UserProfile profile : profiles) {
            if (profile.id == id)
                return true;
        }
        return false;
    }

    /**
     * Returns null when the id is unknown; callers substitute the ghost profile or "...".
     */
    private UserProfile findProfile(int id) {
        for (UserProfile profile : profiles) {
            if (profile.id == id)
                return profile;
        }
        return null;
    }

    /**
     * Resets paging so the next loadData starts at 0 and clears the old rows when it succeeds.
     */
    @Override
    protected void onBeforeReload() {
        super.onBeforeReload();
        offset = 0;
        hasMore = true;
        inputVisible = true;
    }

    @Override
    public int getTitleRes() {
        return topicId != 0 ? 2131886991 : 2131886236;
    }

    @Override
    public int getLayoutRes() {
        return 2131558652;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Infinite scroll: loads when the last visible row is the last item, nothing is loading
        // and more pages exist. For example, with 50 rows, reaching position 49 triggers the next
        // page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager lm = (LinearLayoutManager) CommentsFragment.this.recyclerView.getLayoutManager();
                assert lm != null;
                if (!isLoading() && lm.findLastVisibleItemPosition() >= items.size() - 1 && hasMore) {
                    loadData();
                }
                // Only upward scrolling (dy < 0) hides the keyboard, and only when the setting is
                // on.
                if (AppSettings.isHideKeyboardOnScroll() && dy < 0)
                    SVApp.hideKeyboard(CommentsFragment.this.recyclerView);
            }
        });
        // The close button and the panel body share onClick, which tells them apart by view id.
        replyPanel = view.findViewById(R.id.reply_block);
        replyAuthor = replyPanel.findViewById(R.id.upper_text);
        replyText = replyPanel.findViewById(R.id.lower_text);
        replyPanel.findViewById(R.id.btn_close).setOnClickListener(this);
        replyPanel.setOnClickListener(this);
        // The fragment is passed as the listener, so messages, stickers and keyboard offsets come
        // back through this class.
        inputBar = new ChatInputPanel(view.findViewById(R.id.bottom_container), getChildFragmentManager(), this, false);
        inputView = view.findViewById(R.id.input_view);
        inputBar.setOverlayView(inputView);
    }

    @Override
    public void setTopPadding(int padding) {
        super.setTopPadding(padding);
        if (recyclerView != null)
            recyclerView.setPadding(0, getActionBarHeight(), 0, 0);
    }

    @Override
    public void setBottomPadding(int padding) {
        if (inputBar != null)
            inputBar.setBottomPadding(padding);
    }

    @Override
    public void onReplyCancelled() {
        replyToId = 0;
    }

    @Override
    protected boolean shouldShowLoading() {
        return false;
    }

    /**
     * Two view types: 1 for "more replies" rows and 0 for comment rows.
     */
    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                if (viewType == 1)
                    return new MoreRepliesHolder(parent);
                else
                    return new CommentHolder(parent);
            }

            @Override
            public int getItemViewType(int position) {
                return items.get(position).isLoadMore ? 1 : 0;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
                CommentItem item = items.get(position);
                // "More replies" rows have no data to bind.
                if (item.isLoadMore) return;
                CommentHolder holder = ((CommentHolder) h);
                // Indented rows get 44 dp of start padding; all rows get 12 dp at the end.
                holder.itemView.setPaddingRelative(item.indented ? SVApp.dpToPx(44) : 0, 0, SVApp.dpToPx(12), 0);
                Comment comment = item.comment;
                UserProfile profile = findProfile(comment.fromId);
                // Unknown authors and deleted comments are shown with the placeholder profile.
                if (profile == null || comment.deleted)
                    profile = createGhostProfile();
                holder.authorName.setText(VerifiedBadges.buildBadgedName(profile));
                // Empty text hides the text view. Otherwise a ClickableMovementMethod is set so
                // spans in the display text respond to taps.
                if (comment.text.isEmpty())
                    holder.text.setVisibility(View.GONE);
                else {
                    holder.text.setText(comment.getDisplayText());
                    holder.text.setMovementMethod(new ClickableMovementMethod());
                    holder.text.setVisibility(View.VISIBLE);
                }
                holder.time.setText(TimeFormatUtils.formatRelativeTime(SVApp.instance, comment.date));
                // A non-zero addressee shows its name: groups use name, users use firstNameDat.
                // Unknown ids fall back to the ghost profile, which is a group.
                if (comment.replyToUser != 0) {
                    UserProfile replyTo = findProfile(comment.replyToUser);
                    if (replyTo == null)
                        replyTo = createGhostProfile();
                    holder.replyToName.setText(replyTo.isGroup ? replyTo.name : replyTo.firstNameDat);
                    holder.replyToName.setVisibility(View.VISIBLE);
                } else
                    holder.replyToName.setVisibility(View.GONE);
                holder.avatar.setImageURI(profile.photo100);
                holder.avatar.setOnClickListener(v -> onAvatarClick(comment, v));
                holder.avatar.setCurrentAvatar(profile);
                // Zero likes shows an empty label instead of "0".
                holder.likeCount.setText(comment.likes == 0 ? "" : TextUtils2.formatCount(comment.likes));
                holder.setLiked(comment.liked);

                if (comment.attachments.isEmpty())
                    holder.attachments.setVisibility(View.GONE);
                else {
                    // The last argument is 2 for indented rows and 1 otherwise.
                    AttachmentsLayout.fillAttachments(comment.attachments, holder.attachments, true, mediaHelper, null, item.indented ? 2 : 1);
                    holder.attachments.setVisibility(View.VISIBLE);
                }
            }

            private void onAvatarClick(Comment comment, View view) {
                showFragment(ProfileFragment.newInstance(comment.fromId));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
    }

    /**
     * Runs after each successful load: applies the input visibility from the response, performs
     * the one-time moreLoad scroll and syncs the reply panel.
     */
    @Override
    public void showContent() {
        super.showContent();

        int input = inputVisible ? View.VISIBLE : View.GONE;
        inputBar.setRootVisibility(input);
        inputView.setVisibility(input);
        if (moreLoad) {
            moreLoad = false;
            recyclerView.smoothScrollToPosition(10);
        }
        updateReplyPanel();
        // A preset target from newReplyInstance is scrolled to by simulating a tap on the panel.
        if (replyToId != 0)
            replyPanel.callOnClick();
    }

    @Override
    public void onUriPicked(GraffitiAttachment2 file) {
        file.isPrivate = true;
        onMessageReady("", new ArrayList<>(Collections.singletonList(file)));
    }

    /**
     * Uploadable attachments are removed from the passed list and uploaded first; each result is
     * appended to the same list, so the ready attachments come first and the uploaded ones follow.
     */
    @Override
    public void onMessageReady(String message, List<Attachment> attachments) {
        List<UploadableAttachment> pendingUploads = new ArrayList<>();
        for (Iterator<Attachment> iterator = attachments.iterator(); iterator.hasNext(); ) {
            Attachment attachment = iterator.next();
            if (attachment instanceof UploadableAttachment) {
                pendingUploads.add((UploadableAttachment) attachment);
                iterator.remove();
            }
        }
        // Runs on the caller's thread when nothing needs uploading, and on the upload thread
        // otherwise.
        Runnable sender = () -> postComment(message, attachments);
        if (pendingUploads.isEmpty())
            sender.run();
        else {
            Logger.d("sova", "Let's upload some pending attachments to comments!");
            // Uploads run one at a time on a plain thread. The first error ends the thread without
            // posting, and the remaining files are not uploaded.
            new Thread() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < pendingUploads.size(); i++) {
                            UploadableAttachment attachment = pendingUploads.get(i);
                            // Fresh flags for each file, so one file's result does not leak into
                            // the next.
                            AtomicBoolean complete = new AtomicBoolean(false);
                            AtomicBoolean failed = new AtomicBoolean(false);
                            AttachmentUploader.upload(attachment, 0, new AttachmentUploader.UploadCallback<Attachment>() {
                                @Override
                                public void onProgress(int progress) {
                                    Logger.d("sova", "Upload progress: " + progress);
                                }

                                @Override
                                public void onUploaded(Attachment result) {
                                    attachments.add(result);
                                    complete.set(true);
                                }

                                @Override
                                public void onError(Exception e) {
                                    e.printStackTrace();
                                    // failed is set before complete, so once the loop sees
                                    // complete it also sees the failure.
                                    failed.set(true);
                                    complete.set(true);
                                }
                            });
                            // wait until the upload of this attachment reports its result
                            while (!complete.get())
                                sleep(100);
                            if (failed.get())
                                return;
                        }
                        pendingUploads.clear();
                        sender.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    private void postComment(String text, List<Attachment> attachments) {
        // Reply target: the chosen comment if any, else the thread root. For example, in thread 55
        // with nothing chosen it is 55; after choosing comment 60 it is 60.
        int useReplyTo = replyToId == 0 ? commentId : replyToId;
        ApiRequest<Integer> request = new CreateComment(ownerId, postId, text, attachments, useReplyTo, random.nextInt());
        // Photo mode rebuilds the request with the access key. Topic mode then replaces it with
        // reply target 0 and the topic id, and each rebuild draws a new random value.
        if (isPhoto)
            request = new CreateComment(ownerId, postId, text, attachments, useReplyTo, random.nextInt()).setAccessKey(accessKey);
        if (topicId != 0)
            request = new CreateComment(ownerId, postId, text, attachments, 0, random.nextInt()).setTopicId(topicId);
        request.exec(new ApiCallback<Integer>() {
            @Override
            public void onSuccess(Integer r) {
                // One more comment now exists before the page boundary, so the next page starts
                // one later.
                offset++;
                Comment newComment = new Comment();
                newComment.attachments = attachments;
                newComment.text = text;
                // The date is stored in seconds, the same unit the binder passes to
                // formatRelativeTime.
                newComment.date = System.currentTimeMillis() / 1000;
                newComment.replyToUser = replyTo != null ? replyTo.fromId : 0;
                newComment.id = r;
                newComment.canDelete = true;
                newComment.fromId = AccountManager.getCurrentId();
                // Adds the current account's profile so the new row binds with a real name and
                // avatar.
                if (!hasProfile(newComment.fromId))
                    profiles.add(AccountManager.getCurrentAccount().getProfile());

                CommentItem commentItem = new CommentItem(newComment);
                // In thread mode the new comment is indented like the other replies.
                if (commentId != 0) {
                    commentItem.indented = true;
                }
                CommentsFragment.this.items.add(commentItem);
                // UI work goes through the main handler: the reply target is reset, the panel is
                // hidden and the list scrolls to its end.
                getMainHandler().post(() -> {
                    replyTo = null;
                    replyToId = 0;
                    updateReplyPanel();
                    Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
                    recyclerView.smoothScrollToPosition(recyclerView.getAdapter().getItemCount());
                });
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                getMainHandler().post(() -> Toast.makeText(getActivity(), 2131886846, Toast.LENGTH_SHORT).show());
            }
        });
        // The input items are cleared as soon as the request is started, without waiting for its
        // result.
        inputBar.getItems().clear();
    }

    @Override
    public void onKeyboardOffset(int offset) {
        recyclerView.scrollBy(0, offset);
    }

    @Override
    public void onStickerSent(Sticker sticker) {
        // Unlike postComment, the modifiers are chained on one request, so in topic mode the reply
        // target is kept.
        int useReplyTo = replyToId == 0 ? commentId : replyToId;
        CreateComment request = new CreateComment(ownerId, postId, sticker.stickerId, useReplyTo, random.nextInt());
        if (isPhoto)
            request = request.setAccessKey(accessKey);
        if (topicId != 0)
            request = request.setTopicId(topicId);
        request.exec(new ApiCallback<Integer>() {
            @Override
            public void onSuccess(Integer r) {
                // Same local insertion as postComment, but the reply state is left as is and no
                // scroll is done.
                offset++;
                Comment newComment = new Comment();
                newComment.attachments = Collections.singletonList(sticker);
                newComment.text = "";
                newComment.date = System.currentTimeMillis() / 1000;
                newComment.replyToUser = replyTo != null ? replyTo.fromId : 0;
                newComment.id = r;
                newComment.canDelete = true;
                newComment.fromId = AccountManager.getCurrentId();
                if (!hasProfile(newComment.fromId))
                    profiles.add(AccountManager.getCurrentAccount().getProfile());

                CommentItem commentItem = new CommentItem(newComment);
                if (commentId != 0) {
                    commentItem.indented = true;
                }
                CommentsFragment.this.items.add(commentItem);
                getMainHandler().post(() -> Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged());
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                getMainHandler().post(() -> Toast.makeText(getActivity(), 2131886846, Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void showKeyboard() {
        // Focuses the input field first so that the implicit show request has a target.
        inputBar.getInputField().requestFocus();
        ((InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(inputBar.getInputField(), InputMethodManager.SHOW_IMPLICIT);
    }

    private String getProfileName(int id) {
        UserProfile profile = findProfile(id);
        // "..." stands in when the author is not among the loaded profiles.
        return profile != null ? profile.getFullName() : "...";
    }

    /**
     * Fills the panel texts, then animates only when the wanted state differs from
     * replyPanelShown; otherwise it only raises the keyboard when the panel is shown.
     */
    private void updateReplyPanel() {
        boolean show = replyTo != null;
        if (replyTo != null) {
            replyAuthor.setText(getProfileName(replyTo.fromId));
            // A comment without text is described by the italic title of its first attachment, so
            // such a comment must have at least one attachment.
            if (replyTo.text.isEmpty()) {
                String text = AttachmentUtils.titleFor(replyTo.attachments.get(0));
                SpannableString str = new SpannableString(text);
                str.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), 0);
                replyText.setText(str);
            } else
                replyText.setText(replyTo.getDisplayText());
        }
        if (show == replyPanelShown) {
            if (show)
                showKeyboard();
            return;
        }

        // The panel is hidden by a negative bottom margin equal to a dimension. The animated
        // factor runs 1→0 when showing and 0→1 when hiding; for example, with 48 px the margin
        // goes from -48 to 0 when showing.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) replyPanel.getLayoutParams();
        int reverseTopMargin = -getResources().getDimensionPixelSize(2131165606);
        params.bottomMargin = (int) (reverseTopMargin * (show ? 0f : 1f));
        if (show)
            replyPanel.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofFloat(show ? 1f : 0f, show ? 0f : 1f).setDuration(160);
        animator.addUpdateListener((animation) -> updateReplyMargin(params, reverseTopMargin, (ValueAnimator) animation));
        final boolean finalShow = show;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // replyPanelShown changes only when the animation ends, so a call made during the
                // animation compares against the old state.
                if (finalShow)
                    showKeyboard();
                else
                    replyPanel.setVisibility(View.GONE);
                replyPanelShown = finalShow;
            }
        });
        animator.start();
    }

    private void updateReplyMargin(ViewGroup.MarginLayoutParams params, int height, ValueAnimator animation) {
        // Scales the negative height by the animated factor; requestLayout makes the new margin
        // take effect on that frame.
        params.bottomMargin = (int) (height * (float) animation.getAnimatedValue());
        replyPanel.requestLayout();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                replyToId = 0;
                replyTo = null;
                updateReplyPanel();
                break;
            case R.id.reply_block: {
                // Finds the row of the reply target by id. "More replies" rows have a null comment
                // and are skipped; if no row matches, nothing scrolls. This case reads replyTo, so
                // it must be set.
                int pos = -1;
                for (int i = 0; i < items.size(); i++) {
                    CommentItem item = items.get(i);
                    if (item.comment != null && item.comment.id == replyTo.id) {
                        pos = i;
                        break;
                    }
                }
                if (pos != -1)
                    recyclerView.smoothScrollToPosition(pos);
                break;
            }
        }
    }

    /**
     * Placeholder author for unknown or deleted comments. The group flag makes reply-to labels use
     * its name field, which comes from a string resource.
     */
    private UserProfile createGhostProfile() {
        UserProfile profile = new UserProfile();
        profile.isGroup = true;
        profile.name = getResources().getString(2131886307);
        return profile;
    }

    public void onInputExpanded() {}

    @Override
    public boolean hidesDock() {
        return true;
    }

    public boolean hasBackButton() {
        return true;
    }

    public boolean isSwipeBackEnabled() {
        return true;
    }

    /**
     * Row model. The one-argument constructor builds a top-level row; the two-argument one builds
     * an indented reply, or a "more replies" row when the comment is null.
     */
    private class CommentItem {
        Comment comment;
        boolean indented = false;
        boolean isLoadMore;
        /**
         * Set only for thread rows; "more replies" rows use it to open the parent's thread.
         */
        Comment parent;

        CommentItem(Comment comment) {
            this.comment = comment;
        }

        CommentItem(Comment comment, Comment parent) {
            this.comment = comment;
            if (comment == null)
                isLoadMore = true;
            this.parent = parent;
            indented = true;
        }
    }

    private class MoreRepliesHolder extends RecyclerView.ViewHolder {

        MoreRepliesHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(2131558601, parent, false));
            // Opens the parent's thread with moreLoad true, so that view scrolls to position 10
            // after its first load.
            itemView.setOnClickListener(this::onMoreClick);
        }

        private void onMoreClick(View view) {
            CommentsFragment.CommentItem item = items.get(getAdapterPosition());
            showFragment(CommentsFragment.newReplyInstance(ownerId, postId, item.parent.id, true, null));
        }
    }

    private class CommentHolder extends RecyclerView.ViewHolder {
        TextView authorName = itemView.findViewById(R.id.post_author),
                time = itemView.findViewById(R.id.post_time),
                replyToName = itemView.findViewById(R.id.reply_to_name),
                text = itemView.findViewById(R.id.post_text),
                likeCount = itemView.findViewById(R.id.likes_count);
        AvatarImageView avatar = itemView.findViewById(R.id.post_avatar);
        LinearLayout attachments = itemView.findViewById(R.id.attachments);
        boolean liked, displayedLiked;
        ImageView likeIcon = itemView.findViewById(R.id.likes_icon);
        /**
         * One spring per holder in the shared system; all of them are destroyed in onDestroy.
         */
        Spring likeAnimator = animators.createSpring();

        CommentHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(2131558475, parent, false));
            // Higher tension makes the like bounce quicker.
            likeAnimator.getSpringConfig().tension = 200;
            likeAnimator.addListener(new SimpleSpringListener() {
                @Override
                public void onSpringUpdate(Spring spring) {
                    // The spring runs from 0 to 1. Values below 0.5 are mirrored to 1 - val, so
                    // the icon shrinks to half size and grows back, and it swaps once at the
                    // midpoint. For example, 0.2 gives scale 0.8, 0.5 swaps the icon at scale 0.5,
                    // and 1 ends at full size.
                    float val = (float) spring.getCurrentValue();
                    if (val < 0.5f)
                        val = 1f - val;
                    else if (displayedLiked != liked) {
                        likeIcon.setImageResource(liked ? 2131231080 : 2131231081);
                        displayedLiked = liked;
                    }
                    likeIcon.setScaleX(val);
                    likeIcon.setScaleY(val);
                }
            });
            // The like block handles likes; a tap anywhere else on the row opens the action menu.
            itemView.findViewById(R.id.like_block).setOnClickListener(this::onLikeClick);
            itemView.setOnClickListener(this::onMenuClick);
            ((PassTextView) text).setPassView(itemView);
        }

        void setLiked(boolean liked) {
            // Both flags are set equal during binding, so no midpoint swap is pending and the icon
            // is set directly.
            displayedLiked = liked;
            this.liked = liked;
            likeIcon.setImageResource(liked ? 2131231080 : 2131231081);
            updateLikeView();
        }

        void updateLikeView() {
            // The color follows liked and is applied to both the count text and the icon tint.
            int color = SVApp.resolveColor(liked ? 2130968784 : 2130969167);
            likeCount.setTextColor(color);
            likeIcon.setImageTintList(ColorStateList.valueOf(color));
        }

        private void onLikeClick(View view) {
            CommentItem item = items.get(getAdapterPosition());
            // The new state flips the model's flag. The model changes only on success, while the
            // holder's flag is set now for the spring's swap.
            liked = !item.comment.liked;
            AddLike.LikeType type = isPhoto ? AddLike.LikeType.PHOTO_COMMENT :
                    (topicId != 0 ? AddLike.LikeType.TOPIC_COMMENT : AddLike.LikeType.COMMENT);
            // Topic likes use the negated owner id; for example, owner 123 becomes -123.
            ApiRequest<Integer> request = liked ? new AddLike(type,
                    topicId > 0 ? -ownerId : ownerId, item.comment.id) : new DeleteLike
                    (type, topicId > 0 ? -ownerId : ownerId, item.comment.id);
            request.exec(new ApiCallback<Integer>() {
                @Override
                public void onSuccess(Integer r) {
                    item.comment.liked = liked;
                    if (liked)
                        item.comment.likes++;
                    else
                        item.comment.likes--;
                    getMainHandler().post(() -> {
                        int count = item.comment.likes;
                        likeCount.setText(count == 0 ? "" : TextUtils2.formatCount(count));
                        updateLikeView();
                        // Restarting the spring from 0 to 1 replays the bounce and swaps the icon
                        // at the midpoint.
                        likeAnimator.setCurrentValue(0.);
                        likeAnimator.setEndValue(1.);
                    });
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                    getMainHandler().post(() -> Toast.makeText(getActivity(), 2131886373, Toast.LENGTH_SHORT).show());
                }
            });
        }

        private void onMenuClick(View view) {
            CommentItem item = items.get(getAdapterPosition());
            // This local list shadows the fragment's items field inside this method.
            List<ActionSheetDialog.ActionSheetItem> items = new ArrayList<>();
            items.add(new ActionSheetDialog.ActionSheetItem(R.id.post_text_copy, 2131886275));
            // Answer is offered for indented rows and photo comments; opening a thread only for
            // top-level rows in the main post list; delete only when the comment allows it or the
            // user can administer.
            if (item.indented || isPhoto)
                items.add(new ActionSheetDialog.ActionSheetItem(R.id.post_comment_answer, 2131886803));
            if (!item.indented && commentId == 0 && !isPhoto && topicId == 0)
                items.add(new ActionSheetDialog.ActionSheetItem(R.id.post_comments, 2131886449));
            if (item.comment.canDelete || canAdmin)
                items.add(new ActionSheetDialog.ActionSheetItem(R.id.shortcut_delete, 2131886296, true));
            Comment comment = item.comment;
            UiHelper.createActionSheet(view.getContext())
                    .setItems(items).setClickListener((sheetItem) -> onMenuAction(comment, sheetItem))
                    .present();
        }

        private boolean onMenuAction(Comment comment, ActionSheetDialog.ActionSheetItem sheetItem) {
            // Returns true for handled entries and false for unknown ones.
            switch (sheetItem.value) {
                case R.id.post_text_copy:
                    TextUtils2.copyToClipboard(comment.getDisplayText());
                    return true;
                case R.id.shortcut_delete:
                    new AlertDialog.Builder(Objects.requireNonNull(getActivity())).setMessage(2131886299).setPositiveButton(android.R.string.yes,
                            (dialog, which) -> onDeleteConfirmed(comment, dialog, which)).setNegativeButton(android.R.string.cancel,
                            null).create().show();
                    return true;
                case R.id.post_comments:
                    // Opens the comment's thread without the moreLoad scroll.
                    showFragment(CommentsFragment.newReplyInstance(ownerId, postId, comment.id, false, null));
                    return true;
                case R.id.post_comment_answer:
                    // From the main list, answering a reply opens the thread of the comment's first
                    // parent with this comment preset. Otherwise the target is set in place.
                    if (CommentsFragment.this.commentId == 0 && !comment.parentsStack.isEmpty())
                        showFragment(CommentsFragment.newReplyInstance(ownerId, postId, comment.parentsStack.get(0), false, comment));
                    else {
                        replyToId = comment.id;
                        replyTo = comment;
                        CommentsFragment.this.updateReplyPanel();
                    }
                    return true;
                default:
                    return false;
            }
        }

        private void onDeleteConfirmed(Comment comment, DialogInterface dialog, int which) {
            // Topic mode wins over photo mode, and photo mode adds the access key, as in
            // buildRequest.
            ApiRequest<Integer> request = topicId != 0 ? new DeleteComment(ownerId, comment.id).setTopicId(topicId) : (isPhoto ?
                    new DeleteComment(ownerId, comment.id).setAccessKey(accessKey) : new DeleteComment(ownerId, comment.id));
            request.exec(new ApiCallback<Integer>() {
                @Override
                public void onSuccess(Integer r) {
                    // A comment that is not the thread root and has no inline replies is removed.
                    // Only the first matching row goes, and offset drops by one to keep paging
                    // aligned.
                    if (commentId != comment.id && (comment.thread == null || comment.thread.items.isEmpty())) {
                        for (Iterator<CommentItem> iterator = items.iterator(); iterator.hasNext(); ) {
                            CommentItem item = iterator.next();
                            if (item.comment != null && item.comment.id == comment.id) {
                                iterator.remove();
                                offset--;
                                break;
                            }
                        }
                    } else {
                        // a comment that still has replies stays in the list with its content cleared
                        comment.fromId = 0;
                        comment.text = "";
                        comment.attachments.clear();
                    }
                    // Runs on the main handler because the callback may arrive on another thread.
                    getMainHandler().post(() -> getAdapter().notifyDataSetChanged());
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                    getMainHandler().post(() -> Toast.makeText(getActivity(), 2131886235, Toast.LENGTH_SHORT).show());
                }
            });
        }
    }
}
