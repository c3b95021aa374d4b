package ru.quavorio.sovalite.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import ru.quavorio.sovalite.core.AppSettings;
import unnamed.Reflect;

public class SLViewPager extends ViewPager {
	private boolean isClickable = true;
	public boolean transactionPending = false;
	public boolean swipeDisabled = false;

	public SLViewPager(@NonNull Context context) {
		super(context);
		setMyScroller();
	}

	public SLViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		setMyScroller();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Both touch paths refuse events while transactionPending or swipeDisabled is set or
		// swipe-back is off in AppSettings. Any of them alone stops the pager from being dragged. All
		// are re-read on every event.
		return !transactionPending && !swipeDisabled && AppSettings.isSwipeBack() && super.onInterceptTouchEvent(ev);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent ev) {
		return !transactionPending && !swipeDisabled && AppSettings.isSwipeBack() && super.onTouchEvent(ev);
	}

	public void setDisableTouch(boolean disableTouch) {
		isClickable = !disableTouch;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With touch disabled, every event is consumed here and never reaches the pager or its
		// children.
		if (isClickable) {
			return super.dispatchTouchEvent(ev);
		}
		return true;
	}
	// Replaces ViewPager's private scroller so page changes use a fixed duration
	private void setMyScroller() {
		Reflect.setField(this, ViewPager.class, "mScroller", new MyScroller(getContext()));
	}
	/**
	 * Installed in place of ViewPager's own scroller, so every page change uses the timing below.
	 */
	public class MyScroller extends Scroller {
		public MyScroller(Context context) {
			super(context, new DecelerateInterpolator());
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// The requested duration is ignored. Every scroll, including smooth setCurrentItem,
			// takes 200 ms.
			super.startScroll(startX, startY, dx, dy, 200);
		}
	}
}
