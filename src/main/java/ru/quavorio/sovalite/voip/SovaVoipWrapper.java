/*
 * Wraps the Voip2 calling engine as one process-wide instance that bridges it to the app's
 * messaging and UI. load() must run before the other methods, because mVoip stays null until
 * loadPrivate creates and configures the engine. Signalling flows both ways: consumeMessage feeds
 * incoming text into the engine, and the engine's SendVoipMsg callback sends outgoing data to the
 * peer in mPeerId as a voip event message. SessionEvent updates inCall, notifies the registered
 * listeners, and starts or stops VoipService and the call screen. mPeerId is shared state, set
 * both by startCall and by an incoming invite.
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
import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.users.UsersGet;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.im.api.MessagesSendVoipEvent;
import ru.quavorio.sovalite.utils.debugging.Logger;

/**
 * The instance registers itself as both the connection and the observer, so every engine callback
 * below lands here.
 */
public class SovaVoipWrapper implements Voip2.VoipConnection, Voip2.Observer {
    private static final String TAG = "voip";
    public static final String SUPPORTED_ABI = "armeabi-v7a";

    private Voip2 mVoip;
    private int mPeerId;
    /**
     * Created eagerly, so getInstance() never returns null; the engine inside it is only usable
     * after load().
     */
    private static SovaVoipWrapper mInstance = new SovaVoipWrapper();
    /**
     * Stays false if creating or initialising the engine throws VoipException.
     */
    private boolean isLoaded;
    /**
     * Set true on SE_CONNECTED and false on any close or disconnect event in SessionEvent.
     */
    private boolean inCall;

    public List<SovaVoipListener> listeners = new ArrayList<>();

    private SovaVoipWrapper() {

    }

    /**
     * True only when the device lists armeabi-v7a among its supported ABIs.
     */
    public static boolean isVoipLibrarySupported() {
        return Arrays.asList(Build.SUPPORTED_ABIS).contains(SUPPORTED_ABI);
    }

    public int getPeerId() {
        return mPeerId;
    }

    public void closeCall() {
        Logger.d(TAG, "Closing call " + mPeerId);
        // Declines the call for the stored peer, passing the current connected state, and then
        // stops the call.
        mVoip.CallDecline(String.valueOf(mPeerId), isInCallNow());
        mVoip.CallStop();
    }

    public Voip2 getVoip2() {
        return mVoip;
    }

    public void setLoudspeaker(boolean enabled) {
        Logger.d(TAG, "Loudspeaker: " + enabled);
        mVoip.SetLoudspeakerMode(enabled);
    }

    public void setMuted(boolean muted) {
        Logger.d(TAG, "Mute: " + muted);
        mVoip.SetDeviceMute(Types.DeviceType.AudioRecording, muted);
    }

    boolean isInCallNow() {
        return inCall;
    }

