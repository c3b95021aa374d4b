package unnamed;

import java.io.IOException;

import org.json.JSONException;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * Takes back the user's vote for an answer, then reads the poll back with its new counts.
 */
public class PollResultsRequest extends ApiRequest<PollAttachment> {
    private final int ownerId;
    private final int pollId;
    private final boolean isBoard;

    public PollResultsRequest(int ownerId, int pollId, int answerId, boolean isBoard) {
        super("polls.deleteVote");
        this.ownerId = ownerId;
        this.pollId = pollId;
        this.isBoard = isBoard;
        param("owner_id", ownerId);
        param("poll_id", pollId);
        param("answer_id", answerId);
        param("is_board", isBoard);
    }

    /**
     * polls.deleteVote only answers 1.
     */
    @Override
    public PollAttachment parseResponse(Object response) {
        return null;
    }

    @Override
    public PollAttachment execSync() throws IOException, JSONException {
        super.execSync();
        return VotePollRequest.getPoll(ownerId, pollId, isBoard);
    }
}
