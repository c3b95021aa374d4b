package ru.quavorio.sovalite.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Chat wallpaper: an image, a picture from the gallery or a plain colour. With parallax on, the
 * picture is drawn a little larger than the view and shifts against the tilt of the device.
 */
public class WallpaperView extends SimpleDraweeView implements SensorEventListener {
    public enum Type {
        GALLERY, URL, COLOR
    }

    private static final float SCALE = 1.1f;
    private SensorManager sensorManager;
    private boolean smoothParallax;

    public WallpaperView(Context context) {
        super(context);
    }

    public WallpaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WallpaperView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * animate smooths the movement instead of following every sensor event at once.
     */
    public void startParallax(boolean animate) {
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        if (sensor == null)
            return;
        smoothParallax = animate;
        setScaleX(SCALE);
        setScaleY(SCALE);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stopParallax() {
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
        setScaleX(1f);
        setScaleY(1f);
        setTranslationX(0);
        setTranslationY(0);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The gravity components (at most 9.81 each way) move the picture by up to the margin
        // that the larger scale leaves on each side.
        float maxX = getWidth() * (SCALE - 1) / 2;
        float maxY = getHeight() * (SCALE - 1) / 2;
        float x = Math.max(-1f, Math.min(1f, event.values[0] / SensorManager.GRAVITY_EARTH)) * maxX;
        float y = Math.max(-1f, Math.min(1f, event.values[1] / SensorManager.GRAVITY_EARTH)) * maxY;
        if (smoothParallax) {
            setTranslationX(getTranslationX() + (x - getTranslationX()) * 0.2f);
            setTranslationY(getTranslationY() + (y - getTranslationY()) * 0.2f);
        } else {
            setTranslationX(x);
            setTranslationY(y);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
