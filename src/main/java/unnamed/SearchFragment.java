/*
 * Music tab with two pager pages, tracks and artists, plus a search overlay opened from a toolbar
 * icon. Typing is debounced: each text change schedules a task 400 ms later that searches only if
 * the query is still the same, and responses are dropped if the query changed while the request
 * was running. The overlay opens and closes with a circular reveal and a fade, and closing clears
 * the text and results. The right toolbar button opens an action sheet for settings, the queue,
 * caching all tracks, and uploading a file. Uploading goes through the system picker, then
 * onActivityResult, then a dialog, and then uploadTrack. The results list, query, isLoading and
 * hasMore are shared between the text watcher, the scroll listener and the request callbacks.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import ru.quavorio.sovalite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog;
import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.audio.AudioSectionAdapter;
import ru.quavorio.sovalite.core.audio.PlayerController;

public class SearchFragment extends TabbedToolbarFragment implements BackPressHandler {
    /**
     * Both page fragments are created with this fragment and returned by the pager adapter;
     * padding changes are forwarded to them in setBottomPadding and setTopPadding.
     */
    private PlaylistFeedFragment tracksFragment = new PlaylistFeedFragment();
    private ArtistFragment artistFragment = new ArtistFragment();

    private ViewGroup searchContainer;
    private ProgressBar progressBar;
    private androidx.recyclerview.widget.RecyclerView recyclerView;
    private AppCompatImageView searchButton;
    private ImageView placeholderImage;
    private EditText searchEdit;

    /**
     * Adapter over results; each change to results in this class is followed by a notify call on
     * it.
     */
    private androidx.recyclerview.widget.RecyclerView.Adapter resultsAdapter;
    private boolean isLoading = false;
    /**
     * Controls loading on scroll: it is set to false after a successful search or when offline,
     * and back to true when the text is emptied or the overlay closes.
     */
    private boolean hasMore = true;
    private boolean isSearchOpen = false;
    private List<AudioItem> results = new ArrayList<>();

    /**
     * Looked up once, when the fragment is created, from the application instance.
     */
    private InputMethodManager inputMethodManager =
            (InputMethodManager) SVApp.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
    private String query;
    /**
     * The most recently scheduled debounce task, which is the only one that clearing the text can
     * cancel; earlier tasks still run but do nothing because the query no longer matches.
     */
    private Runnable searchRunnable;

    @Override
    public PagerAdapter createAdapter() {
        return new androidx.fragment.app.FragmentPagerAdapter(getChildFragmentManager(), androidx.fragment.app.FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int i) {
                // Position 1 is the artist page; every other position is the tracks page. The
                // titles in getPageTitle use the same mapping.
                return i == 1 ? artistFragment : tracksFragment;
            }

            @Override
            public CharSequence getPageTitle(int i) {
                // Position 0 gets one title and any other position gets the other, matching
                // getItem.
                return getResources().getString(i == 0 ? 2131886614 : 2131886764);
            }

            @Override
            public int getCount() {
                // Must match the positions handled by getItem and getPageTitle.
                return 2;
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        searchContainer = view.findViewById(R.id.search_container);
        searchContainer.setVisibility(View.GONE);
        searchEdit = searchContainer.findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the box cancels the pending search, drops results and re-enables
                // loading.
                if (s.length() == 0) {
                    query = null;
                    getMainHandler().removeCallbacks(searchRunnable);
                    results.clear();
                    hasMore = true;
                    resultsAdapter.notifyDataSetChanged();
                } else {
                    query = s.toString();
                    // Snapshot compared later with the live field. For example, typing "a" then
                    // "ab" quickly: the "a" task fires, sees "ab", and does nothing, so only the
                    // "ab" task searches.
                    final String current = query;
                    // Search only if the query has not changed during the delay
                    searchRunnable = () -> {
                        if (Objects.equals(query, current)) {
                            results.clear();
                            resultsAdapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.VISIBLE);
                            loadSearchResults(query);
                        }
                    };
                    // Each task waits 400 ms on the main handler before checking whether the query
                    // is unchanged.
                    getMainHandler().postDelayed(searchRunnable, 400);
                }
            }
        });
        searchEdit.setOnFocusChangeListener(this::onSearchFocusChanged);
        view.findViewById(R.id.clear_button).setOnClickListener(this::onClearClicked);
        recyclerView = view.findViewById(R.id.search_results);
        placeholderImage = view.findViewById(R.id.placeholder_image);
        placeholderImage.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        progressBar = view.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
        setupRecyclerView();
        super.onViewCreated(view, savedInstanceState);
    }

    private void onSearchFocusChanged(View v, boolean hasFocus) {
        if (getActivity() == null) return;
        // Shows the soft keyboard when the field gains focus and hides it when the field loses
        // focus.
        if (hasFocus)
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        else inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void onClearClicked(View v) {
        String q = searchEdit.getText().toString();
        // With empty text, the button closes the overlay, using the left panel's first child as
        // the reveal centre. Otherwise it empties the text, which also runs the watcher's empty
        // branch, and the results.
        if (q.isEmpty()) {
            animateSearch(leftPanel.getChildAt(0), false);
            return;
        }
        searchEdit.setText("");
        results.clear();
        resultsAdapter.notifyDataSetChanged();
    }

    private void loadSearchResults(String query) {
        // Set before the request so that the scroll listener does not start a second load.
        isLoading = true;
        // When offline, the search ends with an empty list and hasMore false, so scrolling does
        // not retry; the UI refresh is posted.
        if (!LongPollManager.isNetworkAvailable()) {
            isLoading = false;
            results.clear();
            hasMore = false;
            getMainHandler().post(this::hideLoadingAndRefresh);
        } else new AudioCatalogRequest(query, true).exec(new ApiCallback<AudioCatalogRequest.SearchResponse>() {
            @Override
            public void onSuccess(AudioCatalogRequest.SearchResponse result) {
                isLoading = false;
                // The query is checked on the callback's thread and again inside the posted task,
                // because it can change between posting and running.
                if (!Objects.equals(SearchFragment.this.query, query)) return;
                getMainHandler().post(() -> {
                    progressBar.setVisibility(View.GONE);
                    if (!Objects.equals(SearchFragment.this.query, query)) return;
                    int prevCount = results.size();
                    results.addAll(result.items);
                    // One response is treated as the whole result set, so further scrolling loads
                    // nothing more.
                    hasMore = false;
                    // Only the appended range is announced, for example 0 existing plus 20 new
                    // items gives positions 0 to 19.
                    resultsAdapter.notifyItemRangeInserted(prevCount, result.items.size());
                });
            }

            @Override
            public void onFailed(Exception ex) {
                isLoading = false;
                // A failure for an outdated query is ignored; otherwise it is logged and the
                // spinner is hidden.
                if (!Objects.equals(SearchFragment.this.query, query)) return;
                ex.printStackTrace();
                getMainHandler().post(() -> {
                    progressBar.setVisibility(View.GONE);
                });
            }
        });
    }

    private void hideLoadingAndRefresh() {
        progressBar.setVisibility(View.GONE);
        resultsAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean consumeBackPress() {
        // Back closes the overlay when it is open and is otherwise left to the caller.
        if (isSearchOpen) {
            animateSearch(searchButton, false);
            return true;
        } else return false;
    }

    private void setupRecyclerView() {
        final LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(resultsAdapter = new AudioSectionAdapter(results, (MainActivity2) getActivity(), getFragmentManager()));
        recyclerView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView recyclerView, int newState) {
                // Load more once the last item is reached
                if (!isLoading && query != null && lm.findLastVisibleItemPosition() >= (results.size() - 1) && hasMore) {
                    loadSearchResults(query);
                }
            }
        });
        UiHelper.attachScrollFade(recyclerView, placeholderImage);
    }

    private void animateSearch(View icon, boolean open) {
        Toolbar toolbar = getToolbar();
        // circleX is the toolbar width minus the icon's centre x, for example 1080 - 1000 - 24 =
        // 56. It serves as the reveal's centre x and its full radius, and a null icon uses the
        // whole toolbar width.
        int circleX = icon == null ? toolbar.getWidth() : (int) (toolbar.getWidth() - icon.getX() - icon.getWidth() / 2f);
        Animator anim = ViewAnimationUtils.createCircularReveal(searchContainer, circleX,
                getActionBarHeight() / 2, open ? 0 : circleX, open ? circleX : 0);
        anim.setDuration(200);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // isSearchOpen changes only when the reveal ends, so clicks during the 200 ms
                // animation see the old value.
                isSearchOpen = open;
                if (!open) {
                    searchContainer.setVisibility(View.GONE);
                    placeholderImage.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    results.clear();
                    // Emptying the text also fires the watcher's empty branch, which cancels any
                    // pending debounced search.
                    searchEdit.setText("");
                    resultsAdapter.notifyDataSetChanged();
                    hasMore = true;
                } else {
                    searchEdit.requestFocus();
                    placeholderImage.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        });
        // The list's alpha fades over the same 200 ms as the reveal, through onAnimationUpdate.
        ValueAnimator alpha = ValueAnimator.ofFloat(open ? 0 : 1, open ? 1 : 0);
        alpha.setDuration(200);
        alpha.addUpdateListener(this::onAnimationUpdate);
        // When opening, the views become visible before the animations start; when closing, they
        // stay visible until the reveal ends.
        if (open) {
            searchContainer.setVisibility(View.VISIBLE);
            placeholderImage.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        anim.start();
        alpha.start();
        Logger.log("sova", "Animating onSearch open");
    }

    private void onAnimationUpdate(ValueAnimator va) {
        float alpha = (float) va.getAnimatedValue();
        recyclerView.setAlpha(alpha);
    }

    @Override
    protected void onLeftPanel(LinearLayout buttons) {
        // Takes a borderless ripple background from the theme, and the TypedArray is recycled once
        // the drawable is read.
        TypedArray attrs = Objects.requireNonNull(getActivity()).obtainStyledAttributes(
                new int[] {android.R.attr.selectableItemBackgroundBorderless});
        Drawable bg = attrs.getDrawable(0);
        attrs.recycle();
        searchButton = new AppCompatImageView(getActivity());
        searchButton.setImageDrawable(getActivity().getDrawable(2131230930));
        searchButton.setColorFilter(SVApp.resolveColor(2130969448));
        searchButton.setBackgroundDrawable(bg);
        searchButton.setOnClickListener(this::onSearchClicked);
        int iconSize = SVApp.dpToPx(24);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, iconSize);
        lp.setMarginEnd(SVApp.dpToPx(12));
        lp.gravity = Gravity.CENTER_VERTICAL;
        searchButton.setId(R.id.search_button);
        buttons.addView(searchButton, lp);
    }

    private void onSearchClicked(View v) {
        animateSearch(v, !isSearchOpen);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to the picker started by the upload_track action, with request code 5934 and
        // an OK result.
        if (requestCode != 5934 || resultCode != Activity.RESULT_OK) return;
        Uri uri = data.getData();
        // The dialog asks for a title and an artist; the positive button passes the picked file
        // and both fields to uploadTrack.
        View view = LayoutInflater.from(getActivity()).inflate(2131558449, null);
        EditText title = view.findViewById(R.id.title);
        EditText artist = view.findViewById(R.id.artist);
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                .setTitle(2131887014)
                .setView(view)
                .setPositiveButton(2131886677, (dialog, which) -> uploadTrack(uri, artist, title, dialog, which))
                .setNegativeButton(2131886204, null)
                .create()
                .show();
    }

    /**
     * On success, the new track is put at the head of the static PlaylistFeedFragment.tracks list
     * and the TRACKS_CHANGED broadcast is sent; progress and error callbacks do nothing.
     */
    private void uploadTrack(Uri uri, EditText artist, EditText title, DialogInterface dialog, int which) {
        AttachmentUploader.upload(new AudioFileAttachment(uri, artist.getText().toString(), title.getText().toString()),
                0, getString(2131886168), new AttachmentUploader.UploadCallback<Audio2>() {
                    @Override
                    public void onUploaded(Audio2 audio) {
                        PlaylistFeedFragment.tracks.add(0, audio.getTrack());
                        SVApp.instance.sendBroadcast(new Intent("ru.quavorio.sovalite.action.TRACKS_CHANGED"));
                    }

                    @Override
                    public void onProgress(int completed) {

                    }

                    @Override
                    public void onError(Exception ex) {

                    }
                });
    }

    @Override
    protected void onRightPanel(LinearLayout buttons) {
        TypedArray attrs = Objects.requireNonNull(getActivity()).obtainStyledAttributes(
                new int[] {android.R.attr.selectableItemBackgroundBorderless});
        Drawable bg = attrs.getDrawable(0);
        attrs.recycle();
        AppCompatImageView moreButton = new AppCompatImageView(getActivity());
        moreButton.setImageDrawable(getActivity().getDrawable(2131230932));
        moreButton.setColorFilter(SVApp.resolveColor(2130969448));
        moreButton.setBackgroundDrawable(bg);
        moreButton.setOnClickListener(this::showActionSheet);
        int iconSize = SVApp.dpToPx(24);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, iconSize);
        lp.setMarginStart(SVApp.dpToPx(12));
        lp.gravity = Gravity.CENTER_VERTICAL;
        moreButton.setId(R.id.search_button);
        buttons.addView(moreButton, lp);
    }

    private void showActionSheet(View v) {
        List<ActionSheetDialog.ActionSheetItem> items = Arrays.asList(
                new ActionSheetDialog.ActionSheetItem(R.id.show_settings, 2131886856),
                new ActionSheetDialog.ActionSheetItem(R.id.show_queue, 2131886606),
                new ActionSheetDialog.ActionSheetItem(R.id.cache_all, 2131886193),
                new ActionSheetDialog.ActionSheetItem(R.id.upload_track, 2131887014)
        );
        UiHelper.createActionSheet(getActivity())
                .setItems(items)
                .setClickListener(this::onActionSelected)
                .present();
    }

    private boolean onActionSelected(ActionSheetDialog.ActionSheetItem item) {
        // Returns true for each of the four known item ids and false for anything else.
        switch (item.value) {
            case R.id.show_settings:
                showFragment(new SettingsFragment2.MusicSettingsFragment());
                return true;
            case R.id.cache_all:
                // Requests the current account's tracks with arguments 0 and 5000 and an explicit
                // "v" parameter, then passes the list to PlayerController.cacheTracks; failures
                // are only logged.
                new AudioListRequest(AccountManager.getCurrentId(), 0, 5000).param("v", "5.82")
                        .exec(new ApiCallback<List<Audio>>() {
                            @Override
                            public void onSuccess(List<Audio> result) {
                                PlayerController.cacheTracks(result);
                            }

                            @Override
                            public void onFailed(Exception ex) {
                                ex.printStackTrace();
                            }
                        });
                return true;
            case R.id.show_queue:
                ((MainActivity2) getActivity()).showFragment(new PagerFragment());
                return true;
            case R.id.upload_track:
                // Pick a file to upload; the result arrives in onActivityResult
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Any MIME type is accepted; the result comes back under request code 5934.
                intent.setType("*/*");
                startActivityForResult(intent, 5934);
                return true;
        }
        return false;
    }

    @Override
    public void setBottomPadding(int insets) {
        super.setBottomPadding(insets);
        // Both pages get the same bottom inset.
        tracksFragment.setBottomPadding(insets);
        artistFragment.setBottomPadding(insets);
    }

    @Override
    public int getLayoutRes() {
        return 2131558612;
    }

    public Handler getMainHandler() {
        return UiHelper.mainHandler;
    }

    @Override
    public void setTopPadding(int insets) {
        super.setTopPadding(insets);
        if (searchContainer != null) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) searchContainer.getLayoutParams();
            // The search overlay sits right below the status inset, while both pages are pushed
            // below it plus the action bar.
            mlp.topMargin = insets;
        }
        tracksFragment.setTopPadding(getActionBarHeight() + insets);
        artistFragment.setTopPadding(insets + getActionBarHeight());
    }

    @Override
    public boolean handleBackPress() {
        // Back goes to the visible page (position 0 is tracks, any other position is artists) and
        // counts as handled only if that page is a BackPressHandler that consumes it.
        RecyclerListFragment fragment = viewPager.getCurrentItem() == 0 ? tracksFragment : artistFragment;
        return fragment instanceof BackPressHandler && ((BackPressHandler) fragment).handleBackPress();
    }
}
