/*
 * Circular avatar view that, besides the drawee image, paints a rounded gradient derived from an
 * id, with the uppercased first letter of a name on top. setAvatar, setDefaultAvatar and both
 * setCurrentAvatar overloads store the id, name or default flag, rebuild the gradient and
 * invalidate. onDraw puts the disc under the image when a real photo is expected, so the image
 * covers it, and over the image when the avatar is a default one.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import ru.quavorio.sovalite.core.api.UserProfile;
import unnamed.Conversation;
import unnamed.DrawableUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

public class AvatarImageView extends CircleDraweeView {
    private int avatarId;
    private String avatarName;
    private boolean defaultAvatar;

    /**
     * Every constructor makes this paint white, bold linear text; its size is set on each draw
     * from the view size.
     */
    private TextPaint textPaint = new TextPaint();
    private Rect textBounds = new Rect();
    private GradientDrawable avatarDrawable;

    public AvatarImageView(Context context) {
        super(context);

        textPaint.setColor(Color.WHITE);
        textPaint.setLinearText(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        textPaint.setColor(Color.WHITE);
        textPaint.setLinearText(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        textPaint.setColor(Color.WHITE);
        textPaint.setLinearText(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        textPaint.setColor(Color.WHITE);
        textPaint.setLinearText(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public AvatarImageView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);

        textPaint.setColor(Color.WHITE);
        textPaint.setLinearText(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void updateDrawable() {
        avatarDrawable = DrawableUtils.roundedGradient(avatarId);
    }

    /**
     * Nothing is redrawn and the gradient is kept, but with avatarName null onDraw draws no disc
     * or initial.
     */
    public void clearAvatar() {
        this.avatarId = 0;
        this.avatarName = null;
    }

    public void setAvatar(int avatarId, String name) {
        this.avatarId = avatarId;
        this.avatarName = name;
        updateDrawable();

        invalidate();
    }

    public void setDefaultAvatar(boolean def) {
        this.defaultAvatar = def;
        updateDrawable();

        invalidate();
    }

    public void setCurrentAvatar(UserProfile user) {
        this.avatarId = user.id;
        this.avatarName = user.getFullName();
        this.defaultAvatar = !user.hasPhoto;
        updateDrawable();

        invalidate();
    }

    public void setCurrentAvatar(Conversation conversation) {
        this.avatarId = conversation.peerId;
        this.avatarName = conversation.title;
        // Default means both photo URLs are null or both are empty; one null with the other empty,
        // or either one non-empty, counts as having a photo.
        this.defaultAvatar = (conversation.photo200 == null && conversation.photo100 == null) ||
                (conversation.photo200 != null && conversation.photo200.isEmpty() &&
                        conversation.photo100 != null && conversation.photo100.isEmpty());
        updateDrawable();

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (avatarName != null && !defaultAvatar && avatarDrawable != null) drawInitial(canvas);

        super.onDraw(canvas);

        if (avatarName != null && defaultAvatar && avatarDrawable != null) drawInitial(canvas);
    }

    private void drawInitial(Canvas canvas) {
        // Bounds run from the top-left padding to the view size minus the right and bottom
        // padding; width and height here still include the right and bottom padding and also drive
        // text size and centring.
        int width = getWidth() - getPaddingLeft();
        int height = getHeight() - getPaddingTop();
        avatarDrawable.setSize(width, height);
        avatarDrawable.setBounds(
                getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + width - getPaddingRight(), getPaddingTop() + height - getPaddingBottom()
        );
        avatarDrawable.draw(canvas);
        // Text is 35% of the larger side, e.g. 35 px for a 100 x 100 view with no padding.
        textPaint.setTextSize(Math.max(width, height) * 0.35f);
        // An empty name gets the gradient disc only, with no initial.
        if (avatarName.isEmpty()) return;
        String initial = String.valueOf(avatarName.charAt(0)).toUpperCase();
        textPaint.getTextBounds(initial, 0, initial.length(), textBounds);

        // textBounds.top is negative above the baseline, so subtracting it drops the baseline to
        // centre the glyph; with width and height 100, bounds right 24 and top -25, the letter
        // draws at x 38 and y 62.5.
        float drawAtX = (width - textBounds.right + getPaddingLeft()) / 2f;
        float drawAtY = (height - textBounds.top + getPaddingTop()) / 2f;
        canvas.drawText(initial, drawAtX, drawAtY, textPaint);
    }
}
