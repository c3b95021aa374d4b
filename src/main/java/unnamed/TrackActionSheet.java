/*
 * show builds the item list from the track's podcast flag, its owner, its url and its cache state.
 * The sheet's clicks come back through dispatchAction to onActionSelected. The sheet also uses
 * this object as its header factory, so the first row shows the track and, when the track has an
 * album, opens that album. Most actions start an API request. Its callback posts view work to the
 * main thread, and after library changes it sends the TRACKS_CHANGED broadcast.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog;
import ru.quavorio.cupertinolib.actionsheet.PressHighlightDrawable;
import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.audio.PlayerArtwork;
import ru.quavorio.sovalite.core.audio.PlayerController;

/**
 * Action sheet for one track, with a header row showing that track. Build it with newInstance; the
 * item list is built from the track's state in show.
 */
public class TrackActionSheet implements ActionSheetDialog.HeaderFactory {
    /**
     * The track the actions apply to; a successful edit writes the new title and artist back into
     * this same object.
     */
    private Audio track;
    /**
     * Cast to Activity for download, recommendations and album opening, and to MainActivity2 for
     * album opening and add to playlist, so it has to be one of these.
     */
    private Context context;
    /**
     * Null until show assigns it; the header holder and openAlbum both read it.
     */
    private ActionSheetDialog actionSheet;

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
        return createTrackViewHolder(viewGroup);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        bindTrackViewHolder((TrackViewHolder) holder);
    }

    /**
     * The press highlight takes the sheet's overlay colour and spring system, so this relies on
     * show having already assigned actionSheet. Only tracks with an album get the highlight, which
     * matches the click handling in bindTrackViewHolder.
     */
    public TrackViewHolder createTrackViewHolder(ViewGroup parent) {
        TrackViewHolder holder = new TrackViewHolder(parent);
        if (track.album != null)
            holder.itemView.setBackground(new PressHighlightDrawable(actionSheet.getOverlayColor(), actionSheet.getSpringSystem()));
        return holder;
    }

    public void bindTrackViewHolder(TrackViewHolder holder) {
        holder.cover.setImageURI(track.thumbUrl);
        holder.titleView.setText(track.title);
        holder.subtitleView.setText(track.artist);
        holder.moreButton.setVisibility(track.album != null ? View.VISIBLE : View.GONE);
        // Without an album the listener is cleared and the more icon is hidden, so the header row
        // does nothing when tapped.
        holder.itemView.setOnClickListener(track.album != null ? v -> openAlbum(v) : null);
    }

    /**
     * Shows a loader over the activity's container and loads the album as a Playlist. On success
     * it closes the loader and the sheet, then opens PlaylistFragment. On failure it closes only
     * the loader and shows an error toast, so the sheet stays open.
     */
    private void openAlbum(View v) {
        Context ctx = context;
        MainActivity2 activity = (MainActivity2) ctx;
        LoaderDialog dialog = new LoaderDialog(context, (ViewGroup) activity.findViewById(R.id.container));
        dialog.setDarkBackground(ColorUtils2.getCurrentTheme().isDark);
        dialog.show();
        new TrackLoader(track.album.ownerId, track.album.playlistId, track.album.accessKey).exec(new ApiCallback<Playlist>() {
            @Override
            public void onSuccess(Playlist data) {
                showPlaylist(data);
            }

            public void showPlaylist(Playlist playlist) {
                UiHelper.postToMainThread(() -> openPlaylist(dialog, activity, playlist));
            }

            private void openPlaylist(LoaderDialog dialog, MainActivity2 activity, Playlist pl) {
                dialog.dismiss();
                actionSheet.dismiss();
                activity.showFragment(PlaylistFragment.newInstance(pl));
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                UiHelper.postToMainThread(() -> dismissWithError(dialog));
            }

            private void dismissWithError(LoaderDialog dialog) {
                dialog.dismiss();
                Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @SuppressLint("InflateParams")
    private boolean onActionSelected(int id) {
        switch (id) {
            case R.id.action_add:
                // For the track that is currently playing, PlayerController.enableMyStatus runs
                // instead of the add request.
                if (PlayerController.isCurrentTrack(track))
                    PlayerController.enableMyStatus();
                else
                    new TrackAddRequest(track).exec(new ApiCallback<Integer>() {
                        @Override
                        public void onSuccess(Integer data) {
                            onTrackAdded(data);
                        }

                        public void onTrackAdded(Integer id) {
                            // The added track goes to the front of the shared feed list, then the
                            // broadcast is posted to the main handler.
                            PlaylistFeedFragment.tracks.add(0, track);
                            UiHelper.mainHandler.post(() -> broadcastTracksChanged());
                        }

                        private static void broadcastTracksChanged() {
                            SVApp.instance.sendBroadcast(new Intent("ru.quavorio.sovalite.action.TRACKS_CHANGED"));
                        }

                        @Override
                        public void onFailed(Exception e) {
                            e.printStackTrace();
                        }
                    });
                return true;
            case R.id.action_add_to_playlist:
                // The track is wrapped in Audio2 for the attachment sheet.
                AttachmentMenuSheet.show(((MainActivity2) context).getSupportFragmentManager(), new Audio2(track), true);
                return true;
            case R.id.action_remove:
                new AlertDialog.Builder(context)
                        .setTitle(R.string.remove_track_title)
                        .setMessage(R.string.remove_track_message)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> confirmRemoveTrack(dialog, which))
                        .create().show();
                return true;
            case R.id.action_cache:
                PlayerController.cacheTracks(Collections.singletonList(track));
                return true;
            case R.id.action_delete_cache:
                MusicCache.removeTrack(track);
                Toast.makeText(context, R.string.cache_deleted, Toast.LENGTH_SHORT).show();
                UiHelper.mainHandler.post(() -> notifyTracksChanged());
                return true;
            case R.id.action_download:
                // The download is refused with a toast only when the track has no url and
                // AdLoader.isAdEligible is false. Otherwise it goes ahead even with an empty url,
                // because the url that gets downloaded comes from a fresh lookup.
                if (track.url.isEmpty() && !AdLoader.isAdEligible(track)) {
                    Toast.makeText(context, R.string.not_loaded_to_download, Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    // Below Android 6.0 the permission is granted at install time, so no check is
                    // made. When it is missing, the system prompt is shown and the action returns
                    // false, so the user has to choose Download again after granting it.
                    boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(Objects.requireNonNull(context), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                    if (!allowed) {
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        return false;
                    }
                    ApiCallback<Audio> callback = new ApiCallback<Audio>() {
                        @Override
                        public void onSuccess(Audio data) {
                            downloadTrack(data);
                        }

                        public void downloadTrack(Audio track) {
                            // Question marks, backslashes, slashes, asterisks, double quotes,
                            // angle brackets, vertical bars and dots all become underscores. For
                            // example, artist "A/B" and title "Song v1.2" give "A_B - Song v1_2".
                            // DownloadManager saves the file under that name plus .mp3 in the
                            // public Downloads folder and shows a notification during the download
                            // and after it finishes.
                            String fileName = (track.artist + " - " + track.title).replaceAll("[?\\\\/*\"<>|\\.]", "_");
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(track.url));
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName + ".mp3");
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            DownloadManager manager = (DownloadManager) SVApp.instance.getSystemService(Context.DOWNLOAD_SERVICE);
                            manager.enqueue(request);
                        }

                        @Override
                        public void onFailed(Exception e) {
                            e.printStackTrace();
                        }
                    };
                    // podcasts are looked up by owner and id, other tracks by their unique key
                    if (track.podcast)
                        new AudioLookupRequest(track.ownerId, track.audioId)
                                .param("v", "5.82")
                                .exec(callback);
                    else
                        new TrackLookupRequest(track.getUniqueKey())
                                .param("v", "5.82")
                                .exec(new ApiCallback<List<Audio>>() {
                                    @Override
                                    public void onSuccess(List<Audio> data) {
                                        onTracksLoaded(data);
                                    }

                                    public void onTracksLoaded(List<Audio> audios) {
                                        // Only the first track of the lookup result is downloaded.
                                        callback.onSuccess(audios.get(0));
                                    }

                                    @Override
                                    public void onFailed(Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                }
                return true;
            case R.id.action_copy_link:
                // A track without a playable url can only be shared as a web link, built from the
                // podcast or audio prefix and the unique key, so that link is copied at once.
                // Otherwise a second sheet, answered by onSheetItemClick, lets the user pick the
                // playable url or the web link.
                if (track.url.isEmpty())
                    TextUtils2.copyToClipboard("https://vk.com/" + (track.podcast ? "podcast" : "audio") + track.getUniqueKey());
                else
                    UiHelper.createActionSheet(context)
                            .setItems(Arrays.asList(
                                    new ActionSheetDialog.ActionSheetItem(R.id.action_copy_sv, R.string.copy_sv),
                                    new ActionSheetDialog.ActionSheetItem(R.id.action_copy_vk, R.string.copy_link),
                                    new ActionSheetDialog.ActionSheetItem(R.id.action_cancel, R.string.cancel)
                            ))
                            .setClickListener(this::onSheetItemClick)
                            .present();
                return true;
            case R.id.action_edit:
                // The field with id title is filled with the artist and track_title with the
                // title; saveTrackEdits reads them in the same pairing.
                View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_track, null);
                EditText artist = view.findViewById(R.id.title);
                EditText title = view.findViewById(R.id.track_title);
                artist.setText(track.artist);
                title.setText(track.title);
                new AlertDialog.Builder(Objects.requireNonNull(context))
                        .setTitle(R.string.edit_track)
                        .setView(view)
                        .setPositiveButton(R.string.save, (dialog, which) -> saveTrackEdits(artist, title, dialog, which))
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
                return true;
            case R.id.action_show_recommended:
                // Unlike openAlbum, this loader is not given the dark-background setting.
                LoaderDialog dialog = new LoaderDialog(context, (ViewGroup) ((Activity) context).findViewById(R.id.container));
                dialog.show();
                // The search key is ownerId_audioId, with _accessKey appended only when the access
                // key is not empty. For example, owner 5, audio 7 and an empty key give "5_7".
                new TrackSearchRequest(track.ownerId + "_" + track.audioId + (track.accessKey.isEmpty() ? "" : ("_" + track.accessKey)), 0, 100).exec(new ApiCallback<List<Audio>>() {
                    @Override
                    public void onSuccess(List<Audio> data) {
                        onTracksFound(data);
                    }

                    // Found tracks go to PlayerController.play starting at index 0, and an empty
                    // result shows a toast instead. The loader is dismissed in both cases and also
                    // on failure.
                    public void onTracksFound(List<Audio> audios) {
                        if (audios.isEmpty())
                            UiHelper.mainHandler.post(() -> showNoTracksToast());
                        else
                            PlayerController.play(audios, 0, true);
                        UiHelper.postToMainThread(dialog::dismiss);
                    }

                    private static void showNoTracksToast() {
                        Toast.makeText(SVApp.instance, R.string.no_recommended_tracks, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        UiHelper.postToMainThread(dialog::dismiss);
                    }
                });
                return true;
        }
        return false;
    }

    /**
     * Sends the new artist and title. Only after success are the fields read again and written
     * into track on the main thread, followed by the broadcast, so a failed request leaves track
     * unchanged.
     */
    private void saveTrackEdits(EditText artist, EditText title, DialogInterface dialog, int which) {
        new TrackEditRequest(track.ownerId, track.audioId, artist.getText().toString(), title.getText().toString(), true).exec(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                onEdited(data);
            }

            public void onEdited(Void ignored) {
                UiHelper.mainHandler.post(() -> applyEdits(artist, title));
            }

            private void applyEdits(EditText artist, EditText title) {
                TrackActionSheet.this.track.title = title.getText().toString();
                TrackActionSheet.this.track.artist = artist.getText().toString();
                SVApp.instance.sendBroadcast(new Intent("ru.quavorio.sovalite.action.TRACKS_CHANGED"));
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
            }
        });
    }

    private static void notifyTracksChanged() {
        SVApp.instance.sendBroadcast(new Intent("ru.quavorio.sovalite.action.TRACKS_CHANGED"));
    }

    /**
     * Handles the copy-link sheet: cancel only closes it, copy_vk copies the web link built from
     * the prefix and the unique key, and copy_sv copies the playable url.
     */
    private boolean onSheetItemClick(ActionSheetDialog.ActionSheetItem item) {
        switch (item.value) {
            case R.id.action_cancel:
                return true;
            case R.id.action_copy_vk:
                TextUtils2.copyToClipboard("https://vk.com/" + (track.podcast ? "podcast" : "audio") + track.getUniqueKey());
                return true;
            case R.id.action_copy_sv:
                TextUtils2.copyToClipboard(track.url);
                return true;
        }
        return false;
    }

    /**
     * For the track that is currently playing, PlayerController.disableMyStatus runs instead of
     * the remove request. Otherwise, on success the track is removed from the shared feed list and
     * the broadcast is posted.
     */
    private void confirmRemoveTrack(DialogInterface dialog, int which) {
        if (PlayerController.isCurrentTrack(track))
            PlayerController.disableMyStatus();
        else
            new TrackRemoveRequest(track).exec(new ApiCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    onRemoved(data);
                }

                public void onRemoved(Void ignored) {
                    PlaylistFeedFragment.tracks.remove(track);
                    UiHelper.mainHandler.post(() -> broadcastTracksChanged());
                }

                private static void broadcastTracksChanged() {
                    SVApp.instance.sendBroadcast(new Intent("ru.quavorio.sovalite.action.TRACKS_CHANGED"));
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                }
            });
    }

    /**
     * Adds items in a fixed order: recommendations for non-podcasts, copy link, then cache and
     * download when there is a url, add to playlist, edit for the owner, delete cache, and finally
     * remove for the owner or add for anyone else. Cache appears only when neither
     * PlayerController nor MusicCache has the track. Delete cache appears only when MusicCache has
     * it and PlayerController does not, so the two never appear together. Example: another owner's
     * non-podcast with a url, cached only in MusicCache, gives recommendations, copy link,
     * download, add to playlist, delete cache, add.
     */
    public void show() {
        List<ActionSheetDialog.ActionSheetItem> items = new ArrayList<>();
        // Compares the current account id with the track's owner id; the result decides between
        // edit plus remove, and add.
        boolean isMyTrack = AccountManager.getCurrentId() == track.ownerId;
        if (!track.podcast)
            items.add(new ActionSheetDialog.ActionSheetItem(R.id.action_show_recommended, R.string.show_recommended));
        items.add(new ActionSheetDialog.ActionSheetItem(R.id.action_copy_link, R.string.copy_link));
        if (!track.url.isEmpty()) {
            if (!PlayerController.isCached(track) && !MusicCache.isTrackCached(track) && !track.podcast)
                items.add(new ActionSheetDialog.ActionSheetItem(R.id.action_cache, R.string.cache));
            items.add(new ActionSheetDialog.ActionSheetItem(R.id.action_download, R.string.download));
        }
        items.add(new ActionSheetDialog.ActionSheetItem(R.id.action_add_to_playlist, R.string.add_to_playlist));
        if (isMyTrack)
            items.add(new ActionSheetDialog.ActionSheetItem(R.id.action_edit, R.string.edit_track));
        if (!track.podcast && !track.url.isEmpty() && !PlayerController.isCached(track) && MusicCache.isTrackCached(track))
            items.add(new ActionSheetDialog.ActionSheetItem(R.id.action_delete_cache, R.string.delete_cache, true));
        if (!track.podcast)
            items.add(isMyTrack ? new ActionSheetDialog.ActionSheetItem(R.id.action_remove, R.string.remove_track, true) :
                    new ActionSheetDialog.ActionSheetItem(R.id.action_add, R.string.add_track));
        // actionSheet is assigned before present is called, so the header holder can read its
        // overlay colour and spring system.
        actionSheet = UiHelper.createActionSheet(context).setItems(items).setClickListener(this::dispatchAction).setHeaderFactory(this);
        actionSheet.present();
    }

    private boolean dispatchAction(ActionSheetDialog.ActionSheetItem item) {
        return onActionSelected(item.value);
    }

    /**
     * The only place where track and context are set; show has to be called on the returned sheet
     * to display it.
     */
    public static TrackActionSheet newInstance(Context ctx, Audio track) {
        TrackActionSheet sheet = new TrackActionSheet();
        sheet.track = track;
        sheet.context = ctx;
        return sheet;
    }

    /**
     * Holds the header row's cover, title, subtitle and more icon. The cover shows the player's
     * artwork drawable as a placeholder until the thumbnail loads.
     */
    public static final class TrackViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView cover = itemView.findViewById(R.id.cover);
        TextView titleView = itemView.findViewById(R.id.audio_title);
        TextView subtitleView = itemView.findViewById(R.id.audio_subtitle);
        ImageView moreButton = itemView.findViewById(R.id.more);

        public TrackViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_list_item_2, parent, false));
            cover.getHierarchy().setPlaceholderImage(PlayerArtwork.getCoverDrawable());
        }
    }
}
