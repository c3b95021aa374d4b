/*
 * Script-facing calls for API methods, uploads and accounts; asynchronous calls answer through
 * callbackId, callMethodSync returns its result string.
 */
package ru.quavorio.sovalite.sovascript.bridge;

import org.json.JSONException;

public interface SSEVkApi {
    void callMethod(String method, String paramsJson, String callbackId);
    void uploadFile(String uploadServer, String file, String delete, String callbackId, String key);
    String callMethodSync(String method, String paramsJson);
    String[] getAccounts() throws JSONException;
    void setAccount(int id);
    int currentId();
}
