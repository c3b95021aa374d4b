/*
 * Shows a full-screen photo viewer built on the Fresco image viewer library, with its own overlay
 * for a page counter, like, comment and repost counters, and an actions menu. The constructor
 * builds the base viewer from one URL per photo. It then reads the library's "viewer", "pager" and
 * "dismissContainer" fields by name through ReflectionUtil to attach the overlay and a page
 * listener. The page listener keeps mCurrentPosition in step with the pager, and every click
 * handler and menu action reads the photo at that index. API callbacks post their UI changes
 * through ViewUtils.uiHandler.
 */
package ru.quavorio.sovalite.photo;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.stfalcon.frescoimageviewer.ModIVAdapter;
import com.stfalcon.frescoimageviewer.ModSTDListener;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.PhotoAttachment;
import ru.quavorio.sovalite.core.Constants;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.likes.LikesAdd;
import ru.quavorio.sovalite.core.api.likes.LikesDelete;
import ru.quavorio.sovalite.core.api.photos.PhotosCopy;
import ru.quavorio.sovalite.core.api.photos.PhotosDelete;
import ru.quavorio.sovalite.core.api.photos.PhotosGetById;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.menu.ShareBottomFragment;
import ru.quavorio.sovalite.fragments.messages.ChatFragment;
import ru.quavorio.sovalite.fragments.news.postview.PostCommentsFragment;
import ru.quavorio.sovalite.im.api.Conversation;
import ru.quavorio.sovalite.im.api.Message;
import ru.quavorio.sovalite.im.api.MessagesGetById;
import ru.quavorio.sovalite.im.api.MessagesGetConversationsById;
import ru.quavorio.sovalite.utils.general.FileUtils;
import ru.quavorio.sovalite.utils.general.ReflectionUtil;
import ru.quavorio.sovalite.utils.general.TextUtils;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.utils.generic.VKArrayList;
import ru.quavorio.sovalite.view.menu.MenuBottomSheet;

/**
 * Extends the library viewer and adds its own overlay and actions on top of the base image pager.
 */
public class ImageViewer extends com.stfalcon.frescoimageviewer.ImageViewer {

    /**
     * Overlay views looked up once in the constructor; the page listener rewrites their text and
     * visibility each time a page is selected.
     */
    private TextView likes, comments, shares;
    private TextView from;
    private View bottomOverlay;
    /**
     * Set only at the end of the constructor by ModSTDListener.install; show() relies on it being
     * non-null when the first layout pass happens.
     */
    private ModSTDListener std;

    /**
     * The caller's list itself, not a copy, so Photo objects are updated in place by the extended
     * fetch and by like toggles. Page indices match list indices because createBuilder adds URLs
     * in the same order.
     */
    private List<Photo> mPhotos;
    /**
     * Written only by onPageSelected; click handlers and menu actions index both mPhotos and
     * messages with it.
     */
    private int mCurrentPosition;
    /**
     * Each search template has a single %s, which searchByImage fills with the image URL exactly
     * as given, without encoding.
     */
    private static final String GOOGLE_LINK = "https://www.google.com/searchbyimage?site=search&sa=X&image_url=%s";
    private static final String YANDEX_LINK = "https://yandex.ru/images/search?source=collections&&url=%s&rpt=imageview";
    private static final String IQDB_LINK = "https://www.iqdb.org/?url=%s";
    private static final String SAUCENAO_LINK = "https://saucenao.com/search.php?url=%s";

