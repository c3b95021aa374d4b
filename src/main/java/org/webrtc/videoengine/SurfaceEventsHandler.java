/*
 * Tracks a camera preview SurfaceView and the device orientation, and reports surface lifecycle
 * and rotation changes to a SurfaceEventsCallback. setContext must supply the Handler before
 * setCameraSurface attaches a holder callback and an OrientationEventListener.
 * startListenOrientationEvents then passes sensor and display angles through a throttle into
 * updateCameraSurfaceRotation, which calls cameraSurfaceOrientationChanged only when the cached
 * screen rotation changes. Delayed rotation checks and the forced surfaceCreated call run on that
 * Handler. The surface callbacks reset the cached rotation, sensor angle and auto-rotate setting
 * so that the next update is reported afresh.
 */
package org.webrtc.videoengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

import ru.pelraro.voip2.Log;

class SurfaceEventsHandler
{
    private static String LOG_TAG = "vie@cap:surfaceHandler";
    /**
     * Marks an angle or rotation as not yet known. It equals the -1 that OrientationEventListener
     * reports for an unknown orientation, so unknown sensor readings are also treated as unset.
     */
    private static final int kUnitialized = -1;
    private final SurfaceEventsCallback _callback;
    /**
     * Held weakly so this handler does not keep the Context alive; every use goes through get(),
     * which may return null once it has been collected.
     */
    private WeakReference<Context> _context;
    private WeakReference<SurfaceView> _surfaceViewRef;
    /**
     * When false, the screen rotation is read once per reset and is not followed on later
     * orientation changes.
     */
    private boolean _activityRotationEnabled = true;
    private MyOrientationEventListener _orientationListener;
    /**
     * Runs the delayed rotation check and the forced surfaceCreated call, so it must be set before
     * setCameraSurface or the orientation callbacks are used.
     */
    private Handler _handler;

    SurfaceEventsHandler(SurfaceEventsCallback callback){
        this._callback = callback;
    }

    public void setContext(Handler handler){
        this._handler = handler;
    }

    /**
     * A non-null view swaps in a fresh orientation listener and holder callback, detaching the old
     * ones first so callbacks do not arrive twice. A null view tears everything down and reports
     * surfaceDestroyed to the callback.
     */
    public void setCameraSurface(Context context, boolean activityRotationEnabled, SurfaceView surfaceViewRef){
        Log.log(LOG_TAG, "SetSurfaceForCamera insert=" + (surfaceViewRef != null));
        // The holder callbacks and the view are touched here, so callers on other threads fail
        // fast.
        if(!UiThread()){
            throw new RuntimeException("Must be called in Ui thread context only!");
        }
        if(_context != null){
            _context.clear();
        }
        _context = new WeakReference<Context>(context);
        if(surfaceViewRef != null) {
            if(this._orientationListener != null) {
                this._orientationListener.disable();
            }
            if(this._cameraSurfaceHolder != null){
                this._cameraSurfaceHolder.removeCallback(this._surfaceTextureListener);
            }
            this._orientationListener = new MyOrientationEventListener(_context.get());
            this._surfaceViewRef = new WeakReference<SurfaceView>(surfaceViewRef);
            this._cameraSurfaceHolder = surfaceViewRef.getHolder();
            Log.log(LOG_TAG, "SetSurfaceForCamera _cameraSurfaceHolder=" + _cameraSurfaceHolder);
            this._cameraSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            this._cameraSurfaceHolder.addCallback(this._surfaceTextureListener);
            // isCreating is true only while the holder is inside its own surfaceCreated dispatch;
            // in that case the real callback follows and no forced call is needed.
            boolean isSurfaceCreating = this._cameraSurfaceHolder.isCreating();
            Log.log(LOG_TAG, "setCameraSurface isSurfaceCreating=" + isSurfaceCreating);
            if(!isSurfaceCreating) {
                // Posting rather than calling directly lets setCameraSurface return before
                // surfaceReady reaches the callback.
                _handler.post(() -> {
                    // forced call if not created
                    _surfaceTextureListener.surfaceCreated(_cameraSurfaceHolder);
                });
            }
        }
        else{
            Log.log(LOG_TAG, "SetSurfaceForCamera remove, _cameraSurfaceHolder=" + _cameraSurfaceHolder + ", _surfaceTextureListener=" + _surfaceTextureListener);
            if(this._surfaceViewRef != null){
                this._surfaceViewRef.clear();
            }
            this._surfaceViewRef = null;
            if(this._orientationListener != null) {
                this._orientationListener.disable();
            }
            this._orientationListener = null;
            // surfaceDestroyed is reported only when a holder was attached, so removing twice in a
            // row reports it once.
            if(this._cameraSurfaceHolder != null){
                this._cameraSurfaceHolder.removeCallback(this._surfaceTextureListener);
                this._callback.surfaceDestroyed();
                this._cameraSurfaceHolder = null;
            }
        }
        // Stored last, so it applies to both branches; the cached auto-rotate result is not
        // cleared here.
        _activityRotationEnabled = activityRotationEnabled;
    }

