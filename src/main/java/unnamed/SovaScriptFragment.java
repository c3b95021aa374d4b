/*
 * Lists the scripts held by a background script service and lets the user import, add or delete
 * them. onCreateView starts the service and binds to it; once connected, the fragment observes the
 * service's live script list, with itself as lifecycle owner, to refill the adapter, and
 * onDestroyView unbinds. Imports go through a system content picker: the chosen file is read on
 * one background thread, decoded as UTF-8, named from its display name or path, and handed to the
 * service on the main thread. mService stays null until the connection callback runs.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevan.sovascript.util.SSUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.sovascript.SovaScript;
import ru.quavorio.sovalite.sovascript.SovaScriptService2;
import ru.quavorio.sovalite.sovascript.SovaScriptsAdapter;
import ru.quavorio.sovalite.utils.general.IOUtils;

public class SovaScriptFragment extends ToolbarTextFragment implements SovaScriptsAdapter.InteractionsListener {
    private static final String TAG = "SSFragment";
    private static final int REQUEST_CODE_IMPORT_SCRIPT = 13213;

    /**
     * A single worker thread, so imports run one at a time in the order they were requested.
     */
    private ExecutorService mScriptLoadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Posts results back to the main thread, where the service and the UI are used.
     */
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private SovaScriptService2 mService;
    private RecyclerView mRecyclerView;
    private ServiceConnection mConnection;

    @Override
    public int getTitleRes() {
        return R.string.ss_sovascript;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        ViewGroup frame = view.findViewById(R.id.column_frame);
        View content = inflater.inflate(R.layout.fragment_sovascript, frame, false);
        frame.addView(content);

        mRecyclerView = content.findViewById(R.id.rv_ss_scripts);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        SovaScriptsAdapter sovaScriptsAdapter = new SovaScriptsAdapter(mRecyclerView);
        sovaScriptsAdapter.setOnAddScriptRequestListener(this);
        mRecyclerView.setAdapter(sovaScriptsAdapter);
        UiHelper.attachScrollFade(mRecyclerView, contentView);

        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = ((SovaScriptService2.SSBinder2) service).getService();
                // With the fragment as lifecycle owner, each new script list reaches the adapter
                // while the fragment is active.
                mService.getLiveScripts().observe(SovaScriptFragment.this, sovaScriptsAdapter::setData);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // do nothing
            }
        };

        Intent intent = new Intent(getContext(), SovaScriptService2.class);
        // Starting the service first is needed because the bind below uses flags 0, which does not
        // create the service; the started service also outlives the unbind.
        getContext().startService(intent);
        getContext().bindService(intent, mConnection, 0);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mConnection != null) {
            // Pairs with the bind in onCreateView; nulling the connection stops a second call from
            // unbinding again.
            getContext().unbindService(mConnection);
            mConnection = null;
        }
    }

    @Override
    public void setTopPadding(int topOffset) {
        super.setTopPadding(topOffset);
        if (mRecyclerView != null)
            mRecyclerView.setPadding(0, topOffset + getActionBarHeight(), 0, mRecyclerView.getPaddingBottom());
    }

    @Override
    public void setBottomPadding(int bottomOffset) {
        super.setBottomPadding(bottomOffset);
        if (mRecyclerView != null)
            mRecyclerView.setPadding(0, mRecyclerView.getPaddingTop(), 0, bottomOffset);
    }

    @Override
    public void onAddScriptClick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted; the picked file is read as text in onActivityResult.
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_CODE_IMPORT_SCRIPT);
    }

    @Override
    public void onAddScriptLongClick() {
        // Does nothing until the service connection has been made.
        if (mService == null)
            return;
        // Adds the bundled test script under the name test.js.
        mService.createScript("test.js", SSUtils.readAsset(getContext(), "sovascript/test.js"));
    }

    @Override
    public void onScriptOptionsClick(RecyclerView rv, RecyclerView.ViewHolder holder, SovaScript script) {
        PopupMenu menu = new PopupMenu(getContext(), holder.itemView);
        menu.inflate(R.menu.sovascript_options_menu);
        menu.setOnMenuItemClickListener(item -> onMenuItemClicked(item.getItemId(), script));
        menu.show();
    }

    private boolean onMenuItemClicked(int itemId, SovaScript script) {
        if (itemId == R.id.delete) {
            mService.deleteScript(script);
        }

        // Returns true for every item, which marks the click as handled even when it is not
        // delete.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_IMPORT_SCRIPT && resultCode == Activity.RESULT_OK) {
            // The file is read off the main thread; data is the picker result that holds the
            // file's URI.
            mScriptLoadExecutor.submit(() -> {
                try {
                    Uri scriptFileUri = data.getData();
                    InputStream inputStream = getContext().getContentResolver().openInputStream(scriptFileUri);

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    IOUtils.copyStream(inputStream, byteArrayOutputStream);

                    inputStream.close();
                    byteArrayOutputStream.close();

                    String fileName = getFileNameFromUri(scriptFileUri);
                    // The bytes are decoded as UTF-8 only after the whole file has been read.
                    String code = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);

                    mMainThreadHandler.post(() -> {
                        mService.createScript(fileName, code);
                    });
                } catch (Exception e) {
                    // Any failure while opening, reading or naming the file is logged and then
                    // shown as a short toast on the main thread.
                    Log.w(TAG, "Unable to import script: ");
                    Log.w(TAG, e);
                    mMainThreadHandler.post(() -> {
                        Toast.makeText(getContext(), R.string.ss_manager_import_error, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        }
    }

    private String getFileNameFromUri(Uri uri) {
        // With no path there is nothing to name the script from, so a fixed placeholder is
        // returned.
        if (uri.getPath() == null) return "???";

        String[] pathSegments = uri.getPath().split("/");

        // The fallback name is the last path segment; for /a/b/foo.js it is foo.js.
        String defaultName = pathSegments[pathSegments.length - 1];

        // The projection holds only DISPLAY_NAME, so column 0 below is that name;
        // try-with-resources closes the cursor.
        try (Cursor cursor = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor == null)
                return defaultName;

            cursor.moveToFirst();
            String fileName = cursor.getString(0);
            // A null display name falls back to the path segment.
            if (fileName != null)
                return fileName;
            else
                return defaultName;
        }
    }
}
