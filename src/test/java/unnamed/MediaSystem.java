package unnamed;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Test stand-ins for the parts of a device that Robolectric, the app's host here, leaves out around music: the system's
 * media session service (a controller reads the metadata that its session set, and its transport controls reach the
 * session's callback), a speaker that plays in real time (the host counts every frame written to an AudioTrack as
 * played, so a whole track "plays" at once) and a microphone that records in real time (the host's AudioRecord answers
 * every read at once). Tests that play music list them in @Config(shadows).
 */
public final class MediaSystem {
    private static final Map<MediaSession.Token, MediaSession> SESSIONS = new HashMap<>();

    private MediaSystem() {
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        MediaSession session;
        MediaMetadata metadata;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            SESSIONS.put(session.getSessionToken(), session);
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        MediaController controller;

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            MediaSession session = SESSIONS.get(controller.getSessionToken());
            return session == null ? null : ((Session) Shadow.extract(session)).metadata;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @RealObject
        MediaController.TransportControls controls;

        @Implementation
        protected void play() throws ReflectiveOperationException {
            command("onPlay");
        }

        @Implementation
        protected void pause() throws ReflectiveOperationException {
            command("onPause");
        }

        @Implementation
        protected void stop() throws ReflectiveOperationException {
            command("onStop");
        }

        @Implementation
        protected void skipToNext() throws ReflectiveOperationException {
            command("onNext");
        }

        @Implementation
        protected void skipToPrevious() throws ReflectiveOperationException {
            command("onPrevious");
        }

        /** Hands the command to the callback of the controller's session, as the system's session service does. */
        private void command(String name) throws ReflectiveOperationException {
            Field outer = controls.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            MediaSession session = SESSIONS.get(((MediaController) outer.get(controls)).getSessionToken());
            if (session == null) return;
            Field stub = MediaSession.class.getDeclaredField("mCbStub");
            stub.setAccessible(true);
            Object callback = stub.get(session);
            Method method = callback.getClass().getDeclaredMethod(name, String.class, int.class, int.class);
            method.setAccessible(true);
            method.invoke(callback, RuntimeEnvironment.getApplication().getPackageName(), 0, 0);
        }
    }

    /** An AudioTrack whose frames are played at its sample rate while it plays (it underruns when none are left). */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @RealObject
        AudioTrack track;
        private double played;
        private long last;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            int written = super.getPlaybackHeadPosition();
            long now = System.nanoTime();
            if (last != 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                played += (now - last) * track.getSampleRate() / 1e9;
            last = now;
            played = Math.min(played, written);
            return (int) played;
        }
    }

    /** Makes the host's AudioRecord a microphone: a read waits until its frames (silence) would have been recorded. */
    public static void microphone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private final long started = System.nanoTime();
            private long frames;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                frames += size / (record.getChannelCount() * (record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2));
                long wait = (started + frames * 1_000_000_000L / record.getSampleRate() - System.nanoTime()) / 1_000_000;
                try {
                    if (wait > 0) Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }
}
