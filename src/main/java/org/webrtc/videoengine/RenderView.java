/*
 * Hosts a native video renderer in a GL texture view that acts as its own renderer. It creates an
 * ES 1 or ES 2 context, chosen by the native library, that can share a static EGL context. On each
 * frame it either hands drawing to the registered native object or clears the surface. The native
 * handle is set and cleared under a lock that the draw and attach paths also take, so the handle
 * can't change during those calls. Window and surface-texture events attach or detach the native
 * side, and frames are throttled to a static period shared by every instance.
 */
package org.webrtc.videoengine;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Process;
import android.view.TextureView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import ru.pelraro.voip2.Log;
import ru.pelraro.voip2.Voip2;

@SuppressWarnings("WeakerAccess, FieldCanBeLocal")
public class RenderView extends GLTextureView implements GLSurfaceView.Renderer {

    private final ReentrantLock          _nativeRenderLock      = new ReentrantLock();
    /**
     * Static, so every new context shares with this one when it is set; ContextFactory clears it
     * when sharing fails.
     */
    private static EGLContext            _sharedEGLContext;
    /**
     * Static ES version from nativeUseShaders, read by both the context factory and the config
     * chooser; the most recently constructed view sets it for all.
     */
    private static int                   _glesVersion           = 2;
    private int                          _viewWidth;
    private int                          _viewHeight;
    private boolean                      _opaque;
    /**
     * Set when the surface texture is destroyed so the next onSurfaceTextureAvailable pushes a
     * size change to the superclass.
     */
    private boolean                      _textureDestroyed;
    /**
     * Native renderer handle, 0 when none; volatile, and written only under _nativeRenderLock.
     */
    private volatile long                _nativeRender;
    private boolean                      _surfaceCreated;
    private boolean                      _renderingEnabled;
    private boolean                      _threadPrioritySet;
    /**
     * Null until the first attach or detach, so that first call always goes through; afterwards,
     * repeats of the current state are skipped.
     */
    private Boolean                      _attached;
    private TextureView.SurfaceTextureListener _surfaceTextureListener;
    /**
     * Wall-clock time of the last completed draw, used for throttling.
     */
    private long                         _prevDrawTimeMs;
    private static String LOG_TAG = "render_view";

    // if > 0 - minimal time delta between two frames in ms
    private static int _screen_update_period_ms = 1000 / 24;


    public RenderView(Context context, boolean opaque) throws Voip2.VoipException {
        super(context);

        Log.log(LOG_TAG, "RenderView.c-tor: context=" + context + ", opaque=" + opaque + ", this=" + this);

        _opaque = opaque;

        try {
            // A missing native library surfaces here as UnsatisfiedLinkError and is turned into
            // VoipException.
            _glesVersion = nativeUseShaders() ? 2 : 1;

            super.setEGLContextFactory(new ContextFactory());
            super.setEGLConfigChooser(new ConfigChooser());
            super.setRenderer(this);
            super.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            setPreserveEGLContextOnPause(false);

        } catch (UnsatisfiedLinkError e) {
            throw new Voip2.VoipException("Native library not loaded!");
        }
    }

    public void listenForSurfaceTextureEvents(TextureView.SurfaceTextureListener listener) {
        _surfaceTextureListener = listener;
    }

    private static void SetupSharedEGLContext() {
        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLContext eglContext = egl.eglGetCurrentContext();
        _sharedEGLContext = eglContext;
        Log.log(LOG_TAG, "SetupSharedEGLContext" + (_sharedEGLContext != null ? "Shared context created" : "Failed to create shared context"));
    }

    private static void ReleaseSharedEGLContext() {
        _sharedEGLContext = null;
        Log.log(LOG_TAG, "ReleaseSharedEGLContextFailed to create shared context");
    }

    /**
     * Creates each view's context, sharing objects with the static context when one is set.
     */
    private static class ContextFactory implements GLTextureView.EGLContextFactory {

        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        @Override
        public EGLContext createContext(final EGL10 egl, final EGLDisplay display, final EGLConfig config) {

            // Requests the client version held in _glesVersion; the list ends with EGL_NONE.
            int[] attribs = { EGL_CONTEXT_CLIENT_VERSION, _glesVersion, EGL10.EGL_NONE };

            EGLContext eglContext = egl.eglCreateContext(display, config,
                                                         _sharedEGLContext != null ? _sharedEGLContext : EGL10.EGL_NO_CONTEXT,
                                                         attribs);
            // If sharing with the static context fails, that context is forgotten for all later
            // views and creation is retried unshared.
            if (!checkEglError("ContextFactory eglCreateContext", egl)) {
                _sharedEGLContext = null;
                eglContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribs);
            }

            Log.log(LOG_TAG, "createContext eglContext=" + eglContext + ", _sharedEGLContext=" + _sharedEGLContext);
            return eglContext;
        }

        @Override
        public void destroyContext(final EGL10 egl, final EGLDisplay display, final EGLContext context) {
            egl.eglDestroyContext(display, context);
        }

