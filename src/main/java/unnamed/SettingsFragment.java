/*
 * Shows the in-memory log lines held by Logger as a scrolling list. A menu button in the left
 * panel toggles logging, toggles auto-scroll, and shares the log as a file. The adapter keeps no
 * copy of the lines. onLogAdded reports each new line as inserted at the end and follows it when
 * auto-scroll is on. loadData has nothing to fetch, so it only reveals the content.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;

public class SettingsFragment extends RecyclerListFragment implements Logger.LogListener {
    /**
     * Kept only in this fragment instance; it starts true so the list opens and stays at the
     * newest line.
     */
    private boolean autoScroll = true;

    @Override
    public int getTitleRes() {
        return 2131886529;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Every call reads Logger.getLines() directly, so the count and positions follow the
        // store without a local copy.
        return new RecyclerView.Adapter<LogViewHolder>() {
            @Override
            public LogViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                return new LogViewHolder(viewGroup);
            }

            @Override
            public void onBindViewHolder(LogViewHolder logViewHolder, int i) {
                logViewHolder.textView.setText(Logger.getLines().get(i));
            }

            @Override
            public int getItemCount() {
                return Logger.getLines().size();
            }

            @Override
            public int getItemViewType(int position) {
                // Lines starting with "[E" get view type 1 and all others 0, while
                // onCreateViewHolder ignores the type, so both kinds use the same row layout.
                return Logger.getLines().get(position).startsWith("[E") ? 1 : 0;
            }
        };
    }

    @Override
    protected void onLeftPanel(LinearLayout leftPanel) {
        super.onLeftPanel(leftPanel);
        // Resolves the theme's borderless ripple for the button background; the TypedArray is
        // recycled once the drawable has been read.
        TypedArray a = getActivity().obtainStyledAttributes(new int[]{
                android.R.attr.selectableItemBackgroundBorderless
        });
        Drawable selectableItemBackground = a.getDrawable(0);
        a.recycle();
        AppCompatImageView overflowMenu = new AppCompatImageView(leftPanel.getContext());
        overflowMenu.setImageDrawable(ColorUtils.getDrawable(leftPanel.getContext(), 2131230932));
        overflowMenu.setColorFilter(SVApp.resolveColor(2130969448));
        overflowMenu.setOnClickListener(v -> showOverflowMenu(leftPanel, overflowMenu, v));
        overflowMenu.setBackgroundDrawable(selectableItemBackground);
        // The button is a 28dp square with a 12dp end margin and a 16dp top margin, all converted
        // to pixels.
        int size = SVApp.dpToPx(28f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMarginEnd(SVApp.dpToPx(12f));
        params.topMargin = SVApp.dpToPx(16f);
        overflowMenu.setId(R.id.status_info_panel);
        leftPanel.addView(overflowMenu, params);
    }

    private void showOverflowMenu(LinearLayout leftPanel, AppCompatImageView overflowMenu, View v) {
        PopupMenu menu = new PopupMenu(leftPanel.getContext(), overflowMenu);
        menu.inflate(2131623953);
        // Checked states are read fresh each time the menu opens, so they match the current
        // setting and autoScroll flag.
        menu.getMenu().findItem(R.id.show_logs).setChecked(AppSettings.isLogsEnabled());
        menu.getMenu().findItem(R.id.auto_scroll).setChecked(autoScroll);
        menu.setOnMenuItemClickListener(item -> onOverflowItemSelected(v, leftPanel, item));
        menu.show();
    }

    private boolean onOverflowItemSelected(View v, LinearLayout leftPanel, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.show_logs:
                AppSettings.setLogsEnabled(!AppSettings.isLogsEnabled());
                return true;
            case R.id.auto_scroll:
                autoScroll = !autoScroll;
                return true;
            case R.id.share_logs:
                // Below API 23 the storage permission is granted at install time, so only newer
                // versions need the runtime check.
                boolean hasPermission = Build.VERSION.SDK_INT < 23 || ColorUtils.checkPermission(v.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (!hasPermission) {
                    // When permission is missing, this tap only asks for it with request code 0
                    // and shares nothing; sharing happens on a later tap once permission is
                    // granted.
                    ActivityCompat.requestPermissions((Activity) leftPanel.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                } else {
                    try {
                        // The current policy is saved so it can be put back once the chooser has
                        // been started.
                        StrictMode.VmPolicy oldPolicy = StrictMode.getVmPolicy();
                        // Relaxed policy so a file:// URI can be handed to other apps
                        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("file/*");
                        // Example: the file is named after the current time in milliseconds under
                        // "Sova Lite/logs" on external storage, so each share writes a new file.
                        File file = new File(Environment.getExternalStorageDirectory(), "Sova Lite" + File.separator + "logs" + File.separator + System.currentTimeMillis() + ".log");
                        // Creates the folders on the first share; the result is not checked before
                        // Logger.saveTo writes.
                        file.getParentFile().mkdirs();
                        Logger.saveTo(file);
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        getActivity().startActivity(Intent.createChooser(intent, SVApp.instance.getResources().getString(2131886859)));
                        StrictMode.setVmPolicy(oldPolicy);
                    } catch (Exception ex) {
                        // Failures are only printed, and the item still returns true as handled.
                        ex.printStackTrace();
                    }
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (autoScroll)
            recyclerView.scrollToPosition(Logger.getLines().size() - 1);
    }

    class LogViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        LogViewHolder(ViewGroup parent) {
            // The inflated row's root view is the TextView itself, which is why itemView is cast
            // directly.
            super(LayoutInflater.from(parent.getContext()).inflate(2131558567, parent, false));
            textView = (TextView) itemView;
        }
    }

    @Override
    protected void loadData() {
        // The lines already live in Logger, so the list is shown at once with no request.
        showContent();
    }

    @Override
    public void onLogAdded(String msg) {
        // New lines are taken to be appended at the end. Example: when the store reaches 5 lines,
        // position 4 is reported as inserted.
        recyclerView.getAdapter().notifyItemInserted(Logger.getLines().size() - 1);
        if (autoScroll)
            recyclerView.scrollToPosition(Logger.getLines().size() - 1);
    }
}
