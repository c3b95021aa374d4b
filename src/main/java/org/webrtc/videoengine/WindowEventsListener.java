/*
 * Forwards touch gestures on any number of observed views to native code, tagging each call with a
 * native handle and the view that was touched. One GestureDetector and one ScaleGestureDetector,
 * built on first use, are shared by all views; a single touch listener feeds every event to the
 * scale detector and then to the gesture detector, whose callbacks call the native methods. The
 * handle is swapped or zeroed under a lock through setNativeHandler and Destroy. Stopping detaches
 * the listener, waits for a touch that is still running, and sends a cancel event to the gesture
 * detector.
 */
package org.webrtc.videoengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.voip2.Log;

class WindowEventsListener {
    private static final String LOG_TAG = "[event_listener]";
    private final ReentrantLock _nativeLock = new ReentrantLock();
    /**
     * Opaque value handed unchanged to every native call; Destroy sets it to 0.
     */
    private long _nativeHandler;

    protected WindowEventsListener(Context context, long nativeHandler){
        _workingContext = context;
        _nativeHandler = nativeHandler;
        // Main-looper handler on which the gesture detector posts its timed callbacks, such as
        // long press and tap confirmation.
        _handler = new Handler(Looper.getMainLooper());
    }

    public void Destroy(){
        _nativeLock.lock();
        _nativeHandler = 0;
        _nativeLock.unlock();
    }

    public void setNativeHandler(long newHandler){
        _nativeLock.lock();
        _nativeHandler = newHandler;
        _nativeLock.unlock();
    }

