/*
 * Shows the in-memory log buffer kept by Logger, one row per line, and adds a toolbar overflow
 * menu to toggle logging, toggle auto-scroll and share the logs as a file. The adapter reads
 * Logger.getLogsBuffer() on every call and holds no copy of its own. onNewLine reports an insert
 * at the buffer's last index and, if enabled, scrolls there. onLoad finishes at once because there
 * is nothing to fetch. Sharing writes the buffer to a timestamped file on external storage and
 * sends it through a chooser. On API 23 and above it first asks for the write permission.
 */
package ru.quavorio.sovalite.fragments;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.utils.Logger;

public class LoggerFragment extends RecyclerLoaderFragment implements Logger.LogUpdateListener {
    /**
     * Flipped from the menu; when true the list jumps to the newest line when the view is created
     * and on each new line. It is not persisted, so every new instance starts with it on.
     */
    private boolean scrollToBottom = true;

    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<LogViewHolder>() {
            @NonNull
            @Override
            public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new LogViewHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
                holder.tv.setText(Logger.getLogsBuffer().get(position));
            }

            @Override
            public int getItemCount() {
                return Logger.getLogsBuffer().size();
            }

            @Override
            public int getItemViewType(int position) {
                // Lines starting with "[E" get view type 1 and all others get 0, while
                // onCreateViewHolder builds the same LogViewHolder for both.
                if (Logger.getLogsBuffer().get(position).startsWith("[E")) return 1;
                return 0;
            }
        };
    }

    @Override
    protected void createMenu(LinearLayout ll) {
        super.createMenu(ll);
        // Resolves the theme's borderless selectable background for the menu icon; the TypedArray
        // is recycled as soon as the drawable is read.
        TypedArray a = getActivity().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackgroundBorderless});
        Drawable selectableItem = a.getDrawable(0);
        a.recycle();
        AppCompatImageView menu = new AppCompatImageView(ll.getContext());
        menu.setImageDrawable(ContextCompat.getDrawable(ll.getContext(), R.drawable.dots_vertical));
        menu.setColorFilter(SVApp.getThemeColor(R.attr.toolbarTextColor));
        menu.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(ll.getContext(), menu);
            popupMenu.inflate(R.menu.logger_menu);
            // Checked states are read fresh each time the popup opens, so they match the current
            // preference and the scroll flag.
            popupMenu.getMenu().findItem(R.id.enable_logs).setChecked(Prefs.isLogsEnabled());
            popupMenu.getMenu().findItem(R.id.logs_scroll).setChecked(scrollToBottom);
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()){
                    case R.id.enable_logs:
                        Prefs.setLogsEnabled(!Prefs.isLogsEnabled());
                        return true;
                    case R.id.logs_scroll:
                        scrollToBottom = !scrollToBottom;
                        return true;
                    case R.id.share_logs:
                        boolean allowed;
                        // Below API 23 storage permissions are granted at install time, so only
                        // newer versions check at runtime.
                        if (Build.VERSION.SDK_INT >= 23)
                            allowed = ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                        else allowed = true;

                        if (!allowed) {
                            // Only asks for the permission; nothing is written or sent in this
                            // pass, so the user must choose Share again after granting it.
                            ActivityCompat.requestPermissions((Activity) ll.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        } else {
                            try { //TODO:share intent callbacks, less hacky way
                                StrictMode.VmPolicy old = StrictMode.getVmPolicy();
                                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("file/*");
                                // The file goes under a logs folder in an app-named directory on
                                // external storage and is named after the current millisecond
                                // count, such as 1234567.log, so each share makes a new file.
                                File file = new File(Environment.getExternalStorageDirectory(), "Sova Lite" + File.separator + "logs" + File.separator + System.currentTimeMillis() + ".log");
                                //noinspection ResultOfMethodCallIgnored
                                file.getParentFile().mkdirs();
                                Logger.writeLogsToFile(file);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                getActivity().startActivity(Intent.createChooser(shareIntent, SVApp.instance.getResources().getString(R.string.share_logs)));
                                StrictMode.setVmPolicy(old);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                }
                return false;
            });
            popupMenu.show();
        });
        menu.setBackgroundDrawable(selectableItem);
        // SVApp.dp turns density-independent units into pixels, so the icon is 28dp square with a
        // 12dp end margin and a 16dp top margin at any screen density.
        int dp = SVApp.dp(28);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp, dp);
        lp.setMarginEnd(SVApp.dp(12));
        lp.topMargin = SVApp.dp(16);
        menu.setId(R.id.toolbar_menu_item);
        ll.addView(menu, lp);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Done after super so recycler exists, jumping to the last buffer index.
        if (scrollToBottom)
            recycler.scrollToPosition(Logger.getLogsBuffer().size() - 1);
    }

    @Override
    protected void onLoad() {
        // Log lines are already in memory, so loading completes at once.
        onLoaded();
    }

    @Override
    public void onNewLine(String logLine) {
        // Treats the new line as appended at the end of the buffer; with 50 lines buffered, index
        // 49 is reported as inserted.
        recycler.getAdapter().notifyItemInserted(Logger.getLogsBuffer().size() - 1);
        if (scrollToBottom)
            recycler.scrollToPosition(Logger.getLogsBuffer().size() - 1);
    }

    @Override
    public int getTitleResId() {
        return R.string.logs;
    }

    /**
     * Row holder whose log_row root view is itself the TextView.
     */
    class LogViewHolder extends RecyclerView.ViewHolder {
        TextView tv;

        LogViewHolder(ViewGroup p) {
            super(LayoutInflater.from(p.getContext()).inflate(R.layout.log_row, p, false));
            tv = (TextView) itemView;
        }
    }
}
