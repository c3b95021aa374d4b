/*
 * List view model whose feed request is a NewsfeedByTypeRequest instance.
 */
package unnamed;

public class DocumentRequestLoader extends BaseListViewModel {

    @Override
    protected NewsfeedRequest createRequest() {
        return new NewsfeedByTypeRequest();
    }
}
