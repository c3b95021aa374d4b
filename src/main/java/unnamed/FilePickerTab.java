/*
 * Lets the user browse device storage and pick one file as an attachment. onReset starts at the
 * external storage directory, and navigateTo lists and sorts the current directory into files and
 * refreshes FileAdapter. Outside a root, FileAdapter adds a ".." row above the entries. Tapping a
 * folder or ".." navigates again, while tapping a file hands an attachment to the callback given
 * to createView and dismisses the dialog. createView must run before onReset, because navigateTo
 * uses the RecyclerView it creates.
 */
package unnamed;

import android.Manifest;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;

public class FilePickerTab extends PickerTab {
    private AttachmentCallback callback;
    private RecyclerView recyclerView;
    private DialogFragment dialog;
    /**
     * Starts empty, so the list holds no files before the first navigateTo.
     */
    private List<File> files = Collections.emptyList();
    /**
     * The directory currently listed; every adapter call reads it to decide whether a ".." row is
     * present.
     */
    private File currentDir;

    @Override
    public String[] getPermissions() {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Override
    public View createView(ViewGroup container, AttachmentCallback callback, DialogFragment dialog) {
        recyclerView = new RecyclerView(container.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));
        recyclerView.setAdapter(new FileAdapter());
        this.callback = callback;
        this.dialog = dialog;
        return recyclerView;
    }

    @Override
    public void onReset() {
        super.onReset();
        // Every reset returns to the external storage directory, whatever folder was open.
        navigateTo(currentDir = Environment.getExternalStorageDirectory());
    }

    private void navigateTo(File currentDir) {
        // Layout is frozen while the list is swapped and resumed once the adapter has been
        // notified.
        recyclerView.setLayoutFrozen(true);
        this.currentDir = currentDir;
        File[] listed = currentDir.listFiles();
        // listFiles gives null when the path cannot be listed, and that becomes an empty list
        // here.
        files = listed != null ? Arrays.asList(listed) : Collections.<File>emptyList();
        // directories first, then by name
        Collections.sort(files, (o1, o2) -> {
            if (o1.isDirectory() && !o2.isDirectory()) return -1;
            if (!o1.isDirectory() && o2.isDirectory()) return 1;
            // Names compare with String.compareTo, so case matters: "Zip" sorts before "apps".
            return o1.getName().compareTo(o2.getName());
        });
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.setLayoutFrozen(false);
        // Each newly opened directory starts scrolled to its top.
        recyclerView.scrollToPosition(0);
    }

    private String describeFile(File file) {
        // File.lastModified is in milliseconds, so it is divided by 1000 to pass seconds to the
        // relative-time formatter.
        return TextUtils2.formatBytes(file.length()) + ", "
          + TimeFormatUtils.formatRelativeTime(SVApp.instance, file.lastModified() / 1000L);
    }

    private boolean isRootPath(String path) {
        // Both the filesystem root and the external storage directory count as roots, where no
        // ".." row is shown.
        switch (path) {
            case "/":
                return true;
            default:
                return Environment.getExternalStorageDirectory().getAbsolutePath().equals(path);
        }
    }

    private String getExtension(File file) {
        // Returns the text after the last dot: "a.tar.gz" gives "gz", and a name without a dot is
        // returned whole.
        String[] split = new File(file.getPath()).getName().split("\\.");
        return split[split.length - 1];
    }

    @Override
    public int getTitleRes() {
        return R.string.files;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_file;
    }

    private class FileAdapter extends RecyclerView.Adapter<FileHolder> {
        @Override
        public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(FileHolder holder, int position) {
            bindRow(holder, position);
        }

        public FileHolder createHolder(ViewGroup parent, int viewType) {
            return new FileHolder(parent);
        }

        public void bindRow(FileHolder holder, int position) {
            // outside a root the first row is the ".." entry
            int offset = isRootPath(currentDir.getAbsolutePath()) ? 1 : 0;
            // offset is 1 at a root and 0 elsewhere, the reverse of the row shift. Position 0 with
            // offset 0 is the ".." row, which shows the parent path as its detail.
            if (position == 0 && offset == 0) {
                String parent = currentDir.getParentFile().getAbsolutePath();
                holder.icon.setImageResource(R.drawable.ic_folder);
                holder.name.setText("..");
                holder.details.setText(parent);
                holder.tintIcon.setImageTintList(ColorStateList.valueOf(SVApp.resolveColor(2130968828)));
                holder.itemView.setOnClickListener(this::goUp);
            } else {
                // offset ^ 1 turns offset into the shift. At a root, 1 ^ 1 is 0, so position 3
                // reads files[3]. Elsewhere, 0 ^ 1 is 1, so position 3 reads files[2] below "..".
                final File file = files.get(position - (offset ^ 1));
                if (file.isDirectory()) {
                    holder.name.setText(file.getName());
                    holder.details.setText(R.string.folder);
                    holder.icon.setImageResource(R.drawable.ic_folder);
                    holder.tintIcon.setImageTintList(ColorStateList.valueOf(SVApp.resolveColor(2130968828)));
                    // Each listener captures its own file, so rebinding a recycled holder replaces
                    // the target.
                    holder.itemView.setOnClickListener(v -> openDirectory(file, v));
                } else {
                    holder.name.setText(file.getName());
                    holder.details.setText(describeFile(file));
                    holder.icon.setImageResource(R.drawable.ic_file);
                    holder.tintIcon.setImageTintList(ColorStateList.valueOf(SVApp.resolveColor(R.attr.colorPrimary)));
                    holder.itemView.setOnClickListener(v -> openFile(file, v));
                }
            }
        }

        private void goUp(View v) {
            navigateTo(currentDir.getParentFile());
        }

        private void openDirectory(File file, View v) {
            navigateTo(file);
        }

        private void openFile(File file, View v) {
            if (AppSettings.isOggVoice() && getExtension(file).equalsIgnoreCase("ogg")) {
                callback.onAttachmentAdded(new VoiceMessageAttachment(file.getAbsolutePath(),
                        new byte[128], 0, false, true));
            } else {
                callback.onAttachmentAdded(new DocumentFileAttachment(Uri.parse("file://" + file.getAbsolutePath())));
            }
            // The picker closes after a single file is chosen.
            dialog.dismiss();
        }

        @Override
        public int getItemCount() {
            // Adds one extra row for ".." outside a root, matching the shift used in bindRow.
            return files.size() + (isRootPath(currentDir.getAbsolutePath()) ? 0 : 1);
        }
    }

    private class FileHolder extends RecyclerView.ViewHolder {
        TextView name = itemView.findViewById(R.id.name),
          details = itemView.findViewById(R.id.details);
        AppCompatImageView icon = itemView.findViewById(R.id.icon),
          tintIcon = itemView.findViewById(R.id.icon_tinted);

        FileHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.file_item, parent, false));
        }
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }
}
