/*
 * Builds the tab set for a friends screen. When the target user is the signed-in account it shows
 * four tabs: friends, online friends, incoming requests and outgoing requests. For anyone else it
 * shows two tabs: that user's friends and mutual friends.
 */
package unnamed;

import android.os.Bundle;

public class FavesFragment extends BaseTabsFragment {
    @Override
    protected ToolbarTextFragment[] createChildFragments() {
        Bundle args = getArguments();
        int userId;
        // Without arguments the screen falls back to the signed-in account, so it gets the
        // four-tab layout.
        if (args == null) userId = AccountManager.getCurrentId();
        else userId = args.getInt("user_id");
        if (userId == AccountManager.getCurrentId()) {
            return new ToolbarTextFragment[]{FriendSelectorScreen.newInstance(AccountManager.getCurrentId()), OnlineFriendsFragment.newInstance(AccountManager.getCurrentId()),
                    FriendRequestsFragment.newInstance(false), FriendRequestsFragment.newInstance(true)};
        } else {
            return new ToolbarTextFragment[]{FriendSelectorScreen.newInstance(userId), MutualFriendsFragment.newInstance(userId)};
        }
    }

    public static FavesFragment newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt("user_id", userId);

        FavesFragment fragment = new FavesFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
