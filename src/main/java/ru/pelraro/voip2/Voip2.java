/*
 * Defines the abstract public face of a voice and video call engine. Apps obtain an instance
 * through the static Create, which hands off to VoipImpl2, and release it through Destroy. The
 * nested classes are mutable holders with public fields. WindowSettings and its nested avatar,
 * layout, button and effect holders are filled in by the caller and passed to WindowAdd along with
 * a TextureView. Engine events come back through the Observer interface, and outgoing signalling
 * leaves through VoipConnection; both are supplied together in RegisterObservers. Incoming
 * signalling is fed back in through ReadVoipMsg and ReadVoipAck.
 */
package ru.pelraro.voip2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.TextureView;

import java.util.List;

public abstract class Voip2 {

    /**
     * Capacity of every fixed-size curve array in this file: the colour and geometry curves, the
     * focus curve and the avatar animation curve. If a curve is sampled at
     * ANIMATION_CURVE_SAMPLERATE_HZ, a full 500-entry curve spans 500 / 50 = 10 seconds.
     */
    public static final int MAX_ANIMATION_CURVE_LEN = 500;
    public static final int ANIMATION_CURVE_SAMPLERATE_HZ = 50;

    /**
     * Aspect mode codes, numbered from zero; LayoutParams._videoAspect is a plain int field that
     * can hold either value.
     */
    static public final int Aspect_Fill = 0;
    static public final int Aspect_Fit  = 1;

    /**
     * Horizontal placement flags use separate bits, so a value can be built by OR-ing one
     * horizontal and one vertical flag.
     */
    static public final int Position_Left    = 0x00000001;
    static public final int Position_HCenter = 0x00000002;
    static public final int Position_Right   = 0x00000004;

    /**
     * The vertical flags occupy the next three bits, so they never collide with the horizontal
     * ones. For example, Position_Right | Position_Bottom = 0x04 | 0x20 = 0x24.
     */
    static public final int Position_Top     = 0x00000008;
    static public final int Position_VCenter = 0x00000010;
    static public final int Position_Bottom  = 0x00000020;

    /**
     * Layout and grid type codes below are sequential ints starting at 0, suited to
     * LayoutParams._layoutType and _gridType.
     */
    public static final int LayoutType_One     = 0;
    public static final int LayoutType_Two     = 1;
    public static final int LayoutType_Three   = 2;
    public static final int LayoutType_Four    = 3;

    public static final int GridType_Regular    = 0;
    public static final int GridType_Square     = 1;
    public static final int GridType_Advance    = 2;
    public static final int GridType_CompressedTray = 3;

    /**
     * Callback through which the engine hands out signalling data for a call. The receiver is
     * responsible for carrying it to the remote side, and the reply comes back through
     * ReadVoipMsg.
     */
    public interface VoipConnection {
        public abstract void
        SendVoipMsg(String callId, Types.VoipOutgoingMsg channel, byte[] data, int dataLen);
    }

    /**
     * Parameters for one visual effect. Both curve arrays are allocated at full
     * MAX_ANIMATION_CURVE_LEN capacity up front, so their length never reflects how many entries
     * are meaningful; that count is held separately in _animation_curve_len.
     */
    public static class VisualEffectContext {
        /**
         * Colours are packed ints, in BGRA order as the name states.
         */
        public int[] _color_bgra_animation_curve = new int[MAX_ANIMATION_CURVE_LEN];

        public float[] _geometry_animation_curve = new float[MAX_ANIMATION_CURVE_LEN];

        public int   _animation_curve_len;
        public int   _animationPeriodMs;
        public int   _xOffset;
        public int   _yOffset;
        public int   _width;
        public int   _height;
        public int   _frameWidth;
        public int   _frameHeight;
    }

    /**
     * One bitmap per channel state, from connecting through the different closed reasons. Fields
     * left unset stay null.
     */
    public static class ChannelStatusContext {
        public Bitmap _connecting;
        public Bitmap _confInviting;
        public Bitmap _calling;
        public Bitmap _inviting;
        public Bitmap _allocating;
        public Bitmap _ringing;
        public Bitmap _connected;
        public Bitmap _hold;
        public Bitmap _videoPaused;
        public Bitmap _ended;
        public Bitmap _closedByBusy;
        public Bitmap _closedByTimeout;
        public Bitmap _closedByDecline;
        public Bitmap _closedByError;
    }

