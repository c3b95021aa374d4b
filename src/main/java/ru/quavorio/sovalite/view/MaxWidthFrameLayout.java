/*
 * A FrameLayout that limits the width it is measured with to a maximum, read from the maxWidth
 * attribute or set in code. The parent's width mode and the height spec pass through unchanged.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import ru.quavorio.sovalite.R;

// A FrameLayout that has maximal width.
public class MaxWidthFrameLayout extends FrameLayout
{
	/**
	 * 0 means no limit. Only the two- and four-argument constructors read the maxWidth attribute;
	 * the others start at 0.
	 */
	private int mMaxWidth;

	public MaxWidthFrameLayout(Context context)
	{
		super(context);
	}

	public MaxWidthFrameLayout(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		// Index 0 of the TypedArray is maxWidth because it is the only attribute requested, and
		// the array is recycled after reading.
		TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{R.attr.maxWidth});
		mMaxWidth = a.getDimensionPixelSize(0, 0);
		a.recycle();
	}

	public MaxWidthFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public MaxWidthFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);

		TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{R.attr.maxWidth});
		mMaxWidth = a.getDimensionPixelSize(0, 0);
		a.recycle();
	}

	public void setMaxWidth(int maxWidth)
	{
		// No new layout is requested, so the limit applies from the next measure pass.
		mMaxWidth = maxWidth;
	}

	public int getMaxWidth()
	{
		return mMaxWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (mMaxWidth != 0)
		{
			// For example, an EXACTLY 1200 spec with a limit of 800 becomes EXACTLY 800, while a
			// parent offering 600 keeps 600.
			width = Math.min(width, mMaxWidth);
		}
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
