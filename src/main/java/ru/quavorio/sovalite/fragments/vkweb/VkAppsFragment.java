/*
 * Lists VK mini-app catalogs as one flat list, where each catalog is a title row followed by its
 * apps. onLoad fetches the catalogs with AppsGetVkApps and appends them to vkAppCatalogs. On the
 * handler it then rebuilds titles, which maps each title row's position to its catalog id. The
 * adapter resolves every position through titles, so titles and vkAppCatalogs must be changed
 * together. onReload resets offset, so the next successful load replaces the list instead of
 * adding to it.
 */
package ru.quavorio.sovalite.fragments.vkweb;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.apps.AppsGetVkApps;
import ru.quavorio.sovalite.core.api.apps.VkApp;
import ru.quavorio.sovalite.core.api.apps.VkAppCatalog;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.base.SLRootFragment;
import ru.quavorio.sovalite.utils.general.ViewUtils;

public class VkAppsFragment extends RecyclerLoaderFragment implements SLRootFragment {
    private List<VkAppCatalog> vkAppCatalogs = new ArrayList<>();
    /**
     * Keys are adapter positions of title rows and values are catalog ids. With catalog A of 2
     * apps and catalog B of 3 apps, this holds {0:A, 3:B}.
     */
    private HashMap<Integer, String> titles = new HashMap<>();

    /**
     * offset grows by 100 per successful load; 0 means the next result replaces the current
     * catalogs.
     */
    private int offset;
    private boolean canLoadMore = true;

    @Override
    protected void onReload() {
        canLoadMore = true;
        offset = 0;
    }

    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Type 1 is a title row: a TextView built in code, full width (-1) and
                // wrap-content height (-2), with 12dp side margins and 6dp vertical margins.
                if (viewType == 1) {
                    TextView textView = new TextView(parent.getContext());
                    textView.setId(R.id.dynblock_title);
                    textView.setTextColor(SVApp.getThemeColor(R.attr.mainTextColor));
                    textView.setTextSize(16);
                    ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(-1, -2);
                    lp.leftMargin = lp.rightMargin = SVApp.dp(12f);
                    lp.topMargin = lp.bottomMargin = SVApp.dp(6f);
                    textView.setLayoutParams(lp);
                    ViewUtils.applySemiBold(textView);
                    return new RecyclerView.ViewHolder(textView) {
                    };
                }
                return new AppHolder(parent);
            }

            @Override
            public int getItemViewType(int position) {
                if (titles.containsKey(position)) return 1;
                return 0;
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
                // A title row shows the name of the catalog whose id is stored at that position.
                if (titles.containsKey(position)) {
                    VkAppCatalog catalog = getCatalog(titles.get(position));
                    ((TextView) holder.itemView).setText(catalog.title);
                    return;
                }

                final VkApp app = getApp(position);
                final AppHolder appHolder = (AppHolder) holder;
                appHolder.title.setText(app.title);
                appHolder.subtitle.setText(app.short_description);
                appHolder.icon.setImageURI(app.icon_150);
                // Opens the app's mobile iframe address in a VKUIFragment.
                holder.itemView.setOnClickListener((v) -> ((ContainerActivity) (getActivity())).navigate(VKUIFragment.create(app.mobile_iframe_url)));
            }

            // Finds the largest title position strictly below this position, then indexes into
            // that catalog's items. With titles {0:A, 3:B}, position 5 picks 3, giving item 5-3-1
            // = 1 of B.
            private VkApp getApp(int position) {
                int best_diff = Integer.MAX_VALUE;
                int value = -1;

                for (Map.Entry<Integer, String> entry : titles.entrySet()) {
                    int k = entry.getKey();
                    int diff = position - k;

                    // diff <= 0 skips a title at this very position, and diff >= best_diff keeps
                    // only the closest title found so far.
                    if (k > position || diff >= best_diff || diff <= 0)
                        continue;

                    value = k;
                    best_diff = diff;
                }

                VkAppCatalog catalog = getCatalog(titles.get(value));
                return catalog.items.get(position - value - 1);
            }

            @Override
            public int getItemCount() {
                // Counts one title row plus the items of each catalog; for A with 2 apps and B
                // with 3 apps this gives 7.
                int size = 0;
                for (VkAppCatalog catalog : vkAppCatalogs) {
                    size += catalog.items.size() + 1;
                }
                return size;
            }

            @Override
            public long getItemId(int i) {
                // Title rows use their negated position as id, and app rows use the app's own id,
                // as required by setHasStableIds(true).
                return titles.containsKey(i) ? -i : getApp(i).id;
            }
        };
        adapter.setHasStableIds(true);
        return adapter;
    }

    @Override
    public boolean scrollToTop() {
        recycler.smoothScrollToPosition(0);
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private VkAppCatalog getCatalog(String id) {
        for (VkAppCatalog catalog : vkAppCatalogs) {
            if (catalog.id.equals(id))
                return catalog;
        }
        return null;
    }

    @Override
    protected void onLoad() {
        setLoading(true);
        // The callback's results are posted to the handler, so the lists the adapter reads are
        // changed on that thread.
        new AppsGetVkApps().exec(new ApiCallback<AppsGetVkApps.Result>() {
            @Override
            public void onSuccess(AppsGetVkApps.Result result) {
                getHandler().post(() -> {
                // A first load or a reload replaces the catalogs, and later loads append to them.
                if (offset == 0)
                    vkAppCatalogs.clear();

                vkAppCatalogs.addAll(result.apps);
                titles.clear();

                // This local offset is the running adapter position and hides the field: each
                // catalog takes one title row plus its items.
                int offset = 0;
                for (VkAppCatalog c : vkAppCatalogs) {
                    titles.put(offset, c.id);
                    offset++;
                    offset += c.items.size();
                }

                getHandler().post(VkAppsFragment.this::onLoaded);
                VkAppsFragment.this.offset += 100;
                // A result of fewer than 100 catalogs stops further loading until onReload sets
                // canLoadMore back to true.
                if (result.apps.size() < 100)
                    canLoadMore = false;
                });
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                // Failure is logged, and the error state is shown on the handler.
                getHandler().post(VkAppsFragment.this::onError);
            }
        });
    }

    @Override
    public int getTitleResId() {
        return R.string.menu_vkapps;
    }

    /**
     * Holds the title, description and icon views of one vkapp_item row.
     */
    protected class AppHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView subtitle;
        private SimpleDraweeView icon;

        public AppHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.vkapp_item, parent, false));
            title = itemView.findViewById(R.id.va_title);
            subtitle = itemView.findViewById(R.id.va_data);
            icon = itemView.findViewById(R.id.va_image);
        }
    }

    @Override
    protected boolean hideWhenLoading() {
        // Returning false keeps the list on screen while a load is running.
        return false;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }
}