    /**
     * Bitmaps for the four visual states of a button.
     */
    public static class ButtonContext {
        public Bitmap _normal;
        public Bitmap _highlighted;
        public Bitmap _disabled;
        public Bitmap _pressed;
    }

    public static class DeviceInfo {
        public String _devName;
        public String _devUid;
    }

    /**
     * Flags for switching off the background, main avatar or foreground layer. AvatarDesc keeps
     * one set for the detached view and one for the in-plane view.
     */
    public static class AvatarBlocks {
        public boolean _disableBackground;
        public boolean _disableMainAvatar;
        public boolean _disableForeground;
    }

    /**
     * Avatar and logo placement for a single window theme. WindowSettings keeps one AvatarDesc per
     * theme, indexed by the theme's numeric value.
     */
    public static class AvatarDesc {
        public Bitmap _logoImage;
        public int    _logoPosition;
        public int    _logoOffsetT;
        public int    _logoOffsetB;
        public int    _logoOffsetL;
        public int    _logoOffsetR;
        public int    _position;
        public int    _height;
        public int    _width;
        public int    _offsetTop;
        public int    _offsetBottom;
        public int    _offsetLeft;
        public int    _offsetRight;
        public int    _offsetVertical;
        public int    _textHeight;
        public int    _textWidth;
        /**
         * Sized by the total number of effect types, so each effect type's numeric value indexes
         * its own slot.
         */
        public VisualEffectContext[] _visualEffect = new VisualEffectContext[Types.VisualEffectTypes.kVisualEffectType_Total.get()];
        public ChannelStatusContext _status;
        public AvatarBlocks _detached;
        public AvatarBlocks _inplane;
        public float _connectingSizeRatio;
        public boolean _fadeVideoWithControls;

        /**
         * Package-private, so code outside this package gets instances only through
         * WindowSettings. Filling every effect slot and every nested holder here means callers can
         * write fields straight away without null checks.
         */
        AvatarDesc() {
            for (int i=0; i< Types.VisualEffectTypes.kVisualEffectType_Total.get(); i++) {
                _visualEffect[i] = new VisualEffectContext();
            }
            _status = new ChannelStatusContext();
            _detached = new AvatarBlocks();
            _inplane = new AvatarBlocks();
        }
    }

    /**
     * Focus effect image plus a curve. The curve has the same fixed capacity and separate length
     * field as VisualEffectContext.
     */
    public static class FocusEffectContext {
        public Bitmap _image;
        public int    _curveLen;
        public float[] _curve = new float[MAX_ANIMATION_CURVE_LEN];
    }

    public static class RestrictTouchArea {
        public boolean _inplane;
        public boolean _detached;
    }

    /**
     * Per-theme layout settings. The two touch-restriction holders are created at field
     * initialisation, so they are never null on a new instance.
     */
    public static class LayoutParams {
        public int _videoAspect;
        public int _layoutType;
        public int _gridType;
        public int _traySize;
        public int _channelsGapWidth;
        public int _channelsGapHeight;
        public float _aspectRatio;
        public float _trayMaxSize;
        public boolean _trayOverlapped;
        public boolean _useHeaders;
        public RestrictTouchArea _restrictClick = new RestrictTouchArea();
        public RestrictTouchArea _restrictMove = new RestrictTouchArea();

        /**
         * Package-private constructor, so instances are created by WindowSettings rather than
         * directly by outside code.
         */
        LayoutParams() {}
    }

