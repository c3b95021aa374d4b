/*
 * Shows a sticker shop as tabs of sections, each a scrolling list of sticker packs. loadData
 * requests the catalog, and on success it stores the items and the section list and posts
 * showContent. showContent builds one SectionFragment per section and refreshes the pager, and the
 * tabs follow the pager. Each SectionFragment loads its own packs by section name and lists them.
 * A tap on a row opens the pack sheet, and the price button starts a purchase that marks the pack
 * bought and redraws its row. The pager adapter reads sectionFragments directly, so that array
 * must be replaced before the adapter is notified.
 */
package ru.quavorio.sovalite.fragments.stickers;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;

import unnamed.AttachmentsLayouts;
import unnamed.BackInterceptor;
import unnamed.ColorUtils2;
import unnamed.GetCatalogRequest;
import unnamed.ShimmerLoadingFragment;
import unnamed.RecyclerListFragment;
import unnamed.StickerProduct;
import unnamed.StockItemsBySectionRequest;
import unnamed.ToolbarTextFragment;
import unnamed.UiHelper;

public class StickersCatalogFragment extends ShimmerLoadingFragment implements BackInterceptor {
    @BindView(2131362902)
    ViewPager pager;
    @BindView(2131362900)
    TabLayout tabs;
    private Unbinder unbinder;
    private List<Object> items = Collections.emptyList();
    /**
     * Empty until the catalog loads, so a showContent before then builds no sections and the pager
     * shows no pages.
     */
    private List<GetCatalogRequest.CatalogSection> sectionInfos = Collections.emptyList();
    /**
     * Starts empty, so getCount returns 0 and setTopPadding loops over nothing before the first
     * load.
     */
    private ToolbarTextFragment[] sectionFragments = new ToolbarTextFragment[0];
    /**
     * True only while showContent notifies the pager; getItemPosition checks it.
     */
    private boolean updating = false;

    @Override
    public int getTitleRes() {
        return R.string.stickers_shop;
    }

    @Override
    public boolean isSwipeRefreshEnabled() {
        return false;
    }

    @Override
    protected boolean shouldShowLoading() {
        return false;
    }

