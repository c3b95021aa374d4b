/*
 * Wraps a native VoIP engine, reached through JNI, as one process-wide instance. create loads the
 * native library, registers the crash-dump folder and log directory, builds an app version string
 * and calls NativeCreate with the instance itself. Most API methods forward their arguments to a
 * static native method, turning enum arguments into ints with get(). The public callback methods
 * go the other way: they turn raw int codes back into enums and forward them to the registered
 * Observer or VoipConnection, and drop the event when none is registered. Each TextureView passed
 * to WindowAdd gets an integer id in _windows, and the later per-window calls look that id up.
 * Static helpers probe /proc/cpuinfo and the cpufreq files, and gather .dmp crash files from two
 * folders.
 */
package ru.pelraro.voip2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.TextureView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class VoipImpl2 extends Voip2 {

    /**
     * The single live instance. It is set and cleared only inside create and destroy, under the
     * VoipImpl2.class lock. A failed NativeCreate resets it to null so that a later create can try
     * again.
     */
    @SuppressLint("StaticFieldLeak")
    private static VoipImpl2 _self = null;
    /**
     * Receives outgoing engine messages through SendVoipMsg. It stays null until RegisterObservers
     * sets it, and SendVoipMsg drops messages while it is null.
     */
    private VoipConnection   _voipConnection;
    /**
     * Target of every engine event callback below. destroy sets it to null on the old instance, so
     * any callbacks that still reach that instance afterwards are ignored.
     */
    private Observer         _voipObserver = null;

    /**
     * Static, so it outlives destroy: a later create skips loading the library again once a load
     * has succeeded. A failed load leaves it false, and the next create tries again.
     */
    private static boolean _nativeLibsLoaded = false;
    /**
     * Cached result of hasNeon. Null means /proc/cpuinfo has not been read yet. Once set, the
     * value is never recomputed for the life of the process.
     */
    private static Boolean _hasNeon = null;

    /**
     * Source of window ids. It starts at 0 and only grows; WindowRemove never returns an id to it,
     * so a view that is removed and added again gets a new id.
     */
    private AtomicInteger  _windowId = new AtomicInteger(0);
    /**
     * Maps each view passed to WindowAdd to the id sent with it to native code. The Window*
     * methods below look the id up here, and WindowRemove deletes the entry.
     */
    private Map<TextureView, Integer> _windows = new HashMap<>();

    /**
     * Private so that instances come only from create, which keeps the single-instance rule.
     */
    private VoipImpl2() { }

    /**
     * If an instance already exists, it is returned and every argument is ignored. Otherwise the
     * steps run in a fixed order: load the library, set _self, register the crash folder, work out
     * the data dir and version string, set the log directory, then call NativeCreate. Failures
     * surface as VoipException2 subclasses.
     */
    static Voip2 create(Context context,
                        String dataDir,
                        String amrBinPath,
                        String gpulogDirPath,
                        String qsLoggerPath) throws VoipException
    {
        // Holding the class lock across the whole creation keeps two threads from both seeing null
        // and building two native engines; destroy takes the same lock.
        synchronized (VoipImpl2.class) {
            if (_self != null) {
                return _self;
            }

            // When the load fails, the exception type tells the caller why: a missing NEON
            // instruction set gets its own exception, and any other load failure is reported as
            // LoadLibrary.
            if (!loadLibraries(context)) {
                if (!Voip2.HasNeon()) {
                    throw new VoipException2.NoNeonInstructionSet();
                } else {
                    throw new VoipException2.LoadLibrary();
                }
            }

            // _self is set before NativeCreate because the instance itself is passed to it; if
            // creation fails, it is cleared again further down.
            _self = new VoipImpl2();
            // The crash-dump folder is registered with native code before NativeCreate runs. It is
            // the app data dir plus "/vpcrash/".
            final String crashDumpFolder = VoipImpl2.getCrashFolder(context);
            NativeSetCrashDumpFolder(crashDumpFolder);

            // A null or empty dataDir falls back to the application's data directory.
            final String data        = (dataDir == null || dataDir.isEmpty()) ? context.getApplicationInfo().dataDir : dataDir;
            // Stays empty if the package lookup fails. Otherwise it has the form "<package>
            // <versionName>.<versionCode>"; for example org.sample.app, "2.1" and 57 give
            // "org.sample.app 2.1.57".
            String android_full_version = "";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String version = pInfo.versionName;
                int    version_code = pInfo.versionCode;
                android_full_version = context.getPackageName() + " " +version+"."+version_code;
            } catch (PackageManager.NameNotFoundException e) {
            }

            // The log directory is set before the engine is created.
            Log.setDirectory(qsLoggerPath);

            boolean createResult = NativeCreate(_self,
                                                context,
                                                android_full_version,
                                                data,
                                                amrBinPath,
                                                gpulogDirPath);
            // On failure only _self is reset. The native library stays loaded, and
            // _nativeLibsLoaded stays true.
            if (!createResult) {
                _self = null;
                throw new VoipException2.CreateError();
            }

            return _self;
        }
    }

    /**
     * Does nothing when no instance exists, so calling it twice is harmless. Otherwise it tears
     * down the native engine before dropping the Java references.
     */
    static void destroy() {
        synchronized (VoipImpl2.class) {
            if (_self != null) {
                NativeDestroy();
                // Clearing the observer on the outgoing instance makes any late callbacks that
                // reach it do nothing.
                _self._voipObserver = null;
                _self = null;
            }
        }
    }

    @Override
    public void DisableIceConfigurationRequest() {
        NativeDisableIceConfigurationRequest();
    }

    @Override
    public void EnableProximityMonitoring(boolean enable) {
        NativeEnableProximityMonitoring(enable);
    }

    @Override
    public void DisableVideoShutdownOnLowBandwidth() {
        NativeDisableVideoShutdownOnLowBandwidth();
    }

    @Override
    public void DisableAutomaticSpeakerphoneModeChange() {
        NativeDisableAutomaticSpeakerphoneModeChange();
    }

    @Override
    public void SetCodecStatisticsResetTimeoutSec(int timeoutSec) {
        NativeSetCodecStatisticsResetTimeoutSec(timeoutSec);
    }

    @Override
    public void SetAccount(String uri, Types.AccountType type) {
        // Enum arguments here and below reach native code as the int from get().
        NativeSetAccount(uri,
                         type.get());
    }

    @Override
    public int GetDevicesNumber(Types.DeviceType type) {
        return NativeGetDevicesNumber(type.get());
    }

    @Override
    public DeviceInfo GetDevice(Types.DeviceType type,
                                       int deviceIndex)
    {
        // The cast works only if the native side returns a DeviceInfo; any other object makes it
        // throw ClassCastException.
        return (DeviceInfo)NativeGetDevice(type.get(),
                                           deviceIndex);
    }

    @Override
    public void SetDevice(Types.DeviceType type,
                          String devicename)
    {
        NativeSetDevice(type.get(),
                        devicename);
    }

    @Override
    public void SetDeviceMute(Types.DeviceType type,
                              boolean muted)
    {
        NativeSetDeviceMute(type.get(),
                            muted);
    }

    @Override
    public boolean GetDeviceMute(Types.DeviceType type) {
        return NativeGetDeviceMute(type.get());
    }

    @Override
    public void SetDeviceVolume(Types.DeviceType type,
                                float volume)
    {
        NativeSetDeviceVolume(type.get(), volume);
    }

    @Override
    public float GetDeviceVolume(Types.DeviceType type) {
        return NativeGetDeviceVolume(type.get());
    }

    @Override
    public void SetProxyPrms(Types.ProxyType type,
                             String host,
                             String username,
                             String password)
    {
        NativeSetProxyPrms(type.get(),
                           host,
                           username,
                           password);
    }

    @Override
    public void SetSound(Types.SoundEvent eventType,
                         byte[] sound,
                         int soundSize)
    {
        // soundSize is passed as given, separate from sound.length, so the native side receives
        // exactly the size the caller states.
        NativeSetSound(eventType.get(),
                       sound,
                       soundSize);
    }

    @Override
    public void SetSystemSound(Types.SoundEvent eventType,
                               byte[] sound,
                               int soundSize,
                               long[] system_sound_ids,
                               int uriSize)
    {
        NativeSetSystemSound(eventType.get(),
                             sound,
                             soundSize,
                             system_sound_ids,
                             uriSize);
    }

    @Override
    public void SetSoundFileUri(Types.SoundEvent eventType,
                                String uri)
    {
        NativeSetSoundFile(eventType.get(),
                           uri);
    }

    @Override
    public void SetSystemSoundFileUri(Types.SoundEvent eventType,
                                      String uri,
                                      long[] system_sound_ids,
                                      int uriSize)
    {
        NativeSetSystemSoundFile(eventType.get(),
                                 uri,
                                 system_sound_ids,
                                 uriSize);
    }

    @Override
    public void MuteIncomingSoundNotifications(String login,
                                               boolean isMuted)
    {
        NativeMuteIncomingSoundNotifications(login,
                                             isMuted);
    }

    @Override
    public void MuteAllIncomingSoundNotifications(boolean isMuted) {
        NativeMuteAllIncomingSoundNotifications(isMuted);
    }

    @Override
    public void SetLoudspeakerMode(boolean enabled) {
        NativeSetLoudspeakerMode(enabled);
    }

    @Override
    public void ReadVoipMsg(Types.VoipIncomingMsg voipMsgType, byte[] data, String body) {
        // The byte count is taken from the array here, so null data is sent with a size of 0
        // instead of failing on data.length.
        NativeReadVoipMsg(voipMsgType.get(), data, data != null ? data.length : 0, body);
    }

    @Override
    public void ReadVoipAck(int ackNumber,
                            boolean ackState)
    {
        NativeReadVoipAck(ackNumber,
                          ackState);
    }

    @Override
    public void EnableMsgQueue() {
        NativeEnableMsgQueue();
    }

    @Override
    public void EnableOutgoingAudio(boolean enabled) {
        NativeEnableOutgoingAudio(enabled);
    }

    @Override
    public void EnableOutgoingVideo(boolean enabled) {
        NativeEnableOutgoingVideo(enabled);
    }

    @Override
    public void CallStart(String callId) {
        NativeCallStart(callId);
    }

    @Override
    public void CallAccept(String callId) {
        NativeCallAccept(callId);
    }

    @Override
    public void CallDecline(String callId, boolean userinitiative) {
        NativeCallDecline(callId, userinitiative);
    }

    @Override
    public void CallStop() {
        NativeCallStop();
    }

    @Override
    public void StartSnapRecording(String callId,
                                   boolean generatePreview,
                                   Types.VoipSnapMode recordingMode,
                                   int circularBufferLength) {
        NativeStartSnapRecording(callId, generatePreview,
                                 recordingMode.get(),
                                 circularBufferLength);
    }

    @Override
    public void StopSnapRecording(String callId, boolean snapPipelineShutDownWithTask) {
        NativeStopSnapRecording(callId, snapPipelineShutDownWithTask);
    }

    @Override
    public void SetAlwaysDetectFacePresence(boolean enabled) {
        NativeSetAlwaysDetectFacePresence(enabled);
    }

    @Override
    public void SetMaskaradAspectRatio(int widthRatio, int heightRatio) {
        NativeSetMaskaradAspectRatio(widthRatio, heightRatio);
    }

    @Override
    public void SetCallAspectRatio(int widthRatio, int heightRatio) {
        NativeSetCallAspectRatio(widthRatio, heightRatio);
    }

    @Override
    public void CaptureStillImage() {
        NativeCaptureStillImage();
    }

    @Override
    public void SetVideoDeviceParams(Types.VideoDeviceFlashFlags flashFlag,
                                     Types.VideoDeviceTorchFlags torchFlag,
                                     boolean auto_adjustment) {
        NativeSetVideoDeviceParams(flashFlag.get(), torchFlag.get(), auto_adjustment);
    }

    @Override
    public void WindowAdd(TextureView window, WindowSettings windowSettings) {
        // Looks the view up first, so adding the same view again sends the same id. For example,
        // view A gets 0 and view B gets 1; adding A again sends 0 and leaves the counter at 2.
        Integer windowId = _windows.get(window);

        if (windowId == null) {
            windowId = _windowId.getAndIncrement();
            _windows.put(window, windowId);
        }

        // If the native add fails, the exception carries the id and settings. The mapping made
        // above is kept, so a retry reuses the same id.
        if (!NativeWindowAdd(window, windowSettings, windowId)) {
            throw new RuntimeException("Failed to add window! windowId=" + windowId +
                    ", windowSettings=" + windowSettings);
        }
    }

    @Override
    public void WindowRemove(TextureView window) {
        Integer windowId = _windows.get(window);
        int deleteId;
        // A view that was never added is still sent to native code, with an id of -1.
        if (windowId == null) {
            deleteId = -1;
        } else {
            deleteId = windowId;
            // The entry is removed before the native call, so later Window* calls on this view are
            // ignored until WindowAdd runs again.
            _windows.remove(window);
        }

        NativeWindowRemove(window, deleteId);
    }

    @Override
    public void WindowSetBackground(TextureView window, Bitmap bitmap) {
        // Each per-window call from here on acts only on views registered through WindowAdd; for
        // any other view it silently does nothing.
        if (_windows.get(window) != null) {
            int windowId = _windows.get(window);
            NativeWindowSetBackground(window, bitmap, windowId);
        }
    }

    @Override
    public void WindowSetAvatar(String userId, Bitmap bitmap, Types.AvatarType avatarType, Types.WindowThemeType themeType,
                                int width, int height, int cornerRadius) {
        // Not tied to a registered view: the avatar is keyed by userId, so it works without any
        // WindowAdd.
        NativeWindowSetAvatar(userId, bitmap, avatarType.get(), themeType.get(), width, height, cornerRadius);
    }

    @Override
    public void WindowSwitchAspectMode(TextureView window, String userId) {
        if (_windows.get(window) != null) {
            int windowId = _windows.get(window);
            NativeWindowSwitchAspectMode(window, userId, windowId);
        }
    }

    @Override
    public void WindowSetPrimary(TextureView window, String userId) {
        if (_windows.get(window) != null) {
            int windowId = _windows.get(window);
            NativeWindowSetPrimary(window, userId, windowId);
        }
    }

    @Override
    public void WindowSetControlsStatus(TextureView window, boolean canReceiveVideoFromUser, int windowLeftGap,
                                        int windowTopGap, int windowAfterGap, int windowBottomGap, int sidePxEatenForAvatarUnits, boolean useAudioLevels) {
        if (_windows.get(window) != null) {
            int windowId = _windows.get(window);
            NativeWindowSetControlsStatus(window, canReceiveVideoFromUser, windowLeftGap, windowTopGap, windowAfterGap, windowBottomGap,
                                    sidePxEatenForAvatarUnits, useAudioLevels, windowId);
        }
    }

    @Override
    public void Crash() {
        NativeCrash();
    }

    @Override
    public void WindowSetTheme(TextureView window, Types.WindowThemeType themeType, boolean animate) {
        // The theme is applied only to a registered view; animate is passed through to native code
        // unchanged.
        if (_windows.get(window) != null) {
            int windowId = _windows.get(window);
            NativeWindowSetTheme(window, themeType.get(), windowId, animate);
        }
    }

    @Override
    public void WindowSetPostRenderEffectParams(TextureView window, String paramsJson) {
        if (_windows.get(window) != null) {
            int windowId = _windows.get(window);
            NativeWindowSetPostRenderEffectParams(window, paramsJson, windowId);
        }
    }

    @Override
    public void InitMaskEngine(String engineDataPath) {
        NativeInitMaskEngine(engineDataPath);
    }

    @Override
    public void LoadMask(String maskPath) {
        NativeLoadMask(maskPath);
    }

    @Override
    public void SetupMaskLogging(int level, String path) {
        NativeSetupMaskLogging(level, path);
    }

    @Override
    public List<MaskInfo> EnumerateMasks(String enumeratePath) {
        // The cast works only if the native side builds an array whose component type is MaskInfo.
        // A plain Object[] would throw ClassCastException.
        MaskInfo[] maskArray = (MaskInfo[]) NativeEnumerateMasks(enumeratePath);
        // Null and empty results both become a new, modifiable empty list, so callers never
        // receive null.
        if ((maskArray != null) && (maskArray.length != 0)) {
            // The list is copied out of Arrays.asList, so callers can add to or remove from the
            // result.
            List<MaskInfo> mask_list = new ArrayList<>(Arrays.asList(maskArray));
            return mask_list;
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public void WindowChangeOrientation(Types.OrientationMode mode) {
        NativeWindowChangeOrientation(mode.get());
    }

    @Override
    public String GetVoipVersion() {
        return NativeGetVoipVersion();
    }

    /**
     * Signaling starts only after a successful NativeInit. On failure, the exception carries the
     * log text gathered so far, and that text is not cleared.
     */
    @Override
    public void Init() throws VoipException2.InitError {
        if (!NativeInit()) {
            throw new VoipException2.InitError(Log.getLogText());
        }
        // The log buffer is cleared on success, so the text of a later InitError starts from this
        // point.
        Log.clearLogText();
        NativeStartSignaling();
    }

    @Override
    public void UserRateLastCall(String callId, int rating, String comment) {
        NativeUserRateLastCall(callId, rating, comment);
    }

    @Override
    public void SetStatAppKeys(String app_stats) {
        NativeSetStatAppKeys(app_stats);
    }

    @Override
    public List<String> ShowIncomingConferenceParticipants(String callId) {
        final String delimiter = "\n";
        String participantsString = NativeShowIncomingConferenceParticipants(callId);
        // The empty check is needed because "".split("\n") returns one empty element. "alice\nbob"
        // yields [alice, bob]. split drops trailing empty strings, so "alice\n" yields [alice].
        return participantsString.length() == 0 ? new ArrayList<>() : new ArrayList<>(Arrays.asList(participantsString.split(delimiter)));
    }

    @Override
    public void EnableMinimalBandwithMode(boolean enabled) {
        NativeEnableMinimalBandwithMode(enabled);
    }

    @Override
    public void EnableRtpDump(boolean enable) {
        NativeEnableRtpDump(enable);
    }

    @Override
    public void EnableCameraAlwaysOn(boolean enable) {
        NativeEnableCameraAlwaysOn(enable);
    }

    @Override
    public String GetCipherSAS(String callId) {
        return NativeGetCipherSAS(callId);
    }

    /**
     * Replaces both targets at once. Passing null for either stops delivery to it, because every
     * callback checks for null first.
     */
    @Override
    public void RegisterObservers(VoipConnection connection, Observer observer) {
        _voipConnection = connection;
        _voipObserver = observer;
    }

    @Override
    public void SetUserDefinedRotation(int rotationDegree) {
        NativeSetUserDefinedRotation(rotationDegree);
    }

    private static String getCrashFolder(final Context context) {
        // Always ends with a slash, for example "<dataDir>/vpcrash/". create registers this same
        // string with native code.
        return context.getApplicationInfo().dataDir + "/vpcrash/";
    }

    /**
     * Merges .dmp files found under the app data dir and under /data/data/<package>, data-dir
     * entries first. Paths already listed are skipped, so when both folders resolve to the same
     * directory, each file appears once.
     */
    public static String [] GetCrashDumpFiles(final Context context) {
        String [] inDataFolder = processDumpFolder(getCrashFolder(context));
        String [] inPackageFolder = processDumpFolder("/data/data/" + context.getPackageName() + "/vpcrash/");
        ArrayList<String> result = new ArrayList<>();
        for(final String dump : inDataFolder) {
            if (!result.contains(dump)) result.add(dump);
        }
        for(final String dump : inPackageFolder) {
            if (!result.contains(dump)) result.add(dump);
        }

        return result.toArray(new String[0]);
    }

    private static String [] processDumpFolder(final String folder) {
        if (folder == null) return new String[0];
        // A slash is added even though the callers' paths already end in one. The doubled slash is
        // harmless for File, and getCanonicalPath below removes it.
        final String path = folder + '/';
        File dir = new File(path);
        // mkdir creates the folder when it is missing, as a side effect. The method returns an
        // empty array only when the folder neither could be created nor already exists.
        if (!dir.mkdir() && !dir.exists()) return new String[0];
        // Keeps only names ending in ".dmp". list returns null on an I/O error, which is handled
        // on the next line.
        String[] list = dir.list((directory, filename) -> filename.endsWith(".dmp") );
        if (list == null) return new String[0];
        for(int i = 0; i < list.length; i++) {
            try {
                // Turns each bare file name into a canonical absolute path so that the duplicate
                // check in GetCrashDumpFiles can compare entries from both folders. If resolving
                // fails, that entry stays a bare file name.
                list[i] = new File(folder + '/' + list[i]).getCanonicalPath();
            } catch (Exception e) {
            }
        }
        return list;
    }

    /**
     * The public methods from here on take raw int codes and map them to enums. Each one reads the
     * target field once into a local, so a RegisterObservers call on another thread between the
     * null check and the call cannot cause a NullPointerException.
     */
    public void SendVoipMsg(String callId, int msgType, byte[] src, int src_size) {
        VoipConnection connection = _voipConnection;
        if (connection != null)
            connection.SendVoipMsg(callId, Types.EnumUtil.getEnumByValue(Types.VoipOutgoingMsg.class, msgType), src, src_size);
    }

    /**
     * devicesIno is the raw device-type code, turned into a Types.DeviceType before it reaches the
     * observer.
     */
    public void DeviceListChange(int devicesIno) {
        Observer observer = _voipObserver;
        if (observer != null)
            observer.DeviceListChange(Types.DeviceType.getByValue(devicesIno));
    }

    /**
     * Two raw codes are mapped here: the first to a device type and the second to a DeviceStatus.
     */
    public void DeviceStatusChanged(int devicesIno, int status) {
        Observer observer = _voipObserver;
        if (observer != null)
            observer.DeviceStatusChanged(Types.DeviceType.getByValue(devicesIno),
                    Types.EnumUtil.getEnumByValue(Types.DeviceStatus.class, status));
    }

    /**
     * The frame size arrives as one number, width divided by height, and is forwarded without
     * change.
     */
    public void FrameSizeChanged(float w_div_h) {
        Observer observer = _voipObserver;
        if (observer != null)
            observer.FrameSizeChanged(w_div_h);
    }

    /**
     * ainfo is a device-type code, mapped the same way as in DeviceListChange; the volume is
     * forwarded as is.
     */
    public void AudioDeviceVolumeChange(int ainfo, float volume) {
        Observer observer = _voipObserver;
        if (observer != null)
            observer.AudioDeviceVolumeChange(Types.DeviceType.getByValue(ainfo),
                                             volume);
        
    }

    public void AudioDeviceMuteChange(int ainfo, boolean muted) {
        Observer observer = _voipObserver;
        if (observer != null)
            observer.AudioDeviceMuteChange(Types.DeviceType.getByValue(ainfo),
                                           muted);
        
    }

    public void AudioDeviceSpeakerphoneChanged(boolean enabled) {
        Observer observer = _voipObserver;
        if (observer != null)
            observer.AudioDeviceSpeakerphoneChanged(enabled);        
    }

    /**
     * Both tap_type and view_area are mapped to enums before delivery.
     */
    public void RenderMouseTap(String callId, int tap_type, int view_area) {
        Observer observer = _voipObserver;
        if (observer != null)
            observer.RenderMouseTap(callId, Types.EnumUtil.getEnumByValue(Types.MouseTap.class, tap_type), Types.EnumUtil.getEnumByValue(Types.ViewArea.class, view_area));
    }

    public void MissedCall(String callId, String caller, String contact, long time) {
        Observer observer = _voipObserver;
        if (observer != null)
            observer.MissedCall(callId, caller, contact, time);
    }

    /**
     * event is mapped to a Types.SessionEvent; the other arguments are forwarded unchanged.
     */
    public void SessionEvent(String callId, String caller, String contact, int event) {
        Observer observer = _voipObserver;
        if (observer != null)
            observer.SessionEvent(callId, caller, contact, Types.EnumUtil.getEnumByValue(Types.SessionEvent.class, event));
    }

    /**
     * The only callback that returns a value. With no observer registered it returns false, and
     * otherwise it returns the observer's answer.
     */
    public boolean InternalCrashOccurred(String details) {
        Observer observer = _voipObserver;
        return observer != null && observer.InternalCrashOccurred(details);
    }

    public void VideoStreamChanged(String callId, boolean enabled) {
        Observer observer = _voipObserver;
        if (observer != null)
            observer.VideoStreamChanged(callId, enabled);
    }

    public void InterruptByGsmCall(boolean inGsmCall) {
        Observer observer = _voipObserver;
        if (observer != null)
            observer.InterruptByGsmCall(inGsmCall);
    }

    public void MinimalBandwidthModeStateChanged(boolean enabled) {
        Observer observer = _voipObserver;
        if (observer != null)
            observer.MinimalBandwidthModeStateChanged(enabled);
    }

    public void VideoDeviceCapabilityChanged(String videoDeviceCurrentName, VideoDeviceCapability capabilities) {
        Observer observer = _voipObserver;
        if (observer != null)
            observer.VideoDeviceCapabilityChanged(videoDeviceCurrentName, capabilities);
    }

    public void StillImageReady(byte[] jpegImage, int width, int height) {
        Observer observer = _voipObserver;
        if (observer != null)
            observer.StillImageReady(jpegImage, width, height);
    }

    /**
     * status is mapped to a SnapRecordingStatus; the camera ids and preview bytes are passed
     * through unchanged.
     */
    public void SnapRecordingStatusChanged(String taskId, int status, int backCameraId, int frontCameraId, byte[] previewImage) {
        Observer observer = _voipObserver;
        if (observer != null)
            observer.SnapRecordingStatusChanged(taskId, Types.EnumUtil.getEnumByValue(Types.SnapRecordingStatus.class, status), backCameraId, frontCameraId, previewImage);
    }

    public void MaskModelInitStatusChanged(boolean modelInitialized, String modelPath) {
        Observer observer = _voipObserver;
        if (observer != null) observer.MaskModelInitStatusChanged(modelInitialized, modelPath);
    }

    public void MaskRenderInitStatusChanged(boolean renderInitialized) {
        Observer observer = _voipObserver;
        if (observer != null) observer.MaskRenderInitStatusChanged(renderInitialized);
    }

    public void MaskLoadStatusChanged(String maskPath, int loadStatus) {
        Observer observer = _voipObserver;
        // loadStatus is mapped to a MaskLoadStatus before delivery.
        if (observer != null) observer.MaskLoadStatusChanged(maskPath, Types.EnumUtil.getEnumByValue(Types.MaskLoadStatus.class, loadStatus));
    }

    public void FaceDetectorResultChanged(int detectedFacesCount) {
        Observer observer = _voipObserver;
        if (observer != null) observer.FaceDetectorResultChanged(detectedFacesCount);
    }

    public void FirstFramePreviewForSnapReady(byte[] jpegPreview, int width, int height) {
        Observer observer = _voipObserver;
        if (observer != null)
            observer.FirstFramePreviewForSnapReady(jpegPreview, width, height);
    }

    /**
     * Joins every line of /proc/cpuinfo with spaces, lowercases the text and checks it for "neon"
     * or "aarch64". The result is cached on the first call, even when the file is missing and the
     * answer is false.
     */
    static boolean hasNeon() {
        if(_hasNeon != null) {
            return _hasNeon.booleanValue();
        }

        StringBuilder cpuInfoBuilder = new StringBuilder();
        final File cpuInfoFile = new java.io.File("/proc/cpuinfo");
        if (cpuInfoFile.exists()) {
            try {
                String line;
                // If reading fails part way, the text read so far is still searched. The reader is
                // closed only on the normal path.
                BufferedReader br = new java.io.BufferedReader(
                        new java.io.FileReader(cpuInfoFile));
                while ((line = br.readLine()) != null) {
                    cpuInfoBuilder.append(line + " ");
                }
                br.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        final String cpuinfo = cpuInfoBuilder.toString().toLowerCase();
        _hasNeon = cpuinfo.contains("neon") || cpuinfo.contains("aarch64");
        return _hasNeon;
    }

    /**
     * Returns true at once when HasNeon() is true. Otherwise it reads cpu0's maximum clock in kHz,
     * using scaling_max_freq first and cpuinfo_max_freq as the fallback, and requires at least 600
     * MHz. It returns false when neither file is readable.
     */
    static boolean videoSupported() {
        if (HasNeon()) {
            return true;
        }

        boolean info_exists = false;
        java.io.File f = new java.io.File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
        if (f.exists() && f.canRead()) {
            info_exists = true;
        }

        if (!info_exists) {
            f = new java.io.File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            if (f.exists() && f.canRead()) {
                info_exists = true;
            }
        }

        if (!info_exists) {
            return false;
        }

        try {
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(f));
            // Only the first line is read and must be a plain integer. A null line or non-numeric
            // text ends in the catch below, and the method returns false.
            int freq_in_khz = Integer.parseInt(br.readLine());
            br.close();

            // Integer division truncates: 600000 kHz gives 600 and passes, while 599999 kHz gives
            // 599 and fails.
            if (freq_in_khz / 1000 >= 600) {
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Picks the NEON build or the armv5te build of the library according to HasNeon(). Only
     * success is cached. An UnsatisfiedLinkError is caught and reported as false, so create turns
     * it into a VoipException.
     */
    private static boolean loadLibraries(Context context) {
        if (_nativeLibsLoaded) {
            return true;
        }
        try {
            _nativeLibsLoaded = LibLoader2.LoadLibrary(HasNeon() ? "voip_armv7-a-neon" : "voip_armv5te", context);
        } catch (UnsatisfiedLinkError error) {
            error.printStackTrace();
        }
        return _nativeLibsLoaded;
    }

    /**
     * Declared as an instance native method, unlike the static ones below, so the native side
     * receives this object as the receiver.
     */
    public native String NativeShowIncomingConferenceParticipants(String callId);

    /**
     * These static natives are bound from the library that loadLibraries loads; calling any of
     * them before a successful load throws UnsatisfiedLinkError.
     */
    protected static native void NativeDisableIceConfigurationRequest();
    protected static native void NativeEnableProximityMonitoring(boolean enable);    
    protected static native void NativeDisableVideoShutdownOnLowBandwidth();
    protected static native void NativeDisableAutomaticSpeakerphoneModeChange();
    protected static native void NativeSetCodecStatisticsResetTimeoutSec(int timeoutSec);
    protected static native void NativeSetCrashDumpFolder(String folder);
    /**
     * Returns false when native creation fails, and create then throws CreateError. The self
     * argument is the instance that create has just stored in _self.
     */
    protected static native boolean NativeCreate(VoipImpl2 self,
                                                 Context context,
                                                 String android_full_version,
                                                 String dataDir,
                                                 String amrCodecBinaryPath,
                                                 String gpulogDirPath);
    protected static native void NativeDestroy();
    protected static native void NativeSetAccount(String uri,
                                                  int accountType);
    protected static native int NativeGetDevicesNumber(int deviceType);
    protected static native Object NativeGetDevice(int deviceType,
                                                    int deviceIndex);
    protected static native void NativeSetDevice(int deviceType,
                                              String uri);
    protected static native void NativeSetDeviceMute(int deviceType,
                                                    boolean muted);
    protected static native boolean NativeGetDeviceMute(int ainfo);
    protected static native void NativeSetDeviceVolume(int deviceType,
                                                      float volume);
    protected static native float NativeGetDeviceVolume(int ainfo);
    protected static native void NativeSetProxyPrms(int proxyType,
                                                     String host,
                                                     String username,
                                                     String password);
    protected static native void NativeSetSound(int eventType,
                                                byte[] sound,
                                                int soundSize);
    protected static native void NativeSetSystemSound(int eventType,
                                                byte[] sound,
                                                int soundSize,
                                                long[] system_sound_ids,
                                                int uriSize);
    protected static native void NativeSetSoundFile(int eventType,
                                                    String uri);
    protected static native void NativeSetSystemSoundFile(int eventType,
                                                          String uri,
                                                          long[] system_sound_ids,
                                                          int uriSize);
    protected static native void NativeMuteIncomingSoundNotifications(String login,
                                                                      boolean isMuted);
    protected static native void NativeMuteAllIncomingSoundNotifications(boolean isMuted);
    protected static native void NativeSetLoudspeakerMode(boolean enabled);
    /**
     * size is the byte count of data, which ReadVoipMsg sets to 0 for null data.
     */
    protected static native void NativeReadVoipMsg(int msgType, byte[] data, int size, String body);
    protected static native void NativeReadVoipAck(int ackNumber, boolean ackState);

    protected static native void NativeEnableMsgQueue();
    protected static native void NativeEnableOutgoingAudio(boolean sendingAllowed);
    protected static native void NativeEnableOutgoingVideo(boolean sendingAllowed);
    protected static native void NativeCallStart(String callId);
    protected static native void NativeCallAccept(String callId);
    protected static native void NativeCallDecline(String callId, boolean userinitiative);
    protected static native void NativeCallStop();

    protected static native void   NativeStartSnapRecording(
            final String taskId,
            boolean generatePreviewImmediately,
            int recordingMode,
            int circularBufferLength);
    protected static native void   NativeStopSnapRecording(final String taskId, boolean snapPipelineShutDownWithTask);

    protected static native void NativeSetAlwaysDetectFacePresence(boolean enabled);
    protected static native void NativeSetMaskaradAspectRatio(int widthRatio, int heightRatio);
    protected static native void NativeSetCallAspectRatio(int widthRatio, int heightRatio);

    protected static native void  NativeCaptureStillImage();

    protected static native void NativeSetVideoDeviceParams(int flashFlag,
                                                          int torchFlag,
                                                          boolean cameraBypassContract);

    /**
     * Returns false on failure, and WindowAdd turns that into a RuntimeException.
     */
    protected static native boolean NativeWindowAdd(Object window,
                                                    Object windowSettings,
                                                    int windowId);
    /**
     * Receives -1 as windowId when WindowRemove is given a view that was never added.
     */
    protected static native void NativeWindowRemove(Object window,
                                                    int windowId);
    protected static native void NativeWindowSetBackground(Object window,
                                                    Object bitmap, int windowId);
    protected static native void  NativeWindowSetAvatar(String userId, Object bitmap,
                                                      int avatarType, int themeType,
                                                      int leftPx, int bottomPx, int cornerRadius);

    protected static native void NativeWindowSwitchAspectMode(Object window,
                                                              String userId, int windowId);
    protected static native void NativeWindowSetPrimary(Object window,
                                               String userId,  int windowId);

    protected static native void  NativeWindowSetControlsStatus(
                    Object window,
                    boolean canReceiveVideoFromUser,
                    int windowLeftGap,
                    int windowTopGap,
                    int windowAfterGap,
                    int windowBottomGap,
                    int sidePxEatenForAvatarUnits,
                    boolean useAudioLevels,
                    int windowId);
    protected static native void NativeCrash();

    protected static native void NativeWindowSetTheme(Object window, int themeType, int windowId, boolean animate);
    protected static native void NativeWindowSetPostRenderEffectParams(Object window, String params, int windowId);

    protected static native void NativeInitMaskEngine(
                    String engineDataPath);

    protected static native void  NativeLoadMask(String maskPath);

    protected static native void  NativeSetupMaskLogging(int level, String path);

    /**
     * The runtime array type must be MaskInfo[] for the cast in EnumerateMasks to work.
     */
    protected static native Object[]  NativeEnumerateMasks(String enumeratePath);

    protected static native void NativeWindowChangeOrientation(int orientation);

    protected static native String NativeGetVoipVersion();
    protected static native void NativeSetStatAppKeys(String keys);
    /**
     * Its boolean result decides whether Init goes on to NativeStartSignaling or throws InitError.
     */
    protected static native boolean NativeInit();
    protected static native void NativeStartSignaling();
    protected static native void NativeUserRateLastCall(String callId, int ratingValue, String ratingMessage);

    protected static native void NativeEnableMinimalBandwithMode(boolean enabled);
    protected static native void NativeEnableRtpDump(boolean enable);
    protected static native void NativeEnableCameraAlwaysOn(boolean enable);
    protected static native String NativeGetCipherSAS(String callId);
    protected static native void NativeSetUserDefinedRotation(int rotationDegree);

}