    /**
     * Complete rendering configuration handed to WindowAdd. Per-theme data lives in parallel
     * arrays, _avatarDesc and _layoutParams, both indexed by the WindowThemeType numeric value.
     */
    public static class WindowSettings {
        public AvatarDesc[] _avatarDesc;
        public int    _avatarAnimationCurveLen;
        public float[] _avatarAnimationCurve;
        public int    _headerOffset;
        public int    _headerHeightPix;
        public int    _gapWidthPix;
        public int    _statusGlowRadius;
        public double _glowAttenuation;
        public int[]  _connectedGlowColor;
        public int[]  _disconnectedGlowColor;
        public ButtonContext _buttonContext;
        public int _channelStatusDisplayW;
        public int _channelStatusDisplayH;
        public int _channelTextDisplayW;
        public int _channelTextDisplayH;
        public boolean _previewDisable;
        public boolean _previewSolo;
        public boolean _previewSelfieMode;
        public int _detachedStreamsBorderWidth;
        public int _detachedStreamsRoundedRadius;
        public int _detachedStreamMinArea;
        public int _detachedStreamMaxArea;
        public int[]  _detachedStreamsBorderColorBgra;
        public boolean  _disableMouseEventsHandler;
        public int  _highlightBorderPix;
        public int[]  _normalColorBgra;
        public int[]  _highlightColorBgra;
        public LayoutParams[] _layoutParams;
        public Types.WindowThemeType _theme;
        public FocusEffectContext _cameraFocusEffectContext;

        /**
         * Allocates every nested holder and array, so a fresh instance has no null members apart
         * from the Bitmap fields.
         */
        public WindowSettings() {
            _avatarDesc = new AvatarDesc[Types.WindowThemeType.WindowTheme_Total.get()];
            _buttonContext = new ButtonContext();
            // The colour arrays have four entries each, one per BGRA channel.
            _disconnectedGlowColor = new int[4];
            _connectedGlowColor =  new int[4];
            _normalColorBgra = new int[4];
            _highlightColorBgra = new int[4];
            _detachedStreamsBorderColorBgra = new int[4];
            _avatarAnimationCurve = new float[MAX_ANIMATION_CURVE_LEN];
            _layoutParams = new LayoutParams[Types.WindowThemeType.WindowTheme_Total.get()];
            // Default theme. It can be changed here before WindowAdd, or later per view through
            // WindowSetTheme.
            _theme = Types.WindowThemeType.WindowTheme_One;

            // Creates one AvatarDesc and one LayoutParams for every theme index from 0 up to
            // WindowTheme_Total - 1. As a result, reading either array at any valid theme index
            // always yields a usable object.
            for (int i = 0; i< Types.WindowThemeType.WindowTheme_Total.get(); i++) {
                _avatarDesc[i] = new AvatarDesc();
                _layoutParams[i] = new LayoutParams();
            }
            _cameraFocusEffectContext = new FocusEffectContext();
        }
    }

    /**
     * Engine-to-app event callbacks. An implementation must provide every method, because all of
     * them are abstract.
     */
    public interface Observer {
        public abstract void RenderMouseTap(       String uid, Types.MouseTap tapCount, Types.ViewArea viewArea);
        public abstract void MissedCall(           String contact, String displayName, String callId, long duration);
        public abstract void AudioDeviceVolumeChange(Types.DeviceType dev, float newVolume);
        public abstract void AudioDeviceMuteChange(  Types.DeviceType dev, boolean newMute);
        public abstract void AudioDeviceSpeakerphoneChanged(  boolean speaker);
        public abstract void DeviceListChange(       Types.DeviceType dev);

        public abstract void DeviceStatusChanged(   Types.DeviceType dev, Types.DeviceStatus status);

        //audio
        public abstract void InterruptByGsmCall(boolean value);
        //createSnap
        public abstract void FirstFramePreviewForSnapReady(byte[] imagePers, int width, int height);
        public abstract void StillImageReady(byte[] data, int width, int height);
        public abstract void VideoStreamChanged       (String callId, boolean videoStatus);
        public abstract void FrameSizeChanged(float width);
        public abstract void VideoDeviceCapabilityChanged(String device, VideoDeviceCapability caps);

        /**
         * The only callback that returns a value; the engine receives the boolean result of the
         * crash report.
         */
        public abstract boolean InternalCrashOccurred(String message);
        public abstract void SessionEvent(            String callId, String from, String to, Types.SessionEvent sessionEvent);
        //masks
        public abstract void MaskRenderInitStatusChanged(boolean renderInitStatus);
        public abstract void MaskModelInitStatusChanged(boolean result, String details);
        public abstract void MaskLoadStatusChanged(String mask_name, Types.MaskLoadStatus res);
        public abstract void FaceDetectorResultChanged(int res);

