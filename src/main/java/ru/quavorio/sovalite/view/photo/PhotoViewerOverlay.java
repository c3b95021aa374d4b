/*
 * Shows a swipeable full-screen gallery of photos with an overlay panel for a page counter, like,
 * comment and repost actions, and a share menu. The constructor builds the base viewer from each
 * photo's widest URL and reads the viewer's pager and dismiss container by field name. It inflates
 * the overlay into that container and hooks a page listener that redraws the panel and fetches
 * fresh stats for the whole list once. The items list and currentIndex tie the parts together:
 * page changes set currentIndex, and the click handlers, the action sheet and the entry animation
 * in show() all read it.
 */
package ru.quavorio.sovalite.view.photo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.stfalcon.frescoimageviewer.ImageViewer;
import com.stfalcon.frescoimageviewer.ModIVAdapter;
import com.stfalcon.frescoimageviewer.ModSTDListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog;
import ru.quavorio.cupertinolib.actionsheet.HeaderTextFactory;
import ru.quavorio.cupertinolib.utils.DisplayCutoutHelper;
import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.ApiConstants;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.fragments.messages2.ChatFragment;

import unnamed.AccountManager;
import unnamed.AddLike;
import unnamed.AttachmentMenuSheet;
import unnamed.ColorUtils;
import unnamed.CommentsFragment;
import unnamed.Conversation;
import unnamed.DeleteLike;
import unnamed.GetConversationsById;
import unnamed.GetMessagesByIdRequest;
import unnamed.GetPhotosById;
import unnamed.Message2;
import unnamed.PagedList;
import unnamed.PhotoAttachment;
import unnamed.Reflect;
import unnamed.ReportPhoto;
import unnamed.SavePhoto;
import unnamed.ShareUtils;
import unnamed.TextUtils2;
import unnamed.UiHelper;

public class PhotoViewerOverlay extends ImageViewer {

    /**
     * Inflated and attached in the constructor; show() later pads it by the top system inset.
     */
    private View overlayView;
    /**
     * Returned by ModSTDListener.install at the end of the constructor and used by show() to run
     * the opening animation from either a view or an ItemRect.
     */
    private ModSTDListener imageViewer;