    /**
     * Clearing the cached Display makes the next getScreenRotation query the WindowManager again,
     * and kUnitialized forces the next update to report.
     */
    public void reset(){
        _display = null;
        _screenRotation = kUnitialized;
        _activityRotationEnabled = true;
    }

    /**
     * Pushes the current display orientation at once, so the callback gets an angle without
     * waiting for the first sensor event. setCameraSurface must have run first so _context is set.
     */
    public void startListenOrientationEvents(){
        if(_orientationListener != null) {
            _orientationListener.enable();
        }
        onOrientationChanged(getDefaultDisplayOrientation());
    }

    /**
     * Converts the display rotation to degrees and returns 360 minus it: ROTATION_90 gives 270,
     * and ROTATION_0 gives 360 rather than 0. Returns kUnitialized when the Context has been
     * collected.
     */
    private int getDefaultDisplayOrientation(){
        if(_context.get() == null){
            return kUnitialized;
        }
        int rotation = ((WindowManager)_context.get().
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        return 360 - degrees;
    }

    /**
     * Resetting both angles means a later start reports the orientation even if it has not
     * changed, and a pending delayed check does nothing.
     */
    public void stopListenOrientationEvents(){
        if(_orientationListener != null) {
            _orientationListener.disable();
        }
        _screenRotation = kUnitialized;
        _sensorAngle = kUnitialized;
    }

    public final SurfaceHolder getSurfaceHolder(){
        return _cameraSurfaceHolder;
    }

    /**
     * Backed by a volatile field, so a call from any thread sees the latest surface state.
     */
    public final boolean cameraSurfaceCreated(){
        return _cameraSurfaceCreated;
    }

    /**
     * True only when the calling thread's looper is the main looper.
     */
    static boolean UiThread(){
        return Looper.getMainLooper() == Looper.myLooper();
    }

    interface SurfaceEventsCallback{
        /**
         * Return false to reject the angle; the cached screen rotation is then restored so the
         * next update tries again.
         */
        boolean cameraSurfaceOrientationChanged(int sensorAngle);

        void cameraSurfaceChanged();

        void surfaceDestroyed();

        void surfaceReady();
    }

    /**
     * Events less than 33 ms (1000 / 30, integer division) after the last accepted one only store
     * the angle and reschedule a check 33 ms later. Each reschedule drops the previous one, so a
     * burst ends with a single update using the newest angle. The timestamp moves only on accepted
     * events.
     */
    private void onOrientationChanged(int rotation) {
        long nowMs = SystemClock.uptimeMillis();
        final long kThrottleThreshold = 1000 / 30;
        long deltaMs = nowMs - _deviceAnglePrevMs;
        if(deltaMs < kThrottleThreshold){
            _sensorAngle = rotation;
            scheduleProc(_rotationCheckProc, (int)kThrottleThreshold);
            return;
        }
        _deviceAnglePrevMs = nowMs;
        updateCameraSurfaceRotation(rotation);
    }


    /**
     * Runs the deferred update for the last throttled angle, unless a stop or surface destroy has
     * since cleared it.
     */
    private final Runnable _rotationCheckProc = new Runnable() {
        @Override
        public void run() {
            if(_sensorAngle == kUnitialized){
                return;
            }
            updateCameraSurfaceRotation(_sensorAngle);
        }
    };

    /**
     * Removes any pending copy first so at most one instance of the runnable is queued.
     */
    private void scheduleProc(Runnable runnable, int delay){
        unscheduleProc(runnable);
        _handler.postDelayed(runnable, delay);
    }

    private void unscheduleProc(Runnable runnable){
        _handler.removeCallbacks(runnable);
    }

    /**
     * Default display cached by getScreenRotation; reset clears it.
     */
    private Display _display;
    /**
     * Last screen rotation, in degrees, that was reported to the callback, or kUnitialized.
     */
    private int _screenRotation = kUnitialized;
    private int _sensorAngle = kUnitialized;
    private SurfaceHolder _cameraSurfaceHolder;
    /**
     * Volatile because it is written by the surface callbacks and read through
     * cameraSurfaceCreated.
     */
    private volatile boolean _cameraSurfaceCreated;
    private long _deviceAnglePrevMs;

    /**
     * Returns the display rotation in degrees, 0 when the display cannot be obtained. ROTATION_180
     * falls to the default branch, so 0, 90 and 270 are the only results.
     */
    private int getScreenRotation() {
        if(_display == null){
            try {
                _display = ((WindowManager)_context.get().
                        getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            }
            catch (Throwable t){
                Log.log(LOG_TAG, "getScreenRotation -- failed, error=" + t.getMessage());
            }
        }
        if(_display == null){
            return 0;
        }
        int rotation = _display.getRotation();
        int degrees = 0;
        // upside-down rotation is reported as 0
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        return degrees;
    }

    /**
     * The callback always receives the sensor angle, but it fires only when the screen rotation is
     * new: on any change when rotation is followed, or just the first read after a reset when it
     * is not. Example: with rotation followed, a cached 0 and a display now at 90, newAngle
     * becomes 90.
     */
    private void updateCameraSurfaceRotation(int sensorAngle)  {
        // The sensor value is passed through VideoCapture.nearestAngle before it is logged or
        // handed to the callback.
        sensorAngle = VideoCapture.nearestAngle(sensorAngle);
        final int prevAngle = _screenRotation;
        Integer newAngle = null;
        if(screenRotationEnabled()) {
            int degrees = getScreenRotation();
            if (degrees != _screenRotation) {
                newAngle = _screenRotation = degrees;
            }
        }
        else{
            if(_screenRotation == kUnitialized){
                newAngle = _screenRotation = getScreenRotation();
            }
        }
        if(newAngle != null) {
            Log.log(LOG_TAG, "updateCameraSurfaceRotation sensorAngle=" + sensorAngle + ", _screenRotation=" + _screenRotation);
            if(!_callback.cameraSurfaceOrientationChanged(sensorAngle)){
                _screenRotation = prevAngle;
            }
        }
    }

    /**
     * The system auto-rotate setting is read once and cached until the surface is destroyed.
     * Rotation counts as enabled only when the activity allows it, the setting is present and
     * non-zero, and the orientation listener reports that it can detect orientation.
     */
    private boolean screenRotationEnabled(){
        if(!_activityRotationEnabled){
            return false;
        }
        if(_systemAutoRotationEnabled != null){
            return _systemAutoRotationEnabled;
        }
        // Set to false before the lookup so every branch below leaves a cached value.
        _systemAutoRotationEnabled = false;
        // kUnitialized is the default when the setting does not exist, so a missing setting counts
        // as disabled.
        int mode = android.provider.Settings.System.getInt(_context.get().getContentResolver(),
                android.provider.Settings.System.ACCELEROMETER_ROTATION,
                kUnitialized);
        if(mode == kUnitialized || mode == 0){
            _systemAutoRotationEnabled = false;
        }
        else{
            if(_orientationListener != null && _orientationListener.canDetectOrientation()) {
                _systemAutoRotationEnabled = true;
            }
        }
        Log.log(LOG_TAG, "screenRotationEnabled enabled=" + _systemAutoRotationEnabled
                + ", _activityRotationEnabled=" + _activityRotationEnabled);
        return _systemAutoRotationEnabled;
    }

    final private SurfaceHolder.Callback _surfaceTextureListener =
            new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.log(LOG_TAG, "surfaceCreated holder=" + holder);
                    // Set before surfaceReady so the callback can already see the surface as
                    // created.
                    _cameraSurfaceCreated = true;
                    _callback.surfaceReady();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.log(LOG_TAG, "onSurfaceTextureSizeChanged: w=" + width + ", h=" + height);
                    // A size change forces the next update to report, even when the rotation is
                    // the same as before.
                    _screenRotation = kUnitialized;
                    // This goes through the throttle, so a change close behind a sensor event is
                    // applied up to 33 ms later.
                    onOrientationChanged(getDefaultDisplayOrientation());
                    _callback.cameraSurfaceChanged();
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.log(LOG_TAG, "onSurfaceTextureDestroyed holder=" + holder);
                    // The flag guards against a second destroy, for example after setCameraSurface
                    // has already removed this callback and reported the destroy.
                    if (_cameraSurfaceCreated) {
                        _cameraSurfaceCreated = false;
                        _screenRotation = kUnitialized;
                        _sensorAngle = kUnitialized;
                        // null makes screenRotationEnabled read the system setting again for the
                        // next surface.
                        _systemAutoRotationEnabled = null;
                        unscheduleProc(_rotationCheckProc);
                        _callback.surfaceDestroyed();
                    }
                }
            };

    private Boolean _systemAutoRotationEnabled = null;

    /**
     * Forwards raw sensor orientation degrees, or -1 when unknown, into the throttled handler of
     * the enclosing instance.
     */
    private class MyOrientationEventListener extends OrientationEventListener{
        MyOrientationEventListener(Context context){
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation)
        {
            SurfaceEventsHandler.this.onOrientationChanged(orientation);
        }
    }
}