        public abstract void MinimalBandwidthModeStateChanged(boolean enabled);
        //snaps
        public abstract void SnapRecordingStatusChanged(String callId, Types.SnapRecordingStatus status, int width, int height, byte[] thumb_data);
    }

    /**
     * Common checked base type for engine errors. All exceptions in VoipException2 extend it, so a
     * single catch of VoipException covers them.
     */
    public static class VoipException extends Exception{
        public VoipException(String message){
            super(message);
        }
    }

    public static class VideoDeviceCapability {
        public boolean canFlash;
        public boolean canTorch;
        public boolean flashOn;
        public boolean flashAuto;
        public boolean torchOn;
        public boolean torchAuto;
    }

    /**
     * Describes one mask, with its name, path, preview path and version, as returned by
     * EnumerateMasks.
     */
    public static class MaskInfo{
        public String maskName;
        public String maskPath;
        public String previewPath;
        public int version;

        public MaskInfo(String maskName, String maskPath, String previewPath, int version) {
            this.maskName = maskName;
            this.maskPath = maskPath;
            this.previewPath = previewPath;
            this.version = version;
        }
    }

    /**
     * Static factory that delegates construction entirely to VoipImpl2.create. It declares
     * VoipException, so creation failures reach the caller as a checked exception.
     */
    static public Voip2 Create(Context context,
                               final String    environmentPurpose,
                               final String    environmentLocale,
                               final String    productName,
                               String statAppKey) throws VoipException {
        return VoipImpl2.create(context, environmentPurpose, environmentLocale, productName, statAppKey);
    }

    /**
     * Static teardown that delegates to VoipImpl2.destroy and takes no instance argument.
     */
    public static void Destroy(){
        VoipImpl2.destroy();
    }

    /**
     * Declared to throw only InitError, which is a VoipException subtype whose message carries the
     * supplied details.
     */
    public abstract void                    Init()                              throws VoipException2.InitError;
    public abstract void                    SetupMaskLogging(int verbosity, String dir);
    public abstract void                    CaptureStillImage();
    public abstract void WindowAdd(TextureView view, WindowSettings settings);
    public abstract void WindowChangeOrientation(Types.OrientationMode mode);
    public abstract void WindowRemove(TextureView view);
    public abstract void WindowSetBackground(TextureView view, Bitmap image);
    public abstract void WindowSetControlsStatus(TextureView view, boolean isUncontrolledEvents, int connected, int disconnected, int conferenceInviting, int ringing, int offsetY, boolean active);
    public abstract void    DisableIceConfigurationRequest();
    public abstract void    DisableAutomaticSpeakerphoneModeChange();

    public abstract void WindowSetAvatar(String cs, Bitmap avatar, Types.AvatarType avatarType, Types.WindowThemeType theme, int width, int height, int position);
    public abstract void WindowSetPrimary(TextureView view, String call_id);
    public abstract void MuteIncomingSoundNotifications(String callId, boolean isMute);
    public abstract void                    MuteAllIncomingSoundNotifications(boolean isMute);
    public abstract void                    WindowSetTheme(TextureView view, Types.WindowThemeType theme, boolean fade_video);
    public abstract void WindowSwitchAspectMode(TextureView view, String callId);
    public abstract void EnableOutgoingVideo(boolean enable);
    public abstract void EnableOutgoingAudio(boolean enable);
    public abstract void SetDevice(Types.DeviceType dev, String uid);
    public abstract void SetAccount(final String userAccount, Types.AccountType accountType);
    public abstract void CallStart(String userAccount);
    public abstract void CallStop();
    public abstract void                    SetProxyPrms(Types.ProxyType proxyType,
                                                         String serverAddr,
                                                         String user,
                                                         String password);
    public abstract void CallAccept(String cs);
    public abstract void CallDecline(String cs, boolean sendDecline);
    /**
     * Inbound counterpart of VoipConnection.SendVoipMsg: the app passes signalling received from
     * the remote side back into the engine here.
     */
    public abstract void
    ReadVoipMsg(Types.VoipIncomingMsg channel, byte[] payload, String uid);
    public abstract void                    ReadVoipAck(int n, boolean delivered);
    public abstract String GetVoipVersion();

