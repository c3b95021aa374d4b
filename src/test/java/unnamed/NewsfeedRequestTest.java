/*
 * Runs the app's feed, wall, like and post requests directly, with no screen, against a stub
 * server started before each test and stopped after it. Each test runs requests with execSync and
 * picks posts out of the results by owner and post id with find, then checks their fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.core.api.UserProfile;
import stubserver.StubServer;

/** The news feed, a wall and likes, through the app's requests against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedRequestTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubSession.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Linear search by owner and post id; returns null when no post matches.
     */
    private static FeedPost find(List<FeedPost> posts, int ownerId, int postId) {
        for (FeedPost post : posts)
            if (post.ownerId == ownerId && post.postId == postId) return post;
        return null;
    }

    @Test
    public void feedHoldsFriendsPostsWithTheirAuthorsAndAttachments() throws Exception {
        // The cast is needed because the declared result type of execSync here is wider than
        // Result.
        NewsfeedRequest.Result feed = (NewsfeedRequest.Result) new NewsfeedRequest().execSync();
        // Post 4 of user 3, which carries one audio attachment in the seeded data.
        FeedPost vera = find(feed.items, 3, 4);
        assertNotNull(vera);
        assertEquals(1, vera.attachments.size());
        assertEquals("Morning", ((Audio2) vera.attachments.get(0)).getTrack().title);
        // Authors come in a separate profiles list next to the items; |= keeps the flag once any
        // profile has id 3 and first name Vera.
        boolean author = false;
        for (UserProfile p : feed.profiles)
            author |= p.id == 3 && p.firstName.equals("Vera");
        assertTrue(author);
    }

    @Test
    public void wallHoldsItsOwnerAndPosts() throws Exception {
        // The wall result carries its owner's profile along with the posts.
        GetWallRequest.WallResult wall = new GetWallRequest(1, 0, 20, "all").execSync();
        assertEquals(1, wall.owner.id);
        assertEquals("Anna", wall.owner.firstName);
        FeedPost first = find(wall.posts, 1, 1);
        assertNotNull(first);
        assertTrue(first.attachments.get(0) instanceof PhotoAttachment);
        // Not yet liked by the current user.
        assertFalse(first.userLiked);
    }

    @Test
    public void likeAndUnlikeChangeThePostsLikes() throws Exception {
        // The like request's result matches the count read back below: 1 after liking, then 0
        // after unliking.
        assertEquals(1, new AddLike(AddLike.LikeType.POST, 3, 4).execSync());
        FeedPost liked = find(new GetWallRequest(3, 0, 20, "all").execSync().posts, 3, 4);
        assertTrue(liked.userLiked);
        assertEquals(1, liked.likeCount);

        assertEquals(0, new DeleteLike(AddLike.LikeType.POST, 3, 4).execSync());
        FeedPost unliked = find(new GetWallRequest(3, 0, 20, "all").execSync().posts, 3, 4);
        assertFalse(unliked.userLiked);
        assertEquals(0, unliked.likeCount);
    }

    @Test
    public void postedAttachmentsStandOnTheWall() throws Exception {
        // A photo from user 1's post 1 and an audio from user 3's post 4 are attached to a new
        // post; WallPostRequest returns its id.
        List<Attachment> attachments = new ArrayList<>();
        attachments.addAll(find(new GetWallRequest(1, 0, 20, "all").execSync().posts, 1, 1).attachments);
        attachments.addAll(find(new GetWallRequest(3, 0, 20, "all").execSync().posts, 3, 4).attachments);
        int id = new WallPostRequest("With a photo and a track", attachments).execSync();
        // The new post sits on user 1's wall and keeps its attachments in the order given.
        FeedPost posted = find(new GetWallRequest(1, 0, 20, "all").execSync().posts, 1, id);
        assertEquals("With a photo and a track", posted.getTextString());
        assertEquals(2, posted.attachments.size());
        assertTrue(posted.attachments.get(0) instanceof PhotoAttachment);
        assertTrue(posted.attachments.get(1) instanceof Audio2);
    }
}
