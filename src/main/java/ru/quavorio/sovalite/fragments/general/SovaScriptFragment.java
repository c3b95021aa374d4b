package ru.quavorio.sovalite.fragments.general;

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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevan.sovascript.util.SSUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.dialogfragments.menu.SimpleMenuBottomSheetDialogFragment;
import ru.quavorio.sovalite.fragments.base.HideableNavigationFragment;
import ru.quavorio.sovalite.fragments.base.ToolbarFragment;
import ru.quavorio.sovalite.sovascript.SovaScript;
import ru.quavorio.sovalite.sovascript.SovaScriptService2;
import ru.quavorio.sovalite.sovascript.SovaScriptsAdapter;
import ru.quavorio.sovalite.utils.general.IOUtils;
import ru.quavorio.sovalite.utils.general.ViewUtils;

/**
 * Lists the scripts held by SovaScriptService2 and lets the user import, add or delete scripts.
 * Every service call goes through mService, which is set only once the bind completes.
 */
public class SovaScriptFragment extends ToolbarFragment implements HideableNavigationFragment, SovaScriptsAdapter.InteractionsListener, SimpleMenuBottomSheetDialogFragment.OnMenuItemClickListener {
    private static final String TAG = "SSFragment";
    private static final int REQUEST_CODE_IMPORT_SCRIPT = 13213;

    private ViewGroup container;

    /**
     * A single thread, so script imports run one at a time and off the main thread.
     */
    private ExecutorService mScriptLoadExecutor = Executors.newSingleThreadExecutor();
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private SovaScriptService2 mService;
    /**
     * The script whose options sheet is open. onMenuItemClicked acts on it, so it must be set
     * before the sheet is shown.
     */
    private SovaScript mMenuBoundSS;

    @Override
    public int getTitleResId() {
        return R.string.ss_sovascript;
    }

    @NotNull
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        View content = inflater.inflate(R.layout.fragment_sovascript, parent, false);
        container = view.findViewById(R.id.container);
        container.addView(content);
        return view;
    }

    @Override
    public void consumeStatusBar(int height) {
        super.consumeStatusBar(height);
        // Insets can arrive before onCreateView has assigned container, hence the null check.
        if (container != null)
            container.setPadding(0, height + getToolbarHeight(), 0, getBottomPadding());
    }

    @Override
    public void consumeNavigationBar(int height) {
        super.consumeNavigationBar(height);
        if (container != null)
            container.setPadding(0, getTopPadding(), 0, height);
    }

    @Override
    public boolean shouldHideNavigation() {
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.rv_ss_scripts);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        SovaScriptsAdapter sovaScriptsAdapter = new SovaScriptsAdapter();
        sovaScriptsAdapter.setOnAddScriptRequestListener(this);
        recyclerView.setAdapter(sovaScriptsAdapter);
        ViewUtils.attachShadow(recyclerView, toolbarStroke);

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // This is the only place mService is assigned. Clicks that reach the service need
                // this callback to have run first.
                mService = ((SovaScriptService2.SSBinder2) service).getService();
                // Observed with this fragment as lifecycle owner, so list updates stop when the
                // fragment is destroyed.
                mService.getLiveScripts().observe(SovaScriptFragment.this, sovaScriptsAdapter::setData);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // do nothing
            }
        };

        Intent intent = new Intent(getContext(), SovaScriptService2.class);
        // Bind flags are 0, meaning the bind does not create the service. Starting it first makes
        // sure it exists and keeps running after the fragment unbinds.
        getContext().startService(intent);
        getContext().bindService(intent, connection, 0);
    }

    @Override
    public void onAddScriptClick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted, since script files may have no registered type.
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_CODE_IMPORT_SCRIPT);
    }

    @Override
    public void onAddScriptLongClick() {
        // A long press adds the bundled sample asset as "test.js".
        mService.createScript("test.js", SSUtils.readAsset(getContext(), "sovascript/test.js"));
    }

    @Override
    public void onScriptOptionsClick(SovaScript script) {
        mMenuBoundSS = script;
        SimpleMenuBottomSheetDialogFragment dialog = SimpleMenuBottomSheetDialogFragment.newInstance(R.menu.sovascript_options_menu);
        dialog.show(getChildFragmentManager(), "ss_menu");
    }

    @Override
    public boolean onMenuItemClicked(int itemId) {
        if (itemId == R.id.delete) {
            mService.deleteScript(mMenuBoundSS);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_IMPORT_SCRIPT && resultCode == Activity.RESULT_OK) {
            // Reading and decoding happen on the executor. createScript is posted back to the main
            // thread.
            mScriptLoadExecutor.submit(() -> {
                try {
                    Uri scriptFileUri = data.getData();
                    InputStream inputStream = getContext().getContentResolver().openInputStream(scriptFileUri);

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    IOUtils.copyStream(inputStream, byteArrayOutputStream);

                    inputStream.close();
                    byteArrayOutputStream.close();

                    String fileName = getFileNameFromUri(scriptFileUri);
                    // The whole file is held in memory and decoded as UTF-8.
                    String code = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);

                    mMainThreadHandler.post(() -> {
                        mService.createScript(fileName, code);
                    });
                } catch (Exception e) {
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
        // A URI with no path gets the placeholder name "???".
        if (uri.getPath() == null) return "???";

        String[] pathSegments = uri.getPath().split("/");

        // This fallback is the last path segment, e.g. "/document/scripts/test.js" gives
        // "test.js".
        String defaultName = pathSegments[pathSegments.length - 1];

        // The provider's display name wins over the path segment. A null cursor falls back to
        // defaultName.
        try (Cursor cursor = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor == null)
                return defaultName;

            cursor.moveToFirst();
            String fileName = cursor.getString(0);
            if (fileName != null)
                return fileName;
            else
                return defaultName;
        }
    }
}
