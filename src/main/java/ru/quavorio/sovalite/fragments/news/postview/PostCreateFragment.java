/*
 * Builds the screen for writing, or editing, a wall post made of text and attachments. Child
 * sheets deliver picked attachments through the AttachmentCallback methods, which keep attachList
 * and its bound views in step. Typing or adding an attachment refreshes the check button's alpha.
 * PostSettingsFragment stores privacy and notification flags and a source through the
 * SettingsListener methods. Pressing check copies the attachments and uploads the pending ones one
 * at a time on a worker thread. It then builds and sends a WallPost on the UI handler and closes
 * the screen on success.
 */
package ru.quavorio.sovalite.fragments.news.postview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.vanniktech.emoji.EmojiEditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.attachments.pending.PendingAttachment;
import ru.quavorio.sovalite.attachments.pending.Uploader;
import ru.quavorio.sovalite.attachments.views.RecyclableAttachmentViewsPool;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.news.NewsEntry;
import ru.quavorio.sovalite.core.api.wall.WallPost;
import ru.quavorio.sovalite.fragments.base.HideableNavigationFragment;
import ru.quavorio.sovalite.fragments.base.ToolbarFragment;
import ru.quavorio.sovalite.fragments.menu.AttachmentsBottomFragment;
import ru.quavorio.sovalite.fragments.menu.AttachmentsPageFragment;
import ru.quavorio.sovalite.fragments.menu.PostSettingsFragment;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.PostUtils;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.writebar.AttachmentCallback;
import ru.quavorio.sovalite.writebar.AudioAttachTab;
import ru.quavorio.sovalite.writebar.VKPhotoAttachTab;

public class PostCreateFragment extends ToolbarFragment implements AttachmentCallback, TextWatcher, HideableNavigationFragment, PostSettingsFragment.SettingsListener {
    private static final String EXTRA_ATTACHES = "attaches";
    private static final String EXTRA_GROUP = "group";
    private static final String EXTRA_EDIT_POST_ID = "edit_id";

    /**
     * Attachments shown under the text and sent with the post; fill replaces it with the entry's
     * own list object, so later adds and removes change that list.
     */
    private List<Attachment> attachList = new ArrayList<>();

    /**
     * Recomputed by updateSendBtn from the text and attachments; it currently drives only the
     * check button's alpha.
     */
    private boolean isSendAllowed = false;

    private EmojiEditText editText;
    private LinearLayout attaches;
    /**
     * Taken from the arguments and cleared after its first use in onViewCreated, so the attachment
     * sheet opens once even if the view is recreated.
     */
    private boolean openAttaches;

    private boolean friendsOnly;
    private boolean closeComments;
    private boolean markAsAds;
    private boolean muteNotifications;
    private boolean sign;

    /**
     * Optional source sent with the post only when it is non-null and non-empty.
     */
    private String source;
    int groupId;
    private View check;

    private View content;
    /**
     * Text prefilled by fill; it is consumed in onViewCreated and set to null so a recreated view
     * does not overwrite later edits.
     */
    private String startText;

    /**
     * Zero, the default when the argument is absent, means a new post; a positive id makes the
     * send path edit that post.
     */
    private int editPostId;

    /**
     * Must be called before the view is created for startText to reach the editor.
     */
    public PostCreateFragment fill(NewsEntry entry) {
        attachList = entry.attachments;
        startText = entry.getText();
        return this;
    }

    /**
     * Writes into the existing arguments, so it needs a fragment built by create or
     * createWithPhoto and must run before onCreate reads EXTRA_EDIT_POST_ID.
     */
    public PostCreateFragment editPost(int id) {
        getArguments().putInt(EXTRA_EDIT_POST_ID, id);
        return this;
    }

    public static PostCreateFragment create(int groupId) {
        PostCreateFragment frag = new PostCreateFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_GROUP, groupId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Like create, but also sets EXTRA_ATTACHES so the attachment sheet opens as soon as the view
     * exists.
     */
    public static PostCreateFragment createWithPhoto(int groupId) {
        PostCreateFragment frag = new PostCreateFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_ATTACHES, true);
        args.putInt(EXTRA_GROUP, groupId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            openAttaches = args.getBoolean(EXTRA_ATTACHES);
            groupId = args.getInt(EXTRA_GROUP);
            editPostId = args.getInt(EXTRA_EDIT_POST_ID);
        }
    }

    @Override
    public void consumeStatusBar(int amount) {
        super.consumeStatusBar(amount);
        // content stays null until onCreateView inflates it, so insets that arrive earlier only
        // reach the superclass.
        if (content != null)
            content.setPadding(0, amount, 0, getBottomPadding());
    }

    @Override
    public void consumeNavigationBar(int amount) {
        super.consumeNavigationBar(amount);
        if (content != null)
            content.setPadding(0, getTopPadding(), 0, amount);
    }

