/*
 * Shows the installed themes as preview cards in a list and lets the user apply, import, create,
 * edit, share and delete them. onLoad seeds the shared themes list with the two built-in themes,
 * then on a background thread adds each JSON file parsed from the app-private themes directory,
 * then posts onLoaded. ThemesFragmentAdapter renders that list and calls back into
 * callDeleteDialog. The floating button opens a menu with two paths. Import starts a file picker,
 * whose result onActivityResult validates and copies into the directory. Create asks for a name,
 * writes a new theme built from the current colors and opens the editor. A broadcast receiver
 * reloads a theme when its id is announced.
 */
package ru.quavorio.sovalite.fragments.themes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.themes.modern.ModernThemeEditorFragment;
import ru.quavorio.sovalite.themes.SLTheme;
import ru.quavorio.sovalite.themes.ThemeEngine;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.utils.generic.BottomNavigationUtils;
import ru.quavorio.sovalite.view.menu.MenuBottomSheet;

public class ThemesFragment extends RecyclerLoaderFragment implements MenuItem.OnMenuItemClickListener {
    /**
     * Broadcast action that makes this screen reload the theme whose id is carried in
     * EXTRA_THEME_ID.
     */
    public static final String ACTION_RELOAD_THEME = "ru.quavorio.sovalite.action.RELOAD_THEME";
    public static final String EXTRA_THEME_ID = "theme_id";

    /**
     * Last navigation bar height passed to consumeNavigationBar, kept so the floating button can
     * be offset once it exists.
     */
    protected int navbar;
    protected FloatingActionButton fab;

