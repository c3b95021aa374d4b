/*
 * Shows the gifts the current account received as a paged list. loadPage runs GetGiftsRequest for
 * the current id, and GiftHolder draws each gift's image and message.
 */
package unnamed;

import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;

/**
 * The More tab's gifts entry: the gifts the current account received, with their messages.
 */
public class GiftsFragment2 extends PagedListFragment<GetGiftsRequest.Item, GiftsFragment2.GiftHolder> {
    @Override
    protected Class<? extends GiftHolder> getHolderClass() {
        return GiftHolder.class;
    }

    @Override
    public int getTitleRes() {
        return R.string.gifts;
    }

    @Override
    protected int getPageSize() {
        // Gifts load 20 per page.
        return 20;
    }

    @Override
    protected void loadPage(int count, int offset) {
        // offset and count come from the paged list base; the user is always the current account.
        new GetGiftsRequest(AccountManager.getCurrentId(), offset, count).exec(new ApiCallback<PagedList<GetGiftsRequest.Item>>() {
            @Override
            public void onSuccess(PagedList<GetGiftsRequest.Item> res) {
                postItems(res);
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                // On failure the error is logged and the error state is shown.
                postShowError();
            }
        });
    }

    public static class GiftHolder extends PagedListFragment.ItemHolder<GetGiftsRequest.Item> {
        SimpleDraweeView imageView;
        TextView messageView;

        public GiftHolder(ViewGroup parent) {
            super(parent, R.layout.list_gift);
            imageView = findView(R.id.gift_image);
            messageView = findView(R.id.gift_message);
        }

        @Override
        public <F extends PagedListFragment> void bind(F fragment, GetGiftsRequest.Item item) {
            // Shows the gift's thumb256 image and its message, which is an empty string when the
            // gift has none.
            imageView.setImageURI(item.gift.thumb256);
            messageView.setText(item.message);
        }
    }
}