    @NotNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inner = super.onCreateView(inflater, container, savedInstanceState);
        // The post layout is inflated into the toolbar fragment's own container rather than
        // replacing its view.
        content = inflater.inflate(R.layout.post_create_fragment, container, false);
        ((ViewGroup) inner.findViewById(R.id.container)).addView(content);
        return inner;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editText = view.findViewById(R.id.post_edit);
        attaches = view.findViewById(R.id.post_edit_attachments);
        editText.addTextChangedListener(this);
        ViewUtils.applyLight(editText);

        if (openAttaches) {
            openAttaches = false;
            openAttaches();
        }

        if (startText != null) {
            editText.setText(startText);
            startText = null;
        }

        view.findViewById(R.id.post_attach_photo).setOnClickListener(v -> {
            AttachmentsPageFragment.create(VKPhotoAttachTab.class, new Bundle())
                    .setCallback(this).show(getChildFragmentManager());
        });
        view.findViewById(R.id.post_attach_music).setOnClickListener(v -> {
            AttachmentsPageFragment.create(AudioAttachTab.class, new Bundle())
                    .setCallback(this).show(getChildFragmentManager());
        });
        view.findViewById(R.id.post_attach_more).setOnClickListener(v -> {
            openAttaches();
        });
        view.findViewById(R.id.post_settings).setOnClickListener(v -> {
            PostSettingsFragment.start(getChildFragmentManager(), groupId);
        });
    }

    private void openAttaches() {
        new AttachmentsBottomFragment()
                .setAttachCallback(this)
                .show(getChildFragmentManager());
    }

    @Override
    public int getTitleResId() {
        return R.string.new_post;
    }

    private int getActionSize() {
        // Toolbar icons are 24 dp squares, shared by the close and check buttons.
        return SVApp.dp(24);
    }

    @Override
    protected void createMenuLeft(LinearLayout menu) {
        super.createMenuLeft(menu);
        Context ctx = menu.getContext();
        AppCompatImageView btn = new AppCompatImageView(ctx);
        btn.setImageDrawable(ctx.getDrawable(R.drawable.close));
        btn.setImageTintList(ColorStateList.valueOf(SVApp.getThemeColor(R.attr.toolbarTextColor)));
        btn.setOnClickListener(v -> closeThis());
        int size = getActionSize();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMarginStart(SVApp.dp(12));
        lp.gravity = Gravity.CENTER_VERTICAL;
        btn.setId(R.id.toolbar_menu_item);
        menu.addView(btn, lp);
    }

    @Override
    protected void createMenu(LinearLayout menu) {
        super.createMenu(menu);
        Context ctx = menu.getContext();
        AppCompatImageView btn = new AppCompatImageView(ctx);
        btn.setImageDrawable(ctx.getDrawable(R.drawable.check));
        btn.setImageTintList(ColorStateList.valueOf(SVApp.getThemeColor(R.attr.contrastColor)));
        btn.setOnClickListener(v -> {
            ProgressDialog dialog = new ProgressDialog(ctx);
            dialog.setMessage(getString(R.string.loading));
            dialog.show();
            List<PendingAttachment> pendingAttachments = new ArrayList<>();
            // A snapshot of the attachments, so edits made while uploading do not change what is
            // sent; uploaded results are appended to this copy.
            List<Attachment> aList = new ArrayList<>(attachList);
            Handler uiHandler = ViewUtils.uiHandler;
            // Builds and sends the post from the editor text and aList; it is run either directly
            // or posted to the UI handler after uploads, and it reads editText.
            Runnable compl = () -> {
                WallPost post = new WallPost(editText.getText().toString(), aList);
                if (closeComments)
                    post.closeComments();
                if (friendsOnly)
                    post.friendsOnly();
                if (source != null && !source.isEmpty())
                    post.source(source);
                if (markAsAds)
                    post.markAsAds();
                if (sign)
                    post.sign();
                if (muteNotifications)
                    post.muteNotifications();
                // Only a positive group id posts on behalf of a group; zero leaves the post on the
                // user's own wall.
                if (groupId > 0)
                    post.fromGroup(groupId);
                if (editPostId > 0)
                    post.edit(editPostId);
                post.exec(new ApiCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer data) {
                        uiHandler.post(() -> {
                            dialog.cancel();
                            Toast.makeText(ctx, R.string.post_successfull, Toast.LENGTH_SHORT).show();
                            closeThis();
                        });
                    }

                    @Override
                    public void onFailed(Exception e) {
                        // On failure only the dialog is cancelled and the error printed; the
                        // screen stays open with its content.
                        uiHandler.post(dialog::cancel);
                        e.printStackTrace();
                    }
                });
            };
            // Moves pending attachments out of aList; for example, [pending photo, audio] leaves
            // [audio] here, and after upload aList becomes [audio, uploaded photo].
            Iterator<Attachment> i = aList.iterator();
            while (i.hasNext()) {
                Attachment att = i.next();
                if (att instanceof PendingAttachment) {
                    pendingAttachments.add((PendingAttachment) att);
                    i.remove();
                }
            }
            if (pendingAttachments.isEmpty())
                compl.run();
            else {
                Logger.d("sova", "Let's upload some pending attachments!");
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            AtomicBoolean failed = new AtomicBoolean(false);
                            // Uploads run one after another. For each one, the thread polls the
                            // finished flag every 100 ms until the listener reports a result or an
                            // error.
                            for (int i = 0; i < pendingAttachments.size(); i++) {
                                PendingAttachment toUpload = pendingAttachments.get(i);
                                AtomicBoolean finished = new AtomicBoolean(false);
                                Uploader.upload(toUpload, groupId, new Uploader.UploadListener<Attachment>() {
                                    @Override
                                    public void onProgress(int progress) {
                                        Logger.d("sova", "Upload progress: " + progress);
                                    }

                                    @Override
                                    public void onUploaded(Attachment result) {
                                        aList.add(result);
                                        finished.set(true);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        e.printStackTrace();
                                        failed.set(true);
                                        finished.set(true);
                                    }
                                });
                                while (!finished.get())
                                    sleep(100);
                                // The first failed upload cancels the dialog and ends the thread,
                                // so compl never runs and the remaining pending attachments are
                                // not uploaded.
                                if (failed.get()) {
                                    uiHandler.post(dialog::cancel);
                                    return;
                                }
                            }
                            pendingAttachments.clear();
                            // compl is posted to the UI handler because it reads the EditText and
                            // starts the request from there.
                            uiHandler.post(compl);
                        } catch (Exception e) {
                            // Any other exception, including an interrupt during sleep, is only
                            // printed here.
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });
        int size = getActionSize();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMarginEnd(SVApp.dp(12));
        lp.gravity = Gravity.CENTER_VERTICAL;
        btn.setId(R.id.toolbar_menu_item_selected);
        menu.addView(btn, lp);
        check = btn;
        // Starts dimmed at 0.6, the same alpha updateSendBtn uses when there is neither text nor
        // an attachment.
        check.setAlpha(0.6f);
    }

    @Override
    public void addAttachment(Attachment attachment) {
        // Appends the attachment, rebinds the attachment views and re-evaluates whether sending is
        // allowed.
        attachList.add(attachment);
        update();
        updateSendBtn();
    }

    @Override
    public void clearAttaches() {
        attachList.clear();
        update();
    }

    @Override
    public void removeAttachment(Attachment attachment) {
        attachList.remove(attachment);
        // A pending attachment is told it was removed so it can react, for example to an upload it
        // started.
        if (attachment instanceof PendingAttachment)
            ((PendingAttachment) attachment).onAttachmentRemoved();
    }

    private void update() {
        // Rebinds every entry of attachList into the attaches container, reusing views from the
        // activity's shared pool, with this fragment passed as the callback.
        PostUtils.bindAttachments(attachList, attaches, true, getViewPool(), this);
    }

    private void updateSendBtn() {
        // Sending is allowed if there is any text or at least one attachment; for example, empty
        // text with one photo gives alpha 1.0.
        isSendAllowed = !(editText.getText().length() == 0 && attachList.isEmpty());
        check.setAlpha(isSendAllowed ? 1.0f : 0.6f);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // check is null until createMenu has built the button, so text changes that happen earlier
        // skip the update.
        if (check != null)
            updateSendBtn();
    }

    @Override
    public boolean shouldHideNavigation() {
        return true;
    }

    private RecyclableAttachmentViewsPool getViewPool() {
        // Throws NullPointerException if the fragment is not attached to an activity.
        return ((ContainerActivity) Objects.requireNonNull(getActivity())).recyclableAttachmentViewsPool;
    }

    @Override
    public void updateSettings(boolean friendsOnly, boolean muteNotifications, boolean closeComments, boolean markAsAds, boolean sign) {
        this.friendsOnly = friendsOnly;
        this.muteNotifications = muteNotifications;
        this.closeComments = closeComments;
        this.markAsAds = markAsAds;
        this.sign = sign;
    }

    @Override
    public boolean[] getSettings() {
        // The order matches updateSettings' parameters: friendsOnly, muteNotifications,
        // closeComments, markAsAds, sign.
        return new boolean[]{friendsOnly, muteNotifications, closeComments, markAsAds, sign};
    }

    @Override
    public void updateSource(String source) {
        this.source = source;
    }

    @Override
    public String getSource(){
        return source;
    }
}