    /**
     * A view already in the list is ignored, so repeated calls do not stack listeners. Threads
     * without a looper get one prepared before the detectors are built.
     */
    public void StartObservingViewEvents(View view){
        if(_observableViews.indexOf(view) == -1){
            if(Looper.myLooper() == null){
                Looper.prepare();
            }
            if(_gestureDetector == null) {
                _gestureDetector = new GestureDetector(_workingContext, new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onDown(MotionEvent event) {
                        Log.log(LOG_TAG, "onDown");
                        nativeOnMouseDown(_nativeHandler, _selectedView, event.getX(), event.getY());
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent event) {
                        Log.log(LOG_TAG, "onSingleTapUp");
                        nativeOnMouseUp(_nativeHandler, _selectedView, event.getX(), event.getY());
                        return false;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent event) {
                        Log.log(LOG_TAG, "onSingleTapConfirmed");
                        nativeOnMouseClick(_nativeHandler, _selectedView, event.getX(), event.getY());
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float x, float y)
                    {
                        Log.log(LOG_TAG, "onScroll");
                        nativeOnMouseMoved(_nativeHandler, _selectedView, e2.getX(), e2.getY());
                        return false;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        Log.log(LOG_TAG, "onDoubleTap");
                        nativeOnMouseDblClick(_nativeHandler, _selectedView, event.getX(), event.getY());
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        Log.log(LOG_TAG, "onLongPress");
                        nativeOnMouseLongPress(_nativeHandler, _selectedView,e.getX(), e.getY() );
                    }
                }, _handler);
            }
            if(_scaleGestureDetector == null) {
                _scaleGestureDetector = new ScaleGestureDetector(_workingContext, new ScaleGestureDetector.OnScaleGestureListener() {
                    float _startZoomX;
                    float _startZoomY;
                    float _prevDistance;

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        if (detector.isInProgress()) {
                            Log.log(LOG_TAG, "onScale _prevDistance=" + _prevDistance);
                            float span = detector.getPreviousSpan();
                            if (_prevDistance == 0) {
                                _prevDistance = span;
                                return false;
                            }
                            float diff = span - _prevDistance;
                            float factor = detector.getScaleFactor();
                            float delta = diff > 0.0f ? 5.0f : -5.0f;
                            // The running factor lives in the outer class and is kept across
                            // gestures; nothing here resets it to 1.
                            _scaleFactor *= factor;
                            _scaleFactor = Math.max(0.1f, Math.min(_scaleFactor, 5.0f));
                            nativeOnMouseOnZoom(_nativeHandler, _selectedView, _startZoomX, _startZoomY, delta, _scaleFactor);
                            _prevDistance = span;
                        }
                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        float x = detector.getFocusX();
                        float y = detector.getFocusY();
                        _startZoomX = x;
                        _startZoomY = y;
                        // send mouseUp at the zoom focus point
                        nativeOnMouseUp(_nativeHandler, _selectedView, x, y);
                        // Zero marks the next onScale as the first of this gesture.
                        _prevDistance = 0.0f;
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {

                    }
                });
            }
            view.setOnTouchListener(_simpleOnTouchListener);
            _observableViews.add(view);
        }
    }

    /**
     * The cancel event makes the gesture detector drop its pending state, so no long press or tap
     * confirmation fires for a view that is no longer observed. Only the gesture detector receives
     * it, and only after any touch still running has finished.
     */
    public void StopObservingViewEvents(View view){
        if(_observableViews.indexOf(view) != -1){
            view.setOnTouchListener(null);
            _simpleOnTouchListener.waitForCompletion();
            MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            _gestureDetector.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
            _observableViews.remove(view);
        }
    }

    protected static WindowEventsListener Create(Context workingContext, long nativeHandler){
        return new WindowEventsListener(workingContext, nativeHandler);
    }

    private GestureDetector _gestureDetector;
    private ScaleGestureDetector _scaleGestureDetector;
    /**
     * Last view that delivered a touch; because the detectors are shared, it tells the native side
     * which view a gesture belongs to.
     */
    private View _selectedView;
    private List<View> _observableViews = new ArrayList<View>();


    private class SimpleOnTouchListener implements View.OnTouchListener{
        private volatile boolean _processingTouch;
        private volatile boolean _stopping;
        private volatile CountDownLatch _stopLatch = new CountDownLatch(1);

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            _processingTouch = true;
            _selectedView = view;
            _scaleGestureDetector.onTouchEvent(event);
            // ACTION_MASK strips the pointer index bits, so only a full ACTION_UP counts as a
            // release.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            boolean touchRelease = action == MotionEvent.ACTION_UP;
            boolean handled = _gestureDetector.onTouchEvent(event);
            // A release that the gesture detector did not report as handled still produces a
            // mouse-up for the native side.
            if(touchRelease && !handled){
                nativeOnMouseUp(_nativeHandler, _selectedView, event.getX(), event.getY());
            }
            _processingTouch = false;
            if(_stopping) {
                _stopLatch.countDown();
            }
            Log.log(LOG_TAG, "onTouch: _gestureDetector.onTouchEvent=" + handled);
            return handled;
        }

        /**
         * The latch is replaced before _stopping is set, so a countdown from onTouch reaches the
         * latch this call waits on.
         */
        public void waitForCompletion(){
            _stopLatch = new CountDownLatch(1);
            _stopping = true;
            // Waits only when a touch is in progress. A fresh latch with a count of one is made
            // for each wait.
            if(_processingTouch) {
                try {
                    _stopLatch.await();
                }
                catch (Exception e){
                    Log.log(LOG_TAG, "waitForCompletion error=" + e.getMessage());
                }
            }
            _stopping = false;
        }
    }

    private final SimpleOnTouchListener _simpleOnTouchListener = new SimpleOnTouchListener();

    /**
     * Native callbacks, each given the handle, the touched view and view coordinates; the zoom
     * call adds a direction of plus or minus 5 and the running scale factor.
     */
    public native void nativeOnMouseDown(long nativeHandler, View view, float x, float y);
    public native void nativeOnMouseUp(long nativeHandler, View view, float x, float y);
    public native void nativeOnMouseMoved(long nativeHandler, View view, float x, float y);
    public native void nativeOnMouseClick(long nativeHandler, View view, float x, float y);
    public native void nativeOnMouseDblClick(long nativeHandler, View view, float x, float y);
    public native void nativeOnMouseLongPress(long nativeHandler, View view, float x, float y);
    public native void nativeOnMouseOnZoom(long nativeHandler, View view,
                                            float x, float y,
                                            float deltaDirection,
                                            float delta);
    private float _scaleFactor = 1;
    private Handler _handler;
    private Context _workingContext;

    private Map<View, View.OnTouchListener> _userTouchListener = new HashMap<View, View.OnTouchListener>();
}
