/*
 * Gives a script a key-value store in the database: every helper call carries the script id fixed
 * at construction, scoping keys to that script. The helper is obtained in onBind, so set, get and
 * remove need the extension to be bound first.
 */
package ru.quavorio.sovalite.sovascript.extensions;

import com.galvevan.sovascript.core.SSExtension;
import com.galvevan.sovascript.util.SSUtils;

import java.util.Objects;

import ru.quavorio.sovalite.sovascript.SovaScriptDBHelper;
import ru.quavorio.sovalite.sovascript.bridge.SSEStorage;

public class StorageExtension extends SSExtension implements SSEStorage {
    private SovaScriptDBHelper mHelper;
    private long mScriptId;

    public StorageExtension(long scriptId) {
        mScriptId = scriptId;
    }

    @Override
    public void onBind() {
        super.onBind();
        mHelper = SovaScriptDBHelper.getInstance(getContext());
        provideInterface("SSEStorage", SSEStorage.class, this);
        evaluate(SSUtils.readAsset(getContext(), "sovascript/ssext_storage.js"));
    }

    @Override
    public void set(String key, String value) {
        // A null key or value throws NullPointerException before anything reaches the database.
        mHelper.storageSet(mScriptId, Objects.requireNonNull(key), Objects.requireNonNull(value));
    }

    @Override
    public String get(String key) {
        return mHelper.storageGet(mScriptId, key);
    }

    @Override
    public void remove(String key) {
        mHelper.storageRemove(mScriptId, key);
    }

    @Override
    public void clear() {
    }
}
