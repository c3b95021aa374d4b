/*
 * Hosts the music section as two pager tabs, the user's tracks and recommendations, each backed by
 * a child fragment that lives as long as this one. It adds two toolbar buttons: one on the right
 * opens a search panel with a circular reveal, and one on the left opens a menu for uploading,
 * caching every track or opening popular audio. Typing in the search box is debounced by a
 * timestamp token, then AudioGetCatalog fills a static result list that CatalogAdapter displays.
 * Network callbacks set loading and paging flags and post every view change to
 * ViewUtils.uiHandler. Status and navigation bar insets are forwarded to both child fragments.
 */
package ru.quavorio.sovalite.fragments.audio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.AudioAttachment;
import ru.quavorio.sovalite.attachments.pending.PendingAudioAttachment;
import ru.quavorio.sovalite.attachments.pending.Uploader;
import ru.quavorio.sovalite.audio.CatalogAdapter;
import ru.quavorio.sovalite.audio.PlayerController;
import ru.quavorio.sovalite.audio.api.AudioGet;
import ru.quavorio.sovalite.audio.api.AudioGetCatalog;
import ru.quavorio.sovalite.audio.api.objects.CatalogItem;
import ru.quavorio.sovalite.audio.api.objects.MusicTrack;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.base.SLRootFragment;
import ru.quavorio.sovalite.fragments.base.TabbedFragment;
import ru.quavorio.sovalite.im.LongPoll;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.ViewUtils;

public class MusicFragment extends TabbedFragment implements SLRootFragment {
    /**
     * Both children are created with the fragment and returned by the pager's getItem, so the
     * inset calls can reach them before their pages are shown.
     */
    private TracksFragment tracksFragment = new TracksFragment();
    private CatalogFragment catalogFragment = new CatalogFragment();
    private LinearLayout search;
    private EditText searchInput;
    private ProgressBar searchLoader;
    private RecyclerView searchRecycler;
    private ImageView searchShadow;
    /**
     * Time of the latest text change. It serves as a token, so only the newest debounced search
     * task goes ahead.
     */
    private long searchMs;
    private boolean isSearchLoadingNow = false;
    private boolean canLoadMoreSearch = true;
    private boolean isSearchOpen = false;
    /**
     * The query whose results are wanted; responses for any other query are dropped in
     * loadSearchV2.
     */
    private String lastRequest;
    static List<MusicTrack> searchResults = new ArrayList<>();
    /**
     * Static, so the list outlives this fragment instance and is shared with the CatalogAdapter
     * built over it.
     */
    private static List<CatalogItem> searchResultsV2 = new ArrayList<>();
    /**
     * Ties the file-picker launch in createMenuLeft to its handling in onActivityResult.
     */
    private static final int REQUEST_AUDIO = 5934;
    /**
     * Debounce delay in milliseconds between the last keystroke and the search request.
     */
    private static final int DELAY_SEARCH = 400;
    /**
     * Milliseconds shared by the reveal and the results fade so the two finish together.
     */
    private static final int ANIM_DURATION = 200;

