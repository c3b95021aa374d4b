/*
 * Builds a notes.delete call that sends only the note id, typed with Void.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class DeleteNoteRequest extends ApiRequest<Void> {

    public DeleteNoteRequest(int id) {
        super("notes.delete");
        param("note_id", id);
    }

}
