package ru.quavorio.sovalite.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

/**
 * The password field of the login form: a text input layout with a show/hide toggle for the
 * password.
 */
public class SmartPasswordTextInputLayout extends TextInputLayout {
	public SmartPasswordTextInputLayout(Context context) {
		this(context, null);
	}

	public SmartPasswordTextInputLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEndIconMode(END_ICON_PASSWORD_TOGGLE);
	}
}
