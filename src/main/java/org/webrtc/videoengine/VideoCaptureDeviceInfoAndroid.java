package org.webrtc.videoengine;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera facts that VideoCapture and the engine share.
 */
public class VideoCaptureDeviceInfoAndroid {

    /**
     * One camera as the engine knows it; nativeCapture is the engine's handle for its frames.
     */
    public static class AndroidVideoCaptureDevice {
        public boolean frontCamera;
        public int index;
        public int cameraOrientation;
        public long nativeCapture;
        public boolean canFlash;
        public boolean canTorch;
    }

    /**
     * Records which flash modes the opened camera's parameters offer.
     */
    public static void updateSupportedMode(AndroidVideoCaptureDevice device, Camera.Parameters parameters) {
        if (device == null || parameters == null)
            return;
        List<String> flashModes = parameters.getSupportedFlashModes();
        device.canFlash = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON);
        device.canTorch = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * The narrowest supported preview fps range (in fps * 1000) that holds fps, as {min, max}, or
     * an empty array when none does.
     */
    public static int[] getIntervalForFps(Camera.Parameters parameters, int fps) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        int[] best = new int[0];
        if (ranges == null)
            return best;
        int wanted = fps * 1000;
        for (int[] range : ranges) {
            int min = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            if (min <= wanted && wanted <= max && (best.length == 0 || max - min < best[1] - best[0]))
                best = new int[] {min, max};
        }
        return best;
    }
}
