/*
 * Removes one member from a chat by chat id and member id.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class RemoveChatUser extends ApiRequest {

    public RemoveChatUser(int chatId, int userId) {
        super("messages.removeChatUser");
        param("chat_id", chatId);
        param("member_id", userId);
    }
}
