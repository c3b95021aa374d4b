/*
 * Shows a full-screen viewer for groups of stories: each group is a page in a pager, and each item
 * in a group is a section of the progress bar. A StoriesSource supplies the groups, owner profiles
 * and thumbnail geometry. On show, the dialog grows a card out of that thumbnail, and on dismiss
 * it shrinks the card back before the real dismissal. Photo items are timed by one shared
 * five-second animator, and video items by polling their page's player every 50 ms. The end of an
 * item calls advanceStory, which moves to the next section or the next group, or closes.
 * currentIndex, the progress view's current section and isPaused are shared by all of these paths
 * and by each StoryPage.
 */
package ru.quavorio.sovalite.view.stories;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.iamjiex.OverscrollViewPager;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.material.card.MaterialCardView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.VerifiedBadges;
import ru.quavorio.sovalite.core.api.APIExecutor;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.pager.StackPagerTransformer;
import ru.quavorio.sovalite.view.AvatarImageView;
import ru.quavorio.sovalite.view.SLViewPager;
import ru.quavorio.sovalite.view.StoryProgressView;

import unnamed.StoryGroup;
import unnamed.StoryGroup.StoryItem;
import unnamed.TimeFormatUtils;
import unnamed.UiHelper;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;

public class StoriesDialog extends AppCompatDialog {
    /**
     * Same values as ExoPlayer's Player.STATE_READY and Player.STATE_ENDED; StoryPage compares
     * playbackState against them.
     */
    private static final int PLAYER_STATE_READY = 3;
    private static final int PLAYER_STATE_ENDED = 4;

    private SLViewPager pager;

    /**
     * Shared by every photo item: it runs from 0 to 1 over five seconds and fills the progress
     * bar, and its single end listener, added per item, advances the story. Where the code removes
     * listeners before cancel(), it is because Android's cancel() also calls onAnimationEnd, which
     * would otherwise advance the story.
     */
    private ValueAnimator progressAnimator;
    /**
     * Fires every 50 ms from onCreate until the dialog is detached, and only posts work to the
     * main thread.
     */
    private Timer timer = new Timer();

    private MaterialCardView cardView;
    private TextView titleText;
    private View headerView;
    private SimpleDraweeView imageView;
    private View controlsContainer;
    private StoryProgressView progressView;

    /**
     * Index of the group on screen. onPageSelected keeps it in step with the pager, and it is the
     * key into pageHolders.
     */
    private int currentIndex;
    private StoryGroup currentStory;

    private StoriesSource storiesSource;

    /**
     * One StoryPage per group, keyed by its index in the source list. All are created up front in
     * the constructor, so each group owns a player for the dialog's lifetime.
     */
    private SparseArray<StoryPage> pageHolders = new SparseArray<>();

    /**
     * Runs after the close animation and the real dismissal, for example to open the owner's
     * profile.
     */
    private Runnable onDismissed;
    /**
     * Set once the close animation starts and never cleared. A second dismiss is then ignored, and
     * players that become ready during closing stay hidden.
     */
    private boolean isDismissing = false;
    /**
     * True while the open animation runs; animateClose refuses to start during that time.
     */
    private boolean isClosing;
    /**
     * Pause state set by drags and overscroll on the pager; pauseStory and resumeStory act only on
     * a change of it.
     */
    private boolean isPaused;

    private View navigationOverlay;
    private DataSource.Factory dataSourceFactory;
    private ExtractorsFactory mediaExtractors = new DefaultExtractorsFactory();

