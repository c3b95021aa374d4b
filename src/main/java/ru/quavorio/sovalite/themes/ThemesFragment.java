/*
 * Shows the theme picker: the two built-in themes plus every JSON theme stored in the app's
 * private "themes" directory, each drawn as a card coloured by that theme's own palette. The list
 * is filled by onLoad, which reads the stored files on a background thread and then posts
 * onLoaded. The floating button imports a theme file through the system picker, and
 * onActivityResult checks it and copies it into the themes directory. Tapping a card applies the
 * theme, and long-pressing a non-default theme deletes it. Per-theme colour variants are edited in
 * a dialog and saved through Prefs.
 */
package ru.quavorio.sovalite.themes;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eightbitlab.com.blurview.BlurView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.utils.Logger;
import ru.quavorio.sovalite.utils.ViewUtils;

public class ThemesFragment extends RecyclerLoaderFragment {
    /**
     * Backing list for the adapter. onLoad rebuilds it, and importing, overwriting and deleting
     * themes change it in place.
     */
    public List<SLTheme> themes = new ArrayList<>();
    protected FloatingActionButton fab;
    /**
     * Last navigation bar inset received, kept so the button's margins can be set again once it
     * exists.
     */
    protected int navbar;

    @Override
    public int getTitleResId() {
        return R.string.themes;
    }

