/*
 * Builds the sticker panel from R.layout.stickers_view: a SPAN_COUNT-column grid backed by
 * StickersAdapter and a horizontal tab strip backed by StickersPreviewAdapter. Grid taps go to the
 * listener given through setListener. StickersAdapter reads that listener at tap time, so one set
 * after construction still takes effect. Scrolling the grid works out which pack is at the top and
 * moves the tab highlight to match, while tapping a tab scrolls the grid. setMainPager hands the
 * strip the outer pager used by its first tab.
 */
package com.vanniktech.emoji.stickers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.stickers.StickerPack;
import ru.quavorio.sovalite.utils.general.ChatUtils;

public class StickersView extends LinearLayout {
    /**
     * Number of grid columns; StickersAdapter also divides the grid width by it to size each
     * sticker cell.
     */
    protected final static int SPAN_COUNT = 4;

    private RecyclerView previewRecycler;
    private RecyclerView stickersRecycler;
    /**
     * Created at field initialisation, so it already exists when setupPreviewRecycler runs inside
     * a constructor.
     */
    private StickersPreviewAdapter previewAdapter = new StickersPreviewAdapter();

    private OnStickerClickListener listener;

    /**
     * All three constructors do the same inflation and setup.
     */
    public StickersView(@NonNull Context context) {
        super(context);
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.stickers_view, this);
        previewRecycler = findViewById(R.id.stickers_preview_recycler);
        stickersRecycler = findViewById(R.id.stickers_main_recycler);
        // Both recyclers are looked up before either setup, since the grid's scroll listener uses
        // previewRecycler and the preview adapter receives stickersRecycler.
        setupStickersRecycler(stickersRecycler);
        setupPreviewRecycler(previewRecycler);
    }

    public StickersView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.stickers_view, this);
        previewRecycler = findViewById(R.id.stickers_preview_recycler);
        stickersRecycler = findViewById(R.id.stickers_main_recycler);
        setupStickersRecycler(stickersRecycler);
        setupPreviewRecycler(previewRecycler);
    }

    public StickersView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.stickers_view, this);
        previewRecycler = findViewById(R.id.stickers_preview_recycler);
        stickersRecycler = findViewById(R.id.stickers_main_recycler);
        setupStickersRecycler(stickersRecycler);
        setupPreviewRecycler(previewRecycler);
    }

    public void setListener(OnStickerClickListener listener) {
        this.listener = listener;
    }

    /**
     * StickersAdapter calls this on every tap.
     */
    public OnStickerClickListener getListener() {
        return listener;
    }

    private void setupPreviewRecycler(RecyclerView recycler) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(recycler.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(previewAdapter);
        this.previewAdapter.setMainRecycler(stickersRecycler);
    }

    public void setMainPager(ViewPager pager) {
        // Tab 0 of the strip switches this pager to page 0.
        this.previewAdapter.setMainPager(pager);
    }

    private void setupStickersRecycler(RecyclerView recycler) {
        StickersAdapter stickersAdapter = new StickersAdapter(recycler, this);
        GridLayoutManager layoutManager = new GridLayoutManager(recycler.getContext(), SPAN_COUNT);
        // Headers span all SPAN_COUNT columns, so each pack starts on a fresh row; stickers take
        // one column each.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return stickersAdapter.getItemViewType(position) == StickersAdapter.TYPE_HEADER ? SPAN_COUNT : 1;
            }
        });
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(stickersAdapter);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int pos = layoutManager.findFirstVisibleItemPosition();
                // activePack is an index into mergedPacks; -1 means the recents section.
                int activePack = -1; // top
                // Past position 0 and from recentStickers.size() - 1 on, it defaults to pack 0 and
                // then takes the last pack whose header-to-last-sticker range contains pos. With 3
                // recents and a 5-sticker pack keyed at 4: pos 6 gives that pack's mergedPacks
                // index, and pos 2 meets the threshold but matches no range, so activePack stays
                // 0.
                if (pos != 0 && pos >= (ChatUtils.recentStickers.size() - 1)) {
                    activePack = 0;
                    for (int i = 0; i < ChatUtils.stickersStartPositions.size(); i++) {
                        int pp = ChatUtils.stickersStartPositions.keyAt(i);
                        StickerPack stickerPack = ChatUtils.stickersStartPositions.valueAt(i);
                        if (pos >= pp && pos <= (pp + stickerPack.stickers.size())) activePack = ChatUtils.mergedPacks.indexOf(stickerPack);
                    }
                }
                // The adapter highlights tab activePack + 2, because two fixed tabs come first,
                // while the strip scrolls to position activePack + 1. This runs on every scroll
                // callback.
                previewAdapter.setCurrentItem(activePack + 1);
                previewRecycler.smoothScrollToPosition(activePack + 1);
            }
        });
    }
}
