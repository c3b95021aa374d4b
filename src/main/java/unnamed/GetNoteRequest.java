/*
 * Builds a notes.getById call for one owner and note, optionally asking for wiki markup, and
 * parses the reply object into a Note.
 */
package unnamed;

import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class GetNoteRequest extends ApiRequest {

    public GetNoteRequest(int ownerId, int noteId, boolean needWiki) {
        super("notes.getById");
        param("owner_id", ownerId);
        param("note_id", noteId);
        param("need_wiki", needWiki);
    }

    @Override
    public Object parseResponse(Object responseRaw) {
        return parseNote(responseRaw);
    }

    public Note parseNote(Object response) {
        return new Note((JSONObject) response);
    }

}
