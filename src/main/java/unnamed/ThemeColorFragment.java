/*
 * Lets the user view and edit the colors of one category of a stored theme. onCreate selects the
 * color names of the requested category, and onCreateView reads the theme and indexes its
 * overridden colors by attribute name as hex strings. Each row shows the override if there is one,
 * or else the current attribute color. Tapping a row opens a color picker whose dialog id is the
 * row position. onColorSelected, called directly or forwarded by ThemeListFragment2, writes the
 * choice into customColors and theme.colors, saves the theme, refreshes every ThemeListFragment on
 * the stack and reapplies the theme if it is the active one.
 */
package unnamed;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.recycler.FastScrollLinearLayoutManager;

public class ThemeColorFragment extends ToolbarTextFragment implements com.jaredrummler.android.colorpicker.ColorPickerDialogListener {
    private static String categoryTitleKey = "categoryTitle";
    private static String categoryIdKey = "categoryId";
    private static String themeIdKey = "themeId";

    private int categoryId;
    private String themeId;
    private RecyclerView recyclerView;
    private Theme theme;
    /**
     * Attribute resource name to hex color without "#", e.g. ff2196f3; holds only the colors the
     * theme overrides.
     */
    private HashMap<String, String> customColors = new HashMap<>();
    /**
     * (name, description) pairs of this category's colors in ColorUtils2.colorNames order; row
     * positions and dialog ids index this list.
     */
    private List<Pair<String, String>> colorPairs = new ArrayList<>();

    public static ThemeColorFragment newInstance(int titleRes, int categoryId, String themeId) {
        ThemeColorFragment fragment = new ThemeColorFragment();
        Bundle args = new Bundle();
        args.putInt(categoryTitleKey, titleRes);
        args.putInt(categoryIdKey, categoryId);
        args.putString(themeIdKey, themeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryId = getArguments().getInt(categoryIdKey);
            themeId = getArguments().getString(themeIdKey);
            loadColorPairs();
        }
    }

    /**
     * Takes every index whose category equals categoryId, so the three ColorUtils2 arrays must be
     * parallel.
     */
    private void loadColorPairs() {
        colorPairs.clear();
        for (int i = 0; i < ColorUtils2.colorNames.length; i++) {
            if (ColorUtils2.colorCategories[i] == categoryId) {
                colorPairs.add(new Pair<>(ColorUtils2.colorNames[i], ColorUtils2.colorDescriptions[i]));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout layout = root.findViewById(R.id.content_container);
        recyclerView = new RecyclerView(root.getContext());
        recyclerView.setId(R.id.recyclerview);
        layout.addView(recyclerView);
        // theme must be loaded before the loop below, which reads theme.colors.
        loadTheme();
        Resources resources = getResources();
        // drop entries without a valid attribute id, collect the rest as hex strings
        for (int i = 0; i < theme.colors.size(); i++) {
            if (theme.colors.keyAt(i) > 0) {
                String resName = resources.getResourceEntryName(theme.colors.keyAt(i));
                // Integer.toHexString drops leading zeros, so a color with a low alpha byte gives
                // fewer than eight digits.
                customColors.put(resName, Integer.toHexString(theme.colors.valueAt(i)));
            } else {
                // Removing at i and stepping i back re-examines the entry that shifted into slot
                // i.
                theme.colors.removeAt(i);
                i--;
            }
        }
        getToolbar().setOnClickListener(this::scrollToTop);

        recyclerView.setBackgroundColor(SVApp.resolveColor(R.attr.background));
        recyclerView.setLayoutManager(new FastScrollLinearLayoutManager(getActivity()));
        recyclerView.setAdapter(wrapAdapter(new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new ColorHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                Pair<String, String> data = colorPairs.get(position);
                String colorName = data.first;
                ((ColorHolder) holder).nameView.setText(colorName);
                ((ColorHolder) holder).valueView.setText(data.second);
                int color;
                // Without an override, the color is resolved from the current theme attribute with
                // the same name.
                if (customColors.get(colorName) == null) {
                    int attr = SVApp.wrappedResources.getIdentifier(colorName, "attr",
                            SVApp.instance.getPackageName());
                    ((ColorHolder) holder).hexView.setText("#" + Integer.toHexString(ColorUtils2.getAttrColor(attr)));
                    ((ColorHolder) holder).swatchView.setBackground(DrawableUtils.roundedRect(90, ColorUtils2.getAttrColor(attr)));
                    color = ColorUtils2.getAttrColor(attr);
                } else {
                    String hex = customColors.get(colorName);
                    ((ColorHolder) holder).hexView.setText("#" + hex);
                    // Parsing through Long accepts eight-digit values above 7fffffff, such as
                    // ff000000, which are then narrowed back to a negative int.
                    color = (int) Long.parseLong(hex, 16);
                    ((ColorHolder) holder).swatchView.setBackground(DrawableUtils.roundedRect(90, color));
                }
                int finalColor = color;
                // position is captured at bind time and becomes the picker's dialog id;
                // notifyDataSetChanged rebinds the rows after each change.
                holder.itemView.setOnClickListener(view -> openColorPicker(position, finalColor, view));
            }

            private void openColorPicker(int position, int colorValue, View view) {
                // The dialog id carries the row position back to onColorSelected; the alpha slider
                // is hidden.
                com.jaredrummler.android.colorpicker.ColorPickerDialog.newBuilder().setDialogType(0)
                        .setShowAlphaSlider(false)
                        .setDialogId(position)
                        .setAllowPresets(true)
                        .setColor(colorValue)
                        .show(getActivity());
            }

            @Override
            public int getItemCount() {
                return colorPairs.size();
            }
        }));
        UiHelper.attachScrollFade(recyclerView, contentView);

        onLayoutReady();
        return root;
    }

