/*
 * Sends polls.addVote for a poll and then, in the same execSync call, a polls.getById request,
 * returning a PollAttachment built from that second reply. The constructor joins the answer ids
 * into one comma-separated parameter, and the vote's own reply is ignored.
 */
package unnamed;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * Votes for one or more answers of a poll, then reads the poll back with its new counts.
 */
public class VotePollRequest extends ApiRequest<PollAttachment> {
    private final int ownerId;
    private final int pollId;
    private final boolean isBoard;

    public VotePollRequest(int ownerId, int pollId, boolean isBoard, int... answerIds) {
        super("polls.addVote");
        this.ownerId = ownerId;
        this.pollId = pollId;
        this.isBoard = isBoard;
        // Answers 3, 7 and 9 give "3,7,9"; no ids give an empty string.
        StringBuilder ids = new StringBuilder();
        for (int id : answerIds) {
            if (ids.length() > 0)
                ids.append(',');
            ids.append(id);
        }
        param("owner_id", ownerId);
        param("poll_id", pollId);
        param("answer_ids", ids.toString());
        param("is_board", isBoard);
    }

    /**
     * polls.addVote only answers 1.
     */
    @Override
    public PollAttachment parseResponse(Object response) {
        return null;
    }

    @Override
    public PollAttachment execSync() throws IOException, JSONException {
        // The vote's parsed result is dropped; if the vote throws, the poll is not read back.
        super.execSync();
        return getPoll(ownerId, pollId, isBoard);
    }

    static PollAttachment getPoll(int ownerId, int pollId, boolean isBoard) throws IOException, JSONException {
        Object poll = new ApiRequest<Object>("polls.getById")
                .param("owner_id", ownerId)
                .param("poll_id", pollId)
                .param("is_board", isBoard)
                .execSync();
        // The reply is cast to JSONObject and wrapped with the type "poll".
        return new PollAttachment("poll", (JSONObject) poll);
    }
}