    @Override
    protected void loadData() {
        // The callback does not touch views itself; it stores data and leaves view work to the
        // posted showContent or showError.
        new GetCatalogRequest().exec(new ApiCallback<GetCatalogRequest.CatalogResult>() {
            @Override
            public void onSuccess(GetCatalogRequest.CatalogResult result) {
                onCatalogLoaded(result);
            }

            public void onCatalogLoaded(GetCatalogRequest.CatalogResult result) {
                // Both lists are replaced before postShowContent, so showContent sees the new
                // sections.
                items = result.items;
                sectionInfos = result.sections;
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
    public void showContent() {
        super.showContent();
        // Builds a fresh array sized to the section count, for example three new SectionFragments
        // for three sections, and drops the old ones.
        sectionFragments = new ToolbarTextFragment[sectionInfos.size()];
        for (int i = 0; i < sectionInfos.size(); i++)
            (sectionFragments[i] = SectionFragment.newInstance(sectionInfos.get(i))).setTopPadding(getTopPadding() - getActionBarHeight());
        // The flag is set only around the notify call, so during that call getItemPosition reports
        // existing pages as unchanged.
        updating = true;
        pager.getAdapter().notifyDataSetChanged();
        updating = false;
        // Linking the tabs after the adapter update makes them take their titles from getPageTitle
        // for the new pages.
        tabs.setupWithViewPager(pager);
        tabs.setTabGravity(TabLayout.GRAVITY_CENTER);
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_stickers_catalog, viewGroup, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
        // The content starts hidden while the catalog is still loading.
        contentView.setVisibility(View.GONE);
        // With this behavior only the page on screen is resumed; the other pages stay in a lower
        // lifecycle state.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return sectionFragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Tab titles come from each section fragment, which returns its section's title.
                return sectionFragments[position].getTitle();
            }

            @Override
            public Fragment getItem(int i) {
                return sectionFragments[i];
            }

            @Override
            public int getItemPosition(Object object) {
                if (updating)
                    return POSITION_UNCHANGED;
                return super.getItemPosition(object);
            }

            // Returning null here and ignoring restoreState means pages are never rebuilt from
            // saved state; they exist only after showContent fills sectionFragments.
            @Override
            public Parcelable saveState() {
                return null;
            }

            @Override
            public void restoreState(Parcelable state, ClassLoader loader) {

            }
        });
    }

    @Override
    public void setBottomPadding(int padding) {
        super.setBottomPadding(padding);
        // tabs is null before binding, so padding set that early is not applied to the tab bar.
        if (tabs != null)
            tabs.setPadding(0, 0, 0, padding);
    }

    @Override
    public void setTopPadding(int padding) {
        super.setTopPadding(padding);
        // Passes the padding to every current section as it is, without subtracting the action bar
        // height as showContent does.
        for (ToolbarTextFragment fragment : sectionFragments)
            fragment.setTopPadding(padding);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unbind throws if it is called a second time on the same binding.
        unbinder.unbind();
    }

    @Override
    public boolean hidesDock() {
        // Always hides the dock.
        return true;
    }

    /**
     * One page of the shop, listing the packs of a single catalog section.
     */
    public static final class SectionFragment extends RecyclerListFragment {
        /**
         * Replaced as a whole by each successful load; getItemCount and onBindViewHolder read it
         * by position.
         */
        private List<StickerProduct> stickerPacks = new ArrayList<>();
        private GetCatalogRequest.CatalogSection section;

        private static SectionFragment newInstance(GetCatalogRequest.CatalogSection section) {
            SectionFragment fragment = new SectionFragment();
            Bundle bundle = new Bundle();
            // The section goes into the arguments as well as the field, so a fragment recreated by
            // the system can read it back in onCreate.
            bundle.putParcelable("section", section);
            fragment.setArguments(bundle);
            fragment.section = section;
            return fragment;
        }

        @Override
        public CharSequence getTitle() {
            return section.title;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A SectionFragment built without newInstance has no arguments and fails here.
            if (getArguments() == null)
                throw new RuntimeException("No arguments!");
            section = getArguments().getParcelable("section");
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The page's own title and toolbar are hidden.
            getTitleView().setVisibility(View.GONE);
            getToolbar().setVisibility(View.GONE);
        }

        @Override
        public boolean isSwipeRefreshEnabled() {
            return true;
        }

        @Override
        public boolean shouldShowLoading() {
            return false;
        }

        @Override
        protected void loadData() {
            // Packs are fetched by the section's name.
            new StockItemsBySectionRequest(section.name).exec(new ApiCallback<List<StickerProduct>>() {
                @Override
                public void onSuccess(List<StickerProduct> result) {
                    onStickersLoaded(result);
                }

                public void onStickersLoaded(List<StickerProduct> stickers) {
                    stickerPacks = stickers;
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
        protected RecyclerView.Adapter createAdapter() {
            return new RecyclerView.Adapter<PackItemHolder>() {
                @Override
                public PackItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return new PackItemHolder(parent);
                }

                @Override
                public void onBindViewHolder(PackItemHolder holder, int position) {
                    StickerProduct product = stickerPacks.get(position);
                    holder.titleView.setText(product.title);
                    holder.subtitleView.setText(product.author);
                    // A purchased pack's button shows the open string with the accent tint, and
                    // any other pack shows its price text with the button tint.
                    holder.actionButton.setText(product.purchased ? SVApp.getStringRes(R.string.open) : product.priceStr);
                    holder.imageView.setImageURI(product.photo140);
                    holder.actionButton.setBackgroundTintList(ColorStateList.valueOf(ColorUtils2.getThemeColor(product.purchased ? R.attr.accentColor : R.attr.buttonColor)));
                    holder.itemView.setOnClickListener(view -> openPack(product, view));
                    // Purchased packs get no button listener, so a tap on their button does
                    // nothing.
                    holder.actionButton.setOnClickListener(product.purchased ? null : view -> onPurchaseClick(product, holder, view));
                }

                private void openPack(StickerProduct product, View view) {
                    StickersViewPackFragment.showPack(product.id, getChildFragmentManager());
                }

                private void onPurchaseClick(StickerProduct product, PackItemHolder holder, View view) {
                    // Returns early if the pack was marked bought after this listener was set.
                    if (product.purchased)
                        return;
                    // When loadGroup completes, the callback runs markPurchased with this same
                    // product and holder.
                    AttachmentsLayouts.loadGroup(product, () -> markPurchased(product, holder));
                }

                private void markPurchased(StickerProduct product, PackItemHolder holder) {
                    product.purchased = true;
                    // The adapter refresh is posted to the main thread, where RecyclerView changes
                    // must be made.
                    UiHelper.postToMainThread(() -> refreshItem(holder));
                }

                private void refreshItem(PackItemHolder holder) {
                    // Uses the holder's current adapter position, so the row redrawn is the one
                    // this holder shows now.
                    recyclerView.getAdapter().notifyItemChanged(holder.getAdapterPosition());
                }

                @Override
                public void onViewRecycled(PackItemHolder holder) {
                    super.onViewRecycled(holder);
                    // Clearing the listeners stops a recycled holder from acting on the pack it
                    // showed before.
                    holder.itemView.setOnClickListener(null);
                    holder.actionButton.setOnClickListener(null);
                }

                @Override
                public int getItemCount() {
                    return stickerPacks.size();
                }
            };
        }

        private class PackItemHolder extends RecyclerView.ViewHolder {
            /**
             * These field initializers run after the super constructor has set itemView, so the
             * lookups see the inflated row.
             */
            private TextView titleView = itemView.findViewById(R.id.title), subtitleView = itemView.findViewById(R.id.subtitle), actionButton = itemView.findViewById(R.id.action_button);
            private SimpleDraweeView imageView = itemView.findViewById(R.id.image);

            PackItemHolder(ViewGroup parent) {
                super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sticker_pack, parent, false));
            }
        }
    }
}
