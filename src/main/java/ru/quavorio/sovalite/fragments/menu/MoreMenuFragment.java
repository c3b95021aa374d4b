/*
 * Shows a user or group profile's details in a bottom sheet dialog. `create` stores a parcelable
 * `UserProfile` in the arguments, and `onCreate` reads it back. `compileData` then flattens the
 * profile into an ordered list of `DataElement` rows. The anonymous adapter built in
 * `onViewCreated` maps each row's `DataType` to a view type and binds it by position.
 * `AttachDialog` wraps the dialog's delegate with this fragment as its `ViewWrapper`, and
 * `onViewCreated(View)` sets the sheet's peek height and starts it collapsed.
 */
package ru.quavorio.sovalite.fragments.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.app.DelegateWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.fragments.base.SLBaseFragment;
import ru.quavorio.sovalite.fragments.profiles.ProfileFragment;
import ru.quavorio.sovalite.recycler.PaddingViewHolder;
import ru.quavorio.sovalite.utils.general.TextUtils;
import ru.quavorio.sovalite.view.AvatarImageView;

public class MoreMenuFragment extends AppCompatDialogFragment implements DelegateWrapper.ViewWrapper {

	/**
	 * Argument key shared by `create`, which writes the profile, and `onCreate`, which reads it.
	 */
	private static final String EXTRA_PROFILE = "profile";

	private UserProfile userProfile;

	/**
	 * Rows in display order, filled by `compileData` during `onCreate` and read by the adapter
	 * through position.
	 */
	private List<DataElement> data = new ArrayList<>();

