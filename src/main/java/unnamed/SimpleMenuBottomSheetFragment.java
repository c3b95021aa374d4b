/*
 * Concrete menu sheet that takes its menu resource from the fragment arguments and passes taps to
 * the parent fragment if there is one, otherwise to the activity, which must implement
 * OnMenuItemClickListener.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

public class SimpleMenuBottomSheetFragment extends MenuBottomSheetFragment {
    private OnMenuItemClickListener listener;
    private int menuResId;

    /**
     * Keeping the resource id in arguments lets it survive the fragment being recreated.
     */
    public static SimpleMenuBottomSheetFragment newInstance(int menuResId) {
        SimpleMenuBottomSheetFragment fragmentMenu = new SimpleMenuBottomSheetFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("menu", menuResId);
        fragmentMenu.setArguments(arguments);
        return fragmentMenu;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails the cast; that exception is
            // turned into the IllegalStateException below.
            if (getParentFragment() != null) listener = (OnMenuItemClickListener)getParentFragment();
            else listener = (OnMenuItemClickListener) getActivity();
        } catch (Exception e) {
            throw new IllegalStateException("Activity/Fragment that uses SimpleMenuBottomSheetDialogFragment " +
                    "must implement SimpleMenuBottomSheetDialogFragment.OnMenuItemClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments menuResId stays 0.
        if (arguments == null) return;
        menuResId = arguments.getInt("menu");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference once the fragment is detached.
        listener = null;
    }

    @Override
    protected int getMenuResId() {
        return menuResId;
    }

    @Override
    protected boolean onMenuItemSelected(int itemId) {
        // With no listener the result is true, so the sheet closes.
        return listener == null || listener.onMenuItemClick(itemId);
    }

    /**
     * Return true from onMenuItemClick to close the sheet.
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int itemId);
    }
}
