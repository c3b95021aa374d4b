/*
 * A bottom-sheet dialog showing a title with cancel and OK buttons; each button runs its optional
 * callback and then closes the sheet. The title and callbacks are plain fields that the arguments
 * do not hold, so a sheet recreated through the no-argument constructor has a null title and no
 * callbacks.
 */
package ru.quavorio.sovalite.view.menu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ru.quavorio.sovalite.R;

public class ConfirmableBottomSheet extends BottomSheetDialogFragment {

    private Runnable positiveListener, negativeListener;
    private CharSequence mTitle;

    public ConfirmableBottomSheet() {}

    @SuppressLint("ValidFragment")
    public ConfirmableBottomSheet(CharSequence title) {
        super();
        this.mTitle = title;
    }

    public ConfirmableBottomSheet setPositiveListener(Runnable positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }

    public ConfirmableBottomSheet setNegativeListener(Runnable negativeListener) {
        this.negativeListener = negativeListener;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirmable_bottom_sheet, container, false);
        ((TextView)view.findViewById(R.id.tv_confirm_title)).setText(mTitle);
        // The callback runs before dismiss, and a missing callback is skipped, leaving the button
        // to close the sheet only.
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            if (negativeListener != null)
                negativeListener.run();
            dismiss();
        });
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            if (positiveListener != null)
                positiveListener.run();
            dismiss();
        });
        return view;
    }

    /**
     * The tag passed is the fragment's current tag, which is null before the fragment has first
     * been added.
     */
    public void show(FragmentManager manager) {
        super.show(manager, this.getTag());
    }
}
