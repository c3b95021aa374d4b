/*
 * Drives the app's news tab through Robolectric as a user would, against a stub server that is
 * started before each test and stopped after it, and checks both what the screen shows and what
 * the server then holds. Each test opens a Shell on tab 0 in a try-with-resources block, taps and
 * types through it, and waits with Shell.await, whose supplier returns null until the awaited
 * state holds and then hands back its value. Changes made meanwhile by another user go through
 * asBoris, and the server's state is read back with the app's own request classes run
 * synchronously. Tests that change stored settings or hidden reposts put them back in a finally
 * block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiRequest;
import stubserver.StubServer;

/** The news tab's jobs, from the shell as a user does them: the feed, posts, comments, polls, walls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NewsTest {
    /**
     * Set before each test and stopped after it, so each test talks to its own server.
     */
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubSession.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** What Boris does meanwhile from his own app. */
    private static Object asBoris(String method, String... params) throws Exception {
        ApiRequest<Object> request = new ApiRequest<>(method);
        // Every call carries this token, so the request acts as the token-boris account and not as
        // the app's signed-in one.
        request.param("access_token", "token-boris");
        // Params come in name-value pairs, e.g. ("message", "Second bike") runs the loop once with
        // i = 0 and sets one parameter; an odd count has no value for its last name.
        for (int i = 0; i < params.length; i += 2) request.param(params[i], params[i + 1]);
        // execSync blocks until the answer arrives, so the change is on the server before the test
        // goes on.
        return request.execSync();
    }

    /** The shown view with this text inside the given list (other pages of the tab are laid out beside it). */
    private static View in(View list, String text) {
        return Shell.find(list, text);
    }

    /** The list with this id on the news tab (R.id.list: the feed the compact host opens on; R.id.recyclable_list: its second page) once it shows this text. */
    private static View feedShowing(Shell shell, int id, String text) throws InterruptedException {
        View feed = shell.view(id);
        // Returns only once the text is laid out inside this list, so the caller gets a list whose
        // first page has loaded.
        Shell.await(() -> in(feed, text));
        return feed;
    }

    /**
     * Climbs parents until it reaches a RecyclerView, so the given view must sit inside one.
     */
    private static View listOf(View view) {
        while (!(view instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** Pulls the list down by touch; the spinner's animation (which Robolectric never draws) is then ended. */
    private static void pull(View view) throws Exception {
        while (!(view instanceof SwipeRefreshLayout)) view = (View) view.getParent();
        long t = SystemClock.uptimeMillis();
        // Touches at the horizontal centre, 10 px from the top, where a downward drag reads as a
        // pull.
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Twenty moves of 40 px each, 10 ms apart, take the finger from y = 10 to y = 810 over 200
        // ms, long enough to set off the refresh that the assertion below checks.
        for (int i = 1; i <= 20; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 40, 0));
        // Lifting at the last move's point ends the gesture, and the layout goes on refreshing
        // after it.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 810, 0));
        assertTrue(((SwipeRefreshLayout) view).isRefreshing());
        // onAnimationEnd is protected on View, so it is reached by reflection and made accessible.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The spinner child is picked by its class's simple name; ending its animation lets the
        // layout carry on as if the spinner had been drawn.
        for (int i = 0; i < ((SwipeRefreshLayout) view).getChildCount(); i++)
            if (((SwipeRefreshLayout) view).getChildAt(i).getClass().getSimpleName().equals("CircleImageView"))
                end.invoke(((SwipeRefreshLayout) view).getChildAt(i));
    }

    /** Pulls until the feed shows what the server holds: a pull while a page still loads is dropped (the model's rule), so a user pulls again. */
    private static void pullUntil(View feed, java.util.function.Supplier<Boolean> shown) throws Exception {
        // Up to four pulls, each followed by up to 8 seconds of checking, so a feed that never
        // shows the change fails after about 32 seconds.
        for (int pulls = 0; pulls < 4; pulls++) {
            pull(feed);
            // Shell.idle(100) is the loop's step, so the check runs between idles of 100 ms until
            // the deadline.
            for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Shell.idle(100))
                if (shown.get()) return;
        }
        throw new AssertionError("not shown after 4 pulls");
    }

    private static List<Comment> comments(int owner, int post, int thread) {
        try {
            // Reads the comments straight from the server, from offset 0 with a count of 50, so
            // the check does not depend on the screen; the tests pass thread 0 for the post's own
            // comments.
            return new GetComments(owner, post, thread, 0, 50).execSync().comments;
        } catch (Exception e) {
            // Checked exceptions become an AssertionError, so callers, including the lambdas given
            // to Shell.await, need not handle them.
            throw new AssertionError(e);
        }
    }

    @Test
    public void pullingEitherFeedPageBringsAPostWrittenMeanwhile() throws Exception {
        try (Shell shell = new Shell().tab(0)) {
            // Both pages must show the seeded post before the new one is written, so the later
            // pulls test a refresh and not a first load.
            View feed = feedShowing(shell, R.id.list, "Listening now");
            View second = feedShowing(shell, R.id.recyclable_list, "Listening now");
            // Written outside the app, so only a pull can bring it into either page.
            asBoris("wall.post", "message", "Second bike");
            pullUntil(feed, () -> in(feed, "Second bike") != null);
            pullUntil(second, () -> in(second, "Second bike") != null); // a page whose last page was loaded
        }
    }

    @Test
    public void commentsAreWrittenLikedAnsweredAndDeleted() throws Exception {
        try (Shell shell = new Shell().tab(0)) {
            shell.tap("First day of spring");
            Shell.click(shell.view(R.id.menu_comments));
            // Waits for the seeded comment, so the list has loaded before anything is written.
            shell.text("Beautiful!");
            EditText input = (EditText) shell.view(R.id.write_bar_input);
            // This send goes out with the field still empty and must add nothing: the server count
            // checked below is 2, the seeded comment plus the one typed next.
            Shell.click(shell.view(R.id.contact_send));
            input.setText("Nice photo");
            Shell.click(shell.view(R.id.contact_send));
            // Waits for the new comment on screen and keeps its row for the delete step below.
            View mine = shell.text("Nice photo");
            assertEquals(2, comments(1, 1, 0).size());

            // Climbs from the comment's text to the row view that holds its like block.
            View boris = shell.text("Beautiful!");
            while (boris.findViewById(R.id.like_block) == null) boris = (View) boris.getParent();
            Shell.click(boris.findViewById(R.id.like_block));
            // Polls the server until its first comment, the seeded one, is marked liked.
            Shell.await(() -> comments(1, 1, 0).get(0).liked ? true : null);

            // A tap on one's own comment opens a menu; delete then asks for a yes before it goes
            // through.
            Shell.click(mine);
            Shell.click(shell.window(R.string.delete));
            Shell.click(shell.window(android.R.string.yes));
            // Searches the whole decor view, so the comment must be gone from everything on
            // screen, not only from one list.
            Shell.await(() -> Shell.find(shell.activity.getWindow().getDecorView(), "Nice photo") == null ? true : null);
            // The server is left with the seeded comment alone.
            assertEquals(1, comments(1, 1, 0).size());

            Shell.click(shell.text("Beautiful!"));
            Shell.click(shell.window(R.string.go_to_thread));
            // Opening the thread replaces the comments page; waiting for the old input to leave
            // the screen makes the next lookup find the thread's own input.
            Shell.await(() -> input.isShown() ? null : true);
            ((EditText) shell.view(R.id.write_bar_input)).setText("Thank you");
            Shell.click(shell.view(R.id.contact_send));
            shell.text("Thank you");
            // The reply is the second entry of thread 1 and is addressed to user 2, the author of
            // the comment it answers.
            List<Comment> thread = comments(1, 1, 1);
            assertEquals("Thank you", thread.get(1).text);
            assertEquals(2, thread.get(1).replyToUser);
        }
    }

    private static PollAttachment owls() {
        try {
            // Reads the poll straight from the server, with its arguments as they stand; checked
            // exceptions become AssertionError so Shell.await lambdas can call it.
            return VotePollRequest.getPoll(-10, 1, false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aVoteIsTakenBackAfterTheFeedIsLoadedAgain() throws Exception {
        try (Shell shell = new Shell().tab(0)) {
            // A tap on the answer votes for it.
            shell.tap("Eagle owl");
            // Waits until the server's poll lists answer 2 among the current user's answers.
            Shell.await(() -> owls().answerIds.contains(2) ? true : null);
            shell.text("2 votes");
        }
        // A second Shell loads the feed again from the server, so the voted state on screen comes
        // from there and not from the first session.
        try (Shell shell = new Shell().tab(0)) {
            View eagle = shell.text("Eagle owl");
            while (!eagle.isLongClickable()) eagle = (View) eagle.getParent();
            eagle.performLongClick();
            // The long press takes the vote back, and the server's answer list then empties.
            Shell.await(() -> owls().answerIds.isEmpty() ? true : null);
        }
    }

    /**
     * Climbs from the text to the view whose parent is a RecyclerView, that is the whole list row;
     * returns null when the text is not found.
     */
    private static View shown(View view, String text) {
        View found = Shell.find(view, text);
        while (found != null && !(found.getParent() instanceof RecyclerView)) found = (View) found.getParent();
        return found;
    }

    @Test
    public void aLongPressOnLikesListsTheLikersAndOpensOne() throws Exception {
        try (Shell shell = new Shell().tab(0)) {
            // getRootView widens the search to the whole window; the result is the post's card in
            // the feed.
            View card = shown(shell.text("First day of spring").getRootView(), "First day of spring");
            // The card's parent is the feed list, kept to tell when another page covers it.
            View feed = (View) card.getParent();
            card.findViewById(R.id.likeButton).performLongClick();
            // The likers page is open once the feed is no longer shown.
            Shell.await(() -> feed.isShown() ? null : true);
            // Waits for a liker's name to be listed before opening another one.
            shell.text("Vera Smirnova");
            shell.tap("Boris Ivanov");
            android.widget.TextView name = (android.widget.TextView) shell.view(R.id.name_text);
            // The name view may exist before the profile loads, so its text is polled until it
            // holds the tapped name.
            Shell.await(() -> "Boris Ivanov".contentEquals(name.getText()) ? true : null);
        }
    }

    @Test
    public void aUsersWallListsHisPostsNewestFirst() throws Exception {
        // Written before the shell opens, so the wall loads it on its first fetch.
        asBoris("wall.post", "message", "Second bike");
        try (Shell shell = new Shell().tab(0)) {
            // The feed list that holds the seeded post, kept to tell when the wall covers it.
            View feed = listOf(shell.text("New bike!"));
            shell.tap("Boris Ivanov");
            Shell.await(() -> feed.isShown() ? null : true);
            // With the feed hidden, the same text is now found in the wall's list.
            View wall = listOf(shell.text("New bike!"));
            // getLocationOnScreen fills [x, y]; a smaller y for the newer post means it is drawn
            // above, e.g. 300 against 700.
            int[] newer = new int[2], older = new int[2];
            // The newer post is waited for, since the wall may still be loading when it opens.
            Shell.await(() -> shown(wall, "Second bike")).getLocationOnScreen(newer);
            shown(wall, "New bike!").getLocationOnScreen(older);
            assertTrue(newer[1] < older[1]);
        }
    }

    @Test
    public void repostsHiddenOnAUsersPageLeaveTheFeed() throws Exception {
        // A post with an attachment, written as the other user before the feed loads, so the feed
        // shows it from the start.
        asBoris("wall.post", "message", "Look at this", "attachments", "wall3_4");
        try (Shell shell = new Shell().tab(0)) {
            View feed = feedShowing(shell, R.id.list, "Look at this");
            shell.tap("Boris Ivanov");
            Shell.await(() -> feed.isShown() ? null : true);
            // Waits for the user's page to load.
            shell.text("New bike!");
            Shell.click(shell.view(R.id.status_edit_button));
            // Waited for only to know the menu is up before More is tapped.
            shell.window(R.string.copy_name);
            Shell.click(shell.window(R.string.more));
            Shell.click(shell.window(R.string.hide_reposts));
            // Back to the feed, whose list must show again before pulling.
            shell.activity.onBackPressed();
            Shell.await(() -> feed.isShown() ? true : null);
            // Pulls until the repost is gone; the user's own post, checked next, must stay.
            pullUntil(feed, () -> in(feed, "Look at this") == null);
            assertNotNull(in(feed, "New bike!"));
        } finally {
            // The hidden state outlives the screen, so user 2 is unhidden whether the test passes
            // or fails.
            RepostHideStore.unhide(2);
        }
    }

    @Test
    public void theNewsTabFollowsTheCompactSettingAndDiscoverHasItsOwnTab() throws Exception {
        // Saved here and restored in finally, since the setting outlasts the test.
        boolean compact = AppSettings.isCompactNews();
        AppSettings.setCompactNews(false);
        try (Shell shell = new Shell().tab(0)) {
            // With the setting off, the news tab shows a Communities entry.
            shell.text("Communities");
            // The switch is flipped through the More tab's settings screens, as a user does it.
            shell.tab(4).tap(R.string.settings);
            shell.tap(R.string.news);
            shell.tap(R.string.compact_news);
            // Back on tab 0, the rebuilt tab now shows Top.
            shell.tab(0).text("Top");
            // Communities must leave the whole screen, not only one list.
            Shell.await(() -> Shell.find(shell.activity.getWindow().getDecorView(), "Communities") == null ? true : null);
            assertTrue(AppSettings.isCompactNews());
            // Tab 1 now carries Discover and shows its own content.
            shell.tab(1).text(R.string.discover);
            shell.text("The bridge is open again");
        } finally {
            AppSettings.setCompactNews(compact);
        }
    }

    @Test
    public void anArticleLinkOpensTheArticleReader() throws Exception {
        try (Shell shell = new Shell().tab(0)) {
            // A view intent for an article link, delivered to the running activity as if another
            // app opened it.
            shell.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/@birds-owls")));
            // The reader's close button shows once the reader is open.
            shell.view(R.id.close_button);
            WebView page = shell.activity.findViewById(R.id.web_view);
            // startsWith lets further query parameters follow web_view=1 in the URL that the
            // reader loads from the stub server.
            assertTrue(Shell.await(() -> Shadows.shadowOf(page).getLastLoadedUrl()).startsWith(server.url() + "/@birds-owls?web_view=1"));
        }
    }

    @Test
    public void aTextPostIsPublishedWithItsOptionsOnAnnasWallAndShowsInTheFeedAnEmptyOneIsRefused() throws Exception {
        try (Shell shell = new Shell().tab(0)) {
            // Waits for the feed, kept to tell when the composer closes.
            View feed = feedShowing(shell, R.id.list, "Listening now");
            shell.tap(R.string.new_post);
            // Kept for two clicks: one with an empty message, one with text.
            View publish = shell.view(R.id.appbar_left0);
            Shell.click(publish);
            // Publishing with an empty message is refused with the try-again toast.
            Shell.await(() -> shell.activity.getString(R.string.err_tryagain).equals(ShadowToast.getTextOfLatestToast()) ? true : null);
            ((EditText) shell.view(R.id.message_input)).setText("Hello from the composer");
            shell.tap(R.string.post_options);
            // Turns on the pinned option in the options window.
            shell.window(R.string.post_option_pinned).performClick();
            Shell.click(publish);
            // The composer closes once publishing is done.
            Shell.await(() -> feed.isShown() ? true : null);
            // The first post of user 1's wall on the server must carry the pinned flag.
            assertTrue(new GetWallRequest(1, 0, 20, "all").execSync().posts.get(0).pinned);
            // The post was made while the feed was loaded, so a pull is needed to show it.
            pullUntil(feed, () -> in(feed, "Hello from the composer") != null);
            shell.tap("Anna Petrova");
            // The author's page is open once the feed is hidden, and it must list the new post
            // too.
            Shell.await(() -> feed.isShown() ? null : true);
            shell.text("Hello from the composer");
        }
    }

    @Test
    public void editingAPostShowsItsPhotoInTheComposer() throws Exception {
        try (Shell shell = new Shell().tab(0)) {
            View feed = feedShowing(shell, R.id.list, "First day of spring");
            // The card's more menu offers edit for the post.
            Shell.click(shown(feed, "First day of spring").findViewById(R.id.wallMoreMenu));
            Shell.click(shell.window(R.string.edit));
            ViewGroup attachments = (ViewGroup) shell.view(R.id.attachments);
            // The composer's attachments container holds one child, the post's photo, once it has
            // loaded.
            Shell.await(() -> attachments.getChildCount() == 1 ? true : null);
        }
    }

    /** The shown view with this id in the newest window that holds one (a sheet over the activity), waited for. */
    private static View inWindows(int id) throws InterruptedException {
        return Shell.await(() -> {
            // Lists the root name of every window; walking from the last entry finds the newest
            // window first, so a sheet wins over a view with the same id beneath it.
            String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
            for (int i = names.length - 1; i >= 0; i--) {
                View found = WindowManagerGlobal.getInstance().getRootView(names[i]).findViewById(id);
                // Only shown views count, so a hidden copy of the id is passed over.
                if (found != null && found.isShown()) return found;
            }
            // null keeps Shell.await waiting.
            return null;
        });
    }

    /** The device's gallery holds one picture, as MediaStore lists it to an app with the storage permission. */
    static void galleryWithOnePicture() throws Exception {
        // A 64 by 48 PNG written to the app's cache dir gives the gallery row a real file to
        // decode.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "owl.png");
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", picture);
        // A provider registered under MediaStore's authority receives every MediaStore query the
        // app makes.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                // Only image URIs get the row; any other query gets an empty cursor with the
                // requested columns.
                if (uri.toString().contains("images"))
                    cursor.addRow(new Object[]{1, 1, "Camera", picture.getAbsolutePath(), picture.lastModified() / 1000, 0});
                return cursor;
            }

            @Override
            public boolean onCreate() {
                // Returning true reports the provider as loaded.
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                // Writes are not served: insert gives null, and delete and update report no rows
                // changed.
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // Grants the storage permission, so the picker reads the gallery without asking.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void aPhotoPickedFromTheGalleryIsUploadedWithThePost() throws Exception {
        galleryWithOnePicture();
        try (Shell shell = new Shell().tab(0)) {
            // The compose button opens the picker sheet with the gallery in it.
            Shell.click(shell.view(R.id.compose));
            // The checkbox lives in the sheet's window, not the activity's, so inWindows is used.
            inWindows(R.id.selected_checkbox).performClick();
            Shell.click(inWindows(R.id.done_bar));
            ((EditText) shell.view(R.id.message_input)).setText("An owl");
            Shell.click(shell.view(R.id.appbar_left0));
            // The success toast marks the end of the upload and post.
            Shell.await(() -> shell.activity.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()) ? true : null);
            // The first post of user 1's wall on the server is the one just made, with the photo
            // as its first attachment.
            FeedPost posted = new GetWallRequest(1, 0, 20, "all").execSync().posts.get(0);
            assertEquals("An owl", posted.getTextString());
            assertTrue(posted.attachments.get(0) instanceof PhotoAttachment);
        }
    }

    @Test
    public void aPhotoPickedFromTheGalleryIsSentAsAComment() throws Exception {
        galleryWithOnePicture();
        try (Shell shell = new Shell().tab(0)) {
            shell.tap("First day of spring");
            Shell.click(shell.view(R.id.menu_comments));
            shell.text("Beautiful!");
            // Opens the same picker sheet from the comment bar.
            Shell.click(shell.view(R.id.attachment_button));
            inWindows(R.id.selected_checkbox).performClick();
            Shell.click(inWindows(R.id.done_bar));
            // With the picture attached and no text, send still posts a comment.
            Shell.click(shell.view(R.id.contact_send));
            // Two comments: the seeded one and, at index 1, the one with the photo.
            Shell.await(() -> comments(1, 1, 0).size() == 2 ? true : null);
            assertTrue(comments(1, 1, 0).get(1).attachments.get(0) instanceof PhotoAttachment);
        }
    }

    @Test
    public void aStickerPickedFromTheKeyboardIsSentAsAComment() throws Exception {
        AttachmentsLayouts.loadActive(); // as the app does at its start, now that its hosts are the stand-in
        try (Shell shell = new Shell().tab(0)) {
            shell.tap("First day of spring");
            Shell.click(shell.view(R.id.menu_comments));
            shell.text("Beautiful!");
            Shell.click(shell.view(R.id.stickers_button));
            ViewGroup keyboard = (ViewGroup) shell.view(R.id.stickers_main_recycler);
            // Waits for the pack's title in the keyboard list.
            View owls = Shell.await(() -> Shell.find(keyboard, "Owls"));
            Shell.click(keyboard.getChildAt(keyboard.indexOfChild(owls) + 1)); // the pack's first sticker
            Shell.await(() -> comments(1, 1, 0).size() == 2 ? true : null);
            // The sent comment's first attachment is a sticker with id 1.
            assertEquals(1, ((Sticker) comments(1, 1, 0).get(1).attachments.get(0)).stickerId);
        }
    }
}
