/*
 * Runs an execute script that lists one owner's notes from an offset. It then calls notes.getById
 * with need_wiki 1 for each listed id and returns the array of full notes.
 */
package unnamed;

import org.json.JSONArray;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class GetNotesRequest extends ApiRequest {

    public GetNotesRequest(int ownerId, int offset) {
        super("execute");
        param("code", "var a = API.notes.get({owner_id: Args.owner_id, offset: Args.offset});" +
                "var ids = a.items@.id;var objs = [];var i = 0;" +
                "while (i < ids.length) {objs.push(API.notes.getById({owner_id: Args.owner_id, " +
                "note_id: ids[i], need_wiki: 1}));i = i + 1;}return objs;");
        // Args.owner_id and Args.offset in the script read these two parameters.
        param("owner_id", ownerId);
        param("offset", offset);
    }

    @Override
    public Object parseResponse(Object responseRaw) {
        return parseNotes(responseRaw);
    }

    public PagedList<Note> parseNotes(Object response) {
        // The returned array is wrapped in a PagedList of Note.
        return new PagedList<>((JSONArray) response, Note.class);
    }

}
