/*
 * Connects a legacy Android Camera to native capture code. A start request records the chosen
 * device and the requested size and rate. Once a camera surface exists, it queues commands to a
 * dedicated handler thread, where CameraThreadedWrapper opens the camera, configures parameters
 * and preview buffers, and streams NV21 preview frames to nativeProvideCameraFrame with a computed
 * rotation. SurfaceEventsHandler callbacks resume or pause the native side, rebind the preview or
 * recompute the rotation. Static weak references hold the context, the surface and the current
 * instance, so SetSurfaceForCamera can reach a live capture object. Flash, zoom, focus-point and
 * still-image requests pass through the same command queue.
 */
package org.webrtc.videoengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

import ru.pelraro.voip2.Log;

public class VideoCapture implements FocusControl.FocusListener, SurfaceEventsHandler.SurfaceEventsCallback {

    public static String LOG_TAG = "vie@cap:capture";

    /**
     * Held weakly so these static fields do not keep the context or view alive; every reader must
     * check both the reference and its get() for null.
     */
    private static WeakReference<Context> _workingContext;
    private static WeakReference<SurfaceView> _cameraSurface;
    private static boolean _activityRotationEnabled;
    /**
     * Points at the most recently constructed instance. The constructor replaces it, Close clears
     * it, and SetSurfaceForCamera uses it to hand a new surface to a live capture object.
     */
    private static WeakReference<VideoCapture> _captureInstance;

    /**
     * Extra rotation in degrees added in getFrameRotation, always snapped to a multiple of 90 by
     * nearestAngle before it is stored.
     */
    private static int _userDefinedFrameRotation;

    /**
     * Set when capture was requested before the surface existed; surfaceReady then starts capture
     * asynchronously and clears it, and StopCapture clears it so a late surface does not restart
     * the camera.
     */
    private boolean _waitingSurfaceCreation;
    private SurfaceEventsHandler _surfaceEventsHandler;

    /**
     * Volatile because these flags are written on one thread and read on another, for example by
     * the preview callback or by callers checking _started.
     */
    private volatile boolean _performingPhoto;
    private volatile boolean _started;
    private volatile boolean _makePhoto;
    /**
     * True only when the last SetFlashMode asked for FLASH_MODE_ON; it selects the takePicture
     * JPEG path for still images and is reapplied as the flash mode in doStart.
     */
    private boolean _photoWithFlash;
    /**
     * True while doStart runs, so started() already reports true during startup and surface
     * callbacks treat the camera as active.
     */
    private boolean _starting;

    /**
     * Preview format requested from the camera; its bits per pixel, read into _pixelFormat, size
     * the preview buffers.
     */
    private int PIXEL_FORMAT = ImageFormat.NV21;
    /**
     * Two buffers let the camera fill one frame while the other is still being handed to native
     * code and then returned.
     */
    private final int PREVIEW_BUFFERS_COUNT = 2;

    /**
     * Owns the camera and its handler thread; every camera operation goes through its command
     * queue.
     */
    private CameraThreadedWrapper _cameraWrapper = new CameraThreadedWrapper();

    /**
     * Sentinel for "not set", used for the opened camera index and the portrait orientation.
     */
    private static int kUnitialized = -1;

    /**
     * Guards the assignments of _videoCaptureDevice and the reads that pass its native handle to
     * native callbacks from surface and focus events.
     */
    private final Object _captureDeviceLock = new Object();
    /**
     * Descriptor of the selected camera (index, facing, sensor orientation, native handle); null
     * once StopCapture has run.
     */
    private VideoCaptureDeviceInfoAndroid.AndroidVideoCaptureDevice _videoCaptureDevice;
    /**
     * Requested preview width, height and maximum fps, reused for preview size, buffer size,
     * picture size and the frame dimensions sent to native code.
     */
    private CaptureCapabilityAndroid _currentCapability;

    /**
     * Bound to the looper of the wrapper's handler thread; processCommand posts there and returns
     * false while this is null.
     */
    private Handler _handler;

    /**
     * _frameAngle comes from calcFrameAngle, and _correctionAngle from the per-device table in
     * frameRotationForNonStandardDevices; both feed getFrameRotation.
     */
    private int _frameAngle;
    private int _correctionAngle;

    static final int FLASH_MODE_OFF = 0;
    static final int FLASH_MODE_ON = 1;
    static final int FLASH_MODE_AUTO = 2;

    static final int TORCH_MODE_OFF = 0;
    static final int TORCH_MODE_ON = 1;

    /**
     * -1 means no mode has been set; doStop resets both to -1.
     */
    private int _flashMode = -1;
    private int _torchMode = -1;

    /**
     * Cached from the camera parameters in setupParameters and cleared by doStop; doSetFlashMode
     * refetches the flash list when it is null.
     */
    private List<String> _supportedFocusModes;
    private List<String> _supportedFlashModes;

    /**
     * Byte count of one preview frame; for 640x480 NV21 at 12 bits per pixel it is 640*480*12/8 =
     * 460800. Preview frames of any other length are not forwarded to native code, and doStop sets
     * it to -1.
     */
    private int _expectedFrameSize;

    /**
     * Lets onPreviewFrame raise the callback thread's priority only once.
     */
    private boolean _threadPrioritySet;
    /**
     * Angle that isPortrait treats as portrait, together with the angle 180 degrees away.
     */
    private int _nativePortraitOrientation = kUnitialized;

    static final int TORCH_ACTIVATION_TIMEOUT_MS = 200;
    static final int TORCH_DISABLE_TIMEOUT_MS = 750;

    /**
     * Index of the currently open camera; doStart reopens the camera when the selected device's
     * index differs, and doStop resets it.
     */
    private int _openedCameraIndex = kUnitialized;


    /**
     * Filled by getPixelFormatInfo in StartCapture; preparePreview reads its bitsPerPixel.
     */
    PixelFormat _pixelFormat = new PixelFormat();
    /**
     * Chooses between the buffered preview callback with pre-allocated buffers and the plain
     * per-frame callback.
     */
    private boolean _usePreAllocatedBufferForPreview;

    /**
     * Registers the new object as the single reachable instance, clearing the previous weak
     * reference first.
     */
    private VideoCapture() {
        _usePreAllocatedBufferForPreview = usePreAllocatedBuffersForPreview();
        if (_captureInstance != null) {
            _captureInstance.clear();
        }
        _captureInstance = new WeakReference<>(this);
    }

    /**
     * Only way to construct an instance, since the constructor is private.
     */
    static VideoCapture Create() {
        Log.log(LOG_TAG, "Create");
        return new VideoCapture();
    }

    /**
     * Drops the static reference only when the argument is the current instance, so closing an
     * older object leaves a newer one reachable.
     */
    public void Close(VideoCapture videoCapture) {
        Log.log(LOG_TAG, "Close: videoCapture=" + videoCapture);
        if (videoCapture == _captureInstance.get()) {
            _captureInstance = null;
        }
    }

    /**
     * Example: 100 becomes 90 and 280 becomes 270.
     */
    public static void SetUserDefinedPreviewRotation(int rotation) {
        _userDefinedFrameRotation = nearestAngle(rotation);
    }

