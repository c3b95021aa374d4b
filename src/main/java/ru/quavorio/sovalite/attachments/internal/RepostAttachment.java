/*
 * Wraps a reposted news entry so it can sit in a post's attachment list, carrying the entry, a
 * feed item built from it and the nesting level. createHolder builds the post view holder and
 * copies the signer's avatar, name and verified flag onto the item. createView returns null and
 * bind does nothing, so the view comes from createHolder. Only level is written to a parcel, so an
 * instance rebuilt from one has a null entry, item and holder.
 */
package ru.quavorio.sovalite.attachments.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.attachments.RecyclableAttachment;
import ru.quavorio.sovalite.core.api.news.NewsEntry;
import ru.quavorio.sovalite.core.api.news.Owner;
import ru.quavorio.sovalite.fragments.news.categories.NewsFragment;

public class RepostAttachment extends Attachment implements RecyclableAttachment {
    public int level;
    public NewsEntry entry;
    public NewsFragment.NewsEntryItem entryItem;
    public NewsFragment.PostHolder holder;

    public RepostAttachment(int level, NewsEntry entry) {
        this.level = level;
        this.entry = entry;
        // The item is created once here so createHolder can fill its owner fields later.
        entryItem = new NewsFragment.NewsEntryItem();
        entryItem.entry = entry;
    }

    protected RepostAttachment(Parcel in) {
        level = in.readInt();
    }

    public NewsFragment.PostHolder createHolder(ViewGroup parent, Owner signer) {
        // Each call replaces the stored holder with a new one.
        holder = new NewsFragment.PostHolder(parent, true);
        entryItem.ownerPhoto = signer.avatar;
        entryItem.ownerName = signer.name;
        entryItem.verified = signer.verified;
        return holder;
    }

    @Override
    public void bind(View view, boolean selected) {

    }

    @Override
    public String imSerialize() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(level);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public CharSequence getPanelTitle() {
        return null;
    }

    @Override
    public CharSequence getPanelSubtitle() {
        return null;
    }

    @Override
    public View createView(ViewGroup parent, boolean outgoing, boolean longClick) {
        return null;
    }

    public static final Parcelable.Creator<RepostAttachment> CREATOR = new Parcelable.Creator<RepostAttachment>() {
        @Override
        public RepostAttachment createFromParcel(Parcel in) {
            return new RepostAttachment(in);
        }

        @Override
        public RepostAttachment[] newArray(int size) {
            return new RepostAttachment[size];
        }
    };
}
