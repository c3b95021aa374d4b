/*
 * Switch preference whose icon gets the colorControlNormal color filter on every bind, after the
 * normal switch binding.
 */
package ru.quavorio.sovalite.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class ThemedSwitchPreference extends SwitchPreferenceCompat {
	public ThemedSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public ThemedSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ThemedSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThemedSwitchPreference(Context context) {
		super(context);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		((ImageView) holder.itemView.findViewById(android.R.id.icon)).setColorFilter(SVApp.resolveColor(R.attr.colorControlNormal));
	}
}
