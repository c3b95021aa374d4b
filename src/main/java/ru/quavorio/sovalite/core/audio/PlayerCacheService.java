/*
 * Foreground service that downloads a set of tracks and their covers into the local music cache. A
 * start intent with cache_ids cancels any run in progress and looks the ids up through
 * TrackLookupRequest. It then saves the result with MusicCache, drops tracks already flagged or
 * without a URL, and copies the rest one by one on a worker thread. Progress, completion and
 * failure replace a single notification with id 725937. cacheThread identifies the current run: a
 * worker checks it before each track and before counting one done, and stops once the field is
 * replaced or cleared.
 */
package ru.quavorio.sovalite.core.audio;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.APIExecutor;
import ru.quavorio.sovalite.core.api.ApiCallback;

import unnamed.Audio;
import unnamed.MusicCache;
import unnamed.PlaylistFeedFragment;
import unnamed.StreamUtils;
import unnamed.TrackLookupRequest;

public class PlayerCacheService extends Service {
    public boolean running = false;
    /**
     * Starts as an empty immutable list so containsTrack works before any lookup finishes. The
     * lookup result replaces it, and the filter then edits that result in place.
     */
    private List<Audio> tracks = Collections.emptyList();
    /**
     * Volatile because the worker thread reads it to decide whether it is still the current run,
     * while the main thread replaces or clears it.
     */
    private volatile Thread cacheThread;
    private Audio currentTrack;
    private int completedCount = 0;
    private int totalCount = 0;
    private NotificationManagerCompat notificationManager = NotificationManagerCompat.from(SVApp.instance);

