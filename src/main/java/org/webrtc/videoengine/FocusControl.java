/*
 * Drives tap-to-focus for an Android camera. A tap, given as fractions of the display, is mapped
 * into the camera's -1000..1000 area space through a matrix built from front-camera mirroring,
 * rotation and display size. It then becomes the focus and metering area, and an autofocus run
 * starts with flash forced off. When the run finishes, the saved flash mode is restored, the
 * listener gets the tapped point, and a task posted for 3000 ms later clears the areas and returns
 * to continuous-picture focus. Taps only reach the listener through autofocus after onStart, and
 * onStop cancels pending work and restores the focus mode seen at start.
 */
package org.webrtc.videoengine;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.voip2.Log;

class FocusControl {

    /**
     * Receives the tapped point as the same fractions passed to onMoveFocus, either after
     * autofocus completes or, without autofocus support, through a handler post.
     */
    interface FocusListener {
        void onCameraFocus(float x, float y);
    }

    private static final String LOG_TAG = "vie@cap:focus_control";
    private final FocusListener _listener;
    private final Camera _camera;
    private final Context _context;
    private final boolean _frontFace;
    private final Handler _handler;
    private final Matrix _cameraToPreviewMatrix = new Matrix();
    private final PointF _focusAtPoint = new PointF();
    /**
     * Last focus mode applied successfully, one of the FOCUS_MODE_ values; -1 means unknown, so
     * the next setFocusMode always writes parameters.
     */
    private int _focusMode = -1;
    private boolean _started;
    private final Matrix _previewToCameraMatrix = new Matrix();
    /**
     * Display rotation in degrees from onRotated; read only when the matrices are rebuilt.
     */
    private int _rotationAngle = 0;

    private int         _containerViewWidth;
    private int         _containerViewHeight;
    private boolean     _autoFocusSupported;
    private int         _focusAreaWidth;
    private List<String> _supportedFocusModes;
    /**
     * Flash mode saved when a tap forces flash off; non-null means a restore is still owed, and
     * restoreFlashMode nulls it.
     */
    private String _flashModeBeforeAutoFocus;
    /**
     * Focus mode string read in onStart and written back in onStop.
     */
    private String _focusModeAtStart;

    private static final int     FOCUS_MODE_LOCKED                     = 0;
    private static final int     FOCUS_MODE_AUTO                       = 1;
    private static final int     FOCUS_MODE_CONTINUOUS_VIDEO           = 2;
    private static final int     FOCUS_MODE_CONTINUOUS_PICTURE         = 3;
    private static final int     FOCUS_MODE_MACRO                      = 4;

    /**
     * Posted 3000 ms after an autofocus run completes; a new tap or onStop removes any pending one
     * first.
     */
    private final Runnable _restoreFocusAfterTouch = new Runnable() {
        @Override
        public void run() {
            // Order: drop the tap areas, go back to continuous-picture focus, then cancel
            // autofocus, which also restores a saved flash mode.
            clearFocusAndMetering();
            setFocusMode(FOCUS_MODE_CONTINUOUS_PICTURE);
            cancelAutoFocus();
        }
    };

    /**
     * Any failure while reading parameters becomes null, and every caller skips its work on null.
     */
    private Camera.Parameters getParametersSafe() {
        try {
            return _camera.getParameters();
        } catch (Throwable ignored) {
        }
        return null;
    }

