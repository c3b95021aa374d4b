package org.webrtc.videoengine;

/**
 * The capture size and frame rate asked for by the engine.
 */
public class CaptureCapabilityAndroid {
    public int width;
    public int height;
    public int maxFPS;
}
