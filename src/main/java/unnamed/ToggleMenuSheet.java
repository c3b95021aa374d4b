/*
 * Builds its view in code: five check boxes in the order of TITLES, then a one-line link field, in
 * a vertical layout. The parent fragment is looked up as the OptionsHost on each use. It supplies
 * the starting states, gets all five states on every toggle, and gets the whole link text on every
 * edit. Without such a parent, every box starts unchecked and changes are not reported.
 */
package unnamed;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

/**
 * The options of a wall post being written: switches and an attached link. It is shown in the
 * composer's child fragment manager and reports every change to it, its OptionsHost. Signing
 * and ad marking exist on community walls only, friends-only on personal ones.
 */
public class ToggleMenuSheet extends BottomSheetDialogFragment {
    /**
     * The indices are fixed: 0 signed, 1 closed comments, 2 friends only, 3 pinned, 4 ads.
     * onToggled and the visibility rule both rely on this order.
     */
    private static final int[] TITLES = {R.string.post_option_signed, R.string.post_option_close_comments,
            R.string.post_option_friends_only, R.string.post_option_pinned, R.string.post_option_ads};
    private final CheckBox[] boxes = new CheckBox[TITLES.length];

    /**
     * Any groupId above 0 marks a community wall; 0 or less gives the personal-wall set.
     */
    public static void showForGroup(FragmentManager fragmentManager, int groupId) {
        ToggleMenuSheet sheet = new ToggleMenuSheet();
        Bundle args = new Bundle();
        args.putInt("group", groupId);
        sheet.setArguments(args);
        sheet.show(fragmentManager, "post_options");
    }

    private OptionsHost getOptionsHost() {
        Fragment parent = getParentFragment();
        return parent instanceof OptionsHost ? (OptionsHost) parent : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing argument reads as 0, so the sheet then shows the personal-wall set.
        boolean group = getArguments() != null && getArguments().getInt("group") > 0;
        OptionsHost host = getOptionsHost();
        // The host's array must hold at least five values, one per title.
        boolean[] options = host != null ? host.getOptions() : new boolean[TITLES.length];
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = SVApp.dpToPx(16);
        layout.setPadding(padding, padding, padding, padding);
        for (int i = 0; i < TITLES.length; i++) {
            boxes[i] = new CheckBox(inflater.getContext());
            boxes[i].setText(TITLES[i]);
            boxes[i].setChecked(options[i]);
            // The listener is attached after setChecked, so restoring the host's states does not
            // report a change.
            boxes[i].setOnCheckedChangeListener((button, checked) -> onToggled());
            // && binds before ||: on a community wall every box but 2 is shown, and on a personal
            // wall only 1, 2 and 3.
            boolean shown = i == 2 ? !group : i != 0 && i != 4 || group;
            boxes[i].setVisibility(shown ? View.VISIBLE : View.GONE);
            layout.addView(boxes[i]);
        }
        EditText link = new EditText(inflater.getContext());
        link.setHint(R.string.post_option_link);
        link.setSingleLine(true);
        link.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The link field starts empty each time the view is made, and the host gets its
                // full text after every edit.
                OptionsHost host = getOptionsHost();
                if (host != null)
                    host.onTextEntered(s.toString());
            }
        });
        layout.addView(link);
        return layout;
    }

    private void onToggled() {
        OptionsHost host = getOptionsHost();
        // Hidden boxes are reported too, with whatever state the host gave them.
        if (host != null)
            host.onOptionsChanged(boxes[0].isChecked(), boxes[1].isChecked(), boxes[2].isChecked(),
                    boxes[3].isChecked(), boxes[4].isChecked());
    }

    public interface OptionsHost {
        void onOptionsChanged(boolean signed, boolean closeComments, boolean friendsOnly, boolean pinned, boolean ads);

        boolean[] getOptions();

        void onTextEntered(String text);
    }
}