	/**
	 * The order of the `add` calls here is the on-screen order. Example: a group with only a
	 * status and no links or contacts yields three rows: the status, a padder, then the username
	 * row.
	 */
	private void compileData() {
		if(!userProfile.status.isEmpty())
			data.add(new DataElement(R.drawable.ic_message_outline, userProfile.status));
		if(!userProfile.description.isEmpty())
			data.add(new DataElement(R.drawable.ic_article_24, userProfile.description));
		// The padder separates status and description from the username only when at least one of
		// them was shown.
		if(!userProfile.status.isEmpty() || !userProfile.description.isEmpty())
			data.add(new DataElement(DataElement.DataType.PADDER));
		data.add(new DataElement(DataElement.DataType.USERNAME));
		// Birth date, home town, languages and life-position rows are added only for non-group
		// profiles.
		if(!userProfile.isGroup) {
			data.add(new DataElement(DataElement.DataType.PADDER));
			if(!userProfile.bdate.isEmpty())
				data.add(new DataElement(R.drawable.ic_gift_24, userProfile.bdate).nonSelectable());
			if(!userProfile.homeTown.isEmpty())
				data.add(new DataElement(R.drawable.home_city, userProfile.homeTown).nonSelectable());
			if(!userProfile.langs.isEmpty()) {
				data.add(new DataElement(DataElement.DataType.PADDER));
				// A `TITLE` row carries a string resource id as its object, and the adapter reads
				// it back with `getIntObject`.
				data.add(new DataElement(DataElement.DataType.TITLE).setObject(R.string.langs));
				for(String lang : userProfile.langs) {
					data.add(new DataElement(R.drawable.web, lang));
				}
			}
			// For the int fields, 0 means unset, so the life-position header appears only if at
			// least one field is set or a text field is non-empty.
			if(userProfile.alcohol != 0 || userProfile.smoking != 0 || userProfile.political != 0
					|| userProfile.lifeMain != 0 || userProfile.peopleMain != 0 || !userProfile.religion.isEmpty()
					|| !userProfile.inspiredBy.isEmpty()) {
				data.add(new DataElement(DataElement.DataType.PADDER));
				data.add(new DataElement(DataElement.DataType.TITLE).setObject(R.string.life_position));
				if(!userProfile.religion.isEmpty()) {
					data.add(new DataElement(DataElement.DataType.SUBTITLE).setObject(R.string.religion));
					// The `R.drawable.empty` icon marks a row whose icon the adapter hides,
					// dropping the title's start margin too.
					data.add(new DataElement(R.drawable.empty, userProfile.religion));
				}
				if(!userProfile.inspiredBy.isEmpty()) {
					data.add(new DataElement(DataElement.DataType.SUBTITLE).setObject(R.string.inspired_by));
					data.add(new DataElement(R.drawable.empty, userProfile.inspiredBy));
				}
				if(userProfile.political != 0) {
					data.add(new DataElement(DataElement.DataType.SUBTITLE).setObject(R.string.political_views));
					// The int fields are 1-based indices into their string arrays: `political` 3
					// selects element [2]. Each value must therefore lie between 1 and its array's
					// length.
					data.add(new DataElement(R.drawable.empty, getResources().getStringArray(R.array.personal_politics_options)
							[userProfile.political - 1]));
				}
				if(userProfile.peopleMain != 0) {
					data.add(new DataElement(DataElement.DataType.SUBTITLE).setObject(R.string.people_main));
					data.add(new DataElement(R.drawable.empty, getResources().getStringArray(R.array.personal_people_options)
							[userProfile.peopleMain - 1]));
				}
				if(userProfile.lifeMain != 0) {
					data.add(new DataElement(DataElement.DataType.SUBTITLE).setObject(R.string.life_main));
					data.add(new DataElement(R.drawable.empty, getResources().getStringArray(R.array.personal_life_options)
							[userProfile.lifeMain - 1]));
				}
				if(userProfile.smoking != 0) {
					data.add(new DataElement(DataElement.DataType.SUBTITLE).setObject(R.string.smoke_relation));
					// Smoking and alcohol share one options array, so their values index the same
					// labels.
					data.add(new DataElement(R.drawable.empty, getResources().getStringArray(R.array.personal_views_options)
							[userProfile.smoking - 1]));
				}
				if(userProfile.alcohol != 0) {
					data.add(new DataElement(DataElement.DataType.SUBTITLE).setObject(R.string.alco_relation));
					data.add(new DataElement(R.drawable.empty, getResources().getStringArray(R.array.personal_views_options)
							[userProfile.alcohol - 1]));
				}
			}
		}
		if(!userProfile.links.isEmpty() || !userProfile.contacts.isEmpty()) {
			if(!userProfile.links.isEmpty()) {
				data.add(new DataElement(DataElement.DataType.PADDER));
				data.add(new DataElement(DataElement.DataType.TITLE).setObject(R.string.links));
				for(UserProfile.Link link : userProfile.links) {
					// Each link becomes a bubble with its own photo, or a fixed fallback image
					// when `photo100` is empty. The `Link` itself is kept for the click handler.
					data.add(new DataElement(DataElement.DataType.BUBBLE).setObject(
							new DataElement.BubbleObject(
									link.photo100.isEmpty() ?
											String.format("https://%s/images/lnkouter.png", "vk.com")
											: link.photo100,
									link.name,
									link.desc,
									link
							)));
				}
			}
			if(!userProfile.contacts.isEmpty()) {
				data.add(new DataElement(DataElement.DataType.PADDER));
				data.add(new DataElement(DataElement.DataType.TITLE).setObject(R.string.contacts));
				for(UserProfile.Contact contact : userProfile.contacts) {
					// A contact with a nonzero `userId` takes its photo and name from
					// `contactProfiles`, which must hold an entry for that id. Its subtitle
					// appends email and phone on new lines, skipping empty ones: desc D, email E
					// and empty phone give "D\nE". Other contacts show the email as the title, or
					// the phone if there is no email, with the phone as subtitle only when the
					// email took the title.
					data.add(new DataElement(DataElement.DataType.BUBBLE).setObject(
							contact.userId != 0 ?
									new DataElement.BubbleObject(
											userProfile.contactProfiles.get(contact.userId).photo100,
											userProfile.contactProfiles.get(contact.userId).getName(),
											contact.desc
													+ (contact.email.isEmpty() ? "" : "\n" + contact.email)
													+ (contact.phone.isEmpty() ? "" : "\n" + contact.phone),
											contact
									)
									: new DataElement.BubbleObject(
									String.format("https://%s/images/contact.png", "vk.com"),
									contact.email.isEmpty() ? contact.phone : contact.email,
									!contact.email.isEmpty() ? contact.phone : "",
									contact
							)));
				}
			}
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Arguments are required, so the fragment must be built through `create`.
		if(args == null)
			throw new RuntimeException("Arguments is null!");
		userProfile = args.getParcelable(EXTRA_PROFILE);
		compileData();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.more_info_fragment, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The close button just dismisses the dialog.
		view.findViewById(R.id.more_close).setOnClickListener((v) -> dismiss());
		RecyclerView recycler = view.findViewById(R.id.more_recycler);
		recycler.setLayoutManager(new LinearLayoutManager(getContext()));
		recycler.setAdapter(new RecyclerView.Adapter() {
			// View-type ids returned by `getItemViewType`, which `onCreateViewHolder` turns back
			// into holders; the two switches must stay in step.
			private static final int TYPE_SIMPLE_INFO = 0;
			private static final int TYPE_PADDER = 1;
			private static final int TYPE_SCREEN_NAME = 2;
			private static final int TYPE_TITLE = 3;
			private static final int TYPE_BUBBLE = 4;
			private static final int TYPE_SUBTITLE = 5;

			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				switch (viewType) {
					case TYPE_PADDER:
						// Padder rows are an 8dp gap holder with nothing to bind.
						return new PaddingViewHolder(SVApp.dp(8));
					case TYPE_SCREEN_NAME:
						return new ScreenNameHolder(parent);
					case TYPE_TITLE:
						return new TitleHolder(parent);
					case TYPE_BUBBLE:
						return new BubbleHolder(parent);
					case TYPE_SUBTITLE:
						return new SubtitleHolder(parent);
					case TYPE_SIMPLE_INFO:
					// Unknown view types fall back to the simple holder, matching the default
					// branch of `getItemViewType`.
					default:
						return new SimpleInfoHolder(parent);
				}
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
				// The casts below are valid only because `getItemViewType` maps each `DataType` to
				// the holder created for it.
				DataElement element = data.get(position);
				switch (element.type) {
					case USERNAME:
						ScreenNameHolder screenNameHolder = (ScreenNameHolder) holder;
						screenNameHolder.title.setText(userProfile.username);
						// Tapping the username copies a profile URL built from the username to the
						// clipboard.
						screenNameHolder.itemView.setOnClickListener((v) -> TextUtils.copyTextToClipboard("https://vk.com/" + userProfile.username));
						break;
					case BUBBLE:
						BubbleHolder bubbleHolder = (BubbleHolder) holder;
						DataElement.BubbleObject obj = element.getBubbleObject();
						bubbleHolder.title.setText(obj.title);
						bubbleHolder.subtitle.setText(obj.subtitle);
						// A bubble object that is not a `Link` is treated as a `Contact`;
						// `compileData` only ever attaches one of the two.
						if(obj.isLink()) {
							UserProfile.Link link = obj.getLinkObject();
							bubbleHolder.avatar.setCurrentAvatar(link.id, link.name);
							bubbleHolder.itemView.setOnClickListener((v) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.url))));
						} else {
							bubbleHolder.avatar.clear();
							UserProfile.Contact contact = obj.getContactObject();
							bubbleHolder.itemView.setOnClickListener((v) -> {
								// A contact that is a user opens that profile through the parent
								// fragment, which must be an `SLBaseFragment`, and then closes
								// this sheet.
								if (contact.userId != 0) {
									((SLBaseFragment) Objects.requireNonNull(getParentFragment()))
											.navigate(ProfileFragment.createFragment(contact.userId));
									dismiss();
								} else {
									// If there is no email, the phone is dialed via "tel:". An
									// email with no URI scheme gets "mailto:" prepended, and one
									// that already has a scheme is used as is.
									String uri = contact.email.isEmpty() ? "tel:" + contact.phone
											: Uri.parse(contact.email).getScheme() == null ? "mailto:" + contact.email : contact.email;
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
								}
							});
						}
						// The image is set or reset on every bind, so a recycled holder never
						// keeps the previous row's picture.
						if(!obj.photo.isEmpty())
							bubbleHolder.avatar.setImageURI(obj.photo);
						else
							bubbleHolder.avatar.setController(null);
						break;
					case SIMPLE:
						SimpleInfoHolder simpleInfoHolder = (SimpleInfoHolder) holder;
						ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)simpleInfoHolder.title.getLayoutParams();
						// Visibility and margin are set in both branches because holders are
						// reused, and a row would otherwise inherit the previous row's layout.
						if(element.res == R.drawable.empty) {
							simpleInfoHolder.icon.setVisibility(View.GONE);
							lp.setMarginStart(0);
						} else {
							simpleInfoHolder.icon.setImageResource(element.res);
							lp.setMarginStart(SVApp.dp(12));
							simpleInfoHolder.icon.setVisibility(View.VISIBLE);
						}
						simpleInfoHolder.title.setText(element.getStringObject());
						// Selectability is also reapplied per bind for the same reuse reason.
						simpleInfoHolder.title.setTextIsSelectable(element.selectable);
						break;
					case TITLE:
						((TextView) holder.itemView).setText(element.getIntObject());
						break;
					case SUBTITLE:
						((TextView) holder.itemView).setText(element.getIntObject());
						break;
				}
			}

			@Override
			public int getItemViewType(int position) {
				DataElement element = data.get(position);
				switch (element.type) {
					case USERNAME:
						return TYPE_SCREEN_NAME;
					case BUBBLE:
						return TYPE_BUBBLE;
					case TITLE:
						return TYPE_TITLE;
					case SUBTITLE:
						return TYPE_SUBTITLE;
					case PADDER:
						return TYPE_PADDER;
					default:
						return TYPE_SIMPLE_INFO;
				}
			}

			@Override
			public int getItemCount() {
				return data.size();
			}

			class SimpleInfoHolder extends RecyclerView.ViewHolder {
				TextView title;
				AppCompatImageView icon;

				SimpleInfoHolder(@NonNull ViewGroup parent) {
					super(LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_more_holder, parent, false));
					title = itemView.findViewById(R.id.more_title);
					icon = itemView.findViewById(R.id.more_icon);
				}
			}

			class ScreenNameHolder extends RecyclerView.ViewHolder {
				TextView title;

				ScreenNameHolder(@NonNull ViewGroup parent) {
					super(LayoutInflater.from(parent.getContext()).inflate(R.layout.screen_name_more_holder, parent, false));
					title = itemView.findViewById(R.id.more_title);
				}
			}

			class BubbleHolder extends RecyclerView.ViewHolder {
				TextView title;
				TextView subtitle;
				AvatarImageView avatar;

				BubbleHolder(@NonNull ViewGroup parent) {
					super(LayoutInflater.from(parent.getContext()).inflate(R.layout.bubble_more_holder, parent, false));
					title = itemView.findViewById(R.id.more_title);
					subtitle = itemView.findViewById(R.id.more_subtitle);
					avatar = itemView.findViewById(R.id.more_avatar);
				}
			}

			class TitleHolder extends RecyclerView.ViewHolder {
				TitleHolder(@NonNull ViewGroup parent) {
					super(LayoutInflater.from(parent.getContext()).inflate(R.layout.more_title, parent, false));
				}
			}

			class SubtitleHolder extends RecyclerView.ViewHolder {
				SubtitleHolder(@NonNull ViewGroup parent) {
					super(LayoutInflater.from(parent.getContext()).inflate(R.layout.more_subtitle, parent, false));
				}
			}
		});
	}

	// region Delegate wrapper

	private class AttachDialog extends BottomSheetDialog {
		/**
		 * Created on the first `getDelegate` call and reused afterwards, wrapping the dialog's own
		 * delegate with this fragment as the `ViewWrapper`.
		 */
		private DelegateWrapper wrapper;

		AttachDialog(Context context) {
			super(context);
		}

		@Override
		public AppCompatDelegate getDelegate() {
			if (wrapper == null)
				wrapper = new DelegateWrapper(super.getDelegate(), MoreMenuFragment.this);
			return wrapper;
		}
	}

	// endregion

	// region Bottom sheet dialog

	public void show(FragmentManager manager) {
		// Shows the dialog under this fragment's current tag.
		super.show(manager, getTag());
	}

	@NotNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Returning `AttachDialog` rather than a plain sheet dialog is what installs the wrapped
		// delegate.
		return new AttachDialog(getContext());
	}

	@Override
	public void onViewCreated(View contentView) {
		// The peek height is 70% of the display height: a 2000px-tall display gives 1400px.
		BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout)contentView.findViewById(R.id.design_bottom_sheet));
		Point point = new Point();
		// Needs an attached activity to measure the display.
		Objects.requireNonNull(getActivity()).getWindowManager().getDefaultDisplay().getSize(point);
		behavior.setPeekHeight((int)(point.y * 0.7F));
		// With collapsing not skipped and the state set to collapsed, the sheet opens at the peek
		// height and can be dragged up from there.
		behavior.setSkipCollapsed(false);
		behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
	}

	// endregion

	public static MoreMenuFragment create(UserProfile profile) {
		// The factory sets the arguments that `onCreate` requires; using the bare constructor
		// leads to the exception there.
		MoreMenuFragment fragment = new MoreMenuFragment();
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_PROFILE, profile);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * One list row. What `object` holds depends on `type`: a `String` for `SIMPLE`, a string
	 * resource id for `TITLE` and `SUBTITLE`, a `BubbleObject` for `BUBBLE`, and nothing for
	 * `PADDER` and `USERNAME`. The getters cast without checks, so a mismatch throws
	 * `ClassCastException`.
	 */
	private static class DataElement {
		private DataType type;
		/**
		 * Icon drawable for `SIMPLE` rows; it stays 0 for rows built with the type-only
		 * constructor.
		 */
		private int res;
		private Object object;
		private boolean selectable = true;

		DataElement(DataType type) {
			this.type = type;
		}

		/**
		 * Always builds a `SIMPLE` row holding an icon and its text.
		 */
		DataElement(int res, String s) {
			this.res = res;
			object = s;
			type = DataType.SIMPLE;
		}

		/**
		 * Returns this, so it can be chained after the constructor, as `nonSelectable` is.
		 */
		DataElement setObject(Object object) {
			this.object = object;
			return this;
		}

		DataElement nonSelectable() {
			selectable = false;
			return this;
		}

		String getStringObject() {
			return (String)object;
		}

		int getIntObject() {
			return (int)object;
		}

		BubbleObject getBubbleObject() {
			return (BubbleObject)object;
		}

		/**
		 * The declaration order is not the view-type numbering; the adapter's `getItemViewType`
		 * defines that mapping.
		 */
		private enum  DataType {
			SIMPLE,
			PADDER,
			USERNAME,
			TITLE,
			SUBTITLE,
			BUBBLE
		}

		/**
		 * Bubble content: a photo URL that may be empty, a title and subtitle, plus the `Link` or
		 * `Contact` used on click.
		 */
		private static class BubbleObject {
			String photo;
			String title;
			String subtitle;
			Object object;

			BubbleObject(String photo, String title, String subtitle, Object object) {
				this.photo = photo;
				this.title = title;
				this.subtitle = subtitle;
				this.object = object;
			}

			/**
			 * The runtime type of `object` alone decides which click behavior the adapter wires
			 * up.
			 */
			boolean isLink() {
				return object instanceof UserProfile.Link;
			}

			UserProfile.Link getLinkObject() {
				return (UserProfile.Link)object;
			}

			UserProfile.Contact getContactObject() {
				return (UserProfile.Contact)object;
			}
		}
	}
}
