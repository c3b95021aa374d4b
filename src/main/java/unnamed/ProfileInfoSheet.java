/*
 * Shows the details of one UserProfile in a bottom sheet. newInstance puts the profile in the
 * arguments, onCreate reads it back, and buildItems turns it into a flat list of InfoItem rows,
 * each tagged with an ItemType. onViewCreated binds that list to a RecyclerView whose adapter maps
 * each type to a view type number and a holder class. onCreateDialog returns a BottomSheetDialog
 * subclass that calls setupSheet once its content view is set, fixing the collapsed height at 70%
 * of the display. Row taps copy the profile link, open another profile through the parent
 * fragment, or start a view intent for links and contacts.
 */
package unnamed;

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
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.view.AvatarImageView;
import ru.quavorio.sovalite.view.recycler.PaddingViewHolder;

public class ProfileInfoSheet extends AppCompatDialogFragment {
    /**
     * Null until onCreate reads it from the arguments.
     */
    private UserProfile profile;
    /**
     * Filled once in onCreate and only read by the adapter afterwards; list order is the display
     * order.
     */
    private List<InfoItem> items = new ArrayList<>();

    public static ProfileInfoSheet newInstance(UserProfile profile) {
        ProfileInfoSheet fragment = new ProfileInfoSheet();
        Bundle args = new Bundle();
        // Kept in the arguments under "profile" so onCreate can restore it when the fragment is
        // recreated.
        args.putParcelable("profile", profile);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Appends rows in display order: status and description, the screen name, then for people only
     * birth date, home town, relation, languages, avatar date and views, and finally links and
     * contacts for any profile. Optional rows are skipped when their field is empty or zero, and
     * most sections open with a PADDER spacer. items is never cleared here, so a second call would
     * append duplicates.
     */
    private void buildItems() {
        if (!profile.status.isEmpty()) {
            items.add(new InfoItem(R.drawable.ic_message, profile.status));
        }
        if (!profile.description.isEmpty()) {
            items.add(new InfoItem(R.drawable.ic_summarize, profile.description));
        }
        // A spacer follows only if status or description produced a row; otherwise the screen name
        // stays at the top with no gap above it.
        if (!profile.status.isEmpty() || !profile.description.isEmpty()) {
            items.add(new InfoItem(InfoItem.ItemType.PADDER));
        }
        items.add(new InfoItem(InfoItem.ItemType.USERNAME));
        if (!profile.isGroup) {
            items.add(new InfoItem(InfoItem.ItemType.PADDER));
            if (!profile.birthDate.isEmpty()) {
                // disableClick makes the text non-selectable, because the adapter passes clickable
                // to setTextIsSelectable.
                items.add(new InfoItem(R.drawable.ic_cake, profile.birthDate).disableClick());
            }
            if (!profile.homeTown.isEmpty()) {
                items.add(new InfoItem(R.drawable.ic_home, profile.homeTown).disableClick());
            }
            items.add(new InfoItem(InfoItem.ItemType.PADDER));
            String relationStr;
            // The relation code selects a string. For codes 2, 3, 4 and 7, isFemale picks between
            // two wordings, and the partner's dative name is formatted in when a partner exists.
            // Codes 5 and 8 only vary by partner, code 6 has a single wording, and 0 or any
            // unknown code falls to relation_null. Example: code 3 with a partner and isFemale
            // false gives married_male with the partner's dative name.
            switch (profile.relation) {
                case 1:
                    if (profile.isFemale) {
                        relationStr = getString(R.string.profile_info_relation_not_married_female);
                    } else {
                        relationStr = getString(R.string.profile_info_relation_not_married);
                    }
                    break;
                case 2:
                    if (profile.relationPartner != null) {
                        if (profile.isFemale) {
                            relationStr = getString(R.string.profile_info_relation_engaged_female, profile.relationPartner.getDativeName());
                        } else {
                            relationStr = getString(R.string.profile_info_relation_engaged_male, profile.relationPartner.getDativeName());
                        }
                    } else {
                        if (profile.isFemale) {
                            relationStr = getString(R.string.profile_info_relation_engaged_noname_female);
                        } else {
                            relationStr = getString(R.string.profile_info_relation_engaged_noname_male);
                        }
                    }
                    break;
                case 3:
                    if (profile.relationPartner != null) {
                        if (profile.isFemale) {
                            relationStr = getString(R.string.profile_info_relation_married_female, profile.relationPartner.getDativeName());
                        } else {
                            relationStr = getString(R.string.profile_info_relation_married_male, profile.relationPartner.getDativeName());
                        }
                    } else {
                        if (profile.isFemale) {
                            relationStr = getString(R.string.profile_info_relation_married_noname_female);
                        } else {
                            relationStr = getString(R.string.profile_info_relation_married_noname_male);
                        }
                    }
                    break;
                case 5:
                    if (profile.relationPartner != null) {
                        relationStr = getString(R.string.profile_info_relation_complicated_with, profile.relationPartner.getDativeName());
                    } else {
                        relationStr = getString(R.string.profile_info_relation_complicated);
                    }
                    break;
                case 4:
                    if (profile.relationPartner != null) {
                        if (profile.isFemale) {
                            relationStr = getString(R.string.profile_info_relation_active_female, profile.relationPartner.getDativeName());
                        } else {
                            relationStr = getString(R.string.profile_info_relation_active_male, profile.relationPartner.getDativeName());
                        }
                    } else {
                        if (profile.isFemale) {
                            relationStr = getString(R.string.profile_info_relation_active_noname_female);
                        } else {
                            relationStr = getString(R.string.profile_info_relation_active_noname_male);
                        }
                    }
                    break;
                case 6:
                    relationStr = getString(R.string.profile_info_relation_searching);
                    break;
                case 7:
                    if (profile.relationPartner != null) {
                        if (profile.isFemale) {
                            relationStr = getString(R.string.profile_info_relation_in_love_female, profile.relationPartner.getDativeName());
                        } else {
                            relationStr = getString(R.string.profile_info_relation_in_love_male, profile.relationPartner.getDativeName());
                        }
                    } else {
                        if (profile.isFemale) {
                            relationStr = getString(R.string.profile_info_relation_in_love_noname_female);
                        } else {
                            relationStr = getString(R.string.profile_info_relation_in_love_noname_male);
                        }
                    }
                    break;
                case 8:
                    if (profile.relationPartner != null) {
                        relationStr = getString(R.string.profile_info_relation_civil_union, profile.relationPartner.getDativeName());
                    } else {
                        relationStr = getString(R.string.profile_info_relation_civil_union_noname);
                    }
                    break;
                case 0:
                default:
                    relationStr = getString(R.string.profile_info_relation_null);
                    break;
            }

            // With a partner, the relation is one BUBBLE row whose payload is the partner profile,
            // so tapping it opens that profile. Without a partner, it is a title row plus a plain
            // text row.
            if (profile.relationPartner != null) {
                items.add(new InfoItem(InfoItem.ItemType.BUBBLE).setValue(new InfoItem.BubbleData(profile.relationPartner.photo100, getString(R.string.profile_info_relation_title), relationStr, profile.relationPartner)));
            } else {
                items.add(new InfoItem(InfoItem.ItemType.TITLE).setValue(R.string.profile_info_relation_title));
                items.add(new InfoItem(R.drawable.ic_nope, relationStr).disableClick());
            }
            if (!profile.languages.isEmpty()) {
                items.add(new InfoItem(InfoItem.ItemType.PADDER));
                items.add(new InfoItem(InfoItem.ItemType.TITLE).setValue(R.string.settings_language));
                for (String language: profile.languages) {
                    items.add(new InfoItem(R.drawable.ic_globe, language));
                }
            }
            if (profile.avatar != null) {
                items.add(new InfoItem(InfoItem.ItemType.PADDER));
                items.add(new InfoItem(InfoItem.ItemType.TITLE).setValue(R.string.profile_info_avatar_title));
                // The avatar timestamp is divided by 1000 before formatting, e.g. 1700000000000
                // becomes 1700000000.
                items.add(new InfoItem(R.drawable.ic_calendar, TimeFormatUtils.formatRelativeTime(SVApp.instance, profile.avatar.createdAt / 1000L)));
            }
            // The views header is added only when at least one of the seven fields is set.
            if (profile.alcohol != 0 || profile.smoking != 0 || profile.political != 0 || profile.lifeMain != 0 || profile.peopleMain != 0 || !profile.religion.isEmpty() || !profile.inspiredBy.isEmpty()) {
                items.add(new InfoItem(InfoItem.ItemType.PADDER));
                items.add(new InfoItem(InfoItem.ItemType.TITLE).setValue(R.string.profile_info_views_title));
                if (!profile.religion.isEmpty()) {
                    items.add(new InfoItem(InfoItem.ItemType.SUBTITLE).setValue(R.string.profile_info_views_religion));
                    items.add(new InfoItem(R.drawable.ic_nope, profile.religion));
                }
                if (!profile.inspiredBy.isEmpty()) {
                    items.add(new InfoItem(InfoItem.ItemType.SUBTITLE).setValue(R.string.profile_info_views_inspired));
                    items.add(new InfoItem(R.drawable.ic_nope, profile.inspiredBy));
                }
                if (profile.political != 0) {
                    items.add(new InfoItem(InfoItem.ItemType.SUBTITLE).setValue(R.string.profile_info_views_political));
                    // The codes are 1-based positions in the string array: political 1 reads index
                    // 0, political 3 reads index 2.
                    items.add(new InfoItem(R.drawable.ic_nope, this.getResources().getStringArray(R.array.views_political)[profile.political - 1]));
                }
                if (profile.peopleMain != 0) {
                    items.add(new InfoItem(InfoItem.ItemType.SUBTITLE).setValue(R.string.profile_info_views_people_main));
                    items.add(new InfoItem(R.drawable.ic_nope, this.getResources().getStringArray(R.array.views_people_main)[profile.peopleMain - 1]));
                }
                if (profile.lifeMain != 0) {
                    items.add(new InfoItem(InfoItem.ItemType.SUBTITLE).setValue(R.string.profile_info_views_life_main));
                    items.add(new InfoItem(R.drawable.ic_nope, this.getResources().getStringArray(R.array.views_life_main)[profile.lifeMain - 1]));
                }
                if (profile.smoking != 0) {
                    items.add(new InfoItem(InfoItem.ItemType.SUBTITLE).setValue(R.string.profile_info_views_smoking));
                    // Smoking and alcohol share the views_habits array.
                    items.add(new InfoItem(R.drawable.ic_nope, this.getResources().getStringArray(R.array.views_habits)[profile.smoking - 1]));
                }
                if (profile.alcohol != 0) {
                    items.add(new InfoItem(InfoItem.ItemType.SUBTITLE).setValue(R.string.profile_info_views_alcohol));
                    items.add(new InfoItem(R.drawable.ic_nope, this.getResources().getStringArray(R.array.views_habits)[profile.alcohol - 1]));
                }
            }
        }
        // With neither links nor contacts there is nothing more to append.
        if (profile.links.isEmpty() && profile.contacts.isEmpty()) {
            return;
        }
        if (!profile.links.isEmpty()) {
            items.add(new InfoItem(InfoItem.ItemType.PADDER));
            items.add(new InfoItem(InfoItem.ItemType.TITLE).setValue(R.string.profile_info_links_title));
            for (UserProfile.ProfileLink link: profile.links) {
                // A link with no photo gets a fixed fallback image URL. The link is the payload,
                // so the adapter binds it as a link.
                items.add(new InfoItem(InfoItem.ItemType.BUBBLE).setValue(new InfoItem.BubbleData(link.photo100.isEmpty() ? String.format("https://%s/images/lnkouter.png", "vk.com") : link.photo100, link.name, link.desc, link)));
            }
        }
        if (!profile.contacts.isEmpty()) {
            items.add(new InfoItem(InfoItem.ItemType.PADDER));
            items.add(new InfoItem(InfoItem.ItemType.TITLE).setValue(R.string.profile_info_contacts_title));
            for (UserProfile.Contact contact: profile.contacts) {
                InfoItem.BubbleData data;
                // A contact with a user id takes its photo and name from contactProfiles. Its
                // subtitle joins desc with email and phone on new lines, each only when non-empty,
                // e.g. desc "Work", email "" and phone "555" give "Work\n555".
                if (contact.userId != 0) {
                    UserProfile userProfile = profile.contactProfiles.get(contact.userId);
                    data = new InfoItem.BubbleData(userProfile.photo100, userProfile.getFullName(),
                            contact.desc + (contact.email.isEmpty() ? "" : "\n" + contact.email)
                                    + (contact.phone.isEmpty() ? "" : "\n" + contact.phone), contact
                    );
                } else {
                    // Without a user, the title is the email, or the phone when the email is
                    // empty. The subtitle is then the phone or stays empty, e.g. email "" and
                    // phone "123" give title "123" and subtitle "".
                    data = new InfoItem.BubbleData(String.format("https://%s/images/contact.png", "vk.com"),
                            contact.email.isEmpty() ? contact.phone : contact.email,
                            contact.email.isEmpty() ? "" : contact.phone, contact
                    );
                }
                // Each contact becomes a BUBBLE row with the Contact as payload, whether or not it
                // has a user id.
                items.add(new InfoItem(InfoItem.ItemType.BUBBLE).setValue(data));
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            // Arguments are only set by newInstance, so creating the sheet any other way fails
            // here.
            throw new RuntimeException("Arguments is null!");
        }
        profile = args.getParcelable("profile");
        // The rows are built before the view exists, so the adapter sees the complete list from
        // its first bind.
        buildItems();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_profile_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.actionButton).setOnClickListener(this::onCloseClick);
        RecyclerView rv = view.findViewById(R.id.list);

        rv.setLayoutManager(new LinearLayoutManager(this.getContext()));
        rv.setAdapter(new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // These numbers must match getItemViewType: 0 SIMPLE, 1 PADDER (an 8 dp spacer), 2
                // USERNAME, 3 TITLE, 4 BUBBLE, 5 SUBTITLE.
                switch (viewType) {
                    case 1:
                        return new PaddingViewHolder(SVApp.dpToPx(8.0F));
                    case 2:
                        return new UserHolder(parent);
                    case 3:
                        return new TitleHolder(parent);
                    case 4:
                        return new BubbleHolder(parent);
                    case 5:
                        return new SubtitleHolder(parent);
                    case 0:
                    default:
                        return new SimpleHolder(parent);
                }
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                InfoItem infoItem = items.get(position);
                // Each cast below relies on getItemViewType having given this type the matching
                // holder.
                switch (infoItem.type) {
                    case SIMPLE: {
                        SimpleHolder simpleHolder = (SimpleHolder) holder;
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) simpleHolder.textView.getLayoutParams();
                        // ic_nope — элемент без иконки
                        if (infoItem.iconRes == R.drawable.ic_nope) {
                            simpleHolder.iconView.setVisibility(View.GONE);
                            // Holders are recycled, so the margin and icon visibility are set in
                            // both branches.
                            layoutParams.setMarginStart(0);
                        } else {
                            simpleHolder.iconView.setImageResource(infoItem.iconRes);
                            layoutParams.setMarginStart(SVApp.dpToPx(12.0F));
                            simpleHolder.iconView.setVisibility(View.VISIBLE);
                        }
                        simpleHolder.textView.setText(infoItem.getText());
                        simpleHolder.textView.setTextIsSelectable(infoItem.clickable);
                        break;
                    }
                    case PADDER:
                        break;
                    case USERNAME: {
                        UserHolder userHolder = (UserHolder) holder;
                        userHolder.nameView.setText(profile.screenName);
                        // Tapping the screen name copies a profile link built from screenName.
                        userHolder.itemView.setOnClickListener(this::copyProfileLink);
                        break;
                    }
                    case TITLE:
                        ((TextView)((TitleHolder) holder).itemView).setText(infoItem.getTitleRes());
                        break;
                    case BUBBLE: {
                        BubbleHolder bubbleHolder = (BubbleHolder) holder;
                        InfoItem.BubbleData bubbleData = infoItem.getBubble();
                        bubbleHolder.title.setText(bubbleData.title);
                        bubbleHolder.subtitle.setText(bubbleData.subtitle);
                        // The payload decides the action: a UserProfile opens that profile, a link
                        // gets an avatar from its id and name and opens its URL, and anything else
                        // is treated as a Contact.
                        if (bubbleData.payload instanceof UserProfile) {
                            bubbleHolder.itemView.setOnClickListener((v) -> this.openProfileFromBubble(bubbleData, v));
                        } else if (bubbleData.isLink()) {
                            UserProfile.ProfileLink link = bubbleData.getLink();
                            bubbleHolder.avatar.setAvatar(link.id, link.name);
                            bubbleHolder.itemView.setOnClickListener((v) -> this.openLinkFromBubble(link, v));
                        } else {
                            bubbleHolder.avatar.clearAvatar();
                            UserProfile.Contact contact = bubbleData.getContact();
                            bubbleHolder.itemView.setOnClickListener((v) -> this.openContactFromBubble(contact, v));
                        }
                        if (!bubbleData.imageUrl.isEmpty()) {
                            bubbleHolder.avatar.setImageURI(bubbleData.imageUrl);
                        } else {
                            // The controller is cleared so a recycled holder does not keep the
                            // previous row's image.
                            bubbleHolder.avatar.setController(null);
                        }
                        break;
                    }
                    case SUBTITLE: {
                        ((TextView)((SubtitleHolder) holder).itemView).setText(infoItem.getTitleRes());
                        break;
                    }
                }
            }

            private void copyProfileLink(View v) {
                TextUtils2.copyToClipboard("https://vk.com/" + profile.screenName);

            }

            // The sheet must be a child of a PaddedAdapterFragment; requireNonNull throws if there
            // is no parent. The sheet is dismissed after navigating.
            private void openProfileFromBubble(InfoItem.BubbleData data, View v) {
                ((PaddedAdapterFragment) Objects.requireNonNull(ProfileInfoSheet.this.getParentFragment()))
                        .showFragment(ProfileFragment.newInstance(((UserProfile) data.payload).id));
                dismiss();
            }

            private void openLinkFromBubble(UserProfile.ProfileLink link, View v) {
                // Opens the link's URL with a view intent.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.url)));
            }

            private void openContactFromBubble(UserProfile.Contact contact, View v) {
                // Contacts linked to a user open that user's profile, the same way a profile
                // bubble does.
                if (contact.userId != 0) {
                    ((PaddedAdapterFragment) Objects.requireNonNull(ProfileInfoSheet.this.getParentFragment()))
                            .showFragment(ProfileFragment.newInstance(contact.userId));
                    dismiss();
                } else {
                    String uri = contact.email.isEmpty() ? "tel:" + contact.phone
                            : Uri.parse(contact.email).getScheme() == null ? "mailto:" + contact.email : contact.email;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                }
            }

            @Override
            public int getItemViewType(int position) {
                switch (items.get(position).type) {
                    case SIMPLE:
                        return 0;
                    case PADDER:
                        return 1;
                    case USERNAME:
                        return 2;
                    case TITLE:
                        return 3;
                    case BUBBLE:
                        return 4;
                    case SUBTITLE:
                        return 5;
                }
                // The switch covers all six types, so this return is reached for none of them.
                return 0;
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            class SimpleHolder extends RecyclerView.ViewHolder {
                private TextView textView;
                private AppCompatImageView iconView;

                SimpleHolder(ViewGroup parent) {
                    super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_profile_info, parent, false));
                    textView = itemView.findViewById(R.id.title);
                    iconView = itemView.findViewById(R.id.icon);
                }
            }

