/*
 * Binds each theme in ThemesFragment.themes to a preview card drawn in that theme's own colors and
 * wires its actions. A tap applies the theme after checking light mode and auto night mode. A long
 * tap opens edit, delete and share for non-default themes. The options icon, shown only for themes
 * with color variants, opens a dialog backed by ColorVariantsAdapter, whose choices are saved to
 * Prefs on OK.
 */
package ru.quavorio.sovalite.fragments.themes;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.fragments.themes.modern.ModernThemeEditorFragment;
import ru.quavorio.sovalite.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.themes.SLTheme;
import ru.quavorio.sovalite.themes.ThemeEngine;
import ru.quavorio.sovalite.utils.general.FileUtils;
import ru.quavorio.sovalite.view.menu.MenuBottomSheet;

class ThemesFragmentAdapter extends RecyclerView.Adapter<ThemesFragment.ThemeHolder> {
    final ThemesFragment fragment;

    ThemesFragmentAdapter(ThemesFragment fragment) {
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ThemesFragment.ThemeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return fragment.new ThemeHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ThemesFragment.ThemeHolder holder, int position) {
        // Card colors are looked up from the bound theme rather than the active one, so each card
        // previews its own theme.
        final SLTheme theme = fragment.themes.get(position);

        holder.title.setTextColor(ThemeEngine.getThemeColor(theme, R.attr.toolbarTextColor));
        holder.title.setText(theme.name);
        holder.themeInfo.setTextColor(ThemeEngine.getThemeColor(theme, R.attr.colorAccent));
        holder.themeInfo.setText(fragment.getResources().getString(R.string.theme_info, theme.themeVersion, theme.author, String.valueOf(theme.engineVersion)));
        holder.card.setCardBackgroundColor(ThemeEngine.getThemeColor(theme, R.attr.window_bg));
        holder.toolbar.setBackgroundColor(ThemeEngine.getThemeColor(theme, R.attr.bg_toolbar));
        holder.bottomNav.setAccentColor(ThemeEngine.getThemeColor(theme, R.attr.dockIconColorActive));
        holder.bottomNav.setInactiveColor(ThemeEngine.getThemeColor(theme, R.attr.dockIconColor));

        // Themes without variant groups get no options icon.
        if (theme.colorVariants.isEmpty()) {
            holder.options.setVisibility(View.GONE);
        } else {
            holder.options.setVisibility(View.VISIBLE);
            holder.options.setColorFilter(ThemeEngine.getThemeColor(theme, R.attr.toolbarTextColor));
            holder.options.setOnClickListener((v) -> {
                RecyclerView rv = new RecyclerView(v.getContext());
                int pad = fragment.getResources().getDimensionPixelSize(R.dimen.edit_padding);
                rv.setPadding(pad, pad, pad, pad);
                rv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rv.setLayoutManager(new FastScrollLinearLayoutManager(rv.getContext()));
                // selections is a fresh map built on each click and prefilled from Prefs; spinner
                // changes go into it, and Cancel simply drops it.
                List keyList = new ArrayList<>(theme.colorVariants.keySet());
                HashMap selections = new HashMap();
                for (Object key : keyList) {
                    selections.put(key, Prefs.getThemeVariant(theme, (String) key));
                }
                rv.setAdapter(new ColorVariantsAdapter(this, keyList, theme, selections));
                new AlertDialog.Builder(fragment.getActivity())
                        .setTitle(R.string.options)
                        .setView(rv)
                        .setPositiveButton(R.string.ok, (dialog, s) -> {
                            // On OK each group's choice is saved, the theme's colors are rebuilt
                            // from the map, and only this card is redrawn.
                            Iterator iter = selections.entrySet().iterator();
                            while (iter.hasNext()) {
                                Map.Entry entry = (Map.Entry) iter.next();
                                Prefs.setThemeVariant(theme, (String) entry.getKey(), (String) entry.getValue());
                            }
                            theme.constructColors(selections);
                            fragment.recycler.getAdapter().notifyItemChanged(holder.getAdapterPosition());
                        })
                        .setNegativeButton(R.string.cancel, null).create().show();
            });
        }
        holder.itemView.setOnClickListener((_v) -> {
            if (fragment.getActivity() == null)
                return;
            // Applying changes the theme, remembers it as current and as the last dark or light
            // theme, and shows a notice if the theme also replaces icons.
            Runnable apply = () -> {
                ThemeEngine.changeTheme(fragment.getActivity(), theme);
                Prefs.setCurrentTheme(theme.id);
                if (theme.dark)
                    Prefs.setLastDarkTheme(theme);
                else
                    Prefs.setLastLightTheme(theme);
                if (theme.drawableTheme.size() != 0) {
                    new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.theme_uses_icons)
                            .setMessage(R.string.theme_uses_icons_desc)
                            .setPositiveButton(R.string.ok, null).create().show();
                }
            };
            // Light mode allows only default themes. With auto night mode on, switching to a theme
            // of the other darkness first asks to turn auto night mode off by setting it to 0.
            if (Prefs.isLightModeEnabled() && !theme.isDefault()) {
                new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.cant_apply_light_mode)
                        .setMessage(R.string.cant_apply_light_mode_desc)
                        .setPositiveButton(android.R.string.ok, null).create().show();
            } else if (Prefs.getCurrentAutoNightMode() != 0 &&
                    ThemeEngine.getCurrentTheme().dark != theme.dark) {
                new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.change_theme)
                        .setMessage(R.string.change_theme_reset)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, (innerDialog, secondaryId) -> {
                            Prefs.setCurrentAutoNightMode(0);
                            apply.run();
                        }).create().show();
            } else {
                apply.run();
            }
        });
        holder.itemView.setOnLongClickListener((_v) -> {
            // Built-in themes get no long-tap menu, and returning false leaves the long click
            // unhandled.
            if (fragment.getActivity() == null || theme.isDefault())
                return false;
            MenuBottomSheet sheet = new MenuBottomSheet(fragment.getActivity(), R.menu.themes_longtap_menu);

            if (DataSync.isThemeEditorHidden()) {
                sheet.getMenu().removeItem(R.id.edit);
            }

            sheet.setMenuListener(item -> {
                switch (item.getItemId()) {
                    case R.id.edit: {
                        // The local variable named fragment shadows the adapter field here, so
                        // this.fragment is used to reach the activity.
                        ModernThemeEditorFragment fragment = ModernThemeEditorFragment.create(theme.id);
                        ((ContainerActivity) this.fragment.getActivity()).navigate(fragment);
                        return true;
                    }
                    case R.id.delete:
                        fragment.callDeleteDialog(theme, holder);
                        return true;
                    case R.id.share:
                        // The theme file is shared under the theme name with a .sltheme extension.
                        FileUtils.share(fragment.getActivity(), ThemeEngine.getThemeFile(theme.id),
                            theme.name + ".sltheme", 0, fragment.getResources().getString(R.string.share_theme));
                        return true;
                }
                return false;
            });
            sheet.show(fragment.getFragmentManager(), sheet.getTag());
            return true;
        });

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        // The first card gets a larger top gap and the last a larger bottom gap; every other edge
        // uses the smaller value.
        params.topMargin = SVApp.dp(position == 0 ? 12 : 6);
        params.bottomMargin = SVApp.dp(position != getItemCount() - 1 ? 6 : 12);
    }

    @Override
    public int getItemCount() {
        return fragment.themes.size();
    }
}