    @Override
    public PagerAdapter createPagerAdapter() {
        return new FragmentPagerAdapter(getChildFragmentManager()) {
            @NotNull
            @Override
            public CharSequence getPageTitle(int position) {
                // Titles match getItem: page 0 is the user's tracks and page 1 is the catalog.
                return getResources().getString(position == 0 ? R.string.my_music : R.string.recommendations);
            }

            @Override
            public Fragment getItem(int position) {
                return position == 1 ? catalogFragment : tracksFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        };
    }

    @Override
    protected void createMenu(LinearLayout menu) {
        // Reads the theme's borderless ripple for the button background; the TypedArray must be
        // recycled once the drawable is taken.
        TypedArray a = Objects.requireNonNull(getActivity()).obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackgroundBorderless});
        Drawable navBack = a.getDrawable(0);
        a.recycle();
        AppCompatImageView back = new AppCompatImageView(getActivity());
        back.setImageDrawable(getActivity().getDrawable(R.drawable.dock_search));
        back.setColorFilter(SVApp.getThemeColor(R.attr.toolbarTextColor));
        back.setBackgroundDrawable(navBack);
        // The button itself is passed as the reveal origin, and each tap asks for the opposite of
        // the current open state.
        back.setOnClickListener(v -> animateSearchOpen(v, !isSearchOpen));
        int dp24 = SVApp.dp(24);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp24, dp24);
        params.setMarginEnd(SVApp.dp(12));
        params.gravity = Gravity.CENTER_VERTICAL;
        back.setId(R.id.toolbar_menu_item);
        menu.addView(back, params);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a picker result from this fragment's own request that was confirmed by the
        // user.
        if (requestCode == REQUEST_AUDIO && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            // No parent is passed because the dialog supplies one through setView, which is why
            // the InflateParams lint check is suppressed.
            View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.audio_edit, null);
            EditText title = inflate.findViewById(R.id.title);
            EditText subtitle = inflate.findViewById(R.id.subtitle);
            // Confirming the dialog starts a notifying upload built from the picked uri and the
            // two text fields.
            new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                    .setTitle(R.string.upload_audio)
                    .setView(inflate)
                    .setPositiveButton(R.string.ok, ((dialog, which) ->
                            Uploader.uploadNotif(new PendingAudioAttachment(uri, subtitle.getText().toString(), title.getText().toString()), 0, getString(R.string.audio), new Uploader.UploadListener<AudioAttachment>() {
                                @Override
                                public void onUploaded(AudioAttachment attachment) {
                                    // The new track goes in at index 0 of the shared track list,
                                    // and the broadcast then lets listeners of that action
                                    // refresh.
                                    TracksFragment.tracks.add(0, attachment.getTrack());
                                    SVApp.instance.sendBroadcast(new Intent("ru.quavorio.sovalite.action.TRACKS_CHANGED"));
                                }

                                @Override
                                public void onError(Exception e) {
                                }

                                @Override
                                public void onProgress(int percent) {
                                }
                            })
                    ))
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }
    }

    @Override
    protected void createMenuLeft(LinearLayout menu) {
        TypedArray a = Objects.requireNonNull(getActivity()).obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackgroundBorderless});
        Drawable navBack = a.getDrawable(0);
        a.recycle();
        AppCompatImageView back = new AppCompatImageView(getActivity());
        back.setImageDrawable(getActivity().getDrawable(R.drawable.dots_vertical));
        back.setColorFilter(SVApp.getThemeColor(R.attr.toolbarTextColor));
        back.setBackgroundDrawable(navBack);
        back.setOnClickListener(v -> {
            PopupMenu pm = new PopupMenu(v.getContext(), v);
            pm.inflate(R.menu.music_fragment_menu);
            pm.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.upload:
                        // Accepts any MIME type so that any file can be chosen; the result comes
                        // back under REQUEST_AUDIO.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        startActivityForResult(intent, REQUEST_AUDIO);
                        return true;

                    case R.id.cache_all:
                        // Fetches the current account's tracks with API version 5.82 and passes
                        // the whole list to PlayerController.cacheTracks. A failure is only
                        // printed.
                        new AudioGet(AccountsManager.getCurrentId(), 0, 5000).param("v", "5.82").exec(new ApiCallback<List<MusicTrack>>() {
                            @Override
                            public void onSuccess(List<MusicTrack> result) {
                                PlayerController.cacheTracks(result);
                            }

                            @Override
                            public void onFailed(Exception e) {
                                e.printStackTrace();
                            }
                        });
                        return true;

                    case R.id.open_popular:
                        ((ContainerActivity) getActivity()).navigate(new PopularAudiosFragment());
                        return true;
                }
                // Menu ids not handled above are reported as unconsumed.
                return false;
            });
            pm.show();
        });
        int dp24 = SVApp.dp(24);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp24, dp24);
        // Mirrors createMenu, but with a start margin because this button sits on the opposite
        // side.
        params.setMarginStart(SVApp.dp(12));
        params.gravity = Gravity.CENTER_VERTICAL;
        back.setId(R.id.toolbar_menu_item);
        menu.addView(back, params);
    }

    @Override
    public void consumeNavigationBar(int height) {
        super.consumeNavigationBar(height);
        // Forwarded to both children whatever tab is showing, so the hidden page is already padded
        // when it is swiped in.
        tracksFragment.consumeNavigationBar(height);
        catalogFragment.consumeNavigationBar(height);
    }

    @Override
    public int getBaseTabbedFragmentLayout() {
        return R.layout.music_fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        search = view.findViewById(R.id.music_search);
        // The panel and its list, shadow and loader start hidden, and animateSearchOpen makes them
        // visible.
        search.setVisibility(View.GONE);
        searchInput = search.findViewById(R.id.et_search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the text also updates searchMs, so any pending debounced task sees a
                // newer token and does nothing. Results are emptied and paging is re-enabled.
                if (s.toString().isEmpty()) {
                    searchMs = System.currentTimeMillis();
                    searchResults.clear();
                    searchResultsV2.clear();
                    canLoadMoreSearch = true;
                    searchRecycler.getAdapter().notifyDataSetChanged();
                    return;
                }
                // Each change stores its own timestamp, and the posted task runs only if no later
                // change replaced it. For example, if "a" is typed at 1000 ms and "ab" at 1200 ms,
                // the first task runs at 1400, sees 1200 ≠ 1000 and skips, and the second task
                // searches at 1600.
                long thisSearchMs = searchMs = System.currentTimeMillis();
                getHandler().postDelayed(() -> {
                    if (thisSearchMs == searchMs) {
                        searchResults.clear();
                        searchResultsV2.clear();
                        searchRecycler.getAdapter().notifyDataSetChanged();
                        searchLoader.setVisibility(View.VISIBLE);
                        // lastRequest is set before loading so that loadSearchV2 can tell this
                        // query's response from an older one.
                        lastRequest = s.toString();
                        loadSearchV2(lastRequest);
                    }
                }, DELAY_SEARCH);
            }
        });
        // The keyboard follows focus: it is forced open on focus and hidden on blur, but only
        // while the fragment is attached.
        searchInput.setOnFocusChangeListener((view1, hasFocus) -> {
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) SVApp.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus)
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                else imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
            }
        });
        view.findViewById(R.id.iv_search_close).setOnClickListener(v -> {
            // With an empty box the close button shuts the panel, using menu's first child as the
            // reveal origin. Otherwise it only clears the text and results, and setText("") also
            // fires the watcher's empty branch.
            if (searchInput.getText().toString().isEmpty())
                animateSearchOpen(menu.getChildAt(0), false);
            else {
                searchInput.setText("");
                searchResults.clear();
                searchResultsV2.clear();
                searchRecycler.getAdapter().notifyDataSetChanged();
            }
        });
        searchRecycler = view.findViewById(R.id.search_recycler);
        searchShadow = view.findViewById(R.id.search_shadow);
        searchShadow.setVisibility(View.GONE);
        searchRecycler.setVisibility(View.GONE);
        searchLoader = view.findViewById(R.id.pb_search_loader);
        searchLoader.setVisibility(View.GONE);
        // consumeStatusBar sets the panel margin only once search is found, so it is applied again
        // here now that the view exists.
        consumeStatusBar(getStatusBarHeight());
        setupSearchRecycler();
    }

    /**
     * Marks a load in progress so the scroll listener does not start a second one. Offline, it
     * skips the request and leaves an empty list with paging disabled.
     */
    private void loadSearchV2(String req) {
        isSearchLoadingNow = true;
        if (LongPoll.isOnline())
            new AudioGetCatalog(lastRequest, true).exec(new ApiCallback<AudioGetCatalog.Result>() {
                @Override
                public void onSuccess(AudioGetCatalog.Result result) {
                    isSearchLoadingNow = false;
                    // The query changed while this request was in flight, so the stale items are
                    // discarded.
                    if (!req.equals(lastRequest))
                        return;
                    int start = searchResults.size();
                    // Items are appended off the UI thread, but the adapter is told about them
                    // only inside the posted block.
                    searchResultsV2.addAll(result.items);
                    getHandler().post(() -> {
                        searchLoader.setVisibility(View.GONE);
                        // After a successful page, paging is disabled until the text is cleared or
                        // the panel closes, and both of those reset canLoadMoreSearch to true.
                        canLoadMoreSearch = false;
                        searchRecycler.getAdapter().notifyItemRangeInserted(start, result.items.size());
                    });
                }

                @Override
                public void onFailed(Exception e) {
                    isSearchLoadingNow = false;
                    e.printStackTrace();
                    getHandler().post(() -> searchLoader.setVisibility(View.GONE));
                }
            });
        else {
            isSearchLoadingNow = false;
            searchResultsV2.clear();
            canLoadMoreSearch = false;
            getHandler().post(() -> {
                searchLoader.setVisibility(View.GONE);
                searchRecycler.getAdapter().notifyDataSetChanged();
            });
        }
    }

    private void setupSearchRecycler() {
        searchRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter wraps the static searchResultsV2 list, so every change to it must be
        // followed by a notify call.
        searchRecycler.setAdapter(new CatalogAdapter(searchResultsV2, (ContainerActivity) getActivity(), getFragmentManager()));
        searchRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                LinearLayoutManager llm = (LinearLayoutManager) searchRecycler.getLayoutManager();
                // A new load starts only when the scroll state changes while no load is running
                // and paging is still allowed.
                if (!isSearchLoadingNow && llm.findLastVisibleItemPosition() >= searchResults.size() - 1 && canLoadMoreSearch)
                    loadSearchV2(lastRequest);
            }
        });
        ViewUtils.attachShadow(searchRecycler, searchShadow);
    }

    private void animateSearchOpen(View attachedView, boolean show) {
        Toolbar toolbar = getToolbar();
        // The reveal's x centre and its full radius use the same value: the toolbar width minus
        // the button's x and half its width. For example, with a width of 1080, x of 1000 and
        // button width of 48, the result is 56. A null view uses the full toolbar width.
        int start = attachedView == null ? toolbar.getWidth() :
                (int) (toolbar.getWidth() - attachedView.getX() - attachedView.getWidth() / 2.0f);
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(search,
                start, getToolbarHeight() / 2, show ? 0 : start, show ? start : 0);
        circularReveal.setDuration(ANIM_DURATION);
        circularReveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The open flag changes only when the animation ends, so a tap during the
                // animation still sees the old state.
                isSearchOpen = show;
                Logger.d("sova", "Search is now open");
                // On close, the views stay visible during the shrink and are hidden here. Results,
                // input and paging are also reset so the next open starts empty.
                if (!show) {
                    search.setVisibility(View.GONE);
                    searchShadow.setVisibility(View.GONE);
                    searchRecycler.setVisibility(View.GONE);
                    searchResults.clear();
                    searchResultsV2.clear();
                    searchInput.setText("");
                    searchRecycler.getAdapter().notifyDataSetChanged();
                    canLoadMoreSearch = true;
                } else {
                    // Focusing the input triggers the focus listener, which brings up the
                    // keyboard.
                    searchInput.requestFocus();
                    searchShadow.setVisibility(View.VISIBLE);
                    searchRecycler.setVisibility(View.VISIBLE);
                }
            }
        });
        // Fades the results list in or out alongside the reveal, from 0 to 1 when opening and from
        // 1 to 0 when closing.
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
        alphaAnimator.setDuration(ANIM_DURATION);
        alphaAnimator.addUpdateListener(valueAnimator -> {
            float animatedValue = (float) valueAnimator.getAnimatedValue();
            searchRecycler.setAlpha(animatedValue);
        });
        // The views must be visible before an opening reveal starts, or the animation would have
        // nothing to show.
        if (show) {
            search.setVisibility(View.VISIBLE);
            searchShadow.setVisibility(View.VISIBLE);
            searchRecycler.setVisibility(View.VISIBLE);
        }
        circularReveal.start();
        alphaAnimator.start();
        Logger.d("sova", "Animating onSearch open");
    }

    public Handler getHandler() {
        // Every view update from network callbacks is posted through this shared main-thread
        // handler.
        return ViewUtils.uiHandler;
    }

    @Override
    public void consumeStatusBar(int height) {
        super.consumeStatusBar(height);
        // search is null until onViewCreated, so before then only the children receive the inset.
        if (search != null)
            ((ViewGroup.MarginLayoutParams) search.getLayoutParams()).topMargin = height;
        // Children are padded by the toolbar height plus the status bar so their content starts
        // below both.
        tracksFragment.consumeStatusBar(getToolbarHeight() + height);
        catalogFragment.consumeStatusBar(getToolbarHeight() + height);
    }

    @Override
    public boolean scrollToTop() {
        // Page 0 maps to the tracks fragment and any other page to the catalog. The call is
        // delegated only if that child implements SLRootFragment; otherwise it returns false.
        RecyclerLoaderFragment fragment = pager.getCurrentItem() == 0 ? tracksFragment : catalogFragment;
        if (fragment instanceof SLRootFragment)
            return ((SLRootFragment) fragment).scrollToTop();
        return false;
    }
}
