/*
 * Lists the groups the user administers, reusing UserListFragment's paging, adapter and search. It
 * changes only the request: the server is asked for filter=admin, and each parsed page is trimmed
 * to profiles whose isAdmin flag is set.
 */
package unnamed;

import android.os.Bundle;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class FriendsFragment extends UserListFragment {

    /**
     * Builds the same user_id argument that UserListFragment.onCreate requires; without it,
     * onCreate throws.
     */
    public static FriendsFragment newAdminInstance(int userId){
        Bundle args = new Bundle();
        args.putInt("user_id", userId);
        FriendsFragment fragment = new FriendsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected ApiRequest<List<UserProfile>> createRequest(int userId, int offset, int count, String... fields) {
        return new GetGroups(userId, offset, count, fields){
            @Override
            public Object parseResponse(Object response) throws JSONException{
                return parseGroups(response);
            }

            @Override
            public List<UserProfile> parseGroups(Object obj) throws JSONException{
                List<UserProfile> list = super.parseGroups(obj);
                Iterator<UserProfile> iterator = list.iterator();
                while (iterator.hasNext()){
                    UserProfile one = iterator.next();
                    // Entries are removed through the iterator while iterating. The request asks
                    // for administered groups only, so a full page stays full and paging goes on.
                    if(!one.isAdmin) iterator.remove();
                }
                return list;
            }
        }.param("filter", "admin");
    }

    @Override
    public int getTitleRes() {
        return R.string.my_admin_groups;
    }
}
