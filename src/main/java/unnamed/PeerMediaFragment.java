/*
 * Shows a conversation's shared media as four tabs (photos, tracks, documents and links), each a
 * list fragment that pages through history attachments of one media type. The host reads peer_id
 * and group_id from its arguments and hands them to each child that implements PeerGroupAware,
 * which writes them back into the child's own arguments. Each tab keeps three things in a
 * ViewModel: its accumulated list, its next-page cursor and a has-more flag. loadData sends the
 * cursor, appends the returned page and posts the new cursor, and a scroll listener calls
 * reloadSilently near the end of the list. Overflow menus copy a link or jump to the source
 * message, which openMessage resolves through two chained requests before opening the chat.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.audio.PlayerController;
import ru.quavorio.sovalite.fragments.messages2.ChatFragment;
import ru.quavorio.sovalite.view.photo.PhotoViewerOverlay;

/**
 * Tab host for one conversation. peerId and groupId come from the arguments set by create and are
 * shared with the tabs that the base class builds from createChildFragments.
 */
public class PeerMediaFragment extends BaseTabsFragment {
    /**
     * createTab copies whatever these hold when it runs, which is 0 before onCreate. onCreate's
     * loop over the children then overwrites each child's ids and arguments with the values read
     * from this fragment's arguments.
     */
    private int peerId, groupId;

    @Override
    protected ToolbarTextFragment[] createChildFragments() {
        // The order of this array sets the tab order: photos, audio, documents, links. Each entry
        // is a fresh instance carrying the peer and group ids in its arguments.
        return new ToolbarTextFragment[] {
                createTab(PhotosFragment.class),
                createTab(AudioFragment.class),
                createTab(DocsFragment.class),
                createTab(LinksFragment.class),
        };
    }

