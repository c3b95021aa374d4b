/*
 * Renders a developer entry in settings with a fixed custom layout: title, an optional summary, an
 * avatar and a row of clickable link icons. setUserInfo and setAvatarUrl only store values and
 * call notifyChanged. The list then binds the row again, and onBindViewHolder pushes all stored
 * state into the views through bindViews. Each link icon opens its URL with an ACTION_VIEW intent.
 */
package ru.quavorio.sovalite.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.AvatarImageView;

import unnamed.ColorUtils2;

public class DeveloperPreference extends Preference {
	private String avatarUrl;
	private int userId;
	/**
	 * Starts as an empty array, so a bind before setUserInfo draws no link icons instead of
	 * failing.
	 */
	private Link[] links = new Link[0];

	/**
	 * Every constructor sets the same layout, so the view ids looked up in bindViews exist
	 * whichever constructor inflation uses.
	 */
	public DeveloperPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setLayoutResource(R.layout.preference_developer);
	}

	public DeveloperPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setLayoutResource(R.layout.preference_developer);
	}

	public DeveloperPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_developer);
	}

	public DeveloperPreference(Context context) {
		super(context);
		setLayoutResource(R.layout.preference_developer);
	}

	public int getUserId() {
		return userId;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		bindViews(holder.itemView);
	}

	/**
	 * Varargs: calling with only a user id gives an empty array, which clears the icons on the
	 * next bind. notifyChanged makes the list rebind so the new values show.
	 */
	public void setUserInfo(int userId, Link... links) {
		this.userId = userId;
		this.links = links;
		notifyChanged();
	}

	public void setAvatarUrl(String url) {
		this.avatarUrl = url;
		notifyChanged();
	}

	private void bindViews(View view) {
		((TextView) view.findViewById(android.R.id.title)).setText(getTitle());
		TextView summary = view.findViewById(android.R.id.summary);
		summary.setText(getSummary());
		// Hides the summary view for both a null and an empty summary, so no blank line is left
		// under the title.
		summary.setVisibility(getSummary() == null || getSummary().length() == 0 ? View.GONE : View.VISIBLE);

		AvatarImageView img = view.findViewById(R.id.developer_img);
		// The avatar gets the user id and the title text before the image URI is set.
		img.setAvatar(userId, getTitle().toString());
		img.setImageURI(avatarUrl);

		LinearLayout links = view.findViewById(R.id.links);
		// Row views are reused on every bind, so the old icons are removed first; without this
		// each rebind would add another copy of every link.
		links.removeAllViews();
		for (Link l : this.links)
			links.addView(createLinkView(l));
	}

	private View createLinkView(Link link) {
		ImageView view = new ImageView(getContext());
		// Icons are square, with side and padding taken from SVApp.dpToPx for 28 and 2.
		int size = SVApp.dpToPx(28.0F);
		view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		view.setImageResource(link.iconRes);
		view.setOnClickListener(v -> onLinkClick(link, v));
		view.setColorFilter(ColorUtils2.getColor(R.attr.colorControlNormal));
		int p = SVApp.dpToPx(2.0F);
		view.setPadding(p, p, p, p);
		return view;
	}

	private void onLinkClick(Link link, View v) {
		// Hands the URL to whatever activity handles ACTION_VIEW for it; the preference does not
		// check the URL itself.
		getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.url)));
	}

	/**
	 * Pairs a drawable resource for the icon with the URL that tapping it opens.
	 */
	public static final class Link {
		public int iconRes;
		public String url;

		public Link(int iconRes, String url) {
			this.iconRes = iconRes;
			this.url = url;
		}
	}
}
