/*
 * Finds a message id in one conversation for a date in a single execute call. The script searches
 * for one message on that date and returns the id of the first item getHistory gives from it with
 * offset -1 and count 1. If the search finds nothing it returns 0.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class SearchMessageIdRequest extends ApiRequest {

    public SearchMessageIdRequest(int peerId, String date) {
        super("execute");
        param("code", "var items = API.messages.search({\"date\": Args.date, \"peer_id\": Args.peer_id, \"count\": 1}).items@.id;\n" +
                "if (items)\n" +
                "return API.messages.getHistory({\"peer_id\": Args.peer_id, " +
                "\"start_message_id\": items[0], \"offset\": -1, \"count\": 1}).items[0].id;\n" +
                "else return 0;");
        param("peer_id", peerId);
        param("date", date);
    }

    @Override
    public Object parseResponse(Object responseRaw) {
        return parseMessageId(responseRaw);
    }

    /**
     * The script's number or 0 arrives as the raw reply and is cast to Integer.
     */
    public Integer parseMessageId(Object response) {
        return (Integer) response;
    }
}
