/*
 * Base for attachments drawn as a compact row of a tinted icon, a title and a subtitle that reacts
 * to taps. Subclasses supply the icon, the two texts and the click handler. createView inflates
 * the shared row layout at a fixed 64 dp height, and bindView fills and colors it from those
 * hooks. Colors depend on whether the current theme is dark and whether the message is the user's
 * own.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public abstract class ActionAttachment extends Attachment implements AttachmentRenderer {

    public ActionAttachment() {
        super();
    }

    public ActionAttachment(String d, JSONObject o) {
        super(d, o);
    }

    public abstract int getIconRes();

    public abstract CharSequence getTitleText();

    public abstract CharSequence getSubtitleText();

    public abstract void onClick(View v);

    /**
     * Routes the framework's icon getter to the subclass hook, so both names yield the same
     * resource.
     */
    @Override
    public int getIconResId() {
        return getIconRes();
    }

    @Override
    public CharSequence getTitle() {
        return getTitleText();
    }

    @Override
    public View createView(ViewGroup parent, boolean big, boolean center) {
        // A subclass whose hasView returns false gets null here instead of a row.
        if(!hasView()) return null;
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.attach_action, parent, false);
        // Width wraps the content while height is fixed at 64 dp converted to pixels, replacing
        // whatever size the layout file set.
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, SVApp.dpToPx(64)));
        return v;
    }

    @Override
    public void bindView(AttachmentHolder holder, boolean self, View view) {
        int colorPrimary = SVApp.resolveColor(R.attr.colorPrimary);
        int onPrimaryColor = SVApp.resolveColor(R.attr.onColorPrimary);
        // Inversion happens only for the user's own messages in a light theme. The icon background
        // then takes onColorPrimary and the glyph colorPrimary, the reverse of the normal pairing,
        // and both texts switch to the on-post colors.
        boolean invert = !ColorUtils2.getCurrentTheme().isDark && self;
        ((ImageView) view.findViewById(R.id.iconBg)).setImageTintList(ColorStateList.valueOf(invert ? onPrimaryColor : colorPrimary));
        ((ImageView) view.findViewById(R.id.iconView)).setImageResource(getIconRes());
        ((ImageView) view.findViewById(R.id.iconView)).setColorFilter(invert ? colorPrimary : onPrimaryColor);
        int titleColor = SVApp.resolveColor(invert ? R.attr.onPostColor : R.attr.postColor);
        ((TextView) view.findViewById(R.id.titleView)).setTextColor(titleColor);
        ((TextView) view.findViewById(R.id.titleView)).setText(getTitleText());
        ((TextView) view.findViewById(R.id.subtitleView)).setTextColor(SVApp.resolveColor(invert ? R.attr.onPostSecondaryColor : R.attr.postSecondaryColor));
        ((TextView) view.findViewById(R.id.subtitleView)).setText(getSubtitleText());
        // The whole row is the tap target and forwards to the subclass's onClick.
        view.setOnClickListener(this::onClick);
    }

    /**
     * Subclasses return false when they have nothing to show, which makes createView return null.
     */
    public boolean hasView() {
        return true;
    }
}
