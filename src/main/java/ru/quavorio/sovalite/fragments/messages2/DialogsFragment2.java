/*
 * Shows the conversation list for one group, where group 0 adds pinned conversations and pin and
 * notification menu items. Lists, paging offset, load state and hasMore live in an activity-scoped
 * DialogsViewModel; the fragment observes them and mirrors them into fields the adapter reads. The
 * initial NOT_CREATED state triggers loadFirstPage: for group 0 it fetches the pinned
 * conversations, and then reloadDialogs replaces the regular list with a first page of 20.
 * Scrolling near the end triggers loadNextPage at the mirrored offset. Every page is stored in
 * ImCache, stripped of conversations that are already pinned, and pushed back through setDialogs.
 * The fragment also runs a search overlay with two paged result fragments and a long-press action
 * sheet of per-conversation settings. Event-bus callbacks rebind single visible rows that are
 * found by view tag.
 */
package ru.quavorio.sovalite.fragments.messages2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog.ActionSheetItem;
import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog.ItemClickListener;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiCallback;

import unnamed.BackPressHandler;
import unnamed.ChatFlagHelper;
import unnamed.ChatPairEvent;
import unnamed.ChatUsersFragment;
import unnamed.CollapsibleMenu;
import unnamed.ColorUtils2;
import unnamed.Conversation;
import unnamed.DeleteConversationRequest;
import unnamed.DialogListFragment;
import unnamed.DialogsEventHandler;
import unnamed.DialogsHelper;
import unnamed.EventDispatcher;
import unnamed.GetConversations;
import unnamed.ImCache;
import unnamed.LoadState2;
import unnamed.LongPollManager;
import unnamed.MarkAsRead;
import unnamed.Message2;
import unnamed.MethodAnnotation;
import unnamed.NameHideStore;
import unnamed.PaddedAdapterFragment;
import unnamed.PagedListFragment2;
import unnamed.PinnedConversationsRequest;
import unnamed.ReadMarkEvent;
import unnamed.ReadUpdateEvent;
import unnamed.SetSilenceModeRequest;
import unnamed.ShimmerLoadingFragment;
import unnamed.TextUtils2;
import unnamed.TypingUpdateEvent;
import unnamed.UiHelper;
import unnamed.UserFlagHelper;
import unnamed.UserListFragment4;
import unnamed.AccountManager;
import unnamed.ChatExporter;

public class DialogsFragment2 extends PaddedAdapterFragment implements TextWatcher, View.OnClickListener, BackPressHandler, CollapsibleMenu.MenuCallback {
    /**
     * Obtained in onCreate with the activity as scope, so the lists, offset, state and hasMore
     * outlive a recreated fragment. The starting values are empty lists, NOT_CREATED (which makes
     * applyState start the first load), offset 0 and hasMore true.
     */
    public static final class DialogsViewModel extends ViewModel {
        MutableLiveData<List<Conversation>> regularDialogs = new MutableLiveData<>(Collections.emptyList());
        MutableLiveData<List<Conversation>> pinnedDialogs = new MutableLiveData<>(Collections.emptyList());
        MutableLiveData<LoadState2> state = new MutableLiveData<>(LoadState2.NOT_CREATED);
        MutableLiveData<Integer> offset = new MutableLiveData<>(0);
        MutableLiveData<Boolean> hasMore = new MutableLiveData<>(true);
    }

    private Unbinder unbinder;

    @BindView(2131362098)
    RecyclerView dialogsRecycler;
    @BindView(2131362161)
    View errorContainer;
    @BindView(2131362433)
    ShimmerFrameLayout shimmerLoader;
    @BindView(2131362998)
    View toolbarStroke;
    @BindView(2131362099)
    SwipeRefreshLayout refreshLayout;
    @BindView(2131362770)
    View searchBar;
    @BindView(2131362776)
    EditText searchEdit;
    @BindView(2131362103)
    View searchOverlay;
    @BindView(2131362106)
    ViewPager searchPager;
    @BindView(2131362104)
    TabLayout searchTabs;
    @BindView(2131362503)
    TextView title;
    @BindView(2131362083)
    View topMenu;

    @BindView(2131362093)
    SimpleDraweeView accountAvatar;

    private DialogsViewModel viewModel;
    /**
     * Mirror of viewModel.offset. loadNextPage reads it directly as the request offset, so it only
     * changes once a posted offset is delivered on the main thread.
     */
    private int offset;
    /**
     * Read from the "group" argument. It is passed to every conversations request; only group 0
     * loads pinned conversations and shows pin and notification items.
     */
    private int group; // Группа

    /**
     * Set by onItemSelected after it starts ImCache.loadAsync. refreshIfEmpty consumes it and then
     * rebuilds the list from the cache instead of starting a network load.
     */
    private boolean pendingRefresh;

    /**
     * Mirror of viewModel.state. The scroll listener checks it so that no new page is requested
     * unless the state is LOADED.
     */
    private LoadState2 state;
    /**
     * Null until onViewCreated; the observers and event handlers check it before notifying or
     * posting row updates.
     */
    private RecyclerView.Adapter adapter;

    /**
     * Pinned peer ids in display order. They are replaced by the pinned request result, edited by
     * the pin and unpin menu items, and saved comma-joined through AppSettings.setPinnedPost.
     */
    private List<Integer> favoriteIds = new ArrayList<>();
    /**
     * Package-visible so DialogsAdapter can read them. They are set only from the ViewModel
     * observers and hold whatever lists were posted, which setDialogs takes from ImCache.
     */
    List<Conversation> regularDialogs = Collections.emptyList();
    List<Conversation> pinnedDialogs = Collections.emptyList();

    boolean hasMore;

    private CollapsibleMenu toolbarHelper = new CollapsibleMenu();

    private boolean searchOpened;
    private InputMethodManager inputMethodManager = (InputMethodManager) SVApp.instance.getSystemService(Context.INPUT_METHOD_SERVICE);

    private Runnable searchRunnable;
    private PagedListFragment2[] searchFragments = {
            new UserListFragment4(),
            new DialogListFragment()
    };

    /**
     * Per-fragment cache of badge drawables keyed by resource id; see getCachedDrawable.
     */
    private SparseArray<Drawable> drawableCache = new SparseArray<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Проверяем подключение к активности
        if (getActivity() == null) return;