    /**
     * Returns false for one specific device model, which then gets setPreviewCallback without
     * pre-allocated buffers.
     */
    private static boolean usePreAllocatedBuffersForPreview() {
        return !("MegaFon_SP-AI".equalsIgnoreCase(Build.DEVICE));
    }

    /**
     * A non-null surface is stored and attached to a live instance through prepareHandlerThread. A
     * null surface first detaches it from the live instance and then clears the stored references.
     */
    public static void SetSurfaceForCamera(Context context, boolean activityRotationEnabled, SurfaceView cameraSurface) {
        Log.log(LOG_TAG, "SetSurfaceForCamera cameraSurface=" + cameraSurface + ", _captureInstance=" + _captureInstance);
        if (cameraSurface != null) {
            _activityRotationEnabled = activityRotationEnabled;
            _workingContext = new WeakReference<>(context);
            _cameraSurface = new WeakReference<>(cameraSurface);
            if (_captureInstance != null && _captureInstance.get() != null) {
                _captureInstance.get().prepareHandlerThread();
            }
        } else {
            // removeSurface needs _workingContext to be still set, so it must run before the
            // references are cleared below.
            if (_captureInstance != null && _captureInstance.get() != null) {
                _captureInstance.get().removeSurface();
            }
            _workingContext = null;
            _cameraSurface = null;
        }
    }

    /**
     * Passes a null surface to the surface handler, and only when a handler exists and the stored
     * references are still set.
     */
    private void removeSurface() {
        if (_surfaceEventsHandler != null) {
            if (_workingContext != null && _cameraSurface != null) {
                _surfaceEventsHandler.setCameraSurface(_workingContext.get(), _activityRotationEnabled, null);
            }
        }
    }

    /**
     * Ensures the handler thread runs, binds _handler to its looper, creates the
     * SurfaceEventsHandler once, and gives that handler _handler plus the stored surface on the
     * main thread. Returns true only when the context and surface references are still set
     * afterwards. Returns false when no looper is available, the wait is interrupted or any step
     * throws.
     */
    private boolean prepareHandlerThread() {
        Log.log(LOG_TAG, "prepareHandlerThread _handler=" + _handler + ", _started=" + _started + ", this=" + this);
        _cameraWrapper.startHandlerThread();
        boolean res = false;
        // After stopHandlerThread a new thread has a new looper; a Handler left on the old, quit
        // looper would post messages that never run.
        if (_handler == null || _handler.getLooper() != _cameraWrapper.getLooper()) {
            Looper handlerLooper = _cameraWrapper.getLooper();
            if (handlerLooper == null) {
                return false;
            }
            _handler = new Handler(handlerLooper);
        }

        if (_surfaceEventsHandler == null) {
            _surfaceEventsHandler = new SurfaceEventsHandler(this);
        }

        try {
            if (!SurfaceEventsHandler.UiThread()) {
                // The caller blocks until the main thread has applied the surface. The UiThread
                // check keeps the main thread from waiting on its own queue.
                final CountDownLatch latch = new CountDownLatch(1);
                new Handler(Looper.getMainLooper()).post(() -> {
                    Log.log(LOG_TAG, "prepareHandlerThread --> latched, setting parentFrame, context!");
                    if (_workingContext != null && _cameraSurface != null) {
                        _surfaceEventsHandler.setContext(_handler);
                        _surfaceEventsHandler.setCameraSurface(_workingContext.get(), _activityRotationEnabled, _cameraSurface.get());
                    }
                    latch.countDown();
                });
                latch.await();
                // Read again after the wait because the static references may have changed while
                // the posted task was pending.
                res = _workingContext != null && _cameraSurface != null;
            } else {
                // If the stored references are null here, the exception is caught below and the
                // method returns false.
                _surfaceEventsHandler.setContext(_handler);
                _surfaceEventsHandler.setCameraSurface(_workingContext.get(), _activityRotationEnabled, _cameraSurface.get());
                res = true;
            }

        } catch (InterruptedException e) {
            Log.log(LOG_TAG, "prepareHandlerThread error=" + e.getMessage());
        } catch (Throwable e) {
            Log.log(LOG_TAG, "prepareHandlerThread failed, error=" + e.getMessage());
        }
        Log.log(LOG_TAG, "prepareHandlerThread <<<");
        return res;
    }

    /**
     * True only when both weak references exist and neither referent has been collected.
     */
    private boolean parentFrameForCameraAdded() {
        Log.log(LOG_TAG, "parentFrameForCameraAdded _workingContext=" + _workingContext + ", _workingContext.get=" + (_workingContext != null ? _workingContext.get() : null) + ", _cameraSurface=" + _cameraSurface + ", _cameraSurface.get=" + (_cameraSurface != null ? _cameraSurface.get() : null));
        return _workingContext != null && _workingContext.get() != null &&
                _cameraSurface != null && _cameraSurface.get() != null;
    }

    /**
     * Returns 0 both after a synchronous start and when the start is deferred until the surface
     * exists; returns -1 only when the handler thread cannot be prepared. The device and
     * capability are stored first so a deferred start from surfaceReady can use them.
     */
    @SuppressLint("WrongConstant")
    private int StartCapture(VideoCaptureDeviceInfoAndroid.AndroidVideoCaptureDevice captureDevice,
                             int width, int height, int frameRate) {

        String logDescription = String.format(Locale.US, "VideoCapture.StartCapture: w=%d, h=%d, fps=%s, front=%b >>>", width, height, frameRate, captureDevice.frontCamera);
        logDescription += ", captureDevice=" + captureDevice;
        Log.log(LOG_TAG, logDescription);

        synchronized (_captureDeviceLock) {
            _videoCaptureDevice = captureDevice;
        }
        _currentCapability = new CaptureCapabilityAndroid();
        _currentCapability.width = width;
        _currentCapability.height = height;
        _currentCapability.maxFPS = frameRate;

        // For NV21 this yields 12 bits per pixel, which preparePreview uses to size each buffer.
        PixelFormat.getPixelFormatInfo(PIXEL_FORMAT, _pixelFormat);

        if (!parentFrameForCameraAdded()) {
            _waitingSurfaceCreation = true;
            Log.log(LOG_TAG, "VideoCapture.StartCapture: parentFrame || context not set, skip <<<");
            return 0;
        }

        if (!prepareHandlerThread()) {
            Log.log(LOG_TAG, "VideoCapture.StartCapture -- FAILED, prepareHandlerThread -- ERROR <<<");
            return -1;
        }

        // Synchronous start: the call returns only after doStart has run on the handler thread.
        if (_surfaceEventsHandler.cameraSurfaceCreated()) {
            _cameraWrapper.startCapture(true);
        } else {
            _waitingSurfaceCreation = true;
            Log.log(LOG_TAG, "VideoCapture.StartCapture: camera surface not ready, skip <<<");
            return 0;
        }

        Log.log(LOG_TAG, "VideoCapture.StartCapture <<<");
        return 0;
    }

