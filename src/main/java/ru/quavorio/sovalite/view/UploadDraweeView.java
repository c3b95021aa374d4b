/*
 * A Fresco SimpleDraweeView that stores string attachments by key and, while a photo, graffiti or
 * video upload-id key is present, draws a progress spinner over its image. setProgress turns a
 * 0–100 percentage into the spinner's fraction and redraws the view.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.Map;

import ru.quavorio.sovalite.view.drawable.SpinnerDrawable;

public class UploadDraweeView extends SimpleDraweeView implements AttachmentSource {
    /**
     * Adding one of the three upload-id keys here is what turns the spinner on in onDraw.
     */
    private Map<String, String> attachments = new HashMap<>();
    private SpinnerDrawable progressDrawable = new SpinnerDrawable();

    public UploadDraweeView(Context context) {
        super(context);
        progressDrawable.forceDraw = true;
    }

    public UploadDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressDrawable.forceDraw = true;
    }

    public UploadDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        progressDrawable.forceDraw = true;
    }

    public UploadDraweeView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        progressDrawable.forceDraw = true;
    }

    public UploadDraweeView(Context context, GenericDraweeHierarchy draweeHierarchy) {
        super(context, draweeHierarchy);
        progressDrawable.forceDraw = true;
    }

    @Override
    public boolean hasAttachment(String key) {
        return attachments.containsKey(key);
    }

    @Override
    public String getAttachment(String key) {
        return attachments.get(key);
    }

    public void putAttachment(String key, String value) {
        attachments.put(key, value);
    }

    public void setProgress(int p) {
        // Converts a percentage to a fraction, e.g. 45 becomes 0.45.
        progressDrawable.setProgress((float) p / 100f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (attachments.containsKey("photo_upload_id")
                || attachments.containsKey("graffiti_upload_id")
                || attachments.containsKey("video_upload_id")) {
            // The spinner covers the whole view.
            progressDrawable.setBounds(0, 0, getWidth(), getHeight());
            progressDrawable.draw(canvas);
            // Each draw asks for another frame, so the view keeps redrawing for as long as an
            // upload key remains.
            invalidate();
        }
    }
}
