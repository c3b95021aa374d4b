/*
 * Base for search calls: sets the query, page size, offset and a fixed profile field list, while
 * subclasses supply the method name and the parsing.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public abstract class SearchRequest<T> extends ApiRequest<T> {
    public SearchRequest(String method, String query, int count, int offset) {
        super(method);
        param("q", query);
        param("count", count);
        param("offset", offset);
        param("fields", "photo_200,verified,can_message");
    }
}