    /**
     * After the base viewer is shown, the entry animation waits for the viewer view's first layout
     * so it runs on measured views; the listener then removes itself so the animation runs only
     * once.
     */
    @Override
    public void show() {
        super.show();
        // view post layout listener to trigger animation
        View view = (View) ReflectionUtil.getObject(this, com.stfalcon.frescoimageviewer.ImageViewer.class,"viewer");
        //noinspection ConstantConditions
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                std.animateIn(view.findViewById(R.id.backgroundView), view);
                view.removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * Builds counter text whose first character is a placeholder later drawn as an icon. A count
     * of 0 gives only the icon, and a nonzero count is appended after a space in
     * TextUtils.truncateNumber form. The filled like icon is tinted with the theme contrast colour
     * and every other icon is tinted white.
     */
    private Spannable createSpan(int id, int text) {
        String t = "d"+(text == 0 ? "" : " "+TextUtils.truncateNumber(text));
        SpannableString sp = new SpannableString(t);
        Drawable d = SVApp.instance.getDrawable(id);
        if (id == R.drawable.ic_like_accent) d.setColorFilter(SVApp.getThemeColor(R.attr.contrastColor), PorterDuff.Mode.SRC_IN);
        else d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        int offset = SVApp.dp(12);
        int sz = SVApp.dp(24);
        // The icon is a 24dp square whose top sits 12dp below the span's origin.
        d.setBounds(0, offset, sz, sz + offset);
        ImageSpan span = new ImageSpan(d);
        // The image span covers only index 0, the placeholder, so the count text after it stays as
        // text.
        sp.setSpan(span, 0, 1, 0);
        return sp;
    }

    /**
     * groupId and messages are used only by the "show in chat" action. When messages is non-empty
     * it is read at mCurrentPosition, so it has to hold one message id for each photo, in the same
     * order.
     */
    public ImageViewer(Activity activity, ArrayList<Photo> photos, int position, int groupId, List<Integer> messages) {
        // createBuilder is static because it has to run before super() returns, while no instance
        // fields exist yet.
        super(createBuilder(activity, photos, position));
        ViewPager pager;
        mPhotos = photos;
        mCurrentPosition = position;
        //noinspection ConstantConditions
        View v = (View) ReflectionUtil.getObject(this, com.stfalcon.frescoimageviewer.ImageViewer.class,"viewer");
        pager = (ViewPager) ReflectionUtil.getObject(v, "pager");
        //noinspection ConstantConditions
        ViewGroup container = (ViewGroup) ReflectionUtil.getObject(v, "dismissContainer");
        // Inflated without attaching, then added to the container by hand, and also stored into
        // the viewer's overlayView field so the library's reference points at this view.
        View overlay = LayoutInflater.from(activity).inflate(R.layout.image_overlay, container, false);
        ReflectionUtil.setObject(v, "overlayView", overlay);
        container.addView(overlay);
        // The selection checkbox in the shared overlay layout has no use in this viewer.
        overlay.findViewById(R.id.cb_img_select).setVisibility(View.GONE);
        from = overlay.findViewById(R.id.tv_img_from);
        likes = overlay.findViewById(R.id.photo_likes);
        comments = overlay.findViewById(R.id.photo_comments);
        shares = overlay.findViewById(R.id.photo_share);
        bottomOverlay = overlay.findViewById(R.id.bottom_photo_overlay);
        // Redraws the overlay for a page and, the first time an unextended photo is shown, starts
        // one batch request for the counters of the whole list.
        final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPosition = position;
                // For example, position 0 in a list of 5 formats photo_of with 1 and 5.
                from.setText(activity.getResources().getString(R.string.photo_of, (mCurrentPosition + 1), mPhotos.size()));
                Photo photo = mPhotos.get(mCurrentPosition);
                // A photo with id 0 gets no counter bar, so it also offers no like, comment or
                // share clicks.
                if (photo.id != 0) {
                    bottomOverlay.setVisibility(View.VISIBLE);
                    likes.setText(createSpan(photo.userLikes ? R.drawable.ic_like_accent : R.drawable.ic_like_outline, photo.likes));
                    likes.setTextColor(photo.userLikes ? SVApp.getThemeColor(R.attr.contrastColor) : Color.WHITE);
                    comments.setText(createSpan(R.drawable.ic_comment_outline, photo.comments));
                    shares.setText(createSpan(R.drawable.ic_share_outline, photo.reposts));
                    if (!photo.canComment) comments.setVisibility(View.INVISIBLE);
                    else comments.setVisibility(View.VISIBLE);
                    // Skipped once a photo is extended or marked failed. The request covers every
                    // photo in the list, not only the current one, with ids in the form
                    // ownerId_id_accessKey.
                    if (!photo.extended && !photo.failedExtended) {
                        String[] ids = new String[mPhotos.size()];
                        for (int i = 0; i < ids.length; i++) {
                            Photo p = mPhotos.get(i);
                            ids[i] = p.ownerId + "_" + p.id + "_" + p.accessKey;
                        }
                        new PhotosGetById(ids).exec(new ApiCallback<VKArrayList<Photo>>() {
                            @Override
                            public void onSuccess(VKArrayList<Photo> obj) {
                                // Matches results to list entries by owner and id, copying
                                // counters and permissions onto the list entry. The break means
                                // that when the list holds the same photo twice, only the first
                                // copy is updated.
                                for (Photo p : obj) {
                                    for (Photo p1 : mPhotos) {
                                        if (p1.ownerId == p.ownerId && p1.id == p.id) {
                                            p1.likes = p.likes;
                                            p1.comments = p.comments;
                                            p1.reposts = p.reposts;
                                            p1.userLikes = p.userLikes;
                                            p1.extended = p.extended;
                                            p1.canComment = p.canComment;
                                            p1.canRepost = p.canRepost;
                                            break;
                                        }
                                    }
                                }
                                // mark photos that still aren't extended so they aren't requested again
                                for (Photo p1 : mPhotos) {
                                    if (!p1.extended) p1.failedExtended = true;
                                }
                                // Re-runs the page handler on the UI thread so the new counters
                                // are drawn. It uses the page that is current when the result
                                // arrives.
                                ViewUtils.uiHandler.post(() -> onPageSelected(mCurrentPosition));
                            }

                            @Override
                            public void onFailed(Exception e) {
                                // Only logged. failedExtended stays false, so the next selection
                                // of an unextended photo sends the request again.
                                e.printStackTrace();
                            }
                        });
                    }

                } else {
                    bottomOverlay.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        // Called directly after registration so the overlay is filled for the start page before
        // any swipe happens.
        pager.addOnPageChangeListener(pageListener);
        pageListener.onPageSelected(position);
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        // One listener serves the three counter views and dispatches on view id. The photo is
        // captured at click time, so a later callback updates that photo even if the user has
        // swiped to another page.
        View.OnClickListener listener = (view) -> {
            Photo photo = mPhotos.get(mCurrentPosition);
            switch (view.getId()) {
                case R.id.photo_likes:
                    ApiCallback<Integer> callback = new ApiCallback<Integer>() {

                        @Override
                        public void onSuccess(Integer obj) {
                            // The like state and count change only after the server call succeeds,
                            // and they are adjusted locally instead of being fetched again. For
                            // example, 10 likes with userLikes false sends LikesAdd, and success
                            // sets userLikes true and likes 11.
                            photo.userLikes = !photo.userLikes;
                            if (photo.userLikes) photo.likes++;
                            else photo.likes--;
                            // Redraws whichever page is current when the result arrives, which may
                            // differ from the photo that was liked.
                            ViewUtils.uiHandler.post(() -> pageListener.onPageSelected(mCurrentPosition));
                        }

                        @Override
                        public void onFailed(Exception e) {
                            e.printStackTrace();
                        }
                    };
                    // The request type follows the state before the click: a liked photo is
                    // unliked, otherwise it is liked.
                    if (photo.userLikes) new LikesDelete("photo", photo.ownerId, photo.id).exec(callback);
                    else new LikesAdd("photo", photo.ownerId, photo.id).exec(callback);
                    break;
                case R.id.photo_comments:
                    // Opens comments for this photo in the host activity, then closes the viewer
                    // so the new screen is visible.
                    PostCommentsFragment f = PostCommentsFragment.createPhotoFragment(photo.ownerId, photo.id, photo.accessKey);
                    ((ContainerActivity) activity).navigate(f);
                    onDismiss();
                    break;
                case R.id.photo_share:
                    // Opens the share sheet, passing whether the photo may be reposted, then
                    // dismisses the viewer.
                    ShareBottomFragment.start(fm, new PhotoAttachment(photo), photo.canRepost);
                    onDismiss();
                    break;
            }
        };
        likes.setOnClickListener(listener);
        comments.setOnClickListener(listener);
        shares.setOnClickListener(listener);
        // Builds the actions menu fresh on each tap, so the items it removes reflect the photo
        // shown at that moment.
        overlay.findViewById(R.id.iv_img_menu).setOnClickListener((view) -> {
            MenuBottomSheet menu = new MenuBottomSheet(activity, R.menu.image_menu)
                    .setMenuListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.delete_photo:
                                    // Deletes the current photo on the server. On success a toast
                                    // is shown and the viewer closes; mPhotos itself is left
                                    // unchanged.
                                    new PhotosDelete(mPhotos.get(mCurrentPosition)).exec(new ApiCallback<Void>() {
                                        @Override
                                        public void onSuccess(Void obj) {
                                            ViewUtils.uiHandler.post(() -> {
                                                Toast.makeText(activity, R.string.delete_successfull, Toast.LENGTH_SHORT).show();
                                                onDismiss();
                                            });
                                        }

                                        @Override
                                        public void onFailed(Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                                    break;
                                case R.id.save_to_album:
                                    new PhotosCopy(mPhotos.get(mCurrentPosition)).exec(new ApiCallback<Integer>() {
                                        @Override
                                        public void onSuccess(Integer obj) {
                                            ViewUtils.uiHandler.post(() -> Toast.makeText(activity, R.string.photo_saved_to_album, Toast.LENGTH_SHORT).show());
                                        }

                                        @Override
                                        public void onFailed(Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                                    break;
                                case R.id.show_in_chat:
                                    // Reads the message id at the same index as the photo.
                                    int messageId = messages.get(mCurrentPosition);
                                    new MessagesGetById(groupId, messageId).exec(new ApiCallback<List<Message>>() {
                                        @Override
                                        public void onSuccess(List<Message> obj) {
                                            // Uses the first message returned to find its peer,
                                            // then loads that conversation and opens the chat
                                            // positioned at the original message id: two chained
                                            // requests.
                                            Message msg = obj.get(0);
                                            new MessagesGetConversationsById(groupId, msg.peerId).exec(new ApiCallback<List<Conversation>>() {
                                                @Override
                                                public void onSuccess(List<Conversation> obj) {
                                                    ViewUtils.uiHandler.post(() -> {
                                                        ((ContainerActivity) activity).navigate(ChatFragment.createNew(obj.get(0)).withOnLoadMessage(messageId));
                                                        onDismiss();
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
                                    break;
                                case R.id.download:
                                    // On API 23 and later, missing storage permission triggers a
                                    // request with code 0 and returns without downloading; the
                                    // user has to choose download again after granting it.
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                                            return false;
                                        }
                                    }
                                    DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                                    // getUrl() comes from the library viewer. The file is named
                                    // ownerId_id.extension, so owner 5, id 42 and extension jpg
                                    // give "5_42.jpg" in the download folder.
                                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(getUrl()));
                                    Photo p = mPhotos.get(mCurrentPosition);
                                    req.setDestinationInExternalPublicDir(Constants.DOWNLOAD_FOLDER, String.format("%d_%d.%s", p.ownerId, p.id, p.getExtension()));
                                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                    dm.enqueue(req);
                                    Toast.makeText(activity, R.string.common_downloading, Toast.LENGTH_SHORT).show();
                                    break;
                                case R.id.share:
                                    Photo p1 = mPhotos.get(mCurrentPosition);
                                    // Shares the widest variant, while copy_direct and search take
                                    // the last variant in the list, which may be a different one.
                                    FileUtils.share(activity, p1.getMaxVariantByWidth().url);
                                    break;
                                case R.id.copy_link:
                                    // Opens a second menu for the two link kinds, handled by this
                                    // same method.
                                    new MenuBottomSheet(activity, R.menu.link_copy).setMenuListener(this).show(fm);
                                    break;
                                case R.id.copy_direct:
                                case R.id.copy_indirect:
                                    String url;
                                    Photo p2 = mPhotos.get(mCurrentPosition);
                                    if (item.getItemId() == R.id.copy_direct) {
                                        // Takes the last entry of variants, so this action needs
                                        // at least one variant.
                                        url = p2.variants.get(p2.variants.size() - 1).url;
                                    } else {
                                        // The page link is built from owner and photo id only,
                                        // without the access key.
                                        url = "https://vk.com/photo" + p2.ownerId + "_" + p2.id;
                                    }
                                    TextUtils.copyTextToClipboard(url);
                                    break;
                                case R.id.search:
                                    Photo p3 = mPhotos.get(mCurrentPosition);
                                    searchByImage(activity, p3.variants.get(p3.variants.size() - 1).url);
                                    break;
                            }
                            // Every path returns true except the download branch that is waiting
                            // for permission.
                            return true;
                        }
                    });
            // The owner of the photo can delete it but not copy it to their own album; anyone else
            // can copy it but not delete it.
            if (AccountsManager.getCurrentId() == mPhotos.get(mCurrentPosition).ownerId)
                menu.getMenu().removeItem(R.id.save_to_album);
            else menu.getMenu().removeItem(R.id.delete_photo);
            // With no message ids there is nothing to look up, so the chat action is hidden.
            if (messages.isEmpty()) menu.getMenu().removeItem(R.id.show_in_chat);
            menu.show(fm);
        });
        overlay.findViewById(R.id.iv_img_back).setOnClickListener((view) -> onDismiss());
        // Installed only after the overlay is in place; std must be set before show() triggers the
        // entry animation.
        std = ModSTDListener.install(this);
        ModIVAdapter.install(this);
    }

    /**
     * Lets the user pick one of four reverse image search services and opens the filled-in search
     * URL with an ACTION_VIEW intent.
     */
    private static void searchByImage(Activity activity, String url) {
        // The order of these names has to match the switch cases below, since which is the index
        // of the tapped item.
        String services[] = new String[]{
                activity.getString(R.string.google),
                activity.getString(R.string.yandex),
                activity.getString(R.string.iqdb),
                activity.getString(R.string.saucenao)
        };
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.search_service))
                .setItems(services, (dialog, which) -> {
                    String service = null;
                    // The dialog lists exactly four items, so which is always 0 to 3 and service
                    // is never left null.
                    switch (which) {
                        case 0:
                            service = GOOGLE_LINK;
                            break;
                        case 1:
                            service = YANDEX_LINK;
                            break;
                        case 2:
                            service = IQDB_LINK;
                            break;
                        case 3:
                            service = SAUCENAO_LINK;
                            break;
                    }
                    String uri = String.format(service, url);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                })
                .setPositiveButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Maps each photo to the URL of its widest variant, keeping list order so pager page i shows
     * mPhotos entry i. The image change callback is left empty because page tracking is done by
     * the pager listener in the constructor.
     */
    private static Builder<String> createBuilder(Activity activity, ArrayList<Photo> photos, int position) {
        ArrayList<String> urls = new ArrayList<>(photos.size());
        for (Photo p : photos) {
            urls.add(p.getMaxVariantByWidth().url);
        }
        return new Builder<>(activity, urls)
                .setStartPosition(position)
                .setImageChangeListener((pos) -> {});
    }
}
