/*
 * Contract between a screen and the hosting MainActivity2: implementers supply setTopPadding,
 * setBottomPadding and onLayoutReady. The default navigation helpers cast this to Fragment and the
 * activity to MainActivity2, then forward the fragment to the host's showFragment or pushFragment,
 * doing nothing without an activity. getNavigationHost checks both types with instanceof and
 * returns null when either check fails. The remaining defaults do nothing or return false.
 */
package unnamed;

import androidx.fragment.app.Fragment;

import ru.quavorio.sovalite.MainActivity2;

public interface PaddedScreen {
    default void showFragment(Fragment fragment) {
        if (((Fragment) this).getActivity() != null) {
            ((MainActivity2) ((Fragment) this).getActivity()).showFragment(fragment);
        }
    }

    default void openFragment(Fragment fragment) {
        showFragment(fragment);
    }

    default void setTransitionFinished(boolean finished) {
    }

    default void replaceFragment(Fragment fragment) {
        if (((Fragment) this).getActivity() != null) {
            ((MainActivity2) ((Fragment) this).getActivity()).pushFragment(fragment);
        }
    }

    default AttachmentHolder getNavigationHost() {
        if (this instanceof Fragment && ((Fragment) this).getActivity() instanceof MainActivity2) {
            return ((MainActivity2) ((Fragment) this).getActivity()).lifecycleHelper;
        }
        return null;
    }

    void setTopPadding(int padding);

    default boolean consumeBackPress() {
        return false;
    }

    default boolean isFullscreenMode() {
        return false;
    }

    void onLayoutReady();

    default void setDividerVisible(boolean visible) {
    }

    void setBottomPadding(int padding);
}
