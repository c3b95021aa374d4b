/*
 * Shows the comments of a wall post, or of one comment thread, in a paged list, and lets the user
 * post and delete comments. onLoad fetches a page with WallGetComments, flattens each comment and
 * its thread replies into the comments list, and merges the authors into profiles. The scroll
 * listener calls onLoad again near the end of the list while canLoadMore holds. The adapter looks
 * up each author in profiles and builds a menu for copying, opening a thread or deleting. send
 * uploads any pending attachments one at a time on a background thread, then creates the comment
 * and appends it locally; loading, deleting and sending all adjust the shared offset.
 */
package ru.quavorio.sovalite.fragments.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.attachments.pending.PendingAttachment;
import ru.quavorio.sovalite.attachments.pending.Uploader;
import ru.quavorio.sovalite.attachments.views.RecyclableAttachmentViewsPool;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.api.ApiCallback;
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
import ru.quavorio.sovalite.utils.general.PostUtils;
import ru.quavorio.sovalite.utils.general.TextUtils;
import ru.quavorio.sovalite.utils.general.TimeUtils;
import ru.quavorio.sovalite.utils.generic.VkMarkup;
import ru.quavorio.sovalite.view.menu.MenuBottomSheet;
import ru.quavorio.sovalite.writebar.WritebarWrapper;

public class PostCommentsFragment extends RecyclerLoaderFragment implements HideableNavigationFragment, WritebarWrapper.WritebarListener {
    /**
     * Page size for each request; a page shorter than this ends paging.
     */
    private static final int LOAD_COUNT = 50;
    private static final String EXTRA_OWNER_ID = "owner_id";
    private static final String EXTRA_POST_ID = "post_id";
    /**
     * When this argument is absent, getInt yields 0, and a commentId of 0 means the whole post is
     * shown rather than a single thread.
     */
    private static final String EXTRA_COMMENT_ID = "comment_id";
    /**
     * Flat display list in which thread replies directly follow their parent comment.
     */
    List<CommentItem> comments = new ArrayList<>();
    /**
     * Authors of the loaded comments, kept unique by userId through containsProfile.
     */
    List<UserProfile> profiles = new ArrayList<>();
    int ownerId;
    int postId;
    int commentId;
    /**
     * Offset for the next request; it counts top-level comments from responses, plus one per
     * comment sent and minus one per comment removed.
     */
    int offset = 0;
    private boolean canLoadMore = true;
    /**
     * Taken from result.canPost on each successful load and applied to the writebar in onLoaded.
     */
    private boolean canComment = true;
    private WritebarWrapper writebar;
    private View writebarShadow;
    private int replyTo;
    RecyclableAttachmentViewsPool viewPool = new RecyclableAttachmentViewsPool();
    /**
     * Supplies a fresh random int to each WallCreateComment request.
     */
    private Random random = new Random();

