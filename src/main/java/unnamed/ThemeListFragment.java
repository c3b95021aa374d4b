/*
 * Lists the built-in and user-saved themes as preview cards and manages them. A tap applies a
 * theme, the add button creates one from the current theme or imports a file, and a long press
 * offers sharing, editing or deleting a saved theme. The themes list is the shared state: loadData
 * fills it with the built-ins plus files decoded on a background thread, and the create, import,
 * overwrite and delete paths add or remove entries and then notify the adapter. Created themes are
 * written as gzip-compressed protobuf bytes, while imports copy the picked file's bytes unchanged.
 * A broadcast receiver, registered in onCreate and unregistered in onDestroy, reapplies the active
 * theme when a reload for its name arrives.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog;
import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.VerifiedBadges;

public class ThemeListFragment extends RecyclerListFragment {
    /**
     * Created in createContentView and null until then, which setBottomPadding checks for.
     */
    protected FloatingActionButton addButton;
    /**
     * Remembers the last bottom padding so it can be reapplied once the button exists.
     */
    protected int bottomInset;
    public List<Theme> themes = new ArrayList<>();
    /**
     * Reapplies a theme only when the broadcast names the theme that is currently active and the
     * fragment is still attached; other themes in the list are left alone.
     */
    private BroadcastReceiver themeReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (action.equals("ru.quavorio.sovalite.action.RELOAD_THEME")) {
                String themeId = intent.getStringExtra("theme_id");
                for (Theme colors : themes) {
                    if (colors.themeName.equals(themeId) && ThemeManager.getCurrentTheme().themeName.equals(colors.themeName) && getActivity() != null) {
                        ThemeManager.applyTheme(getActivity(), colors);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // Registered as not exported, so broadcasts from other apps do not reach it. It is
            // unregistered in onDestroy to match.
            getActivity().registerReceiver(themeReloadReceiver, new IntentFilter("ru.quavorio.sovalite.action.RELOAD_THEME"), Context.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(themeReloadReceiver);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout content = new RelativeLayout(getActivity());
        // The list from the superclass fills the layout, and the floating add button is layered
        // over its bottom end corner.
        content.addView(super.createContentView(inflater, container, savedInstanceState), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addButton = new FloatingActionButton(getActivity());
        addButton.setId(R.id.fab);
        addButton.setImageResource(R.drawable.add);
        addButton.setImageTintList(ColorStateList.valueOf(SVApp.resolveColor(R.attr.colorCardBg)));
        addButton.setBackgroundTintList(ColorStateList.valueOf(SVApp.resolveColor(R.attr.colorSecondary)));

        addButton.setOnClickListener(this::showAddMenu);
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        content.addView(addButton, relParams);
        // Applies any inset received before this view existed, now that addButton can take the
        // margin.
        setBottomPadding(bottomInset);
        return content;
    }

    private void showAddMenu(View view) {
        List<ActionSheetDialog.ActionSheetItem> items = new ArrayList<>();
        // Creating a new theme is offered only when there is no verified account; importing is
        // always offered.
        if (!VerifiedBadges.hasVerifiedAccount()) {
            items.add(new ActionSheetDialog.ActionSheetItem(R.id.theme_create_new, R.string.theme_create_new));
        }
        items.add(new ActionSheetDialog.ActionSheetItem(R.id.theme_import, R.string.theme_import));
        UiHelper.createActionSheet(getActivity())
                .setItems(items)
                .setClickListener(this::onAddMenuAction)
                .present();
    }

    private boolean onAddMenuAction(ActionSheetDialog.ActionSheetItem item) {
        switch (item.value) {
            case R.id.theme_create_new:
                showNameDialog();
                break;
            case R.id.theme_import:
                pickThemeFile();
                break;
        }
        return true;
    }

    private void pickThemeFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // Request code 0 is the one onActivityResult checks for imports.
        startActivityForResult(intent, 0);
    }

    private void showNameDialog() {
        FragmentActivity activity = getActivity();
        View dialogRoot = LayoutInflater.from(activity).inflate(R.layout.themename_dialog, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setView(dialogRoot);
        ((TextView) dialogRoot.findViewById(R.id.title)).setText(R.string.theme_create_new);
        final EditText themeEditText = dialogRoot.findViewById(R.id.theme_name);
        EditText authorEditText = dialogRoot.findViewById(R.id.author_name);
        authorEditText.setHint(AccountManager.getCurrentAccount().name);
        dialog.setCancelable(false)
                .setPositiveButton(R.string.yes, (dialog1, id) -> onNameConfirmed(themeEditText, authorEditText, dialog1, id))
                .setNegativeButton(R.string.cancel, ThemeListFragment::dismissDialog);
        final AlertDialog alertDialog = dialog.create();
        themeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the confirm button enabled only while the theme name is non-empty.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!s.toString().isEmpty());
            }
        });
        alertDialog.show();
        // The dialog's buttons are available only after show(), so the confirm button is disabled
        // here to start. The watcher above re-enables it once a name is typed.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    private void onNameConfirmed(EditText themeEditText, EditText authorEditText, DialogInterface dialog, int id) {
        // An empty author field falls back to the current account's name, which is also shown as
        // the field's hint.
        String themeName = themeEditText.length() > 0 ? themeEditText.getText().toString() : "Theme";
        String themeAuthor = authorEditText.length() > 0 ? authorEditText.getText().toString() : AccountManager.getCurrentAccount().name;
        createAndSaveTheme(themeName, themeAuthor);
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void createAndSaveTheme(String name, String author) {
        Theme theme = buildTheme(name, author);
        saveTheme(theme);
    }

    /**
     * Starts from a clone of the current theme's colors and its dark and overlay flags, so a new
     * theme looks like the active one until edited. The typed name becomes the display name
     * (parentTheme), and a sanitized form becomes the file name.
     */
    private Theme buildTheme(String name, String author) {
        Theme currentTheme = ThemeManager.getCurrentTheme();
        Theme theme = new Theme();
        theme.colors = currentTheme.colors.clone();
        theme.isDark = currentTheme.isDark;
        theme.isOverlay = currentTheme.isOverlay;
        theme.parentTheme = name;
        theme.author = author;
        // Lowercases the name and replaces spaces, dots, pipes, slashes, backslashes, commas,
        // semicolons and asterisks with underscores, so "My Theme.v2" becomes "my_theme_v2".
        theme.themeName = name.toLowerCase().replaceAll(" |\\.|\\||\\/|\\\\|,|;|\\*", "_");
        // negative keys drop an entry, missing colors get their defaults
        int fixed = 0;
        // Each negative key handled lowers fixed, which shrinks the loop bound. At the same time i
        // is stepped back, because removeAt shortens the color map.
        for (int i = 0; i < ThemeManager.colorKeys.length + fixed; i++) {
            int aid = ThemeManager.colorKeys[i];
            if (aid < 0) {
                fixed--;
                theme.colors.removeAt(i);
                i--;
                continue;
            }
            int defValue = ThemeManager.mapColorKey(aid);
            // -2 serves as the not-present marker, so only keys absent from the cloned map receive
            // their default from mapColorKey.
            if (theme.colors.get(aid, -2) == -2)
                theme.colors.put(aid, defValue);
        }
        return theme;
    }

    private void saveTheme(final Theme theme) {
        // The file name is the sanitized themeName plus .slq, so two display names that sanitize
        // alike share one file and trigger the overwrite prompt.
        final File file = new File(ThemeManager.getThemesDir(), theme.themeName + ".slq");
        final Runnable writeFile = () -> writeThemeFile(file, theme);
        if (!file.exists())
            writeFile.run();
        else
            new AlertDialog.Builder(getActivity()).setTitle(R.string.theme_already_exists)
                    .setPositiveButton(R.string.overwrite, (dialog, which) -> overwriteThemeFile(file, theme, writeFile, dialog, which))
                    .setNegativeButton(R.string.abort, null)
                    .create()
                    .show();
    }

    private void writeThemeFile(File file, Theme theme) {
        try {
            // The file holds the theme's protobuf bytes compressed with GZIP; the export action
            // writes the same format.
            FileOutputStream outputStream = new FileOutputStream(file);
            GZIPOutputStream gzipOut = new GZIPOutputStream(outputStream);
            gzipOut.write(theme.toProto().toByteArray());
            gzipOut.close();
            outputStream.close();
            // After a successful write, the theme joins the list and becomes current. Each
            // registered MainActivity2 then clears its recycled view pool and sets up its recycler
            // again, and finally the editor for the new theme is opened.
            themes.add(theme);
            recyclerView.getAdapter().notifyDataSetChanged();
            ThemeManager.setCurrentTheme(theme);
            for (MainActivity2 a : SVApp.activeListeners) {
                a.recycledViewPool.clear();
                a.setupRecycler();
            }
            showFragment(ThemeListFragment2.newInstance(theme.themeName));
        } catch (Exception x) {
            x.printStackTrace();
            showError(getActivity(), x);
        }
    }

    private void overwriteThemeFile(File file, Theme theme, Runnable writeFile, DialogInterface dialog, int which) {
        // Deletes the old file and drops every list entry with the same themeName before writing,
        // so the list does not hold two entries for one file.
        file.delete();
        for (Iterator<Theme> iterator = themes.iterator(); iterator.hasNext(); ) {
            Theme colors = iterator.next();
            if (colors.themeName.equals(theme.themeName)) iterator.remove();
        }
        writeFile.run();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (data == null) return;
            try {
                Theme colors;
                try {
                    // Each attempt opens its own stream from the URI, so the legacy reader starts
                    // from the beginning of the file.
                    colors = ThemeManager.readTheme(getActivity().getContentResolver().openInputStream(data.getData()));
                } catch (Exception x) {
                    colors = ThemeManager.readLegacyTheme(getActivity().getContentResolver().openInputStream(data.getData()));
                }
                // Checked before the name is used to build a file path, so a name such as ".." or
                // one containing a separator is rejected and reported through showError.
                if (!isPlainFileName(colors.themeName))
                    throw new IllegalArgumentException("Invalid theme name: " + colors.themeName);
                final File file = ThemeManager.themeFile(colors.themeName);
                final Theme finalColors = colors;
                final Runnable runnable = () -> copyImportedTheme(data, file, finalColors);
                // With no clash the copy runs at once; otherwise the user chooses between
                // overwriting and aborting.
                if (!file.exists())
                    runnable.run();
                else
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.theme_already_exists)
                            .setPositiveButton(R.string.overwrite, (dialog, which) -> overwriteImportedFile(file, finalColors, runnable, dialog, which))
                            .setNegativeButton(R.string.abort, null)
                            .create()
                            .show();

            } catch (Exception e) {
                e.printStackTrace();
                showError(getActivity(), e);
            }
        }
    }

    /**
     * Rejects "." and "..", and any name containing a forward slash, a backslash or the platform
     * separator.
     */
    private static boolean isPlainFileName(String name) {
        if (name == null) return true;
        return !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * Copies the picked file's raw bytes in 10 KB chunks by re-opening the URI, so the stored file
     * keeps the format it was read in, legacy included. The theme already parsed in
     * onActivityResult is what joins the list.
     */
    private void copyImportedTheme(Intent data, File file, Theme colors) {
        try {
            InputStream inputStream = getActivity().getContentResolver().openInputStream(data.getData());
            FileOutputStream outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[10240];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            inputStream.close();
            outputStream.close();
            themes.add(colors);
            recyclerView.getAdapter().notifyDataSetChanged();
        } catch (Exception x) {
            x.printStackTrace();
            showError(getActivity(), x);
        }
    }

    /**
     * Same clean-up as overwriteThemeFile, applied to the imported theme before the copy runs.
     */
    private void overwriteImportedFile(File file, Theme colors, Runnable runnable, DialogInterface dialog, int which) {
        file.delete();
        for (Iterator<Theme> iterator = themes.iterator(); iterator.hasNext(); ) {
            Theme themeColors = iterator.next();
            if (themeColors.themeName.equals(colors.themeName)) iterator.remove();
        }
        runnable.run();
    }

    /**
     * Builds the message followed by one stack frame per line and shows it in a dialog. A copy
     * button hands the same text to copyStackTrace.
     */
    public static void showError(Context context, Exception exception) {
        StringBuilder builder = new StringBuilder();
        builder.append(exception.getMessage()).append("\n");
        for (StackTraceElement element : exception.getStackTrace()) {
            builder.append(element.toString()).append("\n");
        }
        final String traceText = builder.toString();
        new AlertDialog.Builder(context).setTitle(R.string.unknown_error)
                .setMessage(traceText)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.copy, (dialog, which) -> copyStackTrace(context, traceText, dialog, which))
                .create()
                .show();
    }

    private static void copyStackTrace(Context context, String traceText, DialogInterface dialog, int which) {
        ClipboardManager mgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Puts the text on the clipboard under the label sova_stacktrace and confirms with a short
        // toast.
        mgr.setPrimaryClip(ClipData.newPlainText("sova_stacktrace", traceText));
        Toast.makeText(context, R.string.stacktrace_copied, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setBottomPadding(int padding) {
        super.setBottomPadding(padding);
        bottomInset = padding;
        if (addButton != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addButton.getLayoutParams();
            (params).bottomMargin = padding + SVApp.dpToPx(8);
            params.setMarginEnd(SVApp.dpToPx(8));
        }
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<ThemeViewHolder>() {
            @Override
            public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ThemeViewHolder(parent);
            }

            @Override
            public void onBindViewHolder(ThemeViewHolder holder, int position) {
                // Each card is tinted from the colors of the theme it shows rather than the active
                // one, so it works as a preview. The check icon marks only the theme whose name
                // matches the current theme.
                Theme theme = themes.get(position);
                holder.nameView.setTextColor(ThemeManager.getColor(theme, R.attr.color6));
                holder.nameView.setText(theme.parentTheme);
                holder.infoView.setTextColor(ThemeManager.getColor(theme, R.attr.colorSecondary));
                holder.infoView.setText(getResources().getString(R.string.theme_info, theme.author, String.valueOf(theme.engineVersion)));
                holder.cardView.setCardBackgroundColor(ThemeManager.getColor(theme, R.attr.colorCardBg));
                holder.colorToolbar.setBackgroundColor(ThemeManager.getColor(theme, R.attr.colorPrimary));
                holder.tabBar.setAccentColor(ThemeManager.getColor(theme, R.attr.colorTabIconActive));
                holder.tabBar.setInactiveColor(ThemeManager.getColor(theme, R.attr.colorTabIcon));
                holder.checkIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getColor(theme, R.attr.color6)));
                holder.checkIcon.setVisibility(ThemeManager.getCurrentTheme().themeName.equals(theme.themeName) ? View.VISIBLE : View.INVISIBLE);
                holder.itemView.setOnClickListener(view -> onThemeClick(theme, view));
                holder.itemView.setOnLongClickListener(view -> onThemeLongClick(theme, holder, view));
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                // Cards get 12dp at the list edges and 6dp elsewhere. With three items, position 0
                // has 12 top and 6 bottom, and position 2 has 6 top and 12 bottom; a single item
                // has 12 on both sides.
                params.topMargin = SVApp.dpToPx(position == 0 ? 12 : 6);
                params.bottomMargin = SVApp.dpToPx(position == getItemCount() - 1 ? 12 : 6);
            }

            private void onThemeClick(Theme theme, View view) {
                if (getActivity() == null) return;
                Runnable applyTheme = () -> applyThemeChoice(theme);
                // In light mode only built-in themes can be chosen; any other theme just shows an
                // explanatory dialog.
                if (AppSettings.isLightMode() && (!(theme instanceof BuiltInTheme) || !((BuiltInTheme) theme).isBuiltIn()))
                {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.app_theme_light_mode_title)
                            .setMessage(R.string.app_theme_light_mode)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                    return;
                }
                // When auto-night is on and the chosen theme's darkness differs from the current
                // one, the user must agree to turn auto-night off first. Otherwise the theme is
                // applied at once.
                if (AppSettings.getAutoNight() != 0 && ThemeManager.getCurrentTheme().isDark != theme.isDark) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.app_theme_autonight_title)
                            .setMessage(R.string.app_theme_autonight)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.yes, (dialog, which) -> disableAutoNight(applyTheme, dialog, which))
                            .create()
                            .show();
                } else
                    applyTheme.run();
            }

            // Applies the theme, stores its name, and records it as the last dark or light theme
            // according to its isDark flag. All cards are then rebound so the check mark moves.
            private void applyThemeChoice(Theme theme) {
                ThemeManager.applyTheme(getActivity(), theme);
                AppSettings.setTheme(theme.themeName);
                if (theme.isDark) AppSettings.setLastDarkTheme(theme);
                else AppSettings.setLastLightTheme(theme);
                notifyDataSetChanged();
            }

            // Sets the mode to 0, the disabled option on the auto-night screen, before applying
            // the theme.
            private static void disableAutoNight(Runnable applyTheme, DialogInterface dialog, int which) {
                AppSettings.setAutoNight(0);
                applyTheme.run();
            }

            private boolean onThemeLongClick(Theme theme, ThemeViewHolder holder, View view) {
                if (getActivity() == null) return false;
                // Built-in themes get no menu, and returning false leaves the long press
                // unconsumed.
                if (theme instanceof BuiltInTheme && ((BuiltInTheme) theme).isBuiltIn()) return false;
                List<ActionSheetDialog.ActionSheetItem> items = new ArrayList<>();
                items.add(new ActionSheetDialog.ActionSheetItem(R.id.theme_export, R.string.share));
                // Editing, like creating, is offered only without a verified account; sharing and
                // deleting are always listed.
                if (!VerifiedBadges.hasVerifiedAccount())
                    items.add(new ActionSheetDialog.ActionSheetItem(R.id.theme_edit, R.string.theme_edit));
                items.add(new ActionSheetDialog.ActionSheetItem(R.id.theme_delete, R.string.delete, true));
                UiHelper.createActionSheet(getActivity())
                        .setItems(items)
                        .setClickListener(item -> onThemeMenuClick(theme, holder, item))
                        .present();
                return true;
            }

            private boolean onThemeMenuClick(Theme theme, ThemeViewHolder holder, ActionSheetDialog.ActionSheetItem item) {
                switch (item.value) {
                    case R.id.theme_delete:
                        confirmDelete(theme, holder);
                        return true;
                    case R.id.theme_edit:
                        ThemeListFragment2 fragment = ThemeListFragment2.newInstance(theme.themeName);
                        MainActivity2 act = (MainActivity2) getActivity();
                        // Hands the editor for this theme to the activity's showFragment.
                        act.showFragment(fragment);
                        return true;
                    case R.id.theme_export:
                        try {
                            // Export writes the same gzip protobuf format into a temp file that is
                            // deleted on exit. The file is shared under the display name plus
                            // .slq.
                            File file = File.createTempFile("theme", ".slq");
                            file.deleteOnExit();
                            try {
                                FileOutputStream outputStream = new FileOutputStream(file);
                                GZIPOutputStream gzipOut = new GZIPOutputStream(outputStream);
                                gzipOut.write(theme.toProto().toByteArray());
                                gzipOut.close();
                                outputStream.close();
                            } catch (Exception x) {
                                x.printStackTrace();
                            }
                            ShareUtils.shareFileToChooser(getActivity(), file, theme.parentTheme + ".slq",
                                    0, getResources().getString(R.string.shared_theme_via));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return true;
                }
                return false;
            }

            @Override
            public int getItemCount() {
                return themes.size();
            }
        };
    }

    private void confirmDelete(Theme theme, RecyclerView.ViewHolder holder) {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.delete)
                .setMessage(getResources().getString(R.string.theme_delete_confirm, theme.parentTheme))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes, (dialog1, id) -> deleteTheme(theme, holder, dialog1, id))
                .create().show();
    }

    private void deleteTheme(Theme theme, RecyclerView.ViewHolder holder, DialogInterface dialog1, int id) {
        // Deleting the active theme first switches to the built-in theme of the same darkness, so
        // the app does not stay on a theme whose file is gone.
        if (ThemeManager.getCurrentTheme().themeName.equals(theme.themeName))
            ThemeManager.applyTheme(getActivity(), theme.isDark ? BuiltInTheme.DARK_THEME : BuiltInTheme.LIGHT_THEME);
        ThemeManager.themeFile(theme.themeName).delete();
        themes.remove(theme);
        // The row is removed at the holder's current adapter position, after the entry has left
        // the list, so the item count matches.
        recyclerView.getAdapter().notifyItemRemoved(holder.getAdapterPosition());
    }

    @Override
    protected void onLeftPanel(LinearLayout layout) {
        // Reads the platform's borderless selectable background to give the settings icon its
        // ripple. The TypedArray is recycled right after.
        TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackgroundBorderless});
        Drawable selectableItemBackground = typedArray.getDrawable(0);
        typedArray.recycle();
        AppCompatImageView settingsButton = new AppCompatImageView(layout.getContext());
        settingsButton.setImageDrawable(ColorUtils.getDrawable(layout.getContext(), R.drawable.settings));
        settingsButton.setColorFilter(SVApp.resolveColor(R.attr.color6));
        settingsButton.setOnClickListener(this::openAutoNightSettings);
        settingsButton.setBackgroundDrawable(selectableItemBackground);
        int smallSize = SVApp.dpToPx(28);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(smallSize, smallSize);
        params.setMarginEnd(SVApp.dpToPx(12));
        params.topMargin = SVApp.dpToPx(16);
        settingsButton.setId(R.id.settings);
        layout.addView(settingsButton, params);
    }

    private void openAutoNightSettings(View view) {
        MainActivity2 act = (MainActivity2) getActivity();
        // Opens the auto-night settings through the activity's showFragment.
        act.showFragment(new AutoNightFragment());
    }

    @Override
    protected void loadData() {
        // Rebuilds the list from scratch: built-ins first, then one entry per file in the app's
        // private themes directory, read on a worker thread.
        themes.clear();
        themes.add(BuiltInTheme.LIGHT_THEME); // добавляем дефолтные темы
        themes.add(BuiltInTheme.DARK_THEME);
        themes.add(BuiltInTheme.AMOLED_THEME);
        new Thread() {
            @Override
            public void run() {
                try {
                    File themesDir = getActivity().getDir("themes", Context.MODE_PRIVATE);
                    if (themesDir.exists()) {
                        // A file that neither reader can decode is logged and skipped, so one bad
                        // file does not stop the rest from loading.
                        for (File themeFile : themesDir.listFiles()) {
                            try {
                                Logger.log("sova", "Loading theme " + themeFile.getAbsolutePath());
                                FileInputStream inputStream = new FileInputStream(themeFile);
                                Theme theme;
                                try {
                                    theme = ThemeManager.readTheme(inputStream);
                                } catch (Exception x) {
                                    // The first attempt consumed part of the stream, so the
                                    // legacy reader gets a fresh one, as in onActivityResult.
                                    inputStream.close();
                                    theme = ThemeManager.readLegacyTheme(new FileInputStream(themeFile));
                                }
                                themes.add(theme);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    // showContent is posted to the main handler once every file has been tried.
                    getMainHandler().post(ThemeListFragment.this::showContent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public int getTitleRes() {
        return R.string.app_theme;
    }

    /**
     * Inflates a theme_item card and holds its preview views. The tab bar is filled with the
     * navigation entries and given a zero background color so the card shows through.
     */
    class ThemeViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, infoView;
        MaterialCardView cardView;
        Toolbar colorToolbar;
        AHBottomNavigation tabBar;
        ImageView checkIcon;

        ThemeViewHolder(ViewGroup parent) {
            super(SVApp.getLayoutInflater().inflate(R.layout.theme_item, parent, false));
            nameView = itemView.findViewById(R.id.name);
            checkIcon = itemView.findViewById(R.id.checked);
            infoView = itemView.findViewById(R.id.info);
            cardView = (MaterialCardView) itemView;
            colorToolbar = itemView.findViewById(R.id.color_toolbar);
            tabBar = itemView.findViewById(R.id.tab_bar);

            UiHelper.setBoldLightFont(nameView);
            BottomNavHelper.fillNavigation(tabBar);
            tabBar.setDefaultBackgroundColor(0);
            // Returning false from the library's tab callback keeps taps on the preview bar from
            // selecting a tab.
            tabBar.setOnTabSelectedListener((position, wasSelected) -> false);
            BottomNavHelper.applyTitleState(tabBar);
        }
    }
}
