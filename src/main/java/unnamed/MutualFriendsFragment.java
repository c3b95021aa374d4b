/*
 * Reuses the friends list screen to show friends shared with the given user. Only the data source
 * and title change: createRequest returns GetMutualFriends pages for the same offset and count.
 * Paging, filtering and online updates come from FriendSelectorScreen.
 */
package unnamed;

import android.os.Bundle;

import java.util.List;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class MutualFriendsFragment extends FriendSelectorScreen {
    public static MutualFriendsFragment newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt("user_id", userId);

        MutualFriendsFragment fragment = new MutualFriendsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected ApiRequest<List<UserProfile>> createRequest(int userId, int offset, int count) {
        return new GetMutualFriends(userId, offset, count);
    }

    @Override
    public int getTitleRes() {
        return 2131886613;
    }
}