    /**
     * The synchronous stop finishes doStop(false) on the handler thread before that thread is quit
     * and joined. The device is cleared last, under the lock, so native callbacks stop seeing its
     * handle.
     */
    private int StopCapture() {
        String log = "VideoCapture.StopCapture _started=" + _started + " >>>";
        Log.log(LOG_TAG, log);

        _waitingSurfaceCreation = false;
        _cameraWrapper.stopCapture(true);
        _cameraWrapper.stopHandlerThread();

        synchronized (_captureDeviceLock) {
            _videoCaptureDevice = null;
        }

        log = "VideoCapture.StopCapture _started=" + _started + " <<<";
        Log.log(LOG_TAG, log);

        return 0;
    }

    /**
     * Starts capture asynchronously when a start is pending, then queues a preview rebind. Both
     * commands run in order on the same thread, so the rebind follows doStart. The native side is
     * resumed only while the wrapper reports starting or started.
     */
    @Override
    public void surfaceReady() {
        String log = "VideoCapture.surfaceReady: _started=" + _started + ", _waitingSurfaceCreation=" + _waitingSurfaceCreation + ", _currentCapability=" + _currentCapability + ", _videoCaptureDevice=" + _videoCaptureDevice + " >>>";
        Log.log(LOG_TAG, log);

        if (_waitingSurfaceCreation) {
            _cameraWrapper.startCapture(false);
            _waitingSurfaceCreation = false;
        }
        _cameraWrapper.onCameraSurfaceChanged();
        // started() is also true while doStart is still running.
        boolean needResume = _cameraWrapper.started();
        synchronized (_captureDeviceLock) {
            if (_videoCaptureDevice != null && needResume) {
                nativeOnResume(_videoCaptureDevice.nativeCapture);
            }
        }
        _cameraWrapper.containerSizeChanged();

        Log.log(LOG_TAG, "VideoCapture.surfaceReady <<<");
    }

    @Override
    public void cameraSurfaceChanged() {
        String log = "cameraSurfaceChanged: _started=" + _started + ", _currentCapability=" + _currentCapability + ", activeState=" + _cameraWrapper.activeState();
        Log.log(LOG_TAG, log);

        if (_cameraWrapper.activeState()
                && _currentCapability != null && _started) {
            _cameraWrapper.containerSizeChanged();
        }
    }

    @Override
    public void surfaceDestroyed() {
        Log.log(LOG_TAG, "surfaceDestroyed >>>");
        boolean needPause = _cameraWrapper.started();
        synchronized (VideoCapture.this._captureDeviceLock) {
            if (_videoCaptureDevice != null && needPause) {
                Log.log(LOG_TAG, "VideoCapture.nativeOnPause");
                nativeOnPause(_videoCaptureDevice.nativeCapture);
            }
        }
        Log.log(LOG_TAG, "surfaceDestroyed <<<");
    }

