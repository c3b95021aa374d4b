/*
 * Wraps an existing TypedArray and answers almost every attribute lookup by forwarding it to that
 * array, while this object is built against a ThemedResources instance so getResources and getTRes
 * return the themed resources. extractThemeAttrs hands back the attribute array given at
 * construction instead of computing one. getColor also logs each color it returns. getFloat is the
 * one getter that can fall back to this object's own base-class data, and getPositionDescription
 * and recycle also use the base class rather than the wrapped array.
 */
package android.content.res;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import ru.quavorio.sovalite.themes.ThemedResources;
import ru.quavorio.sovalite.utils.Logger;

public class ModTypedArray extends TypedArray {
	/**
	 * Source for every forwarding getter; set once in the constructor and never checked for null.
	 */
	private TypedArray wrapped;
	/**
	 * Returned by reference from extractThemeAttrs, so later changes the caller makes to this
	 * array show through.
	 */
	private int[] attrs;

	public ModTypedArray(ThemedResources res, TypedArray wrapped, int[] attrs) {
		// Binds the base class to the themed resources; the wrapped array keeps whatever Resources
		// it was created with.
		super(res);
		this.wrapped = wrapped;
		this.attrs = attrs;
		Logger.d("sova", "Created ModTypedArray!");
	}

	@Override
	public int[] extractThemeAttrs() {
		return attrs;
	}

	protected ThemedResources getTRes() {
		// The cast matches the type the constructor required for the object passed to super.
		return (ThemedResources) getResources();
	}

	@Override
	public boolean getBoolean(int index, boolean defValue) {
		return wrapped.getBoolean(index, defValue);
	}

	@Override
	public int getColor(int index, int defValue) {
		int color = wrapped.getColor(index, defValue);
		// Logs the value as unsigned hex, so opaque red (-65536) appears as "ffff0000".
		Logger.d("sova", "Returning color " + Integer.toHexString(color));
		return color;
	}

	@Override
	@Nullable
	public ColorStateList getColorStateList(int index) {
		return wrapped.getColorStateList(index);
	}

	@Override
	public int getIndex(int index) {
		return wrapped.getIndex(index);
	}

	@Override
	public CharSequence getText(int index) {
		return wrapped.getText(index);
	}

	@Override
	@Nullable
	public String getString(int index) {
		return wrapped.getString(index);
	}

	@Override
	public String getNonResourceString(int index) {
		return wrapped.getNonResourceString(index);
	}

	@Override
	public int getInt(int index, int defValue) {
		return wrapped.getInt(index, defValue);
	}

	@Override
	public float getFloat(int index, float defValue) {
		// A zero from the wrapped array falls back to this array's own value
		float alpha = wrapped.getFloat(index, defValue);
		// A wrapped result of 0.5 is returned as is; 0f, whether stored or the default 0f, goes to
		// the base class, and so does -0f because -0f != 0f is false.
		if (alpha != 0f) return alpha;
		return super.getFloat(index, defValue);
	}

	@Override
	public int getInteger(int index, int defValue) {
		return wrapped.getInteger(index, defValue);
	}

	@Override
	public int length() {
		return wrapped.length();
	}

	@Override
	public int getIndexCount() {
		return wrapped.getIndexCount();
	}

	@Override
	public float getDimension(int index, float defValue) {
		return wrapped.getDimension(index, defValue);
	}

	@Override
	public int getDimensionPixelOffset(int index, int defValue) {
		return wrapped.getDimensionPixelOffset(index, defValue);
	}

	@Override
	public int getDimensionPixelSize(int index, int defValue) {
		return wrapped.getDimensionPixelSize(index, defValue);
	}

	@Override
	public int getLayoutDimension(int index, String name) {
		return wrapped.getLayoutDimension(index, name);
	}

	@Override
	public int getLayoutDimension(int index, int defValue) {
		return wrapped.getLayoutDimension(index, defValue);
	}

	@Override
	public float getFraction(int index, int base, int pbase, float defValue) {
		return wrapped.getFraction(index, base, pbase, defValue);
	}

	@Override
	public int getResourceId(int index, int defValue) {
		return wrapped.getResourceId(index, defValue);
	}

	@Override
	@Nullable
	public Drawable getDrawable(int index) {
		return wrapped.getDrawable(index);
	}

	@Nullable
	@Override
	@RequiresApi(api = Build.VERSION_CODES.O)
	public Typeface getFont(int index) {
		return wrapped.getFont(index);
	}

	@Override
	public CharSequence[] getTextArray(int index) {
		return wrapped.getTextArray(index);
	}

	@Override
	public boolean getValue(int index, TypedValue outValue) {
		return wrapped.getValue(index, outValue);
	}

	@Override
	public int getType(int index) {
		return wrapped.getType(index);
	}

	@Override
	public boolean hasValue(int index) {
		return wrapped.hasValue(index);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
	@Override
	public boolean hasValueOrEmpty(int index) {
		return wrapped.hasValueOrEmpty(index);
	}

	@Override
	public TypedValue peekValue(int index) {
		return wrapped.peekValue(index);
	}

	@Override
	public String getPositionDescription() {
		// Reads this object's own base state, not the wrapped array's.
		return super.getPositionDescription();
	}

	@Override
	public void recycle() {
		// Only this object's base state is recycled here; the wrapped array is not touched.
		super.recycle();
	}

	@Override
	public int getChangingConfigurations() {
		return wrapped.getChangingConfigurations();
	}
}
