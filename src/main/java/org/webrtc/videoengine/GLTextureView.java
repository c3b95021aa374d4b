/*
 * Draws with a caller-supplied GLSurfaceView.Renderer on a TextureView. The view is its own
 * surface texture listener: an available texture starts a GLThread, size changes are handed to
 * that thread, and destruction stops it and waits for it to end. Events, size changes and the stop
 * flag meet in mEvents, whose monitor the render loop waits on. The thread reads the config
 * chooser, context factory and renderer without checks, so they need to be set before the texture
 * is available.
 */
package org.webrtc.videoengine;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView's rendering model on a TextureView: one GL thread per available surface texture
 * makes the EGL context (through the factory and config chooser), then calls the renderer and runs
 * queued events until the texture is destroyed.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface EGLContextFactory {
        EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config);

        void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
    }

    public interface EGLConfigChooser {
        EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
    }

    private EGLContextFactory mContextFactory;
    private EGLConfigChooser mConfigChooser;
    private GLSurfaceView.Renderer mRenderer;
    /**
     * In RENDERMODE_WHEN_DIRTY the loop draws only after a size change; a queued event wakes it
     * and runs, but does not by itself cause a frame.
     */
    private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean mPreserveEGLContextOnPause;
    /**
     * Queue of pending events, and also the lock and monitor for the size fields and the stop
     * flag.
     */
    private final List<Runnable> mEvents = new ArrayList<>();
    /**
     * Null while no texture exists; queueEvent then runs the event on the caller's thread.
     */
    private GLThread mThread;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextFactory(EGLContextFactory factory) {
        mContextFactory = factory;
    }

    public void setEGLConfigChooser(EGLConfigChooser chooser) {
        mConfigChooser = chooser;
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
    }

    public void setRenderMode(int renderMode) {
        mRenderMode = renderMode;
    }

    public void setPreserveEGLContextOnPause(boolean preserve) {
        mPreserveEGLContextOnPause = preserve;
    }

    /**
     * Runs r on the GL thread, or at once when no surface (and so no GL thread) exists.
     */
    public void queueEvent(Runnable r) {
        if (mThread == null) {
            r.run();
            return;
        }
        synchronized (mEvents) {
            mEvents.add(r);
            mEvents.notifyAll();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mThread = new GLThread(surface, width, height);
        mThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mThread != null)
            mThread.resize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mThread != null) {
            // finish joins the GL thread, so EGL is torn down before the texture is reported
            // destroyed.
            mThread.finish();
            mThread = null;
        }
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class GLThread extends Thread {
        private final SurfaceTexture mSurface;
        private int mWidth;
        private int mHeight;
        /**
         * Starts true so the first pass calls onSurfaceChanged before the first frame.
         */
        private boolean mSizeChanged = true;
        private volatile boolean mDone;

        GLThread(SurfaceTexture surface, int width, int height) {
            super("GLTextureView");
            mSurface = surface;
            mWidth = width;
            mHeight = height;
        }

        void resize(int width, int height) {
            synchronized (mEvents) {
                mWidth = width;
                mHeight = height;
                mSizeChanged = true;
                mEvents.notifyAll();
            }
        }

        void finish() {
            synchronized (mEvents) {
                mDone = true;
                mEvents.notifyAll();
            }
            try {
                join();
            } catch (InterruptedException ignored) {
            }
        }

        @Override
        public void run() {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // The EGL version written into the array is not used.
            egl.eglInitialize(display, new int[2]);
            EGLConfig config = mConfigChooser.chooseConfig(egl, display);
            EGLContext context = mContextFactory.createContext(egl, display, config);
            EGLSurface surface = egl.eglCreateWindowSurface(display, config, mSurface, null);
            egl.eglMakeCurrent(display, surface, surface, context);
            GL10 gl = (GL10) context.getGL();
            mRenderer.onSurfaceCreated(gl, config);
            while (!mDone) {
                Runnable event = null;
                boolean sizeChanged;
                synchronized (mEvents) {
                    // Queued events are taken before any frame is drawn, one per pass.
                    if (!mEvents.isEmpty())
                        event = mEvents.remove(0);
                    else if (mRenderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY && !mSizeChanged) {
                        try {
                            mEvents.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                        // Rechecks mDone and the queue after waking.
                        continue;
                    }
                    sizeChanged = mSizeChanged;
                    // The size flag is cleared only on a drawing pass, so a pass that ran an event
                    // leaves it set for the next frame.
                    if (event == null)
                        mSizeChanged = false;
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                if (sizeChanged)
                    mRenderer.onSurfaceChanged(gl, mWidth, mHeight);
                mRenderer.onDrawFrame(gl);
                egl.eglSwapBuffers(display, surface);
            }
            // Events still queued at stop run here while the context is current, so their GL calls
            // still work.
            synchronized (mEvents) {
                for (Runnable event : mEvents)
                    event.run();
                mEvents.clear();
            }
            // Releases the context from the thread before surface, context and display are
            // destroyed.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
            mContextFactory.destroyContext(egl, display, context);
            egl.eglTerminate(display);
        }
    }
}
