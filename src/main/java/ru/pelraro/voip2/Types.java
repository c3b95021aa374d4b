/*
 * Groups the engine's enums with EnumUtil, which turns an integer back into a constant by
 * position, the reverse of get(). Because numbers come only from position, moving, inserting or
 * removing a constant changes the number both sides use for every constant after it.
 */
package ru.pelraro.voip2;

/**
 * The engine's enums. Each value crosses the native boundary as its position (get()), and the
 * engine stand-in in stubs/native/voip numbers them the same way.
 */
public final class Types {
    /**
     * Only a holder for the nested enums; never instantiated.
     */
    private Types() {
    }

    public enum AccountType {
        AccountType_Native;

        public int get() {
            // Here 0, as AccountType_Native is the only constant.
            return ordinal();
        }
    }

    public enum AvatarType {
        ;

        public int get() {
            return ordinal();
        }
    }

    public enum DeviceStatus {
        ;

        public int get() {
            return ordinal();
        }
    }

    public enum DeviceType {
        AudioRecording;

        public int get() {
            return ordinal();
        }

        /**
         * Example: getByValue(0) gives AudioRecording, while getByValue(1) or getByValue(-1) gives
         * null.
         */
        public static DeviceType getByValue(int value) {
            return EnumUtil.getEnumByValue(DeviceType.class, value);
        }
    }

    public enum MaskLoadStatus {
        ;

        public int get() {
            return ordinal();
        }
    }

    public enum MouseTap {
        ;

        public int get() {
            return ordinal();
        }
    }

    public enum OrientationMode {
        ;

        public int get() {
            return ordinal();
        }
    }

    public enum ProxyType {
        ;

        public int get() {
            return ordinal();
        }
    }

    /**
     * Numbers follow declaration order: SE_CLOSED_BY_LOCAL_HANGUP is 0, SE_CONNECTED is 6 and
     * SE_INCOMING_INVITE_AUDIO is 10.
     */
    public enum SessionEvent {
        SE_CLOSED_BY_LOCAL_HANGUP,
        SE_CLOSED_BY_REMOTE_DECLINE,
        SE_CLOSED_BY_REMOTE_HANDLED_BY_ANOTHER_INSTANCE,
        SE_CLOSED_BY_REMOTE_ERROR,
        SE_CLOSED_BY_REMOTE_BUSY,
        SE_DISCONNECTED,
        SE_CONNECTED,
        SE_CIPHER_ENABLED,
        SE_REMOTE_CAM_OFF,
        SE_REMOTE_CAM_ON,
        SE_INCOMING_INVITE_AUDIO;

        public int get() {
            return ordinal();
        }
    }

    public enum SnapRecordingStatus {
        ;

        public int get() {
            return ordinal();
        }
    }

    /**
     * SoundEvent_IncomingInvite is 0, SoundEvent_Connected is 6 and SoundEvent_HangupByError is
     * 11.
     */
    public enum SoundEvent {
        SoundEvent_IncomingInvite,
        SoundEvent_OutgoingStarted,
        SoundEvent_WaitingForAccept,
        SoundEvent_WaitingForAccept_Confirmed,
        SoundEvent_Reconnecting,
        SoundEvent_Connecting,
        SoundEvent_Connected,
        SoundEvent_HangupRemoteBusy,
        SoundEvent_HangupHandledByAnotherInstance,
        SoundEvent_HangupRemote,
        SoundEvent_HangupLocal,
        SoundEvent_HangupByError;

        public int get() {
            return ordinal();
        }
    }

    public enum VideoDeviceFlashFlags {
        ;

        public int get() {
            return ordinal();
        }
    }

    public enum VideoDeviceTorchFlags {
        ;

        public int get() {
            return ordinal();
        }
    }

    public enum ViewArea {
        ;

        public int get() {
            return ordinal();
        }
    }

    public enum VisualEffectTypes {
        /**
         * As the only constant, kVisualEffectType_Total has a get() of 0.
         */
        kVisualEffectType_Total;

        public int get() {
            return ordinal();
        }
    }

    public enum VoipIncomingMsg {
        Native_Incoming_msg;

        public int get() {
            return ordinal();
        }
    }

    public enum VoipOutgoingMsg {
        Native_Outgoing_msg;

        public int get() {
            return ordinal();
        }
    }

    public enum VoipSnapMode {
        ;

        public int get() {
            return ordinal();
        }
    }

    public enum WindowThemeType {
        WindowTheme_One,
        /**
         * WindowTheme_Total comes last, so its get() of 1 equals the number of themes declared
         * before it.
         */
        WindowTheme_Total;

        public int get() {
            return ordinal();
        }
    }

    public static final class EnumUtil {
        private EnumUtil() {
        }

        /**
         * The constant whose get() is value, or null when there is none.
         */
        public static <E extends Enum<E>> E getEnumByValue(Class<E> type, int value) {
            // getEnumConstants lists constants in declaration order, so the entry at index value
            // is the constant whose get() is value.
            E[] constants = type.getEnumConstants();
            // Negative or too-large values give null instead of an exception; for DeviceType,
            // value 1 fails value < 1 and returns null.
            return value >= 0 && value < constants.length ? constants[value] : null;
        }
    }
}
