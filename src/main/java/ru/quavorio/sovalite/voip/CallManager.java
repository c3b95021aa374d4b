/*
 * Runs a single Voip2 engine for the whole app. init or ensureService loads it, after which
 * startCall, accept and hangup address the engine by the decimal string of mPeerId. Incoming
 * signalling text is passed to the engine through handleVoipMessage, and the engine's outgoing
 * messages leave through SendVoipMsg to the same mPeerId. Session events update inCall and
 * mPeerId, notify listeners through copies of the list, and start or stop VoipService. isLoaded
 * only turns true when every step of load() finished without a VoipException.
 */
package ru.quavorio.sovalite.voip;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.voip2.Types;
import ru.pelraro.voip2.Voip2;
import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;

import unnamed.AccountInfo;
import unnamed.AccountManager;
import unnamed.GetUsersRequest;
import unnamed.Logger;
import unnamed.SendVoipEventRequest;

/**
 * Singleton bridge between the Voip2 engine and the app (SovaVoipWrapper's successor). It sends
 * the engine's signalling through messages.sendVoipEvent and turns the engine's session events
 * into CallListener calls. One peer is tracked at a time.
 */
public class CallManager implements Voip2.VoipConnection, Voip2.Observer {
    private static final String TAG = "voip";
    /**
     * isSupported() checks the device's ABI list for this value in any position, so a device
     * listing several ABIs passes if this is one of them.
     */
    public static final String SUPPORTED_ABI = "armeabi-v7a";

    /**
     * Created when the class loads; the engine itself is only created by init.
     */
    private static final CallManager mInstance = new CallManager();

    private Voip2 mVoip;
    /**
     * One peer id serves outgoing calls, incoming invites and every engine message; startCall and
     * an incoming invite overwrite it.
     */
    private int mPeerId;
    private boolean isLoaded;
    /**
     * True from SE_CONNECTED until a close or disconnect event; it is passed to CallDecline and
     * gates the decline filter in handleCallEvent.
     */
    private boolean inCall;

    /**
     * Notifications iterate a copy, so a listener may add or remove listeners from inside its
     * callback.
     */
    public List<CallListener> listeners = new ArrayList<>();

    private CallManager() {
    }

    public static boolean isSupported() {
        return Arrays.asList(Build.SUPPORTED_ABIS).contains(SUPPORTED_ABI);
    }

    public static CallManager getInstance() {
        return mInstance;
    }

    public static void init(Context context) {
        mInstance.load(context);
    }

    /**
     * True when calls can work on this device, so a service must bring the engine up.
     */
    public static boolean needsService() {
        // Gives the same answer as isSupported().
        return isSupported();
    }

    public static void ensureService(Context context) {
        // A failed load leaves isLoaded false, so a later call runs init again.
        if (!mInstance.isLoaded)
            init(context.getApplicationContext());
    }

    public boolean isRunning() {
        return isLoaded;
    }

    public boolean isInCall() {
        return inCall;
    }

    public boolean canCall() {
        // A call is possible only once loaded and while no call is connected.
        return isLoaded && !inCall;
    }

    public int getPeerId() {
        return mPeerId;
    }

    public void setAccount(AccountInfo account) {
        // The account id goes to the engine as its decimal string with the native account type.
        mVoip.SetAccount(String.valueOf(account.id), Types.AccountType.AccountType_Native);
    }

    public void setSpeaker(boolean enabled) {
        Logger.log(TAG, "Loudspeaker: " + enabled);
        mVoip.SetLoudspeakerMode(enabled);
    }

    public void setMuted(boolean muted) {
        Logger.log(TAG, "Mute: " + muted);
        // Mutes the audio recording device.
        mVoip.SetDeviceMute(Types.DeviceType.AudioRecording, muted);
    }

    public void call(int peerId) {
        startCall(peerId);
    }

