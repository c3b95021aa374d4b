/*
 * Connects the grid, title and close button of the sticker pack sheet to a
 * StickersViewPackFragment. The constructor stores the grid and the title on the target and fails
 * if either id is missing or has the wrong type. It makes the close button call onClickClose
 * through a debouncing listener. The close button is kept here only so unbind can remove its
 * listener; unbind nulls the fields and throws if it is called twice.
 */
package ru.quavorio.sovalite.fragments.stickers;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class StickersViewPackFragment_ViewBinding implements Unbinder {
    private StickersViewPackFragment target;

    private View closeButtonView;

    public StickersViewPackFragment_ViewBinding(final StickersViewPackFragment target, View source) {
        this.target = target;

        View view;
        target.recycler = Utils.findRequiredViewAsType(source, 2131362914, "field 'recycler'", RecyclerView.class);
        target.title = Utils.findRequiredViewAsType(source, 2131362911, "field 'title'", TextView.class);
        view = Utils.findRequiredView(source, 2131362905, "method 'onClickClose'");
        closeButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickClose();
            }
        });
    }

    @Override
    public void unbind() {
        StickersViewPackFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recycler = null;
        target.title = null;

        closeButtonView.setOnClickListener(null);
        closeButtonView = null;
    }
}
