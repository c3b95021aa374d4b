package ru.quavorio.sovalite.fragments.base;

/**
 * If fragment implements this interface then navigation will be hidden
 */
public interface HideableNavigationFragment {
    /**
     * True asks for navigation to be hidden while this fragment is shown.
     */
    boolean shouldHideNavigation();
}