    /**
     * Whole-post variant; commentId is left unset and so reads as 0 in onCreate.
     */
    public static PostCommentsFragment createFragment(int ownerId, int postId) {
        PostCommentsFragment fragment = new PostCommentsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_OWNER_ID, ownerId);
        bundle.putInt(EXTRA_POST_ID, postId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Thread variant; commentId selects the thread whose root and replies are loaded.
     */
    public static PostCommentsFragment createFragment(int ownerId, int postId, int commentId) {
        PostCommentsFragment fragment = new PostCommentsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_OWNER_ID, ownerId);
        bundle.putInt(EXTRA_POST_ID, postId);
        bundle.putInt(EXTRA_COMMENT_ID, commentId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments ownerId, postId and commentId all stay 0.
        if (getArguments() != null) {
            ownerId = getArguments().getInt(EXTRA_OWNER_ID);
            postId = getArguments().getInt(EXTRA_POST_ID);
            commentId = getArguments().getInt(EXTRA_COMMENT_ID);
        }
        // Paired with detachReceiver in onDestroy so the receiver lives exactly as long as the
        // fragment.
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

    @Override
    protected void onLoad() {
        setLoading(true);
        (commentId == 0 ? new WallGetComments(ownerId, postId, offset, LOAD_COUNT)
                : new WallGetComments(ownerId, postId, commentId, offset, LOAD_COUNT)).exec(new ApiCallback<WallGetComments.Result>() {
            @Override
            public void onSuccess(WallGetComments.Result result) {
                // The old data is cleared only once the first page after a reload has arrived, so
                // the list stays filled during a refresh.
                if (offset == 0)
                    onClear();
                canComment = result.canPost;
                // Profiles from later pages are merged, skipping ids already held, so getProfile
                // never sees duplicates.
                for (UserProfile profile : result.profiles) {
                    if (!containsProfile(profile.userId))
                        profiles.add(profile);
                }
                for (int i = 0; i < result.comments.size(); i++) {
                    Comment comment = result.comments.get(i);
                    CommentItem item = new CommentItem(comment);
                    // In a thread view the first comment of a page is treated as the root and
                    // every later one is indented; for a result of root, a, b only a and b become
                    // sub-comments.
                    if (commentId != 0 && i != 0)
                        item.isSubComment = true;
                    comments.add(item);
                    // Replies embedded in a comment's thread are inserted right after it and
                    // marked as sub-comments by the two-argument constructor.
                    if (comment.thread != null) {
                        for (Comment comment1 : comment.thread.items) {
                            comments.add(new CommentItem(comment1, comment));
                        }
                    }
                }
                // Only top-level entries count toward the offset: 50 comments carrying 10 embedded
                // replies advance it by 50, not 60.
                offset += result.comments.size();
                if (result.comments.size() < LOAD_COUNT)
                    canLoadMore = false;
                // The lists are changed inside the callback, but the UI update is posted to the
                // handler.
                getHandler().post(PostCommentsFragment.this::onLoaded);
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                // On failure offset and the lists are left as they were.
                getHandler().post(PostCommentsFragment.this::onError);
            }
        });
    }

    /**
     * Linear scan over profiles, used to avoid adding the same author twice.
     */
    final boolean containsProfile(int id) {
        for (UserProfile profile : profiles) {
            if (profile.userId == id)
                return true;
        }
        return false;
    }

    /**
     * Returns null for an unknown id; the adapter then substitutes createDead.
     */
    final UserProfile getProfile(int id) {
        for (UserProfile profile : profiles) {
            if (profile.userId == id)
                return profile;
        }
        return null;
    }

    /**
     * Resets paging so the next onLoad starts from offset 0, which in turn clears the old lists
     * when its result arrives.
     */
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
        // Requests the next page once the last visible position reaches the last item, for example
        // position 49 of 50 comments, unless a load is running or paging has ended.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
                if (!isLoading() && layoutManager.findLastVisibleItemPosition() >= comments.size() - 1 && canLoadMore)
                    onLoad();
            }
        });
        // The writebar reports back to this fragment through the WritebarListener methods such as
        // send.
        writebar = new WritebarWrapper(view.findViewById(R.id.writebar), this, false);
        writebarShadow = view.findViewById(R.id.wb_input_shadow);
    }

    @Override
    public void onVoiceRecording() {

    }

    @Override
    public void consumeNavigationBar(int size) {
        // Skipped while writebar is still null, before onViewCreated has built it.
        if (writebar != null)
            writebar.setBottomPadding(size);
    }

    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<CommentHolder>() {
            @NonNull
            @Override
            public CommentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new CommentHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull CommentHolder holder, int position) {
                CommentItem itemC = comments.get(position);
                // Sub-comments get a 44dp start indent; all rows keep a 12dp end padding.
                holder.itemView.setPaddingRelative(itemC.isSubComment ? SVApp.dp(44) : 0, 0, SVApp.dp(12), 0);
                Comment comment = itemC.comment;
                UserProfile user = getProfile(comment.fromId);
                // A missing author profile or a deleted comment both show the placeholder from
                // createDead.
                if (user == null || itemC.comment.isDeleted)
                    user = createDead();
                holder.name.setText(DataSync.formatVerified(user));
                // Empty text hides the text view so attachment-only comments leave no blank line.
                if (comment.text.isEmpty())
                    holder.text.setVisibility(View.GONE);
                else {
                    holder.text.setText(VkMarkup.parseCommonMarkup(comment.text));
                    holder.text.setVisibility(View.VISIBLE);
                }
                holder.time.setText(TimeUtils.getDateFormattedRelative(SVApp.instance, comment.date));
                if (comment.replyToUser != 0) {
                    UserProfile userTo = getProfile(comment.replyToUser);
                    if (userTo == null)
                        userTo = createDead();
                    // Groups are shown by name, users by the first name in the dative form.
                    String replyTo = userTo.isGroup ? userTo.name : userTo.firstNameDat;
                    holder.replyName.setText(DataSync.formatVerified(replyTo, userTo.verified,
                            userTo.isGroup && userTo.userId > 0 ? -userTo.userId : userTo.userId));
                    holder.replyName.setVisibility(View.VISIBLE);
                } else {
                    holder.replyName.setVisibility(View.GONE);
                }
                holder.avatar.setImageURI(user.photo100);
                holder.avatar.setOnClickListener(v -> ((ContainerActivity) getActivity()).navigate(ProfileFragment.createFragment(comment.fromId)));

                if (comment.attachments.isEmpty())
                    holder.attaches.setVisibility(View.GONE);
                else {
                    PostUtils.bindAttachments(comment.attachments, holder.attaches, true, viewPool);
                    holder.attaches.setVisibility(View.VISIBLE);
                }
                // Copy is always offered, opening a thread only for top-level comments in the
                // whole-post view, and delete only when the comment is editable.
                List<Integer> menuActions = new ArrayList<>();
                menuActions.add(R.id.copy);
                if (!itemC.isSubComment && commentId == 0)
                    menuActions.add(R.id.go_to_thread);
                if (itemC.comment.canEdit)
                    menuActions.add(R.id.delete);
                holder.itemView.setOnClickListener(v ->
                        new MenuBottomSheet(v.getContext(), R.menu.comment_menu, menuActions).setMenuListener(item -> {
                            switch (item.getItemId()) {
                                case R.id.copy:
                                    TextUtils.copyTextToClipboard(comment.text);
                                    return true;
                                case R.id.go_to_thread:
                                    ((ContainerActivity) getActivity()).navigate(PostCommentsFragment.createFragment(ownerId, postId, comment.id));
                                    return true;
                                case R.id.delete:
                                    new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_comment_sure)
                                            .setPositiveButton(android.R.string.yes, (di, i) -> {
                                                new WallDeleteComment(ownerId, comment.id).exec(new ApiCallback<Integer>() {
                                                    @Override
                                                    public void onSuccess(Integer ignored) {
                                                        // The opened thread's root and comments with replies are blanked instead of removed
                                                        if (commentId == comment.id || comment.thread != null && !comment.thread.items.isEmpty()) {
                                                            // Clearing author, text and attachments keeps the
                                                            // row, and its replies' context, in place while it
                                                            // shows no content.
                                                            comment.fromId = 0;
                                                            comment.text = "";
                                                            comment.attachments.clear();
                                                        } else {
                                                            // Removes the first matching row and lowers offset
                                                            // by one so the next page does not skip a comment
                                                            // that moved up on the server.
                                                            for (Iterator<CommentItem> iterator = comments.iterator(); iterator.hasNext(); ) {
                                                                CommentItem item = iterator.next();
                                                                if (item.comment.id == comment.id) {
                                                                    iterator.remove();
                                                                    offset--;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        // Data changed in the callback; the redraw is posted
                                                        // to the handler.
                                                        getHandler().post(() -> recycler.getAdapter().notifyDataSetChanged());
                                                    }

                                                    @Override
                                                    public void onFailed(Exception e) {
                                                        e.printStackTrace();
                                                        getHandler().post(() -> Toast.makeText(getActivity(), R.string.comment_delete_error, Toast.LENGTH_SHORT).show());
                                                    }
                                                });
                                            })
                                            .setNegativeButton(android.R.string.cancel, null).create().show();
                                    return true;
                            }
                            return false;
                        }).show(getFragmentManager()));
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
        // Hides both the input bar and its shadow when the server reports that commenting is not
        // allowed.
        writebar.setVisibility(canComment ? View.VISIBLE : View.GONE);
        writebarShadow.setVisibility(canComment ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean hideWhenLoading() {
        // Keeps the list visible while a load runs instead of hiding it.
        return false;
    }

    @Override
    public void send(String text, List<Attachment> attaches) {
        List<PendingAttachment> pendingAttachments = new ArrayList<>();
        // Pending attachments are pulled out of attaches here; each one is added back as its
        // uploaded form in onUploaded.
        for (Iterator<Attachment> iter = attaches.iterator(); iter.hasNext(); ) {
            Attachment attachment = iter.next();
            if (attachment instanceof PendingAttachment) {
                pendingAttachments.add((PendingAttachment) attachment);
                iter.remove();
            }
        }
        // Creates the comment; it runs immediately when nothing needs uploading, otherwise on the
        // upload thread after every upload succeeds.
        Runnable r = () -> {
            // With no explicit reply target, a comment written inside a thread answers the
            // thread's root; in the whole-post view both are 0 and the comment goes to the post
            // itself.
            final int reply = replyTo == 0 ? commentId : replyTo;
            new WallCreateComment(ownerId, postId, text, attaches, reply, random.nextInt()).exec(new ApiCallback<Integer>() {
                @Override
                public void onSuccess(Integer commentId) {
                    // The new comment now exists on the server, so the next page must start one
                    // place later.
                    offset++;
                    Comment comment = new Comment();
                    comment.attachments = attaches;
                    comment.text = text;
                    comment.date = System.currentTimeMillis();
                    comment.replyToUser = 0;
                    comment.id = commentId;
                    comment.canEdit = true;
                    // The current account's profile is added when missing so the adapter can find
                    // a name and avatar for the new row.
                    comment.fromId = AccountsManager.getCurrent().id;
                    if (!containsProfile(comment.fromId))
                        profiles.add(AccountsManager.getCurrent().toUserProfile());
                    CommentItem item = new CommentItem(comment);
                    // The callback parameter commentId is the new comment's id, so the open thread
                    // id must be read through the outer instance; inside a thread the new row is
                    // indented.
                    if (PostCommentsFragment.this.commentId != 0)
                        item.isSubComment = true;
                    comments.add(item);
                    getHandler().post(() -> Objects.requireNonNull(recycler.getAdapter()).notifyDataSetChanged());
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                    getHandler().post(() -> Toast.makeText(getActivity(), R.string.send_error, Toast.LENGTH_SHORT).show());
                }
            });
            // The writebar's attachments are cleared as soon as the request is issued, without
            // waiting for its result.
            writebar.getAttaches().clear();
        };
        if (pendingAttachments.isEmpty()) {
            r.run();
        } else {
            Logger.d("sova", "Let's upload some pending attachments to comments!");
            // Uploads run one after another on a plain thread, each blocking until its listener
            // reports back.
            new Thread() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < pendingAttachments.size(); i++) {
                            PendingAttachment attachment = pendingAttachments.get(i);
                            // A fresh flag is made for each attachment, and onUploaded or onError
                            // sets it.
                            AtomicBoolean wait = new AtomicBoolean(false);
                            AtomicBoolean failed = new AtomicBoolean(false);
                            // The second argument is passed as 0 for every comment attachment.
                            Uploader.upload(attachment, 0, new Uploader.UploadListener<Attachment>() {
                                @Override
                                public void onProgress(int percent) {
                                    Logger.d("sova", "Upload progress: " + percent);
                                }

                                @Override
                                public void onUploaded(Attachment result) {
                                    // The uploaded form is appended to attaches so the comment
                                    // request includes it.
                                    attaches.add(result);
                                    wait.set(true);
                                }

                                @Override
                                public void onError(Exception e) {
                                    e.printStackTrace();
                                    failed.set(true);
                                    wait.set(true);
                                }
                            });
                            // Poll until the current upload has finished
                            while (!wait.get())
                                sleep(100);
                            // A single failed upload stops the whole send: later attachments are
                            // not uploaded and no comment is created.
                            if (failed.get()) {
                                getHandler().post(() -> Toast.makeText(getActivity(), R.string.send_error, Toast.LENGTH_SHORT).show());
                                return;
                            }
                        }
                        pendingAttachments.clear();
                        // r runs on this background thread, so the comment request is issued from
                        // here.
                        r.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    @Override
    public void onWritebarHeightChanged(int newHeight) {
        // Shifts the list by the writebar's new height as reported.
        recycler.scrollBy(0, newHeight);
    }

    final UserProfile createDead() {
        UserProfile user = new UserProfile();
        // Marked as a group so reply labels use its name, which is the deleted-comment string.
        user.isGroup = true;
        user.name = getResources().getString(R.string.deleted_comment);
        return user;
    }

    @Override
    public int getBaseToolbarFragmentLayout() {
        return R.layout.post_comments_fragment;
    }

    @Override
    public boolean isRefreshEnabled() {
        // Enables refresh, which drives onReload and a fresh load.
        return true;
    }

    @Override
    public int getTitleResId() {
        return R.string.comments_on_post;
    }

    @Override
    public boolean shouldHideNavigation() {
        // The navigation bar is hidden on this screen; its height reaches the writebar through
        // consumeNavigationBar.
        return true;
    }

    class CommentHolder extends RecyclerView.ViewHolder {
        /**
         * Field initialisers run after the super constructor, so itemView is already inflated when
         * these lookups happen.
         */
        TextView name = itemView.findViewById(R.id.comment_name);
        TextView time = itemView.findViewById(R.id.tv_comments_time);
        TextView replyName = itemView.findViewById(R.id.comment_name_reply);
        TextView text = itemView.findViewById(R.id.tv_content);
        SimpleDraweeView avatar = itemView.findViewById(R.id.iv_avatar);
        LinearLayout attaches = itemView.findViewById(R.id.ll_comment_attaches);

        CommentHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_layout, parent, false));
        }
    }

    /**
     * Pairs a comment with its display flags; replies taken from a thread also keep a reference to
     * their parent comment.
     */
    class CommentItem {
        Comment comment;
        Comment parentComment;
        boolean isSubComment = false;

        CommentItem(Comment comment) {
            this.comment = comment;
        }

        CommentItem(Comment comment, Comment parent) {
            this.comment = comment;
            this.parentComment = parent;
            this.isSubComment = true;
        }
    }
}
