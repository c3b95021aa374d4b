/*
 * Calls docs.save with an uploaded file string and returns the raw reply cast unchecked to T, so a
 * wrong T only fails where the caller uses the value.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class SaveDocRequest<T> extends ApiRequest<T> {
    public SaveDocRequest(String file) {
        super("docs.save");
        param("file", file);
    }

    @Override
    public T parseResponse(Object output) {
        return (T) output;
    }
}
