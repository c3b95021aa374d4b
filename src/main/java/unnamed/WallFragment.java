/*
 * Shows a scrolling news feed by connecting an activity-scoped FeedViewModel to a RecyclerView
 * driven by WallAdapter. The adapter puts optional header rows ahead of the posts, in this order:
 * a stories row or a single story card, then an apps row, then a composer row. getItemViewType,
 * onBindViewHolder, getItemId and getItemCount each repeat the same offset arithmetic, so a change
 * to one must be made in all four. bindPost fills a post card and recurses into placeholder
 * attachments; bindPostActions redraws the like state, text and time line, and runs again after a
 * like succeeds or an expand toggle. One AttachmentHolder is attached in onCreate, detached in
 * onDestroy, and releases attachment views whenever post rows are recycled.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog;
import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.VerifiedBadges;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.view.AvatarImageView;
import ru.quavorio.sovalite.view.FlowLayout;
import ru.quavorio.sovalite.view.PassTextView;
import ru.quavorio.sovalite.view.StrokeDrawable;
import ru.quavorio.sovalite.view.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.view.recycler.ListDividerDecoration;
import ru.quavorio.sovalite.view.recycler.InsetDecoration;
import ru.quavorio.sovalite.view.span.ClickableMovementMethod;
import ru.quavorio.sovalite.view.stories.StoriesDialog;

public class WallFragment extends BaseLoadingFragment implements AccountListener, BackPressHandler {
    private static final int HEADER_HEIGHT = SVApp.dpToPx(52);
    /**
     * The same list instance is handed to the adapter in createListView, and updatePosts refills
     * it in place, so the adapter always sees current data without being recreated.
     */
    private List<PostItem> posts = new ArrayList<>();
    /**
     * Passed to every adapter as its tracker; it is attached to the activity in onCreate, detached
     * in onDestroy, and gets attachment layouts back from onViewRecycled.
     */
    private AttachmentHolder attachmentHolder = new AttachmentHolder();
    private RecyclerView recyclerView;
    private FeedViewModel viewModel;
    /**
     * Stays null until setCategory runs; getTitle falls back to the settings' default list while
     * it is null.
     */
    private NewsfeedListsRequest.NewsfeedList currentCategory;
    /**
     * Kept so onLayoutChanged can remove the previous inset before adding a new one; without the
     * removal every toolbar layout pass would stack another top inset.
     */
    private InsetDecoration headerDecoration;
    /**
     * Restored from the "account" key in onCreate and saved in onSaveInstanceState, so
     * onAccountChanged can skip refreshes when the same account is reported again.
     */
    private int accountId;

    /**
     * Display model for one post row: the FeedPost plus the precomputed name text, avatar URL and
     * signer label that bindPost shows, together with per-row UI flags.
     */
    public static class PostItem {
        public FeedPost post;
        public String text;
        public String avatarUrl;
        public String repostLabel;
        /**
         * Flipped by toggleExpanded; bindPostActions uses it to pick the action button label and
         * to ask getText for the full text only when it is false and the adapter is not compact.
         */
        public boolean isCollapsed = false;
        /**
         * Forwarded unchanged to AttachmentMenuSheet.show when the share button is tapped.
         */
        public boolean isLast = true;
        public boolean isFromAd = false;
        public List<UserProfile> owners = new ArrayList<>();
    }

    /**
     * Holds the views of one post card; the second constructor argument selects the compact look
     * used by adapters that called setCompactMode.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        FlowLayout tagsLayout;
        TextView nameView;
        PassTextView textView;
        AvatarImageView avatar;
        Button actionButton;
        TextView sourceView;
        LinearLayout attachmentsLayout;
        ImageView moreButton;
        TextView linkText;
        LinearLayout repostLayout;
        TextView repostText;
        TextView likeButton;
        TextView commentButton;
        TextView shareButton;
        TextView viewsCount;
        RelativeLayout header;
        PostItem boundItem;

        public PostViewHolder(ViewGroup viewGroup) {
            this(viewGroup, false);
        }

        @SuppressLint("WrongConstant")
        public PostViewHolder(ViewGroup viewGroup, boolean compact) {
            // Inflates the post card layout; every findViewById below depends on that layout
            // containing these ids.
            super(LayoutInflater.from(viewGroup.getContext()).inflate(2131558651, viewGroup, false));
            new FastScrollLinearLayoutManager(viewGroup.getContext()).setOrientation(LinearLayoutManager.HORIZONTAL);
            tagsLayout = itemView.findViewById(R.id.wallTags);
            nameView = itemView.findViewById(R.id.wallName);
            textView = itemView.findViewById(R.id.wallText);
            actionButton = itemView.findViewById(R.id.wallActionButton);
            sourceView = itemView.findViewById(R.id.wallSource);
            avatar = itemView.findViewById(R.id.wallAvatar);
            attachmentsLayout = itemView.findViewById(R.id.wallAttachments);
            moreButton = itemView.findViewById(R.id.wallMoreMenu);
            linkText = itemView.findViewById(R.id.linkText);
            repostLayout = itemView.findViewById(R.id.repostLayout);
            repostText = itemView.findViewById(R.id.repostText);
            likeButton = itemView.findViewById(R.id.likeButton);
            commentButton = itemView.findViewById(R.id.commentButton);
            shareButton = itemView.findViewById(R.id.shareButton);
            viewsCount = itemView.findViewById(R.id.viewsCount);
            header = itemView.findViewById(R.id.wallHeader);
            MaterialCardView card = itemView.findViewById(R.id.card);
            LinearLayout buttonsLay = itemView.findViewById(R.id.buttonsLay);
            // With right-side likes enabled, the button row is reversed: children A, B, C, D
            // become D, C, B, A and are pushed to the end edge. The children are copied out first
            // because removeAllViews empties the container before they are re-added.
            if (AppSettings.isRightLikes()) {
                List<View> views = new ArrayList<>();
                for (int i = 0; i < buttonsLay.getChildCount(); i++)
                    views.add(buttonsLay.getChildAt(i));
                buttonsLay.removeAllViews();
                for (int i = views.size() - 1; i >= 0; i--)
                    buttonsLay.addView(views.get(i));
                buttonsLay.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            }
            // Compact cards drop the card stroke and hide the whole like, comment and share row.
            if (compact) {
                card.setStrokeWidth(0);
                buttonsLay.setVisibility(View.GONE);
            }
            // Lets clickable spans inside the post text receive taps.
            textView.setMovementMethod(ClickableMovementMethod.getInstance());
        }
    }

    /**
     * Row that opens the post composer; WallAdapter sets the avatar and both click targets at bind
     * time.
     */
    public static class ComposerViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView avatar;
        public ImageView composeButton;

        ComposerViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(2131558655, parent, false));
            avatar = itemView.findViewById(R.id.avatar);
            composeButton = itemView.findViewById(R.id.compose);
        }
    }

    /**
     * Adapter for feed rows. Header rows come first and posts follow. For example, with stories,
     * apps and the composer all present, positions 0 to 2 are headers and position 3 is
     * posts.get(0).
     */
    public static class WallAdapter extends RecyclerView.Adapter {
        List<PostItem> posts;
        /**
         * Keyed by positive user id; owner ids above zero are looked up here.
         */
        public SparseArray<UserOrGroup> userProfiles;
        /**
         * Keyed by the absolute group id; a negative owner id such as -42 is looked up as key 42.
         */
        public SparseArray<UserOrGroup> groupProfiles;
        RecyclerView recyclerView;
        /**
         * Starts false; setComposerVisible changes it and sends the matching insert or remove
         * notification.
         */
        private boolean showComposer;
        private List<StoryGroup> storyGroups = new ArrayList<>();
        /**
         * When set, this single card takes row 0 and the stories list is not shown, even if
         * storyGroups is non-empty.
         */
        private StoryGroup storyHeader;
        private List<UserProfile.AppButton> apps = new ArrayList<>();
        private SparseArray<UserProfile> profiles = new SparseArray<>();
        public UserProfile owner;
        /**
         * Receives the attachment layouts of recycled post rows and is passed to the attachment
         * fill helpers during bindPost.
         */
        private AttachmentHolder tracker;
        /**
         * Read both when post holders are created and while binding, so it has to be set before
         * the first bind.
         */
        public boolean compactMode = false;

        WallAdapter(RecyclerView rv, List<PostItem> posts, SparseArray<UserOrGroup> users, SparseArray<UserOrGroup> groups, AttachmentHolder tracker) {
            this.posts = posts;
            this.userProfiles = users;
            this.groupProfiles = groups;
            this.recyclerView = rv;
            this.tracker = tracker;
        }

        /**
         * Returns this, so it can be chained directly after createAdapter or attachAdapter.
         */
        public WallAdapter setCompactMode() {
            compactMode = true;
            return this;
        }

        public void setStoryGroups(List<StoryGroup> storyGroups, SparseArray<UserProfile> profiles) {
            // With news stories disabled in settings, the groups are never stored, so the stories
            // row never appears.
            if (AppSettings.isDisableNewsStories())
                return;
            this.storyGroups = storyGroups;
            this.profiles = profiles;
            // A full refresh is needed because the stories row appearing or disappearing shifts
            // the position of every row after it.
            notifyDataSetChanged();
        }

        /**
         * Stores the card's group and merges the given profiles into the user and group maps, so
         * onBindViewHolder can find the card owner's profile.
         */
        public void setStoryHeader(StoryGroup storyGroup, SparseArray<UserProfile> profiles) {
            this.storyHeader = storyGroup;
            for (int i = 0; i < profiles.size(); i++) {
                UserProfile profile = profiles.valueAt(i);
                // Positive ids are users. Negative ids are groups stored under their absolute
                // value, so a profile with id -7 goes into groupProfiles at key 7.
                if (profile.id > 0)
                    userProfiles.put(profile.id, profile.getPresenter());
                else groupProfiles.put(-profile.id, profile.getPresenter());
            }
            notifyDataSetChanged();
        }

        /**
         * Only a change between empty and non-empty sends a notification; replacing one non-empty
         * list with another only swaps the reference.
         */
        public void setApps(List<UserProfile.AppButton> apps) {
            boolean prevEmpty = this.apps.isEmpty();
            boolean currEmpty = apps.isEmpty();
            this.apps = apps;
            if (prevEmpty == currEmpty) return;
            int position = 0;
            // The apps row follows the stories row, so it sits at position 1 when a stories row or
            // story card is present and at 0 otherwise.
            if (!storyGroups.isEmpty() || storyHeader != null) position++;
            if (prevEmpty)
                notifyItemInserted(position);
            else notifyItemRemoved(position);
        }

        /**
         * Nothing happens when the value is unchanged, which keeps a repeated call from sending a
         * false insert or remove notification.
         */
        public void setComposerVisible(boolean composerVisible) {
            if (showComposer == composerVisible)
                return;
            showComposer = composerVisible;
            boolean storiesEmpty = storyGroups.isEmpty() && storyHeader == null;
            boolean appsEmpty = apps.isEmpty();
            // The composer follows the stories and apps rows; with both present it is inserted at
            // or removed from position 2.
            int position = 0;
            if (!storiesEmpty) position++;
            if (!appsEmpty) position++;
            if (composerVisible)
                notifyItemInserted(position);
            else notifyItemRemoved(position);
        }

        /**
         * Returns 4 for the story card, 3 for the stories list, 2 for apps, 1 for the composer,
         * and the default type for posts. For example, with no stories, apps present and the
         * composer shown, position 0 is type 2, position 1 is type 1 and position 2 is a post.
         */
        @Override
        public int getItemViewType(int position) {
            boolean storiesEmpty = storyGroups.isEmpty() && storyHeader == null;
            boolean appsEmpty = apps.isEmpty();
            // Checked before the stories list so the card wins row 0 when both are set.
            if (position == 0 && storyHeader != null)
                return 4;
            if (position == 0 && !storiesEmpty)
                return 3;
            if (position == (storiesEmpty ? 0 : 1) && !appsEmpty)
                return 2;
            if (position == (storiesEmpty ? 0 : 1) + (appsEmpty ? 0 : 1) && showComposer)
                return 1;
            return super.getItemViewType(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            switch (i) {
                case 4:
                    return new StoryCardViewHolder(viewGroup);
                case 3:
                    return new StoriesViewHolder(viewGroup);
                case 2:
                    return new AppsViewHolder(viewGroup);
                case 1:
                    return new ComposerViewHolder(viewGroup);
            }
            return new PostViewHolder(viewGroup, compactMode);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            boolean storiesEmpty = storyGroups.isEmpty() && storyHeader == null;
            boolean appsEmpty = apps.isEmpty();
            // The stories list binds only when no story card has taken row 0.
            if (i == 0 && !storiesEmpty && storyHeader == null) {
                // Rebinding just hands the current lists to the nested adapter and refreshes it;
                // the holder keeps its own layout manager and scroll position.
                if (viewHolder instanceof StoriesViewHolder) {
                    StoriesViewHolder storiesViewHolder = (StoriesViewHolder) viewHolder;
                    storiesViewHolder.storyGroups = storyGroups;
                    storiesViewHolder.profiles = profiles;
                    storiesViewHolder.storiesAdapter.notifyDataSetChanged();
                }
                return;
            }
            if (i == 0 && storyHeader != null) {
                StoryCardViewHolder storyCardViewHolder = (StoryCardViewHolder) viewHolder;
                int ownerId = storyHeader.ownerId;
                // The owner is looked up as a user first and then as a group under the negated id.
                // An empty UserOrGroup is used as a last resort, so bindStory always gets a
                // profile object.
                UserOrGroup user = userProfiles.get(ownerId);
                if (user == null)
                    user = groupProfiles.get(-ownerId);
                if (user == null)
                    user = new UserOrGroup();
                storyCardViewHolder.bindStory(storyHeader, user.toProfile());
                return;
            }
            if (i == (storiesEmpty ? 0 : 1) && !appsEmpty) {
                AppsViewHolder appsViewHolder = (AppsViewHolder) viewHolder;
                appsViewHolder.owner = owner;
                appsViewHolder.adapter.apps = apps;
                appsViewHolder.adapter.notifyDataSetChanged();
                return;
            }
            // Same offset the composer uses in getItemViewType: stories row plus apps row,
            // counting each only when present.
            if (i == (storiesEmpty ? 0 : 1) + (appsEmpty ? 0 : 1) && showComposer) {
                ComposerViewHolder composerViewHolder = (ComposerViewHolder) viewHolder;
                // Shows the owner's avatar when an owner is set, and otherwise the current
                // account's avatar.
                if (owner != null) {
                    composerViewHolder.avatar.setImageURI(owner.photo200);
                } else {
                    composerViewHolder.avatar.setImageURI(AccountManager.getCurrentAccount().avatar);
                }
                // Zero is used when no owner is set; the value is captured by both click lambdas
                // below.
                int id = owner != null ? owner.id : 0;
                composerViewHolder.composeButton.setOnClickListener(v -> openComposerWithAttaches(id, v));
                composerViewHolder.itemView.setOnClickListener(v -> openComposer(id, v));
                return;
            }
            // Subtracts every header row to get the post index. With the composer, stories and
            // apps all present, position 5 maps to posts.get(2).
            PostItem item = posts.get(i - (showComposer ? 1 : 0) - (storiesEmpty ? 0 : 1) - (appsEmpty ? 0 : 1));
            bindPost((PostViewHolder) viewHolder, item, 0);
        }

        private void openComposerWithAttaches(int id, View v) {
            ((MainActivity2) recyclerView.getContext())
                    .showFragment(PostComposeFragment.newGroupPostWithAttaches(id));
        }

        private void openComposer(int id, View v) {
            ((MainActivity2) recyclerView.getContext())
                    .showFragment(PostComposeFragment.newGroupPost(id));
        }

        /**
         * Fills a post card. For placeholder attachments it calls itself on the inner holder and
         * item with nestLevel one higher, and that level is passed on to the picture grid layout.
         */
        void bindPost(PostViewHolder viewHolder, PostItem item, int nestLevel) {
            viewHolder.boundItem = item;
            // Hands the card's root view to the text view; the setter's behaviour lives in
            // PassTextView.
            viewHolder.textView.setPassView(viewHolder.itemView);
            viewHolder.nameView.setText(VerifiedBadges.buildBadgedText(item.text, item.isFromAd, item.post.sourceId));
            viewHolder.avatar.setImageURI(item.avatarUrl);
            viewHolder.avatar.setAvatar(item.post.sourceId, item.text);
            viewHolder.header.setOnClickListener(v -> openPostAuthor(item, v));
            // Only the first attachment decides whether the picture grid is shown. If it is a
            // photo, GIF or video, every attachment of those three kinds goes into the grid.
            boolean postHasPictures = !item.post.attachments.isEmpty() && (item.post.attachments.get(0) instanceof PhotoAttachment
                    || item.post.attachments.get(0) instanceof GifDocument || item.post.attachments.get(0) instanceof Video);
            viewHolder.tagsLayout.setVisibility(postHasPictures ? View.VISIBLE : View.GONE);
            if (postHasPictures) {
                ArrayList<AttachmentGridLayout.LayoutItem> pics = new ArrayList<>();
                for (Attachment att : item.post.attachments) {
                    if (att instanceof PhotoAttachment) {
                        pics.add(((PhotoAttachment) att).photo);
                    } else if (att instanceof GifDocument) {
                        // GIF documents are wrapped in Photo so they match the grid's item type
                        // alongside photos and videos.
                        pics.add(new Photo((GifDocument) att));
                    } else if (att instanceof Video) {
                        pics.add((Video) att);
                    }
                }
                UiHelper.layoutItems(viewHolder.tagsLayout, pics, tracker, nestLevel);
            }
            // Margins are set again on every bind because holders are reused and an earlier bind
            // may have changed them.
            AttachmentsLayout.fillAttachments(item.post.attachments, viewHolder.attachmentsLayout, tracker);
            ViewGroup.MarginLayoutParams lp; lp = (ViewGroup.MarginLayoutParams) viewHolder.attachmentsLayout.getLayoutParams();
            lp.topMargin = SVApp.dpToPx(16);
            lp.setMarginEnd(SVApp.dpToPx(8));
            // Each PlaceholderAttachment gets its own card view inside the attachments area, and
            // its inner post is bound through the same bindPost.
            for (Attachment a : item.post.attachments) {
                if (a instanceof PlaceholderAttachment) {
                    PlaceholderAttachment placeholder = (PlaceholderAttachment) a;
                    // The source owner is looked up as a user first and then as a group under the
                    // negated id; it can stay null when neither map holds it.
                    UserOrGroup sourceOwner = userProfiles.get(placeholder.payload.sourceId);
                    if (sourceOwner == null)
                        sourceOwner = groupProfiles.get(-placeholder.payload.sourceId);
                    // When the outer post has no text, the attachments area is pulled up and
                    // widened so the inner card sits close to the header.
                    if (item.post.getTextString().isEmpty()) {
                        lp.topMargin = SVApp.dpToPx(4);
                        lp.setMarginStart(0);
                        lp.setMarginEnd(-SVApp.dpToPx(10));
                    }
                    MaterialCardView view = (MaterialCardView) placeholder.createHolder(
                            viewHolder.attachmentsLayout, sourceOwner).itemView;
                    // Elevation and radius are cleared so the inner card sits flat inside the
                    // outer card.
                    view.setCardElevation(0);
                    view.setRadius(0);
                    ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    lp2.setMarginStart(SVApp.dpToPx(6));
                    lp2.setMarginEnd(SVApp.dpToPx(12));
                    lp2.topMargin = SVApp.dpToPx(4);
                    lp2.bottomMargin = SVApp.dpToPx(4);
                    viewHolder.attachmentsLayout.addView(view);
                    viewHolder.attachmentsLayout.setVisibility(View.VISIBLE);
                    // Draws a 2dp stroke around the attachments area.
                    StrokeDrawable drawable = new StrokeDrawable();
                    drawable.setStroke(SVApp.dpToPx(2), SVApp.resolveColor(2130968784));
                    viewHolder.attachmentsLayout.setBackground(drawable);
                    // The recursion stops once an inner item contains no placeholder attachments.
                    bindPost(placeholder.attachmentView, placeholder.attachmentState, nestLevel + 1);
                }
            }
            // Text margins are set again on every bind, for the same recycling reason as the
            // attachment margins.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.textView.getLayoutParams();
            params.topMargin = SVApp.dpToPx(8);
            params.leftMargin = SVApp.dpToPx(16);
            params.rightMargin = SVApp.dpToPx(16);
            TextView likes = viewHolder.likeButton;
            TextView comments = viewHolder.commentButton;
            TextView share = viewHolder.shareButton;
            TextView views = viewHolder.viewsCount;
            // Listeners are set again on every bind so each lambda captures the item currently
            // shown, not one from an earlier bind of this holder.
            likes.setOnClickListener(v -> togglePostLike(item, viewHolder, v));
            likes.setOnLongClickListener(v -> onPostLongClick(item, v));
            // Compact rows leave the card click listener untouched, so tapping the card does not
            // open the post.
            if (!compactMode)
                viewHolder.itemView.setOnClickListener(v -> openPost(item, v));
            share.setOnClickListener(v -> showShareMenu(item, v));
            // Replies hide the comment button; other posts show their count, with zero shown as
            // empty text.
            if (!item.post.isReply()) {
                comments.setVisibility(View.VISIBLE);
                comments.setOnClickListener(v -> openComments(item, v));
                comments.setText(item.post.commentCount == 0 ? "" : TextUtils2.formatCount(item.post.commentCount));
            } else comments.setVisibility(View.GONE);
            share.setText(item.post.repostCount == 0 ? "" : TextUtils2.formatCount(item.post.repostCount));
            views.setText(TextUtils2.formatCount(item.post.viewCount));
            // INVISIBLE rather than GONE keeps the view's space in the button row when there are
            // no views.
            views.setVisibility(item.post.viewCount == 0 ? View.INVISIBLE : View.VISIBLE);
            // The expand button shows only for text that TextUtils2 reports as long, and never in
            // compact mode.
            viewHolder.actionButton.setVisibility(TextUtils2.isLongText(item.post.getTextString()) && !compactMode ? View.VISIBLE : View.GONE);
            if (item.post.copyright != null) {
                FeedPost.Copyright copyright = item.post.copyright;
                Uri uri = Uri.parse(copyright.link);
                String text = recyclerView.getResources().getString(2131886872, copyright.name);
                viewHolder.linkText.setText(text);
                viewHolder.linkText.setOnClickListener(v -> openLink(uri, v));
                viewHolder.linkText.setVisibility(View.VISIBLE);
            } else viewHolder.linkText.setVisibility(View.GONE);
            // A non-zero signerId shows the precomputed label and opens that signer's profile when
            // tapped.
            if (item.post.signerId != 0) {
                viewHolder.repostText.setText(item.repostLabel);
                viewHolder.repostLayout.setOnClickListener(v -> openSignerProfile(item, v));
                viewHolder.repostLayout.setVisibility(View.VISIBLE);
            } else viewHolder.repostLayout.setVisibility(View.GONE);
            // Finishes the parts that change after a like or an expand toggle: the like icon and
            // colours, the text, the expand label and the time line.
            bindPostActions(posts, recyclerView, viewHolder, item, true);
            // Compact rows get a large bottom margin under the card.
            if (compactMode) {
                ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) viewHolder.itemView.getLayoutParams();
                lp2.bottomMargin = SVApp.dpToPx(92);
            }
        }

        private void openPostAuthor(PostItem item, View v) {
            ((MainActivity2) recyclerView.getContext()).showFragment(ProfileFragment.newInstance(item.post.sourceId));
        }

        /**
         * The request type follows the current like state, and the expected new state is kept for
         * the callback. On success, the item is updated on the main thread and redrawn only if
         * this holder still shows the same item, because the holder may have been recycled for
         * another post in the meantime.
         */
        private void togglePostLike(PostItem item, PostViewHolder holder, View v) {
            AtomicBoolean userLiked = new AtomicBoolean();
            ApiRequest<Integer> request;
            if (item.post.userLiked) {
                request = new DeleteLike(AddLike.LikeType.POST, item.post.ownerId, item.post.postId);
                userLiked.set(false);
            } else {
                request = new AddLike(AddLike.LikeType.POST, item.post.ownerId, item.post.postId);
                userLiked.set(true);
            }
            request.exec(new ApiCallback<Integer>() {
                @Override
                public void onSuccess(Integer result) {
                    UiHelper.mainHandler.post(() -> {
                        item.post.userLiked = userLiked.get();
                        // The count comes from the server response, not from the local value plus
                        // or minus one.
                        item.post.likeCount = result;
                        if (holder.boundItem == item)
                            bindPostActions(posts, recyclerView, holder, item, false);
                    });
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                }
            });
        }

        /**
         * Opens the list of likers only when there is at least one like; the event is consumed
         * either way.
         */
        private boolean onPostLongClick(PostItem item, View v) {
            if (item.post.likeCount > 0)
                ((MainActivity2) recyclerView.getContext()).showFragment(
                        UserListFragment2.newInstance("post", item.post.ownerId, item.post.postId));
            return true;
        }

        /**
         * Posts are addressed as owner and post id joined by an underscore; owner -42 and post 7
         * give "-42_7".
         */
        private void openPost(PostItem item, View v) {
            ((MainActivity2) recyclerView.getContext()).showFragment(PostViewFragment
                    .newPostFragment(item.post.ownerId + "_" + item.post.postId));
        }

        /**
         * Opens the share and attachment sheet for this post, forwarding the item's isLast flag.
         */
        private void showShareMenu(PostItem item, View v) {
            AttachmentMenuSheet.show(((MainActivity2) recyclerView.getContext())
                    .getSupportFragmentManager(), new WallPost(item.post), item.isLast);
        }

        private void openComments(PostItem item, View v) {
            ((MainActivity2) recyclerView.getContext()).showFragment(
                    CommentsFragment.newInstance(item.post.ownerId, item.post.postId));
        }

        private static void openLink(Uri uri, View v) {
            v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

        private static void openSignerProfile(PostItem item, View v) {
            ((MainActivity2) v.getContext()).showFragment(ProfileFragment.newInstance(item.post.signerId));
        }

        /**
         * Called from bindPost, from the like callback and from toggleExpanded; it sets only views
         * whose state can change, and the more-button listener again.
         */
        private void bindPostActions(List<PostItem> posts, RecyclerView recyclerView, PostViewHolder viewHolder, PostItem item, boolean firstBind) {
            TextView likes = viewHolder.likeButton;
            TextView comments = viewHolder.commentButton;
            TextView share = viewHolder.shareButton;
            TextView views = viewHolder.viewsCount;
            viewHolder.moreButton.setOnClickListener(v -> showPostMenu(item, recyclerView, posts, v));
            int tint = ColorUtils2.resolveThemeColor(2130969167);
            // The icon is chosen from the like state; its bounds have to be set because
            // setCompoundDrawablesRelative draws with the drawable's existing bounds.
            Drawable likeIcon = recyclerView.getContext().getDrawable(item.post.userLiked ?
                    2131231080 :
                    2131231081);
            int iconSize = SVApp.dpToPx(24);
            likeIcon.setBounds(0, 0, iconSize, iconSize);
            likes.setCompoundDrawablesRelative(likeIcon, null, null, null);
            // Index 0 is the start drawable, so these views need a start drawable in the layout.
            share.getCompoundDrawablesRelative()[0].setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            comments.getCompoundDrawablesRelative()[0].setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            views.getCompoundDrawablesRelative()[0].setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            // A liked post uses the same accent colour for the icon and the count; otherwise both
            // use the theme tint.
            likes.getCompoundDrawablesRelative()[0].setColorFilter(item.post.userLiked ? SVApp.resolveColor(2130968784) : tint, PorterDuff.Mode.SRC_IN);
            likes.setTextColor(item.post.userLiked ? SVApp.resolveColor(2130968784) : tint);
            likes.setText(item.post.likeCount == 0 ? "" : TextUtils2.formatCount(item.post.likeCount));
            likes.setSelected(item.post.userLiked);
            Button button = viewHolder.actionButton;
            TextView source = viewHolder.sourceView;
            TextView textView = viewHolder.textView;
            // The label depends on the collapsed state and changes with each toggle.
            button.setText(item.isCollapsed ? 2131886234 : 2131886412);
            // The full text is requested only when the item is expanded and the adapter is not
            // compact.
            textView.setText(item.post.getText(!item.isCollapsed && !compactMode));
            // Posts with zoomText use a light font at 22sp; the others go back to the default
            // typeface at 16sp, which matters because holders are reused.
            if (item.post.zoomText) {
                UiHelper.setRegularLightFont(textView);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            } else {
                textView.setTypeface(Typeface.DEFAULT);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            // Posts with empty text hide the text view completely.
            textView.setVisibility(item.post.getTextString().isEmpty() ? View.GONE : View.VISIBLE);
            // Runs after setText because Linkify adds spans to the text already set.
            Linkify.addLinks(textView, Linkify.WEB_URLS);
            button.setOnClickListener(v -> toggleExpanded(item, recyclerView, viewHolder, v));
            // "p" is a placeholder replaced by the pin icon span below
            String sourceText = (item.post.pinned ? "p" : "") + "%s";
            // The format fills %s with the relative post time; a pinned post gets "p" followed by
            // that time, and only character 0 is covered by the icon.
            Spannable sourceLine = new SpannableString(String.format(
                    sourceText, TimeFormatUtils.formatRelativeTime(SVApp.instance, item.post.date)));
            // The icon height follows the source text size plus 6px; a 42px text size gives a 48px
            // square icon.
            int pinHeight = Math.round(source.getTextSize() + 6);
            if (item.post.pinned) {
                Drawable pinIcon = recyclerView.getContext().getDrawable(2131231225);
                pinIcon.setColorFilter(source.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
                pinIcon.setBounds(0, 0, pinHeight, pinHeight);
                // The pin is bottom-aligned with the text.
                ImageSpan pinSpan = new ImageSpan(pinIcon, DynamicDrawableSpan.ALIGN_BOTTOM);
                // The span covers only index 0 to 1, so the pin is drawn in place of the "p"
                // character.
                sourceLine.setSpan(pinSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            source.setText(sourceLine);
        }

        /**
         * Builds the post menu: add or remove favorites depending on the current state, edit only
         * when canEdit, both copy actions, and delete only when canDelete, flagged as destructive.
         */
        private void showPostMenu(PostItem item, RecyclerView recyclerView, List posts, View v) {
            List<ActionSheetDialog.ActionSheetItem> items = new ArrayList<>();
            items.add(item.post.favorite ? new ActionSheetDialog.ActionSheetItem(
                    R.id.menu_remove_from_favorites, 2131886533)
                    : new ActionSheetDialog.ActionSheetItem(
                    R.id.menu_add_to_favorites, 2131886532));
            if (item.post.canEdit)
                items.add(new ActionSheetDialog.ActionSheetItem(
                        R.id.menu_edit, 2131886348));
            items.add(new ActionSheetDialog.ActionSheetItem(
                    R.id.menu_copy_link, 2131886271));
            items.add(new ActionSheetDialog.ActionSheetItem(
                    R.id.menu_copy_text, 2131886275));
            if (item.post.canDelete)
                items.add(new ActionSheetDialog.ActionSheetItem(
                        R.id.menu_delete, 2131886296, true));
            UiHelper.createActionSheet(v.getContext()).setItems(items)
                    .setClickListener(menuItem -> onPostMenuItemSelected(recyclerView, item, posts, menuItem))
                    .present();
        }

        /**
         * Returns true for every id this menu adds and false for anything else.
         */
        private boolean onPostMenuItemSelected(RecyclerView recyclerView, PostItem item, List posts, ActionSheetDialog.ActionSheetItem menuItem) {
            switch (menuItem.value) {
                case R.id.menu_add_to_favorites:
                    // The favorite flag changes only after the request succeeds; the toast is
                    // posted to the main handler so it is shown on the main thread.
                    new AddPost(item.post.ownerId, item.post.postId).exec(new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            item.post.favorite = true;
                            UiHelper.mainHandler.post(() -> Toast.makeText(SVApp.instance, 2131886534, Toast.LENGTH_SHORT).show());
                        }

                        @Override
                        public void onFailed(Exception e) {
                            e.printStackTrace();
                        }
                    });
                    return true;
                case R.id.menu_remove_from_favorites:
                    new RemovePost(item.post.ownerId, item.post.postId).exec(new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            item.post.favorite = false;
                            UiHelper.mainHandler.post(() -> Toast.makeText(SVApp.instance, 2131886535, Toast.LENGTH_SHORT).show());
                        }

                        @Override
                        public void onFailed(Exception e) {
                            e.printStackTrace();
                        }
                    });
                    return true;
                case R.id.menu_edit:
                    ((MainActivity2) recyclerView.getContext()).showFragment(
                            PostComposeFragment.newGroupPost(item.post.ownerId > 0
                                    ? 0 : -item.post.ownerId).setEditId(item.post.postId)
                                    .setDraft(item.post));
                    return true;
                case R.id.menu_copy_link:
                    // The copied link joins the owner and post id with an underscore, like the
                    // post key used by openPost.
                    TextUtils2.copyToClipboard("https://vk.com/wall" + item.post.ownerId + "_" + item.post.postId);
                    return true;
                case R.id.menu_copy_text:
                    ((ClipboardManager) SVApp.instance.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("sova_name", item.post.getTextString()));
                    Toast.makeText(SVApp.instance, 2131886274, Toast.LENGTH_SHORT).show();
                    return true;
                case R.id.menu_delete:
                    // On success, the item is removed from the list and the whole adapter
                    // refreshed on the main thread; a full refresh is used because the removal
                    // shifts every later position.
                    new DeletePost(item.post.ownerId, item.post.postId).exec(new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            UiHelper.mainHandler.post(() -> {
                                Toast.makeText(SVApp.instance, 2131886304, Toast.LENGTH_SHORT).show();
                                posts.remove(item);
                                WallAdapter.this.notifyDataSetChanged();
                            });
                        }

                        @Override
                        public void onFailed(Exception e) {
                            e.printStackTrace();
                        }
                    });
                    return true;
            }
            return false;
        }

        /**
         * Redraws only the text and button state of this holder instead of notifying the adapter,
         * so the row is not rebound or animated.
         */
        private void toggleExpanded(PostItem item, RecyclerView recyclerView, PostViewHolder viewHolder, View v) {
            item.isCollapsed = !item.isCollapsed;
            bindPostActions(posts, recyclerView, viewHolder, item, false);
        }

        /**
         * The stories row, or the story card in its place, counts as one row. Apps and composer rows
         * add one each when present.
         */
        @Override
        public int getItemCount() {
            // For example, 10 posts with the composer and a stories row but no apps gives 12 rows.
            return (posts == null ? 0 : posts.size()) + (showComposer ? 1 : 0) +
                    (storyGroups.isEmpty() && storyHeader == null ? 0 : 1) + (apps.isEmpty() ? 0 : 1);
        }

        @Override
        public long getItemId(int position) {
            boolean storiesEmpty = storyGroups.isEmpty() && storyHeader == null;
            boolean appsEmpty = apps.isEmpty();
            // Fixed ids for the header rows, out of the range used by posts
            if (position == 0 && (!storiesEmpty || storyHeader != null))
                return Long.MAX_VALUE;
            // The apps row and composer row also get fixed ids from the far end of the long range.
            if (position == (storiesEmpty ? 0 : 1) && !appsEmpty)
                return Long.MIN_VALUE + 2;
            if (showComposer && position == (storiesEmpty ? 0 : 1) + (appsEmpty ? 0 : 1)) {
                return Long.MIN_VALUE;
            }
            position -= showComposer ? 1 : 0;
            position -= storiesEmpty ? 0 : 1;
            position -= appsEmpty ? 0 : 1;
            // Positions past the end of the post list return -1.
            if (position >= posts.size())
                return -1;
            FeedPost post = posts.get(position).post;
            // Puts the owner id in the high 32 bits and adds the post id; owner 5 and post 7 give
            // 5 × 2^32 + 7 = 21474836487. These ids matter because createAdapter enables stable
            // ids.
            return ((long) post.ownerId << 32) + post.postId;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof PostViewHolder) {
                PostViewHolder postViewHolder = (PostViewHolder) holder;
                tracker.releaseView(postViewHolder.attachmentsLayout);
                tracker.releaseView(postViewHolder.tagsLayout);
            }
        }
    }

    /**
     * One row that lists app buttons vertically; the owner set at bind time is used to build each
     * app's launch link.
     */
    private static class AppsViewHolder extends RecyclerView.ViewHolder {
        private UserProfile owner;
        private AppsAdapter adapter = new AppsAdapter();

        AppsViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(2131558680, parent, false));
            RecyclerView rv = itemView.findViewById(2131361962);
            rv.setLayoutManager(new LinearLayoutManager(parent.getContext()));
            rv.setAdapter(adapter);
            rv.addItemDecoration(new ListDividerDecoration(parent.getContext()));
        }

        private class AppsAdapter extends RecyclerView.Adapter {
            private List<UserProfile.AppButton> apps = new ArrayList<>();

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                bindApp((AppItemViewHolder) holder, position);
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return createAppHolder(parent, viewType);
            }

            public AppItemViewHolder createAppHolder(ViewGroup parent, int viewType) {
                return new AppItemViewHolder(parent);
            }

            public void bindApp(AppItemViewHolder holder, int position) {
                UserProfile.AppButton button = apps.get(position);
                holder.titleView.setText(button.title);
                holder.iconView.setImageURI(button.image.url);
                holder.itemView.setOnClickListener(v -> openApp(button, v));
            }

            private void openApp(UserProfile.AppButton button, View v) {
                // The link joins the app id and the owner's id with an underscore, so owner has to
                // be set before an app is tapped.
                String url = "https://vk.com/app" + button.appId + "_" + owner.getOwnerId();
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            @Override
            public int getItemCount() {
                return apps.size();
            }

            @Override
            public long getItemId(int position) {
                return apps.get(position).appId << apps.get(position).title.hashCode() + 32;
            }

            private class AppItemViewHolder extends RecyclerView.ViewHolder {
                private TextView titleView;
                private SimpleDraweeView iconView;

                AppItemViewHolder(ViewGroup parent) {
                    super(LayoutInflater.from(parent.getContext()).inflate(2131558679, parent, false));
                    titleView = itemView.findViewById(2131362662);
                    iconView = itemView.findViewById(2131362661);
                }
            }
        }
    }

    /**
     * Shows a single story group as a card and acts as the StoriesDialog data source, with that
     * one group at index 0.
     */
    private static class StoryCardViewHolder extends RecyclerView.ViewHolder implements StoriesDialog.StoriesSource {
        private MaterialCardView card;
        private Context context;
        private UserProfile profile;
        private StoryGroup storyGroup;
        private List<StoryGroup> stories = Collections.emptyList();

        private StoryCardViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(2131558720, parent, false));
            card = (MaterialCardView) itemView;
            context = parent.getContext();
            // A tap opens the stories dialog at index 0, with this holder supplying stories,
            // thumbnails and profiles.
            itemView.setOnClickListener(v -> openStory(parent, v));
        }

        public void bindStory(StoryGroup item, UserProfile profile) {
            this.storyGroup = item;
            // Wrapped in a one-element list so the dialog sees exactly this group.
            this.stories = Collections.singletonList(item);
            this.profile = profile;
        }

        private void openStory(ViewGroup parent, View v) {
            new StoriesDialog(parent.getContext(), 0, this).show();
        }

        @Override
        public boolean isTransitionEnabled() {
            return true;
        }

        @Override
        public void openProfile(int ownerId) {
            ((MainActivity2) context)
                    .showFragment(ProfileFragment.newInstance(ownerId));
        }

        @Override
        public Rect getThumbnailBounds(int ownerId) {
            Rect rect = new Rect();
            // The global rect of the card's first child gives the dialog where to start its
            // transition.
            card.getChildAt(0).getGlobalVisibleRect(rect);
            return rect;
        }

        @Override
        public float getThumbnailRadius(int ownerId) {
            return SVApp.dpToPx(6);
        }

        @Override
        public Activity getHostActivity() {
            return (Activity) card.getContext();
        }

        /**
         * The card holds one group and has no list to scroll, so this does nothing.
         */
        @Override
        public void scrollToStory(int ownerId) {
        }

        /**
         * The thumbnail comes from the first story item: a preview URL for video, the tallest
         * photo size for photos, and null for any other type.
         */
        @Override
        public String getThumbnailUrl(int ownerId) {
            StoryGroup.StoryItem item = storyGroup.items.get(0);
            switch (item.type) {
                case VIDEO:
                    return item.video.getPreviewUrl();
                case PHOTO:
                    return item.photo.getTallest().url;
            }
            return null;
        }

        @Override
        public List<StoryGroup> getStories() {
            return stories;
        }

        @Override
        public UserProfile getProfile(int ownerId) {
            return profile;
        }
    }

    /**
     * Horizontal list of story groups. Its nested adapter reads the storyGroups and profiles
     * fields, which WallAdapter replaces at bind time before calling notifyDataSetChanged.
     */
    private static class StoriesViewHolder extends RecyclerView.ViewHolder implements StoriesDialog.StoriesSource {
        private List<StoryGroup> storyGroups = new ArrayList<>();
        private SparseArray<UserProfile> profiles = new SparseArray<>();
        /**
         * Field initializers run after the super constructor call, so itemView is already inflated
         * when this lookup happens.
         */
        private RecyclerView storiesList = itemView.findViewById(R.id.storiesList);
        private LinearLayoutManager layoutManager;
        private RecyclerView.Adapter storiesAdapter;

        StoriesViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(2131558718, parent, false));
            this.layoutManager = new LinearLayoutManager(parent.getContext());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            storiesList.setLayoutManager(layoutManager);

            this.storiesAdapter = new RecyclerView.Adapter() {
                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    bindStory(((StoryViewHolder) holder), position);
                }

                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return createStoryHolder(parent, viewType);
                }

                public StoryViewHolder createStoryHolder(ViewGroup parent, int viewType) {
                    return new StoryViewHolder(parent);
                }

                public void bindStory(StoryViewHolder holder, int position) {
                    StoryGroup storyGroup = storyGroups.get(position);
                    // Profiles are keyed by the group's signed owner id, so every shown group
                    // needs a matching profile entry.
                    UserProfile profile = profiles.get(storyGroup.ownerId);
                    holder.nameView.setText(profile.getDisplayName());
                    StoryGroup.StoryItem item = storyGroup.items.get(0);
                    Resources resources = holder.itemView.getResources();
                    String photoUrl = null;
                    switch (item.type) {
                        case PHOTO:
                            // Photo stories load the size found for a width taken from a dimension
                            // resource; video stories load the preview image.
                            photoUrl = item.photo.findByWidth(resources.getDimensionPixelSize(2131165611)).url;
                            break;
                        case VIDEO:
                            photoUrl = item.video.getPreviewUrl();
                            break;
                    }
                    holder.photoView.setImageURI(photoUrl);
                    // Only the first item gets a 4dp start margin and only the last a 4dp end
                    // margin. With three items, position 0 has start 4, position 2 has end 4, and
                    // position 1 has neither; all values are reset on each bind because holders
                    // are reused.
                    ViewGroup.MarginLayoutParams lp; lp = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                    lp.setMarginStart(SVApp.dpToPx(
                            position == 0 ? 4 : 0));
                    lp.setMarginEnd(SVApp.dpToPx(
                            position == getItemCount() - 1 ? 4 : 0));
                    // The position captured here becomes the dialog's starting index.
                    holder.itemView.setOnClickListener(v -> openStory(parent, position, v));
                }

                private void openStory(ViewGroup parent, int position, View v) {
                    new StoriesDialog(parent.getContext(), position, StoriesViewHolder.this).show();
                }

                @Override
                public int getItemCount() {
                    return storyGroups.size();
                }

                @Override
                public long getItemId(int position) {
                    // Stable ids come from the owner id, so each owner can appear only once in the
                    // list.
                    return storyGroups.get(position).ownerId;
                }
            };
            // Set before setAdapter, because RecyclerView refuses to change stable-id mode once an
            // adapter has observers.
            storiesAdapter.setHasStableIds(true);
            storiesList.setAdapter(storiesAdapter);
        }

        @Override
        public void openProfile(int ownerId) {
            ((MainActivity2) storiesList.getContext())
                    .showFragment(ProfileFragment.newInstance(ownerId));
        }

        /**
         * Returns null when the owner is not in the list or its row is not currently laid out.
         */
        @Override
        public Rect getThumbnailBounds(int ownerId) {
            Rect rect = null;
            int pos = findStoryPosition(ownerId);
            if (pos != -1) {
                View v = layoutManager.findViewByPosition(pos);
                if (v != null) {
                    rect = new Rect();
                    ((ViewGroup) v).getChildAt(0).getGlobalVisibleRect(rect);
                }
            }
            return rect;
        }

        @Override
        public float getThumbnailRadius(int ownerId) {
            return SVApp.dpToPx(6);
        }

        @Override
        public Activity getHostActivity() {
            return (Activity) storiesList.getContext();
        }

        /**
         * Scrolls the row to the given owner's story group; unknown owners are ignored.
         */
        @Override
        public void scrollToStory(int ownerId) {
            int pos = findStoryPosition(ownerId);
            if (pos != -1) {
                storiesList.scrollToPosition(pos);
            }
        }

        @Override
        public String getThumbnailUrl(int ownerId) {
            String photoUrl = null;
            int pos = findStoryPosition(ownerId);
            if (pos != -1) {
                StoryGroup.StoryItem item = storyGroups.get(pos).items.get(0);
                switch (item.type) {
                    case PHOTO:
                        photoUrl = item.photo.getTallest().url;
                        break;
                    case VIDEO:
                        photoUrl = item.video.getPreviewUrl();
                        break;
                }
            }
            return photoUrl;
        }

        @Override
        public List<StoryGroup> getStories() {
            return storyGroups;
        }

        @Override
        public UserProfile getProfile(int ownerId) {
            return profiles.get(ownerId);
        }

        /**
         * Linear search that returns the first group with this owner, or -1 if none matches.
         */
        private int findStoryPosition(int ownerId) {
            for (int i = 0; i < storyGroups.size(); i++) {
                if (storyGroups.get(i).ownerId == ownerId) {
                    return i;
                }
            }
            return -1;
        }

        private class StoryViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;
            private SimpleDraweeView photoView;

            StoryViewHolder(ViewGroup parent) {
                super(LayoutInflater.from(parent.getContext()).inflate(2131558719, parent, false));
                nameView = itemView.findViewById(R.id.name);
                photoView = itemView.findViewById(R.id.photo);
                // Tints each story tile's background with a theme colour using SRC_ATOP.
                itemView.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
                itemView.setBackgroundTintList(ColorStateList.valueOf(
                        SVApp.resolveColor(2130969341)));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            accountId = savedInstanceState.getInt("account");
        // The view model is scoped to the activity, so other fragments of that activity share the
        // same feed data.
        viewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(FeedViewModel.class);
        NewsfeedListsRequest.NewsfeedList defaultList = AppSettings.getDefaultNewsList();
        // A default list with id 0 leaves the view model's filter untouched; any other list goes
        // through setCategory, which also starts a refresh.
        if (defaultList.id != 0)
            setCategory(defaultList);
        // Registered here and removed in onDestroy, so account changes reach this fragment for its
        // whole lifetime.
        AccountManager.addListener(this);
        attachmentHolder.attach(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The items and stories observers both go through recyclerView's adapter, so the list view
        // has to exist by the time they fire.
        viewModel.getItems().observe(this, this::updatePosts);
        viewModel.getStoryGroups().observe(this, this::setAdapterData);
        viewModel.getState().observe(this, this::onLoadStateChanged);
        // The toolbar height sets the list's top inset, so every toolbar layout pass recomputes
        // it.
        getToolbar().addOnLayoutChangeListener(this::onLayoutChanged);
    }

    /**
     * Refills the shared list in place instead of replacing it, because the adapter holds this
     * exact list instance.
     */
    private void updatePosts(List<PostItem> postItems) {
        posts.clear();
        posts.addAll(postItems);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void setAdapterData(List<StoryGroup> storyList) {
        ((WallAdapter) recyclerView.getAdapter()).setStoryGroups(storyList, viewModel.getProfiles());
    }

    private void onLoadStateChanged(LoadState state) {
        switch (state) {
            case LOADING:
                showLoading();
                break;
            case LOADED:
                showContent();
                break;
            case ERROR:
                showError();
                break;
        }
    }

    /**
     * Replaces the top inset decoration with one sized to the current toolbar height and pads the
     * shimmer placeholder by the same amount.
     */
    private void onLayoutChanged(View v, int l, int t, int r, int b, int oL, int oT, int oR, int oB) {
        if (headerDecoration != null)
            recyclerView.removeItemDecoration(headerDecoration);
        int topPadding = getToolbar().getHeight();
        headerDecoration = new InsetDecoration(getToolbar().getHeight(), 0, 1, 1);
        recyclerView.addItemDecoration(headerDecoration);
        shimmerLayout.setPadding(0, topPadding, 0, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("account", this.accountId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountManager.removeListener(this);
        attachmentHolder.detach(getActivity());
    }

    @Override
    public void onAccountChanged(AccountInfo oldAccount, AccountInfo newAccount) {
        // Refreshes only when the account really changed, so repeated notices for the same account
        // do not reload the feed.
        if (newAccount.id != accountId) {
            accountId = newAccount.id;
            onRefresh();
        }
    }

    @Override
    public boolean handleBackPress() {
        // When the first visible row is not row 0 and the list has rows, the back press is
        // consumed to scroll to the top; otherwise false lets the host handle it.
        if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() != 0 &&
                recyclerView.getAdapter().getItemCount() != 0) {
            recyclerView.smoothScrollToPosition(0);
            return true;
        }
        return false;
    }

    public void setCategory(NewsfeedListsRequest.NewsfeedList list) {
        // Stores the list for getTitle, applies it as the view model filter, and reloads.
        currentCategory = list;
        viewModel.applyFilter(list);
        onRefresh();
    }

    @Override
    protected View createShimmerView() {
        return ShimmerLoadingFragment.createPlaceholderView(getContext(), 2131558701);
    }

    @Override
    protected View createListView() {
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setId(R.id.list);
        LinearLayoutManager layoutManager = new FastScrollLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter shares the view model's user and group maps, so profiles added by
        // setStoryHeader land in the same maps the feed uses.
        WallAdapter adapter = attachAdapter(recyclerView, posts, viewModel.getUserInfo(),
                viewModel.getGroupInfo(), attachmentHolder);
        adapter.setComposerVisible(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Loads the next page once the last visible position is within five of the view
                // model's item count. With 40 items, reaching position 35 triggers loadMore,
                // unless a load is already running or no more pages exist.
                if (!isLoading() && layoutManager.findLastVisibleItemPosition() >= viewModel.getItemCount() - 5
                        && viewModel.hasMore())
                    viewModel.loadMore();
            }
        });
        getToolbar().setOnClickListener(this::onToolbarClick);
        UiHelper.attachScrollFade(recyclerView, contentView);
        return recyclerView;
    }

    private void onToolbarClick(View v) {
        // A toolbar tap scrolls to the top, but only when the view model holds items.
        if (viewModel.getItemCount() != 0) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public CharSequence getTitle() {
        return (currentCategory == null ? AppSettings.getDefaultNewsList() : currentCategory).title;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    /**
     * recyclerView may still be null when this runs from onCreate through setCategory, before the
     * view exists.
     */
    @Override
    protected void onRefresh() {
        // Reloads the feed and jumps back to the first row.
        viewModel.refresh();
        if (recyclerView != null)
            recyclerView.scrollToPosition(0);
    }

    @Override
    protected boolean isCacheable() {
        return false;
    }

    public static WallAdapter createAdapter(RecyclerView rv, List<PostItem> posts, SparseArray<UserOrGroup> users,
                                            SparseArray<UserOrGroup> groups, AttachmentHolder tracker) {
        // Stable ids are switched on here, so getItemId's per-row ids decide how RecyclerView
        // matches rows across updates.
        WallAdapter adapter = new WallAdapter(rv, posts, users, groups, tracker);
        adapter.setHasStableIds(true);
        return adapter;
    }

    public static WallAdapter attachAdapter(RecyclerView rv, List<PostItem> posts, SparseArray<UserOrGroup> users,
                                            SparseArray<UserOrGroup> groups, AttachmentHolder tracker) {
        // Builds the adapter through createAdapter so stable ids are set before the adapter is
        // attached to the list.
        WallAdapter adapter = createAdapter(rv, posts, users, groups, tracker);
        rv.setAdapter(adapter);
        return adapter;
    }
}
