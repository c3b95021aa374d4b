/*
 * Connects the pager and the tab bar of the sticker shop layout to the fields of a
 * StickersCatalogFragment, and fails if either id is missing or has the wrong type. unbind nulls
 * both fields and throws if it is called a second time.
 */
package ru.quavorio.sovalite.fragments.stickers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.google.android.material.tabs.TabLayout;

import butterknife.internal.Utils;

public class StickersCatalogFragment_ViewBinding implements Unbinder {
    private StickersCatalogFragment target;

    public StickersCatalogFragment_ViewBinding(StickersCatalogFragment target, View source) {
        this.target = target;

        target.pager = Utils.findRequiredViewAsType(source, 2131362902, "field 'pager'", ViewPager.class);
        target.tabs = Utils.findRequiredViewAsType(source, 2131362900, "field 'tabs'", TabLayout.class);
    }

    @Override
    public void unbind() {
        StickersCatalogFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pager = null;
        target.tabs = null;
    }
}
