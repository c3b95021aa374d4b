/*
 * The app's own addition to the image viewer library, kept in the library's package so that it
 * reaches the viewer's parts: swipe-to-dismiss for the viewer. A vertical drag moves the images and
 * fades the background; a drag past a quarter of the height closes the viewer, a shorter one
 * springs back. animateIn opens the viewer from the place of the tapped thumbnail.
 */
package com.stfalcon.frescoimageviewer;

import android.view.MotionEvent;
import android.view.View;

import ru.quavorio.sovalite.view.photo.PhotoViewerOverlay;

public class ModSTDListener implements View.OnTouchListener {
    private final ImageViewerView view;
    private float downY;
    private boolean dragging;

    private ModSTDListener(ImageViewerView view) {
        this.view = view;
    }

    public static ModSTDListener install(ImageViewer viewer) {
        ImageViewerView view = viewerView(viewer);
        ModSTDListener listener = new ModSTDListener(view);
        view.pager.setOnTouchListener(listener);
        return listener;
    }

    static ImageViewerView viewerView(ImageViewer viewer) {
        try {
            java.lang.reflect.Field field = ImageViewer.class.getDeclaredField("viewer");
            field.setAccessible(true);
            return (ImageViewerView) field.get(viewer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens from the bounds of a view that shows the same image.
     */
    public void animateIn(View from, View root) {
        PhotoViewerOverlay.ItemRect rect = new PhotoViewerOverlay.ItemRect(from);
        animateIn(rect, root);
    }

    /**
     * Opens from a rect on screen; an invisible rect just fades the viewer in.
     */
    public void animateIn(PhotoViewerOverlay.ItemRect rect, View root) {
        View container = view.dismissContainer;
        view.backgroundView.setAlpha(0f);
        view.backgroundView.animate().alpha(1f).setDuration(200).start();
        if (rect == null || !rect.visible || root.getWidth() == 0 || root.getHeight() == 0) {
            container.setAlpha(0f);
            container.animate().alpha(1f).setDuration(200).start();
            return;
        }
        int[] location = new int[2];
        root.getLocationOnScreen(location);
        float scale = Math.max((float) rect.bounds.width() / root.getWidth(), (float) rect.bounds.height() / root.getHeight());
        container.setPivotX(0);
        container.setPivotY(0);
        container.setScaleX(scale);
        container.setScaleY(scale);
        container.setTranslationX(rect.bounds.left - location[0]);
        container.setTranslationY(rect.bounds.top - location[1]);
        container.animate().scaleX(1f).scaleY(1f).translationX(0).translationY(0).setDuration(200).start();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE: {
                float dy = event.getRawY() - downY;
                if (!dragging && Math.abs(dy) > v.getHeight() / 20f) dragging = true;
                if (!dragging) return false;
                view.dismissContainer.setTranslationY(dy);
                float fraction = Math.min(1f, Math.abs(dy) / (v.getHeight() / 2f));
                view.backgroundView.setAlpha(1f - fraction);
                if (view.overlayView != null) view.overlayView.setAlpha(1f - fraction);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!dragging) return false;
                dragging = false;
                float dy = event.getRawY() - downY;
                if (Math.abs(dy) > v.getHeight() / 4f) {
                    view.dismiss();
                } else {
                    view.dismissContainer.animate().translationY(0).setDuration(150).start();
                    view.backgroundView.animate().alpha(1f).setDuration(150).start();
                    if (view.overlayView != null) view.overlayView.animate().alpha(1f).setDuration(150).start();
                }
                return true;
            }
        }
        return false;
    }
}
