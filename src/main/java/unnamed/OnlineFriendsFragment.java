/*
 * Shows only the friends who are online. It swaps FriendSelectorScreen's request for
 * GetOnlineFriends, keeping the same HINTS-for-self and NAME-for-others order, and drops a user
 * from the list when an offline event for them arrives.
 */
package unnamed;

import android.os.Bundle;

import java.util.Iterator;
import java.util.List;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class OnlineFriendsFragment extends FriendSelectorScreen {
    public static OnlineFriendsFragment newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt("user_id", userId);

        OnlineFriendsFragment fragment = new OnlineFriendsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected ApiRequest<List<UserProfile>> createRequest(int userId, int offset, int count) {
        // Same ordering rule as the base class.
        return new GetOnlineFriends(userId, userId == AccountManager.getCurrentId() ? GetFriends.FriendsOrder.HINTS : GetFriends.FriendsOrder.NAME, offset, count);
    }

    @Override
    @MethodAnnotation
    public void onUserOffline(UserOfflineEvent event) {
        super.onUserOffline(event);
        // The base handler runs first and updates the profile fields. Then the first entry with
        // that id is removed from users, and the list is refreshed on the main thread.
        for (Iterator<UserProfile> iterator = users.iterator(); iterator.hasNext(); ) {
            UserProfile user = iterator.next();
            if (user.id == event.userId) {
                iterator.remove();
                break;
            }
        }
        getMainHandler().post(() -> notifyOfflineChanged());
    }

    private void notifyOfflineChanged() {
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public int getTitleRes() {
        return 2131886682;
    }
}
