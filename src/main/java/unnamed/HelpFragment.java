/*
 * Shows the mini app catalog as one flat list in which section titles and apps alternate in server
 * order. loadData fetches the sections, flattens each into a title followed by its apps, and swaps
 * the list on the main thread. The adapter tells titles from apps by the row's class and uses a
 * separate layout for each. A back press scrolls to the top.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;

/**
 * The mini app catalog (bottom tab "VK apps"): every section of apps.getVkApps as a title row
 * followed by its apps; tapping an app opens it in a VkWebAppFragment.
 */
public class HelpFragment extends RecyclerListFragment implements BackPressHandler {
    /**
     * Section titles (String) and apps (VkApp) in the order they are shown.
     */
    private List<Object> rows = new ArrayList<>();

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // View type 1 marks a section title and 0 an app, matching getItemViewType.
                int layout = viewType == 1 ? R.layout.vkapp_section_title : R.layout.vkapp_item;
                // An empty anonymous subclass is needed because RecyclerView.ViewHolder is
                // abstract.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                Object row = rows.get(position);
                // A title row casts the holder's root view to TextView, so the title layout's root
                // must be a TextView.
                if (row instanceof String) {
                    ((TextView) holder.itemView).setText((String) row);
                    return;
                }
                VkApp app = (VkApp) row;
                ((TextView) holder.itemView.findViewById(R.id.va_title)).setText(app.title);
                ((SimpleDraweeView) holder.itemView.findViewById(R.id.va_image)).setImageURI(app.icon);
                // The click listener is reset on every bind, so a recycled holder opens the app it
                // currently shows.
                holder.itemView.setOnClickListener(v -> showFragment(VkWebAppFragment.newInstance(app)));
            }

            @Override
            public int getItemViewType(int position) {
                return rows.get(position) instanceof String ? 1 : 0;
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        };
    }

    @Override
    protected void loadData() {
        new GetVkAppsRequest().exec(new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                // Sections A with apps a1 and a2 and B with b1 flatten to [A, a1, a2, B, b1];
                // positions 0 and 3 are titles.
                List<Object> loaded = new ArrayList<>();
                for (VkAppEntry entry : ((GetVkAppsRequest.VkAppList) result).apps) {
                    loaded.add(entry.title);
                    loaded.addAll(entry.items);
                }
                // The list is replaced whole; showContent rebinds the adapter on the main thread.
                getMainHandler().post(() -> rows = loaded);
                postShowContent();
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                postShowError();
            }
        });
    }

    @Override
    public boolean handleBackPress() {
        // Scrolls to the top and returns false, so the press is not reported as consumed.
        recyclerView.smoothScrollToPosition(0);
        return false;
    }

    @Override
    public int getTitleRes() {
        return R.string.menu_vkapps;
    }
}
