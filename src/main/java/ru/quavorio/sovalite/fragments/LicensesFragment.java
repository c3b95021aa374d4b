package ru.quavorio.sovalite.fragments;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.fragments.base.ToolbarFragment;
import ru.quavorio.sovalite.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.utils.ViewUtils;

public class LicensesFragment extends ToolbarFragment {
    private RecyclerView recycler;

    /**
     * Filled once in the constructor; if parsing stops partway, the entries added before the error
     * stay and the rest are missing.
     */
    private List<Data> holders = new ArrayList<>();

    public LicensesFragment() {
        super();
        try {
            InputStream is = SVApp.instance.getResources().getAssets().open("licenses.json");
            byte[] buf = new byte[is.available()];
            is.read(buf);
            is.close();
            JSONObject json = new JSONObject(new String(buf, "UTF-8"));
            JSONObject templates = json.getJSONObject("templates");
            JSONArray licenses = json.getJSONArray("licenses");
            for (int i = 0; i < licenses.length(); i++) {
                Data data = new Data();
                JSONObject obj = licenses.getJSONObject(i);
                data.title = obj.getString("name");
                data.text = templates.getString(obj.getString("template")).replace("%copyright%", obj.getString("copyright"));
                holders.add(data);
            }
        } catch (Exception e) {
            // An IO or JSON error is only logged, so the screen still opens with whatever was
            // parsed.
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout fl = v.findViewById(R.id.container);
        recycler = new RecyclerView(inflater.getContext());
        recycler.setLayoutManager(new FastScrollLinearLayoutManager(inflater.getContext()));
        recycler.setAdapter(wrapAdapter(new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View card = LayoutInflater.from(getActivity()).inflate(R.layout.license_card, parent, false);
                return new RecyclerView.ViewHolder(card) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                View v = holder.itemView;
                Data data = holders.get(position);
                ((TextView) v.findViewById(R.id.license_name)).setText(data.title);
                ((TextView) v.findViewById(R.id.license_text)).setText(data.text);
                // Run on every bind because the text is set again each time, turning web addresses
                // in the license text into links.
                Linkify.addLinks(((TextView) v.findViewById(R.id.license_text)), Linkify.WEB_URLS);
            }

            @Override
            public int getItemCount() {
                return holders.size();
            }
        }));
        fl.addView(recycler);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so recycler is already built when it is passed to attachShadow
        // with the base class's shadow view.
        ViewUtils.attachShadow(recycler, shadow);
    }

    @Override
    public int getTitleResId() {
        return R.string.licenses;
    }

    /**
     * One card's content: the license name used as the title and its expanded template text.
     */
    private class Data {
        String title;
        String text;
    }
}