    /**
     * Matches on the ownerId and audioId pair, over the tracks left after filtering. A track
     * dropped as already cached or URL-less is therefore not reported.
     */
    protected boolean containsTrack(Audio track) {
        for (Audio audio : tracks) {
            if (audio.ownerId == track.ownerId && audio.audioId == track.audioId) return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates this START_STICKY service after killing
        // it. With no ids to cache, the service stops and asks not to be restarted again.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String[] cacheIds = intent.getStringArrayExtra("cache_ids");
        if (cacheIds == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Clearing the earlier worker first makes it see a changed cacheThread and stop, before
        // the counters are reset for the new run.
        stopCaching();
        completedCount = 0;
        // The total first counts the requested ids and is corrected to the filtered count once the
        // lookup returns. For example, 10 ids of which 3 are already cached show 0/10, then 0/7
        // when the first download starts.
        totalCount = cacheIds.length;
        // Entering the foreground before the asynchronous lookup keeps the service in the
        // foreground while it waits for the result.
        startForeground(725937, buildProgressNotification());
        new TrackLookupRequest(cacheIds).param("v", "5.82").exec(new ApiCallback<List<Audio>>() {
            @Override
            public void onSuccess(List<Audio> res) {
                handleTracks(res);
            }

            private void handleTracks(List<Audio> res) {
                tracks = res;
                MusicCache.saveTracks(tracks);
                Iterator<Audio> iter = tracks.iterator();
                while (iter.hasNext()) {
                    Audio audio = iter.next();
                    // Removes tracks already flagged as cached or with an empty URL, so totalCount
                    // and the worker cover only tracks still to download. The unfiltered list was
                    // saved to MusicCache just above.
                    if (audio.extraFlag || audio.url.isEmpty()) iter.remove();
                }
                totalCount = tracks.size();
                startCaching();
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                notificationManager.notify(725937, buildErrorNotification());
                // stopForeground(false) keeps the error notification on screen after the service
                // leaves the foreground.
                stopForeground(false);
                stopSelf();
            }
        });
        // START_STICKY asks the system to recreate the service if it is killed mid-run; such a
        // restart delivers the null intent handled above.
        return START_STICKY;
    }

    private void startCaching() {
        running = true;
        cacheThread = new Thread() {
            @Override
            public void run() {
                OkHttpClient client = APIExecutor.getClient();
                // With nothing to download, the completed notification is posted at once and the
                // loop below runs zero times.
                if (tracks.isEmpty()) {
                    stopForeground(false);
                    notificationManager.notify(725937, buildCompletedNotification());
                    stopSelf();
                }
                for (int i = 0; i < tracks.size(); i++) {
                    // An interrupt or a replaced cacheThread means this run was cancelled or
                    // superseded, so it ends before starting the next track.
                    if (isInterrupted() || cacheThread != this) return;
                    try {
                        Audio audio = tracks.get(i);
                        currentTrack = audio;
                        notificationManager.notify(725937, buildProgressNotification());
                        // The audio file is fetched with a plain HttpURLConnection and streamed
                        // straight into its cache file. The cover below goes through the shared
                        // OkHttp client instead.
                        HttpURLConnection connection = ((HttpURLConnection) new URL(audio.url).openConnection());
                        connection.addRequestProperty("Connection", "Keep-Alive");
                        InputStream inputStream = connection.getInputStream();
                        File file = MusicCache.getTrackFile(audio);
                        StreamUtils.copyStreamAndClose(inputStream, new FileOutputStream(file));
                        // After the copy, the track points at the local file and is flagged as
                        // cached, and MusicCache is updated with both changes.
                        audio.uri = Uri.parse("file://" + file.getAbsolutePath());
                        audio.extraFlag = true;
                        MusicCache.updateTrack(audio);
                        if (audio.thumbUrl != null) {
                            Request coverRequest = new Request.Builder().url(audio.thumbUrl).build();
                            Response coverResponse = client.newCall(coverRequest).execute();
                            File coverFile = MusicCache.getCoverFile(audio.thumbUrl);
                            //noinspection ResultOfMethodCallIgnored
                            coverFile.getParentFile().mkdirs();
                            FileOutputStream outputStream = new FileOutputStream(coverFile);
                            // An AssertionError from this check is caught below alongside
                            // IOException and handled as a failed download.
                            assert coverResponse.body() != null;
                            outputStream.write(coverResponse.body().bytes());
                            outputStream.close();
                            MusicCache.putCoverUri(audio.thumbUrl, Uri.parse("file://" + coverFile.getAbsolutePath()));
                        }
                        // A run replaced during the download returns here, before counting, so its
                        // finished track does not bump the new run's counter.
                        if (cacheThread != this) return;
                        completedCount++;
                        notificationManager.notify(725937, buildProgressNotification());
                        // Marks the matching entry in PlaylistFeedFragment's shared track list,
                        // matched by owner and audio id, before the TRACKS_CHANGED broadcast is
                        // sent.
                        for (Audio other : PlaylistFeedFragment.tracks) {
                            if (audio.ownerId == other.ownerId && audio.audioId == other.audioId) {
                                other.extraFlag = true;
                                break;
                            }
                        }
                        SVApp.instance.sendBroadcast(new Intent("ru.quavorio.sovalite.action.TRACKS_CHANGED"));
                        // Finishing is tied to the last index, so with 7 tracks the completed
                        // notification follows the download at i = 6.
                        if (i == tracks.size() - 1) {
                            stopForeground(false);
                            notificationManager.notify(725937, buildCompletedNotification());
                            stopSelf();
                        }
                    } catch (IOException | AssertionError e) {
                        e.printStackTrace();
                        if (cacheThread != this) break;
                        stopCaching();
                        stopForeground(false);
                        notificationManager.notify(725937, buildErrorNotification());
                        stopSelf();
                        break;
                    }
                }
            }
        };
        cacheThread.start();
    }

    /**
     * On Android 8.0 and later this must run before any of the builders' notifications are posted,
     * since they all use the player_cache channel created here. Older versions have no channels,
     * so nothing is done.
     */
    public static void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = SVApp.instance.getResources().getString(2131886597);
            String description = SVApp.instance.getResources().getString(2131886598);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("player_cache", name, importance);
            channel.setDescription(description);
            channel.enableVibration(false);
            channel.setGroup("slng_music");
            channel.enableLights(false);
            NotificationManager notificationManager = SVApp.instance.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cancel receiver lives as long as the service: it is registered here and removed in
        // onDestroy. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        registerReceiver(cancelReceiver, new IntentFilter("ru.quavorio.sovalite.action.PLAYER_CACHE_CANCEL"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(cancelReceiver);
    }

    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            if (intent.getAction().equals("ru.quavorio.sovalite.action.PLAYER_CACHE_CANCEL")) {
                stopCaching();
                // stopForeground(true) removes the progress notification, unlike the error and
                // completion paths, which leave their final notification showing.
                stopForeground(true);
                stopSelf();
            }
        }
    };

    private void stopCaching() {
        try {
            // Copies the field, then clears it so the worker's identity checks fail, then
            // interrupts the copy. When no worker has started, the copy is null and the resulting
            // exception is swallowed.
            Thread thread = cacheThread;
            cacheThread = null;
            thread.interrupt();
        } catch (Exception ignored) {
        }
    }

    /**
     * The title formats completedCount and totalCount. The text shows artist - title of the
     * current track, or a fallback string before the first track starts. The bar is determinate
     * with totalCount as its maximum, and the action sends the cancel broadcast handled by
     * cancelReceiver.
     */
    private Notification buildProgressNotification() {
        return new NotificationCompat.Builder(this, "player_cache")
                .setSmallIcon(2131230933)
                .setShowWhen(false)
                .setContentTitle(getResources().getString(2131886197, completedCount, totalCount))
                .setContentText(currentTrack != null ?
                        getResources().getString(2131886672, (currentTrack.artist + " - " + currentTrack.title)) :
                        getResources().getString(2131886726))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setProgress(totalCount, completedCount, false)
                .setOngoing(true)
                .addAction(new NotificationCompat.Action(2131230881, getResources().getString(2131886204),
                        PendingIntent.getBroadcast(this, 0, new Intent("ru.quavorio.sovalite.action.PLAYER_CACHE_CANCEL"), PendingIntent.FLAG_IMMUTABLE)))
                .build();
    }

    /**
     * Error and completion notifications are not ongoing and use high priority, so they remain
     * after the service stops and can be dismissed.
     */
    private Notification buildErrorNotification() {
        return new NotificationCompat.Builder(this, "player_cache")
                .setSmallIcon(2131230881)
                .setContentTitle(getResources().getString(2131886170))
                .setSubText(getResources().getString(2131886155))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
    }

    /**
     * The count shown is totalCount, the number of tracks left after filtering.
     */
    private Notification buildCompletedNotification() {
        return new NotificationCompat.Builder(this, "player_cache")
                .setSmallIcon(2131230871)
                .setContentTitle(getResources().getString(2131886171, totalCount))
                .setSubText(getResources().getString(2131886155))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
    }

    /**
     * Returned from onBind so components in the same process can reach the service instance
     * directly.
     */
    public class LocalBinder extends Binder {
        public PlayerCacheService getService() {
            return PlayerCacheService.this;
        }
    }
}
