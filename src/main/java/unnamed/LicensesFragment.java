/*
 * Shows a scrolling list of licences read from the licenses.json asset; each licence has a name
 * and a text built from a shared template. The constructor parses the asset once into licenses.
 * onCreateView adds a RecyclerView, with its adapter passed through wrapAdapter, to the content
 * container of the parent's layout, and onViewCreated ties the scroll fade to that list.
 */
package unnamed;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.recycler.FastScrollLinearLayoutManager;

public class LicensesFragment extends ToolbarTextFragment {
    private RecyclerView recyclerView;

    private List<License> licenses = new ArrayList<>();

    /**
     * Parsing runs when the fragment is constructed and reads assets through the application
     * instance, so it does not need an attached fragment. Any exception is printed and swallowed:
     * licences parsed before the failure stay in the list and the rest are missing.
     */
    public LicensesFragment() {
        try {
            InputStream is = SVApp.instance.getResources().getAssets().open("licenses.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            JSONObject json = new JSONObject(new String(buffer, "UTF-8"));
            JSONObject templates = json.getJSONObject("templates");
            JSONArray licensesJson = json.getJSONArray("licenses");
            for (int i = 0; i < licensesJson.length(); i++) {
                License license = new License();
                JSONObject jsonLicense = licensesJson.getJSONObject(i);
                license.name = jsonLicense.getString("name");
                license.text = templates.getString(jsonLicense.getString("template"))
                        .replace("%copyright%", jsonLicense.getString("copyright"));
                licenses.add(license);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the toolbar layout, and the list is added as a child of its
        // content_container frame.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout viewRoot = view.findViewById(R.id.content_container);
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new FastScrollLinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(wrapAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_view_item, viewGroup, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
                View view = holder.itemView;
                License license = licenses.get(pos);
                ((TextView) view.findViewById(R.id.item_title)).setText(license.name);
                ((TextView) view.findViewById(R.id.item_subtitle)).setText(license.text);
                // Web addresses in the licence text become tappable links.
                Linkify.addLinks((TextView) view.findViewById(R.id.item_subtitle), Linkify.WEB_URLS);
            }

            @Override
            public int getItemCount() {
                return licenses.size();
            }
        }));
        viewRoot.addView(recyclerView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // contentView comes from the parent class, and recyclerView was set in onCreateView, which
        // runs before this.
        UiHelper.attachScrollFade(recyclerView, contentView);
    }

    @Override
    public int getTitleRes() {
        return R.string.licenses;
    }

    private class License {
        String name;
        String text;
    }
}
