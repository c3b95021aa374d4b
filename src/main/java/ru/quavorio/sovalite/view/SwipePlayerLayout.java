/*
 * Stacks three children (content at index 0, a dark overlay at 1 and a player at 2) and moves them
 * all from one slideOffset value. At 0 the player sits as a mini bar above the bottom padding, and
 * at 1 it rises to offsetY plus peekHeight. Negative values push it past the bottom while hidden.
 * Touches pass through dispatchTouchEvent into a GestureDetector: its scroll handler turns
 * vertical drags into slideOffset changes, and its fling handler calls expand or collapse. expand,
 * collapse and setHidden animate slideOffset with rebound springs, and each change ends in
 * updateLayout, which places, scales and fades the children and reports progress to the
 * SlidingListener. The gesture and animation paths share the swiping, animating and
 * gestureRejected flags, and resetGesture clears them together.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import java.util.ArrayList;

import ru.quavorio.sovalite.SVApp;

import androidx.core.view.GestureDetectorCompat;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

public class SwipePlayerLayout extends FrameLayout
{
	// spring used for expand, collapse and hide animations
	private static final SpringConfig springConfig = SpringConfig.fromOrigamiTensionAndFriction(80, 11);
	/**
	 * hidden starts true, so the player begins below the swipe range. expanded is set only when
	 * expand() finishes while hidden, which lets onFling act on a player opened from the hidden
	 * state.
	 */
	private boolean gestureRejected, hidden = true, outlineApplied, animating, swiping, swipesLocked, expanded, dockHideAllowed;
	/**
	 * slideOffset is the shared position: 0 is collapsed, 1 is expanded and negative is hidden.
	 * dragStartOffset is the offset a swipe or animation began from, in the same units, and
	 * resetGesture puts it back to 0.
	 */
	private float slideOffset, dragStartOffset;
	/**
	 * offsetY is the top inset for the expanded player. bottomTouchPadding is a strip at the
	 * bottom left out of the swipe range. touchSlop is the platform's scaled slop, used to decide
	 * when a scroll becomes a swipe.
	 */
	private int offsetY, bottomTouchPadding, touchSlop;
	private GestureDetectorCompat gestureDetector;
	private Paint paint = new Paint();
	private SlidingListener slidingListener;
	private SpringSystem animators = SpringSystem.create();
	private Spring animator;
	private Rect visibleRect = new Rect();
	private View dockView;
	/**
	 * Corner radius reached at slideOffset 1. The outline scales it linearly, so at 0.5 the
	 * corners are 8dp.
	 */
	private int cornerRadius = SVApp.dpToPx(16);

	private ViewOutlineProvider outlineProvider = new ViewOutlineProvider()
	{
		@Override
		public void getOutline(View view, Outline outline)
		{
			// Reads the live slideOffset, so the outline stays stale until invalidateOutline is
			// called; updateLayout does that after each move.
			outline.setRoundRect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight(), cornerRadius * slideOffset);
		}
	};

	/**
	 * handleHeight is the mini player height, read from a dimension resource. peekHeight (32dp) is
	 * added to offsetY to give the expanded player top.
	 */
	private final int handleHeight = getResources().getDimensionPixelSize(2131165549), peekHeight = SVApp.dpToPx(32);

	/**
	 * Pixel distance of a full swipe. It is negative before the view has a height, because the
	 * padding and handle are subtracted from 0, which is why setHidden and onMeasure check for a
	 * negative result.
	 */
	private int getMaxSwipeHeight()
	{
		return getHeight() - bottomTouchPadding - handleHeight;
	}

	/**
	 * Maps a drag to an offset in [0, 1]: the start offset in pixels plus the upward travel since
	 * the down event, clamped to the swipe range and divided by it. With a range of 800, a start
	 * of 0.25 and a 100px upward drag, 200 + 100 = 300 gives 0.375; dragging far enough down
	 * clamps to 0.
	 */
	private float computeSlideOffset(MotionEvent e1, MotionEvent e2)
	{
		float maxSwipeHeight = getMaxSwipeHeight();
		return Math.max(0, Math.min(maxSwipeHeight, dragStartOffset * maxSwipeHeight + e1.getY() - e2.getY()) / maxSwipeHeight);
	}

	/**
	 * Upward travel since the down event as a fraction of the swipe range. A downward drag gives
	 * 0, and a drag longer than the range gives 1.
	 */
	private float computeDragFraction(MotionEvent e1, MotionEvent e2)
	{
		float maxSwipeHeight = getMaxSwipeHeight();
		return Math.max(0, Math.min(maxSwipeHeight, e1.getY() - e2.getY()) / maxSwipeHeight);
	}

	/**
	 * Builds the gesture detector that drives swiping; the other three constructors build the same
	 * listener, so gesture rules must be changed in all four. setWillNotDraw(false) is needed for
	 * onDraw to run on a ViewGroup.
	 */
	public SwipePlayerLayout(Context context)
	{
		super(context);
		paint.setColor(0xFF000000);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// returns true if we're not animating
				return !animating;
			}

			// Returns true only while this layout owns the drag. A rejected gesture stays rejected
			// until resetGesture, so a drag that began as a content scroll never turns into a
			// swipe midway.
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				if(animating) return false;
				if(hidden && slideOffset <= 0) return false; // when hidden don't care about scrolls
				if(gestureRejected) return false; // this gesture is handled somewhere else
				if(swiping)
				{
					slideOffset = computeSlideOffset(e1, e2);
					updateLayout();
					return true;
				}
				// not swiping yet, check whether this scroll starts a gesture
				if(Math.abs(distanceY) < touchSlop || Math.abs(distanceY) < Math.abs(distanceX) * 1.5f) // not enough movement along Y axis for a gesture
				{
					gestureRejected = true;
					return false;
				}

				if (getChildCount() != 3 || !(getContentView() instanceof ViewGroup))
				{
					gestureRejected = true;
					return false;
				}

				// Handle zone test, where handleOffset is 1 when collapsed and 0 when expanded.
				// With height 1000, padding 100 and handle 60, the bottom edge is 900: collapsed,
				// the zone is y in [840, 900), and expanded, it is everything above 900. Touches
				// in the zone swipe even over scrollable content.
				final float handleOffset = 1 - Math.max(0, Math.min(1, slideOffset));
				final float handleScrollFraction = e2.getY();
				final float handleScrollY = getHeight() - bottomTouchPadding;
				if(hasScrollableChild((ViewGroup) getContentView(), e2, visibleRect) && !(handleScrollFraction >= (handleScrollY * handleOffset) - handleHeight
				        && handleScrollFraction < handleScrollY))
				{
					gestureRejected = true; // scrollable content outside the handle area gets this gesture
					return false;
				}

				// let's start a gesture
				dragStartOffset = slideOffset += computeDragFraction(e1, e2);
				swiping = true;
				if (slidingListener != null)
					slidingListener.onSwipeStarted(SwipePlayerLayout.this);
				// cancel touches in content and player
				getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
				getPlayerView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
				updateLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// Flings skip the slop test but repeat the scrollable-content check. Velocity at
				// or below -600 px/s (upward) expands and at or above 600 collapses; slower flings
				// return false and leave the decision to the touch-up snap in dispatchTouchEvent.
				// swiping is cleared first because expand and collapse return early while it is
				// set.
				if (gestureRejected || e1 == null || e2 == null || swipesLocked || (hidden && !expanded))
					return false;
				final float handleOffset = 1 - Math.max(0, Math.min(1, slideOffset));
				final float handleScrollFraction = e2.getY();
				final float handleScrollY = getHeight() - bottomTouchPadding;
				if(hasScrollableChild((ViewGroup) getContentView(), e2, visibleRect) && !(handleScrollFraction >= (handleScrollY * handleOffset) - handleHeight
						&& handleScrollFraction < handleScrollY)) return false;
				if (velocityY <= -600)
				{
					swiping = false;
					if(slidingListener != null)
						slidingListener.onSwipeFinished(SwipePlayerLayout.this);
					expand();
					return true;
				}
				else if (velocityY >= 600)
				{
					swiping = false;
					if(slidingListener != null)
						slidingListener.onSwipeFinished(SwipePlayerLayout.this);
					collapse();
					return true;
				}
				return false;
			}
		});
		setWillNotDraw(false);
	}

	/**
	 * Same detector setup as the Context-only constructor.
	 */
	public SwipePlayerLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setColor(0xFF000000);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return !animating;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				if(animating) return false;
				if(hidden && slideOffset <= 0) return false;
				if(gestureRejected) return false;

				if(swiping)
				{
					slideOffset = computeSlideOffset(e1, e2);
					updateLayout();
					return true;
				}

				if(Math.abs(distanceY) < touchSlop || Math.abs(distanceY) < Math.abs(distanceX) * 1.5f)
				{
					gestureRejected = true;
					return false;
				}

				if (getChildCount() != 3 || !(getContentView() instanceof ViewGroup))
				{
					gestureRejected = true;
					return false;
				}
				final float handleOffset = 1 - Math.max(0, Math.min(1, slideOffset));
				final float handleScrollFraction = e2.getY();
				final float handleScrollY = getHeight() - bottomTouchPadding;

				if(hasScrollableChild((ViewGroup) getContentView(), e2, visibleRect) && !(handleScrollFraction >= (handleScrollY * handleOffset) - handleHeight
						&& handleScrollFraction < handleScrollY))
				{
					gestureRejected = true;
					return false;
				}

				// The travel made before the slop was passed is added to slideOffset and stored as
				// dragStartOffset. computeSlideOffset adds this to the total travel from the down
				// event on each later scroll.
				dragStartOffset = slideOffset += computeDragFraction(e1, e2);
				swiping = true;
				if (slidingListener != null)
					slidingListener.onSwipeStarted(SwipePlayerLayout.this);
				getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
				getPlayerView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
				updateLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				if (gestureRejected || e1 == null || e2 == null || swipesLocked || (hidden && !expanded)) return false;
				final float handleOffset = 1 - Math.max(0, Math.min(1, slideOffset));
				final float handleScrollFraction = e2.getY();
				final float handleScrollY = getHeight() - bottomTouchPadding;
				if(hasScrollableChild((ViewGroup) getContentView(), e2, visibleRect) && !(handleScrollFraction >= (handleScrollY * handleOffset) - handleHeight
						&& handleScrollFraction < handleScrollY)) return false;
				if (velocityY <= -600)
				{
					swiping = false;
					if(slidingListener != null)
						slidingListener.onSwipeFinished(SwipePlayerLayout.this);
					expand();
					return true;
				}
				else if (velocityY >= 600)
				{
					swiping = false;
					if(slidingListener != null)
						slidingListener.onSwipeFinished(SwipePlayerLayout.this);
					collapse();
					return true;
				}
				return false;
			}
		});
		setWillNotDraw(false);
	}

	public SwipePlayerLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		paint.setColor(0xFF000000);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return !animating;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				if(animating) return false;
				if(hidden && slideOffset <= 0) return false;
				if(gestureRejected) return false;

				if(swiping)
				{
					slideOffset = computeSlideOffset(e1, e2);
					updateLayout();
					return true;
				}

				if(Math.abs(distanceY) < touchSlop || Math.abs(distanceY) < Math.abs(distanceX) * 1.5f)
				{
					gestureRejected = true;
					return false;
				}

				if (getChildCount() != 3 || !(getContentView() instanceof ViewGroup))
				{
					gestureRejected = true;
					return false;
				}
				final float handleOffset = 1 - Math.max(0, Math.min(1, slideOffset));
				final float handleScrollFraction = e2.getY();
				final float handleScrollY = getHeight() - bottomTouchPadding;

				if(hasScrollableChild((ViewGroup) getContentView(), e2, visibleRect) && !(handleScrollFraction >= (handleScrollY * handleOffset) - handleHeight
						&& handleScrollFraction < handleScrollY))
				{
					gestureRejected = true;
					return false;
				}

				dragStartOffset = slideOffset += computeDragFraction(e1, e2);
				swiping = true;
				if (slidingListener != null)
					slidingListener.onSwipeStarted(SwipePlayerLayout.this);
				getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
				getPlayerView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
				updateLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				if (gestureRejected || e1 == null || e2 == null || swipesLocked || (hidden && !expanded)) return false;
				final float handleOffset = 1 - Math.max(0, Math.min(1, slideOffset));
				final float handleScrollFraction = e2.getY();
				final float handleScrollY = getHeight() - bottomTouchPadding;
				if(hasScrollableChild((ViewGroup) getContentView(), e2, visibleRect) && !(handleScrollFraction >= (handleScrollY * handleOffset) - handleHeight
						&& handleScrollFraction < handleScrollY)) return false;
				if (velocityY <= -600)
				{
					swiping = false;
					if(slidingListener != null)
						slidingListener.onSwipeFinished(SwipePlayerLayout.this);
					expand();
					return true;
				}
				else if (velocityY >= 600)
				{
					swiping = false;
					if(slidingListener != null)
						slidingListener.onSwipeFinished(SwipePlayerLayout.this);
					collapse();
					return true;
				}
				return false;
			}
		});
		setWillNotDraw(false);
	}

	public SwipePlayerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		paint.setColor(0xFF000000);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return !animating;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				if(animating) return false;
				if(hidden && slideOffset <= 0) return false;
				if(gestureRejected) return false;

				if(swiping)
				{
					slideOffset = computeSlideOffset(e1, e2);
					updateLayout();
					return true;
				}

				if(Math.abs(distanceY) < touchSlop || Math.abs(distanceY) < Math.abs(distanceX) * 1.5f)
				{
					gestureRejected = true;
					return false;
				}

				if (getChildCount() != 3 || !(getContentView() instanceof ViewGroup))
				{
					gestureRejected = true;
					return false;
				}
				final float handleOffset = 1 - Math.max(0, Math.min(1, slideOffset));
				final float handleScrollFraction = e2.getY();
				final float handleScrollY = getHeight() - bottomTouchPadding;

				if(hasScrollableChild((ViewGroup) getContentView(), e2, visibleRect) && !(handleScrollFraction >= (handleScrollY * handleOffset) - handleHeight
						&& handleScrollFraction < handleScrollY))
				{
					gestureRejected = true;
					return false;
				}

				dragStartOffset = slideOffset += computeDragFraction(e1, e2);
				swiping = true;
				if (slidingListener != null)
					slidingListener.onSwipeStarted(SwipePlayerLayout.this);
				getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
				getPlayerView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
				updateLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				if (gestureRejected || e1 == null || e2 == null || swipesLocked || (hidden && !expanded)) return false;
				final float handleOffset = 1 - Math.max(0, Math.min(1, slideOffset));
				final float handleScrollFraction = e2.getY();
				final float handleScrollY = getHeight() - bottomTouchPadding;
				if(hasScrollableChild((ViewGroup) getContentView(), e2, visibleRect) && !(handleScrollFraction >= (handleScrollY * handleOffset) - handleHeight
						&& handleScrollFraction < handleScrollY)) return false;
				if (velocityY <= -600)
				{
					swiping = false;
					if(slidingListener != null)
						slidingListener.onSwipeFinished(SwipePlayerLayout.this);
					expand();
					return true;
				}
				else if (velocityY >= 600)
				{
					swiping = false;
					if(slidingListener != null)
						slidingListener.onSwipeFinished(SwipePlayerLayout.this);
					collapse();
					return true;
				}
				return false;
			}
		});
		setWillNotDraw(false);
	}

	/**
	 * Changes both the swipe range and the handle zone, so the layout is recomputed at once.
	 */
	public void setBottomTouchPadding(int bottomTouchPadding)
	{
		this.bottomTouchPadding = bottomTouchPadding;
		updateLayout();
	}

	/**
	 * While locked, dispatchTouchEvent skips the detector and onFling refuses too, so touches go
	 * straight to the children.
	 */
	public void setSwipesLocked(boolean swipesLocked)
	{
		this.swipesLocked = swipesLocked;
	}

	public void setDockView(View dockView)
	{
		this.dockView = dockView;
	}

	public void setSlidingListener(SlidingListener slidingListener)
	{
		this.slidingListener = slidingListener;
	}

	/**
	 * Raw offset, negative while hidden; onSlide receives the clamped value instead.
	 */
	public float getSwipeOffset()
	{
		return slideOffset;
	}

	/**
	 * The dock view moves only while this is true: updateLayout slides it down by
	 * bottomTouchPadding times the content offset.
	 */
	public void setDockHideAllowed(boolean dockHideAllowed)
	{
		this.dockHideAllowed = dockHideAllowed;
		updateLayout();
	}

	/**
	 * Animates slideOffset from its current value to 1. It does nothing while a swipe, animation
	 * or rejected gesture is in progress, so callers in the touch path must clear those flags
	 * first.
	 */
	public void expand()
	{
		if(slideOffset == 1 || animating || swiping || gestureRejected) return;
		dragStartOffset = slideOffset;
		animator = animators.createSpring().setSpringConfig(springConfig).addListener(new SpringListener()
		{
			@Override
			public void onSpringUpdate(Spring springAnimator)
			{
				// The spring ends the first time its value reaches 1 rather than at rest, so
				// values past 1 never reach updateLayout, and resetGesture clears animating right
				// away.
				slideOffset = (float) springAnimator.getCurrentValue();
				if (slideOffset >= 1f)
				{
					slideOffset = 1;
					updateLayout();
					animator = null;
					animating = false;
					springAnimator.destroy();
					resetGesture();
					if(hidden) expanded = true; // we could expand from hidden state so allow swipe down gesture
				}
				else
				{
					updateLayout();
				}
			}

			@Override
			public void onSpringActivate(Spring springAnimator)
			{
				// animating is raised once the spring starts moving, which blocks new scrolls and
				// makes onDown return false.
				animating = true;
			}

			@Override
			public void onSpringAtRest(Spring springAnimator)
			{
			}

			@Override
			public void onSpringEndStateChange(Spring springAnimator)
			{
			}
		}).setCurrentValue(slideOffset, true).setEndValue(1);
	}

	/**
	 * Animates slideOffset toward 0. While hidden, collapsing returns to the hidden offset through
	 * setHidden(true) instead; a negative offset with hidden set means it is already there.
	 */
	public void collapse()
	{
		if(slideOffset == 0 || (hidden && slideOffset < 0) || animating || swiping || gestureRejected) return;
		if (hidden)
		{
			this.setHidden(true);
			return;
		}
		dragStartOffset = slideOffset;
		animator = animators.createSpring().setSpringConfig(springConfig).addListener(new SpringListener()
		{
			@Override
			public void onSpringUpdate(Spring springAnimator)
			{
				slideOffset = (float) springAnimator.getCurrentValue();
				// Like expand, the spring ends on first reaching 0, so the mini player is laid out
				// at exactly 0 rather than below it.
				if (slideOffset <= 0f)
				{
					slideOffset = 0;
					updateLayout();
					animator = null;
					animating = false;
					springAnimator.destroy();
					resetGesture();
				}
				else
				{
					updateLayout();
				}
			}

			@Override
			public void onSpringActivate(Spring springAnimator)
			{
				animating = true;
			}

			@Override
			public void onSpringAtRest(Spring springAnimator)
			{
			}

			@Override
			public void onSpringEndStateChange(Spring springAnimator)
			{
			}
		}).setCurrentValue(slideOffset, true).setEndValue(0);
	}

	/**
	 * Jumps to the hidden or shown offset without animation and clears the gesture flags. The
	 * hidden offset sits past the range by the handle, the padding and 16dp. With handle 60,
	 * padding 100, 16dp as 48px and a range of 840, it is -208/840 ≈ -0.248.
	 */
	public void setHiddenSilence(boolean hidden)
	{
		expanded = false;
		float padding = getMaxSwipeHeight();
		this.hidden = hidden;
		float newOffset = hidden ? (-handleHeight - bottomTouchPadding - SVApp.dpToPx(16)) / padding : 0;
		if(newOffset == slideOffset)
		{
			resetGesture();
			return;
		}
		slideOffset = newOffset;
		updateLayout();
		resetGesture();
	}

	/**
	 * Animated form of setHiddenSilence. It returns without changes while the swipe range is
	 * negative, and it destroys a running spring held in animator so that spring stops driving
	 * slideOffset. animating is raised before the new spring starts, so gestures stay blocked for
	 * its whole run.
	 */
	public void setHidden(boolean hidden)
	{
		expanded = false;
		float padding = getMaxSwipeHeight();
		if(padding < 0) return;
		this.hidden = hidden;
		float newOffset = hidden ? (-handleHeight - bottomTouchPadding - SVApp.dpToPx(16)) / padding : 0;
		if(newOffset == slideOffset)
		{
			resetGesture();
			return;
		}

		if(animator != null)
		{
			animator.destroy();
			animator = null;
			resetGesture();
		}
		animating = true;
		animator = animators.createSpring().setSpringConfig(springConfig).setCurrentValue(slideOffset, true).addListener(new SpringListener()
		{
			@Override
			public void onSpringUpdate(Spring springAnimator)
			{
				slideOffset = (float) springAnimator.getCurrentValue();
				updateLayout();
			}

			// Unlike expand and collapse, this spring runs until rest, so any overshoot is drawn.
			// onHidden is sent at rest whether the layout was hidden or shown.
			@Override
			public void onSpringAtRest(Spring springAnimator)
			{
				springAnimator.destroy();
				resetGesture();
				if(slidingListener != null)
					slidingListener.onHidden(SwipePlayerLayout.this);
			}

			@Override
			public void onSpringActivate(Spring springAnimator)
			{
			}

			@Override
			public void onSpringEndStateChange(Spring springAnimator)
			{
			}
		}).setEndValue(newOffset);
	}

	public boolean isHidden()
	{
		return hidden;
	}

	/**
	 * Top inset for the expanded player; it also scales the small content shift in updateLayout.
	 */
	public void setOffsetY(int offsetY)
	{
		this.offsetY = offsetY;
		updateLayout();
	}

	/**
	 * Feeds each event to the detector unless swipes are locked. During an active swipe, consumed
	 * events stop here and children never see them. An ACTION_UP the detector did not consume ends
	 * the gesture: resetGesture runs first because expand and collapse return early while swiping
	 * or gestureRejected is set, then the offset snaps up at 0.5 or more and down below it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (!swipesLocked)
		{
			if (gestureDetector.onTouchEvent(ev))
			{
				if (swiping) return true;
			}
			else if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
			{
				if (swiping && !animating)
				{
					resetGesture();
					if (slideOffset >= 0.5)
						expand();
					else
						collapse();
				}
				else
				{
					resetGesture();
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		updateLayout();
	}

	/**
	 * Destroys each spring from this system, looping over a copied list so the loop runs on a
	 * fixed snapshot. The player is then moved down by the layout height.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		for (Spring animator : new ArrayList<>(this.animators.getAllSprings()))
			animator.destroy();
		getPlayerView().setTranslationY(getHeight());
	}

	/**
	 * Based on the offset rather than the expanded flag, so it is also true after expanding from
	 * hidden.
	 */
	public boolean isExpanded()
	{
		return slideOffset >= 1f;
	}

	/**
	 * Child roles follow addView order: content first, overlay second, player third. Gesture start
	 * and updateLayout require three children.
	 */
	public View getContentView()
	{
		return getChildAt(0);
	}

	public View getDarkOverlay()
	{
		return getChildAt(1);
	}

	public View getPlayerView()
	{
		return getChildAt(2);
	}

	/**
	 * 0 while hidden, so callers reserve no space for the mini player.
	 */
	public int getMiniPlayerHeight()
	{
		return hidden ? 0 : handleHeight;
	}

	/**
	 * While hidden and idle, the hidden offset is recomputed from the new measured height, because
	 * it is a fraction of the swipe range. expanded is excluded so a player opened from hidden is
	 * not pushed back. A negative range leaves the offset alone.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (hidden && !animating && getChildCount() == 3 && !expanded)
		{
			float maxSwipeHeight = getMaxSwipeHeight();
			if(maxSwipeHeight < 0) return;
			slideOffset = (hidden ? (-handleHeight - bottomTouchPadding - SVApp.dpToPx(16)) / maxSwipeHeight : 0);
			updateLayout();
		}
	}

	/**
	 * Applies slideOffset to the children. The player uses the offset capped at 1 but allowed
	 * below 0, so hiding moves it past the range. The content, overlay, dock and listener use it
	 * clamped to [0, 1]. Outlines are installed once, on the first call with three children.
	 */
	private void updateLayout()
	{
		if (getChildCount() < 3) return;
		float slideOffset = Math.min(1, this.slideOffset);
		float contentSlideOffset = Math.max(0, slideOffset);
		View playerView = getPlayerView();
		View darkView = getDarkOverlay();
		View contentView = getContentView();
		darkView.setAlpha(contentSlideOffset);

		if (!outlineApplied)
		{
			contentView.setOutlineProvider(outlineProvider);
			contentView.setClipToOutline(true);

			playerView.setOutlineProvider(outlineProvider);
			playerView.setClipToOutline(true);
			outlineApplied = true;
		}

		int maxSwipeHeight = getMaxSwipeHeight(); // what height we have left for the mini player

		// Player top moves from maxSwipeHeight at offset 0 to offsetY + peekHeight at offset 1.
		// With max 840 and offsetY + peek 96, offset 0.5 gives 840 - 744 * 0.5 = 468.
		float childY = maxSwipeHeight - (maxSwipeHeight - (offsetY + peekHeight)) * slideOffset;
		playerView.setTranslationY(childY);

		// Content shifts down by a fiftieth of the expanded top: with offsetY plus peek at 96, it
		// moves 1.92px at full expansion.
		contentView.setTranslationY(((offsetY + peekHeight) / 50f) * contentSlideOffset);
		// Scale goes from 1 at offset 0 to 0.9 at offset 1; at 0.5 it is 0.95.
		float scale = (float) (0.9 + (1 - contentSlideOffset) * 0.1);
		contentView.setScaleX(scale);
		contentView.setScaleY(scale);

		if(dockHideAllowed && dockView != null)
			dockView.setTranslationY(bottomTouchPadding * contentSlideOffset);

		contentView.invalidateOutline();
		playerView.invalidateOutline();
		if (slidingListener != null)
			slidingListener.onSlide(SwipePlayerLayout.this, contentSlideOffset);
	}

	/**
	 * Clears all gesture flags together and sends onSwipeFinished only when a swipe was active, so
	 * listeners get one finish per start. It also clears animating, which the spring-end paths
	 * rely on.
	 */
	private void resetGesture()
	{
		if(swiping)
		{
			if(slidingListener != null)
				slidingListener.onSwipeFinished(SwipePlayerLayout.this);
		}
		swiping = false;
		animating = false;
		gestureRejected = false;
		dragStartOffset = 0;
	}

	/**
	 * Depth-first search for a visible view under the event point that can scroll vertically in
	 * either direction, checking descendants before the group itself. bounds is reused as scratch
	 * space.
	 */
	private boolean hasScrollableChild(ViewGroup group, MotionEvent event, Rect bounds)
	{
		if(group == null)
			return false;
		for(int i = 0; i < group.getChildCount(); i++)
		{
			View child = group.getChildAt(i);
			if(canScrollAt(child, event, bounds))
				return true;
			if(child instanceof ViewGroup && hasScrollableChild((ViewGroup) child, event, bounds))
				return true;
		}

		return canScrollAt(group, event, bounds);
	}

	private boolean canScrollAt(View view, MotionEvent event, Rect bounds)
	{
		view.getGlobalVisibleRect(bounds);
		return view.getVisibility() == VISIBLE && bounds.contains((int)event.getX(), (int)event.getY()) && (view.canScrollVertically(-1) || view.canScrollVertically(1));
	}

	/**
	 * Each child after the first is added as GONE. Any child that is not visible at this point
	 * becomes VISIBLE once attached to a window and then removes the listener. The layout is
	 * applied as soon as the third child arrives.
	 */
	@Override
	public void addView(final View child, int index, ViewGroup.LayoutParams params)
	{
		if (getChildCount() >= 1)
		{
			child.setVisibility(GONE);
		}
		super.addView(child, index, params);
		if (getChildCount() == 3) updateLayout();
		if (child.getVisibility() != VISIBLE)
			child.addOnAttachStateChangeListener(new OnAttachStateChangeListener()
			{
				@Override
				public void onViewAttachedToWindow(View view)
				{
					view.setVisibility(VISIBLE);
					child.removeOnAttachStateChangeListener(this);
				}

				@Override
				public void onViewDetachedFromWindow(View view)
				{
				}
			});
	}

	/**
	 * Fills the whole area with opaque black behind the children; it shows around the content when
	 * the content is scaled down.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}

	/**
	 * onSwipeStarted and onSwipeFinished bracket a user drag, onSlide gets the clamped offset
	 * after each layout pass, and onHidden follows a setHidden spring at rest.
	 */
	public interface SlidingListener
	{
		void onSwipeStarted(SwipePlayerLayout layout);

		void onSlide(SwipePlayerLayout layout, float offset);

		void onSwipeFinished(SwipePlayerLayout layout);

		void onHidden(SwipePlayerLayout layout);
	}
}
