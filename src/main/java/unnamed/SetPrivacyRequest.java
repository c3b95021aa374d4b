/*
 * Sends account.setPrivacy for one key and category. The optional owner setters add comma-joined
 * id lists and return param's result cast to SetPrivacyRequest for chaining.
 */
package unnamed;

import java.util.List;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class SetPrivacyRequest extends ApiRequest<Void> {
    public SetPrivacyRequest(String key, String category) {
        super("account.setPrivacy");
        param("key", key);
        param("category", category);
    }

    public SetPrivacyRequest setExcludedOwners(List<Integer> owners) {
        return (SetPrivacyRequest) param("excluded_owners[]", TextUtils2.joinIntegers(owners, ","));
    }

    public SetPrivacyRequest setAllowedOwners(List<Integer> owners) {
        return (SetPrivacyRequest) param("allowed_owners[]", TextUtils2.joinIntegers(owners, ","));
    }
}