    @Override
    public boolean cameraSurfaceOrientationChanged(int newAngle) {
        if (parentFrameForCameraAdded() && _videoCaptureDevice != null && _cameraWrapper.started()) {
            _correctionAngle = frameRotationForNonStandardDevices(newAngle);
            _frameAngle = calcFrameAngle(_videoCaptureDevice.cameraOrientation, newAngle);
            Log.log(LOG_TAG, String.format(Locale.US, "cameraSurfaceOrientationChanged: _frameAngle=%d, _correctionAngle=%d, surfaceAngle=%d, cameraOrientation=%d, front camera=%b", _frameAngle, _correctionAngle, newAngle, _videoCaptureDevice.cameraOrientation, _videoCaptureDevice.frontCamera));

            _cameraWrapper.onRotated(getFrameRotation());
            _cameraWrapper.containerSizeChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 90 or 270 for a few listed device models, depending on whether the surface angle
     * counts as portrait; every other device gets 0.
     */
    private int frameRotationForNonStandardDevices(int surfaceAngle) {
        boolean isPortrait = isPortrait(surfaceAngle);

        int nonStandardDeviceCorrectionAngle = 0;
        if (("GT-S5830".equalsIgnoreCase(Build.DEVICE)) ||
                ("GT-S5360".equalsIgnoreCase(Build.DEVICE)) ||
                ("GT-S5660".equalsIgnoreCase(Build.DEVICE))) {
            nonStandardDeviceCorrectionAngle = isPortrait ? 90 : 270;
        }
        if ("GT-B5512".equalsIgnoreCase(Build.DEVICE)) {
            nonStandardDeviceCorrectionAngle = isPortrait ? 270 : 90;
        }
        return nonStandardDeviceCorrectionAngle;
    }

    //returns rotation to nearest 90 grade angle
    static int nearestAngle(int angle) {
        // Integer division truncates toward zero; for example 134 gives 179/90 = 1, so 90, and -60
        // gives -15/90 = 0, so 0.
        int k = (angle + 45) / 90;
        return k * 90;
    }

    /**
     * A back camera adds the surface angle to the sensor orientation, and a front camera subtracts
     * it. Example: back sensor 90 with surface 90 gives 180; front sensor 270 with surface 90
     * gives 270-90+360 = 540, reduced to 180. A result of exactly 360 stays 360, and
     * getFrameRotation's modulo later maps it to 0.
     */
    private int calcFrameAngle(int cameraOrientation, int surfaceOrientation) {

        int angle;

        boolean isFrontCamera = IsFrontCamera();

        // For some product and model strings the front camera is treated like a back camera in
        // this formula.
        if (Build.PRODUCT.contains("Motorola Nexus X") || (Build.PRODUCT.contains("shamu") && IsFrontCamera()))
            isFrontCamera = false;

        if ("Nexus 6P".equalsIgnoreCase(Build.MODEL)
                && IsFrontCamera() &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            isFrontCamera = false;
        }

        if (isFrontCamera) {  // The front camera rotates in the opposite direction from the back camera.
            angle = cameraOrientation - surfaceOrientation + 360;
        } else {
            angle = cameraOrientation + surfaceOrientation;
        }

        while (angle > 360) {
            angle = angle - 360;
        }
        while (angle < 0) {
            angle = angle + 360;
        }

        return angle;
    }

    /**
     * A missing device counts as front-facing.
     */
    private boolean IsFrontCamera(VideoCaptureDeviceInfoAndroid.AndroidVideoCaptureDevice videoCaptureDevice) {
        return videoCaptureDevice == null || videoCaptureDevice.frontCamera;
    }

    /**
     * Records whether the next photo uses flash, and applies the mode to the camera only once
     * capture has started; doStart applies ON or OFF from _photoWithFlash when the camera opens.
     */
    private void SetFlashMode(int mode) {
        String log = "SetFlashMode mode=" + mode + ", _started=" + _started;
        Log.log(LOG_TAG, log);
        _photoWithFlash = (mode == FLASH_MODE_ON);
        if (_started) {
            _cameraWrapper.setFlashMode(mode);
        }
    }

    /**
     * Stores the mode so doStart can apply it again, and forwards it immediately only once capture
     * has started.
     */
    private void SetTorchMode(int mode) {
        String log = "SetTorchMode mode=" + mode + ", _torchMode=" + _torchMode;
        Log.log(LOG_TAG, log);

        _torchMode = mode;

        if (_started) {
            _cameraWrapper.setTorchMode(mode);
        }
    }

    /**
     * Only logs; focus is driven by FocusControl through SetPointOfInterest.
     */
    private void SetFocusMode(int mode) {
        String log = "SetFocusMode mode=" + mode + ", skip. Focus control is used instead!";
        Log.log(LOG_TAG, log); //too complicated control, using custom focus instead now :(
    }

    private void SetFocusAndExposureMode(int mode) {
        String log = "SetFocusAndExposureMode mode=" + mode;
        Log.log(LOG_TAG, log); //too complicated control, using custom focus instead now :(
    }

    /**
     * Ignored until capture has started; otherwise the point goes to FocusControl on the handler
     * thread.
     */
    private void SetPointOfInterest(float x, float y, boolean reset) {
        String log = "SetPointOfInterest x=" + x + ", y=" + y + ", reset=" + reset;
        Log.log(LOG_TAG, log);

        if (_started) {
            _cameraWrapper.moveFocusAtPoint(x, y);
        }
    }

    /**
     * Forwarded whether or not capture has started; doSetZoom ignores it when no camera is open or
     * zoom is unsupported.
     */
    private void SetZoom(float zoomFactor) {
        String log = "SetZoom zoomFactor=" + zoomFactor;
        Log.log(LOG_TAG, log);

        _cameraWrapper.setZoom(zoomFactor);
    }

    /**
     * Returns -1 while a photo is pending or when no handler exists; otherwise 0 after the
     * synchronous command has been dispatched.
     */
    private int StillImageCapture() {
        String log = "StillImageCapture _performingPhoto=" + _performingPhoto + ", _photoWithFlash=" + _photoWithFlash;
        Log.log(LOG_TAG, log);

        if (_performingPhoto) {
            return -1;
        }

        return _cameraWrapper.captureStillImage() ? 0 : -1;
    }

    /**
     * Does nothing when either argument is null, and logs any exception from setParameters instead
     * of propagating it.
     */
    static void setCameraParametersSafe(final Camera camera, final Camera.Parameters params) {
        if (camera != null && params != null) {
            try {
                camera.setParameters(params);
            } catch (Throwable t) {
                Log.log(LOG_TAG, "setCameraParametersSafe error=" + t.getMessage() + ", params=" + params.toString());
            }
        }
    }

    /**
     * Focus callback from FocusControl; reports the point to native code with enabled=false, and
     * only while capture has started and a device is set.
     */
    @Override
    public void onCameraFocus(float x, float y) {
        Log.log(LOG_TAG, "VideoCapture.onCameraFocus x=" + x + ", y=" + y);

        synchronized (_captureDeviceLock) {
            if (_started && _videoCaptureDevice != null) {
                nativeOnVideoCapturePOIStateChanged(false, x, y, _videoCaptureDevice.nativeCapture);
            }
        }
    }

    /**
     * Example: frame angle 180, correction 90 and user rotation 270 sum to 540, and 540 % 360
     * gives 180.
     */
    private int getFrameRotation() {
        return (_frameAngle + _correctionAngle + _userDefinedFrameRotation) % 360;
    }

    /**
     * Public methods store their arguments in fields and call processCommand, which queues a
     * command code and posts _threadProc. Each run of _threadProc takes one code from the queue
     * and executes it on the handler thread. Synchronous commands block the caller on a shared
     * latch until their run finishes. The camera also delivers preview frames here through
     * onPreviewFrame.
     */
    private class CameraThreadedWrapper implements Camera.PreviewCallback {

        /**
         * The _ASYNC variants perform the same work as their counterparts but do not make the
         * caller wait.
         */
        private static final int CMD_START = 0;
        private static final int CMD_STOP = 1;
        private static final int CMD_CAPTURE_STILL_IMAGE = 2;
        private static final int CMD_SET_FLASH_MODE = 3;
        private static final int CMD_SET_TORCH_MODE = 4;
        private static final int CMD_SET_ZOOM = 5;
        private static final int CMD_FOCUS_POINT = 6;
        private static final int CMD_START_ASYNC = 7;
        private static final int CMD_STOP_ASYNC = 8;
        private static final int CMD_UPDATE_PREVIEW_DISPLAY_ASYNC = 9;

        /**
         * FIFO filled once per post of _threadProc, so each run consumes exactly one command.
         */
        private Queue<Integer> _commands = new LinkedList<>();
        private final Object _commandsLock = new Object();

        private HandlerThread _handlerThread;
        private boolean _threadStarted;

        private Camera _camera;
        private FocusControl _focusControl;

        /**
         * Request arguments are read when the command runs, so a later request issued before
         * dispatch overrides an earlier value.
         */
        private int _requestedFlashMode = -1;
        private int _requestedTorchMode = -1;

        private float _requestedZoom;
        private int _maxZoom;
        private boolean _zoomSupported;
        private PointF _requestedFocusPoint;

        private Camera.Parameters _parameters;

        /**
         * A single latch shared by all synchronous commands; a new one is created only when none
         * exists or the previous one has already been released.
         */
        private volatile CountDownLatch _latch;

        public Camera.Parameters getCameraParameters() {
            return _parameters;
        }

        /**
         * Null before the thread starts and after it stops. HandlerThread.getLooper waits until
         * the started thread has prepared its looper.
         */
        public Looper getLooper() {
            return _handlerThread != null ? _handlerThread.getLooper() : null;
        }

        /**
         * Does nothing while a thread already exists, so repeated calls share one thread.
         */
        public void startHandlerThread() {
            Log.log(LOG_TAG, "CameraWrapper.startHandlerThread _handlerThread=" + _handlerThread);

            if (_handlerThread == null) {
                _handlerThread = new HandlerThread("video_capture_java");
                _handlerThread.start();
                _threadStarted = true;
            }
        }

        /**
         * quitSafely lets messages already due run before the loop exits, and join waits for the
         * thread to end. If no thread exists, the resulting exception is only logged, and the
         * fields are reset either way so the next start creates a fresh thread.
         */
        public void stopHandlerThread() {
            Log.log(LOG_TAG, "CameraWrapper.stopHandlerThread _handlerThread=" + _handlerThread);

            try {
                _handlerThread.quitSafely();

                _handlerThread.join();
            } catch (Throwable t) {
                Log.log(LOG_TAG, "Failed to stop worker thread, exception=" + t.getMessage());
            }
            _handlerThread = null;
            _threadStarted = false;
        }

        public void startCapture(boolean isSync) {
            Log.log(LOG_TAG, "CameraWrapper.startCapture _threadStarted=" + _threadStarted + ", sync=" + isSync + ", >>>");

            if (!_threadStarted) {
                startHandlerThread();
                _threadStarted = true;
            }

            // Start requests made from surfaceReady use the async code, so the caller does not
            // block.
            processCommand(isSync ? CMD_START : CMD_START_ASYNC);

            Log.log(LOG_TAG, "CameraWrapper.startCapture _threadStarted=" + _threadStarted + " <<<");
        }

        public void onCameraSurfaceChanged() {
            Log.log(LOG_TAG, "CameraWrapper.onCameraSurfaceChanged _threadStarted=" + _threadStarted + " >>>");

            processCommand(CMD_UPDATE_PREVIEW_DISPLAY_ASYNC);

            Log.log(LOG_TAG, "CameraWrapper.onCameraSurfaceChanged <<<");
        }

        public void stopCapture(boolean isSync) {
            Log.log(LOG_TAG, "CameraWrapper.stopCapture _threadStarted=" + _threadStarted + ", sync=" + isSync + " >>>");

            processCommand(isSync ? CMD_STOP : CMD_STOP_ASYNC);
            _requestedFlashMode = -1; // clean to enable further updates
            _requestedTorchMode = -1; // clean to enable further updates

            Log.log(LOG_TAG, "CameraWrapper.stopCapture <<<");
        }

        /**
         * Returns false without storing a command when no handler is bound yet.
         */
        public boolean setFlashMode(int flashMode) {
            _requestedFlashMode = flashMode;
            return processCommand(CMD_SET_FLASH_MODE);
        }

        public boolean setTorchMode(int torchMode) {
            _requestedTorchMode = torchMode;
            return processCommand(CMD_SET_TORCH_MODE);
        }

        public boolean captureStillImage() {
            return processCommand(CMD_CAPTURE_STILL_IMAGE);
        }

        /**
         * Runs on the caller's thread rather than through the queue, and is skipped when no
         * FocusControl exists.
         */
        public void containerSizeChanged() {
            if (_focusControl != null) {
                _focusControl.containerSizeChanged();
            }
        }

        public void onRotated(int frameRotation) {
            if (_focusControl != null) {
                _focusControl.onRotated(frameRotation);
            }
        }

        public void setZoom(float zoom) {
            _requestedZoom = zoom;
            processCommand(CMD_SET_ZOOM);
        }

        public void moveFocusAtPoint(float x, float y) {
            _requestedFocusPoint = new PointF(x, y);
            processCommand(CMD_FOCUS_POINT);
        }

        /**
         * Returns false and does nothing while _handler is null. Otherwise it queues the code,
         * posts one run of _threadProc, and for synchronous codes waits until that run counts the
         * latch down. A CMD_STOP first drops every pending command and posted run, so the stop
         * executes next. An interrupted wait is ignored, and the method still returns true.
         */
        public boolean processCommand(int cmd) {
            Log.log(LOG_TAG, "processCommand cmd=" + cmd + ", _handler=" + _handler);

            if (_handler == null) {
                return false;
            }

            if (isCommandSync(cmd)) {
                // A latch that is still counting is reused, so concurrent synchronous callers
                // share it, and the first synchronous command to finish releases all of them.
                if (_latch == null || _latch.getCount() == 0) {
                    _latch = new CountDownLatch(1);
                }
            }

            synchronized (_commandsLock) {
                if (cmd == CMD_STOP) {
                    try {
                        // Clearing the queue and removing the posted runs together keeps queue
                        // entries and posts one-to-one.
                        _commands.clear();
                        _handler.removeCallbacks(_threadProc);
                    } catch (Throwable t) {
                        while (!Thread.interrupted()) {
                        }
                    }
                }

                _commands.add(cmd);
            }

            _handler.post(_threadProc);

            if (isCommandSync(cmd)) {
                try {
                    _latch.await();
                } catch (InterruptedException e) {
                    //ignore
                }
            }
            return true;
        }

        /**
         * Runs on the handler thread. It opens the camera when none is open or a different index
         * was selected, then sets picture size, parameters, flash, torch and preview in that
         * order. Capture is marked as started only after all of these succeed. Any failure goes
         * through handleError, which releases the camera and notifies native code.
         */
        private void doStart() {
            _starting = true;

            // The device may already have been cleared by StopCapture before a queued asynchronous
            // start runs.
            if (_videoCaptureDevice == null) {
                _starting = false;
                Log.log(LOG_TAG, "CameraWrapper.doStart _videoCaptureDevice==null!");
                return;
            }

            final String log = "CameraWrapper.doStart _videoCaptureDevice=" + _videoCaptureDevice + ", index=" + _videoCaptureDevice.index + ", front=" + _videoCaptureDevice.frontCamera + ", _openedCameraIndex=" + _openedCameraIndex + " >>>";
            Log.log(LOG_TAG, log);

            if (_camera == null || _openedCameraIndex != _videoCaptureDevice.index) {
                try {
                    openCamera();
                    // Vendor-specific parameters are written only for back cameras.
                    if (!_videoCaptureDevice.frontCamera) {
                        setDeviceSpecificParamsSafe();
                    }
                } catch (Throwable error) {
                    _starting = false;
                    Log.log(LOG_TAG, "CameraWrapper.doStart: Failed to open camera, index=" + _videoCaptureDevice.index);

                    handleError();
                    return;
                }
            }

            try {
                setMaxPhotoWithFlashSize(_camera);
                setupParameters();
                //updating flash mode
                doSetFlashMode(_photoWithFlash ? FLASH_MODE_ON : FLASH_MODE_OFF);
                //updating torch mode
                doSetTorchMode(_torchMode);
                //start preview
                preparePreview(_currentCapability.width, _currentCapability.height, _surfaceEventsHandler.getSurfaceHolder());
                startPreview();

                // Refreshes the device's supported-mode data from the parameters now in effect.
                VideoCaptureDeviceInfoAndroid.updateSupportedMode(_videoCaptureDevice, _parameters);
                _surfaceEventsHandler.startListenOrientationEvents();

                _started = true;
                _starting = false;
            } catch (Throwable error) {
                Log.log(LOG_TAG, "CameraWrapper.doStart -- failed, err=" + error.getMessage());

                handleError();
            }
            Log.log(LOG_TAG, "CameraWrapper.doStart <<<");
        }

        /**
         * Releases any previous camera before opening the new index; Camera.open throws on
         * failure, and doStart catches it. The error callback routes camera errors to handleError,
         * and each new camera gets its own FocusControl.
         */
        private void openCamera() {

            if (_camera != null) {
                _camera.stopPreview();
                _camera.release();
            }

            _camera = Camera.open(_videoCaptureDevice.index);
            _openedCameraIndex = _videoCaptureDevice.index;

            _camera.setErrorCallback((error, camera) -> {
                Log.log(LOG_TAG, "VideoCapture.onError err=" + error + ", camera=" + camera + ", current camera=" + _camera);
                handleError();
            });

            createFocusControl();
        }

        /**
         * Releases the camera with doStop(true), which skips stopPreview, then reports the error
         * to native code when a device is still set.
         */
        private void handleError() {
            doStop(true);

            if (_videoCaptureDevice != null) {
                Log.log(LOG_TAG, "VideoCapture.nativeOnError!");

                nativeOnError(_videoCaptureDevice.nativeCapture);
            }
        }

        /**
         * Needs _workingContext to be set; otherwise the exception propagates to the caller's
         * catch.
         */
        private void createFocusControl() {
            _focusControl = new FocusControl(VideoCapture.this, _camera, _workingContext.get(), _videoCaptureDevice.frontCamera, _handler);
            _focusControl.onStart();
        }

        /**
         * Reads the camera parameters, applies the preview size, NV21 and an fps range (or a plain
         * frame rate when getIntervalForFps returns an empty array), unlocks auto exposure and
         * white balance, and caches zoom and mode support. A rejected setParameters is only
         * logged, so _parameters may then hold values the camera did not accept.
         */
        private void setupParameters() {

            Log.log(LOG_TAG, "setupParameters w=" + _currentCapability.width + ", h=" + _currentCapability.height);

            _parameters = _camera.getParameters();
            _parameters.setPreviewSize(_currentCapability.width, _currentCapability.height);

            _zoomSupported = _parameters.isZoomSupported();
            _maxZoom = _zoomSupported ? _parameters.getMaxZoom() : 0;

            if (_parameters.isAutoExposureLockSupported()) {
                _parameters.setAutoExposureLock(false);
            }
            if (_parameters.isAutoWhiteBalanceLockSupported()) {
                _parameters.setAutoWhiteBalanceLock(false);
            }
            _parameters.setPreviewFormat(PIXEL_FORMAT);
            _supportedFocusModes = _parameters.getSupportedFocusModes();
            _supportedFlashModes = _parameters.getSupportedFlashModes();

            try {
                int[] interval = VideoCaptureDeviceInfoAndroid.getIntervalForFps(_parameters, _currentCapability.maxFPS);
                if (interval.length > 0) {
                    _parameters.setPreviewFpsRange(interval[0], interval[1]);
                } else {
                    _parameters.setPreviewFrameRate(_currentCapability.maxFPS);
                }
                _camera.setParameters(_parameters);
            } catch (Throwable error) {
                Log.log(LOG_TAG, "CameraWrapper.doStart _camera.setParameters -- failed, error=" + error.getMessage());
            }
        }

        /**
         * Rebinds the open camera to the current SurfaceHolder. It stops orientation events and
         * the preview, reattaches display and buffers, and restarts both, then replaces
         * FocusControl with a new one for the new surface. Does nothing when no camera is open.
         */
        private void doUpdatePreview() {

            Log.log(LOG_TAG, "doUpdatePreview _camera=" + _camera);

            if (_camera != null) {

                _surfaceEventsHandler.stopListenOrientationEvents();
                _camera.stopPreview();

                preparePreview(_currentCapability.width, _currentCapability.height, _surfaceEventsHandler.getSurfaceHolder());
                _camera.startPreview();

                _surfaceEventsHandler.startListenOrientationEvents();

                if (_focusControl != null) {
                    _focusControl.onStop();
                }

                createFocusControl();
            }
        }

        /**
         * Chooses the picture size. An exact match with the preview size wins; otherwise it takes
         * the smallest supported size with exactly the preview's aspect ratio and at least its
         * area. Example: preview 640x480 with supported 1280x720, 1280x960 and 2048x1536 picks
         * 1280x960, because 1280x720 has a different ratio. When nothing qualifies, the camera's
         * current picture size is kept, and errors are only logged.
         */
        public void setMaxPhotoWithFlashSize(Camera camera) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                List<Camera.Size> localSizes = parameters.getSupportedPictureSizes();
                Camera.Size bestSize = null;
                ArrayList<Camera.Size> appropriateSizes = new ArrayList<>();

                float cameraArea = _currentCapability.width * _currentCapability.height;
                float cameraAspectRatio = (float) _currentCapability.width / (float) _currentCapability.height;

                Boolean enoughSize = null;

                Iterator it = localSizes.iterator();
                while (it.hasNext()) {
                    Camera.Size currentSize = (Camera.Size) it.next();
                    Log.log(LOG_TAG, "SupportedPictureSize: w=" + currentSize.width + ", h=" + currentSize.height);

                    //try to make picture that has the same size as preview
                    float currentCameraAspectRatio = (float) currentSize.width / (float) currentSize.height;
                    float aspectRatioDelta = Math.abs(currentCameraAspectRatio - cameraAspectRatio);
                    // Once an exact match is found, later sizes are no longer collected as
                    // candidates.
                    if (enoughSize == null) {
                        if (_currentCapability.width == currentSize.width && _currentCapability.height == currentSize.height) {
                            enoughSize = true;
                        } else if (aspectRatioDelta == 0 &&
                                cameraArea <= (currentSize.width * currentSize.height)) {
                            // Aspect ratios are compared with exact float equality, so only sizes
                            // with an identical computed ratio qualify.
                            appropriateSizes.add(currentSize);
                        }
                    }
                }

                if (enoughSize != null) {
                    parameters.setPictureSize(_currentCapability.width, _currentCapability.height);
                } else {
                    int minSize = Integer.MAX_VALUE;

                    it = appropriateSizes.iterator();
                    while (it.hasNext()) {
                        Camera.Size currentSize = (Camera.Size) it.next();
                        int thisSize = currentSize.width * currentSize.height;

                        if (thisSize < minSize) {
                            bestSize = currentSize;
                            minSize = thisSize;
                        }
                    }
                    if (bestSize != null) {
                        parameters.setPictureSize(bestSize.width, bestSize.height);
                    }
                }

                Camera.Size size = parameters.getPictureSize();
                Log.log(LOG_TAG, "selected picture size: w=" + size.width + ", h=" + size.height);

                camera.setParameters(parameters);
            } catch (Throwable error) {
                Log.log(LOG_TAG, "setMaxPhotoWithFlashSize error=" + error.getMessage());
            }
        }

        /**
         * For two brands matched by substring of Build.BRAND, sets vendor-specific parameter keys;
         * for any other brand the current parameters are written back unchanged. Failures are only
         * logged.
         */
        private void setDeviceSpecificParamsSafe() {
            if (_camera != null) {
                String brand = Build.BRAND.toLowerCase();
                try {
                    Camera.Parameters parameters = _camera.getParameters();
                    Log.log(LOG_TAG, "setDeviceSpecificParamsSafe: brand=" + brand + ", parameters=" + parameters + ", _camera=" + _camera);

                    if (brand.contains("huawei")) {
                        parameters.set("hw-manual-exposure-value", "auto");
                        parameters.set("hw-manual-iso-value", "auto");
                        parameters.set("scene-mode", "hwauto");
                    } else if (brand.contains("samsung")) {
                        parameters.set("shot-mode", "10");
                    }
                    _camera.setParameters(parameters);

                } catch (Throwable error) {
                    Log.log(LOG_TAG, "setDeviceSpecificParamsSafe -- failed, err=" + error.getMessage());
                }
            }
        }

        /**
         * With pendding true (errors and asynchronous stops) it skips FocusControl.onStop,
         * stopPreview and removal of the preview callback, and only releases the camera. In both
         * modes it resets every photo, flash, torch and mode field and marks capture as stopped.
         */
        private void doStop(boolean pendding) {
            Log.log(LOG_TAG, "CameraWrapper.doStop >>>");

            if (_focusControl != null) {
                if (!pendding) { // pending update focus control on this phase
                    _focusControl.onStop();
                }
                _focusControl = null;
            }

            if (_camera != null) {

                if (!pendding) {

                    try {
                        _camera.stopPreview();
                        _camera.setPreviewCallbackWithBuffer(null);
                    } catch (Throwable error) {
                        Log.log(LOG_TAG, "VideoCapture.doStop - error=" + error.getMessage());
                    }
                }
                // Releasing the camera and resetting the index forces the next doStart to open the
                // camera again.
                _camera.release();
                _camera = null;
                _openedCameraIndex = kUnitialized;
            }

            if (_surfaceEventsHandler != null) {
                _surfaceEventsHandler.stopListenOrientationEvents();
                _surfaceEventsHandler.reset();
            }

            _photoWithFlash = false;
            _performingPhoto = false;
            _makePhoto = false;

            _torchMode = -1;
            _flashMode = -1;

            _supportedFocusModes = null;
            _supportedFlashModes = null;

            _expectedFrameSize = -1;
            _started = false;

            Log.log(LOG_TAG, "CameraWrapper.doStop <<<");
        }

        /**
         * Counts a start in progress as started, so resume and pause decisions include it.
         */
        public boolean started() {
            return _starting || _started;
        }

        /**
         * With flash, requests a JPEG through takePicture, which _jpegPhotoFrameCallback feeds
         * into onPreviewFrame. Without flash, it schedules _makePhotoProc after 50 ms so the next
         * preview frame is tagged as a photo.
         */
        private void doCaptureStillImage() {
            Log.log(LOG_TAG, "CameraWrapper.doCaptureStillImage");

            if (_photoWithFlash) {
                _camera.takePicture(null /*callback*/, null /*callback*/, null /*callback*/,
                        _jpegPhotoFrameCallback);
            } else {
                _handler.postDelayed(_makePhotoProc, _photoWithFlash ? TORCH_ACTIVATION_TIMEOUT_MS : 50);
            }
        }

        /**
         * Runs on the handler thread and sets the flags that the next onPreviewFrame reads and
         * clears.
         */
        private final Runnable _makePhotoProc = new Runnable() {
            public void run() {
                Log.log(LOG_TAG, "_makePhotoProc!");

                _performingPhoto = true;
                _makePhoto = true;
            }
        };

        /**
         * Takes one command and dispatches it. If the queue is empty, unboxing the null result
         * throws and is caught below.
         */
        private final Runnable _threadProc = new Runnable() {
            @Override
            public void run() {

                try {
                    int cmd;

                    synchronized (_commandsLock) {
                        cmd = _commands.poll();
                    }

                    switch (cmd) {
                        case CMD_START:
                            doStart();
                            break;
                        case CMD_START_ASYNC:
                            doStart();
                            break;
                        case CMD_STOP:
                            doStop(false);
                            break;
                        case CMD_STOP_ASYNC:
                            doStop(true);
                            break;
                        case CMD_CAPTURE_STILL_IMAGE:
                            doCaptureStillImage();
                            break;
                        case CMD_SET_FLASH_MODE:
                            doSetFlashMode(_requestedFlashMode);
                            break;
                        case CMD_SET_TORCH_MODE:
                            doSetTorchMode(_requestedTorchMode);
                            break;
                        case CMD_SET_ZOOM:
                            doSetZoom(_requestedZoom);
                            break;
                        case CMD_FOCUS_POINT:
                            doMoveFocus(_requestedFocusPoint);
                            break;
                        case CMD_UPDATE_PREVIEW_DISPLAY_ASYNC:
                            doUpdatePreview();
                            break;
                    }

                    // Synchronous callers are released only after the command has run.
                    if (_latch != null && isCommandSync(cmd)) {
                        _latch.countDown();
                    }
                } catch (Exception e) {
                    Log.log(LOG_TAG, "CMD: error=" + e.getMessage());
                }
            }
        };

        /**
         * True whenever a camera object is held, even before the preview has started.
         */
        public boolean activeState() {
            return _camera != null;
        }

        /**
         * Binds the preview to the surface and sizes each frame buffer, for example 640*480*12/8 =
         * 460800 bytes for NV21. In buffered mode it adds two buffers and the buffered callback;
         * otherwise it uses the plain callback. _expectedFrameSize is updated only on success.
         * Returns false when no camera is open, a buffer cannot be added, or setPreviewDisplay
         * throws IOException.
         */
        private boolean preparePreview(int width, int height, SurfaceHolder surfaceHolder) {
            Log.log(LOG_TAG, "preparePreview w=" + width + ", h=" + height + ", surfaceHolder=" + surfaceHolder);

            if (_camera == null) {
                return false;
            }

            try {
                _camera.setPreviewDisplay(surfaceHolder);

                int bufSize = width * height * _pixelFormat.bitsPerPixel / 8;

                if (_usePreAllocatedBufferForPreview) {

                    int buffer_count = PREVIEW_BUFFERS_COUNT;

                    for (int i = 0; i < buffer_count; i++) {

                        try {
                            _camera.addCallbackBuffer(new byte[bufSize]);
                        } catch (Throwable error) {
                            Log.log(LOG_TAG, "_camera.addCallbackBuffer -- failed!");
                            return false;
                        }
                    }

                    _camera.setPreviewCallbackWithBuffer(this);
                } else {
                    _camera.setPreviewCallback(this);
                }
                _expectedFrameSize = bufSize;
                return true;
            } catch (IOException ex) {
                Log.log(LOG_TAG, "preparePreview: failed to setPreviewDisplay, err=" + ex.getMessage() + ", _camera=" + _camera + ", surfaceHolder=" + surfaceHolder);
            }
            return false;
        }

        /**
         * Receives each preview frame and the JPEG data from _jpegPhotoFrameCallback. Frames are
         * dropped while capture is stopped or when empty. A normal frame of the expected size goes
         * to native code with the requested dimensions and the current rotation, and its buffer is
         * then returned to the camera. A pending photo clears its flags first; the flash path
         * decodes the JPEG and sends the decoded pixels with their own dimensions.
         */
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            byte[] frame = data;

            if (data != null && camera != null && _videoCaptureDevice != null) {
                if (!_threadPrioritySet) {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
                    } catch (Throwable e) {
                        Log.log(LOG_TAG, "Set play thread priority failed: " + e.getMessage());
                    }
                    _threadPrioritySet = true;
                }
            } else {
                Log.log(LOG_TAG, "onPreviewFrame is in wrong state: data == null || camera == null");
                return;
            }