    FocusControl(final FocusListener listener, final Camera camera,
                 final Context context, final boolean frontFace,
                 final Handler handler) {
        _listener = listener;
        _camera = camera;
        _context = context;
        _frontFace = frontFace;
        _handler = handler;

        // Autofocus support is decided once here; if parameters can't be read, _autoFocusSupported
        // stays false and taps only notify the listener.
        Camera.Parameters parameters = getParametersSafe();
        if (null != parameters) {
            _supportedFocusModes = parameters.getSupportedFocusModes();
            _autoFocusSupported = _supportedFocusModes != null
                                  && _supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // Default side; containerSizeChanged just below recomputes it from the display size,
        // falling back to dp(32) when that gives zero.
        _focusAreaWidth = dp(64);
        containerSizeChanged();
    }

    public void onStart() {
        Log.log(LOG_TAG, "onStart _started=" + _started);
        // Repeated onStart calls are ignored until onStop, so _focusModeAtStart keeps the mode
        // from before the first start.
        if (!_started) {
            Camera.Parameters parameters = getParametersSafe();
            if (parameters != null) {
                _focusModeAtStart = parameters.getFocusMode();
            }
            setFocusMode(FOCUS_MODE_CONTINUOUS_PICTURE);
            _started = true;
        }
    }

    public void onStop() {
        Log.log(LOG_TAG, "onStop _started=" + _started);
        if (_started) {
            // Clearing _started first makes a still-pending autofocus callback do nothing; -1
            // forces the next onStart to reapply continuous-picture focus.
            _focusMode = -1;
            _started = false;
            _handler.removeCallbacks(_restoreFocusAfterTouch);
            // Dropped before cancelAutoFocus, so no saved flash mode is written back during stop.
            _flashModeBeforeAutoFocus = null;
            cancelAutoFocus();
            clearFocusAndMetering();
            Camera.Parameters parameters = getParametersSafe();
            if (parameters != null) {
                // Writes back the mode recorded by onStart.
                parameters.setFocusMode(_focusModeAtStart);
                VideoCapture.setCameraParametersSafe(_camera, parameters);
            }
        }
    }

    /**
     * Stops any autofocus run and puts back the flash mode saved by the last tap.
     */
    private void cancelAutoFocus() {
        _camera.cancelAutoFocus();
        restoreFlashMode();
    }

    private void restoreFlashMode() {
        Log.log(LOG_TAG, "restoreFlashMode _flashModeBeforeAutoFocus="
                         + _flashModeBeforeAutoFocus);
        // Nothing to do unless a tap saved a mode; the saved value is cleared even if writing it
        // fails, so each save is restored at most once.
        if (_flashModeBeforeAutoFocus != null) {
            Camera.Parameters p = getParametersSafe();
            if (p != null) {
                try {
                    p.setFlashMode(_flashModeBeforeAutoFocus);
                    _camera.setParameters(p);
                } catch (Throwable err) {
                    Log.log(LOG_TAG, "failed to restore flash mode after autofocus, err="
                                     + err.getMessage());
                }
            }
            _flashModeBeforeAutoFocus = null;
        }
    }

    /**
     * x and y are fractions of the display size. Returns true only when an autofocus run was
     * started. It returns false when parameters are unreadable or autofocus is unsupported, and in
     * the unsupported case the listener still gets the point through the handler.
     */
    public boolean onMoveFocus(float x, float y) {
        Log.log(LOG_TAG, "FocusControl.onMoveFocus _autoFocusSupported="
                         + _autoFocusSupported + ", x=" + x + ", y=" + y);
        _focusAtPoint.set(x, y);
        if (_autoFocusSupported) {
            Camera.Parameters p = getParametersSafe();
            if (null == p) {
                return false;
            }
            // Example with a 1080x1920 display, a back camera and rotation 0: x=0.5, y=0.5 gives
            // pixel (540,960), which the inverse matrix maps to camera point (0,0), the frame
            // centre.
            final Rect tapArea = getTapArea((int)(x * _containerViewWidth),
                                            (int)(y * _containerViewHeight));

            ArrayList<Camera.Area> focusAreas = new ArrayList<>(1);
            // Weight 1 for the single area; the same list serves as focus and metering area, each
            // set only if the camera reports at least one such area.
            focusAreas.add(new Camera.Area(tapArea, 1));

            if (p.getMaxNumFocusAreas() > 0) {
                p.setFocusAreas(focusAreas);
            }
            if (p.getMaxNumMeteringAreas() > 0) {
                p.setMeteringAreas(focusAreas);
            }

            try {
                // A mode saved by an earlier tap whose focus run is still pending is kept.
                if (_flashModeBeforeAutoFocus == null) {
                    _flashModeBeforeAutoFocus = p.getFlashMode();
                }
                // Flash stays off during the focus run; the callback or cancelAutoFocus restores
                // the saved mode.
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                _camera.setParameters(p);
            } catch (Exception err) {
                // A failure is only logged, and the autofocus run below still starts.
                Log.log(LOG_TAG, "FocusControl.onMoveFocus: _camera.setParameters -- failed!");
            }
            // Drops a restore timer from an earlier tap so it can't switch back to continuous
            // focus during this run.
            _handler.removeCallbacks(_restoreFocusAfterTouch);
            setFocusMode(FOCUS_MODE_AUTO);
            // Calls the camera directly rather than the private cancelAutoFocus, so the flash mode
            // saved above is not restored before the new run.
            _camera.cancelAutoFocus();
            _camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    Log.log(LOG_TAG, "Callback.onAutoFocus success=" + success + ", _started=" + _started);
                    // Ignored after onStop. _focusAtPoint is read at this moment, so if another
                    // tap came in meanwhile the listener receives the newer point.
                    if (_started) {
                        restoreFlashMode();
                        _listener.onCameraFocus(_focusAtPoint.x, _focusAtPoint.y);
                        _handler.postDelayed(_restoreFocusAfterTouch, 3000);
                    }
                }
            });
            return true;
        } else {
            // Without autofocus the listener is still notified, asynchronously through the
            // handler.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _listener.onCameraFocus(_focusAtPoint.x, _focusAtPoint.y);
                }
            });
        }
        return false;
    }

    private void setFocusMode(int focusMode) {
        Log.log(LOG_TAG, "SetFocusMode mode=" + focusMode + ", _focusMode=" + _focusMode);
        // The cached mode avoids rewriting parameters; _focusMode changes only after setParameters
        // succeeds, so a failed or unsupported mode is retried on the next call.
        if (_focusMode == focusMode) {
            Log.log(LOG_TAG, "SetFocusMode -- SKIP!");
            //already in this mode, skip it.
        } else if (_camera != null) {

            final String focusModeType;

            switch (focusMode) {
            case FOCUS_MODE_AUTO:
                focusModeType = Camera.Parameters.FOCUS_MODE_AUTO;
                break;
            case FOCUS_MODE_LOCKED:
                focusModeType = Camera.Parameters.FOCUS_MODE_FIXED;
                break;
            case FOCUS_MODE_CONTINUOUS_VIDEO:
                focusModeType = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                break;
            case FOCUS_MODE_CONTINUOUS_PICTURE:
                focusModeType = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                break;
            case FOCUS_MODE_MACRO:
            // Any value outside the constants falls back to macro focus.
            default:
                focusModeType = Camera.Parameters.FOCUS_MODE_MACRO;
                break;
            }

            final Camera.Parameters parameters = getParametersSafe();
            if (parameters == null) {
                Log.log(LOG_TAG, "SetFocusMode -- SKIP, parameters == null!!!!");
                return;
            }

            // Filled lazily when the constructor couldn't read parameters.
            if (_supportedFocusModes == null) {
                _supportedFocusModes = parameters.getSupportedFocusModes();
            }

            // Modes the camera doesn't list are skipped with a log, leaving the current mode and
            // _focusMode untouched.
            if (_supportedFocusModes != null && _supportedFocusModes.contains(focusModeType)) {
                parameters.setFocusMode(focusModeType);
                try {
                    _camera.setParameters(parameters);
                    _focusMode = focusMode;
                } catch(Exception e) {
                    Log.log(LOG_TAG, "SetFocusMode exception" + e);
                }
            } else {
                Log.log(LOG_TAG, "SetFocusMode skip setup " + focusModeType + ", not supported for current camera!");
            }
        }
    }

    /**
     * Rounds to nearest: with density 2.75, dp(64) is 64*2.75+0.5 = 176.5, truncated to 176
     * pixels.
     */
    private int dp(int value) {
        DisplayMetrics displayMetrics= _context.getResources().getDisplayMetrics();
        return (int)(value * displayMetrics.density + 0.5);
    }

    private void clearFocusAndMetering() {
        final Camera.Parameters p = getParametersSafe();
        if (p != null) {
            // Used only as a flag: non-null means at least one area list was cleared, so
            // parameters need writing.
            Integer resetFlashMode = null;
            if (p.getMaxNumFocusAreas() > 0) {
                p.setFocusAreas(null);
                resetFlashMode = 1;
            }
            if (p.getMaxNumMeteringAreas() > 0) {
                p.setMeteringAreas(null);
                resetFlashMode = 1;
            }
            if (null != resetFlashMode) {
                try {
                    _camera.setParameters(p);
                } catch (Exception err) {
                    Log.log(LOG_TAG, "clearFocusAndMetering: setParameters -- failed");
                }
            }
        }
    }

    /**
     * Maps a display pixel into the camera's -1000..1000 area space and builds a square of side
     * _focusAreaWidth centred there, shifted rather than shrunk to stay inside the range. Example
     * with side 216: centre x 950 gives left 842 and right 1058; right exceeds 1000, so left
     * becomes 784 and right 1000.
     */
    private Rect getTapArea(final int x, final int y) {
        final float v[] = new float[] { x, y };
        // Rebuilt on each tap so the latest rotation and display size are used.
        calculatePreviewToCameraMatrix();
        _previewToCameraMatrix.mapPoints(v);

        final int centerX = (int)v[0];
        final int centerY = (int)v[1];
        final int focusAreaWidth = _focusAreaWidth;
        int left = centerX - focusAreaWidth / 2;
        int top = centerY - focusAreaWidth / 2;
        int right = left + focusAreaWidth;
        int bottom = top + focusAreaWidth;
        final int min = -1000;
        final int max = 1000;

        if (left < min) {
            right = min + focusAreaWidth;
            left = min;
        }
        if (right > max) {
            left = max - focusAreaWidth;
            right = max;
        }
        if (top < min) {
            bottom = min + focusAreaWidth;
            top = min;
        }
        if (bottom > max) {
            top = max - focusAreaWidth;
            bottom = max;
        }

        final Rect rect = new Rect(left, top, right, bottom);
        Log.log(LOG_TAG, "getTapArea x=" + x + ", y=" + y + ", l=" + rect.left + ", r=" + rect.right + ", t=" + rect.top + ", b=" + rect.bottom);
        return rect;
    }

    /**
     * Reads the default display size rather than a view's size, and sets the focus square side to
     * a fifth of the shorter side: 1080x1920 gives 216.
     */
    public void containerSizeChanged() {
        Display display = ((WindowManager)_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        _containerViewWidth  = size.x;
        _containerViewHeight = size.y;

        _focusAreaWidth = (int)(Math.min(_containerViewWidth, _containerViewHeight) * FOCUS_AREA_PERCENT);
        if (_focusAreaWidth == 0) {
            _focusAreaWidth = dp(32);
        }
    }

    /**
     * Only stores the angle; taps and getCameraToPreviewMatrix pick it up when they rebuild the
     * matrix.
     */
    public void onRotated(final int angle) {
        Log.log(LOG_TAG, "onRotated angle=" + angle);
        _rotationAngle = angle;
    }

    /**
     * Maps camera area coordinates to display pixels in this order: mirror x for the front camera,
     * rotate by _rotationAngle, scale the 2000-unit span to the display size, then move the origin
     * to the display centre. With a back camera, rotation 0 and width 1080, camera x values -1000,
     * 0 and 1000 map to 0, 540 and 1080.
     */
    private void calculateCameraToPreviewMatrix() {
        _cameraToPreviewMatrix.reset();
        _cameraToPreviewMatrix.setScale(_frontFace ? -1 : 1, 1);
        _cameraToPreviewMatrix.postRotate(_rotationAngle);
        _cameraToPreviewMatrix.postScale(_containerViewWidth / 2000.f, _containerViewHeight / 2000.f);
        _cameraToPreviewMatrix.postTranslate(_containerViewWidth / 2.f, _containerViewHeight / 2.f);
    }

    private void calculatePreviewToCameraMatrix() {
        calculateCameraToPreviewMatrix();
        // Inverse of the forward mapping; if the matrix can't be inverted, invert returns false
        // and leaves _previewToCameraMatrix as it was.
        _cameraToPreviewMatrix.invert(_previewToCameraMatrix);
    }

    /**
     * Returns the internal instance, recomputed on each call, so a later call overwrites what an
     * earlier caller holds.
     */
    public Matrix getCameraToPreviewMatrix() {
        calculateCameraToPreviewMatrix();
        return _cameraToPreviewMatrix;
    }

    private static final float FOCUS_AREA_PERCENT = 1 / 5f;

}
