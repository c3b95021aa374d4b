/*
 * Shows a full-screen, swipeable story viewer with one pager page per story block from a
 * host-supplied callback provider. It opens and closes with a card that grows from, and shrinks
 * back to, the thumbnail rect the provider reports. Each block gets a StoryEntry that holds its
 * own ExoPlayer and binds its page. A shared 5-second ValueAnimator times photos, and a 50 ms
 * timer polls the current player for videos. Progress, the current section and the current block
 * index are shared state that switchNext, switchPrev, page selection and the entries all read and
 * update. dismiss() is ignored while the entry animation runs, and the real dismissal happens only
 * when the exit animation ends.
 */
package ru.quavorio.sovalite.stories;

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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.material.card.MaterialCardView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.api.APIExecutor;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.stories.StoryBlock;
import ru.quavorio.sovalite.pager.StackPagerTransformer;
import ru.quavorio.sovalite.utils.general.TimeUtils;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.view.AvatarImageView;
import ru.quavorio.sovalite.view.SLViewPager;
import ru.quavorio.sovalite.view.StoryProgressView;

public class StoryViewDialog extends AlertDialog {
    /**
     * Length in milliseconds of the entry and exit card animations; the pager fade before exit
     * uses a quarter of it, 62 ms after integer division.
     */
    private static final int ANIMATION_DURATION = 250;

    private StoriesCallbackProvider mProvider;
    private MaterialCardView previewCard;
    private TextView storyPreviewOwner;
    private View scrim;
    private SimpleDraweeView storyPreview;
    private SLViewPager pager;
    private View overlay;
    private StoryProgressView storyProgress;
    private DataSource.Factory dataSourceFactory;
    /**
     * Shared by all entries to build video media sources together with dataSourceFactory.
     */
    private ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
    /**
     * Drives the progress bar from 0 to 1 over 5 seconds while a photo is shown, and its end
     * listener advances to the next story. It is null until onCreate assigns it, which happens
     * after createView has already run.
     */
    private ValueAnimator imageAnim;
    /**
     * One entry per story block, keyed by the block's index in the provider list, which is also
     * its pager position.
     */
    private SparseArray<StoryEntry> entries = new SparseArray<>();
    /**
     * Pager position of the block being shown; entries, storyBlock and the progress bar are all
     * read relative to it.
     */
    private int mCurrentIndex;
    private StoryBlock storyBlock;
    private View background;
    /**
     * Keeps pauseStory and resumeStory from acting twice in a row, so a drag that reports both
     * DRAGGING and SETTLING pauses only once.
     */
    private boolean isStoryPaused;
    /**
     * True while the entry animation runs; exitAnim returns early while it is set.
     */
    private boolean starting;
    /**
     * Set once by exitAnim. It blocks a second exit and makes StoryEntry ignore player READY
     * events, so video views stay hidden during the close.
     */
    private boolean exiting = false;
    /**
     * Action to run after the dialog has really been dismissed; an avatar click sets it so
     * navigation happens once the exit animation ends.
     */
    private Runnable onDismiss;
    /**
     * Polls video progress every 50 ms; it is cancelled when the dialog is detached.
     */
    private Timer timer = new Timer();

