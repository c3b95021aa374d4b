/*
 * Builds a storage.set API request that saves the given peer ids under the key "pinned", passing
 * them to TextUtils2.join with a comma separator.
 */
package ru.quavorio.sovalite.im.api.extended;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.quavorio.sovalite.core.api.ApiRequest;
import unnamed.TextUtils2;

public class MessagesSetPinnedConversations extends ApiRequest<Void> {
    public MessagesSetPinnedConversations(Integer... peerIds) {
        // The varargs form wraps the array as a list and delegates to the List constructor.
        this(Arrays.asList(peerIds));
    }

    public MessagesSetPinnedConversations(List<Integer> peerIds) {
        super("storage.set");
        param("key", "pinned");
        param("value", TextUtils2.join(new ArrayList<>(peerIds), ","));
    }
}