    @Override
    protected View createInnerView() {
        // The recycler from the base class fills the whole layout (-1 is MATCH_PARENT), and the
        // button sits on top of it in the bottom end corner.
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.addView(super.createInnerView(), new RelativeLayout.LayoutParams(-1, -1));
        fab = new FloatingActionButton(getActivity());
        fab.setImageResource(R.drawable.plus);
        fab.setImageTintList(ColorStateList.valueOf(SVApp.getThemeColor(R.attr.window_bg)));
        fab.setBackgroundTintList(ColorStateList.valueOf(SVApp.getThemeColor(R.attr.colorAccent)));
        fab.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            // Request code 0 is the one onActivityResult checks for.
            startActivityForResult(intent, 0);
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layout.addView(fab, layoutParams);
        // Insets can arrive before the button exists, when consumeNavigationBar only stores them.
        // Calling it again here applies the stored inset to the button's layout params.
        consumeNavigationBar(navbar);
        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. A cancelled pick or a different request code is ignored.
        if (requestCode == 0 && resultCode == -1) {
            if (data == null) return;
            try {
                // The theme is parsed before anything is written, so a file that does not parse
                // never reaches the themes directory and the error dialog is shown instead.
                SLTheme theme = ThemeEngine.loadTheme(getActivity().getContentResolver().openInputStream(data.getData()));
                File themesDir = getActivity().getDir("themes", Context.MODE_PRIVATE);
                File dest = new File(themesDir, theme.id + ".json");
                // The theme id becomes part of the file name. An id with path segments, for
                // example "../x", resolves outside the themes directory, so its canonical parent
                // differs and the import is rejected.
                if (!themesDir.getCanonicalFile().equals(dest.getCanonicalFile().getParentFile()))
                    throw new IllegalArgumentException("Invalid theme id: " + theme.id);
                // Copies the picked file byte for byte from a freshly opened stream rather than
                // reusing the one given to loadTheme, then adds the already parsed theme to the
                // list and refreshes the whole adapter.
                Runnable saveRunnable = () -> {
                    try {
                        InputStream is = getActivity().getContentResolver().openInputStream(data.getData());
                        FileOutputStream fos = new FileOutputStream(dest);
                        int count;
                        byte[] bytes = new byte[10 * 1024];
                        while ((count = is.read(bytes)) != -1) {
                            fos.write(bytes, 0, count);
                        }
                        is.close();
                        fos.close();
                        themes.add(theme);
                        recycler.getAdapter().notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError(e);
                    }
                };
                // An existing file with the same id needs confirmation. Declining leaves both the
                // file and the list unchanged.
                if (dest.exists()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.overwrite_theme)
                            .setPositiveButton(R.string.yes, (d, w) -> {
                                dest.delete();
                                // Every list entry with the same id is removed before saving so
                                // the list does not show the old and new versions side by side.
                                for (Iterator<SLTheme> iterator = themes.iterator(); iterator.hasNext(); ) {
                                    SLTheme sl = iterator.next();
                                    if (sl.id.equals(theme.id)) iterator.remove();
                                }
                                saveRunnable.run();
                            })
                            .setNegativeButton(R.string.no, null)
                            .create().show();
                } else saveRunnable.run();
            } catch (Exception e) {
                e.printStackTrace();
                showError(e);
            }
        }
    }

    private void showError(Exception e) {
        // The message is the stack trace elements rendered as a list string, and the neutral
        // button copies that same text to the clipboard.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.theme_error)
                .setMessage(Arrays.asList(e.getStackTrace()).toString())
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.copy_stacktrace, (d, w) -> {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("sova_stacktrace", Arrays.asList(e.getStackTrace()).toString()));
                    Toast.makeText(getActivity(), R.string.theme_copied_successfully, Toast.LENGTH_SHORT).show();
                })
                .create().show();
    }

    @Override
    public void consumeNavigationBar(int insets) {
        super.consumeNavigationBar(insets);
        // Stored even while the button is null, so createInnerView can reapply it.
        navbar = insets;
        if (fab != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fab.getLayoutParams();
            // The button keeps an 8dp gap above the navigation bar inset and 8dp from the end
            // edge.
            layoutParams.bottomMargin = insets + SVApp.dp(8);
            layoutParams.setMarginEnd(SVApp.dp(8));
        }
    }

    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<ThemeHolder>() {
            @NonNull
            @Override
            public ThemeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new ThemeHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull ThemeHolder holder, int position) {
                // Each card is coloured from the bound theme rather than the app's current theme,
                // so it works as a preview.
                SLTheme theme = themes.get(position);
                holder.title.setTextColor(ThemeEngine.getThemeColor(theme, R.attr.toolbarTextColor));
                holder.title.setText(theme.name);
                holder.themeInfo.setTextColor(ThemeEngine.getThemeColor(theme, R.attr.colorAccent));
                holder.themeInfo.setText(getResources().getString(R.string.theme_info, theme.themeVersion, theme.author, String.valueOf(theme.engineVersion)));
                holder.card.setCardBackgroundColor(ThemeEngine.getThemeColor(theme, R.attr.window_bg));
                holder.navigation.setOverlayColor(ThemeEngine.getThemeColor(theme, R.attr.bg_dockbar));
                holder.toolbar.setOverlayColor(ThemeEngine.getThemeColor(theme, R.attr.bg_toolbar));
                holder.firstTab.setColorFilter(ThemeEngine.getThemeColor(theme, R.attr.dockIconColorActive));
                // The options icon appears only for themes that define colour variants.
                if (theme.colorVariants.isEmpty())
                    holder.options.setVisibility(View.GONE);
                else {
                    holder.options.setVisibility(View.VISIBLE);
                    holder.options.setColorFilter(ThemeEngine.getThemeColor(theme, R.attr.toolbarTextColor));
                    holder.options.setOnClickListener(v -> {
                        RecyclerView recycler = new RecyclerView(v.getContext());
                        int padding = getResources().getDimensionPixelSize(R.dimen.edit_padding);
                        recycler.setPadding(padding, padding, padding, padding);
                        recycler.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
                        recycler.setLayoutManager(new FastScrollLinearLayoutManager(recycler.getContext()));
                        // Variant names are fixed in keySet order when the dialog opens, and
                        // curValues starts from the choices already saved for this theme.
                        List<String> keys = new ArrayList<>(theme.colorVariants.keySet());
                        HashMap<String, String> curValues = new HashMap<>();
                        for (String key : keys)
                            curValues.put(key, Prefs.getThemeVariant(theme, key));
                        // Rows alternate: even positions hold the variant name and odd positions
                        // hold its spinner, both mapped to key index position / 2. For example,
                        // with 3 variants there are 6 rows, and row 5 is the spinner for
                        // keys.get(2).
                        recycler.setAdapter(new RecyclerView.Adapter() {
                            @NonNull
                            @Override
                            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                                if (viewType == 0) {
                                    TextView tv = new TextView(parent.getContext());
                                    tv.setTextColor(SVApp.getThemeColor(R.attr.mainTextColor));
                                    tv.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
                                    return new RecyclerView.ViewHolder(tv) {
                                    };
                                } else {
                                    Spinner spinner = new Spinner(parent.getContext());
                                    spinner.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
                                    return new RecyclerView.ViewHolder(spinner) {
                                    };
                                }
                            }

                            @SuppressWarnings("unchecked")
                            @Override
                            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                                if (position % 2 == 0) {
                                    String key = keys.get(position / 2);
                                    ((TextView) holder.itemView).setText(key);
                                } else {
                                    Spinner spinner = (Spinner) holder.itemView;
                                    ArrayAdapter arrayAdapter = new ArrayAdapter(spinner.getContext(), R.layout.theme_spinner_item);
                                    // The spinner items and colorKeys both come from the same
                                    // map's keySet, so a spinner position indexes the matching
                                    // entry in colorKeys.
                                    arrayAdapter.addAll(theme.colorVariants.get(keys.get(position / 2)).keySet());
                                    spinner.setAdapter(arrayAdapter);
                                    spinner.setPopupBackgroundDrawable(new ColorDrawable(SVApp.getThemeColor(R.attr.window_bg)));
                                    List<String> colorKeys = new ArrayList<>(theme.colorVariants.get(keys.get(position / 2)).keySet());
                                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                            // A selection only updates curValues. Nothing is saved
                                            // until the dialog's OK button is pressed.
                                            String curVal = colorKeys.get(pos);
                                            curValues.put(keys.get(position / 2), curVal);
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {
                                        }
                                    });
                                    // The spinner starts on the saved choice for this variant.
                                    spinner.setSelection(colorKeys.indexOf(Prefs.getThemeVariant(theme, keys.get(position / 2))));
                                }
                            }

                            @Override
                            public int getItemCount() {
                                // Two rows per variant, one label and one spinner.
                                return theme.colorVariants.size() * 2;
                            }

                            @Override
                            public int getItemViewType(int position) {
                                // 0 for label rows and 1 for spinner rows, matching the branches
                                // in onCreateViewHolder.
                                return position % 2;
                            }
                        });
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.options)
                                .setView(recycler)
                                .setPositiveButton(R.string.ok, (d, w) -> {
                                    // OK saves every variant, rebuilds the theme's colours from
                                    // them and rebinds this card so its preview updates. Cancel
                                    // discards curValues.
                                    for (Map.Entry<String, String> entry : curValues.entrySet())
                                        Prefs.setThemeVariant(theme, entry.getKey(), entry.getValue());
                                    theme.constructColors(curValues);
                                    ThemesFragment.this.recycler.getAdapter().notifyItemChanged(holder.getAdapterPosition());
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .create()
                                .show();
                    });
                }
                holder.itemView.setOnClickListener(v -> {
                    // The click may land after the fragment is detached, when there is no activity
                    // to apply the theme to.
                    if (getActivity() == null) return;
                    // Applies the theme, stores it as current and as the last dark or last light
                    // theme depending on its dark flag, and shows a notice when the theme has
                    // drawable entries.
                    Runnable applier = () -> {
                        ThemeEngine.changeTheme(getActivity(), theme);
                        Prefs.setCurrentTheme(theme.id);
                        if (theme.dark) Prefs.setLastDarkTheme(theme);
                        else Prefs.setLastLightTheme(theme);
                        if (theme.drawableTheme.size() != 0)
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.theme_uses_icons)
                                    .setMessage(R.string.theme_uses_icons_desc)
                                    .setPositiveButton(R.string.ok, null)
                                    .create()
                                    .show();
                    };
                    // When auto night mode is on and the chosen theme's darkness differs from the
                    // current one, the user must confirm. Auto night mode is then set to 0 before
                    // the theme is applied.
                    if (Prefs.getCurrentAutoNightMode() != 0 && ThemeEngine.getCurrentTheme().dark != theme.dark)
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.change_theme)
                                .setMessage(R.string.change_theme_reset)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.ok, (d, w) -> {
                                    Prefs.setCurrentAutoNightMode(0);
                                    applier.run();
                                })
                                .create()
                                .show();
                    else applier.run();
                });
                holder.itemView.setOnLongClickListener(v -> {
                    // Built-in themes cannot be deleted. Returning false leaves the long press
                    // unconsumed.
                    if (getActivity() == null || theme.isDefault) return false;
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.delete)
                            .setMessage(getResources().getString(R.string.delete_theme_sure, theme.name))
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.ok, (d, w) -> {
                                // The stored file is removed first, then the list entry, and the
                                // adapter is told about the single removed position.
                                ThemeEngine.getThemeFile(theme.id).delete();
                                themes.remove(theme);
                                recycler.getAdapter().notifyItemRemoved(holder.getAdapterPosition());
                            })
                            .create().show();
                    return true;
                });
                // First and last cards get a 12dp outer margin and the others 6dp on each side, so
                // neighbouring cards are 12dp apart. This is recomputed on every bind because
                // holders are reused at other positions.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                layoutParams.topMargin = SVApp.dp(position == 0 ? 12 : 6);
                layoutParams.bottomMargin = SVApp.dp(position == getItemCount() - 1 ? 12 : 6);
            }

            @Override
            public int getItemCount() {
                return themes.size();
            }
        };
    }

    @Override
    protected void onLoad() {
        // The built-in themes are added synchronously and always come first. Stored themes are
        // appended after them by the thread.
        themes.clear();
        themes.add(SLTheme.DEFAULT);
        themes.add(SLTheme.DARK);
        new Thread() {
            @Override
            public void run() {
                try {
                    File dir = getActivity().getDir("themes", Context.MODE_PRIVATE);
                    // Each file is read whole, parsed as UTF-8 JSON and constructed. A file that
                    // fails is logged and skipped without stopping the others.
                    if (dir.exists()) for (File file : dir.listFiles()) {
                        try {
                            Logger.d("sova", "Loading theme " + file.getAbsolutePath());
                            FileInputStream fis = new FileInputStream(file);
                            byte[] bytes = new byte[fis.available()];
                            fis.read(bytes);
                            fis.close();
                            SLTheme theme = new SLTheme(new JSONObject(new String(bytes, "UTF-8")));
                            theme.construct();
                            themes.add(theme);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // onLoaded is posted to the handler once all files have been tried.
                    getHandler().post(ThemesFragment.this::onLoaded);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    protected void createMenu(LinearLayout toolbarContainer) {
        // Reads the platform's borderless selectable background from the activity theme so the
        // icon gets a ripple. The TypedArray is recycled after the drawable is taken.
        TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackgroundBorderless});
        Drawable itemBg = typedArray.getDrawable(0);
        typedArray.recycle();
        AppCompatImageView moreOptions = new AppCompatImageView(toolbarContainer.getContext());
        moreOptions.setImageDrawable(ContextCompat.getDrawable(toolbarContainer.getContext(), R.drawable.settings));
        moreOptions.setColorFilter(SVApp.getThemeColor(R.attr.toolbarTextColor));
        // Opens the theme settings screen through the container activity.
        moreOptions.setOnClickListener(v -> ((ContainerActivity) getActivity()).navigate(new ThemeSettingsFragment()));
        moreOptions.setBackgroundDrawable(itemBg);
        int size = SVApp.dp(28);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMarginEnd(SVApp.dp(12));
        params.topMargin = SVApp.dp(16);
        moreOptions.setId(R.id.toolbar_menu_item);
        toolbarContainer.addView(moreOptions, params);
    }

    /**
     * Holds the views of one theme card. The field initializers run after the super constructor
     * has set itemView, so each lookup finds views in the inflated card. firstTab is the first
     * child of the nav_inner container.
     */
    class ThemeHolder extends RecyclerView.ViewHolder {
        TextView title = itemView.findViewById(R.id.toolbar_title);
        TextView themeInfo = itemView.findViewById(R.id.tv_theme_info);
        MaterialCardView card = (MaterialCardView) itemView;
        BlurView navigation = itemView.findViewById(R.id.theme_navigation);
        BlurView toolbar = itemView.findViewById(R.id.blurToolbar);
        ImageView firstTab = (ImageView) ((ViewGroup) itemView.findViewById(R.id.nav_inner)).getChildAt(0);
        ImageView options = itemView.findViewById(R.id.iv_theme_options);

        ThemeHolder(ViewGroup viewGroup) {
            // Inflated with the original inflater, with attachToRoot false because the
            // RecyclerView attaches the card itself.
            super(SVApp.getOrigLayoutInflater().inflate(R.layout.theme_card, viewGroup, false));
            ViewUtils.fitNavigation((FrameLayout) itemView.findViewById(R.id.nav_inner));
            ViewUtils.applyToolbarTitle(title);
        }
    }
}
