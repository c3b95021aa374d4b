/*
 * Category header whose title text is colored with colorPrimary, through ColorUtils2, each time it
 * is bound.
 */
package ru.quavorio.sovalite.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import ru.quavorio.sovalite.R;

import unnamed.ColorUtils2;

public class StyleablePreferenceCategory extends PreferenceCategory {
	public StyleablePreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public StyleablePreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public StyleablePreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StyleablePreferenceCategory(Context context) {
		super(context);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		TextView category = holder.itemView.findViewById(android.R.id.title);
		// Some category layouts have no title view, so the color is applied only when one is
		// found.
		if (category != null)
			category.setTextColor(ColorUtils2.getColor(R.attr.colorPrimary));
	}
}
