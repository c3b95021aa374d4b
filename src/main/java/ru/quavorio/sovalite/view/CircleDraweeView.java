/*
 * Drawee view whose hierarchy, when built from XML attributes, is rounded as a circle;
 * constructors pass straight to UploadDraweeView.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchyInflater;
import com.facebook.drawee.generic.RoundingParams;

public class CircleDraweeView extends UploadDraweeView {
    public CircleDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public CircleDraweeView(Context context) {
        super(context);
    }

    public CircleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CircleDraweeView(Context context, AttributeSet attrs, int defStyle, int meters) {
        super(context, attrs, defStyle, meters);
    }

    @Override
    protected void inflateHierarchy(Context context, AttributeSet attrs) {
        // The builder keeps every setting read from the attributes; only the rounding params are
        // replaced with a circle before the hierarchy is set, so any rounding given in XML is
        // overridden.
        GenericDraweeHierarchyBuilder builder = GenericDraweeHierarchyInflater.inflateBuilder(context, attrs);
        builder.setRoundingParams(RoundingParams.asCircle());
        setHierarchy(builder.build());
    }
}