    /**
     * Instantiates the tab by reflection through its public no-argument constructor. Any failure,
     * such as an instantiation or access error, is printed and yields null in the array instead of
     * propagating.
     */
    private ToolbarTextFragment createTab(Class<? extends ToolbarTextFragment> cls) {
        try {
            ToolbarTextFragment instance = cls.newInstance();
            instance.setArguments(createArguments(peerId, groupId));
            return instance;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the ids are unknown, so the fragment refuses to start. create is the
        // factory that supplies them.
        if (args == null) throw new RuntimeException("No arguments!");
        peerId = args.getInt("peer_id");
        groupId = args.getInt("group_id");
        // fragments is the child array kept by the base class. When it is still null here, the
        // children get their ids only from the arguments createTab gave them.
        if (fragments != null) {
            for (ToolbarTextFragment fragment : fragments) {
                // Pushes the ids read above into each child, replacing what createTab stored in
                // case the fields were still 0 when the children were built.
                if (fragment instanceof PeerGroupAware) {
                    ((PeerGroupAware) fragment).setPeerAndGroup(peerId, groupId);
                }
            }
        }
    }

    /**
     * Packs the ids under the same keys onCreate reads. A host built without arguments throws in
     * onCreate.
     */
    public static PeerMediaFragment create(int peerId, int groupId) {
        PeerMediaFragment fragment = new PeerMediaFragment();
        Bundle args = new Bundle();
        args.putInt("peer_id", peerId);
        args.putInt("group_id", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the same keys as create. createTab and each child's setPeerAndGroup share it, so the
     * children's onCreate can read peer_id and group_id back.
     */
    private static Bundle createArguments(int peerId, int groupId) {
        Bundle args = new Bundle();
        args.putInt("peer_id", peerId);
        args.putInt("group_id", groupId);
        return args;
    }

    /**
     * Turns a message id into an opened chat in three steps: fetch the message, fetch the
     * conversation for that message's peerId, then open it on the main thread. A failure at either
     * request is only printed, so nothing visible happens.
     */
    private static void openMessage(Activity activity, int groupId, int messageId) {
        new GetMessagesByIdRequest(groupId, messageId).exec(new ApiCallback<List<Message2>>() {
            @Override
            public void onSuccess(List<Message2> msgs) {
                // Only the first returned message is used, and its peerId selects the conversation
                // to fetch.
                Message2 msg = msgs.get(0);
                new GetConversationsById(groupId, msg.peerId).exec(new ApiCallback<List<Conversation>>() {
                    @Override
                    public void onSuccess(List<Conversation> conversations) {
                        // Showing a fragment touches the UI, so it is posted to the main handler
                        // rather than run inside the request callback.
                        UiHelper.mainHandler.post(() -> openChat(activity, conversations, messageId));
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
     * Requires the host activity to be MainActivity2. It opens the first conversation returned and
     * passes the message id through withOnLoadMessage.
     */
    private static void openChat(Activity activity, List<Conversation> conversations, int messageId) {
        ((MainActivity2) activity).showFragment(ChatFragment.newInstance(conversations.get(0)).withOnLoadMessage(messageId));
    }

    /**
     * All four tab fragments implement this, so the host can hand over the ids without knowing
     * each tab's concrete type.
     */
    private interface PeerGroupAware {
        void setPeerAndGroup(int peerId, int groupId);
    }

    /**
     * Photo grid tab: three columns of square thumbnails that open the photo viewer on tap.
     */
    public static class PhotosFragment extends RecyclerListFragment implements PeerGroupAware {
        private int peerId, groupId;

        /**
         * Mirror of the ViewModel's list of photo wrappers, replaced in onItemsChanged. It starts
         * empty so the adapter reports zero cells before the first emission.
         */
        private PagedList<AttachmentMessage<PhotoAttachment>> items = new PagedList<>();

        /**
         * Bare Photo objects in the same order as items, rebuilt on every change. Index i in both
         * lists refers to the same photo, which the viewer relies on.
         */
        private ArrayList<Photo> photos = new ArrayList<>();

        @Override
        public void setPeerAndGroup(int peerId, int groupId) {
            this.peerId = peerId;
            this.groupId = groupId;
            // Also stores the ids in the arguments, so onCreate reads the same values and they are
            // kept when the fragment is recreated from its arguments.
            setArguments(createArguments(peerId, groupId));
        }

        private PhotosViewModel viewModel;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                peerId = args.getInt("peer_id");
                groupId = args.getInt("group_id");
            }

            // The ViewModel is scoped to this fragment, so loaded pages, cursor and has-more flag
            // outlive a configuration change. Observing with this fragment as lifecycle owner
            // delivers updates only while it is started.
            viewModel = ViewModelProviders.of(this).get(PhotosViewModel.class);
            viewModel.photos.observe(this, this::onItemsChanged);
        }

        /**
         * Receives the whole accumulated list on every post, not just the new page. So both lists
         * are replaced, the photo list is presized and refilled in the same order, and the adapter
         * fully rebinds.
         */
        private void onItemsChanged(PagedList<AttachmentMessage<PhotoAttachment>> items) {
            this.items = items;
            photos = new ArrayList<>(this.items.size());
            for (AttachmentMessage<PhotoAttachment> item : this.items) {
                photos.add(item.attachment.photo);
            }
            getAdapter().notifyDataSetChanged();
        }

        @Override
        protected RecyclerView.LayoutManager createLayoutManager() {
            // The three columns here must match the division by 3 in onBindViewHolder, or cells
            // would not fill the row.
            return new GridLayoutManager(getActivity(), 3);
        }

        @Override
        protected RecyclerView.Adapter<unnamed.PhotosFragment.PhotoHolder> createAdapter() {
            // One dp of padding on every side of a cell, so two adjacent thumbnails end up 2dp
            // apart.
            int marginPixels = SVApp.dpToPx(1);
            RecyclerView.Adapter<unnamed.PhotosFragment.PhotoHolder> adapter = new RecyclerView.Adapter<unnamed.PhotosFragment.PhotoHolder>() {
                @Override
                public long getItemId(int position) {
                    // Worked example: ownerId 5 and photoId 7 give 5·2^32 + 7 = 21474836487. Each
                    // distinct owner gets its own upper 32-bit block.
                    Photo photo = items.get(position).attachment.photo;
                    // owner id in the high bits, photo id in the low bits
                    return (((long) photo.ownerId) << 32) + photo.photoId;
                }

                @Override
                public int getItemCount() {
                    return items.size();
                }

                @NonNull
                @Override
                public unnamed.PhotosFragment.PhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return new unnamed.PhotosFragment.PhotoHolder(parent);
                }

                /**
                 * Puts the right photo into the {@link unnamed.PhotosFragment.PhotoHolder} with correct size and padding.
                 * Also handles the onclick event.
                 *
                 * @param holder holder, which will be filled with the photo
                 * @param position position of the item in the dataset
                 */
                @Override
                public void onBindViewHolder(@NonNull unnamed.PhotosFragment.PhotoHolder holder, int position) {
                    Photo photo = items.get(position).attachment.photo;
                    ViewGroup.LayoutParams params = holder.cover.getLayoutParams();
                    // The cover may have no layout params before it is first attached, so a fresh
                    // pair is created that the size can then be written into.
                    if (params == null)
                        holder.cover.setLayoutParams(params = new RecyclerView.LayoutParams(0, 0));
                    // Square cells sized to a third of the list's measured width, so a 1080 px
                    // wide list gives 360×360 cells. The same width is passed to findByWidth to
                    // pick the image size. Before the list is measured this width is 0.
                    params.width = params.height = recyclerView.getMeasuredWidth() / 3;
                    holder.cover.setPadding(marginPixels, marginPixels, marginPixels, marginPixels);
                    holder.cover.setImageURI(photo.findByWidth(params.width).url);
                    // The bound position indexes both items and photos, which is what onPhotoClick
                    // passes to the viewer.
                    holder.cover.setOnClickListener(v -> onPhotoClick(position, v));
                }

                /**
                 * Opens the photo preview, passing the items and current position to it
                 *
                 * @param position position of the clicked photo in adapter
                 * @param v clicked view
                 */
                private void onPhotoClick(int position, View v) {
                    // The viewer gets the parallel photos list, the start position, the group id
                    // and the message ids mapped from items in the same order. It also gets
                    // getItemRect so it can locate the on-screen thumbnail for any position.
                    UiHelper.showSelectedPhotoPreview(getActivity(), this::getItemRect,
                            photos, position, groupId, ListUtils.map(items, PhotosFragment.this::getMessageId));
                }

                /**
                 * Builds the preview item rect from the view shown at the given position.
                 * If there is no such view, returns {@code null}.
                 *
                 * @param position adapter position of the photo
                 * @return item rect of the view, or {@code null} if the view is not found
                 */
                private PhotoViewerOverlay.ItemRect getItemRect(int position) {
                    // GridLayoutManager extends LinearLayoutManager, so the cast holds.
                    // findViewByPosition returns null for a position that is not laid out, such as
                    // one scrolled off-screen, and that null is passed on.
                    View view = ((LinearLayoutManager) getLayoutManager()).findViewByPosition(position);
                    if (view == null) return null;
                    return new PhotoViewerOverlay.ItemRect(view);
                }
            };
            // Stable ids let RecyclerView match existing rows to items across
            // notifyDataSetChanged, which is the only refresh this adapter receives from this
            // class.
            adapter.setHasStableIds(true);
            return adapter;
        }

        /**
         * Gets message ID of the attachment, which will be used as additional info in the photo preview.
         *
         * @param attachment attachment instance
         * @return message ID from inside the wrapper
         */
        private Integer getMessageId(AttachmentMessage attachment) {
            return attachment.messageId;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The grid's manager is used through LinearLayoutManager, which works because
            // GridLayoutManager is a subclass.
            LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // Skips paging while a load is in flight or before the first page has arrived,
                    // so the same page is not requested twice.
                    if (isLoading() || viewModel.query == null || items.isEmpty()) return;
                    // check if we need to load more photos
                    if (lm.findLastVisibleItemPosition() >= items.size() - 3) {
                        // With 30 loaded photos, reaching here means position 27 or later is
                        // visible, which is the last grid row. hasMore is null until the value
                        // posted in the ViewModel constructor is dispatched, and the null check
                        // treats that as no more pages.
                        if (viewModel.hasMore.getValue() != null && viewModel.hasMore.getValue()) {
                            reloadSilently();
                        }
                    }
                }
            });
        }

        /**
         * Loads the next page of photo attachments of the conversation.
         */
        @Override
        protected void loadData() {
            // Marks loading before the request, so the scroll listener's isLoading check blocks a
            // second fetch while this one runs.
            setLoading(true);
            // The cursor left by the previous page. Null means nothing has been loaded yet and the
            // request starts from the beginning.
            String q = viewModel.query.getValue();
            new GetHistoryAttachments(groupId, peerId, GetHistoryAttachments.MediaType2.PHOTO, q).exec(new ApiCallback<GetHistoryAttachments.AttachmentsResult>() {
                @Override
                public void onSuccess(GetHistoryAttachments.AttachmentsResult result) {
                    // A null cursor marks the first page, so the model is reset to an empty list
                    // with hasMore true before this page is appended. Later pages are appended to
                    // what is already there.
                    if (q == null) viewModel.reset();
                    // nextFrom becomes the cursor that the next loadData call sends.
                    viewModel.query.postValue(result.nextFrom);
                    viewModel.addPhotos(result.attachments);
                    // Only an empty page ends paging. A short but non-empty page leaves hasMore
                    // true, so one more request is made, and that one returns empty.
                    if (result.attachments.isEmpty()) {
                        viewModel.hasMore.postValue(false);
                    }
                    // showContent changes views, so it is posted to the main handler instead of
                    // being called from the request callback.
                    getMainHandler().post(PhotosFragment.this::showContent);
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                    getMainHandler().post(PhotosFragment.this::showError);
                }
            });
        }

        /**
         * Holds one tab's state as three LiveData: the accumulated list, the next-page cursor and
         * the has-more flag. Each is written with postValue, so values are applied later on the
         * main thread, and several quick posts may be merged into the last one.
         */
        public static class PhotosViewModel extends ViewModel {
            private MutableLiveData<PagedList<AttachmentMessage<PhotoAttachment>>> photos;
            private MutableLiveData<String> query;
            private MutableLiveData<Boolean> hasMore;

            public PhotosViewModel() {
                this.photos = new MutableLiveData<>();
                this.query = new MutableLiveData<>();
                this.hasMore = new MutableLiveData<>();
                reset();
            }

            /**
             * Swaps in an empty list and re-enables paging. It is called from the constructor and
             * before the first page of a fresh load.
             */
            private void reset() {
                this.photos.postValue(new PagedList<>());
                this.hasMore.postValue(true);
            }

            /**
             * Appends to the list currently held and reposts the same instance, so observers
             * receive the full list. The raw cast adds the untyped page as photo wrappers without
             * checking each attachment's type.
             */
            private void addPhotos(List<AttachmentMessage> attachments) {
                PagedList<AttachmentMessage<PhotoAttachment>> photos = this.photos.getValue();
                photos.addAll((List) attachments);
                this.photos.postValue(photos);
            }
        }

        @Override
        protected int getHorizontalSpacing() {
            return 3;
        }

        @Override
        protected int getVerticalSpacing() {
            return 3;
        }

        @Override
        public int getTitleRes() {
            return R.string.photos;
        }
    }

    /**
     * Track list tab: one row per audio attachment. Tapping plays that single track, and the menu
     * copies a link or opens the source message.
     */
    public static class AudioFragment extends RecyclerListFragment implements PeerGroupAware {
        private int peerId, groupId;
        /**
         * Mirror of the ViewModel's list, replaced in onAudiosChanged. The constructor starts it
         * empty so the adapter reports zero rows before the first emission.
         */
        private PagedList<AttachmentMessage<Audio2>> audios;

        private AudioViewModel viewModel;

        public static class AudioViewModel extends ViewModel {
            private MutableLiveData<PagedList<AttachmentMessage<Audio2>>> audios;
            private MutableLiveData<String> query;
            private MutableLiveData<Boolean> hasMore;

            public AudioViewModel() {
                this.audios = new MutableLiveData<>();
                this.query = new MutableLiveData<>();
                this.hasMore = new MutableLiveData<>();
                reset();
            }

            private void reset() {
                this.audios.postValue(new PagedList<>());
                this.hasMore.postValue(true);
            }

            /**
             * Same append-and-repost as the photo model, again with no type check on the
             * attachments.
             */
            private void addAudios(List<AttachmentMessage> attachments) {
                PagedList<AttachmentMessage<Audio2>> audios = this.audios.getValue();
                audios.addAll((List) attachments);
                this.audios.postValue(audios);
            }
        }

        public AudioFragment() {
            audios = new PagedList<>();
        }

        @Override
        protected RecyclerView.Adapter createAdapter() {
            RecyclerView.Adapter<LinksFragment.ItemViewHolder> adapter = new RecyclerView.Adapter<LinksFragment.ItemViewHolder>() {
                @Override
                public long getItemId(int position) {
                    AttachmentMessage<Audio2> attachmentMessage = audios.get(position);
                    // The id is a plain sum that reduces to messageId + ownerId + audioId +
                    // 523311. For example, message 10, owner 20 and audio 30 give 523371.
                    return 527 + attachmentMessage.messageId
                            + 16337 + attachmentMessage.attachment.getTrack().ownerId
                            + 506447 + attachmentMessage.attachment.getTrack().audioId;
                }

                @Override
                public int getItemCount() {
                    return audios.size();
                }

                @NonNull
                @Override
                public LinksFragment.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return new LinksFragment.ItemViewHolder(parent);
                }

                @Override
                public void onBindViewHolder(@NonNull LinksFragment.ItemViewHolder holder, int position) {
                    AttachmentMessage<Audio2> attachmentMessage = audios.get(position);
                    Audio2 audio2 = attachmentMessage.attachment;
                    Audio audio = audio2.getTrack();
                    holder.title.setText(audio.title);
                    if (audio.thumbUrl != null) {
                        holder.image.setImageURI(audio.thumbUrl);
                    } else {
                        // With no cover image, a rounded gradient seeded from ownerId and audioId
                        // fills the slot, so a given track always gets the same seed. For example,
                        // owner 20 and audio 30 give 527 + 20 + 16337 + 30 = 16914.
                        GradientDrawable drawable = DrawableUtils.roundedGradient(527 + audio.ownerId + 16337 +
                                audio.audioId);
                        drawable.setCornerRadius(getResources().getDimension(R.dimen.roundingRadius));
                        holder.image.setImageDrawable(drawable);
                    }
                    holder.subtitle.setText(audio.artist);

                    // Each bind installs new listeners capturing this row's objects, replacing
                    // those left on the recycled holder by the item it showed before.
                    holder.menuButton.setOnClickListener(v -> showItemMenu(attachmentMessage, audio2, v));
                    holder.itemView.setOnClickListener(v -> playAudio(audio, v));
                }

                private void showItemMenu(AttachmentMessage<Audio2> attachmentMessage, Audio2 audio2, View v) {
                    PopupMenu popup = new PopupMenu(v.getContext(), v);
                    // All three list tabs inflate this same overflow menu, so its copyLink and
                    // goToOriginal items drive each tab's switch.
                    popup.inflate(R.menu.audio_overflow_menu);
                    popup.setOnMenuItemClickListener(item -> onMenuItemSelected(v, attachmentMessage, audio2, item));
                    popup.show();
                }

                private boolean onMenuItemSelected(View v, AttachmentMessage<Audio2> attachmentMessage, Audio2 audio2, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.copyLink:
                            // The copied text is a web address built from a fixed prefix followed
                            // by the track's key.
                            TextUtils2.copyToClipboard("https://vk.com/" + audio2.getKey());
                            break;
                        case R.id.goToOriginal:
                            // The row's context is cast to Activity, which holds when the row was
                            // inflated under an activity. openMessage then resolves and opens the
                            // conversation using this fragment's groupId.
                            openMessage((Activity) v.getContext(), groupId, attachmentMessage.messageId);
                    }
                    // Returning false tells PopupMenu the click was not consumed.
                    return false;
                }

                private void playAudio(Audio audio, View v) {
                    // Plays a one-item queue starting at index 0, so tapping a track does not
                    // queue the other tracks in the list.
                    PlayerController.play(Collections.singletonList(audio), 0, true);
                }
            };
            adapter.setHasStableIds(true);
            return adapter;
        }


        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    if (isLoading() || viewModel.query == null || audios.isEmpty()) return;
                    // Here paging starts at the last loaded position. With 30 items, that happens
                    // once lm.findLastVisibleItemPosition() reports 29.
                    if (lm.findLastVisibleItemPosition() >= audios.size() - 1) {
                        if (viewModel.hasMore.getValue() != null && viewModel.hasMore.getValue()) {
                            reloadSilently();
                        }
                    }
                }
            });
        }

        @Override
        protected void loadData() {
            // Follows the same cursor protocol as the photo tab: a null cursor resets the model
            // before the first page is appended, and an empty page clears hasMore.
            String q = viewModel.query.getValue();
            new GetHistoryAttachments(groupId, peerId, GetHistoryAttachments.MediaType2.AUDIO, q).exec(new ApiCallback<GetHistoryAttachments.AttachmentsResult>() {
                @Override
                public void onSuccess(GetHistoryAttachments.AttachmentsResult result) {
                    if (q == null) viewModel.reset();
                    viewModel.query.postValue(result.nextFrom);
                    viewModel.addAudios(result.attachments);
                    if (result.attachments.isEmpty()) {
                        viewModel.hasMore.postValue(false);
                    }
                    postShowContent();
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                    postShowError();
                }
            });
        }

        @Override
        public void setPeerAndGroup(int peerId, int groupId) {
            this.peerId = peerId;
            this.groupId = groupId;
            setArguments(createArguments(peerId, groupId));
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                peerId = args.getInt("peer_id");
                groupId = args.getInt("group_id");
            }

            viewModel = ViewModelProviders.of(this).get(AudioViewModel.class);
            // Observing with this fragment as owner keeps the audios mirror in step with the model
            // while the fragment is started.
            viewModel.audios.observe(this, this::onAudiosChanged);
        }

        private void onAudiosChanged(PagedList<AttachmentMessage<Audio2>> audios) {
            this.audios = audios;
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public int getTitleRes() {
            return R.string.tracks;
        }
    }

    /**
     * Document list tab: rows show title and size, tapping opens the document URL through the
     * system, and the menu copies the URL or opens the source message.
     */
    public static class DocsFragment extends RecyclerListFragment implements PeerGroupAware {
        private PagedList<AttachmentMessage<Document>> docs;
        private int peerId, groupId;
        private DocsViewModel viewModel;

        public static class DocsViewModel extends ViewModel {
            private MutableLiveData<PagedList<AttachmentMessage<Document>>> docs;
            private MutableLiveData<String> query;
            private MutableLiveData<Boolean> hasMore;

            public DocsViewModel() {
                this.docs = new MutableLiveData<>();
                this.query = new MutableLiveData<>();
                this.hasMore = new MutableLiveData<>();
                reset();
            }

            private void reset() {
                this.docs.postValue(new PagedList<>());
                this.hasMore.postValue(true);
            }

            /**
             * Unlike the other models, this one filters: only wrappers whose attachment is a
             * Document are appended, and other types in the page are dropped. A page whose items
             * are all dropped still counts as non-empty for hasMore, because loadData checks the
             * raw page.
             */
            private void addDocs(List<AttachmentMessage> docs) {
                PagedList<AttachmentMessage<Document>> newDocs = this.docs.getValue();
                for (AttachmentMessage dm : docs) {
                    if (dm.attachment instanceof Document) {
                        newDocs.add(dm);
                    }
                }
                this.docs.postValue(newDocs);
            }
        }

        public DocsFragment() {
            docs = new PagedList<>();
        }

        @Override
        protected RecyclerView.Adapter createAdapter() {
            RecyclerView.Adapter<LinksFragment.ItemViewHolder> adapter = new RecyclerView.Adapter<LinksFragment.ItemViewHolder>() {
                @Override
                public long getItemId(int position) {
                    AttachmentMessage<Document> attachmentMessage = docs.get(position);
                    // The message id goes in the upper 32 bits and the URL hash is added. hashCode
                    // is an int, so a negative hash is sign-extended and subtracts; for example,
                    // message 3 with hash −1 gives 3·2^32 − 1 = 12884901887.
                    return (((long) attachmentMessage.messageId) << 32) + attachmentMessage.attachment.url.hashCode();
                }

                @Override
                public int getItemCount() {
                    return docs.size();
                }

                @NonNull
                @Override
                public LinksFragment.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return new LinksFragment.ItemViewHolder(parent);
                }

                @Override
                public void onBindViewHolder(@NonNull LinksFragment.ItemViewHolder holder, int position) {
                    AttachmentMessage<Document> attachmentMessage = docs.get(position);
                    Document doc = attachmentMessage.attachment;
                    holder.title.setText(doc.title);
                    // Documents get no thumbnail here. The gradient seed is the URL hash, so each
                    // document gets the same seed on every bind.
                    GradientDrawable drawable = DrawableUtils.roundedGradient(doc.url.hashCode());
                    drawable.setCornerRadius(getResources().getDimension(R.dimen.roundingRadius));
                    holder.image.setImageDrawable(drawable);
                    holder.subtitle.setText(TextUtils2.formatBytes(doc.size));

                    holder.menuButton.setOnClickListener(v -> showItemMenu(attachmentMessage, doc, v));
                    holder.itemView.setOnClickListener(v -> openDocument(doc, v));
                }

                private void showItemMenu(AttachmentMessage<Document> attachmentMessage, Document doc, View v) {
                    PopupMenu popup = new PopupMenu(v.getContext(), v);
                    popup.inflate(R.menu.audio_overflow_menu);
                    popup.setOnMenuItemClickListener(item -> onMenuItemSelected(v, attachmentMessage, doc, item));
                    popup.show();
                }

                private boolean onMenuItemSelected(View v, AttachmentMessage<Document> attachmentMessage, Document doc, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.copyLink:
                            TextUtils2.copyToClipboard(doc.url);
                            break;
                        case R.id.goToOriginal:
                            openMessage((Activity) v.getContext(), groupId, attachmentMessage.messageId);
                    }
                    return false;
                }

                private void openDocument(Document doc, View v) {
                    // An ACTION_VIEW intent with the parsed URL lets the system pick an app to
                    // open the document.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(doc.url)));
                }
            };
            adapter.setHasStableIds(true);
            return adapter;
        }


        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    if (isLoading() || viewModel.query == null || docs.isEmpty()) return;
                    // With 50 documents loaded, paging starts once position 49, the last row, is
                    // visible.
                    if (lm.findLastVisibleItemPosition() >= docs.size() - 1) {
                        if (viewModel.hasMore.getValue() != null && viewModel.hasMore.getValue()) {
                            reloadSilently();
                        }
                    }
                }
            });
        }

        @Override
        protected void loadData() {
            String q = viewModel.query.getValue();
            new GetHistoryAttachments(groupId, peerId, GetHistoryAttachments.MediaType2.DOC, q).exec(new ApiCallback<GetHistoryAttachments.AttachmentsResult>() {
                @Override
                public void onSuccess(GetHistoryAttachments.AttachmentsResult result) {
                    if (q == null) viewModel.reset();
                    viewModel.query.postValue(result.nextFrom);
                    viewModel.addDocs(result.attachments);
                    if (result.attachments.isEmpty()) {
                        viewModel.hasMore.postValue(false);
                    }
                    postShowContent();
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                    postShowError();
                }
            });
        }

        @Override
        public void setPeerAndGroup(int peerId, int groupId) {
            this.peerId = peerId;
            this.groupId = groupId;
            setArguments(createArguments(peerId, groupId));
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                peerId = args.getInt("peer_id");
                groupId = args.getInt("group_id");
            }

            viewModel = ViewModelProviders.of(this).get(DocsViewModel.class);
            viewModel.docs.observe(this, this::onDocsChanged);
        }

        private void onDocsChanged(PagedList<AttachmentMessage<Document>> docs) {
            this.docs = docs;
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public int getTitleRes() {
            return R.string.docs;
        }
    }

    /**
     * Link list tab. It also declares ItemViewHolder, which the audio and document tabs reuse.
     */
    public static class LinksFragment extends RecyclerListFragment implements PeerGroupAware {
        private PagedList<AttachmentMessage<LinkAttachment>> links;
        private int peerId, groupId;
        private LinksViewModel viewModel;

        public static class LinksViewModel extends ViewModel {
            private MutableLiveData<PagedList<AttachmentMessage<LinkAttachment>>> links;
            private MutableLiveData<String> query;
            private MutableLiveData<Boolean> hasMore;

            public LinksViewModel() {
                this.links = new MutableLiveData<>();
                this.query = new MutableLiveData<>();
                this.hasMore = new MutableLiveData<>();
                reset();
            }

            private void reset() {
                this.links.postValue(new PagedList<>());
                this.hasMore.postValue(true);
            }

            private void addLinks(List<AttachmentMessage> links) {
                PagedList<AttachmentMessage<LinkAttachment>> newLinks = this.links.getValue();
                // Appends the page unchecked, like the photo and audio models and unlike the
                // document model.
                newLinks.addAll((List) links);
                this.links.postValue(newLinks);
            }
        }

        public LinksFragment() {
            links = new PagedList<>();
        }

        @Override
        protected RecyclerView.Adapter createAdapter() {
            RecyclerView.Adapter<ItemViewHolder> adapter = new RecyclerView.Adapter<ItemViewHolder>() {
                @Override
                public long getItemId(int position) {
                    AttachmentMessage<LinkAttachment> attachmentMessage = links.get(position);
                    // Same scheme as the document ids: the message id shifted left by 32, plus the
                    // URL hash.
                    return (((long) attachmentMessage.messageId) << 32) + attachmentMessage.attachment.url.hashCode();
                }

                @Override
                public int getItemCount() {
                    return links.size();
                }

                @NonNull
                @Override
                public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return new ItemViewHolder(parent);
                }

                @Override
                public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
                    AttachmentMessage<LinkAttachment> attachmentMessage = links.get(position);
                    LinkAttachment link = attachmentMessage.attachment;
                    holder.title.setText(link.title);
                    if (link.photo != null) {
                        // getWidest picks the widest available size of the link's preview photo
                        // for the thumbnail.
                        holder.image.setImageURI(link.photo.getWidest().url);
                    } else {
                        // Without a preview photo, the URL hash seeds a rounded gradient, as in
                        // the document tab.
                        GradientDrawable drawable = DrawableUtils.roundedGradient(link.url.hashCode());
                        drawable.setCornerRadius(getResources().getDimension(R.dimen.roundingRadius));
                        holder.image.setImageDrawable(drawable);
                    }
                    holder.subtitle.setText(link.caption);

                    holder.menuButton.setOnClickListener(v -> showItemMenu(attachmentMessage, link, v));
                    holder.itemView.setOnClickListener(v -> openLink(link, v));
                }

                private void showItemMenu(AttachmentMessage<LinkAttachment> attachmentMessage, LinkAttachment link, View v) {
                    PopupMenu popup = new PopupMenu(v.getContext(), v);
                    popup.inflate(R.menu.audio_overflow_menu);
                    popup.setOnMenuItemClickListener(item -> onMenuItemSelected(v, attachmentMessage, link, item));
                    popup.show();
                }

                private boolean onMenuItemSelected(View v, AttachmentMessage<LinkAttachment> attachmentMessage, LinkAttachment link, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.copyLink:
                            TextUtils2.copyToClipboard(link.url);
                            break;
                        case R.id.goToOriginal:
                            openMessage((Activity) v.getContext(), groupId, attachmentMessage.messageId);
                    }
                    return false;
                }

                private void openLink(LinkAttachment link, View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.url)));
                }
            };
            adapter.setHasStableIds(true);
            return adapter;
        }


        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    if (isLoading() || viewModel.query == null || links.isEmpty()) return;
                    // Same end-of-list trigger as the audio and document tabs: the last loaded row
                    // must be visible before another page is requested.
                    if (lm.findLastVisibleItemPosition() >= links.size() - 1) {
                        if (viewModel.hasMore.getValue() != null && viewModel.hasMore.getValue()) {
                            reloadSilently();
                        }
                    }
                }
            });
        }

        @Override
        protected void loadData() {
            String q = viewModel.query.getValue();
            new GetHistoryAttachments(groupId, peerId, GetHistoryAttachments.MediaType2.LINK, q).exec(new ApiCallback<GetHistoryAttachments.AttachmentsResult>() {
                @Override
                public void onSuccess(GetHistoryAttachments.AttachmentsResult result) {
                    // Same cursor protocol as the other tabs. Both result handlers post
                    // showContent or showError to the main handler, because those change views.
                    if (q == null) viewModel.reset();
                    viewModel.query.postValue(result.nextFrom);
                    viewModel.addLinks(result.attachments);
                    if (result.attachments.isEmpty()) {
                        viewModel.hasMore.postValue(false);
                    }
                    getMainHandler().post(LinksFragment.this::showContent);
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                    getMainHandler().post(LinksFragment.this::showError);
                }
            });
        }

        @Override
        public void setPeerAndGroup(int peerId, int groupId) {
            this.peerId = peerId;
            this.groupId = groupId;
            setArguments(createArguments(peerId, groupId));
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                peerId = args.getInt("peer_id");
                groupId = args.getInt("group_id");
            }

            viewModel = ViewModelProviders.of(this).get(LinksViewModel.class);
            viewModel.links.observe(this, this::onLinksChanged);
        }

        private void onLinksChanged(PagedList<AttachmentMessage<LinkAttachment>> links) {
            this.links = links;
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public int getTitleRes() {
            return R.string.links;
        }

        /**
         * Row holder shared by the audio, document and link tabs. Each tab binds title, subtitle,
         * image and menu button in its own way.
         */
        protected static class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView subtitle;
            SimpleDraweeView image;
            AppCompatImageView menuButton;

            ItemViewHolder(ViewGroup parent) {
                // Inflated with attachToRoot false, so RecyclerView itself adds the row to the
                // list.
                super(LayoutInflater.from(parent.getContext()).inflate(R.layout.messages_audio_list_item, parent, false));
                this.title = itemView.findViewById(R.id.itemTitle);
                this.subtitle = itemView.findViewById(R.id.itemSubtitle);
                this.image = itemView.findViewById(R.id.itemImage);
                this.menuButton = itemView.findViewById(R.id.menuButton);
            }
        }
    }

    /**
     * Pairs one parsed attachment with the id of the message that carried it. The message id feeds
     * the stable ids, the photo viewer and the go-to-original action.
     */
    public static class AttachmentMessage<T extends Attachment> {
        // for stable ids, used in some cases
        private int messageId;
        // attachment object returned by server
        private T attachment;

        public AttachmentMessage(JSONObject json) {
            // The cast to T is unchecked; the actual type is whatever Attachment.fromJson builds,
            // which is why DocsViewModel checks instanceof before adding.
            attachment = (T) Attachment.fromJson(json.optJSONObject("attachment"));
            // optInt yields 0 when message_id is missing or not a number.
            messageId = json.optInt("message_id");
        }
    }
}