    /**
     * Selects the starting group, asks the source to scroll its list to that owner, and builds a
     * holder with its own player for every group before any view exists.
     */
    public StoriesDialog(Context context, int index, StoriesSource source) {
        super(context, R.style.StoryViewerTheme);
        this.storiesSource = source;
        currentStory = source.getStories().get(index);
        currentIndex = index;
        storiesSource.scrollToStory(currentStory.ownerId);
        List<StoryGroup> stories = source.getStories();
        for (int i = 0; i < stories.size(); i++) {
            StoryGroup story = stories.get(i);
            pageHolders.put(i, new StoryPage(i, story));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // createView calls startSectionTimer while progressAnimator is still null, and that method
        // checks for null before touching it.
        setContentView(createView(getContext()));
        // Video requests made in bindPage go through this factory with the agent from APIExecutor.
        dataSourceFactory = new DefaultDataSourceFactory(getContext(), APIExecutor.getFullAgent());
        progressAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(5000);
        progressAnimator.addUpdateListener(this::updateProgress);
        // Video progress is polled from the player, as it has no progress callback
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                UiHelper.mainHandler.post(StoriesDialog.this::checkVideoProgress);
            }
        }, 0, 50);
    }

    private void updateProgress(ValueAnimator anim) {
        progressView.setProgress((Float) anim.getAnimatedValue());
    }

    /**
     * Runs on the main thread through the timer. It looks up the item at the current section of
     * the current group and, only if that item is a video, posts one more task to read the player
     * position.
     */
    private void checkVideoProgress() {
        StoryPage page = pageHolders.get(currentIndex);
        StoryItem story = page.story.items.get(progressView.getCurrentSection());
        if (story.type == StoryItem.StoryType.VIDEO) {
            UiHelper.mainHandler.post(() -> updateVideoProgress(page, story));
        }
    }

    /**
     * The position is in milliseconds, so it is turned into seconds before dividing by the video
     * duration; for example, 3000 ms into a 12-second clip gives 3.0 / 12 = 0.25 of the section.
     */
    private void updateVideoProgress(StoryPage page, StoryItem story) {
        float progress = (float) ((page.player.getCurrentPosition() / 1000.0) / story.video.duration);
        progressView.setProgress(progress);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (int i = 0; i < pageHolders.size(); i++) {
            StoryPage page = pageHolders.valueAt(i);
            page.player.removeListener(page);
            page.player.stop(true);
            page.player.release();
        }
        progressAnimator.removeAllListeners();
        progressAnimator.cancel();
        timer.cancel();
    }

    @SuppressLint("InflateParams")
    private View createView(Context ctx) {
        // Finds the card used by the open and close transitions and the shared header, controls
        // and progress views; the pager stays hidden until the open animation ends.
        View view = LayoutInflater.from(ctx).inflate(R.layout.stories_view, null, false);
        cardView = view.findViewById(R.id.storyCard);
        titleText = view.findViewById(R.id.storyTitle);
        headerView = view.findViewById(R.id.headerContainer);
        imageView = view.findViewById(R.id.storyImage);
        controlsContainer = view.findViewById(R.id.controlsContainer);
        progressView = view.findViewById(R.id.progress);
        navigationOverlay = view.findViewById(R.id.navigationOverlay);
        view.findViewById(R.id.btnClose).setOnClickListener(this::onCloseClick);
        view.findViewById(R.id.btnDownload).setOnClickListener(this::onDownloadClick);
        OverscrollViewPager overscrollPager = view.findViewById(R.id.pager);
        // Overscroll past either end of the pager pauses the story while it lasts.
        overscrollPager.setListener(this::setPaused);
        pager = (SLViewPager) overscrollPager.getOverscrollView();
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return storiesSource.getStories().size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view.equals(o);
            }

            @Override
            public void destroyItem(ViewGroup collection, int position, Object view) {
                collection.removeView((View) view);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page view is inflated on demand and bound to its group's StoryPage. The
                // holder outlives the view because holders are keyed by index, not by view.
                View view = LayoutInflater.from(ctx).inflate(R.layout.story_page, container, false);
                container.addView(view, new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT));
                bindPageView(view, position);
                return view;
            }
        });
        pager.setPageTransformer(true, new StackPagerTransformer());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only a real change of group resets the sections and players; reselecting the
                // same index just refreshes currentStory and the source's scroll.
                boolean storyChanged = position != currentIndex;
                currentIndex = position;
                currentStory = storiesSource.getStories().get(position);
                storiesSource.scrollToStory(currentStory.ownerId);
                if (storyChanged) {
                    StoryPage selected = pageHolders.get(position);
                    // A page kept by the pager may still show a later item, so it opens at its first.
                    if (selected.pageView != null) {
                        selected.bindPage(selected.pageView, 0);
                    }
                    // startSectionTimer sizes the progress bar for the new group and sets section
                    // 0, which the loop below then reads.
                    startSectionTimer();

                    // Every other group's player is rewound so that it starts from the beginning
                    // when revisited. The selected group's first item plays at once if it is a
                    // video, and the photo timer is cancelled.
                    for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                        StoryPage page = pageHolders.get(i);
                        if (i != position) {
                            page.player.seekTo(0);
                        } else {
                            StoryItem item = page.story.items.get(progressView.getCurrentSection());
                            if (item.type == StoryItem.StoryType.VIDEO) {
                                page.player.seekTo(0);
                                page.player.setPlayWhenReady(true);
                                progressAnimator.cancel();
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any drag or settle pauses playback and the photo timer, and reaching idle
                // resumes them, so swiping between groups freezes progress until the page comes to
                // rest.
                if (state == SLViewPager.SCROLL_STATE_DRAGGING || state == SLViewPager.SCROLL_STATE_SETTLING) {
                    pauseStory();
                } else if (state == SLViewPager.SCROLL_STATE_IDLE) {
                    resumeStory();
                }
            }
        });
        // The pager starts on the chosen group but hidden; animateOpen makes it visible once the
        // card fills the screen.
        pager.setCurrentItem(currentIndex);
        pager.setVisibility(View.GONE);
        startSectionTimer();
        return view;
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onDownloadClick(View v) {
        // Before Android 6.0 the permission is granted at install time, so it is checked at
        // runtime only on newer versions.
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Without permission, the host activity is asked for it with request code 0 and nothing is
        // downloaded on this tap; the user has to tap again after granting.
        if (!granted) {
            ActivityCompat.requestPermissions(storiesSource.getHostActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        } else {
            StoryItem item = pageHolders.get(currentIndex).story.items.get(progressView.getCurrentSection());
            // The name is built from the owner and item ids; for example, owner 5 and item 17 as a
            // photo give story_5_17.png, and videos get .mp4.
            String filename = "story_" + item.ownerId + "_" + item.id + (item.type == StoryItem.StoryType.PHOTO ? ".png" : ".mp4");
            // Photos use their widest size, and videos the URL chosen by getBestUrl.
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(item.type == StoryItem.StoryType.PHOTO ? item.photo.getWidest().url : item.video.getBestUrl()));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The system DownloadManager does the transfer and shows a notification on completion,
            // so nothing here waits for it.
            DownloadManager manager = (DownloadManager) SVApp.instance.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            Toast.makeText(getContext(), R.string.story_download_started, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Acts only when the requested state differs from the current one.
     */
    private void setPaused(boolean paused) {
        if (isPaused && !paused) {
            resumeStory();
        } else if (!isPaused && paused) {
            pauseStory();
        }
    }

    /**
     * Hides every player view and stops every player. The photo timer is paused only if the
     * current item is a photo; a video's progress simply stops with its player position.
     */
    private void pauseStory() {
        if (isPaused) return;
        isPaused = true;
        for (int i = 0; i < pageHolders.size(); i++) {
            StoryPage page = pageHolders.get(i);
            if (page.playerView != null) {
                page.playerView.setVisibility(View.GONE);
            }
            page.player.setPlayWhenReady(false);
            if (i == currentIndex) {
                if (page.story.items.get(progressView.getCurrentSection()).type == StoryItem.StoryType.PHOTO) {
                    progressAnimator.pause();
                }
            }
        }
    }

    /**
     * Reverses pauseStory for the current group only: a photo resumes the paused timer where it
     * stopped, and a video restarts its player and cancels the timer, while other groups' players
     * stay stopped. onPlayerStateChanged shows player views again once the player reports ready.
     */
    private void resumeStory() {
        if (!isPaused) return;
        isPaused = false;
        for (int i = 0; i < pageHolders.size(); i++) {
            StoryPage holder = pageHolders.get(i);
            if (i == currentIndex) {
                StoryItem story = holder.story.items.get(progressView.getCurrentSection());
                if (story.type == StoryItem.StoryType.PHOTO) {
                    progressAnimator.resume();
                } else if (story.type == StoryItem.StoryType.VIDEO) {
                    holder.player.setPlayWhenReady(true);
                    progressAnimator.removeAllListeners();
                    progressAnimator.cancel();
                }
            } else {
                holder.player.setPlayWhenReady(false);
            }
        }
    }

    /**
     * Fills the owner header from the source's profile and binds an item: the current group opens
     * at the progress bar's section, and any other group at its first item.
     */
    private void bindPageView(View view, int pos) {
        StoryGroup story = storiesSource.getStories().get(pos);
        UserProfile prof = storiesSource.getProfile(story.ownerId);
        AvatarImageView avatar = view.findViewById(R.id.ownerAvatar);
        avatar.setCurrentAvatar(prof);
        avatar.setImageURI(prof.photo100);
        avatar.setOnClickListener(v -> onAvatarClick(story, v));
        ((TextView) view.findViewById(R.id.ownerName)).setText(VerifiedBadges.buildBadgedName(prof));

        bindStorySection(view, pos, pos == currentIndex ? progressView.getCurrentSection() : 0);
    }

    private void openOwnerProfile(StoryGroup story) {
        storiesSource.openProfile(story.ownerId);
    }

    /**
     * The profile opens only after the close animation finishes, through onDismissed.
     */
    private void onAvatarClick(StoryGroup story, View v) {
        onDismissed = () -> openOwnerProfile(story);
        dismiss();
    }

    private void bindStorySection(View view, int pos, int section) {
        pageHolders.get(pos).bindPage(view, section);
    }

    /**
     * Moves within the current group: the progress bar jumps to the section and empties, the timer
     * is cancelled without firing, and the page is rebound. bindPage then restarts the timer once
     * a photo loads, or starts the video.
     */
    private void goToSection(int section) {
        progressView.setCurrentSection(section);
        progressView.setProgress(0f);
        progressAnimator.removeAllListeners();
        progressAnimator.cancel();
        StoryPage page = pageHolders.get(currentIndex);
        // A page the pager has not inflated yet has no view; it is bound when instantiated.
        if (page.pageView != null) {
            page.bindPage(page.pageView, section);
        }
    }

    /**
     * Resets the progress bar to the current group's item count and section 0. The photo timer
     * starts here only if the page already reports ready; otherwise onImageLoaded in bindPage
     * starts it when the image appears, and videos are timed by their player instead.
     */
    private void startSectionTimer() {
        progressView.setSectionCount(currentStory.items.size());
        progressView.setCurrentSection(0);
        progressView.setProgress(0f);
        StoryPage page = pageHolders.get(currentIndex);
        // Null only during createView, which runs before onCreate creates the animator.
        if (progressAnimator != null) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
        }
        if (!page.isReady) {
            return;
        }
        StoryItem cur = page.story.items.get(0);
        if (cur.type == StoryItem.StoryType.PHOTO) {
            progressAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The listener removes itself, so the next item can add its own without two
                    // listeners advancing twice.
                    progressAnimator.removeListener(this);
                    advanceStory();
                }
            });
            progressAnimator.start();
        }
    }

    @Override
    public void dismiss() {
        animateClose();
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    /**
     * Grows the card from the thumbnail's bounds and radius to the full screen over 250 ms, while
     * the title and header fade out and the controls fade in. isClosing blocks dismissal
     * meanwhile.
     */
    private void animateOpen() {
        isClosing = true;
        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        Rect bounds = storiesSource.getThumbnailBounds(currentStory.ownerId);
        // With no thumbnail bounds the card grows from an empty rectangle at the top-left corner.
        Rect initBounds = bounds == null ? new Rect() : bounds;
        float startRadius = storiesSource.getThumbnailRadius(currentStory.ownerId);
        String imageUrl = storiesSource.getThumbnailUrl(currentStory.ownerId);
        ViewGroup.MarginLayoutParams card = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
        cardView.setX(initBounds.left);
        cardView.setY(initBounds.top);
        int width = initBounds.right - initBounds.left;
        int height = initBounds.bottom - initBounds.top;
        card.width = width;
        card.height = height;
        cardView.requestLayout();
        imageView.setImageURI(imageUrl);
        ValueAnimator radiusAnim = ValueAnimator.ofFloat(startRadius, 0).setDuration(250);
        radiusAnim.addUpdateListener(this::updateCardRadius);
        radiusAnim.setInterpolator(interpolator);
        ValueAnimator textAnim = ValueAnimator.ofFloat(1, 0).setDuration(250);
        textAnim.addUpdateListener(this::fadeTitleOut);
        textAnim.setInterpolator(interpolator);
        ValueAnimator texUnderlayAnim = ValueAnimator.ofFloat(0.5f, 0).setDuration(250);
        texUnderlayAnim.addUpdateListener(this::fadeHeaderOut);
        texUnderlayAnim.setInterpolator(interpolator);
        ValueAnimator footerAnim = ValueAnimator.ofFloat(0, 1).setDuration(250);
        footerAnim.addUpdateListener(this::fadeControlsIn);
        footerAnim.setInterpolator(interpolator);
        Point screenSize = UiHelper.getScreenSize();
        // The extra size still to add to reach the screen; for example, a 100 px wide thumbnail on
        // a 1080 px screen gives 980.
        int targetWidth = screenSize.x - width;
        int targetHeight = screenSize.y - height;
        ValueAnimator widthAnim = ValueAnimator.ofFloat(0, 1).setDuration(250);
        widthAnim.addUpdateListener(anim -> animateCardOpen(initBounds, card, width, targetWidth, height, targetHeight, anim));
        widthAnim.setInterpolator(interpolator);
        // AnimatorSet's setDuration and setInterpolator override those of each child, so all five
        // animators run as one 250 ms decelerating move.
        AnimatorSet as = new AnimatorSet();
        as.setDuration(250);
        as.setInterpolator(interpolator);
        as.playTogether(radiusAnim, textAnim, texUnderlayAnim, widthAnim, footerAnim);
        as.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only at the end are the real pager shown, the card hidden and dismissal allowed
                // again.
                pager.setVisibility(View.VISIBLE);
                cardView.setVisibility(View.GONE);
                isClosing = false;
            }
        });
        as.start();
    }

    private void updateCardRadius(ValueAnimator anim) {
        cardView.setRadius((Float) anim.getAnimatedValue());
    }

    private void fadeTitleOut(ValueAnimator anim) {
        titleText.setAlpha((Float) anim.getAnimatedValue());
    }

    private void fadeHeaderOut(ValueAnimator anim) {
        headerView.setAlpha((Float) anim.getAnimatedValue());
    }

    private void fadeControlsIn(ValueAnimator anim) {
        float alpha = (float) anim.getAnimatedValue();
        navigationOverlay.setAlpha(alpha);
        controlsContainer.setAlpha(alpha);
    }

    /**
     * Interpolates from the thumbnail to the full screen as f goes from 0 to 1: the position moves
     * from the bounds' corner to 0, and the size from the thumbnail size to the screen size. For
     * example, with left 40, width 100 and a 1080 screen, f = 0.5 gives x = 20 and width = 100 +
     * 980 × 0.5 = 590.
     */
    private void animateCardOpen(Rect initBounds, ViewGroup.MarginLayoutParams card, int width, int targetWidth, int height, int targetHeight, ValueAnimator anim) {
        float f = (float) anim.getAnimatedValue();
        cardView.setX(initBounds.left - initBounds.left * f);
        cardView.setY(initBounds.top - initBounds.top * f);
        card.width = (int) (width + targetWidth * f);
        card.height = (int) (height + targetHeight * f);
        cardView.requestLayout();
    }

    /**
     * Runs in two stages. First the pager and the current video fade out in a quarter of the
     * duration (250 / 4 = 62 ms by integer division). Then the card shrinks back to the thumbnail
     * while the title and header fade in and the controls fade out. The dialog is really dismissed
     * 200 ms after that, and onDismissed runs last.
     */
    private void animateClose() {
        if (isDismissing || isClosing) return;
        isDismissing = true;
        cardView.setVisibility(View.VISIBLE);
        AccelerateInterpolator interpolator = new AccelerateInterpolator();
        Rect bounds = storiesSource.getThumbnailBounds(currentStory.ownerId);
        Rect initBounds = bounds == null ? new Rect() : bounds;
        float startRadius = storiesSource.getThumbnailRadius(currentStory.ownerId);
        String imageUrl = storiesSource.getThumbnailUrl(currentStory.ownerId);
        MaterialCardView card = cardView;
        View player = null;
        // The current page is recognised by the translation Z given to it in bindPage
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // bindPage sets Z to count − index − 1, so with 5 groups and index 1 the current page
            // has Z = 3. All other pages and their videos are hidden so that only the current one
            // fades.
            if (child.getTranslationZ() != pager.getAdapter().getCount() - currentIndex - 1) {
                child.setVisibility(View.GONE);
                child.findViewById(R.id.videoView).setVisibility(View.GONE);
            } else {
                player = child.findViewById(R.id.videoView);
            }
        }
        ViewGroup.LayoutParams params = card.getLayoutParams();
        int width = initBounds.right - initBounds.left;
        int height = initBounds.bottom - initBounds.top;
        card.requestLayout();
        imageView.setImageURI(imageUrl);
        ValueAnimator radiusAnim = ValueAnimator.ofFloat(0, startRadius).setDuration(250);
        radiusAnim.addUpdateListener(anim -> applyCardRadius(card, anim));
        radiusAnim.setInterpolator(interpolator);
        ValueAnimator textAnim = ValueAnimator.ofFloat(0, 1).setDuration(250);
        textAnim.addUpdateListener(this::fadeTitleIn);
        textAnim.setInterpolator(interpolator);
        ValueAnimator texUnderlayAnim = ValueAnimator.ofFloat(0, 0.5f).setDuration(250);
        texUnderlayAnim.addUpdateListener(this::fadeHeaderIn);
        texUnderlayAnim.setInterpolator(interpolator);
        ValueAnimator footerAnim = ValueAnimator.ofFloat(1, 0).setDuration(250);
        footerAnim.addUpdateListener(this::fadeControlsOut);
        footerAnim.setInterpolator(interpolator);
        ValueAnimator pagerAnim = ValueAnimator.ofFloat(1, 0).setDuration(250 / 4);
        View finalPlayer = player;
        pagerAnim.addUpdateListener(anim -> fadePager(finalPlayer, anim));
        pagerAnim.setInterpolator(interpolator);
        Point screenSize = UiHelper.getScreenSize();
        int targetWidth = screenSize.x - width;
        int targetHeight = screenSize.y - height;
        // When the source enables it, the card also fades as it shrinks.
        boolean transitionEnabled = storiesSource.isTransitionEnabled();
        ValueAnimator widthAnim = ValueAnimator.ofFloat(1, 0).setDuration(250);
        widthAnim.addUpdateListener(anim -> animateCardClose(initBounds, params, width, targetWidth, height, targetHeight, transitionEnabled, anim));
        widthAnim.setInterpolator(interpolator);
        pagerAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finalPlayer.setVisibility(View.GONE);
                AnimatorSet as = new AnimatorSet();
                as.setDuration(250);
                as.playTogether(widthAnim, radiusAnim, textAnim, texUnderlayAnim, footerAnim);
                as.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The short delay keeps the last frame of the card on screen before the
                        // window goes.
                        controlsContainer.postDelayed(this::finishDismiss, 200);
                    }

                    private void finishDismiss() {
                        // Calls the real dialog dismissal, bypassing the overridden dismiss, which
                        // would start the animation again.
                        StoriesDialog.super.dismiss();
                        if (onDismissed != null) {
                            onDismissed.run();
                        }
                    }
                });
                as.start();
            }
        });
        pagerAnim.start();
    }

    private static void applyCardRadius(MaterialCardView card, ValueAnimator anim) {
        card.setRadius((Float) anim.getAnimatedValue());
    }

    private void fadeTitleIn(ValueAnimator anim) {
        titleText.setAlpha((Float) anim.getAnimatedValue());
    }

    private void fadeHeaderIn(ValueAnimator anim) {
        headerView.setAlpha((Float) anim.getAnimatedValue());
    }

    private void fadeControlsOut(ValueAnimator anim) {
        float alpha = (float) anim.getAnimatedValue();
        navigationOverlay.setAlpha(alpha);
        controlsContainer.setAlpha(alpha);
    }

    private void fadePager(View player, ValueAnimator anim) {
        float alpha = (float) anim.getAnimatedValue();
        pager.setAlpha(alpha);
        if (player != null) {
            player.setAlpha(alpha);
        }
    }

    /**
     * Runs the geometry of animateCardOpen backwards as f goes from 1 to 0, so the card ends at
     * the thumbnail's bounds; with the transition enabled, its alpha falls with f too.
     */
    private void animateCardClose(Rect initBounds, ViewGroup.LayoutParams params, int width, int targetWidth, int height, int targetHeight, boolean transitionEnabled, ValueAnimator anim) {
        float f = (float) anim.getAnimatedValue();
        cardView.setX(initBounds.left - initBounds.left * f);
        cardView.setY(initBounds.top - initBounds.top * f);
        params.width = (int) (width + targetWidth * f);
        params.height = (int) (height + targetHeight * f);
        cardView.requestLayout();
        if (transitionEnabled) {
            cardView.setAlpha(f);
        }
    }

    @Override
    public void show() {
        super.show();
        animateOpen();
    }

    /**
     * Called when a photo timer ends, a video ends or the right side is tapped. In a group of 3
     * items, sections 0 and 1 go to the next section; section 2 moves the pager to the next group,
     * whose onPageSelected starts it at its first item; on the last group, the viewer closes.
     */
    private void advanceStory() {
        if (progressView.getCurrentSection() < storiesSource.getStories().get(currentIndex).items.size() - 1) {
            goToSection(progressView.getCurrentSection() + 1);
        } else {
            if (currentIndex < storiesSource.getStories().size() - 1) {
                progressView.setCurrentSection(0);
                progressView.setProgress(0f);
                // Listeners are removed before cancel so that the cancel does not call
                // advanceStory again.
                progressAnimator.removeAllListeners();
                progressAnimator.cancel();
                pager.setCurrentItem(currentIndex + 1);
            } else {
                dismiss();
            }
        }
    }

    /**
     * Mirrors advanceStory backwards, but a previous group opens at its first item because
     * onPageSelected resets sections to 0. On the very first item it closes the viewer.
     */
    private void goBack() {
        if (progressView.getCurrentSection() > 0) {
            goToSection(progressView.getCurrentSection() - 1);
        } else {
            if (currentIndex > 0) {
                progressView.setCurrentSection(0);
                progressView.setProgress(0f);
                pager.setCurrentItem(currentIndex - 1);
            } else {
                dismiss();
            }
        }
    }

    /**
     * Holder for one group: it owns that group's player for the dialog's life and rebinds
     * whichever page view the pager gives it. isReady tells startSectionTimer whether the shown
     * item has loaded.
     */
    private class StoryPage implements Player.EventListener {
        private StoryGroup story;
        private View pageView;
        private ProgressBar loadingBar;
        private PlayerView playerView;
        private int pageIndex;
        private boolean isReady;
        private SimpleExoPlayer player;

        private StoryPage(int pageIndex, StoryGroup story) {
            this.pageIndex = pageIndex;
            this.story = story;
            this.player = new SimpleExoPlayer.Builder(getContext()).build();
            this.player.addListener(this);
        }

        /**
         * Ready with playWhenReady shows the video over its preview and hides the spinner; ready
         * while paused hides the video so the preview stays. An ended video advances just like a
         * finished photo timer.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == PLAYER_STATE_READY) {
                // During the close animation, players that finish buffering are kept hidden.
                if (isDismissing) {
                    return;
                }
                if (playWhenReady) {
                    playerView.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);
                } else {
                    playerView.setVisibility(View.GONE);
                }
                isReady = true;
            }
            if (playbackState == PLAYER_STATE_ENDED) {
                advanceStory();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        /**
         * Binds the given item of this group to view. Z is count − pageIndex − 1, so earlier
         * groups sit above later ones; with 4 groups, page 0 gets 3 and page 3 gets 0. The video
         * surface sits half a step below its page. The spinner shows and isReady is cleared until
         * the image or the player reports in.
         */
        private void bindPage(View view, int section) {
            pageView = view;
            view.setTranslationZ(pager.getAdapter().getCount() - pageIndex - 1);
            TextView timeText = view.findViewById(R.id.storyTime);
            StoryItem story = this.story.items.get(section);
            timeText.setText(TimeFormatUtils.formatRelativeTime(view.getContext(), story.date));
            SimpleDraweeView imageView = view.findViewById(R.id.photoPlayer);
            playerView = view.findViewById(R.id.videoView);
            loadingBar = view.findViewById(R.id.loadingBar);
            loadingBar.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.GONE);
            playerView.getVideoSurfaceView().setTranslationZ(view.getTranslationZ() - 0.5f);
            playerView.setElevation(0);
            imageView.setVisibility(story.type == StoryItem.StoryType.PHOTO ? View.VISIBLE : View.GONE);
            isReady = false;
            // Photos load through Fresco. An intermediate and a final image both count as loaded,
            // so a progressive image restarts the timer from zero when its final version arrives.
            if (story.type == StoryItem.StoryType.PHOTO) {
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setControllerListener(new ControllerListener() {
                            @Override
                            public void onFinalImageSet(String s, Object o, Animatable animatable) {
                                onFinalImageSet(s, (ImageInfo) o, animatable);
                            }

                            public void onFinalImageSet(String s, ImageInfo imageInfo, Animatable animatable) {
                                onImageLoaded();
                            }

                            @Override
                            public void onIntermediateImageSet(String s, Object o) {
                                onIntermediateImageSet(s, (ImageInfo) o);
                            }

                            public void onIntermediateImageSet(String s, ImageInfo imageInfo) {
                                onImageLoaded();
                            }

                            // Starts the photo timer once the image is shown
                            private void onImageLoaded() {
                                loadingBar.setVisibility(View.GONE);
                                // Only the group on screen starts the shared timer; other pages
                                // just mark themselves ready.
                                if (currentIndex == pageIndex) {
                                    progressAnimator.removeAllListeners();
                                    progressAnimator.cancel();
                                    progressAnimator.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            progressAnimator.removeListener(this);
                                            advanceStory();
                                        }
                                    });
                                    progressAnimator.start();
                                }
                                isReady = true;
                            }

                            @Override
                            public void onRelease(String s) {

                            }

                            @Override
                            public void onSubmit(String id, Object callerContext) {

                            }

                            @Override
                            public void onFailure(String s, Throwable throwable) {

                            }

                            @Override
                            public void onIntermediateImageFailed(String id, Throwable throwable) {

                            }
                        }).setUri(story.photo.getWidest().url)
                        .build();
                imageView.setController(controller);
            } else if (story.type == StoryItem.StoryType.VIDEO) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageURI(story.video.getPreviewUrl());
                playerView.setPlayer(player);
                playerView.setUseController(false);
                if (pageIndex == currentIndex) {
                    player.setPlayWhenReady(true);
                }
                // The media source reuses the data source factory created in onCreate.
                player.prepare(new ProgressiveMediaSource.Factory(dataSourceFactory, mediaExtractors)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(story.video.getBestUrl()))));
            }
            view.findViewById(R.id.clickLeft).setOnClickListener(this::onLeftTapped);
            view.findViewById(R.id.clickRight).setOnClickListener(this::onRightTapped);
        }

        /**
         * On a photo, or within the first 1.5 s of a video, a tap goes back; later in a video it
         * rewinds the clip instead. For example, at 4000 ms the video restarts, and at 900 ms the
         * previous item opens.
         */
        private void onLeftTapped(View v) {
            StoryPage page = pageHolders.get(currentIndex);
            StoryItem story = page.story.items.get(progressView.getCurrentSection());
            boolean shouldGoBack = story.type != StoryItem.StoryType.VIDEO || page.player.getCurrentPosition() < 1500;
            if (shouldGoBack) {
                goBack();
            } else {
                page.player.seekTo(0);
            }
        }

        private void onRightTapped(View v) {
            advanceStory();
        }
    }

    /**
     * Supplies the data and host hooks the viewer needs; every per-owner lookup takes the group's
     * ownerId.
     */
    public interface StoriesSource {
        Activity getHostActivity();

        List<StoryGroup> getStories();

        void openProfile(int ownerId);

        /**
         * Screen rectangle of the owner's thumbnail, which the card opens from and closes to; null
         * makes the card use an empty rectangle at the corner.
         */
        Rect getThumbnailBounds(int ownerId);

        float getThumbnailRadius(int ownerId);

        String getThumbnailUrl(int ownerId);

        void scrollToStory(int ownerId);

        UserProfile getProfile(int ownerId);

        /**
         * Off by default, so the card keeps full opacity while closing.
         */
        default boolean isTransitionEnabled() {
            return false;
        }
    }
}
