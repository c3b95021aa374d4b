/*
 * Builds a notes.edit call for an existing note id, sending a new title and text with view and
 * comment privacy fixed at NOBODY.
 */
package unnamed;

import ru.quavorio.sovalite.core.PrivacyLevel;
import ru.quavorio.sovalite.core.api.ApiRequest;

public class EditNoteRequest extends ApiRequest<Void> {

    public EditNoteRequest(int id, String title, String message) {
        super("notes.edit");
        param("note_id", id);
        // Replace an empty title or text with an invisible separator
        param("title", title.isEmpty() ? "\u2063" : title);
        param("text", message.isEmpty() ? "\u2063" : message);
        param("privacy_view", PrivacyLevel.NOBODY);
        param("privacy_comment", PrivacyLevel.NOBODY);
    }

    @Override
    public boolean isPendingAvailable() {
        return true;
    }
}
