/*
 * Shows two tabs of a conversation's shared attachments: photos in a three-column grid and links
 * in a list, each loaded page by page with the history-attachments request. The outer fragment
 * reads peer and group ids from its arguments and hands them to each tab, both as arguments and
 * through MFragment.setPeerGroup. Each tab keeps its items and its paging cursor in a ViewModel. A
 * load posts the next cursor, then on the fragment's handler clears the list for a first page,
 * appends the new items and reports completion; the LiveData observer then swaps the adapter's
 * list and refreshes it. Scrolling near the end starts the next load while a cursor is present,
 * and link rows can open the chat at their source message through navigate.
 */
package ru.quavorio.sovalite.fragments.messages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.attachments.LinkAttachment;
import ru.quavorio.sovalite.attachments.PhotoAttachment;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.fragments.base.BigTabsFragment;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.base.ToolbarFragment;
import ru.quavorio.sovalite.fragments.general.PhotosFragment;
import ru.quavorio.sovalite.im.api.Conversation;
import ru.quavorio.sovalite.im.api.Message;
import ru.quavorio.sovalite.im.api.MessagesGetById;
import ru.quavorio.sovalite.im.api.MessagesGetConversationsById;
import ru.quavorio.sovalite.im.api.MessagesGetHistoryAttachments;
import ru.quavorio.sovalite.utils.general.DrawableUtils;
import ru.quavorio.sovalite.utils.general.TextUtils;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.utils.generic.VKArrayList;

public class ChatAttachmentsFragment extends BigTabsFragment {
    private static final String EXTRA_PEER = "peer_id";
    private static final String EXTRA_GROUP_ID = "group_id";

    private int peerId;
    private int groupId;

    /**
     * Lets onCreate pass the ids to the tabs without knowing their concrete classes.
     */
    private interface MFragment {
        void setPeerGroup(int peerId, int groupId);
    }

    @Override
    protected ToolbarFragment[] createFragments() {
        // Tab order is photos first, then links.
        return new ToolbarFragment[]{createInnerFragment(ChatPhotosFragment.class),
                createInnerFragment(ChatLinksFragment.class)};
    }

    /**
     * Creates the tab through its public no-argument constructor. On any exception it prints the
     * stack trace and returns null, so the array can contain null.
     */
    private ToolbarFragment createInnerFragment(Class<? extends ToolbarFragment> cls) {
        try {
            ToolbarFragment fragment = cls.newInstance();
            // Uses the current field values. If this runs before onCreate has read the arguments
            // they are still 0, and the setPeerGroup pass in onCreate overwrites them.
            fragment.setArguments(createArgs(peerId, groupId));
            return fragment;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) throw new RuntimeException("No arguments!");
        peerId = args.getInt(EXTRA_PEER);
        groupId = args.getInt(EXTRA_GROUP_ID);
        // fragments comes from the base class. When it is already built, each tab that implements
        // MFragment gets the ids read just above and has its arguments replaced.
        if (fragments != null) {
            for (ToolbarFragment fr : fragments) {
                if (fr instanceof MFragment) {
                    ((MFragment) fr).setPeerGroup(peerId, groupId);
                }
            }
        }
    }

