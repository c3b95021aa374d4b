package unnamed;

import java.util.Iterator;

import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * Any API method with the parameters a web app asked for; the raw "response" value is handed on.
 * isExternal marks a call made for a web app rather than for the client itself.
 */
public class ApiMethodRequest extends ApiRequest<Object> {
    public boolean isExternal;

    public ApiMethodRequest(String method, JSONObject params) {
        super(method);
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            param(key, params.opt(key));
        }
    }
}