        private static boolean checkEglError(final String prompt, final EGL10 egl) {
            boolean success = true;
            // eglGetError reports the most recent EGL error on the calling thread and resets it.
            int error       = egl.eglGetError();
            if (error != EGL10.EGL_SUCCESS) {
                Log.log(LOG_TAG, "checkEglError -- error, prompt=" + prompt + ", errCode=" + error);
                success = false;
            }
            return success;
        }
    }

    /**
     * Picks the first config whose colour channel sizes exactly match the view's opacity.
     */
    private class ConfigChooser implements GLTextureView.EGLConfigChooser {

        @Override
        public EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display) {
            int rBits = 8;
            int gBits = 8;
            int bBits = 8;
            int aBits = 8;

            // Opaque views want 5/6/5 colour with no alpha; translucent ones want 8/8/8/8.
            if (_opaque) {
                rBits = 5;
                gBits = 6;
                bBits = 5;
                aBits = 0;
            }

            // Loose filter of at least 4 bits per colour plus a renderable type that depends on
            // _glesVersion; exact sizes are checked below.
            int[] commonAttribs = new int[] {
                EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, (
                    _glesVersion == 1 ? 1 : 4), EGL10.EGL_NONE };

            int[] numConfigs = new int[1];

            // The first call only counts matches; the second fills an array of that size.
            egl.eglChooseConfig(display, commonAttribs, null, 0, numConfigs);
            int numConfigsInt = numConfigs[0];

            if (numConfigsInt <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }

            EGLConfig[] configs = new EGLConfig[numConfigsInt];
            egl.eglChooseConfig(display, commonAttribs, configs, numConfigsInt, numConfigs);

            for (EGLConfig config : configs) {
                // Minimum depth and stencil are 0, so every config passes this test and only the
                // colour sizes decide.
                int zBits = 0;
                int sBits = 0;
                int d     = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int s     = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                if ((d >= zBits) && (s >= sBits)) {
                    int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                    int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                    // The first config with exactly the wanted channel sizes wins; if none match,
                    // null is returned.
                    if ((r == rBits) && (g == gBits) && (b == bBits) && (a == aBits)) {
                        Log.log(LOG_TAG, "chooseConfig: best config: r=" + r + ", g=" + g + ", b=" + b + ", a=" + a);
                        return config;
                    }
                }
            }
            return null;
        }

        private int findConfigAttrib(final EGL10 egl, final EGLDisplay display, final EGLConfig config, int attribute, int defaultValue) {
            int[] value = new int[1];
            // Falls back to defaultValue, 0 here, when the attribute can't be read, which never
            // matches a non-zero colour size.
            return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : defaultValue;
        }
    }

    @SuppressWarnings({ "UnusedDeclaration" })
    private native boolean nativeOnDrawFrame(long nativeObject, int width, int height);

    @SuppressWarnings({ "UnusedDeclaration" })
    private native void nativeOnAttachedToWindow(long nativeObject);

    @SuppressWarnings({ "UnusedDeclaration" })
    private native void nativeOnDetachedFromWindow(long nativeObject);

    private static native boolean nativeUseShaders();


    @Override
    public void onDrawFrame(final GL10 gl) {

        // Throttle: with the default period of 1000/24 = 41 ms, a frame 10 ms after the last one
        // sleeps 31 ms. A delta of zero or less (same millisecond, or the clock moved back) is
        // treated as a full period, so the sleep is 0.
        int delta = (int)(System.currentTimeMillis() - _prevDrawTimeMs);
        if (delta < _screen_update_period_ms) {
            try {
                if (delta <= 0) {
                    delta = _screen_update_period_ms;
                }
                int sleep_ms = _screen_update_period_ms - delta;
                Thread.sleep(sleep_ms);
            } catch (InterruptedException ignored) {
                // ignored
            }
        }

        // Raised once, on the first frame, for whichever thread calls onDrawFrame.
        if (!_threadPrioritySet) {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
            } catch (Exception err) {
                Log.log(LOG_TAG, "onDrawFrame failed to raise thread prio up to THREAD_PRIORITY_URGENT_DISPLAY, err=" + err.getMessage());
            }
            _threadPrioritySet = true;
        }


        _nativeRenderLock.lock();
        try {
            // Native drawing needs a registered handle, rendering enabled and a created surface;
            // otherwise the frame is cleared. Holding the lock keeps DeRegisterNativeObject from
            // zeroing the handle during the native call.
            if ((0L != _nativeRender) && _renderingEnabled && _surfaceCreated) {
                nativeOnDrawFrame(_nativeRender, _viewWidth, _viewHeight);
                _nativeRenderLock.unlock();
                _prevDrawTimeMs = System.currentTimeMillis();
                return;
            }

            gl.glViewport(0, 0, _viewWidth, _viewHeight);
            // Alpha 0 leaves a non-opaque view transparent; opaque views clear to solid black.
            gl.glClearColor(0.f, 0.f, 0.f, _opaque ? 1.f : 0.f);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

            _nativeRenderLock.unlock();
            _prevDrawTimeMs = System.currentTimeMillis();
        } catch (Throwable err) {
            // something wrong in native drawing code
            _nativeRenderLock.unlock();
        }
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        Log.log(LOG_TAG, "RenderView.onSurfaceCreated this=" + this);
        _surfaceCreated = true;
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        Log.log(LOG_TAG, "RenderView.onSurfaceChanged w=" + width + ", h=" + height + ", this=" + this);
        _viewWidth  = width;
        _viewHeight = height;
    }

    /**
     * Runs the native attach or detach under the lock; without a registered handle it does
     * nothing.
     */
    private void doAttachNative(final boolean attach) {
        _nativeRenderLock.lock();
        if (_nativeRender == 0) {
            _nativeRenderLock.unlock();
            return;
        }
        if (attach) {
            nativeOnAttachedToWindow(_nativeRender);
        } else {
            nativeOnDetachedFromWindow(_nativeRender);
        }

        _nativeRenderLock.unlock();
    }

    private void attachNativeContext(final boolean attach) {
        Log.log(LOG_TAG, "RenderView.attachNativeContext attach=" + attach + ", _attached=" + _attached + " this=" + this);
        // Skips repeats of the current state.
        if ((null == _attached) || (_attached != attach)) {

            // Attach runs directly on the caller's thread. Detach is queued with queueEvent, and
            // the caller blocks on the latch until it has run, so the native side is detached
            // before the caller continues.
            if (attach) {
                doAttachNative(true);
            } else {
                final CountDownLatch latch = new CountDownLatch(1);
                queueEvent(() -> {
                    doAttachNative(false);
                    latch.countDown();
                });
                try {
                    latch.await();
                } catch (Throwable err) {
                    Log.log(LOG_TAG, "onDetachedFromWindow error=" + err.getMessage());
                }
            }

            // Recorded even if the wait was interrupted.
            _attached = attach;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
        Log.log(LOG_TAG, "RenderView.onSurfaceTextureAvailable this=" + this + ", surfaceTexture=" + surfaceTexture + ", width=" + width + ", height=" + height);
        super.onSurfaceTextureAvailable(surfaceTexture, width, height);
        attachNativeContext(true);
        // After a destroy, the new texture's size is also passed to the superclass's size-changed
        // handler.
        if (_textureDestroyed) {
            super.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
            _textureDestroyed = false;
        }
        if (null != _surfaceTextureListener) {
            _surfaceTextureListener.onSurfaceTextureAvailable(surfaceTexture, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width, final int height) {
        super.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
        Log.log(LOG_TAG, "onSurfaceTextureSizeChanged w=" + width + ", h=" + height);
        if (null != _surfaceTextureListener) {
            _surfaceTextureListener.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
        Log.log(LOG_TAG, "RenderView.onSurfaceTextureDestroyed this=" + this);
        // Native detach finishes before the listener and the superclass see the destroy.
        attachNativeContext(false);
        if (null != _surfaceTextureListener) {
            _surfaceTextureListener.onSurfaceTextureDestroyed(surfaceTexture);
        }
        _textureDestroyed = true;
        // The superclass's return value decides whether the SurfaceTexture is released.
        return super.onSurfaceTextureDestroyed(surfaceTexture);
    }

    @Override
    public void onAttachedToWindow() {
        Log.log(LOG_TAG, "onAttachedToWindow");
        super.onAttachedToWindow();
        attachNativeContext(true);
    }

    @Override
    public void onDetachedFromWindow() {
        Log.log(LOG_TAG, "onDetachedFromWindow");
        // Detach runs before the superclass handles the removal.
        attachNativeContext(false);
        super.onDetachedFromWindow();
    }

    /**
     * While disabled, frames are cleared instead of drawn natively, even with a registered handle.
     */
    public void EnableRendering(boolean enable) {
        Log.log(LOG_TAG, "RenderView.EnableRendering enable=" + enable + ", this=" + this);
        _renderingEnabled = enable;
    }

    /**
     * Taking the lock waits out any draw or attach in progress before the handle changes.
     */
    public void RegisterNativeObject(long nativeObject) {
        Log.log(LOG_TAG, "RenderView.RegisterNativeObject nativeObject=" + nativeObject + " this=" + this);
        _nativeRenderLock.lock();
        _nativeRender = nativeObject;
        _nativeRenderLock.unlock();
    }

    /**
     * Afterwards, draws clear the surface and attach or detach calls do nothing.
     */
    public void DeRegisterNativeObject() {
        Log.log(LOG_TAG, "RenderView.DeRegisterNativeObject this=" + this);
        _nativeRenderLock.lock();
        _nativeRender = 0;
        _nativeRenderLock.unlock();
    }

    /**
     * Static, so the limit applies to all views. Example: 30 fps gives 33 ms. Values of 0 or less
     * are ignored, and above 1000 the integer period becomes 0, which turns throttling off.
     */
    public void SetMaxRenderFps(final int maxRenderFps) {
        Log.log(LOG_TAG, "RenderView.SetMaxRenderFps maxRenderFps=" + maxRenderFps);
        if (maxRenderFps > 0) {
            _screen_update_period_ms = 1000 / maxRenderFps;
        }
    }


}