    private void scrollToTop(View view) {
        if (recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() != 0) recyclerView.smoothScrollToPosition(0);
    }

    private void loadTheme() {
        Theme from = ColorUtils2.readTheme(themeId);
        try {
            theme = from;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLayoutReady() {

    }

    @Override
    public int getTitleRes() {
        // The title resource is the one passed to newInstance.
        return getArguments().getInt(categoryTitleKey);
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // dialogId is an index into colorPairs, valid while the list is unchanged since the dialog
        // opened.
        String key = colorPairs.get(dialogId).first;
        String colorString = Integer.toHexString(color);
        customColors.put(key, colorString);

        // Looked up by name so the override is stored under the attribute's resource id, the same
        // key type that onCreateView reads.
        int id = getResources().getIdentifier(key, "attr", SVApp.instance.getPackageName());

        theme.colors.put(id, color);

        recyclerView.getAdapter().notifyDataSetChanged();
        saveTheme(theme);
        // The theme is reapplied only when it is the active one, compared by name.
        if (theme.themeName.equals(ColorUtils2.getCurrentTheme().themeName)) ColorUtils2.applyTheme(getActivity(), theme);
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    private void saveTheme(Theme theme) {
        // Overwrites the theme file with the gzip-compressed proto bytes; an exception is printed
        // and the refresh below still runs.
        File file = ColorUtils2.getThemeFile(themeId);
        try {
            FileOutputStream fout = new FileOutputStream(file);
            GZIPOutputStream gz = new GZIPOutputStream(fout);

            gz.write(theme.toProto().toByteArray());

            gz.close();
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every ThemeListFragment in the current page's fragment stack is refreshed so its list
        // reflects the saved change.
        for (androidx.fragment.app.Fragment fragment : ((MainActivity2) Objects.requireNonNull(getActivity())).getCurrentPage().getFragmentsStack()) {
            if (fragment instanceof ThemeListFragment) ((ThemeListFragment) fragment).refresh();
        }
    }

    private class ColorHolder extends RecyclerView.ViewHolder {
        TextView nameView, valueView, hexView;
        View swatchView, dividerView;

        ColorHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_theme_color_holder, parent, false));

            nameView = itemView.findViewById(R.id.name);
            valueView = itemView.findViewById(R.id.value);
            hexView = itemView.findViewById(R.id.hexvalue);
            swatchView = itemView.findViewById(R.id.swatch);
            dividerView = itemView.findViewById(R.id.divider);
        }
    }
}
