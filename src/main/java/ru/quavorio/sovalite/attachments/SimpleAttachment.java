/*
 * Base for attachments shown as a fixed 64dp row with an icon, title and subtitle. Subclasses
 * supply the icon, texts and click action. createView inflates the row and bind colours and fills
 * it. The panel getters reuse the same icon and texts.
 */
package ru.quavorio.sovalite.attachments;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.themes.ThemeEngine;

public abstract class SimpleAttachment extends Attachment implements RecyclableAttachment {
    @DrawableRes
    public abstract int getIcon();

    public abstract CharSequence getTitle();

    public abstract CharSequence getSubTitle();

    public abstract void onClick(View v);

    /**
     * Subclasses return false to opt out of the standard row, in which case createView returns
     * null.
     */
    public boolean isRealSimpleAttachment() {
        return true;
    }

    @Override
    public int getPanelIcon() {
        return getIcon();
    }

    @Override
    public CharSequence getPanelTitle() {
        return getTitle();
    }

    @Override
    public CharSequence getPanelSubtitle() {
        return getSubTitle();
    }

    @Override
    public View createView(ViewGroup parent, boolean isOutgoing, boolean isChat) {
        if (isRealSimpleAttachment()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_attachment, parent, false);
            // Width wraps content and height is fixed at 64dp, replacing whatever params inflation
            // produced.
            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, SVApp.dp(64)));
            return v;
        } else {
            return null;
        }
    }

    @Override
    public void bind(View v, boolean isOutgoing) {
        int bgTint = SVApp.getThemeColor(R.attr.imAttachBg);
        int attachTint = SVApp.getThemeColor(R.attr.imSelectionColorOut);

        // The outgoing palette applies only to outgoing attachments in a light theme. In a dark
        // theme outgoing rows look like incoming ones. When it applies, the substrate and icon
        // tints swap.
        boolean out = !ThemeEngine.getCurrentTheme().dark && isOutgoing;

        ((ImageView) v.findViewById(R.id.attach_substrate)).setImageTintList(ColorStateList.valueOf(out ? attachTint : bgTint));
        ((ImageView) v.findViewById(R.id.attach_image)).setImageResource(getIcon());
        ((ImageView) v.findViewById(R.id.attach_image)).setColorFilter(out ? bgTint : attachTint);
        int color = SVApp.getThemeColor(out? R.attr.imAttachTitleColorOut : R.attr.imAttachTitleColor);
        ((TextView) v.findViewById(R.id.attach_title)).setTextColor(color);
        ((TextView) v.findViewById(R.id.attach_title)).setText(getTitle());
        ((TextView) v.findViewById(R.id.attach_subtitle)).setTextColor(SVApp.getThemeColor(out? R.attr.imAttachSubtitleColorOut : R.attr.imAttachSubtitleColor));
        ((TextView) v.findViewById(R.id.attach_subtitle)).setText(getSubTitle());
        // Each bind replaces the click listener with the subclass's onClick.
        v.setOnClickListener(this::onClick);
    }
}
