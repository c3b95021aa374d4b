/*
 * Lists the discussion topics of a group 50 at a time, using PagedListFragment for paging and
 * CommunityHolder for the rows. loadPage fetches each page with GetTopicsRequest and keeps the
 * user and group profiles it returns, so rows can show who last updated each topic. onBeforeReload
 * drops those profiles so a reload starts with empty lists. Tapping a row opens the topic's
 * comments.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;

public class CommunityListFragment extends PagedListFragment<BoardTopic, CommunityListFragment.CommunityHolder> {
    /**
     * Profiles accumulate across pages, so findItem can resolve the author of any loaded topic; if
     * an id repeats, findItem returns the first match.
     */
    private List<UserProfile> authorProfiles = new ArrayList<>(), authorGroups = new ArrayList<>();
    private boolean canAddTopics;
    private int groupId;

    /**
     * Searches users by id first, then groups by the negated id: an author id of -15 matches a
     * group whose id is 15. Returns null when neither list has a match.
     */
    private UserProfile findItem(int id) {
        for (UserProfile item : authorProfiles) {
            if (item.id == id) {
                return item;
            }
        }
        for (UserProfile group : authorGroups) {
            if (group.id == -id) {
                return group;
            }
        }

        return null;
    }

    public static CommunityListFragment newInstance(int groupId) {
        CommunityListFragment fragment = new CommunityListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("group", groupId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected Class<? extends CommunityHolder> getHolderClass() {
        return CommunityHolder.class;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments groupId stays 0.
            groupId = arguments.getInt("group");
        }
    }

    @Override
    protected void onBeforeReload() {
        super.onBeforeReload();
        authorGroups.clear();
        authorProfiles.clear();
    }

    @Override
    protected void loadPage(int count, int offset) {
        // GetTopicsRequest takes offset before count, the reverse of loadPage's parameters.
        new GetTopicsRequest(groupId, offset, count).exec(new ApiCallback<GetTopicsRequest.TopicsResult>() {
            @Override
            public void onSuccess(GetTopicsRequest.TopicsResult result) {
                handleResult(result);
            }

            public void handleResult(GetTopicsRequest.TopicsResult result) {
                authorProfiles.addAll(result.profiles);
                authorGroups.addAll(result.groups);
                // Overwritten by every page, so it holds the value of the latest response.
                canAddTopics = result.canAddTopics;
                // Profiles are stored before the topics are posted, so rows bound after postItems
                // can find their authors.
                postItems(result.topics);
            }

            @Override
            public void onFailed(Exception exception) {
                exception.printStackTrace();
                postShowError();
            }
        });
    }

    @Override
    public int getTitleRes() {
        return R.string.discussions;
    }

    @Override
    protected int getPageSize() {
        return 50;
    }

    public static class CommunityHolder extends ItemHolder<BoardTopic> {
        /**
         * Field initializers run after the super constructor call returns, so these lookups happen
         * after super(parent, layout) has completed.
         */
        TextView nameView = findView(R.id.name);
        TextView memberCountView = findView(R.id.member_count);
        SimpleDraweeView photoView = findView(R.id.photo);
        TextView descriptionView = findView(R.id.description);
        TextView typeView = findView(R.id.type_text);
        TextView locationView = findView(R.id.location_text);

        public CommunityHolder(ViewGroup parent) {
            super(parent, R.layout.fragment_topic_list_holder);
        }

        @Override
        public <F extends PagedListFragment> void bind(F fragment, BoardTopic item) {
            // The holder is bound only by this fragment, and the cast gives access to findItem and
            // groupId.
            CommunityListFragment topicsFragment = (CommunityListFragment) fragment;
            UserProfile profile = topicsFragment.findItem(item.updatedBy);
            // When the author is not found, the author's photo and name are cleared.
            photoView.setImageURI(profile != null ? profile.photo100 : null);
            nameView.setText(item.title);
            memberCountView.setText(fragment.getString(R.string.comments_counter, TextUtils2.formatCount(item.commentsCount)));
            descriptionView.setText(profile != null ? profile.getFullName() : "");
            typeView.setText(item.formattedLastComment);
            // The last update time is shown relative to now.
            locationView.setText(TimeFormatUtils.formatRelativeTime(fragment.getActivity(), item.updatedAt));
            itemView.setOnClickListener(v -> openTopic(topicsFragment, item, v));
        }

        private static void openTopic(CommunityListFragment fragment, BoardTopic item, View v) {
            // Comments are opened with the group id and the topic's topicId.
            fragment.showFragment(CommentsFragment.newTopicInstance(fragment.groupId, item.topicId));
        }
    }
}
