package ru.quavorio.sovalite.core.audio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;

import unnamed.AccountManager;
import unnamed.Audio;
import unnamed.Logger;

/**
 * Интерфейс для управления {@link ru.quavorio.sovalite.core.audio.PlayerService плеером}.
 */
public class PlayerController {

    /**
     * Возможные состояния плеера
     */
    public enum PlayerState {
        /**
         * плеер ничего не проигрывает и не работает с треком
         */
        IDLE,
        /**
         * плеер проигрывает трек
         */
        PLAYING,
        /**
         * плеер поставил воспроизведение трека на паузу
         */
        PAUSED
    }

    /**
     * Список слушателей событий во время воспроизведения.
     * Данный список передаётся сервису плеера при привязке к нему.
     */
    private static List<PlayerListener> listeners = new ArrayList<>();
    private static PlayerService playerService;
    private static PlayerCacheService cacheService;
    private static PlayerState state = PlayerState.IDLE;
    private static boolean shuffle;

    /**
     * Holds the playback step that play() queued while the service was not yet bound. It runs once
     * when the connection arrives and is then cleared, so a second play() before binding replaces
     * the first one.
     */
    private static Runnable pendingAction;

    private static ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This cast assumes the bound service is a PlayerService in the same process that
            // hands back its LocalBinder.
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            Logger.log("sova", "Service bound!");
            playerService = binder.getService();
            // Listeners are attached before the pending action runs, so the service already has
            // them when setTracks starts the new queue.
            playerService.attachListeners(listeners);
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, getPlayerService() returns null: isPlaying() becomes false,
            // getPlaylist() is empty, and the next play() binds again.
            playerService = null;
        }
    };

    private static ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheService stays null until this callback runs, so isCached() reports false until
            // then.
            cacheService = ((PlayerCacheService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public static boolean isCached(Audio audio) {
        return cacheService != null && cacheService.containsTrack(audio);
    }

    /**
     * Every call both starts the cache service with the keys under "cache_ids", in list order, and
     * binds to it. Starting it keeps it alive independently of the binding.
     */
    public static void cacheTracks(List<Audio> tracks) {
        String[] keys = new String[tracks.size()];
        for (int i = 0; i < tracks.size(); i++)
            keys[i] = tracks.get(i).getUniqueKey();
        Intent cacheIntent = new Intent(SVApp.instance, PlayerCacheService.class);
        cacheIntent.putExtra("cache_ids", keys);
        SVApp.instance.startService(cacheIntent);
        Logger.log("sova-player", "Trying to bind cache service!");
        SVApp.instance.bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The player service must already be bound, because it is used here without a null check.
     * Listeners receive the playlist as the service reports it after the shuffle change.
     */
    public static void setShuffle(boolean s) {
        shuffle = s;
        getPlayerService().setShuffle(s);
        for (PlayerListener l : listeners)
            l.onPlaylistChanged(getPlaylist());
    }

    public static boolean isShuffle() {
        return shuffle;
    }

    /**
     * Falls back to the saved setting while no service is bound.
     */
    public static RepeatMode getRepeatMode() {
        return getPlayerService() != null ? getPlayerService().repeatMode : AppSettings.getRepeatMode();
    }

    /**
     * The mode is always persisted, so a service started later can still find it. A bound service
     * gets the new mode immediately.
     */
    public static void setRepeatMode(RepeatMode r) {
        if (getPlayerService() != null)
            getPlayerService().repeatMode = r;
        AppSettings.setRepeatMode(r);
    }

    /**
     * Sent as a broadcast, so the call does not depend on the service being bound. The value
     * travels under "seek_second".
     */
    public static void seek(int second) {
        Intent intent = new Intent("ru.quavorio.sovalite.action.PLAYER_SEEK");
        intent.putExtra("seek_second", second);
        SVApp.instance.sendBroadcast(intent);
    }

    /**
     * Возвращает привязанный {@link PlayerService сервис}, отвечающий за воспроизведение,
     * или null, если привязка к нему ещё не произошла.
     */
    public static PlayerService getPlayerService() {
        return playerService;
    }

    /**
     * Возвращает текущее состояние плеера
     */
    public static PlayerState getState() {
        return state;
    }

    /**
     * Служит для проверки, проигрывает ли плеер что-то в данный момент.
     */
    public static boolean isPlaying() {
        // Uses the service's autoStart flag rather than the cached state field. It is false
        // whenever no service is bound.
        return getPlayerService() != null && !getPlayerService().autoStart;
    }

    /**
     * Получает текущий трек, проигрываемый плеером, если такой имеется.
     */
    public static Audio getCurrentTrack() {
        PlayerService service = getPlayerService();
        if (service == null) return null;
        return service.getCurrentTrack();
    }

    /**
     * Позволяет получить список, находящийся в данный момент в плеере.
     */
    public static List<Audio> getPlaylist() {
        PlayerService service = getPlayerService();
        // With no bound service this returns an empty, unmodifiable list instead of null.
        if (service == null) return Collections.emptyList();
        return service.getQueue();
    }

    public static void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    public static void addListener(PlayerListener listener) {
        // A listener is stored only once, but every call still pushes the current track (null when
        // none) and state to it.
        if (!listeners.contains(listener))
            listeners.add(listener);
        listener.onTrackChanged(getCurrentTrack());
        listener.onStateChanged(state);
    }

    /**
     * Передаёт слушателю текущий трек и состояние плеера, не добавляя его в список слушателей.
     */
    public static void bindListener(PlayerListener listener) {
        Logger.log("sova-music", "FUCKING BIND FUCKING PLAYER!!!!!!! " + listener.toString());
        listener.onTrackChanged(getCurrentTrack());
        listener.onStateChanged(state);
    }

    public static boolean isCurrentTrack(Audio track) {
        // Tracks are compared by audioId and ownerId, not by object. These ids can change after
        // PLAYER_UPDATE_TRACK_ID.
        return getCurrentTrack() != null && getCurrentTrack().audioId == track.audioId && getCurrentTrack().ownerId == track.ownerId;
    }

    /**
     * Отправляет широковещательное намерение для изменения состояния плеера на передаваемое.
     */
    public static void broadcastState(PlayerState newState) {
        // Only a request is sent. The local state field changes only when NOTIFY_NEW_PLAYER_STATE
        // comes back.
        Intent intent = new Intent("ru.quavorio.sovalite.action.SET_NEW_STATE");
        intent.putExtra("state", newState);
        SVApp.instance.sendBroadcast(intent);
    }

    public static void next() {
        SVApp.instance.sendBroadcast(PlayerService.buildPlaybackIntent(2));
    }

    public static void previous() {
        SVApp.instance.sendBroadcast(PlayerService.buildPlaybackIntent(3));
    }

    /**
     * Метод для запуска воспроизведения трека в плеере.
     * При необходимости сервис плеера запускается и к нему выполняется привязка.
     */
    public static void play(List<Audio> tracks, int index, boolean onlyPrepare) {
        // When the list is not empty, index must be a valid index into tracks. An empty list gives
        // a null track, so a stopped service is not started.
        Audio track = tracks.isEmpty() ? null : tracks.get(index);
        Runnable startPlayback = () -> {
            getPlayerService().setTracks(tracks, index);
            for (PlayerListener listener : listeners)
                listener.onPlaylistChanged(tracks);
        };
        // The direct path needs the service both running and bound. Otherwise playback is queued
        // and runs in onServiceConnected.
        if (PlayerService.isRunning() && getPlayerService() != null) {
            startPlayback.run();
        } else if (track != null) {
            // Overwrites any step that was queued earlier but not yet run.
            pendingAction = startPlayback;
            // запуск сервиса проигрывателя, если он выключен
            Intent serviceIntent = new Intent(SVApp.instance, PlayerService.class);
            // Starting the service before binding keeps it running after the connection is
            // unbound.
            SVApp.instance.startService(serviceIntent);
            Logger.log("sova-player", "Trying to bind player!");
            SVApp.instance.bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Регистрация слушателей широковещательных намерений, отсылаемых состоянием плеера.
     *
     * @param app объект текущего приложения
     */
    public static void registerReceivers(Application app) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ru.quavorio.sovalite.action.NOTIFY_NEW_PLAYER_STATE");
        filter.addAction("ru.quavorio.sovalite.action.NOTIFY_NEW_TRACK");
        filter.addAction("ru.quavorio.sovalite.action.PLAYER_STARTED");
        filter.addAction("ru.quavorio.sovalite.action.PLAYER_UPDATE_TRACK_ID");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;
                switch (action) {
                    case "ru.quavorio.sovalite.action.NOTIFY_NEW_TRACK":
                        Audio track = intent.getParcelableExtra("track");
                        for (PlayerListener listener : listeners)
                            listener.onTrackChanged(track);
                        break;
                    case "ru.quavorio.sovalite.action.NOTIFY_NEW_PLAYER_STATE":
                        // The state is replaced with whatever the extra holds, including null when
                        // the extra is absent.
                        state = (PlayerState) intent.getSerializableExtra("state");
                        Logger.log("sova", "New player state: " + state);
                        for (PlayerListener listener : listeners)
                            listener.onStateChanged(state);
                        break;
                    case "ru.quavorio.sovalite.action.PLAYER_UPDATE_TRACK_ID":
                        // The service's current track object is changed in place, so everyone
                        // holding that object sees the new ids. Podcast ids stay unchanged, but
                        // listeners are still notified.
                        Audio track1 = getCurrentTrack();
                        if (track1 != null) {
                            if (!track1.podcast) {
                                track1.ownerId = AccountManager.getCurrentId();
                                track1.audioId = intent.getIntExtra("new_id", 0);
                            }
                            for (PlayerListener listener : listeners)
                                listener.onTrackUpdated();
                        }
                        break;
                }
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Sent after the receiver is registered, so the reply with the current state and track is
        // not missed when the service was already running.
        app.sendBroadcast(new Intent("ru.quavorio.sovalite.action.REQUEST_STATE_AND_TRACK"));
    }

    public static void enableMyStatus() {
        Intent intent = new Intent("ru.quavorio.sovalite.action.PLAYER_UPDATE_MY_STATUS");
        intent.putExtra("my", true);
        SVApp.instance.sendBroadcast(intent);
    }

    public static void disableMyStatus() {
        Intent intent = new Intent("ru.quavorio.sovalite.action.PLAYER_UPDATE_MY_STATUS");
        intent.putExtra("my", false);
        SVApp.instance.sendBroadcast(intent);
    }


    /**
     * Интерфейс для получения событий при воспроизведении.
     */
    public interface PlayerListener {
        /**
         * Обновляет состояние плеера.
         *
         * @param state текущее состояние плеера
         */
        default void onStateChanged(PlayerState state) {

        }

        /**
         * Событие смены трека в плеере.
         *
         * @param newTrack текущий трек
         */
        default void onTrackChanged(Audio newTrack) {

        }

        /**
         * Вызывается при обновлении идентификатора текущего трека.
         */
        default void onTrackUpdated() {
        }

        /**
         * Событие прогресса воспроизведения.
         *
         * @param position прошедшее время
         * @param duration длительность трека
         */
        default void onProgress(long position, long duration) {

        }

        /**
         * Событие смены треков в плеере.
         *
         * @param newPlaylist ссылка на новый плейлист плеера
         */
        default void onPlaylistChanged(List<Audio> newPlaylist) {

        }
    }
}
