/*
 * Foreground service that downloads a set of tracks, with their covers, into the local track cache
 * and reports progress in one notification. onStartCommand reads track ids from cache_ids, fetches
 * the track data with AudioByIdRequest and drops tracks that are already cached or have no URL.
 * downloadTracks then copies each file on a worker thread, records it in TrackCache, marks the
 * matching entry in TrackList.tracks and broadcasts TRACKS_CHANGED. A cancel broadcast from the
 * notification action interrupts and joins the worker and stops the service. After the last track,
 * or on the first IO error, the service stops and leaves a done or failed notification under the
 * same id.
 */
package ru.quavorio.sovalite.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.APIExecutor;
import ru.quavorio.sovalite.core.api.ApiCallback;

import unnamed.TrackCache;
import unnamed.AudioByIdRequest;
import unnamed.Track;
import unnamed.TrackList;
import unnamed.StreamUtils;

public class PlayerCacheService extends Service {
    /**
     * Set when a run begins; onStartCommand returns early while it is set, so a second start
     * cannot begin a parallel run.
     */
    public boolean caching = false;
    /**
     * Starts empty and is replaced by the API response, which is then filtered in place.
     */
    private List<Track> tracks = Collections.emptyList();
    private int downloadedCount = 0;
    /**
     * First the number of requested ids, then reduced to the tracks left after filtering: 10 ids
     * with 3 already cached give 7.
     */
    private int totalCount = 0;
    /**
     * Null until the first download begins, and while it is null the progress notification shows
     * the preparing text.
     */
    private Track currentTrack;
    private NotificationManagerCompat notificationManager = NotificationManagerCompat.from(SVApp.instance);
    private Thread loadingThread;