            class UserHolder extends RecyclerView.ViewHolder {
                private TextView nameView;

                UserHolder(ViewGroup parent) {
                    super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_profile_username, parent, false));
                    nameView = itemView.findViewById(R.id.title);
                }
            }

            class BubbleHolder extends RecyclerView.ViewHolder {
                private TextView title;
                private TextView subtitle;
                private AvatarImageView avatar;

                BubbleHolder(ViewGroup parent) {
                    // Bubble rows reuse the chat list item layout.
                    super(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item, parent, false));
                    title = itemView.findViewById(R.id.title);
                    subtitle = itemView.findViewById(R.id.subtitle);
                    avatar = itemView.findViewById(R.id.chat_picture);
                }
            }

            class TitleHolder extends RecyclerView.ViewHolder {
                TitleHolder(ViewGroup parent) {
                    super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_profile_info_title, parent, false));
                }
            }

            class SubtitleHolder extends RecyclerView.ViewHolder {
                SubtitleHolder(ViewGroup parent) {
                    super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_profile_info_subtitle, parent, false));
                }
            }
        });
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Returns a bottom sheet dialog that hands its sheet to setupSheet() once the content is set.
        return new ProfileSheetDialog(getContext());
    }

    private class ProfileSheetDialog extends BottomSheetDialog {
        ProfileSheetDialog(@NonNull Context context) {
            super(context);
        }

        @Override
        public void setContentView(View view) {
            super.setContentView(view);
            // setupSheet runs after super.setContentView because the bottom sheet container is
            // looked up in the decor view the content was just placed in.
            setupSheet(getWindow().getDecorView());
        }
    }

    public void showIn(FragmentManager fm) {
        show(fm, getTag());
    }

    public void setupSheet(View view) {
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from((FrameLayout) view.findViewById(R.id.design_bottom_sheet));
        Point size = new Point();
        Objects.requireNonNull(getActivity()).getWindowManager().getDefaultDisplay().getSize(size);
        int height = size.y;
        // The peek height is 70% of the display height, e.g. 2000 px gives 1400.
        behavior.setPeekHeight((int) (height * 0.7F));
        // A sheet that is not hideable cannot be swiped away, and it starts collapsed at the peek
        // height.
        behavior.setHideable(false);
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * One row of the sheet. value holds a String for SIMPLE, a resource id for TITLE and SUBTITLE,
     * or a BubbleData for BUBBLE, and is unused for PADDER and USERNAME. Each getter casts value,
     * so a getter must be used only with its own type.
     */
    private static class InfoItem {
        private enum ItemType {
            SIMPLE,
            PADDER,
            USERNAME,
            TITLE,
            SUBTITLE,
            BUBBLE,
        }

        ItemType type;
        /**
         * True by default; the adapter turns it into selectable text for SIMPLE rows.
         */
        boolean clickable = true;
        /**
         * Set only by the SIMPLE constructor; ic_nope marks a row drawn without an icon.
         */
        int iconRes;
        Object value;

        InfoItem(ItemType type) {
            this.type = type;
        }

        InfoItem(int iconRes, String text) {
            this.iconRes = iconRes;
            this.value = text;
            this.type = ItemType.SIMPLE;
        }

        InfoItem setValue(Object value) {
            this.value = value;
            return this;
        }

        InfoItem disableClick() {
            this.clickable = false;
            return this;
        }

        String getText() {
            return (String) value;
        }

        int getTitleRes() {
            return (int) value;
        }

        BubbleData getBubble() {
            return (BubbleData) value;
        }

        /**
         * The payload is a UserProfile, a ProfileLink or a Contact, and it decides what a tap on
         * the bubble does.
         */
        private static class BubbleData {
            String imageUrl;
            String title;
            String subtitle;
            Object payload;

            BubbleData(String ui, String title, String subtitle, Object payload) {
                this.imageUrl = ui;
                this.title = title;
                this.subtitle = subtitle;
                this.payload = payload;
            }

            boolean isLink() {
                return payload instanceof UserProfile.ProfileLink;
            }

            UserProfile.ProfileLink getLink() {
                return (UserProfile.ProfileLink) payload;
            }

            UserProfile.Contact getContact() {
                return (UserProfile.Contact) payload;
            }
        }
    }
}