        // Registers observers with the fragment as lifecycle owner, so LiveData delivers the
        // current values once the fragment starts. A fresh model therefore delivers NOT_CREATED
        // and starts loading, while a surviving model redelivers its lists and state.
        viewModel = ViewModelProviders.of(getActivity()).get(DialogsViewModel.class);
        // Добавим наблюдение
        viewModel.state.observe(this, this::applyState);
        viewModel.offset.observe(this, this::setOffset);
        viewModel.pinnedDialogs.observe(this, this::setPinnedDialogs);
        viewModel.regularDialogs.observe(this, this::setRegularDialogs);
        viewModel.hasMore.observe(this, this::setHasMore);

        Bundle args = getArguments();
        if (args != null) {
            group = args.getInt("group");
        }

        // Both registrations are undone in onDestroy. EventDispatcher registration is what routes
        // events to the @MethodAnnotation handlers below.
        DialogsEventHandler.dialogFragments.add(this);
        EventDispatcher.register(this);
    }

    private void applyState(LoadState2 state) {
        // The field is stored before branching so the scroll listener sees the new state at once.
        // NOT_CREATED starts a load, and loadFirstPage then posts LOADING.
        this.state = state;
        switch (state) {
            case NOT_CREATED:
                loadFirstPage();
                break;
            case ERROR:
                showError();
                break;
            case LOADED:
                showContent();
                break;
            case LOADING:
                showLoading();
                break;
        }
    }

    private void setOffset(Integer offset) {
        this.offset = offset;
    }

    /**
     * No notify happens here; the adapter redraws when regularDialogs or hasMore change, or on an
     * explicit notify.
     */
    private void setPinnedDialogs(List pinnedDialogs) {
        this.pinnedDialogs = pinnedDialogs;
    }

    private void setRegularDialogs(List regularDialogs) {
        // notifyDataSetChanged also makes DialogsAdapterCountObserver recompute the cached item
        // count.
        this.regularDialogs = regularDialogs;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setHasMore(Boolean hasMore) {
        // The Boolean is unboxed and compared with the field, so the adapter is notified only on a
        // real change; this adds or removes the loading row and the count with it.
        if (hasMore != this.hasMore) {
            this.hasMore = hasMore;
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    private void showLoading() {
        // Если мы впервые загружаем диалоги, то отображаем шиммер
        if (regularDialogs.isEmpty() && pinnedDialogs.isEmpty()) {
            shimmerLoader.setVisibility(View.VISIBLE);
            dialogsRecycler.setVisibility(View.GONE);
            errorContainer.setVisibility(View.GONE);
        }
    }

    private void showContent() {
        dialogsRecycler.setVisibility(View.VISIBLE);
        errorContainer.setVisibility(View.GONE);
        shimmerLoader.setVisibility(View.GONE);
        // Also stops the pull-to-refresh spinner that loadFirstPage may have started.
        refreshLayout.setRefreshing(false);
    }

    private void showError() {
        errorContainer.setVisibility(View.VISIBLE);
        dialogsRecycler.setVisibility(View.GONE);
        shimmerLoader.setVisibility(View.GONE);
    }

    private void loadNextPage() {
        // When the cache is not ready this returns without changing state, so a later scroll can
        // try again.
        if (!ImCache.loaded) return; // В хранилище еще не готовы данные

        // setValue notifies the observer synchronously, so applyState sets this.state to LOADING
        // before the request starts, and the scroll listener, which needs LOADED, cannot start a
        // second page meanwhile.
        viewModel.state.setValue(LoadState2.LOADING);
        new GetConversations(offset, 20, group).setUnreadOnly(AppSettings.isUnreadDialogs()).exec(new ApiCallback<GetConversations.ConversationsResult>() {
            @Override
            public void onSuccess(GetConversations.ConversationsResult result) {
                // Сохраняем пользователей и группы в хранилище
                ImCache.putUsers(result.profiles, ImCache.userCache);
                ImCache.putUsers(result.groups, ImCache.groupCache);

                List<Conversation> dialogs = result.conversations;
                // The count is taken before pinned duplicates are removed, so hasMore reflects
                // what the server returned. A page of 20 with 2 pinned peers removed still counts
                // as 20.
                int countChanged = dialogs.size();
                // Сохраняем диалоги в памяти
                for (Conversation conversation : dialogs) {
                    ImCache.saveConversation(conversation);
                }

                // Удаляем диалоги из основного списка, если есть избранные диалоги с такими же peerId
                Iterator<Conversation> it = dialogs.iterator();
                while (it.hasNext()) {
                    Conversation conversation = it.next();
                    boolean removed = false;
                    for (Conversation favorite : ImCache.favoriteConversations) {
                        if (favorite.peerId == conversation.peerId) {
                            removed = true;
                            favorite.lastMessage = conversation.lastMessage;
                            break;
                        }
                    }
                    if (removed) {
                        it.remove();
                    }
                }

                // The page is appended to ImCache.conversations, and that same list is then posted
                // as the regular dialogs.
                ImCache.conversations.addAll(dialogs);

                // Сохраняем пользователей и группы в хранилище
                ImCache.putUsers(result.profiles, ImCache.userCache);
                ImCache.putUsers(result.groups, ImCache.groupCache);

                // Устанавливаем диалоги
                setDialogsKeepingOffset(ImCache.conversations, ImCache.favoriteConversations);

                // Сохраняем текущий offset
                viewModel.offset.postValue(offset + 20);
                // Загрузка завершена!!
                viewModel.state.postValue(LoadState2.LOADED);
                // Проверяем, есть ли еще диалоги?
                if (countChanged < 20) {
                    viewModel.hasMore.postValue(false);
                }
            }

            @Override
            public void onFailed(Exception ex) {
                ex.printStackTrace();
                // Posting LOADED after a failure lets the scroll listener request the same offset
                // again on the next scroll.
                viewModel.state.postValue(LoadState2.LOADED);
                UiHelper.postToMainThread(this::showErrorToast);
            }

            private void showErrorToast() {
                Toast.makeText(SVApp.instance, 2131886373, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Загружаем первую страницу (или повторяем попытку загрузки при помощи кнопки)
     */
    private void loadFirstPage() {
        // Загрузка
        viewModel.state.postValue(LoadState2.LOADING);
        // Paging is reset before the cache check, so a retry always starts from offset 0 with the
        // loading row shown. The field is also reset because loadNextPage reads this.offset
        // directly.
        viewModel.offset.setValue(0);
        viewModel.hasMore.setValue(true);
        offset = 0;

        // Paging is already reset and LOADING posted, so the shimmer stays up until a later call
        // gets past this check with the cache ready.
        if (!ImCache.loaded) return; // В хранилище еще не готовы данные

        // reloadDialogs runs after the pinned request succeeds, or at once for non-zero groups,
        // which skip pinned conversations.
        Runnable finalReloadAction = this::reloadDialogs;
        // Если группа не равна нулю, то не загружаем список избранных диалогов
        if (group == 0) {
            // Обновляем favoriteIds и pinnedDialogs
            new PinnedConversationsRequest(AppSettings.getPinnedPost()).exec(new ApiCallback<PinnedConversationsRequest.PinnedConversationsResult>() {
                @Override
                public void onSuccess(PinnedConversationsRequest.PinnedConversationsResult result) {
                    // Сохраняем избранные диалоги в хранилище
                    for (Conversation conversation : result.conversations) {
                        // Pinned conversations are cached before the pinned list is posted and
                        // before reloadDialogs runs, so reloadDialogs can compare against the
                        // pinned entries.
                        ImCache.saveConversation(conversation);
                    }

                    // Обновляем pinnedDialogs
                    UiHelper.postToMainThread(() -> applyPinned(result));

                    // Обновляем favoriteIds
                    favoriteIds = result.pinnedPeerIds;

                    // Загрузка регулярных диалогов
                    finalReloadAction.run();
                }

                private void applyPinned(PinnedConversationsRequest.PinnedConversationsResult result) {
                    viewModel.pinnedDialogs.postValue(result.conversations);
                }

                @Override
                public void onFailed(Exception ex) {
                    // With a network, the choice between ERROR and LOADED is made on the main
                    // thread from the lists shown at that moment. Without a network, LOADED is
                    // posted only when something is already displayed; otherwise the state stays
                    // LOADING.
                    if (LongPollManager.isNetworkAvailable()) {
                        UiHelper.postToMainThread(this::updateStateAfterFailure);
                    } else {
                        if (!regularDialogs.isEmpty() || !pinnedDialogs.isEmpty()) {
                            viewModel.state.postValue(LoadState2.LOADED);
                        }
                    }
                }

                private void updateStateAfterFailure() {
                    // Если не загрузились диалоги, то отображаем ошибку, иначе отображаем старые диалоги
                    if (regularDialogs.isEmpty() && pinnedDialogs.isEmpty()) {
                        viewModel.state.postValue(LoadState2.ERROR);
                    } else {
                        viewModel.state.postValue(LoadState2.LOADED);
                    }
                }
            });
        } else {
            finalReloadAction.run();
        }
    }

    /**
     * Обновляем регулярные диалоги и их количество
     */
    private void reloadDialogs() {
        // Загружаем диалоги: the first page, which replaces the list (a page load that ran meanwhile may have moved offset)
        new GetConversations(0, 20, group).setUnreadOnly(AppSettings.isUnreadDialogs()).exec(new ApiCallback<GetConversations.ConversationsResult>() {
            // Clearing ImCache.conversations first makes this page replace the regular list
            // instead of extending it.
            @Override
            public void onSuccess(GetConversations.ConversationsResult result) {
                // Очищаем диалоги
                ImCache.conversations.clear();
                // Сохраняем пользователей и группы в хранилище
                ImCache.putUsers(result.profiles, ImCache.userCache);
                ImCache.putUsers(result.groups, ImCache.groupCache);

                List<Conversation> dialogs = result.conversations;
                // As in loadNextPage, the count is taken before pinned duplicates are removed.
                int countChanged = dialogs.size();
                // Сохраняем диалоги в памяти
                for (Conversation conversation : dialogs) {
                    ImCache.saveConversation(conversation);
                }

                // Удаляем диалоги из основного списка, если есть избранные диалоги с такими же peerId
                Iterator<Conversation> it = dialogs.iterator();
                while (it.hasNext()) {
                    Conversation conversation = it.next();
                    boolean removed = false;
                    for (Conversation favorite : ImCache.favoriteConversations) {
                        if (favorite.peerId == conversation.peerId) {
                            removed = true;
                            favorite.lastMessage = conversation.lastMessage;
                            break;
                        }
                    }
                    if (removed) {
                        it.remove();
                    }
                }

                ImCache.conversations.addAll(dialogs);

                // Сохраняем пользователей и группы в хранилище
                ImCache.putUsers(result.profiles, ImCache.userCache);
                ImCache.putUsers(result.groups, ImCache.groupCache);

                // Устанавливаем диалоги
                setDialogsKeepingOffset(ImCache.conversations, ImCache.favoriteConversations);

                // Сохраняем текущий offset
                viewModel.offset.postValue(20);
                // Загрузка завершена!!
                viewModel.state.postValue(LoadState2.LOADED);
                // Проверяем, есть ли еще диалоги?
                if (countChanged < 20) {
                    viewModel.hasMore.postValue(false);
                }
            }

            @Override
            public void onFailed(Exception ex) {
                // Unlike the pinned request, this failure path does not check network
                // availability.
                UiHelper.postToMainThread(this::updateStateAfterFailure);
            }

            private void updateStateAfterFailure() {
                // Если не загрузились диалоги, то отображаем ошибку, иначе отображаем старые диалоги
                if (regularDialogs.isEmpty() && pinnedDialogs.isEmpty()) {
                    viewModel.state.postValue(LoadState2.ERROR);
                } else {
                    viewModel.state.postValue(LoadState2.LOADED);
                }
            }
        });
    }

    @OnClick
    void errorClicked() {
        loadFirstPage();
    }

    @OnClick
    void fabClicked() {
        showFragment(new ChatUsersFragment());
    }

    @OnClick
    void favoritesClicked() {
        // Open favorite conversations
        showFragment(ChatFragment.newFavoritesInstance());
    }

    @OnClick
    void onEmptyClick() {
        // Do nothing
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Mirrors the registrations made in onCreate. The ButterKnife binding is also released
        // here, since it was made in onViewCreated.
        EventDispatcher.unregister(this);

        DialogsEventHandler.dialogFragments.remove(this);
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131558513, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before any bound view is used below.
        unbinder = ButterKnife.bind(this, view);

        // Create shimmer loader
        shimmerLoader.setShimmer(new com.facebook.shimmer.Shimmer.AlphaHighlightBuilder().setDuration(1500L).build());
        shimmerLoader.addView(ShimmerLoadingFragment.createPlaceholderView(getContext(), 2131558698));

        // Set up recycler
        adapter = new DialogsAdapter(this);
        Context context = view.getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        dialogsRecycler.setLayoutManager(layoutManager);
        dialogsRecycler.setAdapter(adapter);
        // Pull-to-refresh takes the loadFirstPage path, so it resets paging and reloads pinned
        // conversations too.
        refreshLayout.setOnRefreshListener(this::loadFirstPage);
        refreshLayout.setColorSchemeColors(SVApp.resolveColor(2130968967));
        refreshLayout.setProgressBackgroundColorSchemeColor(SVApp.resolveColor(2130968656));
        UiHelper.attachScrollFade(dialogsRecycler, toolbarStroke);

        accountAvatar.setImageURI(AccountManager.getCurrentAccount().avatar);

        dialogsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A page is prefetched when the last visible position is within 10 of the end.
                // With 25 items, loading starts once position 14 is visible; the LOADING state set
                // by loadNextPage blocks repeats.
                if (hasMore && state == LoadState2.LOADED) {
                    int pos = layoutManager.findLastVisibleItemPosition(); // Последняя позиция
                    if (pos >= adapter.getItemCount() - 1 - 10) {
                        loadNextPage(); // Загружаем следующую страницу
                    }
                }
            }
        });

        updateTitle();
        // Passes this as the MenuCallback, so getMenuResId, getHiddenItemIds and onItemSelected
        // serve the toolbar menu.
        toolbarHelper.setup(title, topMenu, this);
        setupSearch();
    }

    protected int getToolbarOffset() {
        // Reads one dimension attribute from the app theme, defaulting to 0 when it is absent; the
        // TypedArray must be recycled after use.
        TypedArray a = SVApp.instance.obtainStyledAttributes(new int[]{2130968580});
        int toolbarOffset = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return toolbarOffset;
    }

    @Override
    public void setTopPadding(int topPadding) {
        super.setTopPadding(topPadding);
        // The spacer height comes from the theme attribute, not from the topPadding argument.
        toolbarHelper.setSpacerHeight(getToolbarOffset());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Clearing the text cancels any pending search, resets both result pages and hides the
        // pager. Closing the search clears the text too, so this path runs then as well.
        if (s.toString().isEmpty()) {
            UiHelper.mainHandler.removeCallbacks(searchRunnable);
            for (PagedListFragment2 fragment : searchFragments) {
                fragment.reset();
            }
            searchPager.setVisibility(View.GONE);
            return;
        }

        UiHelper.mainHandler.removeCallbacks(searchRunnable);
        // This debounces typing: each change cancels the previous runnable and schedules a new one
        // 400 ms later. The Editable is live, so runSearch reads whatever text is present when it
        // fires.
        UiHelper.mainHandler.postDelayed(searchRunnable = () -> runSearch(s), 400);
    }

    private void runSearch(Editable s) {
        String query = s.toString();
        for (PagedListFragment2 fragment : searchFragments) {
            // Each result fragment reloads from position 0 with its own page size.
            fragment.load(query, 0, fragment.getPageSize());
        }
        searchPager.setVisibility(View.VISIBLE);
    }

    private void setupSearch() {
        searchEdit.addTextChangedListener(this);

        // The pager always returns the two fixed instances from searchFragments, so their state
        // persists between searches. Only the current page is resumed.
        searchPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int i) {
                return searchFragments[i];
            }

            @Override
            public int getCount() {
                return searchFragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return searchFragments[position].getTitle();
            }
        });

        searchTabs.setupWithViewPager(searchPager);

        // Applies the current open or closed state without animation; at setup searchOpened is
        // false, so this hides the search views.
        updateSearchViews();
    }

    @Override
    protected boolean shouldApplyPadding() {
        return true;
    }

    /**
     * When pendingRefresh is set, the list is rebuilt from the cache on the main thread instead of
     * starting a load. Otherwise a load starts only when nothing is shown.
     */
    public void refreshIfEmpty() {
        if (pendingRefresh) {
            pendingRefresh = false;
            UiHelper.postToMainThread(this::restoreDialogs);
        } else if (regularDialogs.isEmpty() && pinnedDialogs.isEmpty()) {
            loadFirstPage();
        }
    }

    private void restoreDialogs() {
        // The offset counts regular and pinned conversations together. With 18 regular and 2
        // pinned the offset becomes 20, and hasMore is cleared because 18 is below 20.
        viewModel.offset.setValue(ImCache.conversations.size() + ImCache.favoriteConversations.size());
        if (ImCache.conversations.size() < 20) {
            viewModel.hasMore.setValue(false);
        }

        // reset is false, so the offset and hasMore set above are not overwritten by setDialogs.
        setDialogs(ImCache.conversations, ImCache.favoriteConversations, false);

        viewModel.state.postValue(LoadState2.LOADED);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.toggleSearch) {
            toggleSearch(true);
        }
    }

    private void toggleSearch(boolean enable) {
        // searchOpened changes only in onAnimationEnd, so this check compares against the last
        // finished state.
        if (searchOpened == enable) {
            return;
        }

        // The search bar starts at a distance derived from the toggle view inside the list. The
        // anchor's Y is added twice, plus the top padding and 16dp. With anchor Y 40, top padding
        // 100 and 16dp equal to 48px, startPosition is 228.
        View anchor = dialogsRecycler.findViewById(R.id.toggleSearch);
        // The animated value runs from 1 to 0 when opening and from 0 to 1 when closing.
        // onSearchAnimate scales the top margin by it, so the bar slides from startPosition to 0
        // on open and back on close.
        ValueAnimator animator = ValueAnimator.ofFloat(enable ? 1f : 0f, enable ? 0f : 1f).setDuration(250);

        final int startPosition = (int) ((int) anchor.getY() + anchor.getY() + getTopPadding() + SVApp.dpToPx(16f));
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) searchBar.getLayoutParams();
        // The starting margin is set before the first frame so an opening bar appears at the
        // anchor rather than jumping.
        params.topMargin = enable ? startPosition : 0;

        // When opening, the views are shown before the animation starts; when closing, they are
        // hidden only in onAnimationEnd so the fade stays visible.
        if (enable) {
            searchBar.setVisibility(View.VISIBLE);
            searchTabs.setVisibility(View.VISIBLE);
            searchOverlay.setVisibility(View.VISIBLE);
        }

        animator.addUpdateListener(animation -> onSearchAnimate(enable, params, startPosition, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!enable) {
                    searchBar.setVisibility(View.GONE);
                    searchPager.setVisibility(View.GONE);
                    searchPager.setAlpha(1);
                    searchTabs.setVisibility(View.GONE);
                    searchOverlay.setVisibility(View.GONE);
                    searchEdit.clearFocus();
                    inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                    // Clearing the text fires afterTextChanged with an empty string, which resets
                    // both result fragments and hides the pager.
                    searchEdit.setText("");
                } else {
                    searchEdit.requestFocus();
                    inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
                }
                // Set only after the animation ends, so consumeBackPress keeps seeing the previous
                // state while the animation runs.
                searchOpened = enable;
            }
        });
        animator.start();
    }

    private void onSearchAnimate(boolean enable, ViewGroup.MarginLayoutParams params, int startPosition, ValueAnimator animation) {
        // Overlay and tabs fade in as the value falls. When closing, the pager fades four times
        // faster and reaches 0 at a ratio of 0.25.
        float ratio = (float) animation.getAnimatedValue();
        float alpha = 1f - ratio;
        searchOverlay.setAlpha(alpha);
        searchTabs.setAlpha(alpha);
        searchOverlay.setAlpha(alpha);
        if (!enable) {
            searchPager.setAlpha(1f - Math.min(ratio * 4f, 1f));
        }
        params.topMargin = (int) (startPosition * ratio);
        // The margin is changed in place on the layout params, and that change takes effect only
        // after a new layout pass.
        searchBar.requestLayout();
    }

    private void updateSearchViews() {
        // Applies the end state that toggleSearch's animation would reach, without any animation.
        if (searchOpened) {
            searchBar.setVisibility(View.VISIBLE);
            searchTabs.setVisibility(View.VISIBLE);
            searchOverlay.setVisibility(View.VISIBLE);
        }
        float ratio = searchOpened ? 0f : 1f;
        float alpha = 1f - ratio;
        searchOverlay.setAlpha(alpha);
        searchTabs.setAlpha(alpha);
        searchOverlay.setAlpha(alpha);
        if (!searchOpened) {
            searchPager.setAlpha(1f - Math.min(ratio * 4f, 1f));
        }
        if (!searchOpened) {
            searchBar.setVisibility(View.GONE);
            searchPager.setVisibility(View.GONE);
            searchPager.setAlpha(1);
            searchTabs.setVisibility(View.GONE);
            searchOverlay.setVisibility(View.GONE);
            searchEdit.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            searchEdit.setText("");
        } else {
            searchEdit.requestFocus();
            inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public boolean consumeBackPress() {
        // An open search consumes the back press by closing; otherwise the press passes on.
        if (searchOpened) {
            toggleSearch(false);
            return true;
        }
        return false;
    }

    CharSequence formatTitle(String title, List<Drawable> badges) {
        // Without badges the plain title is returned. Otherwise each badge is appended as an
        // ImageSpan covering one placeholder character after a trailing space, sized 13dp square.
        // Bounds are reset on every call because cached drawables are shared between rows.
        if (badges.isEmpty()) {
            return title;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(title + " ");
        for (Drawable drawable : badges) {
            int size = SVApp.dpToPx(13f);
            drawable.setBounds(0, 0, size, size);
            builder.append("d", new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), 0);
        }
        return builder;
    }

    final Drawable getCachedDrawable(int resId) {
        // The first request loads the drawable and stores it; later requests return the same
        // instance for the life of this fragment.
        Drawable drawable = drawableCache.get(resId, null);
        if (drawable != null) {
            return drawable;
        }
        drawable = SVApp.instance.getDrawable(resId);
        drawableCache.put(resId, drawable);
        return drawable;
    }

    @Override
    public int getMenuResId() {
        return 2131623946;
    }

    /**
     * Builds two action sheets. The first holds pin or unpin and notification items (group 0
     * only), mark as read when there are unread messages, a recent_actions entry and delete. The
     * second, flagItems, opens from recent_actions and mirrors the badge branches in
     * onBindViewHolder, plus show or hide names and message export. Always returns true.
     */
    boolean showDialogMenu(final Conversation c) {
        ArrayList<ActionSheetItem> items = new ArrayList<>();
        ArrayList<ActionSheetItem> flagItems = new ArrayList<>();
        boolean favorite = favoriteIds.contains(c.peerId);

        if (group == 0) {
            if (favorite) {
                items.add(new ActionSheetItem(R.id.mark_unpinned, 2131887006));
            } else {
                items.add(new ActionSheetItem(R.id.mark_pinned, 2131886709));
            }
        }

        if (ChatFlagHelper.hasPermission(c.peerId)) {
            if (ChatFlagHelper.isBlocked(c.peerId)) {
                flagItems.add(new ActionSheetItem(R.id.exclude_dnr_off_list, 2131886797));
            } else {
                flagItems.add(new ActionSheetItem(R.id.turn_dnr_off_for, 2131886126));
            }
        } else {
            if (ChatFlagHelper.isAllowed(c.peerId)) {
                flagItems.add(new ActionSheetItem(R.id.reset_dnr_sending, 2131886320));
            } else {
                flagItems.add(new ActionSheetItem(R.id.enable_dnr_sending, 2131886358));
            }
        }
        if (UserFlagHelper.matchesDntMode(c.peerId)) {
            if (UserFlagHelper.isExcluded(c.peerId)) {
                flagItems.add(new ActionSheetItem(R.id.exclude_dnt_off_list, 2131886798));
            } else {
                flagItems.add(new ActionSheetItem(R.id.turn_dnt_off_for, 2131886127));
            }
        } else {
            if (UserFlagHelper.isTypingHidden(c.peerId)) {
                flagItems.add(new ActionSheetItem(R.id.reset_dnt_sending, 2131886321));
            } else {
                flagItems.add(new ActionSheetItem(R.id.enable_dnt_sending, 2131886359));
            }
        }

        if (group == 0) {
            if (c.pushDisabledForever) {
                items.add(new ActionSheetItem(R.id.enable_notify, 2131886363));
            } else {
                items.add(new ActionSheetItem(R.id.disable_notify, 2131886325));
            }
        }

        flagItems.add(NameHideStore.isNameHidden(c.peerId) ? new ActionSheetItem(R.id.show_names, R.string.show_names)
                : new ActionSheetItem(R.id.hide_names, R.string.hide_names));
        flagItems.add(new ActionSheetItem(R.id.get_messages, 2131886346));
        if (c.unreadCount != 0)
            items.add(new ActionSheetItem(R.id.mark_as_read, 2131886312));
        items.add(new ActionSheetItem(R.id.recent_actions, 2131886587));
        items.add(new ActionSheetItem(R.id.delete, 2131886296, true));

        // The listener has to hand itself to the nested sheet opened by recent_actions, so it is
        // kept in a holder that is filled before either sheet can invoke it. Both sheets therefore
        // share this switch.
        AtomicReference<ItemClickListener> itemClickListener = new AtomicReference<>();
        itemClickListener.set(item -> {
            switch (item.value) {
                case R.id.mark_pinned:
                    // The peer goes to the front of the pinned ids and pinned conversations and is
                    // removed from the regular list. The ids are then saved comma-joined; for
                    // example, pinned ids 5 and 7 followed by pinning 3 are saved as "3,5,7".
                    favoriteIds.add(0, c.peerId);
                    regularDialogs.remove(c);
                    ImCache.favoriteConversations.add(0, c);
                    UiHelper.postToMainThread(DialogsHelper::refreshDialogs);
                    AppSettings.setPinnedPost(TextUtils2.joinIntegers(favoriteIds, ","));
                    return true;
                case R.id.mark_unpinned:
                    // The cast selects remove(Object), so the peer id is removed by value rather
                    // than used as an index. The conversation is appended at the end of the
                    // regular list.
                    favoriteIds.remove((Integer) c.peerId);
                    ImCache.favoriteConversations.remove(c);
                    regularDialogs.add(c);
                    UiHelper.postToMainThread(DialogsHelper::refreshDialogs);
                    AppSettings.setPinnedPost(TextUtils2.joinIntegers(favoriteIds, ","));
                    return true;
                case R.id.delete:
                    // Deletion is sent only after confirmation, through deleteDialog; the list is
                    // not edited locally here.
                    new androidx.appcompat.app.AlertDialog.Builder(dialogsRecycler.getContext())
                            .setTitle(getString(2131886300, c.title))
                            .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                                deleteDialog(c, dialog1, which);
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create()
                            .show();
                    return true;
                case R.id.mark_as_read:
                    // Marks everything up to the conversation's lastMessageId as read, within the
                    // current group.
                    new MarkAsRead(c.peerId, c.lastMessageId, group).exec();
                    return true;
                case R.id.disable_notify:
                    // On success, the local mute fields are updated on the main thread and the
                    // list redrawn so the muted badge and the menu text follow. A failure is only
                    // logged.
                    new SetSilenceModeRequest(c.peerId, -1, false).exec(new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            UiHelper.postToMainThread(() -> applyMuteState(c));
                        }

                        private void applyMuteState(Conversation c) {
                            c.pushDisabledForever = true;
                            c.pushDisabledUntil = -1;
                            c.noSound = true;
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailed(Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                    return true;
                case R.id.enable_notify:
                    // The counterpart of disable_notify, clearing the same fields so the muted
                    // badge disappears after the redraw.
                    new SetSilenceModeRequest(c.peerId, 0, true).exec(new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            UiHelper.postToMainThread(() -> applyUnmuteState(c));
                        }

                        private void applyUnmuteState(Conversation c) {
                            c.pushDisabledForever = false;
                            c.pushDisabledUntil = 0;
                            c.noSound = false;
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailed(Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                    return true;
                case R.id.recent_actions:
                    // Opens the second sheet with the flag items and the same listener.
                    UiHelper.createActionSheet(getActivity())
                            .setItems(flagItems)
                            .setClickListener(itemClickListener.get())
                            .present();
                    return true;
                case R.id.get_messages:
                    // Up to 100 messages are read from the cache with these arguments. Null
                    // entries are skipped, and each remaining message is paired with its sender id
                    // as text. The index chosen in the dialog is passed on to ChatExporter.
                    List<Message2> messages = ImCache.loadMessagesPage(c.peerId, 0, 0, 100);
                    List<Pair<Message2, String>> pairs = new ArrayList<>();
                    for (Message2 m : messages) {
                        if (m == null) {
                            continue;
                        }
                        pairs.add(new Pair<>(m, String.valueOf(m.fromId)));
                    }
                    new androidx.appcompat.app.AlertDialog.Builder(Objects.requireNonNull(getActivity())).setTitle(2131886415).setItems(2130903049, (dialog, which) -> exportMessages(pairs, c, dialog, which)).create().show();
                    return true;
                case R.id.reset_dnt_sending:
                    // Each flag case edits one AppSettings list by peer id, saves that list and
                    // redraws the list on the main thread so the row's badge matches the new
                    // setting. Removals cast to Integer so they remove by value.
                    AppSettings.getDntList().remove((Integer) c.peerId);
                    AppSettings.saveDntList();
                    UiHelper.postToMainThread(this::notifyAdapterChanged);
                    return true;
                case R.id.enable_dnt_sending:
                    AppSettings.getDntList().add(c.peerId);
                    AppSettings.saveDntList();
                    UiHelper.postToMainThread(this::notifyAdapterChanged);
                    return true;
                case R.id.turn_dnt_off_for:
                    AppSettings.getDntExcList().add(c.peerId);
                    AppSettings.saveDntExcList();
                    UiHelper.postToMainThread(this::notifyAdapterChanged);
                    return true;
                case R.id.exclude_dnt_off_list:
                    AppSettings.getDntExcList().remove((Integer) c.peerId);
                    AppSettings.saveDntExcList();
                    UiHelper.postToMainThread(this::notifyAdapterChanged);
                    return true;
                case R.id.reset_dnr_sending:
                    AppSettings.getDnrList().remove((Integer) c.peerId);
                    AppSettings.saveDnrList();
                    UiHelper.postToMainThread(this::notifyAdapterChanged);
                    return true;
                case R.id.enable_dnr_sending:
                    AppSettings.getDnrList().add(c.peerId);
                    AppSettings.saveDnrList();
                    UiHelper.postToMainThread(this::notifyAdapterChanged);
                    return true;
                case R.id.turn_dnr_off_for:
                    AppSettings.getDnrExcList().add(c.peerId);
                    AppSettings.saveDnrExcList();
                    UiHelper.postToMainThread(this::notifyAdapterChanged);
                    return true;
                case R.id.hide_names:
                    // Name hiding is kept in NameHideStore rather than AppSettings. The redraw
                    // switches the row to the "#" title and gradient avatar, or back.
                    NameHideStore.hideName(c.peerId);
                    UiHelper.postToMainThread(this::notifyAdapterChanged);
                    return true;
                case R.id.show_names:
                    NameHideStore.unhideName(c.peerId);
                    UiHelper.postToMainThread(this::notifyAdapterChanged);
                    return true;
                case R.id.exclude_dnr_off_list:
                    AppSettings.getDnrExcList().remove((Integer) c.peerId);
                    AppSettings.saveDnrExcList();
                    UiHelper.postToMainThread(this::notifyAdapterChanged);
                    return true;
            }
            // Item ids not handled above are not consumed.
            return false;
        });

        UiHelper.createActionSheet(getActivity())
                .setItems(items)
                .setClickListener(itemClickListener.get())
                .present();

        return true;
    }

    /**
     * The dialog and button arguments are unused; the request carries the peer and group.
     */
    private void deleteDialog(Conversation c, DialogInterface dialog, int which) {
        new DeleteConversationRequest(c.peerId, group).exec();
    }

    private static void exportMessages(List<Pair<Message2, String>> pairs, Conversation c, DialogInterface dialog, int which) {
        ChatExporter.exportMessages(pairs, which, c.title);
    }

    /**
     * Redraws the whole list, which also recomputes the adapter's item count.
     */
    private void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    @MethodAnnotation
    public void onTyping(TypingUpdateEvent ev) {
        // Silent events and peers missing from the cache are ignored. When every user in the event
        // is already typing nothing changes; for example, typing ids [1, 2] and an event with [2]
        // leave the state as it is. Otherwise the event's list replaces the stored one, and it
        // must be an ArrayList for the cast to succeed.
        if (ev.silent) return;
        Conversation c = ImCache.findConversation(ev.peerId);
        if (c == null) return;

        if (c.typingUserIds.containsAll(ev.userIds)) {
            return;
        }
        c.typingUserIds = (ArrayList<Integer>) ev.userIds;
        refreshDialogTyping(c);
    }

    @MethodAnnotation
    public void onStopTyping(TypingUpdateEvent.TypingEntry ev) {
        if (ev.silent) return;
        Conversation c = ImCache.findConversation(ev.peerId);
        if (c == null) return;

        // Removal uses the Integer object so the user id is removed by value, not by index.
        if (c.typingUserIds.contains(ev.userId)) {
            c.typingUserIds.remove((Integer) ev.userId);
            refreshDialogTyping(c);
        }
    }

    @MethodAnnotation
    public void onTypingAudio(ReadUpdateEvent ev) {
        if (ev.silent) return;
        Conversation c = ImCache.findConversation(ev.peerId);
        if (c == null) return;

        // Same rule as onTyping, applied to the recording user ids.
        if (c.recordingUserIds.containsAll(ev.userIds)) {
            return;
        }
        c.recordingUserIds = (ArrayList<Integer>) ev.userIds;
        refreshDialogTyping(c);
    }

    @MethodAnnotation
    public void onStopAudioTyping(ReadUpdateEvent.ReadEntry ev) {
        if (ev.silent) return;
        Conversation c = ImCache.findConversation(ev.peerId);
        if (c == null) return;

        if (c.recordingUserIds.contains(ev.userId)) {
            c.recordingUserIds.remove((Integer) ev.userId);
            refreshDialogTyping(c);
        }
    }

    private void refreshDialogTyping(Conversation c) {
        // The rebind is posted to the main thread and happens only once a view and adapter exist.
        if (adapter != null) {
            UiHelper.postToMainThread(() -> refreshDialogView(c));
        }
    }

    private void refreshDialogView(Conversation c) {
        // The row is found by the readLock tag set in onBindViewHolder. Rows that are off screen
        // have no view and pick up the new state on their next bind.
        View dialogView = dialogsRecycler.findViewWithTag(c.sync.readLock);
        if (dialogView != null) {
            DialogsHelper.DialogHolder holder = (DialogsHelper.DialogHolder) dialogsRecycler.getChildViewHolder(dialogView);
            holder.bind(c, true);
        }
    }

    @MethodAnnotation
    public void onReadIn(ReadMarkEvent ev) {
        if (ev.silent) return;
        Conversation c = ImCache.findConversation(ev.peerId);
        if (c == null) return;

        // The unread count drops by how far inReadId advanced and never goes below 0. For example,
        // an advance from 100 to 105 with 8 unread leaves 3, and an advance of 5 with 3 unread
        // gives -2, clamped to 0.
        int oldRead = c.inReadId;
        c.inReadId = ev.messageId;
        c.unreadCount -= c.inReadId - oldRead;
        c.unreadCount = Math.max(0, c.unreadCount);
        if (adapter != null) {
            UiHelper.postToMainThread(() -> updateDialogRead(c));
        }
    }

    private void updateDialogRead(Conversation c) {
        // In unread-only mode a conversation that has just become fully read causes the cached
        // lists to be posted again instead of a counter update on its row.
        if (AppSettings.isUnreadDialogs() && c.unreadCount == 0) {
            setDialogsKeepingOffset(ImCache.conversations, ImCache.favoriteConversations);
            return;
        }
        View dialogView = dialogsRecycler.findViewWithTag(c.sync.readLock);
        if (dialogView != null) {
            DialogsHelper.DialogHolder holder = (DialogsHelper.DialogHolder) dialogsRecycler.getChildViewHolder(dialogView);
            holder.bindCounter(c);
        }
    }

    @MethodAnnotation
    public void onReadOut(ChatPairEvent ev) {
        if (ev.silent) return;
        Conversation c = ImCache.findConversation(ev.peerId);
        if (c == null) return;

        c.outReadId = ev.messageId;
        // The row is touched only when the outgoing read mark reaches the conversation's last
        // message.
        if (adapter != null && c.outReadId == c.lastMessageId) {
            UiHelper.postToMainThread(() -> updateDialogOut(c));
        }
    }

    private void updateDialogOut(Conversation c) {
        // The badge is found by its writeLock tag. A hidden badge means the last message is not
        // outgoing, so it is left alone. Otherwise it gets the same read icon onBindViewHolder
        // uses.
        View sentView = dialogsRecycler.findViewWithTag(c.sync.writeLock);
        if (sentView != null) {
            if (sentView.getVisibility() != View.VISIBLE) {
                return;
            }
            if (sentView instanceof ImageView) {
                ((ImageView) sentView).setImageResource(2131230872);
            }
        }
    }

    public static DialogsFragment2 newInstance(int group) {
        // onCreate reads this argument back; without arguments the group stays 0.
        Bundle b = new Bundle();
        b.putInt("group", group);
        DialogsFragment2 f = new DialogsFragment2();
        f.setArguments(b);
        return f;
    }

    CharSequence formatMessage(Message2 lastMessage) {
        // Conversations with no last message get an empty preview.
        if (lastMessage == null) {
            return "";
        }
        return lastMessage.getPreview(ImCache.titleProvider);
    }

    private void setDialogsKeepingOffset(List<Conversation> regularDialogs, List<Conversation> favoritesList) {
        // Keeping the offset means reset is false, so paging state is left to the caller.
        setDialogs(regularDialogs, favoritesList, false);
    }

    public void setDialogs(List<Conversation> regularDialogs, List<Conversation> favoritesList, boolean reset) {
        // Both lists are posted, so the mirrored fields and the adapter update later on the main
        // thread. With reset the offset becomes the total count (40 regular plus 3 pinned gives
        // 43), and hasMore is set to true except in unread-only mode.
        viewModel.pinnedDialogs.postValue(favoritesList);
        viewModel.regularDialogs.postValue(regularDialogs);
        if (reset) {
            viewModel.offset.postValue(regularDialogs.size() + favoritesList.size());
            if (!AppSettings.isUnreadDialogs())
                viewModel.hasMore.postValue(true);
        }
    }

    @Override
    public boolean handleBackPress() {
        if (dialogsRecycler != null) {
            LinearLayoutManager lm = (LinearLayoutManager) dialogsRecycler.getLayoutManager();
            // At the first row, this switches between all and unread-only dialogs once the cache
            // is loaded; anywhere else it smooth-scrolls to the top. The press is consumed either
            // way.
            if (lm.findFirstVisibleItemPosition() == 0) {
                if (ImCache.loaded)
                    onItemSelected(AppSettings.isUnreadDialogs() ? R.id.show_all_dialogs : R.id.only_unread_dialogs);
            } else {
                dialogsRecycler.smoothScrollToPosition(0);
            }
        }
        return true;
    }

    @Override
    public List<Integer> getHiddenItemIds() {
        return Arrays.asList(R.id.show_all_dialogs, R.id.only_unread_dialogs);
    }

    @Override
    public boolean onItemSelected(int id) {
        // Ids other than the two filter ids leave the setting as it is but still restart loading.
        // Loading shows the shimmer if nothing is listed, pendingRefresh routes the next
        // refreshIfEmpty to the cache rebuild, and the title is updated for the current filter.
        // Always returns true.
        if (id == R.id.show_all_dialogs) {
            AppSettings.setUnreadDialogs(false);
        } else if (id == R.id.only_unread_dialogs) {
            AppSettings.setUnreadDialogs(true);
        }
        viewModel.state.postValue(LoadState2.LOADING);
        pendingRefresh = true;
        ImCache.loadAsync(false, AppSettings.isUnreadDialogs());
        updateTitle();
        return true;
    }

    private void updateTitle() { // Обновляет заголовок списка
        // The title text depends on the filter and ends with a space and a placeholder character
        // carrying an 18dp tinted arrow ImageSpan. A fresh drawable is loaded on every call.
        SpannableStringBuilder lTitle = new SpannableStringBuilder(SVApp.getStringRes(
                AppSettings.isUnreadDialogs() ? 2131886318 : 2131886316) + " ");
        Drawable arrowDown = SVApp.instance.getDrawable(2131230873);
        arrowDown.setTint(ColorUtils2.getAttrColor(2130968749));
        int size = SVApp.dpToPx(18f);
        arrowDown.setBounds(0, 0, size, size);
        lTitle.append("d", new ImageSpan(arrowDown, DynamicDrawableSpan.ALIGN_BASELINE), 0);
        title.setText(lTitle);
    }

    /**
     * Used for the row at position 0. As an inner class it sends row clicks to the fragment's
     * onClick.
     */
    class FooterHolder extends RecyclerView.ViewHolder {
        FooterHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(2131558515, parent, false));
            itemView.setOnClickListener(DialogsFragment2.this);
        }
    }

    /**
     * A bare ProgressBar row, full width with 8dp vertical padding; it needs no fragment, so it
     * can be static.
     */
    static class LoadingHolder extends RecyclerView.ViewHolder {
        LoadingHolder(ViewGroup parent) {
            super(new ProgressBar(parent.getContext()));
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(lp);
            int p = SVApp.dpToPx(8f);
            itemView.setPadding(0, p, 0, p);
        }
    }
}
