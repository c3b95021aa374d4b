/*
 * Stand-in for the stfalcon FrescoImageViewer library (package com.stfalcon.frescoimageviewer),
 * which no package registry serves. Only the members this app calls: a full-screen dialog that
 * pages through image URLs with Fresco, starting at a position, reporting page changes, with
 * an overlay view and a dismiss listener, with show(), getUrl() and onDismiss(). The app reaches into the private fields "dialog" and "viewer"
 * (and the viewer's "pager", "dismissContainer" and "overlayView") by reflection, so they keep
 * these names.
 */
package com.stfalcon.frescoimageviewer;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import java.util.ArrayList;
import java.util.List;

public class ImageViewer implements DialogInterface.OnKeyListener {
    private final AppCompatDialog dialog;
    private final ImageViewerView viewer;
    private final OnDismissListener onDismissListener;

    protected ImageViewer(Builder<?> builder) {
        List<String> urls = new ArrayList<>();
        for (Object item : builder.items) urls.add(String.valueOf(item));
        viewer = new ImageViewerView(builder.context, urls, builder.startPosition, builder.imageChangeListener);
        viewer.setOnDismissListener(this::onDismiss);
        if (builder.overlayView != null) {
            viewer.overlayView = builder.overlayView;
            viewer.dismissContainer.addView(builder.overlayView);
        }
        onDismissListener = builder.onDismissListener;
        dialog = new AppCompatDialog(builder.context, ru.quavorio.sovalite.R.style.Theme_AppCompat_NoActionBar);
        dialog.setContentView(viewer);
        dialog.setOnKeyListener(this);
    }

    public void show() {
        dialog.show();
    }

    /**
     * The URL of the image on screen.
     */
    public String getUrl() {
        return viewer.getUrl();
    }

    public void onDismiss() {
        dialog.dismiss();
        if (onDismissListener != null) onDismissListener.onDismiss();
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            onDismiss();
            return true;
        }
        return false;
    }

    public interface OnImageChangeListener {
        void onImageChange(int position);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> items;
        private int startPosition;
        private OnImageChangeListener imageChangeListener;
        private View overlayView;
        private OnDismissListener onDismissListener;

        public Builder(Context context, List<T> items) {
            this.context = context;
            this.items = items;
        }

        public Builder<T> setStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public Builder<T> setImageChangeListener(OnImageChangeListener listener) {
            imageChangeListener = listener;
            return this;
        }

        public Builder<T> setOverlayView(View view) {
            overlayView = view;
            return this;
        }

        public Builder<T> setOnDismissListener(OnDismissListener listener) {
            onDismissListener = listener;
            return this;
        }

        public ImageViewer build() {
            return new ImageViewer(this);
        }
    }
}
