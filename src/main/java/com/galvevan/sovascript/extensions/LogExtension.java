package com.galvevan.sovascript.extensions;

import android.util.Log;

import com.galvevan.sovascript.bridge.SSELog;
import com.galvevan.sovascript.core.SSExtension;
import com.galvevan.sovascript.util.SSUtils;

/**
 * Registers itself as SSELog on bind and evaluates a bundled script asset; each log call writes
 * the given text to the Android debug log under the tag SSLog.
 */
public class LogExtension extends SSExtension implements SSELog {

    @Override
    public void onBind() {
        provideInterface("SSELog", SSELog.class, this);
        evaluate(SSUtils.readAsset(getContext(), "sovascript/ssext_log.js"));
    }

    @Override
    public void log(String text) {
        Log.d("SSLog", text);
    }
}
