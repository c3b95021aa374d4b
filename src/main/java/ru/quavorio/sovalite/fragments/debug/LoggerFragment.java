/*
 * Displays the in-memory log buffer as a live list and adds an overflow menu for logging,
 * auto-scroll and sharing. The adapter reads Logger's buffer directly on every call instead of
 * keeping its own copy, so onNewLine only has to announce the newest index. onLoad finishes at
 * once because the data already lives in memory. Sharing writes the buffer to a timestamped file
 * on external storage and hands its file URI to a chooser.
 */
package ru.quavorio.sovalite.fragments.debug;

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
import ru.quavorio.sovalite.utils.debugging.Logger;

public class LoggerFragment extends RecyclerLoaderFragment implements Logger.LogUpdateListener {
	/**
	 * Kept only in this instance, starting as true; it is not saved to preferences.
	 */
	private boolean scrollToBottom = true;

	@Override
	@NonNull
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
				// Lines starting with "[E" get view type 1; both types use the same row layout, so
				// the type only keeps their holders in separate recycling pools.
				return (Logger.getLogsBuffer().get(position).startsWith("[E") ? 1 : 0);
			}
		};
	}

	@Override
	protected void createMenu(LinearLayout menuLayout) {
		super.createMenu(menuLayout);
		// The borderless selectable background from the theme gives the button its touch ripple;
		// the TypedArray is recycled once the drawable is read.
		TypedArray array = getActivity().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackgroundBorderless});
		Drawable background = array.getDrawable(0);
		array.recycle();

		AppCompatImageView itemMenu = new AppCompatImageView(menuLayout.getContext());
		itemMenu.setImageDrawable(ContextCompat.getDrawable(menuLayout.getContext(), R.drawable.dots_vertical));
		itemMenu.setColorFilter(SVApp.getThemeColor(R.attr.toolbarTextColor));
		itemMenu.setOnClickListener(v -> {
			PopupMenu popupMenu = new PopupMenu(menuLayout.getContext(), itemMenu);
			popupMenu.inflate(R.menu.logger_menu);
			// Check marks reflect the current state each time the popup opens, since a new popup
			// is built on every click.
			popupMenu.getMenu().findItem(R.id.enable_logs).setChecked(Prefs.isLogsEnabled());
			popupMenu.getMenu().findItem(R.id.logs_scroll).setChecked(scrollToBottom);

			popupMenu.setOnMenuItemClickListener(item -> {
				switch (item.getItemId()) {
					case R.id.enable_logs:
						Prefs.setLogsEnabled(!Prefs.isLogsEnabled());
						break;
					case R.id.logs_scroll:
						scrollToBottom = !scrollToBottom;
						break;
					case R.id.share_logs:
						boolean hasPermission = true;
						if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
							hasPermission = false;
						// Without the permission the request is made and sharing stops here; the
						// user has to choose share again after granting it.
						if (!hasPermission) {
							ActivityCompat.requestPermissions((Activity) menuLayout.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
							break;
						}
						try {
							// Relax the VM policy so a file:// URI can be handed to other apps
							StrictMode.VmPolicy old = StrictMode.getVmPolicy();
							StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("file/*");
							// The path is "Sova Lite/logs/<current millis>.log" under external
							// storage, and mkdirs() creates the missing folders.
							File log = new File(Environment.getExternalStorageDirectory(),
									"Sova Lite" + File.separator + "logs" + File.separator + System.currentTimeMillis() + ".log");
							log.getParentFile().mkdirs();
							Logger.writeLogsToFile(log);
							shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(log));
							getActivity().startActivity(Intent.createChooser(shareIntent, SVApp.instance.getResources().getString(R.string.share_logs)));

							StrictMode.setVmPolicy(old);
						} catch (Exception x) {
							x.printStackTrace();
						}
						break;
					default:
						// Returning false leaves menu items not handled here to other handlers.
						return false;
				}
				return true;
			});
			popupMenu.show();
		});
		itemMenu.setBackgroundDrawable(background);
		int buttonSize = SVApp.dp(28);
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
		itemParams.setMarginEnd(SVApp.dp(12));
		itemParams.topMargin = SVApp.dp(16);
		itemMenu.setId(R.id.toolbar_menu_item);
		menuLayout.addView(itemMenu, itemParams);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Starts at the newest line, the last index of the buffer.
		if (scrollToBottom) {
			recycler.scrollToPosition(Logger.getLogsBuffer().size() - 1);
		}
	}

	@Override
	protected void onLoad() {
		// There is nothing to fetch, so loading completes straight away.
		onLoaded();
	}

	@Override
	public void onNewLine(String line) {
		// Assumes the new line was appended at the end; with 10 lines in the buffer after the
		// append, index 9 is announced.
		recycler.getAdapter().notifyItemInserted(Logger.getLogsBuffer().size() - 1);
		if (scrollToBottom) {
			recycler.scrollToPosition(Logger.getLogsBuffer().size() - 1);
		}
	}

	class LogViewHolder extends RecyclerView.ViewHolder {
		TextView tv;

		LogViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.log_row, parent, false));
			// The row layout's root is itself the TextView.
			tv = (TextView) itemView;
		}
	}

	@Override
	public int getTitleResId() {
		return R.string.logs;
	}
}
