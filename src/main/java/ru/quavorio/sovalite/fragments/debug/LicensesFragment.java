package ru.quavorio.sovalite.fragments.debug;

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

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.fragments.base.ToolbarFragment;
import ru.quavorio.sovalite.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.utils.general.ViewUtils;

public class LicensesFragment extends ToolbarFragment {
	private RecyclerView recycler;
	private List<Data> holders = new ArrayList<>();

	public LicensesFragment() {
		// Any failure while reading or parsing ends the loop, and only the entries added before it
		// are shown.
		try {
			InputStream stream = SVApp.instance.getResources().getAssets().open("licenses.json");
			byte[] buffer = new byte[stream.available()];
			stream.read(buffer);
			stream.close();
			String json = new String(buffer, "UTF-8");
			JSONObject jsonDoc = new JSONObject(json);
			JSONObject templates = jsonDoc.getJSONObject("templates");
			JSONArray licenses = jsonDoc.getJSONArray("licenses");
			for (int i = 0; i < licenses.length(); i++) {
				Data data = new Data();
				JSONObject jsonLicense = licenses.getJSONObject(i);
				data.title = jsonLicense.getString("name");
				data.text = templates.getString(jsonLicense.getString("template"))
						.replace("%copyright%", jsonLicense.getString("copyright"));
				holders.add(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@NotNull
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		FrameLayout contentFrame = view.findViewById(R.id.container);
		recycler = new RecyclerView(inflater.getContext());
		recycler.setLayoutManager(new FastScrollLinearLayoutManager(inflater.getContext()));
		recycler.setAdapter(wrapAdapter(new RecyclerView.Adapter() {
			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				View v = LayoutInflater.from(getActivity()).inflate(R.layout.license_card, parent, false);
				return new RecyclerView.ViewHolder(v) {
				};
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
				View v = holder.itemView;
				Data data = holders.get(position);
				((TextView) v.findViewById(R.id.license_name)).setText(data.title);
				((TextView) v.findViewById(R.id.license_text)).setText(data.text);
				// Turns web addresses inside the license text into clickable links; this runs on
				// every bind because holders are reused.
				Linkify.addLinks(((TextView) v.findViewById(R.id.license_text)), Linkify.WEB_URLS);
			}

			@Override
			public int getItemCount() {
				return holders.size();
			}
		}));
		contentFrame.addView(recycler);
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after onCreateView, which is where recycler is created.
		ViewUtils.attachShadow(recycler, toolbarStroke);
	}

	@Override
	public int getTitleResId() {
		return R.string.licenses;
	}

	private class Data {
		String title;
		String text;
	}
}
