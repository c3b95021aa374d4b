/*
 * Plain preference whose bound icon loses any tint, so a colored drawable shows in its own colors.
 */
package ru.quavorio.sovalite.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import ru.quavorio.sovalite.R;

/**
 * {@link androidx.preference.Preference} whose icon has its color filter and tint list removed
 */
public class IconPreference extends Preference {
	public IconPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public IconPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public IconPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IconPreference(Context context) {
		super(context);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// After the id change below, looking up android.R.id.icon again on the same view finds
		// nothing, and the null check covers that case.
		ImageView icon = holder.itemView.findViewById(android.R.id.icon);
		if (icon != null) {
			icon.setId(R.id.preference_custom_icon);
			// Both the color filter and the tint list are cleared, because either one alone would
			// still recolor the drawable.
			icon.setColorFilter(null);
			icon.setImageTintList(null);
		}
	}
}
