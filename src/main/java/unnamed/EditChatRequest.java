/*
 * Builds a messages.editChat request that sends a new title for the given chat_id.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class EditChatRequest extends ApiRequest<Void> {

    public EditChatRequest(int chatId, String title) {
        super("messages.editChat");
        param("chat_id", chatId);
        param("title", title);
    }
}
