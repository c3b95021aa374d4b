/*
 * Same parameters as NewsfeedRequest, sent to newsfeed.getByType with feed_type top.
 */
package unnamed;

public class NewsfeedByTypeRequest extends NewsfeedRequest {

    public NewsfeedByTypeRequest() {
        super();
        setMethod("newsfeed.getByType");
        param("feed_type", "top");
    }
}
