/*
 * Builds a notes.add call with a title, text and both view and comment privacy set to NOBODY, and
 * returns the new note's id by casting the reply to Integer.
 */
package unnamed;

import ru.quavorio.sovalite.core.PrivacyLevel;
import ru.quavorio.sovalite.core.api.ApiRequest;

public class AddNoteRequest extends ApiRequest {

    public AddNoteRequest(String title, String message)
    {
        super("notes.add");
        param("title", title);
        param("text", message);
        param("privacy_view", PrivacyLevel.NOBODY);
        param("privacy_comment", PrivacyLevel.NOBODY);
    }

    public Integer parseId(Object response)
    {
        return (Integer) response;
    }

    @Override
    public Object parseResponse(Object responseRaw) {
        return parseId(responseRaw);
    }
}
