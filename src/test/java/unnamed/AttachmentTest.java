/*
 * Checks that Attachment.fromJson turns an API attachment object into the matching subclass with
 * its fields filled in. The object's "type" field names the key that holds its body. The helper
 * parse builds that wrapper, so each case gives only the body. The first test goes through the
 * common types and their keys. The second separates gif documents from other documents, reads a
 * podcast into the same class as audio, and expects a type with no body to come back as a stub.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Attachment.fromJson, as the feed and the messages read the API's attachments. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {

    /**
     * Wraps the body as {"type": type, type: body}. For example, parse("video", b) gives
     * {"type":"video","video":b}, which is the shape fromJson reads the class from.
     */
    private static Attachment parse(String type, JSONObject body) throws Exception {
        return Attachment.fromJson(new JSONObject().put("type", type).put(type, body));
    }

    @Test
    public void eachSharedTypeGetsItsClassAndFields() throws Exception {
        // The key joins "photo", the owner, the id and the access_key with underscores: owner 1,
        // id 5 and key k give photo1_5_k. The only size given is also the widest, so its url comes
        // back.
        PhotoAttachment photo = (PhotoAttachment) parse("photo", new JSONObject().put("id", 5).put("owner_id", 1).put("access_key", "k")
                .put("sizes", new JSONArray().put(new JSONObject().put("type", "x").put("url", "http://h/p.jpg").put("width", 640).put("height", 480))));
        assertEquals("photo1_5_k", photo.getKey());
        assertEquals("http://h/p.jpg", photo.photo.getWidest().url);

        // A negative owner keeps its minus sign in the key: owner -2 and id 3 give video-2_3. With
        // no access_key given, no third part is added.
        Video video = (Video) parse("video", new JSONObject().put("id", 3).put("owner_id", -2).put("title", "Clip").put("duration", 42));
        assertEquals("video-2_3", video.getKey());
        assertEquals("Clip", video.title);
        assertEquals(42, video.duration);

        // Audio parses to Audio2, whose title is read from the wrapped track rather than from the
        // attachment itself. Its type reads audio.
        Audio2 audio = (Audio2) parse("audio", new JSONObject().put("id", 1).put("owner_id", 3).put("artist", "Quartet North").put("title", "Morning"));
        assertEquals("Morning", audio.getTrack().title);
        assertEquals("audio", audio.getType());

        LinkAttachment link = (LinkAttachment) parse("link", new JSONObject().put("url", "http://example.org/a").put("title", "A page"));
        assertEquals("http://example.org/a", link.url);
        assertEquals("A page", link.title);

        // A poll uses the same owner_id form, so owner -10 and id 1 give poll-10_1. Both answers
        // in the array are kept.
        PollAttachment poll = (PollAttachment) parse("poll", new JSONObject().put("id", 1).put("owner_id", -10).put("question", "Which?").put("votes", 3)
                .put("answers", new JSONArray().put(new JSONObject().put("id", 1).put("text", "Yes").put("votes", 2))
                        .put(new JSONObject().put("id", 2).put("text", "No").put("votes", 1))));
        assertEquals("poll-10_1", poll.getKey());
        assertEquals("Which?", poll.question);
        assertEquals(2, poll.answers.size());

        // With one image and an empty images_with_background, the sticker counts one image. It is
        // marked allowed even though the body sets no field for that.
        Sticker sticker = (Sticker) parse("sticker", new JSONObject().put("sticker_id", 9).put("product_id", 4)
                .put("images", new JSONArray().put(new JSONObject().put("url", "http://h/s.png").put("width", 128).put("height", 128)))
                .put("images_with_background", new JSONArray()));
        assertEquals(9, sticker.stickerId);
        assertEquals(1, sticker.images.size());
        assertTrue(sticker.allowed);

        // A wall post takes from_id as the owner part of its key: from 3 and id 4 give wall3_4.
        WallPost wall = (WallPost) parse("wall", new JSONObject().put("id", 4).put("from_id", 3).put("text", "Reposted"));
        assertEquals("wall3_4", wall.getKey());
        assertEquals("Reposted", wall.text);
    }

    @Test
    public void gifDocsPodcastsAndUnknownTypesAreToldApart() throws Exception {
        // A doc with ext gif and doc type 3 becomes a GifDocument. Its preview size gives its link
        // under src, yet the widest size still exposes that link as url.
        GifDocument gif = (GifDocument) parse("doc", new JSONObject().put("id", 1).put("owner_id", 1).put("ext", "gif").put("type", 3)
                .put("preview", new JSONObject().put("photo", new JSONObject().put("sizes", new JSONArray()
                        .put(new JSONObject().put("type", "m").put("src", "http://h/g.jpg").put("width", 130).put("height", 100))))));
        assertEquals("http://h/g.jpg", gif.preview.getWidest().url);
        // A pdf doc with doc type 1 parses to some class other than GifDocument.
        assertFalse(parse("doc", new JSONObject().put("id", 2).put("owner_id", 1).put("ext", "pdf").put("type", 1)) instanceof GifDocument);
        // A podcast reuses Audio2 but reports podcast as its type. The url of its cover size
        // becomes the track's thumbUrl.
        Audio2 podcast = (Audio2) parse("podcast", new JSONObject().put("id", 7).put("owner_id", -5).put("title", "Episode")
                .put("podcast_info", new JSONObject().put("description", "About").put("cover", new JSONObject()
                        .put("sizes", new JSONArray().put(new JSONObject().put("url", "http://h/c.jpg").put("width", 300).put("height", 300))))));
        assertEquals("podcast", podcast.getType());
        assertEquals("http://h/c.jpg", podcast.getTrack().thumbUrl);
        // A type with no body key at all still parses, giving a StubAttachment.
        assertTrue(Attachment.fromJson(new JSONObject().put("type", "market_album")) instanceof StubAttachment);
    }
}
