package ru.quavorio.sovalite.core.api;

/**
 * Result of ApiRequest.exec. Both methods run on the executor's worker thread, not on the main
 * thread.
 */
public interface ApiCallback<T> {
    void onSuccess(T result);

    void onFailed(Exception e);
}