    /**
     * Speaker, mute and audio/video state are reset before CallStart so the previous call's
     * settings do not carry over; the call screen opens in outgoing mode.
     */
    public void startCall(int peerId) {
        mPeerId = peerId;
        mVoip.DisableIceConfigurationRequest();
        mVoip.SetLoudspeakerMode(false);
        mVoip.SetDeviceMute(Types.DeviceType.AudioRecording, false);
        mVoip.EnableOutgoingAudio(true);
        mVoip.EnableOutgoingVideo(false);
        // The peer id as a decimal string identifies the call; accept and hangup use the same
        // form.
        mVoip.CallStart(String.valueOf(peerId));

        SVApp.instance.startActivity(VoipCallActivity.createIntent(SVApp.instance, mPeerId, false).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Listeners hear onCallRinging once the call screen has been started, before the engine
        // reports any session event.
        for (CallListener listener : new ArrayList<>(listeners)) listener.onCallRinging();
    }

    public void accept() {
        mVoip.CallAccept(String.valueOf(mPeerId));
    }

    public void hangup() {
        Logger.log(TAG, "Closing call " + mPeerId);
        // CallDecline receives whether a call is connected, and CallStop then follows in every
        // case.
        mVoip.CallDecline(String.valueOf(mPeerId), inCall);
        mVoip.CallStop();
    }

    public void handleVoipMessage(String text) {
        handleCallEvent(text);
    }

    /**
     * Malformed JSON is dropped. A decline handled by another instance is skipped while this device
     * is in a connected call; everything else goes to the engine as UTF-8 bytes.
     */
    public void handleCallEvent(String text) {
        try {
            JSONObject obj = new JSONObject(text);
            // getString throws for a missing "type", so such a message is dropped like malformed
            // JSON. The "" default means a missing subtype never matches.
            if (obj.getString("type").equals("decline")
                    && obj.optString("subtype", "").equals("handled_by_another_instance")
                    && inCall) {
                Logger.log(TAG, "Ignoring decline " + obj);
                return;
            }
            Logger.log(TAG, "Consuming message: " + text);
            // The original text, not the parsed object, is forwarded.
            mVoip.ReadVoipMsg(Types.VoipIncomingMsg.Native_Incoming_msg, text.getBytes(StandardCharsets.UTF_8), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void load(Context context) {
        try {
            Logger.log(TAG, "About to load voip lib");
            // The engine is created and initialised before any setting or observer is applied. A
            // VoipException at any step skips the rest, including isLoaded = true.
            mVoip = Voip2.Create(context, "", "calls.vk.com", "", null);
            mVoip.Init();
            mVoip.EnableMsgQueue();
            mVoip.DisableAutomaticSpeakerphoneModeChange();
            mVoip.DisableVideoShutdownOnLowBandwidth();
            // This object serves as both the connection and the observer, so outgoing messages and
            // session events both come back here.
            mVoip.RegisterObservers(this, this);
            mVoip.EnableRtpDump(false);
            mVoip.DisableIceConfigurationRequest();

            setupSounds(context);

            // Without a current account the engine gets no account here; setAccount can be called
            // later.
            AccountInfo account = AccountManager.getCurrentAccount();
            if (account != null)
                setAccount(account);

            isLoaded = true;
            Logger.log(TAG, "Voip is loaded!");
        } catch (Voip2.VoipException e) {
            e.printStackTrace();
        }
    }

    private void setupSounds(Context context) {
        long[] pattern = new long[] {1000, 500};
        // Only the incoming invite is set from a raw resource URI built from the package name; the
        // sounds below are loaded as bytes. The two-entry pattern is passed with its length, 2.
        mVoip.SetSystemSoundFileUri(Types.SoundEvent.SoundEvent_IncomingInvite,
                "android.resource://" + context.getPackageName() + "/raw/call_incoming_new",
                pattern, pattern.length);
        // Events not named in the switch, the incoming invite among them, get no byte sound here.
        for (Types.SoundEvent soundEvent : Types.SoundEvent.values()) {
            switch (soundEvent) {
                case SoundEvent_OutgoingStarted:
                case SoundEvent_WaitingForAccept:
                case SoundEvent_Reconnecting:
                    applySound(soundEvent, R.raw.call_connecting_060818_01);
                    break;
                case SoundEvent_WaitingForAccept_Confirmed:
                case SoundEvent_Connecting:
                    applySound(soundEvent, R.raw.call_waiting_accept_060818_01);
                    break;
                case SoundEvent_HangupRemoteBusy:
                case SoundEvent_HangupHandledByAnotherInstance:
                case SoundEvent_HangupRemote:
                case SoundEvent_HangupLocal:
                case SoundEvent_HangupByError:
                    applySound(soundEvent, R.raw.call_end_250418_01);
                    break;
                case SoundEvent_Connected:
                    applySound(soundEvent, R.raw.call_connected_070518_01);
                    break;
            }
        }
    }

    private void applySound(Types.SoundEvent event, int res) {
        try (InputStream is = SVApp.instance.getResources().openRawResource(res)) {
            // The buffer is sized by available() and filled by one read. The length passed is what
            // that read returned, clamped so the -1 of end of stream becomes 0.
            byte[] data = new byte[is.available()];
            int read = is.read(data);
            mVoip.SetSystemSound(event, data, Math.max(read, 0), null, 0);
        } catch (Exception e) {
            // On any failure the error is printed and that event is left without a byte sound.
            e.printStackTrace();
        }
    }

    /**
     * Started from the application context, so it needs FLAG_ACTIVITY_NEW_TASK; opens the call
     * screen in incoming mode.
     */
    private void startCallActivity() {
        Intent intent = VoipCallActivity.createIntent(SVApp.instance, mPeerId, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SVApp.instance.startActivity(intent);
    }

    @Override
    public void SendVoipMsg(String callId, Types.VoipOutgoingMsg msgType, byte[] data, int dataLen) {
        // Only the first dataLen bytes are decoded as UTF-8; the text is sent to the current
        // mPeerId whatever callId says.
        new SendVoipEventRequest(mPeerId, new String(data, 0, dataLen, StandardCharsets.UTF_8)).exec();
    }

    @Override
    public void SessionEvent(String callId, String from, String to, Types.SessionEvent event) {
        Logger.log(TAG, "Got session event: " + callId + ", " + from + ", " + to + ", " + event);
        switch (event) {
            // Any close or disconnect ends the call and stops VoipService.
            case SE_CLOSED_BY_LOCAL_HANGUP:
            case SE_CLOSED_BY_REMOTE_DECLINE:
            case SE_CLOSED_BY_REMOTE_HANDLED_BY_ANOTHER_INSTANCE:
            case SE_CLOSED_BY_REMOTE_ERROR:
            case SE_CLOSED_BY_REMOTE_BUSY:
            case SE_DISCONNECTED:
                inCall = false;
                // onCallEnded is sent before VoipService is stopped, and onCallStateIdle after.
                for (CallListener listener : new ArrayList<>(listeners)) listener.onCallEnded();
                SVApp.instance.stopService(new Intent(SVApp.instance, VoipService.class));
                for (CallListener listener : new ArrayList<>(listeners)) listener.onCallStateIdle();
                break;
            case SE_CONNECTED:
                inCall = true;
                for (CallListener listener : new ArrayList<>(listeners)) listener.onCallConnected();
                // VoipService, which the invite branch starts, is stopped on connect as well as on
                // close.
                SVApp.instance.stopService(new Intent(SVApp.instance, VoipService.class));
                break;
            // The caller id must be numeric. The call screen opens at once if the device is
            // locked or the app is in front; VoipService shows the caller's name.
            case SE_INCOMING_INVITE_AUDIO:
                mPeerId = Integer.parseInt(from);
                KeyguardManager keyguardManager = (KeyguardManager) SVApp.instance.getSystemService(Context.KEYGUARD_SERVICE);
                // Starts from the lock state and is then ORed with each resumed activity. For
                // example, when unlocked with no resumed activity it stays false, and only
                // VoipService is started.
                boolean inFront = keyguardManager.isKeyguardLocked();
                for (MainActivity2 activity : SVApp.activeListeners)
                    inFront |= activity.isResumed();
                if (inFront)
                    startCallActivity();
                // The screen may already be open before the name lookup finishes. If the lookup
                // fails, no service is started and the caller's name is never shown.
                new GetUsersRequest(mPeerId, new String[0]).exec(new ApiCallback<List<UserProfile>>() {
                    @Override
                    public void onSuccess(List<UserProfile> returned) {
                        Intent intent = new Intent(SVApp.instance, VoipService.class);
                        intent.putExtra("name", returned.get(0).getFullName());
                        SVApp.instance.startService(intent);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                    }
                });
                // Session events not listed here are only logged.
                break;
        }
    }

    /**
     * The remaining observer callbacks have no effect here, and InterruptByGsmCall is among them.
     */
    @Override
    public void InterruptByGsmCall(boolean inGsmCall) {
    }

    @Override
    public void DeviceStatusChanged(Types.DeviceType type, Types.DeviceStatus status) {
    }

    @Override
    public void DeviceListChange(Types.DeviceType type) {
    }

    @Override
    public void AudioDeviceMuteChange(Types.DeviceType type, boolean muted) {
    }

    @Override
    public void AudioDeviceVolumeChange(Types.DeviceType type, float volume) {
    }

    @Override
    public void AudioDeviceSpeakerphoneChanged(boolean enabled) {
    }

    @Override
    public void FirstFramePreviewForSnapReady(byte[] jpeg, int width, int height) {
    }

    @Override
    public void SnapRecordingStatusChanged(String callId, Types.SnapRecordingStatus status, int width, int height, byte[] thumb) {
    }

    @Override
    public void FrameSizeChanged(float ratio) {
    }

    @Override
    public void StillImageReady(byte[] jpeg, int width, int height) {
    }

    @Override
    public void FaceDetectorResultChanged(int faces) {
    }

    @Override
    public void MaskLoadStatusChanged(String mask, Types.MaskLoadStatus status) {
    }

    @Override
    public void MaskModelInitStatusChanged(boolean initialized, String path) {
    }

    @Override
    public void MaskRenderInitStatusChanged(boolean initialized) {
    }

    @Override
    public void VideoStreamChanged(String callId, boolean enabled) {
    }

    @Override
    public boolean InternalCrashOccurred(String details) {
        // Returns false for every crash report.
        return false;
    }

    @Override
    public void RenderMouseTap(String callId, Types.MouseTap tap, Types.ViewArea area) {
    }

    @Override
    public void MinimalBandwidthModeStateChanged(boolean enabled) {
    }

    @Override
    public void VideoDeviceCapabilityChanged(String device, Voip2.VideoDeviceCapability capability) {
    }

    @Override
    public void MissedCall(String callId, String caller, String contact, long time) {
    }

    /**
     * onCallRinging comes from startCall and onCallConnected from SE_CONNECTED. A close gives
     * onCallEnded and then onCallStateIdle.
     */
    public interface CallListener {
        void onCallRinging();

        void onCallStateIdle();

        void onCallConnected();

        void onCallEnded();
    }
}