    /**
     * Matches on the pair of id and owner id, not on the id alone.
     */
    protected boolean isTrackInList(Track toCheck) {
        for (Track track : tracks) {
            if (track.id == toCheck.id && track.ownerId == toCheck.ownerId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder hands in-process clients this service instance through
        // LocalBinder.getService.
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart of a sticky service can deliver a null intent, and with no ids there is
        // nothing to cache, so the service stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String[] ids = intent.getStringArrayExtra("cache_ids");
        if (ids == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (caching)
            return START_STICKY;
        caching = true;
        downloadedCount = 0;
        totalCount = ids.length;
        // Every notification in this service uses the same id, so progress, done and failed
        // notices replace each other in one slot.
        startForeground(725937, buildProgressNotification());
        new AudioByIdRequest(ids).param("v", "5.82").exec(new ApiCallback<List<Track>>() {
            @Override
            public void onSuccess(List<Track> response) {
                tracks = response;
                // The cached flags are refreshed before the filter below, which reads them.
                TrackCache.updateCachedState(tracks);
                // Removing through the iterator lets tracks be dropped during the loop without a
                // concurrent modification error.
                Iterator<Track> iterator = tracks.iterator();
                while (iterator.hasNext()) {
                    Track track = iterator.next();
                    if (track.cached || track.url.isEmpty())
                        iterator.remove();
                }
                totalCount = tracks.size();
                downloadTracks();
            }

            @Override
            public void onFailed(Exception x) {
                x.printStackTrace();
                notificationManager.notify(725937, buildFailedNotification());
                // Passing false keeps the failed notification on screen after the service leaves
                // the foreground.
                stopForeground(false);
                stopSelf();
            }
        });
        return START_STICKY;
    }

    private void downloadTracks() {
        caching = true;
        loadingThread = new Thread() {
            @Override
            public void run() {
                OkHttpClient client = APIExecutor.getClient();
                // With nothing to download the done notice reports 0, and the loop below runs zero
                // times.
                if (tracks.isEmpty()) {
                    stopForeground(false);
                    notificationManager.notify(725937, buildDoneNotification());
                    stopSelf();
                }
                for (int i = 0; i < tracks.size(); i++) {
                    // The interrupt flag is checked once per track, before that track's download
                    // begins.
                    if (isInterrupted())
                        break;
                    try {
                        Track track = tracks.get(i);
                        currentTrack = track;
                        notificationManager.notify(725937, buildProgressNotification());
                        HttpsURLConnection connection = (HttpsURLConnection) new URL(track.url).openConnection();
                        connection.addRequestProperty("Connection", "Keep-Alive");
                        InputStream inputStream = connection.getInputStream();
                        File target = TrackCache.getTrackFile(track);
                        // The track file is written to the path TrackCache gives, and the track is
                        // marked cached only after the copy finishes.
                        StreamUtils.copy(inputStream, new FileOutputStream(target));
                        track.cachedUri = Uri.parse("file://" + target.getAbsolutePath());
                        track.cached = true;
                        TrackCache.saveTrack(track);
                        if (track.coverUrl != null) { // cache cover
                            Response response = client.newCall(new Request.Builder().url(track.coverUrl).build()).execute();
                            File file = TrackCache.getCoverFile(track.coverUrl);
                            // The cover's parent directory is created before the file is opened,
                            // since it may not exist yet.
                            file.getParentFile().mkdirs();
                            FileOutputStream stream = new FileOutputStream(file);
                            // An empty body is raised as an AssertionError, which the catch below
                            // handles along with IOException.
                            assert response.body() != null;
                            stream.write(response.body().bytes());
                            stream.close();
                            TrackCache.putCover(track.coverUrl, Uri.parse("file://" + file.getAbsolutePath()));
                        }
                        // The count rises only after both the track and its cover have been
                        // stored.
                        downloadedCount++;
                        notificationManager.notify(725937, buildProgressNotification());
                        // mark the track as cached in the shared track list
                        for (Track t : TrackList.tracks) {
                            if (track.id == t.id && track.ownerId == t.ownerId) {
                                t.cached = true;
                                break;
                            }
                        }
                        SVApp.instance.sendBroadcast(new Intent("ru.quavorio.sovalite.action.TRACKS_CHANGED"));
                        // The done notice is shown only after the last index completes; a failure
                        // or cancel ends the loop before that point.
                        if (i == tracks.size() - 1) {
                            stopForeground(false);
                            notificationManager.notify(725937, buildDoneNotification());
                            stopSelf();
                        }
                    } catch (IOException | AssertionError e) {
                        e.printStackTrace();
                        cancelDownload();
                        stopForeground(false);
                        notificationManager.notify(725937, buildFailedNotification());
                        stopSelf();
                        break;
                    }
                }
            }
        };
        loadingThread.start();
    }

    /**
     * Must run before these notifications are posted on API 26 and later; the channel id matches
     * the one used by the three builders.
     */
    public static void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        String name = SVApp.instance.getResources().getString(R.string.cache_channel);
        String description = SVApp.instance.getResources().getString(R.string.cache_channel_desc);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel("player_cache", name, importance);
        channel.setDescription(description);
        channel.enableVibration(false);
        channel.setGroup("slng_music");
        channel.enableLights(false);
        SVApp.instance.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the service's lifetime and unregistered in onDestroy.
        registerReceiver(cancelReceiver, new IntentFilter("ru.quavorio.sovalite.action.PLAYER_CACHE_CANCEL"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(cancelReceiver);
    }

    /**
     * Interrupts the worker and waits for it to end; any exception is swallowed, including the one
     * thrown when no worker has been started yet.
     */
    private void cancelDownload() {
        try {
            loadingThread.interrupt();
            loadingThread.join();
        } catch (Exception ignored) {}
    }

    /**
     * Shows the downloaded and total counts, the current artist and title, a bar with totalCount
     * as its maximum, and a cancel action whose broadcast reaches cancelReceiver.
     */
    private Notification buildProgressNotification() {
        return new NotificationCompat.Builder(this, "player_cache")
                .a(R.drawable.ic_cloud_download)
                .a(false)
                .a((CharSequence) getResources().getString(R.string.caching_audio_progress,
                        downloadedCount, totalCount))
                .b((currentTrack != null ?
                        (CharSequence) getResources().getString(R.string.caching_label,
                                currentTrack.artist + " - " + currentTrack.title)
                        : getResources().getString(R.string.caching_preparing)))
                .f(0)
                .setProgress(totalCount, downloadedCount, false)
                .b(true).a(new NotificationCompat.Action(R.drawable.ic_close_white, getResources().getString(R.string.cancel),
                        PendingIntent.getBroadcast(this,
                                0, new Intent("ru.quavorio.sovalite.action.PLAYER_CACHE_CANCEL"),
                                0))).b();
    }

    private Notification buildFailedNotification() {
        return new NotificationCompat.Builder(this, "player_cache")
                .a(R.drawable.ic_close_white)
                .a(getResources().getString(R.string.caching_failed))
                .c(getResources().getString(R.string.caching_audio))
                .f(1)
                .b();
    }

    /**
     * Reports totalCount, the number of tracks left after filtering.
     */
    private Notification buildDoneNotification() {
        return new NotificationCompat.Builder(this, "player_cache")
                .a(R.drawable.ic_done)
                .a(getResources().getString(R.string.caching_done, totalCount))
                .c(getResources().getString(R.string.caching_audio))
                .f(1)
                .b();
    }

    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;
            if (intent.getAction().equals("ru.quavorio.sovalite.action.PLAYER_CACHE_CANCEL")) {
                // The cancel runs on a new thread because cancelDownload blocks in join, and
                // onReceive runs on the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        cancelDownload();
                        stopForeground(true);
                        stopSelf();
                    }
                }.start();
            }
        }
    };

    public class LocalBinder extends Binder {
        public PlayerCacheService getService() {
            return PlayerCacheService.this;
        }
    }
}
