/*
 * Contract for fragments that receive status- and navigation-bar insets, with optional back
 * handling, swipe opt-out and blur hooks.
 */
package ru.quavorio.sovalite.fragments.base;

public interface SLFragment {
	void consumeStatusBar(int height);
	void consumeNavigationBar(int bottomPadding);
	default boolean onBackPressed() {
		return false;
	}
	default boolean swipeDisabled() {
		return false;
	}
	default void setBlurEnabled(boolean blurEnabled){

	}
	void setupBlur();
}