    /**
     * Backing list for ThemesFragmentAdapter; entry i of the list is card i.
     */
    public List<SLTheme> themes = new ArrayList<>();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without an action is ignored before any comparison is made.
            if (intent.getAction() == null)
                return;
            if (intent.getAction().equals(ACTION_RELOAD_THEME)) {
                String id = intent.getStringExtra(EXTRA_THEME_ID);
                // Every loaded theme with the broadcast id is reloaded; if it is also the active
                // theme and the fragment is attached, it is reapplied so the new colors show at
                // once. Failures are only logged.
                for (SLTheme theme : themes) {
                    if (theme.id.equals(id)) {
                        try {
                            theme.reload();
                            if (ThemeEngine.getCurrentTheme().id.equals(theme.id) && getActivity() != null) {
                                ThemeEngine.changeTheme(getActivity(), theme);
                            }
                        } catch (IOException | JSONException | XmlPullParserException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so reload broadcasts arrive for the
        // fragment's whole lifetime, even while its view is gone.
        if (getActivity() != null)
            getActivity().registerReceiver(receiver, new IntentFilter(ACTION_RELOAD_THEME));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null)
            getActivity().unregisterReceiver(receiver);
    }

    @Override
    protected View createInnerView() {
        // Wraps the base list in a RelativeLayout so the floating button can sit in the bottom end
        // corner on top of it.
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.addView(super.createInnerView(), new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fab = new FloatingActionButton(getActivity());
        fab.setId(R.id.fab);
        fab.setImageResource(R.drawable.plus);
        fab.setImageTintList(ColorStateList.valueOf(SVApp.getThemeColor(R.attr.window_bg)));
        fab.setBackgroundTintList(ColorStateList.valueOf(SVApp.getThemeColor(R.attr.colorAccent)));
        fab.setOnClickListener((view) -> {
            MenuBottomSheet sheet = new MenuBottomSheet(getActivity(), R.menu.themes_menu).setMenuListener(this);
            // The create entry is dropped from the menu when the theme editor is hidden, leaving
            // only import.
            if (DataSync.isThemeEditorHidden()) {
                sheet.getMenu().removeItem(R.id.t_create);
            }
            sheet.show(getChildFragmentManager());
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        layout.addView(fab, params);
        // Reapplies the saved navigation bar height now that the button exists, since an earlier
        // call found fab still null.
        consumeNavigationBar(navbar);
        return layout;
    }

    private void callIntent() {
        // Lets the user pick a file of any type; request code 0 is the one onActivityResult
        // checks.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");

        startActivityForResult(intent, 0);
    }

    private void navigateToEditor() {
        FragmentActivity activity = getActivity();
        @SuppressLint("InflateParams") View view = LayoutInflater.from(activity).inflate(R.layout.theme_create_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        ((TextView) view.findViewById(R.id.hint)).setText(R.string.themes_bs_create);
        EditText name = view.findViewById(R.id.nt_name);
        EditText author = view.findViewById(R.id.nt_author);
        // The current account name is shown as the author hint and used when the author field is
        // left empty.
        author.setHint(AccountsManager.getCurrent().name);

        builder.setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    // Falls back to "Theme" for an empty name, although the OK button stays
                    // disabled until the name has text.
                    initTETheme(name.length() > 0 ? name.getText().toString() : "Theme",
                            author.length() > 0 ? author.getText().toString() : AccountsManager.getCurrent().name);
                })
                .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
        AlertDialog dialog = builder.create();
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Enables OK only while the name field has text.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!s.toString().isEmpty());
            }
        });
        dialog.show();
        // Dialog buttons exist only after show, so the initial disable must come after it; OK
        // starts disabled because the name starts empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Builds the JSON and theme object for a new theme, then saves the file and opens the editor.
     */
    private void initTETheme(String name, String author) {
        Pair<JSONObject, SLTheme> p = createThemeSkeleton(name, author);
        saveTETheme(p.first, p.second);
    }

    private Pair<JSONObject, SLTheme> createThemeSkeleton(String name, String author) {
        try {
            // The new theme starts as a copy of the active theme's colors and its dark and light
            // status bar flags.
            SLTheme def = ThemeEngine.getCurrentTheme();
            JSONObject theme = new JSONObject();

            theme.put("colors", new JSONObject());
            JSONObject attrs = new JSONObject();
            int pos = 0;
            // themeAttrsName and themeAttrsResIds are parallel arrays walked together by pos; each
            // color is stored as unpadded hex, so 0xFF112233 becomes "ff112233".
            for (String attr : ThemeEngine.themeAttrsName) {
                int color = ThemeEngine.getColor(ThemeEngine.themeAttrsResIds[pos++]);
                attrs.put(attr, Integer.toHexString(color));
            }

            theme.put("dark", def.dark);
            theme.put("items", attrs);
            // The id is the lowercased name, so "My Theme" gets id "my theme" and file "my
            // theme.json"; names that differ only by case share one file.
            theme.put("id", name.toLowerCase());
            theme.put("version", "1.0");
            theme.put("author", author);
            theme.put("name", name);
            theme.put("light_status_bar", def.lightStatusBar);
            theme.put("engine_version", ThemeEngine.getEngineVersion());

            // On a JSON or parse error the stack trace is logged and null is returned instead of a
            // pair.
            return new Pair<>(theme, new SLTheme(theme));
        } catch (JSONException | XmlPullParserException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void saveTETheme(JSONObject json, SLTheme theme) {
        // Theme files live in the app-private themes directory as id + ".json", the same directory
        // onLoad reads from.
        File output = new File(getActivity().getDir("themes", Context.MODE_PRIVATE), theme.id + ".json");
        Runnable save = () -> {
            try {
                InputStream is = new ByteArrayInputStream(json.toString().getBytes(StandardCharsets.UTF_8));
                OutputStream os = new FileOutputStream(output);
                byte[] buf = new byte[10240];
                int read = 0;
                // read starts at 0, so the first pass writes nothing; each later pass writes the
                // bytes read in the pass before, until read returns -1.
                while (read != -1) {
                    os.write(buf, 0, read);
                    read = is.read(buf);
                }
                is.close();
                os.close();
                // Only after the file is written is the theme listed, made current and opened in
                // the editor.
                themes.add(theme);
                recycler.getAdapter().notifyDataSetChanged();
                ThemeEngine.setCurrentThemeStatic(theme);
                ModernThemeEditorFragment fragment = ModernThemeEditorFragment.create(theme.id);
                ((ContainerActivity) getActivity()).navigate(fragment);
            } catch (Exception e) {
                e.printStackTrace();
                showError(getActivity(), e);
            }
        };
        // A new id is saved at once; an existing file is replaced only after the user confirms.
        if (!output.exists()) {
            save.run();
        } else {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.overwrite_theme)
                    .setPositiveButton(R.string.yes, (i, which) -> {
                        // On overwrite, the old file and every list entry with the same id are
                        // removed first, so the list holds one entry for the id once save adds the
                        // new one.
                        output.delete();
                        for (Iterator<SLTheme> iter = themes.iterator(); iter.hasNext();) {
                            if (iter.next().id.equals(theme.id))
                                iter.remove();
                        }
                        save.run();
                    }).setNegativeButton(R.string.no, null).create().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker started by callIntent, with a successful result and non-null data, goes
        // on.
        if (requestCode == 0)
            if (resultCode == Activity.RESULT_OK) {
                if (data == null)
                    return;
                try {
                    // The picked stream is parsed first to learn the theme id, and opened again
                    // inside save to copy its raw bytes into the themes directory.
                    SLTheme theme = ThemeEngine.loadTheme(getActivity().getContentResolver().openInputStream(data.getData()));
                    File output = ThemeEngine.getThemeFile(theme.id);
                    File themesDir = getActivity().getDir("themes", Context.MODE_PRIVATE);
                    // Rejects an id whose resolved file would land outside the themes directory,
                    // such as one containing "../".
                    if (!isInDirectory(themesDir, output))
                        throw new IOException("Invalid theme id: " + theme.id);
                    Runnable save = () -> {
                        try {
                            InputStream is = getActivity().getContentResolver().openInputStream(data.getData());
                            OutputStream os = new FileOutputStream(output);
                            byte[] buf = new byte[10240];
                            int read = 0;
                            while (read != -1) {
                                os.write(buf, 0, read);
                                read = is.read(buf);
                            }
                            is.close();
                            os.close();
                            themes.add(theme);
                            recycler.getAdapter().notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showError(getActivity(), e);
                        }
                    };
                    // Same confirm-and-replace flow as saveTETheme, but the imported theme is only
                    // listed, not applied or opened in the editor.
                    if (!output.exists()) {
                        save.run();
                    } else {
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.overwrite_theme)
                                .setPositiveButton(R.string.yes, (i, which) -> {
                                    output.delete();
                                    for (Iterator<SLTheme> iter = themes.iterator(); iter.hasNext();) {
                                        if (iter.next().id.equals(theme.id))
                                            iter.remove();
                                    }
                                    save.run();
                                }).setNegativeButton(R.string.no, null).create().show();
                    }
                } catch (Exception e) {
                    // Parse errors, an invalid id and a failure to open the stream all end in the
                    // error dialog.
                    e.printStackTrace();
                    showError(getActivity(), e);
                }
            }
    }

    private static boolean isInDirectory(File dir, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links; the trailing separator keeps a sibling
        // such as "themes2" from matching "themes".
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    public static void showError(Context context, Exception e) {
        // The dialog shows the list of stack frames rather than the exception message, and the
        // neutral button copies the same text to the clipboard and confirms with a toast.
        new AlertDialog.Builder(context).setTitle(R.string.theme_error)
                .setMessage(Arrays.asList(e.getStackTrace()).toString())
                .setPositiveButton(android.R.string.ok, null).setNeutralButton(R.string.copy_stacktrace, (_dialog, _click) -> {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("sova_stacktrace", Arrays.asList(e.getStackTrace()).toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, R.string.theme_copied_successfully, Toast.LENGTH_SHORT).show();
        }).create().show();
    }

    @Override
    public void consumeNavigationBar(int navbarHeight) {
        // The height is stored even before the view exists; the button margins are updated only
        // once fab has been created.
        super.consumeNavigationBar(navbarHeight);
        navbar = navbarHeight;
        if (fab != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fab.getLayoutParams();
            // The bottom margin is the navigation bar height plus the same extra gap used at the
            // end edge.
            params.bottomMargin = navbarHeight + SVApp.dp(8);
            params.setMarginEnd(SVApp.dp(8));
        }
    }

    @Override
    @NonNull
    protected RecyclerView.Adapter createAdapter() {
        return new ThemesFragmentAdapter(this);
    }

    final void callDeleteDialog(@NonNull SLTheme theme, @NonNull RecyclerView.ViewHolder holder) {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.delete)
            .setMessage(getResources().getString(R.string.delete_theme_sure, theme.name))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok, (__, which) -> {
                // Deleting the active theme first switches to the built-in dark or default theme
                // of the same darkness, so the removed theme is not left applied.
                if (ThemeEngine.getCurrentTheme().id.equals(theme.id))
                    ThemeEngine.changeTheme(getActivity(), theme.dark ? SLTheme.DARK : SLTheme.DEFAULT);
                ThemeEngine.getThemeFile(theme.id).delete();
                themes.remove(theme);
                // The holder's current adapter position is used rather than the one it was bound
                // at, since earlier removals may have shifted it.
                int pos = holder.getAdapterPosition();
                recycler.getAdapter().notifyItemRemoved(pos);
            }).create().show();
    }

    @Override
    protected void createMenu(LinearLayout menu) {
        // Reads the platform borderless ripple for the toolbar button; the TypedArray is recycled
        // right after the drawable is taken.
        TypedArray attributes = getActivity().obtainStyledAttributes(new int[] {android.R.attr.selectableItemBackgroundBorderless});
        Drawable d = attributes.getDrawable(0);
        attributes.recycle();
        AppCompatImageView ibBack = new AppCompatImageView(menu.getContext());
        ibBack.setImageDrawable(ContextCompat.getDrawable(menu.getContext(), R.drawable.settings));
        ibBack.setColorFilter(SVApp.getThemeColor(R.attr.toolbarTextColor));
        // The settings icon opens ThemeSettingsFragment.
        ibBack.setOnClickListener((v) -> {
            ((ContainerActivity) getActivity()).navigate(new ThemeSettingsFragment());
        });
        ibBack.setBackgroundDrawable(d);
        int size = SVApp.dp(28);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMarginEnd(SVApp.dp(12));
        params.topMargin = SVApp.dp(16);
        ibBack.setId(R.id.toolbar_menu_item);
        menu.addView(ibBack, params);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Both menu entries are consumed; any other id is ignored but still reported as handled.
        switch (item.getItemId()) {
            case R.id.t_create: {
                navigateToEditor();
                break;
            }
            case R.id.t_import: {
                callIntent();
                break;
            }
        }
        return true;
    }

    @Override
    protected void onLoad() {
        // The list is reset to the two built-in themes synchronously, before the thread appends
        // stored ones.
        themes.clear();
        themes.add(SLTheme.DEFAULT);
        themes.add(SLTheme.DARK);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Each file is read whole into a buffer sized by available(), parsed as JSON
                    // and constructed; a file that fails is logged and skipped, so the rest still
                    // load.
                    File themesDir = getActivity().getDir("themes", Context.MODE_PRIVATE);
                    if (themesDir.exists())
                        for (File theme : themesDir.listFiles()) {
                            try {
                                Logger.d("sova", "Loading theme " + theme.getAbsolutePath());
                                FileInputStream fis = new FileInputStream(theme);
                                byte[] b = new byte[fis.available()];
                                fis.read(b);
                                fis.close();
                                JSONObject json = new JSONObject(new String(b, StandardCharsets.UTF_8));
                                SLTheme tm = new SLTheme(json);
                                tm.construct();
                                themes.add(tm);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    // onLoaded is posted to the handler so the refresh runs on the UI thread after
                    // all files have been added.
                    getHandler().post(ThemesFragment.this::onLoaded);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    @Override
    public int getTitleResId() {
        return R.string.themes;
    }

    /**
     * Preview card for one theme, with a toolbar title, a version and author line, an options icon
     * and a bottom navigation bar. ThemesFragmentAdapter tints all of these in that theme's
     * colors.
     */
    class ThemeHolder extends RecyclerView.ViewHolder {
        MaterialCardView card;
        TextView title;
        TextView themeInfo;
        ImageView options;
        Toolbar toolbar;
        AHBottomNavigation bottomNav;

        ThemeHolder(ViewGroup root) {
            super(SVApp.getOrigLayoutInflater().inflate(R.layout.theme_card, root, false));
            title = itemView.findViewById(R.id.toolbar_title);
            ViewUtils.applySemiBold(title);
            themeInfo = itemView.findViewById(R.id.tv_theme_info);
            card = (MaterialCardView) itemView;
            toolbar = itemView.findViewById(R.id.toolbar);
            options = itemView.findViewById(R.id.iv_theme_options);
            bottomNav = itemView.findViewById(R.id.theme_navigation);
            BottomNavigationUtils.inflateMenu(bottomNav, R.menu.bottom_menu);
            bottomNav.setDefaultBackgroundColor(Color.TRANSPARENT);
            // The preview bar rejects tab selection by returning false from the listener.
            bottomNav.setOnTabSelectedListener((pos, wasSelected) -> false);
            BottomNavigationUtils.bindShiftMode(bottomNav);
        }
    }
}
