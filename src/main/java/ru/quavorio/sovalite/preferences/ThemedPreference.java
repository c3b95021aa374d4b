/*
 * Preference whose icon, on every bind, is given the colorAccent filter and a fixed square size.
 */
package ru.quavorio.sovalite.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

/**
 * Standard preference, but icon initially colored as @attr/colorAccent
 */
public class ThemedPreference extends Preference {
	public ThemedPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public ThemedPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ThemedPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThemedPreference(Context context) {
		super(context);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		((ImageView) holder.itemView.findViewById(android.R.id.icon)).setColorFilter(SVApp.resolveColor(R.attr.colorAccent));
		// The icon's side comes from SVApp.dpToPx for 28. Its layout params are replaced by new
		// LinearLayout params of that size.
		int size = SVApp.dpToPx(28.0F);
		((ImageView) holder.itemView.findViewById(android.R.id.icon)).setLayoutParams(new LinearLayout.LayoutParams(size, size));
	}
}