            if (!(_started) || (data.length == 0)) {
                Log.log(LOG_TAG, "onPreviewFrame _started || data.length <<<");
                return;
            }

            // Copied before the flags are cleared below, so this frame still carries the photo
            // markers.
            final boolean makePhoto = _makePhoto;
            final boolean makePhotoWithFlash = (_makePhoto && _photoWithFlash);
            if (_makePhoto) {
                _makePhoto = false;
                _performingPhoto = false;

                if (_photoWithFlash) {
                    // Camera.takePicture stops the preview, so it is restarted before the JPEG is
                    // processed.
                    startPreview();

                    int length = -1;
                    int width = -1;
                    int height = -1;
                    frame = null;

                    try {
                        // copyPixelsToBuffer writes raw pixels in the bitmap's own config, so the
                        // width and height reported to native code come from the decoded bitmap,
                        // not from the capability.
                        Bitmap tmpBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        ByteBuffer byteBuffer = ByteBuffer.allocate(tmpBitmap.getByteCount());
                        tmpBitmap.copyPixelsToBuffer(byteBuffer);
                        byte[] pixels = byteBuffer.array();
                        width = tmpBitmap.getWidth();
                        height = tmpBitmap.getHeight();
                        length = pixels.length;
                        frame = pixels;
                    } catch (Throwable th) {
                        width = -1;
                        height = -1;
                        Log.log(LOG_TAG, "photo with flash failed!");
                        android.util.Log.e(LOG_TAG, "CameraWrapper.onPreviewFrame photo with flash: w=" + width + ", h=" + height);

                        camera.addCallbackBuffer(null);
                    }

                    android.util.Log.e(LOG_TAG, "CameraWrapper.onPreviewFrame photo with flash: w=" + width + ", h=" + height);

                    if (length > 0) {
                        nativeProvideCameraFrame(frame, length, _videoCaptureDevice.nativeCapture, width, height, getFrameRotation(), makePhoto, makePhotoWithFlash, 0);
                    }

                    // The decoded buffer is handed to the camera as a preview buffer only when its
                    // length matches a preview frame.
                    if (_usePreAllocatedBufferForPreview && length == _expectedFrameSize) {
                        camera.addCallbackBuffer(frame);
                    }
                }
            } else if (data.length != _expectedFrameSize) {
                Log.log(LOG_TAG, "actual frame size not equal to expected one!");
            }

