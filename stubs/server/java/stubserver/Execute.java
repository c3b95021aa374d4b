/*
 * Part of the stand-in API server (see StubServer): the `execute` method. Its VKScript code runs in Mozilla Rhino
 * against an `API` object whose methods call the stand-in's own methods, and an `Args` object with the request's
 * other parameters.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class Execute {
    static Object run(StubServer server, Map<String, String> p, int user) throws Exception {
        JSONObject args = new JSONObject();
        for (Map.Entry<String, String> e : p.entrySet())
            if (!e.getKey().equals("code") && !e.getKey().equals("access_token"))
                // numbers are passed as numbers, so that `Args.need_albums` of 0 is false and `Args.owner_id > 0` compares
                args.put(e.getKey(), e.getValue().matches("-?\\d{1,9}") ? (Object) Integer.parseInt(e.getValue()) : e.getValue());
        StringBuilder js = new StringBuilder("var Args = ").append(args).append("; var API = {};\n");
        for (String name : server.methods.names()) {
            String group = "API." + name.substring(0, name.indexOf('.'));
            js.append(group).append(" = ").append(group).append(" || {}; API.").append(name)
                    .append(" = function(q) { return JSON.parse(String(bridge.call('").append(name)
                    .append("', JSON.stringify(q || {})))); };\n");
        }
        // VKScript's `list@.field` takes that field of each element
        String code = p.getOrDefault("code", "").replaceAll("@\\.(\\w+)", ".map(function(x) { return x.$1; })");
        js.append("JSON.stringify((function() {\n").append(code).append("\n})());");
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "bridge", Context.javaToJS(new Bridge(server, user), scope));
            Object result = cx.evaluateString(scope, js.toString(), "execute", 1, null);
            return result instanceof String ? new JSONTokener((String) result).nextValue() : JSONObject.NULL;
        } finally {
            Context.exit();
        }
    }

    /** What the script's API methods call: parameters as JSON in, the method's answer as JSON out (false on error). */
    public static class Bridge {
        private final StubServer server;
        private final int user;

        Bridge(StubServer server, int user) {
            this.server = server;
            this.user = user;
        }

        public String call(String method, String json) throws Exception {
            JSONObject q = new JSONObject(json);
            Map<String, String> params = new HashMap<>();
            for (Iterator<String> it = q.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = q.get(key);
                if (value instanceof JSONArray) {
                    StringBuilder joined = new StringBuilder();
                    for (int i = 0; i < ((JSONArray) value).length(); i++)
                        joined.append(i > 0 ? "," : "").append(((JSONArray) value).get(i));
                    value = joined;
                }
                params.put(key, String.valueOf(value));
            }
            try {
                Object result = server.call(method, params, user);
                return result instanceof String ? JSONObject.quote((String) result) : String.valueOf(result);
            } catch (StubServer.ApiError e) {
                return "false";
            }
        }
    }
}