    /**
     * Builds one StoryEntry, and so one ExoPlayer, for every block up front, and asks the provider
     * to scroll its own list to the opening block's owner. currentIndex must be a valid index into
     * provider.getBlocks().
     */
    public StoryViewDialog(@NonNull Context context, int currentIndex, StoriesCallbackProvider provider) {
        super(context, R.style.AppTheme_Dialog_Transparent);
        mProvider = provider;
        storyBlock = mProvider.getBlocks().get(currentIndex);
        mCurrentIndex = currentIndex;
        mProvider.scrollToBlock(storyBlock.owner);
        List<StoryBlock> blocks = provider.getBlocks();
        for (int i = 0; i < blocks.size(); i++) {
            StoryBlock block = blocks.get(i);
            entries.put(i, new StoryEntry(i, block));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            // The dialog draws its own dark background view, which startAnim fades in, so the
            // window's dim is removed.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // createView also runs setupNewOwner before imageAnim exists, which is why setupNewOwner
        // checks imageAnim for null.
        setContentView(createView(getContext()));
        // Video pages fetch their media through this factory, which sends the app's full agent
        // string.
        dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                APIExecutor.getFullAgent());
        imageAnim = ValueAnimator.ofFloat(0f, 1f)
                .setDuration(5000);
        // Photo progress comes from this animator; video progress comes from onTick instead.
        imageAnim.addUpdateListener(animation -> storyProgress.setProgress((float) animation.getAnimatedValue()));
        // Fires every 50 ms, starting at once, on the Timer's own thread. Each tick is posted to
        // the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ViewUtils.uiHandler.post(() -> onTick());
            }
        }, 0, 50);
    }

    /**
     * Updates the progress bar for a playing video as position over duration and leaves photos to
     * imageAnim. The player position is in milliseconds and is divided by 1000, so
     * story.video.duration is taken in seconds: 3000 ms into a 10-second video gives 0.3.
     */
    private void onTick() {
        StoryEntry e = entries.get(mCurrentIndex);
        // The section comes from the progress view, so it must stay within this block's story
        // count.
        StoryBlock.Story story = e.block.stories.get(storyProgress.getCurrentSection());
        if (story.type == StoryBlock.Story.StoryType.VIDEO) {
            ViewUtils.uiHandler.post(() -> {
                float x = (float) (((double) e.player.getCurrentPosition() / 1000d) / story.video.duration);
                storyProgress.setProgress(x);
            });
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Every entry owns a player created in its constructor, so each one is unhooked, stopped
        // and released here, whether or not its page was ever shown.
        for (int i = 0; i < entries.size(); i++) {
            StoryEntry e = entries.valueAt(i);
            e.player.removeListener(e);
            e.player.stop(true);
            e.player.release();
        }
        // Stops further ticks, since onTick reads the players that were just released.
        timer.cancel();
        imageAnim.removeAllListeners();
        imageAnim.cancel();
    }

    @SuppressLint("InflateParams")
    private View createView(Context ctx) {
        // Inflated without a parent because it becomes the dialog's content view.
        View cont = LayoutInflater.from(ctx).inflate(R.layout.story_view_layout, null, false);
        previewCard = cont.findViewById(R.id.story_preview_card);
        storyPreviewOwner = cont.findViewById(R.id.story_preview_owner);
        scrim = cont.findViewById(R.id.story_preview_card_scrim);
        storyPreview = cont.findViewById(R.id.story_preview);
        overlay = cont.findViewById(R.id.story_overlay);
        storyProgress = cont.findViewById(R.id.story_progress);
        background = cont.findViewById(R.id.story_bg);
        // Goes through the overridden dismiss, so the close button also runs the exit animation.
        cont.findViewById(R.id.story_close).setOnClickListener(v -> this.dismiss());
        cont.findViewById(R.id.story_download).setOnClickListener(v -> {
            // Below API 23 the permission is granted at install time, so no runtime check is made.
            boolean permissionGranted = Build.VERSION.SDK_INT < 23
                    || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            // Without the permission, the request is sent from the provider's activity and the
            // click ends there; the user must tap download again once it is granted.
            if (!permissionGranted) {
                ActivityCompat.requestPermissions(mProvider.getRequestPermissionsActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                return;
            }
            StoryBlock block = entries.get(mCurrentIndex).block;
            StoryBlock.Story story = block.stories.get(storyProgress.getCurrentSection());
            // For example, owner 12 and story 345 give story_12_345.png for a photo and
            // story_12_345.mp4 for a video.
            String filename = "story_" + story.ownerId + "_" + story.id +
                    (story.type == StoryBlock.Story.StoryType.PHOTO ? ".png" : ".mp4");
            // Photos download their tallest variant and videos their highest-quality URL, the same
            // sources the page displays.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(story.type == StoryBlock.Story.StoryType.PHOTO ? story.photo.getMaxVariantByHeight().url : story.video.getMaxUrl()));
            // Saved to the public Downloads folder; the system DownloadManager does the transfer
            // and shows a notification when it completes.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager manager = (DownloadManager) SVApp.instance.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            Toast.makeText(getContext(), R.string.common_downloading, Toast.LENGTH_SHORT).show();
        });
        pager = cont.findViewById(R.id.story_pager);
        // One page per block, with the count read live from the provider. instantiateItem returns
        // the page view itself, so isViewFromObject is plain equality.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mProvider.getBlocks().size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view.equals(object);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View v = LayoutInflater.from(ctx).inflate(R.layout.story_entry_layout, container, false);
                container.addView(v, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Fills the new page's avatar, owner name and story.
                bindView(v, position);
                return v;
            }
        });
        // Pages are drawn in reverse order under a stacking transformer, and bind also sets
        // translationZ so earlier pages sit above later ones.
        pager.setPageTransformer(true, new StackPagerTransformer());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only a real change of block resets state; re-selecting the same position leaves
                // progress and playback untouched.
                boolean needsRebind = position != mCurrentIndex;
                mCurrentIndex = position;
                storyBlock = mProvider.getBlocks().get(mCurrentIndex);
                mProvider.scrollToBlock(storyBlock.owner);
                if (needsRebind) {
                    // Resets the progress bar to the new block's first section and may start the
                    // photo timer.
                    setupNewOwner();
                    StoryEntry cur = entries.get(position);
                    // The page is rebound at its first story now that it is the current one,
                    // because bind starts video playback only for the current page and the photo
                    // callback starts the timer only for it.
                    if (cur.mView != null) cur.bind(cur.mView, 0);
                    // Every other block's player is rewound so returning to it starts from the
                    // beginning. The current player is rewound and played when its first story is
                    // a video, and the photo timer is cancelled because onTick supplies video
                    // progress.
                    for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                        StoryEntry e = entries.get(i);
                        if (i != position) {
                            e.player.seekTo(0);
                        } else {
                            if (e.block.stories.get(storyProgress.getCurrentSection()).type == StoryBlock.Story.StoryType.VIDEO) {
                                e.player.seekTo(0);
                                e.player.setPlayWhenReady(true);
                                imageAnim.cancel();
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any drag or settling movement pauses playback and the photo timer; both resume
                // when the pager comes to rest.
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                    case ViewPager.SCROLL_STATE_SETTLING:
                        pauseStory();
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        resumeStory();
                        break;
                }
            }
        });
        // The pager stays hidden while the preview card animates; startAnim shows it when done.
        pager.setCurrentItem(mCurrentIndex);
        pager.setVisibility(View.GONE);
        // Sets the progress bar's section count for the opening block; imageAnim is still null at
        // this point.
        setupNewOwner();
        return cont;
    }

    /**
     * Hides and stops every player and pauses the photo timer if the current story is a photo. The
     * current section and progress are kept so resumeStory can continue from them.
     */
    private void pauseStory() {
        if (isStoryPaused) return;
        isStoryPaused = true;
        for (int i = 0; i < entries.size(); i++) {
            StoryEntry e = entries.get(i);
            if (e.playerView != null)
                e.playerView.setVisibility(View.GONE);
            e.player.setPlayWhenReady(false);
            if (i == mCurrentIndex) {
                StoryBlock.Story story = e.block.stories.get(storyProgress.getCurrentSection());
                if (story.type == StoryBlock.Story.StoryType.PHOTO) {
                    imageAnim.pause();
                }
            }
        }
    }

    /**
     * Restarts only the current block: a photo resumes its paused timer, and a video resumes
     * playback and drops the photo timer. Player views hidden by pauseStory come back through
     * StoryEntry.onPlayerStateChanged once the player reports READY while set to play.
     */
    private void resumeStory() {
        if (!isStoryPaused) return;
        isStoryPaused = false;
        for (int i = 0; i < entries.size(); i++) {
            StoryEntry e = entries.get(i);
            if (i == mCurrentIndex) {
                StoryBlock.Story story = e.block.stories.get(storyProgress.getCurrentSection());
                if (story.type == StoryBlock.Story.StoryType.PHOTO) {
                    imageAnim.resume();
                } else {
                    if (story.type == StoryBlock.Story.StoryType.VIDEO) {
                        e.player.setPlayWhenReady(true);
                        imageAnim.removeAllListeners();
                        imageAnim.cancel();
                    }
                }
            } else {
                e.player.setPlayWhenReady(false);
            }
        }
    }

    /**
     * Fills a page's header from the owner's profile, then binds its story. The current page keeps
     * the section shown by the progress bar, and other pages start at their first story.
     */
    private void bindView(View v, int position) {
        StoryBlock block = mProvider.getBlocks().get(position);
        UserProfile prof = mProvider.getProfile(block.owner);
        AvatarImageView view = v.findViewById(R.id.story_avatar);
        view.setCurrentAvatar(prof);
        view.setImageURI(prof.photo100);
        view.setOnClickListener(view2 -> {
            // Navigation is deferred into onDismiss so it runs after the exit animation, not while
            // the dialog is still open.
            onDismiss = () -> mProvider.navigateToProfile(block.owner);
            dismiss();
        });
        ((TextView) v.findViewById(R.id.story_owner_name)).setText(DataSync.formatVerified(prof));
        bindStory(v, position, position == mCurrentIndex ? storyProgress.getCurrentSection() : 0);
    }

    /**
     * Delegates to the block's entry, which remembers the view for later rebinding.
     */
    private void bindStory(View v, int position, int sec) {
        StoryEntry e = entries.get(position);
        e.bind(v, sec);
    }

    /**
     * Moves to another story within the current block. It drops the old photo timer and its
     * listener, pauses the current player, and rebinds the page, which starts a new photo load or
     * video prepare for that section. The page is left alone if the entry has no bound view yet.
     */
    private void switchSection(int position) {
        storyProgress.setCurrentSection(position);
        imageAnim.removeAllListeners();
        imageAnim.cancel();
        StoryEntry e = entries.get(mCurrentIndex);
        e.player.setPlayWhenReady(false);
        if (e.mView != null) {
            e.bind(e.mView, position);
        }
    }

    /**
     * Resets the progress bar for storyBlock, which must already point at the new current block:
     * one section per story, first section, zero progress.
     */
    private void setupNewOwner() {
        storyProgress.setSectionCount(storyBlock.stories.size());
        storyProgress.setCurrentSection(0);
        storyProgress.setProgress(0);
        StoryEntry e = entries.get(mCurrentIndex);
        if (imageAnim != null) {
            imageAnim.removeAllListeners();
            imageAnim.cancel();
        }
        // When the entry had already finished loading, a photo's timer starts right away rather
        // than waiting for an image callback. The listener removes itself before advancing so it
        // fires only once.
        if (e.isStoryLoaded) {
            StoryBlock.Story s = e.block.stories.get(0);
            if (s.type == StoryBlock.Story.StoryType.PHOTO) {
                imageAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        imageAnim.removeListener(this);
                        switchNext();
                    }
                });
                imageAnim.start();
            }
        }
    }

    /**
     * Closing always goes through the exit animation; the platform dismiss runs only when that
     * animation ends.
     */
    @Override
    public void dismiss() {
        exitAnim();
    }

    /**
     * Back also animates out instead of closing at once.
     */
    @Override
    public void onBackPressed() {
        dismiss();
    }

    /**
     * Grows the preview card from the thumbnail rect to the full real display size at the top-left
     * corner while its corners square off, the owner label and scrim fade out, and the background
     * and overlay fade in. For example, a rect with left 100 and width 200 on a 1080-pixel-wide
     * display puts the card at x 50 with width 640 halfway through. When the set ends, the pager
     * replaces the card.
     */
    private void startAnim() {
        starting = true;
        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        Rect storyRect = mProvider.getStoryRect(storyBlock.owner);
        // A null rect from the provider makes the card grow from a zero-size box at the top-left
        // corner.
        Rect rect = storyRect == null ? new Rect() : storyRect;
        float cardRadius = mProvider.getStoryCornerRadius(storyBlock.owner);
        String url = mProvider.getStoryPreviewLink(storyBlock.owner);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) previewCard.getLayoutParams();
        previewCard.setX(rect.left);
        previewCard.setY(rect.top);
        int initWidth = rect.right - rect.left;
        int initHeight = rect.bottom - rect.top;
        layoutParams.width = initWidth;
        layoutParams.height = initHeight;
        previewCard.requestLayout();
        storyPreview.setImageURI(url);
        ValueAnimator cardAnim = ValueAnimator.ofFloat(cardRadius, 0f)
                .setDuration(ANIMATION_DURATION);
        cardAnim.addUpdateListener(animation -> previewCard.setRadius((float) animation.getAnimatedValue()));
        cardAnim.setInterpolator(interpolator);
        ValueAnimator previewOwnerAnim = ValueAnimator.ofFloat(1f, 0f)
                .setDuration(ANIMATION_DURATION);
        previewOwnerAnim.addUpdateListener(animation -> storyPreviewOwner.setAlpha((float) animation.getAnimatedValue()));
        previewOwnerAnim.setInterpolator(interpolator);
        ValueAnimator scrimAnim = ValueAnimator.ofFloat(0.5f, 0f)
                .setDuration(ANIMATION_DURATION);
        scrimAnim.addUpdateListener(animation -> scrim.setAlpha((float) animation.getAnimatedValue()));
        scrimAnim.setInterpolator(interpolator);
        ValueAnimator overlayAnim = ValueAnimator.ofFloat(0f, 1f)
                .setDuration(ANIMATION_DURATION);
        overlayAnim.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            background.setAlpha(value);
            overlay.setAlpha(value);
        });
        overlayAnim.setInterpolator(interpolator);
        // Uses the full physical display size, system bars included, as the card's final size.
        Point realSize = getWindowSize();
        int diffWidth = realSize.x - initWidth;
        int diffHeight = realSize.y - initHeight;
        ValueAnimator cardSizeAndPositionAnim = ValueAnimator.ofFloat(0f, 1f)
                .setDuration(ANIMATION_DURATION);
        cardSizeAndPositionAnim.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            previewCard.setX(rect.left - (rect.left * value));
            previewCard.setY(rect.top - (rect.top * value));
            layoutParams.width = (int) (initWidth + (diffWidth * value));
            layoutParams.height = (int) (initHeight + (diffHeight * value));
            previewCard.requestLayout();
        });
        cardSizeAndPositionAnim.setInterpolator(interpolator);
        // All five animators run together; the set's duration and interpolator override the ones
        // given to each.
        AnimatorSet set = new AnimatorSet();
        set.setDuration(ANIMATION_DURATION);
        set.setInterpolator(interpolator);
        set.playTogether(cardAnim, previewOwnerAnim, scrimAnim, cardSizeAndPositionAnim, overlayAnim);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pager.setVisibility(View.VISIBLE);
                previewCard.setVisibility(View.GONE);
                starting = false;
            }
        });
        set.start();
    }

    /**
     * Reverses the entry animation in two stages. First the pager and the current video view fade
     * out over a quarter of the duration. Then the card shrinks back to the provider's rect while
     * its corners round, the owner label and scrim fade in, and the background fades out. Another
     * 200 ms later the platform dismiss runs, followed by onDismiss.
     */
    private void exitAnim() {
        if (exiting || starting) return;
        exiting = true;
        // The card sits behind the fading pager and takes its place; its layout size is still the
        // full-window size that startAnim ended with.
        previewCard.setVisibility(View.VISIBLE);
        AccelerateInterpolator interpolator = new AccelerateInterpolator();
        Rect storyRect = mProvider.getStoryRect(storyBlock.owner);
        Rect rect = storyRect == null ? new Rect() : storyRect;
        float cardRadius = mProvider.getStoryCornerRadius(storyBlock.owner);
        String url = mProvider.getStoryPreviewLink(storyBlock.owner);
        ViewGroup.LayoutParams layoutParams = previewCard.getLayoutParams();
        View playerView = null;
        int i;
        // Hide every page except the current one, which is recognised by its translationZ
        for (i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            // bind sets each page's translationZ to count - position - 1, so with 5 blocks and
            // index 1 the current page is the one at Z 3. Every other page and its player view is
            // hidden so only the current page fades.
            if (v.getTranslationZ() != pager.getAdapter().getCount() - mCurrentIndex - 1) {
                v.setVisibility(View.GONE);
                v.findViewById(R.id.player_view).setVisibility(View.GONE);
            } else {
                playerView = v.findViewById(R.id.player_view);
            }
        }
        int initWidth = rect.right - rect.left;
        int initHeight = rect.bottom - rect.top;
        previewCard.requestLayout();
        storyPreview.setImageURI(url);
        ValueAnimator cardAnim = ValueAnimator.ofFloat(0f, cardRadius)
                .setDuration(ANIMATION_DURATION);
        cardAnim.addUpdateListener(animation -> previewCard.setRadius((float) animation.getAnimatedValue()));
        cardAnim.setInterpolator(interpolator);
        ValueAnimator previewOwnerAnim = ValueAnimator.ofFloat(0f, 1f)
                .setDuration(ANIMATION_DURATION);
        previewOwnerAnim.addUpdateListener(animation -> storyPreviewOwner.setAlpha((float) animation.getAnimatedValue()));
        previewOwnerAnim.setInterpolator(interpolator);
        ValueAnimator scrimAnim = ValueAnimator.ofFloat(0f, 0.5f)
                .setDuration(ANIMATION_DURATION);
        scrimAnim.addUpdateListener(animation -> scrim.setAlpha((float) animation.getAnimatedValue()));
        scrimAnim.setInterpolator(interpolator);
        ValueAnimator overlayAnim = ValueAnimator.ofFloat(1f, 0f)
                .setDuration(ANIMATION_DURATION);
        overlayAnim.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            background.setAlpha(value);
            overlay.setAlpha(value);
        });
        overlayAnim.setInterpolator(interpolator);
        ValueAnimator alphaAnim = ValueAnimator.ofFloat(1f, 0f).setDuration(ANIMATION_DURATION / 4);
        View finalPlayerView = playerView;
        alphaAnim.addUpdateListener(valueAnimator -> {
            float alpha = (float) valueAnimator.getAnimatedValue();
            pager.setAlpha(alpha);
            if (finalPlayerView != null) finalPlayerView.setAlpha(alpha);
        });
        alphaAnim.setInterpolator(interpolator);
        Point realSize = getWindowSize();
        int diffWidth = realSize.x - initWidth;
        int diffHeight = realSize.y - initHeight;
        final ViewGroup.LayoutParams finalLayoutParams = layoutParams;
        final boolean isAlphaExitEnabled = mProvider.isAlphaExitEnabled();
        // Runs from 1 to 0, the inverse of the entry's size-and-position animator, so the card
        // ends at the rect's position and size. When the provider enables alpha exit, the card
        // also fades along with it.
        ValueAnimator cardSizeAndPositionAnim = ValueAnimator.ofFloat(1f, 0f)
                .setDuration(ANIMATION_DURATION);
        cardSizeAndPositionAnim.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            previewCard.setX(rect.left - (rect.left * value));
            previewCard.setY(rect.top - (rect.top * value));
            finalLayoutParams.width = (int) (initWidth + (diffWidth * value));
            finalLayoutParams.height = (int) (initHeight + (diffHeight * value));
            previewCard.requestLayout();
            if (isAlphaExitEnabled) previewCard.setAlpha(value);
        });
        cardSizeAndPositionAnim.setInterpolator(interpolator);
        alphaAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finalPlayerView.setVisibility(View.GONE);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(ANIMATION_DURATION);
                set.playTogether(cardSizeAndPositionAnim, cardAnim, previewOwnerAnim, scrimAnim, overlayAnim);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The 200 ms delay holds the final frame before the window goes.
                        // super.dismiss is called directly because this class's dismiss only runs
                        // exitAnim, which returns once exiting is set.
                        overlay.postDelayed(() -> {
                            StoryViewDialog.super.dismiss();
                            if (onDismiss != null) onDismiss.run();
                        }, 200);
                    }
                });
                set.start();
            }
        });
        alphaAnim.start();
    }

    /**
     * getRealSize gives the full display size, including system decorations, read through the
     * application instance.
     */
    private static Point getWindowSize() {
        WindowManager w = (WindowManager) SVApp.instance.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        Point realSize = new Point();
        d.getRealSize(realSize);
        return realSize;
    }

    /**
     * The entry animation runs each time the dialog is shown, after the window is up.
     */
    @Override
    public void show() {
        super.show();
        startAnim();
    }

    /**
     * Advances one story: the next section in the block, else the first story of the next block
     * through the pager, whose onPageSelected resets state, else the viewer closes. For example, a
     * block of 3 stories at section 2 is at its end, so the pager moves on.
     */
    private void switchNext() {
        if (storyProgress.getCurrentSection() < mProvider.getBlocks().get(mCurrentIndex).stories.size() - 1) {
            switchSection(storyProgress.getCurrentSection() + 1);
        } else {
            if (mCurrentIndex < mProvider.getBlocks().size() - 1) {
                storyProgress.setCurrentSection(0);
                storyProgress.setProgress(0);
                imageAnim.removeAllListeners();
                imageAnim.cancel();
                pager.setCurrentItem(mCurrentIndex + 1);
            } else {
                dismiss();
            }
        }
    }

    /**
     * Goes back one story: the previous section in the block, else the previous block starting at
     * its first story, else the viewer closes when already at the very first story.
     */
    private void switchPrev() {
        if (storyProgress.getCurrentSection() > 0) {
            switchSection(storyProgress.getCurrentSection() - 1);
        } else {
            if (mCurrentIndex > 0) {
                storyProgress.setCurrentSection(0);
                storyProgress.setProgress(0);
                pager.setCurrentItem(mCurrentIndex - 1);
            } else {
                dismiss();
            }
        }
    }

    /**
     * Per-block state: the block's ExoPlayer, its pager position, the page view it was last bound
     * to, and that page's player view and loader. It also listens to its own player.
     */
    private class StoryEntry implements Player.EventListener {
        private ExoPlayer player;
        private int mPosition;
        private View mView;
        private PlayerView playerView;
        private StoryBlock block;
        /**
         * True once the current section's photo has an image or its video player has reached
         * READY; bind resets it for each new section.
         */
        private boolean isStoryLoaded;
        private ProgressBar loader;

        private StoryEntry(int position, StoryBlock block) {
            mPosition = position;
            this.block = block;
            player = ExoPlayerFactory.newSimpleInstance(getContext());
            player.addListener(this);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // READY while set to play shows the video over its thumbnail and hides the loader,
            // while READY when paused keeps the video view hidden. During exit these events are
            // ignored so the video stays hidden behind the closing card.
            if (playbackState == Player.STATE_READY) {
                if (exiting) return;
                if (playWhenReady) {
                    playerView.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.GONE);
                } else {
                    playerView.setVisibility(View.GONE);
                }
                isStoryLoaded = true;
            }
            // A finished video advances to the next story.
            if (playbackState == Player.STATE_ENDED) {
                switchNext();
            }
        }

        /**
         * Binds story index position of this block, not a pager position, to page view v. It shows
         * the loader and hides the video until it is ready, then either loads a photo through
         * Fresco or prepares the video.
         */
        private void bind(View v, int position) {
            mView = v;
            // Earlier blocks get a higher Z so they stack above later ones: with 4 blocks, block 0
            // gets 3 and block 3 gets 0. exitAnim finds the current page by this value.
            mView.setTranslationZ(pager.getAdapter().getCount() - mPosition - 1);
            TextView subtitle = v.findViewById(R.id.story_subtitle);
            StoryBlock.Story story = block.stories.get(position);
            subtitle.setText(TimeUtils.getDateFormattedRelative(v.getContext(), story.date));
            SimpleDraweeView drawee = v.findViewById(R.id.story_drawee);
            playerView = v.findViewById(R.id.player_view);
            loader = v.findViewById(R.id.story_loader);
            loader.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.GONE);
            playerView.getVideoSurfaceView().setTranslationZ(v.getTranslationZ() - 0.5f);
            playerView.setElevation(0);
            drawee.setVisibility(story.type == StoryBlock.Story.StoryType.PHOTO ? View.VISIBLE : View.GONE);
            isStoryLoaded = false;
            if (story.type == StoryBlock.Story.StoryType.PHOTO) {
                drawee.setController(Fresco.newDraweeControllerBuilder()
                        .setControllerListener(new ControllerListener<ImageInfo>() {
                            @Override
                            public void onSubmit(String id, Object callerContext) {
                            }

                            @Override
                            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                                onSet();
                            }

                            @Override
                            public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                                onSet();
                            }

                            // Called for both intermediate and final images, so a progressive
                            // image starts the 5-second timer at its first decoded version and
                            // restarts it at the final one. Only the current page starts the
                            // timer, and earlier timer listeners are removed first so only one
                            // advance fires.
                            private void onSet() {
                                loader.setVisibility(View.GONE);
                                if (mCurrentIndex == mPosition) {
                                    imageAnim.removeAllListeners();
                                    imageAnim.cancel();
                                    imageAnim.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            imageAnim.removeListener(this);
                                            switchNext();
                                        }
                                    });
                                    imageAnim.start();
                                }
                                isStoryLoaded = true;
                            }

                            @Override
                            public void onFailure(String id, Throwable throwable) {
                            }

                            @Override
                            public void onIntermediateImageFailed(String id, Throwable throwable) {
                            }

                            @Override
                            public void onRelease(String id) {
                            }
                        })
                        .setUri(story.photo.getMaxVariantByHeight().url)
                        .build());
            } else if (story.type == StoryBlock.Story.StoryType.VIDEO) {
                // The thumbnail shows in the drawee until the player is ready and its view is made
                // visible.
                drawee.setVisibility(View.VISIBLE);
                drawee.setImageURI(story.video.getThumbURL());
                playerView.setPlayer(player);
                playerView.setUseController(false);
                // Only the current page plays after preparing; other pages prepare paused and
                // start when selected or resumed.
                if (mPosition == mCurrentIndex) player.setPlayWhenReady(true);
                player.prepare(new ExtractorMediaSource(Uri.parse(story.video.getMaxUrl()), dataSourceFactory, extractorsFactory, null, null));
            }
            v.findViewById(R.id.story_prev).setOnClickListener(v1 -> {
                StoryEntry e = entries.get(mCurrentIndex);
                // For example, tapping back 800 ms into a video goes to the previous story, while
                // tapping 4000 ms in rewinds the current one; photos always go back.
                if ((e.block.stories.get(storyProgress.getCurrentSection()).type != StoryBlock.Story.StoryType.VIDEO || e.player.getCurrentPosition() < 1500)) {
                    switchPrev();
                } else {
                    e.player.seekTo(0);
                }
            });
            v.findViewById(R.id.story_next).setOnClickListener(v2 -> switchNext());
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

    }

    /**
     * Host-side callbacks keyed by block owner id: the block list, profiles, the preview image
     * link, the corner radius and on-screen rect for the card animation, list scrolling, profile
     * navigation, and the activity used for permission requests.
     */
    public interface StoriesCallbackProvider {
        List<StoryBlock> getBlocks();

        UserProfile getProfile(int owner);

        String getStoryPreviewLink(int owner);

        float getStoryCornerRadius(int owner);

        Rect getStoryRect(int owner);

        void scrollToBlock(int owner);

        void navigateToProfile(int owner);

        Activity getRequestPermissionsActivity();

        /**
         * When true, the card also fades out while shrinking during exit; it is off by default.
         */
        default boolean isAlphaExitEnabled() {
            return false;
        }
    }
}
