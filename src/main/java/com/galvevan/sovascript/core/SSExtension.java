package com.galvevan.sovascript.core;

import android.content.Context;

/**
 * A part of the script's environment. onBind and onUnbind run on the script's thread, before the
 * script's code and after its loop ends.
 */
public abstract class SSExtension {
    private SSContext mSSContext;

    void attach(SSContext ssContext) {
        mSSContext = ssContext;
    }

    public void onBind() {
    }

    public void onUnbind() {
    }

    protected Context getContext() {
        return mSSContext.getContext();
    }

    protected <T> void provideInterface(String name, Class<T> type, T implementation) {
        mSSContext.provideInterface(name, type, implementation);
    }

    /**
     * Runs code in the script's scope; call it on the script's thread (onBind or runOnScriptThread).
     * Null code is ignored.
     */
    protected void evaluate(String code) {
        mSSContext.evaluate(code);
    }

    protected SSLoopEvent runOnScriptThread(Runnable runnable) {
        return mSSContext.post(runnable);
    }
}
