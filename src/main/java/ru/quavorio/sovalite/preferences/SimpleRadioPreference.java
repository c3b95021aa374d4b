/*
 * Radio-style preference with its own layout. A single checked flag drives both the radio's
 * checked state and its tint. setChecked and a click both change the flag and then rebind, and the
 * radio button itself is made non-clickable so that only the row handles taps.
 */
package ru.quavorio.sovalite.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import ru.quavorio.sovalite.R;

import unnamed.ColorUtils2;

public class SimpleRadioPreference extends Preference {
	/**
	 * The only source of the radio's state; bindViews copies it into the button on every bind.
	 */
	private boolean checked;

	public SimpleRadioPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setLayoutResource(R.layout.preference_radio);
	}

	public SimpleRadioPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setLayoutResource(R.layout.preference_radio);
	}

	public SimpleRadioPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_radio);
	}

	public SimpleRadioPreference(Context context) {
		super(context);
		setLayoutResource(R.layout.preference_radio);
	}

	/**
	 * The only way to clear the radio, since clicks only set it.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		notifyChanged();
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		bindViews(holder.itemView);
	}

	// A click only ever selects the radio, it never clears it
	@SuppressLint("RestrictedApi")
	@Override
	protected void performClick(View view) {
		// super runs the normal click handling, including any click listener, before the flag is
		// set, so a listener still sees the old value.
		super.performClick(view);
		if (!checked)
			checked = true;
		// Rebinds the clicked view right away so the radio updates at once; notifyChanged then has
		// the list bind the row again.
		bindViews(view);
		notifyChanged();
	}

	private void bindViews(View view) {
		AppCompatRadioButton button = view.findViewById(R.id.preference_radio_button);
		// A checked radio is tinted with the colorAccent color from ColorUtils2 and an unchecked
		// one with textColorSecondary.
		button.setSupportButtonTintList(ColorStateList.valueOf(ColorUtils2.getColor(checked ? R.attr.colorAccent : android.R.attr.textColorSecondary)));
		button.setChecked(checked);
		// Keeps the button from taking touches itself, so a tap reaches the row and goes through
		// performClick.
		button.setClickable(false);
		((TextView) view.findViewById(android.R.id.title)).setText(getTitle());
	}
}