    public abstract void Crash();
    public abstract void UserRateLastCall(String callId, int oprions, String comment);

    public abstract void SetUserDefinedRotation
            (int
             angle
            );
    public abstract void                    EnableMinimalBandwithMode(boolean enable);
    public abstract void                    EnableRtpDump(boolean enable);
    public abstract void                    EnableMsgQueue();
    public abstract void                    EnableCameraAlwaysOn(boolean enable);
    public abstract void                    EnableProximityMonitoring(boolean enable);
    public abstract void                    SetCodecStatisticsResetTimeoutSec(int sec);
    /**
     * Installs the outgoing message channel and the event observer together in a single call.
     */
    public abstract void RegisterObservers(VoipConnection connection, Observer observer);

    public abstract void                    SetDeviceVolume(Types.DeviceType dev, float volume);
    public abstract float                   GetDeviceVolume(Types.DeviceType dev);
    public abstract void                    SetDeviceMute  (Types.DeviceType dev, boolean mute);
    public abstract boolean                 GetDeviceMute  (Types.DeviceType dev);
    public abstract int                     GetDevicesNumber(Types.DeviceType dev);
    /**
     * Takes an index for the given device type, which pairs with GetDevicesNumber for the same
     * type.
     */
    public abstract DeviceInfo GetDevice(Types.DeviceType dev, int idx);

    public abstract void                    SetSoundFileUri(Types.SoundEvent soundEvent,
                                                            String uri);
    /**
     * Takes raw WAV header and RIFF bytes together with an explicit size, as an alternative to
     * passing a file URI through SetSoundFileUri.
     */
    public abstract void                    SetSound(Types.SoundEvent soundEvent, byte[] wavHdrPlusRiffData, int size);

    public abstract void SetSystemSoundFileUri(Types.SoundEvent soundEvent, String uri, long[] vibroPattern, int repeatInterval);
    public abstract void SetSystemSound(Types.SoundEvent soundEvent, byte[] wavHdrPlusRiffData, int size, long[] vibroPattern, int repeatInterval);
    public abstract void                    SetLoudspeakerMode(boolean set);

    public abstract void                    StartSnapRecording(String snapId,
                                                               boolean usePrimaryOverride, Types.VoipSnapMode mode, int maxDurationSec);

    public abstract void StopSnapRecording(String   snapId, boolean    deleteFile);
    public abstract void SetAlwaysDetectFacePresence(boolean value);

    public abstract String                  GetCipherSAS(String callId);

    public abstract void                    InitMaskEngine(String maskFolderPath);
    public abstract void                    LoadMask(String maskPath);
    public abstract List<MaskInfo> EnumerateMasks(String maskFolderPath);

    public abstract void                    DisableVideoShutdownOnLowBandwidth();
    public abstract void                    SetStatAppKeys(String keys);
    public abstract void                    SetCallAspectRatio(int width, int height);
    public abstract void SetMaskaradAspectRatio(int width, int height);
    public abstract void SetVideoDeviceParams(Types.VideoDeviceFlashFlags flashMode, Types.VideoDeviceTorchFlags torchMode, boolean torchIntensivityLevel);
    public abstract void WindowSetPostRenderEffectParams(TextureView view, String parameters);
    public abstract List<String>
    ShowIncomingConferenceParticipants(String callId);

    /**
     * These helpers are static and delegate to VoipImpl2, so they can be called before any
     * instance exists, for example to check hardware support before calling Create.
     */
    public static boolean VideoSupported() {return VoipImpl2.videoSupported();}
    public static boolean HasNeon() {return VoipImpl2.hasNeon();}
    public static String[] GetCrashDumpFiles(Context context) {return VoipImpl2.GetCrashDumpFiles(context);}

    /**
     * Returns a fixed constant without touching VoipImpl2, so the value is available with no
     * instance or native state.
     */
    public static int GetMaskEngineVersion() {
            return 9;
    }
}
