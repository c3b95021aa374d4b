/*
 * Calls account.getBalance and turns the JSON object reply into the integer stored under its
 * "votes" key, with parseResponse simply delegating to parseVotes.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class AccountBalanceRequest extends ApiRequest {
    public AccountBalanceRequest() {
        super("account.getBalance");
    }

    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseVotes(response);
    }

    public Integer parseVotes(Object response) throws JSONException {
        return ((JSONObject) response).getInt("votes");
    }
}
