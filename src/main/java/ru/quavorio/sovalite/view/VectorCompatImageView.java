package ru.quavorio.sovalite.view;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that also shows vector drawables on older platforms, through AppCompat's
 * resource loading.
 */
public class VectorCompatImageView extends AppCompatImageView {
    public VectorCompatImageView(Context context) {
        super(context);
    }
}
