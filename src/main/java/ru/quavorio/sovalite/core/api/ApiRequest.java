package ru.quavorio.sovalite.core.api;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * One call of an API method. Parameters are kept as strings; APIExecutor adds v, lang and the
 * current account's token where the request doesn't set them itself.
 */
public class ApiRequest<T> {
    private final String method;
    private final Map<String, String> params = new LinkedHashMap<>();

    public ApiRequest(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Booleans are sent as 1 and 0, everything else as its string form.
     */
    public ApiRequest<T> param(String key, Object value) {
        params.put(key, value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        return this;
    }

    /**
     * Gets the "response" value of the reply. By default it is handed on as it is, and requests
     * typed Void give null.
     */
    @SuppressWarnings("unchecked")
    public T parseResponse(Object response) throws JSONException {
        for (Class<?> c = getClass(); c != ApiRequest.class && c != null; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments()[0] == Void.class)
                return null;
        }
        return (T) response;
    }

    /**
     * Marks a request that only the VK Me client's settings concern (the online-privacy change). The tree shows no
     * other treatment for it, so it is sent like any other request.
     */
    public ApiRequest<T> vkMeOnly() {
        return this;
    }

    public boolean isPendingAvailable() {
        return false;
    }

    public T execSync() throws IOException, JSONException {
        return parseResponse(APIExecutor.execute(this));
    }

    public void exec() {
        exec(null);
    }

    /**
     * Runs on a worker thread; the callback is called there too. An exception thrown by
     * onSuccess goes to onFailed.
     */
    public void exec(ApiCallback<T> callback) {
        APIExecutor.enqueue(this, callback);
    }
}
