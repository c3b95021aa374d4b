/*
 * Builds a messages.createChat request from comma-joined user ids and a title; the reply is cast
 * to Integer and returned.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class CreateChatRequest extends ApiRequest<Integer> {

    public CreateChatRequest(Integer[] userIds, String title) {
        super("messages.createChat");
        param("user_ids", TextUtils2.join(userIds, ","));
        param("title", title);
    }

    @Override
    public Integer parseResponse(Object r) {
        return ((Integer) r).intValue();
    }
}