    /**
     * Gives the incoming-invite sound as a resource URI together with the pattern array, and gives
     * the other events raw bytes. Events not matched by the switch get no sound.
     */
    private void setupSounds(Context context) {
        long[] pattern = new long[] {1000, 500};
        mVoip.SetSystemSoundFileUri(Types.SoundEvent.SoundEvent_IncomingInvite,
                "android.resource://" + context.getPackageName() + "/raw/call_incoming_new",
                pattern, pattern.length);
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

    public void initWithAccount(Account account) {
        mVoip.SetAccount(String.valueOf(account.id), Types.AccountType.AccountType_Native);
    }

    /**
     * Passes the whole resource as an in-memory buffer whose length is taken from the array.
     */
    private void applySound(Types.SoundEvent event, int res) {
        byte[] data = getResourceData(res);
        mVoip.SetSystemSound(event, data, data.length, null, 0);
    }

    /**
     * Sizes the buffer from available() and fills it with a single read. Returns null when any
     * exception is thrown.
     */
    private byte[] getResourceData(int res) {
        try {
            InputStream is = SVApp.instance.getResources().openRawResource(res);
            byte[] data = new byte[is.available()];
            is.read(data);
            is.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When the log path is empty, no engine config is passed. Otherwise the log path is inserted
     * into a JSON config that turns on logging and RTP dumps.
     */
    private String getConfig() {
        if (getLogPath().isEmpty()) {
            return "";
        }
        return String.format(
                "{\"logMode\":\"1\",\"logPath\":\"%s\",\"rtpDumpMode\":\"1\",\"apmFileTrace\":\"voip.apm\"}",
                getLogPath());
    }

    private String getLogPath() {
        return "";
    }

    public static SovaVoipWrapper getInstance() {
        return mInstance;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public static void load(Context context) {
        mInstance.loadPrivate(context);
    }

    /**
     * The text is parsed only to filter it. Malformed JSON is dropped and never reaches the
     * engine. A decline with subtype handled_by_another_instance is skipped while a call is
     * connected; everything else is forwarded as UTF-8 bytes.
     */
    public void consumeMessage(String text) {
        try {
            JSONObject obj = new JSONObject(text);
            // getString throws JSONException when "type" is missing, so such a message is dropped
            // by the catch below.
            if (obj.getString("type").equals("decline")) {
                if (obj.optString("subtype", "").equals("handled_by_another_instance")) {
                    if (isInCallNow()) {
                        Logger.d(TAG, "Ignoring decline, idk why " + obj.toString());
                        return;
                    }
                }
            }
            mVoip.ReadVoipMsg(Types.VoipIncomingMsg.Native_Incoming_msg, text.getBytes(StandardCharsets.UTF_8), null);
            Logger.d(TAG, "Consuming message: " + text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadPrivate(Context context) {
        try {
            Logger.d(TAG, "About to load voip lib");
            // Create and Init come first; the enable and disable calls, observer registration and
            // sounds all configure the engine they return.
            mVoip =  Voip2.Create(context, "", "calls.vk.com", getConfig(), null);
            mVoip.Init();
            mVoip.EnableMsgQueue();
            mVoip.DisableAutomaticSpeakerphoneModeChange();
            mVoip.DisableVideoShutdownOnLowBandwidth();
            mVoip.RegisterObservers(this, this);
            mVoip.EnableRtpDump(false);
            mVoip.DisableIceConfigurationRequest();

            setupSounds(context);

            // The account is bound only if one is current at load time; initWithAccount can be
            // called again later for another account.
            if (AccountsManager.getCurrent() != null) {
                initWithAccount(AccountsManager.getCurrent());
            }

            isLoaded = true;
            Logger.d(TAG, "Voip is loaded!");
        } catch (Voip2.VoipException e) {
            e.printStackTrace();
        }
    }

    public void acceptCall() {
        mVoip.CallAccept(String.valueOf(mPeerId));
    }

    /**
     * The peerId argument is not read; the intent uses the stored mPeerId and passes true, where
     * startCall passes false.
     */
    private void startCallActivity(String peerId) {
        Intent intent = VoipCallActivity.createIntent(SVApp.instance, mPeerId, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SVApp.instance.startActivity(intent);
    }

    public void startCall(int peerId) {
        // The peer is stored before CallStart, so engine messages produced by starting the call
        // are routed to this peer through SendVoipMsg.
        mPeerId = peerId;
        mVoip.DisableIceConfigurationRequest();
        // Each outgoing call starts with the earpiece, the microphone unmuted, audio on and video
        // off, whatever the previous call left.
        mVoip.SetLoudspeakerMode(false);
        mVoip.SetDeviceMute(Types.DeviceType.AudioRecording, false);
        mVoip.EnableOutgoingAudio(true);
        mVoip.EnableOutgoingVideo(false);
        mVoip.CallStart(String.valueOf(peerId));

        Intent intent = VoipCallActivity.createIntent(SVApp.instance, mPeerId, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SVApp.instance.startActivity(intent);
    }

    @Override
    public void SendVoipMsg(String callId, Types.VoipOutgoingMsg msgType, byte[] data, int dataType) {
        // Sends the engine's bytes to the current peer, decoding them with the platform default
        // charset; callId and msgType are not used.
        new MessagesSendVoipEvent(mPeerId, new String(data)).exec();
    }

    @Override
    public void InterruptByGsmCall(boolean p1) {

    }

    @Override
    public void DeviceStatusChanged(Types.DeviceType p1, Types.DeviceStatus p2) {

    }

    @Override
    public void DeviceListChange(Types.DeviceType p1) {

    }

    @Override
    public void AudioDeviceMuteChange(Types.DeviceType p1, boolean p2) {

    }

    @Override
    public void AudioDeviceVolumeChange(Types.DeviceType p1, float p2) {

    }

    @Override
    public void AudioDeviceSpeakerphoneChanged(boolean p1) {

    }

    @Override
    public void SessionEvent(String p1, String p2, String extra, Types.SessionEvent p3) {
        Logger.d(TAG, "Got session event: " + p1 + ", " + p2 + ", " + extra + ", " + p3);
        // Listeners are notified before inCall changes, so isInCallNow() called inside a callback
        // still reports the previous state.
        switch (p3) {
            case SE_CLOSED_BY_LOCAL_HANGUP:
            case SE_CLOSED_BY_REMOTE_DECLINE:
            case SE_CLOSED_BY_REMOTE_HANDLED_BY_ANOTHER_INSTANCE:
            case SE_CLOSED_BY_REMOTE_ERROR:
            case SE_CLOSED_BY_REMOTE_BUSY:
            case SE_DISCONNECTED:
                for (SovaVoipListener listener : listeners) listener.onClosed();
                inCall = false;
                // Closing, disconnecting and connecting all stop VoipService; only an incoming
                // invite starts it.
                SVApp.instance.stopService(new Intent(SVApp.instance, VoipService.class));
                break;
            case SE_CONNECTED:
                for (SovaVoipListener listener : listeners) listener.onConnected();
                inCall = true;
                SVApp.instance.stopService(new Intent(SVApp.instance, VoipService.class));
                break;
            case SE_CIPHER_ENABLED:
                for (SovaVoipListener listener : listeners) listener.onCipherEnabled();
                break;
            case SE_REMOTE_CAM_OFF:
                for (SovaVoipListener listener : listeners) listener.onCamDisabled();
                break;
            case SE_REMOTE_CAM_ON:
                for (SovaVoipListener listener : listeners) listener.onCamEnabled();
                break;
            case SE_INCOMING_INVITE_AUDIO:
                // The peer id arrives as the second string; a non-numeric value makes parseInt
                // throw here.
                mPeerId = Integer.parseInt(p2);
                KeyguardManager keyguardManager = (KeyguardManager) SVApp.instance.getSystemService(Context.KEYGUARD_SERVICE);
                // When the screen is locked, the call screen always opens. When it is unlocked,
                // the screen opens only if a ContainerActivity is running.
                if (keyguardManager.isKeyguardLocked()) startCallActivity(p2);
                else {
                    for (ContainerActivity containerActivity : SVApp.activeActivities) {
                        if (containerActivity.isRunning()) {
                            startCallActivity(p2);
                            break;
                        }
                    }
                }
                // Fetches the caller's profile and starts VoipService with the name as an extra.
                // The first profile in the result is used, and a failed request only logs.
                new UsersGet(Integer.parseInt(p2), new String[0]).exec(new ApiCallback<List<UserProfile>>() {
                    @Override
                    public void onSuccess(List<UserProfile> returned) {
                        UserProfile profile = returned.get(0);
                        Intent intent = new Intent(SVApp.instance, VoipService.class);
                        intent.putExtra("name", profile.getName());
                        SVApp.instance.startService(intent);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                    }
                });
                break;
        }
    }

    @Override
    public void FirstFramePreviewForSnapReady(byte[] p1, int p2, int p3) {

    }

    @Override
    public void SnapRecordingStatusChanged(String p1, Types.SnapRecordingStatus p2, int p3, int p4, byte[] p5) {

    }

    @Override
    public void FrameSizeChanged(float p1) {

    }

    @Override
    public void StillImageReady(byte[] p1, int p2, int p3) {

    }

    @Override
    public void FaceDetectorResultChanged(int p1) {

    }

    @Override
    public void MaskLoadStatusChanged(String p1, Types.MaskLoadStatus p2) {

    }

    @Override
    public void MaskModelInitStatusChanged(boolean p1, String p2) {

    }

    @Override
    public void MaskRenderInitStatusChanged(boolean p1) {

    }

    @Override
    public void VideoStreamChanged(String p1, boolean p2) {

    }

    @Override
    public boolean InternalCrashOccurred(String p1) {
        return false;
    }

    @Override
    public void RenderMouseTap(String p1, Types.MouseTap p2, Types.ViewArea p3) {

    }

    @Override
    public void MinimalBandwidthModeStateChanged(boolean p1) {

    }

    @Override
    public void VideoDeviceCapabilityChanged(String p1, Voip2.VideoDeviceCapability p2) {

    }

    @Override
    public void MissedCall(String p1, String p2, String p3, long p4) {

    }

    /**
     * Every method has an empty default, so a listener overrides only the events it needs.
     * Listeners are added to the public listeners list.
     */
    public interface SovaVoipListener {
        default void onClosed() {}
        default void onConnected() {}
        default void onCipherEnabled() {}
        default void onCamEnabled() {}
        default void onCamDisabled() {}
    }
}