    /**
     * Writes the same two keys as createArgs. onCreate reads them back and throws if no arguments
     * were set at all.
     */
    public static ChatAttachmentsFragment create(int peerId, int groupId) {
        ChatAttachmentsFragment fragment = new ChatAttachmentsFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_PEER, peerId);
        args.putInt(EXTRA_GROUP_ID, groupId);
        fragment.setArguments(args);
        return fragment;
    }

    private static Bundle createArgs(int peerId, int groupId) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_PEER, peerId);
        args.putInt(EXTRA_GROUP_ID, groupId);
        return args;
    }

    /**
     * Two chained requests. The first loads the message by id to learn its peer id, the second
     * loads that conversation, and then a chat is opened on it that loads at the message. Either
     * failure only prints the stack trace, so nothing changes on screen.
     */
    private static void navigate(Activity act, int groupId, int messageId) {
        new MessagesGetById(groupId, messageId).exec(new ApiCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                // Only the first returned message is used, and only the first returned
                // conversation below.
                Message msg = messages.get(0);
                new MessagesGetConversationsById(groupId, msg.peerId).exec(new ApiCallback<List<Conversation>>() {
                    @Override
                    public void onSuccess(List<Conversation> conversations) {
                        // Navigation is posted to uiHandler instead of running in the callback.
                        // act has to be a ContainerActivity, otherwise the cast throws
                        // ClassCastException.
                        ViewUtils.uiHandler.post(() -> {
                            ((ContainerActivity) act).navigate(ChatFragment.createNew(conversations.get(0))
                                    .withOnLoadMessage(messageId));
                        });
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Photo tab: a three-column grid filled page by page with photo attachments from the
     * conversation history.
     */
    public static class ChatPhotosFragment extends RecyclerLoaderFragment implements MFragment {
        private int peerId;
        private int groupId;

        private ChatPhotosViewModel viewModel;

        /**
         * mPhotos and mRawPhotos are parallel lists: index i in both refers to the same photo, so
         * a grid position can be passed to the image viewer unchanged.
         */
        private VKArrayList<AttachWrapper<PhotoAttachment>> mPhotos = new VKArrayList<>();
        private ArrayList<Photo> mRawPhotos = new ArrayList<>();

        @Override
        public void setPeerGroup(int peerId, int groupId) {
            this.peerId = peerId;
            this.groupId = groupId;
            // Replacing the arguments keeps the ids when the framework recreates this tab, because
            // onCreate reads them back from the arguments.
            setArguments(createArgs(peerId, groupId));
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                peerId = args.getInt(EXTRA_PEER);
                groupId = args.getInt(EXTRA_GROUP_ID);
            }
            // The ViewModel is scoped to this fragment, so the list and the cursor survive a
            // configuration change.
            viewModel = ViewModelProviders.of(this).get(ChatPhotosViewModel.class);
            // Each emission is a new list (see addPhotos), so the observer rebuilds the raw photo
            // list in the same order and refreshes the whole adapter.
            viewModel.photos.observe(this, (photos) -> {
                mPhotos = photos;
                mRawPhotos = new ArrayList<>(mPhotos.size());
                for (AttachWrapper<PhotoAttachment> wrapper : mPhotos) mRawPhotos.add(wrapper.att.photo);
                getAdapter().notifyDataSetChanged();
            });
        }

        @Override
        protected RecyclerView.LayoutManager createLayoutManager() {
            // Three columns, matching getSpanCount and the width / 3 tile size used in
            // onBindViewHolder.
            return new GridLayoutManager(getActivity(), 3);
        }

        @NonNull
        @Override
        protected RecyclerView.Adapter<PhotosFragment.PhotoHolder> createAdapter() {
            RecyclerView.Adapter<PhotosFragment.PhotoHolder> adapter = new RecyclerView.Adapter<PhotosFragment.PhotoHolder>() {
                @NonNull
                @Override
                public PhotosFragment.PhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return new PhotosFragment.PhotoHolder(parent);
                }

                @Override
                public void onBindViewHolder(@NonNull PhotosFragment.PhotoHolder holder, int position) {
                    AttachWrapper<PhotoAttachment> wrapper = mPhotos.get(position);
                    Photo photo = wrapper.att.photo;
                    ViewGroup.LayoutParams lp = holder.drawee.getLayoutParams();
                    if (lp == null)
                        holder.drawee.setLayoutParams(lp = new RecyclerView.LayoutParams(0, 0));
                    // Makes the tiles square and one third of the recycler wide: for example, a
                    // recycler 1080 px wide gives 360 × 360 px tiles, and the photo variant
                    // nearest to 360 px wide is loaded.
                    lp.width = lp.height = recycler.getMeasuredWidth() / 3;
                    // One dp of padding on every side leaves 2 dp between neighbouring tiles.
                    int spacing = SVApp.dp(1);
                    holder.drawee.setPadding(spacing, spacing, spacing, spacing);

                    holder.drawee.setImageURI(photo.getVariantByNearWidth(lp.width).url);
                    holder.drawee.setOnClickListener((v) -> {
                        // The viewer receives the whole raw list and this tile's position, so it
                        // can page through every loaded photo, along with the group id and the id
                        // of the source message.
                        ViewUtils.showImageViewer(getActivity(), mRawPhotos, position, groupId, Collections.singletonList(wrapper.messageId));
                    });
                }

                @Override
                public int getItemCount() {
                    return mPhotos.size();
                }

                @Override
                public long getItemId(int position) {
                    // For example, ownerId −2 and id 5 give 0xFFFFFFFE00000005. Masking the id
                    // keeps the sign bits of a negative id out of the high half.
                    Photo photo = mPhotos.get(position).att.photo;
                    // owner id in the high half, photo id in the low half
                    return (((long) photo.ownerId) << 32) | (photo.id & 0xFFFFFFFFL);
                }
            };
            // Stable ids let RecyclerView match old and new rows by id after notifyDataSetChanged
            // instead of treating every row as new.
            adapter.setHasStableIds(true);
            return adapter;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // GridLayoutManager extends LinearLayoutManager, so this cast gives access to
            // findLastVisibleItemPosition.
            LinearLayoutManager llm = (LinearLayoutManager) getLayoutManager();
            recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // Loads the next page once one of the last three items is visible. For
                    // example, with 30 photos, showing position 27 triggers it. No load starts
                    // while a load is running, without a cursor or with an empty list.
                    if (!isLoading() && viewModel.nextFrom.getValue() != null && !mPhotos.isEmpty() && llm.findLastVisibleItemPosition() >= mPhotos.size() - 3)
                        onLoad();
                }
            });
        }

        @Override
        protected void onLoad() {
            setLoading(true);
            // The cursor is captured before the request so that the callback can tell whether this
            // was a first page (null cursor), even after nextFrom has been updated.
            String nextFrom = viewModel.nextFrom.getValue();
            new MessagesGetHistoryAttachments(groupId, peerId, MessagesGetHistoryAttachments.MediaType.PHOTO, nextFrom)
                    .exec(new ApiCallback<MessagesGetHistoryAttachments.Result>() {
                        @Override
                        public void onSuccess(MessagesGetHistoryAttachments.Result object) {
                            // postValue rather than setValue, because the callback is not assumed
                            // to run on the main thread.
                            viewModel.nextFrom.postValue(object.nextFrom);
                            // onLoaded and onError are posted to the fragment's handler instead of
                            // called from the callback, and so is the list update.
                            getHandler().post(() -> {
                                // A first page replaces whatever the list held before, instead of
                                // being appended to it.
                                if (nextFrom == null) viewModel.clear();
                                viewModel.addPhotos(object.items);
                                ChatPhotosFragment.this.onLoaded();
                            });
                        }

                        @Override
                        public void onFailed(Exception e) {
                            e.printStackTrace();
                            getHandler().post(ChatPhotosFragment.this::onError);
                        }
                    });
        }

        @Override
        public int getTitleResId() {
            return R.string.photos;
        }

        @Override
        protected int getSpanCount() {
            return 3;
        }

        @Override
        protected int getSpanCountBottom() {
            return 3;
        }

        /**
         * Holds the photo list and the paging cursor. Each change to the list sets a new list, so
         * observers are always notified.
         */
        public static class ChatPhotosViewModel extends ViewModel {
            private MutableLiveData<VKArrayList<AttachWrapper<PhotoAttachment>>> photos = new MutableLiveData<>();
            private MutableLiveData<String> nextFrom = new MutableLiveData<>();

            public ChatPhotosViewModel() {
                // Starts with an empty list, so the observer, the adapter and addPhotos never see
                // null.
                photos.setValue(new VKArrayList<>());
            }

            /**
             * Sets a new empty list instead of emptying the current one, so observers get an
             * update and the adapter's reference is left unchanged until they do.
             */
            private void clear() {
                photos.setValue(new VKArrayList<>());
            }

            /**
             * Copies the current list, appends to the copy and sets it as the new value. The
             * raw AttachWrapper items are added without checking their attachment type.
             */
            private void addPhotos(VKArrayList<AttachWrapper> photos) {
                // Building a copy leaves the list the adapter is showing untouched until the
                // observer swaps in the new one.
                VKArrayList<AttachWrapper<PhotoAttachment>> list = new VKArrayList<>();
                list.addAll(this.photos.getValue());
                list.addAll(photos);
                this.photos.setValue(list);
            }
        }
    }

    /**
     * Link tab: the same paging flow as the photo tab, but in a list, with a menu on each row to
     * show the message in the chat or copy the link.
     */
    public static class ChatLinksFragment extends RecyclerLoaderFragment implements MFragment {
        private int peerId;
        private int groupId;

        private ChatLinksViewModel viewModel;

        private VKArrayList<AttachWrapper<LinkAttachment>> mLinks = new VKArrayList<>();

        @NonNull
        @Override
        protected RecyclerView.Adapter createAdapter() {
            RecyclerView.Adapter<LinkHolder> adapter = new RecyclerView.Adapter<LinkHolder>() {
                @NonNull
                @Override
                public LinkHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return new LinkHolder(parent);
                }

                @Override
                public void onBindViewHolder(@NonNull LinkHolder holder, int position) {
                    AttachWrapper<LinkAttachment> wrapper = mLinks.get(position);
                    LinkAttachment attach = wrapper.att;
                    holder.title.setText(attach.title);
                    // Uses the largest preview variant when there is a preview photo. Otherwise it
                    // draws a gradient seeded by the URL's hash, so the same URL always gets the
                    // same colours.
                    if (attach.previewPhoto != null)
                        holder.icon.setImageURI(attach.previewPhoto.getMaxVariantByWidth().url);
                    else {
                        GradientDrawable drawable = DrawableUtils.getAvatarGradient(attach.url.hashCode());
                        // The corner radius comes from a dimension resource used for message
                        // elements.
                        drawable.setCornerRadius(getResources().getDimension(R.dimen.message_radius_smaller));
                        holder.icon.setImageDrawable(drawable);
                    }
                    holder.subtitle.setText(attach.caption);
                    holder.more.setOnClickListener((v) -> {
                        PopupMenu popup = new PopupMenu(v.getContext(), v);
                        popup.inflate(R.menu.link_history_menu);
                        popup.setOnMenuItemClickListener((item) -> {
                            switch (item.getItemId()) {
                                case R.id.show_in_chat:
                                    // Opens the chat at the message that carried this link, using
                                    // the two-step lookup in navigate.
                                    navigate((Activity) v.getContext(), groupId, wrapper.messageId);
                                    break;
                                case R.id.copy_link:
                                    TextUtils.copyTextToClipboard(attach.url);
                                    break;
                            }
                            return false;
                        });
                        popup.show();
                    });
                    // Tapping the row opens the URL with whatever activity handles ACTION_VIEW for
                    // it.
                    holder.itemView.setOnClickListener((v) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(attach.url))));
                }

                @Override
                public int getItemCount() {
                    return mLinks.size();
                }

                @Override
                public long getItemId(int position) {
                    // For example, message id 100 and a URL hash of −1 give 0x00000064FFFFFFFF.
                    // Two rows collide only when both the message id and the URL hash are equal.
                    AttachWrapper<LinkAttachment> wrapper = mLinks.get(position);
                    // message id in the high half, link hash in the low half
                    return (((long) wrapper.messageId) << 32) | (wrapper.att.url.hashCode() & 0xFFFFFFFFL);
                }
            };
            adapter.setHasStableIds(true);
            return adapter;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            LinearLayoutManager llm = (LinearLayoutManager) getLayoutManager();
            recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // Unlike the photo tab, this waits until the last item itself is visible. For
                    // example, with 20 links the load starts at position 19.
                    if (!isLoading() && viewModel.nextFrom.getValue() != null && !mLinks.isEmpty() && llm.findLastVisibleItemPosition() >= mLinks.size() - 1)
                        onLoad();
                }
            });
        }

        @Override
        protected void onLoad() {
            setLoading(true);
            // Captured for the same reason as in the photo tab: a null value marks a first page,
            // which clears the list before appending.
            String nextFrom = viewModel.nextFrom.getValue();
            new MessagesGetHistoryAttachments(groupId, peerId, MessagesGetHistoryAttachments.MediaType.LINK, nextFrom)
                    .exec(new ApiCallback<MessagesGetHistoryAttachments.Result>() {
                        @Override
                        public void onSuccess(MessagesGetHistoryAttachments.Result object) {
                            // The cursor is posted before the list update; a null result cursor
                            // stops the scroll listener from starting further loads.
                            viewModel.nextFrom.postValue(object.nextFrom);
                            getHandler().post(() -> {
                                if (nextFrom == null) viewModel.clear();
                                viewModel.addLinks(object.items);
                                ChatLinksFragment.this.onLoaded();
                            });
                        }

                        @Override
                        public void onFailed(Exception e) {
                            e.printStackTrace();
                            getHandler().post(ChatLinksFragment.this::onError);
                        }
                    });
        }

        @Override
        public void setPeerGroup(int peerId, int groupId) {
            this.peerId = peerId;
            this.groupId = groupId;
            setArguments(createArgs(peerId, groupId));
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                peerId = args.getInt(EXTRA_PEER);
                groupId = args.getInt(EXTRA_GROUP_ID);
            }
            viewModel = ViewModelProviders.of(this).get(ChatLinksViewModel.class);
            // Each emission replaces mLinks with the new list, and the whole adapter is refreshed.
            viewModel.links.observe(this, (links) -> {
                mLinks = links;
                getAdapter().notifyDataSetChanged();
            });
        }

        @Override
        public int getTitleResId() {
            return R.string.links;
        }

        /**
         * Holds the link list and the paging cursor, and follows the same replace-on-change rule
         * as the photo ViewModel.
         */
        public static class ChatLinksViewModel extends ViewModel {
            private MutableLiveData<VKArrayList<AttachWrapper<LinkAttachment>>> links = new MutableLiveData<>();
            private MutableLiveData<String> nextFrom = new MutableLiveData<>();

            public ChatLinksViewModel() {
                links.setValue(new VKArrayList<>());
            }

            private void clear() {
                links.setValue(new VKArrayList<>());
            }

            /**
             * Copies the current list, appends the page and sets the copy, so each page gives the
             * observer a new list. The items are added without checking their attachment type.
             */
            private void addLinks(VKArrayList<AttachWrapper> links) {
                VKArrayList<AttachWrapper<LinkAttachment>> newLinks = new VKArrayList<>();
                newLinks.addAll(this.links.getValue());
                newLinks.addAll(links);
                this.links.setValue(newLinks);
            }
        }

        /**
         * Holds the title, caption, preview icon and overflow button of one link row.
         */
        private class LinkHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView subtitle;
            SimpleDraweeView icon;
            AppCompatImageView more;

            LinkHolder(@NonNull ViewGroup parent) {
                super(LayoutInflater.from(parent.getContext()).inflate(R.layout.link_history_attachment, parent, false));
                title = itemView.findViewById(R.id.tv_link_title);
                subtitle = itemView.findViewById(R.id.tv_link_subtitle);
                icon = itemView.findViewById(R.id.attach_link_preview);
                more = itemView.findViewById(R.id.link_more);
            }
        }
    }

    /**
     * Pairs a parsed attachment with the id of the message that carried it; the id is used for
     * stable ids, for the image viewer and for navigation.
     */
    public static class AttachWrapper<T extends Attachment> {
        private T att;
        private int messageId;

        public AttachWrapper(JSONObject json) {
            // The cast is unchecked, so the real runtime type comes from Attachment.parse, not
            // from T.
            this.att = (T) Attachment.parse(json.optJSONObject("attachment"));
            // optInt gives 0 when message_id is missing or is not a number.
            this.messageId = json.optInt("message_id");
        }
    }
}
