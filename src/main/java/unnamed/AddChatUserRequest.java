/*
 * Builds a messages.addChatUser request carrying the given chat_id and user_id parameters.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class AddChatUserRequest extends ApiRequest {

    public AddChatUserRequest(int chatId, int userId) {
        super("messages.addChatUser");
        param("chat_id", chatId);
        param("user_id", userId);
    }
}