            // Flash photos were already sent above, so only ordinary frames and non-flash photo
            // frames are forwarded here.
            if (!makePhotoWithFlash && data.length == _expectedFrameSize) {
                nativeProvideCameraFrame(data, data.length, _videoCaptureDevice.nativeCapture, _currentCapability.width, _currentCapability.height, getFrameRotation(), makePhoto, false, 0);
            }

            // In buffered mode the camera delivers frames only into buffers that have been added
            // back, so each frame's buffer is returned after use.
            camera.addCallbackBuffer(frame);
        }

        private void startPreview() {
            Log.log(LOG_TAG, "startPreview: _camera=" + _camera + " >>>");
            _camera.startPreview();
            Log.log(LOG_TAG, "startPreview: _camera=" + _camera + " STARTED! <<<");
        }

        /**
         * Maps the mode to a camera flash string, with any unknown value becoming off. It applies
         * the string only when the camera lists it as supported. After a successful set,
         * _parameters and the device's supported-mode data are refreshed; a rejected set is only
         * logged.
         */
        private void doSetFlashMode(int flashMode) {
            String sFlashMode = null;
            Log.log(LOG_TAG, "doSetFlashMode mode=" + flashMode);
            switch (flashMode) {
                case FLASH_MODE_ON:
                    sFlashMode = Camera.Parameters.FLASH_MODE_ON;
                    break;
                case FLASH_MODE_AUTO:
                    sFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
                    break;
                default:
                    sFlashMode = Camera.Parameters.FLASH_MODE_OFF;
                    break;
            }

            Camera.Parameters parameters = _camera.getParameters();

            if (_supportedFlashModes == null) {
                _supportedFlashModes = parameters.getSupportedFlashModes();
            }

            if ((_supportedFlashModes != null) && _supportedFlashModes.contains(sFlashMode)) {
                parameters.setFlashMode(sFlashMode);
                try {
                    _camera.setParameters(parameters);
                    _parameters = parameters;

                    VideoCaptureDeviceInfoAndroid.updateSupportedMode(_videoCaptureDevice, _parameters);

                } catch (Throwable e) {
                    Log.log(LOG_TAG, "SetTorchMode exception" + e);
                }
            }
        }

        private void doSetTorchMode(int torchMode) {
            Log.log(LOG_TAG, "doSetTorchMode mode=" + torchMode);
        }

        /**
         * Maps a 0..1 factor to the camera's integer zoom steps and applies only results from 0 up
         * to _maxZoom - 1. Example: _maxZoom 30 with factor 0.5 gives 50 percent, then 30*50/100 =
         * 15.
         */
        private void doSetZoom(float zoomScaled_0to1) {

            Log.log(LOG_TAG, "doSetZoom zoom=" + zoomScaled_0to1);

            if (_camera != null && _zoomSupported) {
                Camera.Parameters parameters = _camera.getParameters();

                float zoomScaled_0to100 = zoomScaled_0to1 * 100; // [0to1] to % notation

                // The percent value is truncated before scaling, for example 0.555 becomes 55.
                int cameraZoom = _maxZoom * ((int) zoomScaled_0to100) / 100;
                int currentZoom = parameters.getZoom();

                if (cameraZoom >= 0 && cameraZoom < _maxZoom) {
                    parameters.setZoom(cameraZoom);
                    _camera.setParameters(parameters);
                    _parameters = parameters;

                    VideoCaptureDeviceInfoAndroid.updateSupportedMode(_videoCaptureDevice, _parameters);
                }

                Log.log(LOG_TAG, "zoomScaled_0to1: zoomScaledTo1=" + zoomScaled_0to1 + ", cameraZoom=" + cameraZoom + ", currentZoom=" + currentZoom);
            }
        }

        /**
         * Ignored without an open camera and a FocusControl; otherwise it moves focus and reports
         * the point to native code with enabled=true.
         */
        private void doMoveFocus(PointF moveFocusPoint) {

            if (_camera != null && _focusControl != null) {
                _focusControl.onMoveFocus(moveFocusPoint.x, moveFocusPoint.y);

                if (_videoCaptureDevice != null) {
                    nativeOnVideoCapturePOIStateChanged(true, moveFocusPoint.x, moveFocusPoint.y, _videoCaptureDevice.nativeCapture);
                }
            }
        }

        /**
         * Only three codes are asynchronous; every other command blocks its caller until it has
         * run.
         */
        private boolean isCommandSync(int cmd) {
            switch (cmd) {
                case CMD_START_ASYNC:
                case CMD_STOP_ASYNC:
                case CMD_UPDATE_PREVIEW_DISPLAY_ASYNC:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Sets the photo flags and reuses onPreviewFrame, which treats the JPEG data through its
         * flash-photo branch, since this callback is used only when _photoWithFlash is set.
         */
        private final Camera.PictureCallback _jpegPhotoFrameCallback = (data, camera) -> { //jpeg
            Log.log(LOG_TAG, "onPictureTaken camera=" + camera + ", data=" + Arrays.toString(data));

            _performingPhoto = true;
            _makePhoto = true;
            onPreviewFrame(data, camera);
        };
    }

    /**
     * Reads the current device under the lock; a null device counts as front-facing.
     */
    private boolean IsFrontCamera() {
        synchronized (_captureDeviceLock) {
            return IsFrontCamera(_videoCaptureDevice);
        }
    }

    /**
     * Example: with a portrait orientation of 90, both 90 and 270 count as portrait.
     */
    private boolean isPortrait(int degree) {
        return _nativePortraitOrientation == degree ||
                ((_nativePortraitOrientation + 180) % 360) == degree;
    }

    //native jni

    public native void nativeProvideCameraFrame(byte[] cameraFrame,
                                                int length, long captureObject, int width, int height, int frameRotation,
                                                boolean makePhoto, boolean makePhotoWithFlash, long timestamp);

    /**
     * Called from handleError when the camera fails or cannot be started.
     */
    public native void nativeOnError(long captureObject);

    public native void nativeOnResume(long captureObject);

    public native void nativeOnPause(long captureObject);

    public native void nativeOnVideoCapturePOIStateChanged(boolean enabled, float x, float y, long captureObject);
}