    @Override
    public void show() {
        super.show();
        // The viewer view is a field of the base ImageViewer that is not exposed, so it is read by
        // name through Reflect.
        View viewer = (View) Reflect.getField(this, ImageViewer.class, "viewer");
        // Runs once, after the first layout of the viewer, when the image view has real bounds. It
        // removes itself at the end, so later layouts (rotation, insets) do not call imageViewer.animateIn
        // again.
        viewer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                View imageView = viewer.findViewById(R.id.image);
                ItemRect rect;

                // With no provider, or when the provider returns null for the current page, the
                // animation starts from the pager's own image view. Otherwise it starts from the
                // rectangle the provider reports, such as an ItemRect built from a view's global
                // visible rect.
                if (dataProvider == null
                        || (rect = dataProvider.createDataForItem(currentIndex)) == null) {
                    imageViewer.animateIn(imageView, viewer);
                } else {
                    imageViewer.animateIn(rect, viewer);
                }

                viewer.removeOnLayoutChangeListener(this);
            }
        });


        // The dialog is likewise read by field name from the base class, to reach its window.
        AppCompatDialog dialog = (AppCompatDialog) Reflect.getField(this, ImageViewer.class, "dialog");
        View decorView = dialog.getWindow().getDecorView();
        Window window = dialog.getWindow();

        // The top system inset becomes the overlay's top padding, so the counter and close button
        // sit below the status bar. The insets are then consumed, so they are not applied a second
        // time further down the view tree.
        decorView.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            overlayView.setPadding(0, windowInsets.getSystemWindowInsetTop(), 0, 0);

            // Cutout handling is limited to API 28 and above, where the platform exposes display
            // cutouts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutoutHelper.applyCutoutMode(overlayView, window);
            }

            return windowInsets.consumeSystemWindowInsets();
        });

        // Requests a fresh inset pass so the listener above runs now instead of waiting for the
        // next inset change.
        decorView.requestApplyInsets();
    }

    @SuppressLint("DefaultLocale")
    public PhotoViewerOverlay(Activity activity, DataProvider dataProvider, ArrayList<Photo> photos, int startIndex, int conversationId, List<Integer> messageIds) {
        // createBuilder is static because it has to run before super, when no instance field is
        // available yet.
        super(createBuilder(activity, photos, startIndex));
        this.dataProvider = dataProvider;
        items = photos;
        this.currentIndex = startIndex;

        // The pager and dismissContainer are fields of the viewer view that are not exposed, so
        // they are read by name.
        View viewer = (View) Reflect.getField(this, ImageViewer.class, "viewer");
        ViewPager pager = (ViewPager) Reflect.getField(viewer, "pager");
        ViewGroup dismissContainer = (ViewGroup) Reflect.getField(viewer, "dismissContainer");

        // Inflated with dismissContainer as parent only for layout params and not attached. It is
        // then written into the viewer's overlayView field and added to the container by hand.
        overlayView = LayoutInflater.from(activity).inflate(R.layout.popup_photo_overlay, dismissContainer, false);
        Reflect.setField(viewer, "overlayView", overlayView);
        dismissContainer.addView(overlayView);

        overlayView.findViewById(R.id.sumbitCommentButton).setVisibility(View.GONE);
        // The layout ids and field names do not line up: repostButton holds the R.id.commentButton
        // view and shows the comment count, and albumButton holds the R.id.repostButton view and
        // shows the repost count.
        counterView = overlayView.findViewById(R.id.imageNumber);
        likeButton = overlayView.findViewById(R.id.likeButton);
        repostButton = overlayView.findViewById(R.id.commentButton);
        albumButton = overlayView.findViewById(R.id.repostButton);
        infoPanel = overlayView.findViewById(R.id.infoPanel);

        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Ignored
            }

            @Override
            public void onPageSelected(int position) {
                // currentIndex is shared with the click handlers and the action sheet, which act
                // on whichever photo was last selected.
                currentIndex = position;
                // The counter is one-based: page position 2 of 5 photos passes 3 and 5 into the
                // image_count format.
                counterView.setText(activity.getResources().getString(R.string.image_count, (currentIndex + 1), items.size()));

                Photo photo = items.get(currentIndex);

                // A photo with photoId 0 has no server-side stats, so the whole action panel is
                // hidden for it.
                if (photo.photoId == 0) {
                    infoPanel.setVisibility(View.GONE);
                } else {
                    infoPanel.setVisibility(View.VISIBLE);
                    likeButton.setText(buildActionLabel(photo.userLiked ? R.drawable.ic_heart : R.drawable.ic_heart_outline, photo.likeCount));
                    likeButton.setTextColor(photo.userLiked ? SVApp.resolveColor(R.attr.colorPrimary) : Color.WHITE);
                    repostButton.setText(buildActionLabel(R.drawable.ic_chat, photo.commentCount));
                    albumButton.setText(buildActionLabel(R.drawable.ic_repost, photo.repostCount));

                    // INVISIBLE rather than GONE keeps the button's space, so the other buttons do
                    // not shift between pages.
                    if (!photo.commentable) {
                        repostButton.setVisibility(View.INVISIBLE);
                    } else {
                        repostButton.setVisibility(View.VISIBLE);
                    }

                    // The stats fetch runs at most once per successful load. After a success,
                    // every photo that still lacks hasLikes is marked selected, so later page
                    // changes skip the request. A failed request marks nothing, so the next page
                    // change tries again.
                    if (!photo.hasLikes && !photo.selected) {
                        // Ids are built for every photo in the list, not only the current one, as
                        // owner_photo_accessKey; owner 5, photo 7 and key k give "5_7_k".
                        String[] ids = new String[items.size()];

                        for (int i = 0; i < ids.length; i++) {
                            Photo p = items.get(i);
                            ids[i] = p.ownerId + "_" + p.photoId + "_" + p.accessKey;
                        }

                        new GetPhotosById(ids).exec(new ApiCallback<PagedList<Photo>>() {
                            @Override
                            public void onSuccess(PagedList<Photo> result) {
                                // Fetched values are copied into the shared Photo objects first.
                                // The redraw is then posted to the main handler because it touches
                                // views.
                                updatePhotos(result);
                                UiHelper.mainHandler.post(() -> refreshPage(position));
                            }

                            public void updatePhotos(PagedList<Photo> result) {
                                // Matches on both ownerId and photoId and stops at the first local
                                // match, so each fetched photo updates at most one entry in items.
                                for (Photo fetched : result) {
                                    for (Photo photo : items) {
                                        if (photo.ownerId == fetched.ownerId && photo.photoId == fetched.photoId) {
                                            photo.likeCount = fetched.likeCount;
                                            photo.commentCount = fetched.commentCount;
                                            photo.repostCount = fetched.repostCount;
                                            photo.userLiked = fetched.userLiked;
                                            photo.hasLikes = fetched.hasLikes;
                                            photo.commentable = fetched.commentable;
                                            photo.repostable = fetched.repostable;
                                            break;
                                        }
                                    }
                                }

                                for (Photo photo : items) {
                                    if (!photo.hasLikes) {
                                        photo.selected = true;
                                    }
                                }
                            }

                            private void refreshPage(int position) {
                                // Re-enters the page listener to redraw the panel. The fetched
                                // photo now has hasLikes or selected set, so this call does not
                                // start another fetch.
                                onPageSelected(position);
                            }

                            @Override
                            public void onFailed(Exception x) {
                                x.printStackTrace();
                            }
                        });
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Ignored
            }
        };

        pager.addOnPageChangeListener(onPageChangeListener);
        // Adding a listener does not report the page already on screen, so it is called once by
        // hand to fill the counter and the panel for startIndex.
        onPageChangeListener.onPageSelected(startIndex);

        // The activity passed in must be a FragmentActivity here and a MainActivity2 for the
        // comment and chat actions, since both are cast without checks.
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

        View.OnClickListener onClickListener = v -> {
            // The Photo is captured at click time, so the like callback updates that same object
            // even if the user swipes to another page before it returns.
            Photo photo = items.get(currentIndex);

            switch (v.getId()) {
                case R.id.likeButton:
                    // The callback ignores the returned value and flips the local state. A liked
                    // photo with 10 likes sends DeleteLike, and on success becomes not liked with
                    // 9 likes.
                    ApiCallback<Integer> likeCallback = new ApiCallback<Integer>() {
                        @Override
                        public void onSuccess(Integer result) {
                            updateLike(result);
                            UiHelper.mainHandler.post(() -> refreshPage(onPageChangeListener));
                        }

                        public void updateLike(Integer result) {
                            photo.userLiked = !photo.userLiked;

                            if (photo.userLiked) {
                                photo.likeCount++;
                            } else {
                                photo.likeCount--;
                            }
                        }

                        private void refreshPage(ViewPager.OnPageChangeListener onPageChangeListener) {
                            onPageChangeListener.onPageSelected(currentIndex);
                        }

                        @Override
                        public void onFailed(Exception x) {
                            x.printStackTrace();
                        }
                    };

                    // The request is chosen from the current local state, so a second tap before
                    // the first reply arrives sends the same request again.
                    if (photo.userLiked) {
                        new DeleteLike(AddLike.LikeType.PHOTO, photo.ownerId, photo.photoId).exec(likeCallback);
                    } else {
                        new AddLike(AddLike.LikeType.PHOTO, photo.ownerId, photo.photoId).exec(likeCallback);
                    }
                    break;
                // Opens the comments screen for the current photo with its access key and then
                // closes the viewer.
                case R.id.commentButton:
                    ((MainActivity2) activity).showFragment(
                            CommentsFragment.newInstanceWithAccessKey(photo.ownerId, photo.photoId, photo.accessKey)
                    );
                    onDismiss();
                    break;
                case R.id.repostButton:
                    // repostable is passed through, so the attachment sheet can adjust its options
                    // for photos that cannot be reposted.
                    AttachmentMenuSheet.show(fragmentManager, new PhotoAttachment(photo), photo.repostable);
                    onDismiss();
                    break;
            }
        };

        likeButton.setOnClickListener(onClickListener);
        repostButton.setOnClickListener(onClickListener);
        albumButton.setOnClickListener(onClickListener);
        overlayView.findViewById(R.id.shareButton).setOnClickListener(v -> showActionSheet(messageIds, activity, conversationId, v));
        overlayView.findViewById(R.id.closeBtn).setOnClickListener(this::dismissOnClick);
        // Both installs run last, after the overlay, listeners and fields are in place on the
        // viewer.
        imageViewer = ModSTDListener.install(this);
        ModIVAdapter.install(this);
    }

    private void dismissOnClick(View v) {
        onDismiss();
    }

    private static void ignorePosition(int i) {
        // Image change events are not used
    }

    /**
     * Item values 0 to 3 are the indexes into engineNames, and openSearchEngine maps the same
     * values to its URL templates.
     */
    private static void showSearchSheet(Activity activity, String url) {
        List<ActionSheetDialog.ActionSheetItem> searchEngineItems = new ArrayList<>(4);
        String[] engineNames = new String[]{
                activity.getString(R.string.google),
                activity.getString(R.string.yandex),
                activity.getString(R.string.iqdb),
                activity.getString(R.string.saucenao)
        };

        for (int i = 0; i < engineNames.length; i++) {
            searchEngineItems.add(new ActionSheetDialog.ActionSheetItem(i, engineNames[i]));
        }

        UiHelper.createActionSheet(activity)
                .setHeaderFactory(HeaderTextFactory.ofText(activity.getString(R.string.select_search_engine)))
                .setItems(searchEngineItems)
                .setClickListener(item -> openSearchEngine(activity, url, item))
                .present();
    }

    /**
     * Picks a URL template by item.value, puts the image URL in place of %s and opens the result
     * with ACTION_VIEW in whatever app handles it.
     */
    private static boolean openSearchEngine(Activity activity, String url, ActionSheetDialog.ActionSheetItem item) {
        String searchUrlHack = null;

        switch (item.value) {
            case 0: searchUrlHack = "https://www.google.com/searchbyimage?site=search&sa=X&image_url=%s"; break;
            case 1: searchUrlHack = "https://yandex.ru/images/search?source=collections&&url=%s&rpt=imageview"; break;
            case 2: searchUrlHack = "https://www.iqdb.org/?url=%s"; break;
            case 3: searchUrlHack = "https://saucenao.com/search.php?url=%s"; break;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(String.format(searchUrlHack, url)));
        activity.startActivity(intent);
        return true;
    }

    /**
     * "d" is a one-character placeholder that the icon span covers. With count 0 the label is the
     * icon alone; otherwise the icon is followed by a space and the count formatted by
     * TextUtils2.formatCount.
     */
    final Spannable buildActionLabel(int icon, int count) {
        String label = count == 0 ? "d" : ("d " + TextUtils2.formatCount(count));
        SpannableString spannableString = new SpannableString(label);
        Drawable drawable = SVApp.instance.getDrawable(icon);
        assert drawable != null;

        // The filled heart is tinted with the theme's primary color to mark a liked photo; every
        // other icon is tinted white.
        if (icon == R.drawable.ic_heart) {
            drawable.setColorFilter(SVApp.resolveColor(R.attr.colorPrimary), PorterDuff.Mode.SRC_IN);
        } else {
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        // The icon is a 24dp square pushed 12dp down. At density 2 that gives top 24px, size 48px
        // and bounds (0, 24, 48, 72).
        int top = SVApp.dpToPx(12);
        int size = SVApp.dpToPx(24);
        drawable.setBounds(0, top, size, size + top);
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        // The placeholder character is replaced by the icon
        spannableString.setSpan(span, 0, 1, 0);
        return spannableString;
    }

    /**
     * The URL list keeps the order of photos, so pager positions match indexes into items; each
     * entry is the photo's widest size.
     */
    private static ImageViewer.Builder createBuilder(Activity activity, ArrayList<Photo> photos, int currentIndex) {
        ArrayList<String> urlList = new ArrayList<>(photos.size());

        for (Photo photo : photos) {
            urlList.add(photo.getWidest().url);
        }

        return new ImageViewer.Builder<>(activity, urlList)
                .setStartPosition(currentIndex)
                .setImageChangeListener(PhotoViewerOverlay::ignorePosition);
    }

    /**
     * The sheet is rebuilt on every tap. "Open in messages" appears only when messageIds is
     * non-empty, and the last entry depends on whether the current account owns the current photo.
     */
    private void showActionSheet(List messageIds, Activity activity, int conversationId, View v) {
        List<ActionSheetDialog.ActionSheetItem> actionSheet = new ArrayList<>();
        actionSheet.add(new ActionSheetDialog.ActionSheetItem(R.id.dl, R.string.download));
        actionSheet.add(new ActionSheetDialog.ActionSheetItem(R.id.copyOrView, R.string.copy_link));

        if (!messageIds.isEmpty()) {
            actionSheet.add(new ActionSheetDialog.ActionSheetItem(R.id.openInMessages, R.string.open_in_messages));
        }

        actionSheet.add(new ActionSheetDialog.ActionSheetItem(R.id.share, R.string.share));
        actionSheet.add(new ActionSheetDialog.ActionSheetItem(R.id.searchImage, R.string.search_by_image));
        // The owner gets a delete entry marked with the extra true flag; anyone else gets a save
        // entry.
        if (AccountManager.getCurrentId() != items.get(currentIndex).ownerId) {
            actionSheet.add(new ActionSheetDialog.ActionSheetItem(R.id.save, R.string.save));
        } else {
            actionSheet.add(new ActionSheetDialog.ActionSheetItem(R.id.delete, R.string.delete, true));
        }
        UiHelper.createActionSheet(activity)
                .setItems(actionSheet)
                .setClickListener(new ActionSheetDialog.ItemClickListener() {
                    @Override
                    public boolean onClick(ActionSheetDialog.ActionSheetItem item) {
                        switch (item.value) {
                            case R.id.dl: {
                                // On API 23 and above, storage permission is requested first, and
                                // false is returned without starting the download, so the user has
                                // to tap Download again after granting it.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ColorUtils.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                        PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                                    return false;
                                }

                                DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(getUrl()));
                                Photo photo = items.get(currentIndex);
                                // The file goes into ApiConstants.downloadsPath as
                                // owner_photo.extension; owner 5, photo 7 and extension jpg give
                                // 5_7.jpg.
                                request.setDestinationInExternalPublicDir(ApiConstants.downloadsPath, String.format("%d_%d.%s", photo.ownerId, photo.photoId, photo.getFileExtension()));
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                downloadManager.enqueue(request);
                                Toast.makeText(activity, R.string.downloading, Toast.LENGTH_SHORT).show();
                            }
                            break;
                            // Both entries copy text to the clipboard. view copies the URL of the
                            // last entry in sizes, and copy copies the photo's page link built
                            // from owner and photo ids.
                            case R.id.copy:
                            case R.id.view:
                                Photo photo1 = items.get(currentIndex);
                                TextUtils2.copyToClipboard(item.value == R.id.view ?
                                        photo1.sizes.get(photo1.sizes.size() - 1).url :
                                        ("https://vk.com/photo" + photo1.ownerId + "_" + photo1.photoId)
                                );
                                break;
                            // Opens a second sheet that reuses this same listener, so the choice
                            // made there comes back through the copy and view cases above.
                            case R.id.copyOrView: {
                                UiHelper.createActionSheet(activity)
                                        .setItems(Arrays.asList(
                                                new ActionSheetDialog.ActionSheetItem(R.id.view, R.string.view),
                                                new ActionSheetDialog.ActionSheetItem(R.id.copy, R.string.copy_link)
                                        ))
                                        .setClickListener(this)
                                        .present();
                            }
                            break;
                            case R.id.openInMessages: {
                                // Picks the message id at the same position as the current photo.
                                int messageId = (int) messageIds.get(currentIndex);
                                // Chained requests: load the message, then load its conversation
                                // by the message's peerId, then open the chat scrolled to that
                                // message on the main thread and close the viewer.
                                new GetMessagesByIdRequest(conversationId, messageId).exec(new ApiCallback<List<Message2>>() {
                                    @Override
                                    public void onSuccess(List<Message2> items) {
                                        onMessagesLoaded(items);
                                    }

                                    public void onMessagesLoaded(List<Message2> items) {
                                        // Only the first returned message is used; its peerId
                                        // selects the conversation.
                                        Message2 msg = items.get(0);
                                        new GetConversationsById(conversationId, msg.peerId).exec(new ApiCallback<List<Conversation>>() {
                                            @Override
                                            public void onSuccess(List<Conversation> items) {
                                                onConversationsLoaded(items);
                                            }

                                            public void onConversationsLoaded(List<Conversation> items) {
                                                UiHelper.mainHandler.post(() -> openChat(activity, items, messageId));
                                            }

                                            private void openChat(Activity activity, List items, int messageId) {
                                                ((MainActivity2) activity).showFragment(ChatFragment.newInstance((Conversation) items.get(0)).withOnLoadMessage(messageId));
                                                onDismiss();
                                            }

                                            @Override
                                            public void onFailed(Exception x) {
                                                x.printStackTrace();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailed(Exception x) {
                                        x.printStackTrace();
                                    }
                                });
                            }
                            break;
                            // The delete entry runs SavePhoto for the current photo and, on
                            // success, shows the saved toast and closes the viewer.
                            case R.id.delete:
                                new SavePhoto(items.get(currentIndex)).exec(new ApiCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void result) {
                                        dispatchResult(result);
                                    }

                                    public void dispatchResult(Void result) {
                                        UiHelper.mainHandler.post(() -> showSavedToast(activity));
                                    }

                                    private void showSavedToast(Activity activity) {
                                        Toast.makeText(activity, R.string.saved, Toast.LENGTH_SHORT).show();
                                        onDismiss();
                                    }

                                    @Override
                                    public void onFailed(Exception x) {
                                        x.printStackTrace();
                                    }
                                });
                                break;
                            case R.id.share: {
                                Photo selected = items.get(currentIndex);
                                // Shares the widest size's URL as plain text.
                                ShareUtils.shareText(activity, selected.getWidest().url);
                            }
                            break;
                            // The save entry runs ReportPhoto for the current photo and shows the
                            // report_sent toast on success; the viewer stays open.
                            case R.id.save: {
                                new ReportPhoto(items.get(currentIndex)).exec(new ApiCallback<Integer>() {
                                    @Override
                                    public void onSuccess(Integer result) {
                                        dispatchResult(result);
                                    }

                                    public void dispatchResult(Integer result) {
                                        UiHelper.mainHandler.post(() -> showToast(activity));
                                    }

                                    private void showToast(Activity activity) {
                                        Toast.makeText(activity, R.string.report_sent, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailed(Exception x) {
                                        x.printStackTrace();
                                    }
                                });
                            }
                            break;
                            case R.id.searchImage: {
                                Photo photo = items.get(currentIndex);
                                // Searches with the URL of the last entry in the photo's sizes
                                // list.
                                showSearchSheet(activity, photo.sizes.get(photo.sizes.size() - 1).url);
                            }
                            break;
                            default:
                                break;
                        }

                        // Every case reaches this point except the download case when it has to
                        // ask for permission, which returns false instead.
                        return true;
                    }
                })
                .present();
    }

    /**
     * Supplies the starting rectangle for the entry animation of a given page; returning null
     * makes show() animate from the pager's image view instead.
     */
    public interface DataProvider {
        ItemRect createDataForItem(int position);
    }

    /**
     * May be null; show() then falls back to the image view.
     */
    private DataProvider dataProvider;
    /**
     * Shared with the page listener and the click handlers; the stats fetch updates its Photo
     * objects in place.
     */
    List<Photo> items;
    int currentIndex;
    TextView counterView;
    TextView repostButton;
    TextView albumButton;
    TextView likeButton;
    View infoPanel;

    /**
     * visible is false when the view has no visible part on screen. The no-argument constructor
     * leaves an empty rect and visible false, for the caller to fill in.
     */
    public static class ItemRect {

        public boolean visible;
        public Rect bounds = new Rect();

        public ItemRect() {

        }

        public ItemRect(View view) {
            visible = view.getGlobalVisibleRect(bounds);
        }
    }
}
