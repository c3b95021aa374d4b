package unnamed;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс-фрагмент, создающий список с загрузкой страниц
 */
public abstract class PagedListFragment2<T> extends RecyclerListFragment {
    protected boolean hasMore;
    protected String query;
    protected List<T> items = new ArrayList<>();
    protected int offset;
    protected int pageSize = 30;

    public int getPageSize() {
        return pageSize;
    }

    /**
     * After reset, query is null, so loadData does nothing until load is called with a new query.
     * hasMore is true again, so scrolling can page.
     */
    public final void reset() {
        items.clear();
        query = null;
        offset = 0;
        hasMore = true;
        onReset();
    }

    /**
     * Загрузка данных для определённого запроса
     * @param q запрос
     * @param offset количество пропущенных элементов
     * @param count количество элементов
     */
    public void load(String q, int offset, int count) {
        // A null query is ignored.
        if (q == null)
            return;
        showShimmerState();
        setLoading(true);
        this.query = q;
        // The offset argument is passed through but not stored; this.offset only advances in
        // showContent.
        loadPage(query, offset, count);
    }

    /**
     * Повторная загрузка для текущего запроса
     */
    @Override
    protected void loadData() {
        load(query, offset, pageSize);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Loads the next page when nothing is loading, more is expected, and the last visible position reaches
                // items.size() − 1, e.g. 29 with 30 items.
                if (!isLoading() && layoutManager.findLastVisibleItemPosition() >= items.size() - 1 && hasMore) {
                    setLoading(true);
                    loadPage(query, offset, pageSize);
                }
            }
        });
    }

    /**
     * Показать список. Необходимо вызывать после окончания загрузки
     */
    @Override
    public void showContent() {
        super.showContent();
        // смещение ограничено 200; по достижении подгрузка прекращается
        if (offset == 200) {
            hasMore = false;
        }
        // With pageSize 30 the offset runs 30, 60, …, 180, then 210 is clamped to 200. The
        // showContent after the page at 200 clears hasMore.
        offset += pageSize;
        offset = Math.min(offset, 200);
    }

    protected abstract void loadPage(String query, int offset, int count);

    protected void onReset() {}

    @Override
    protected int getActionBarHeight() {
        return 0;
    }

    @Override
    public boolean isSwipeRefreshEnabled() {
        return true;
    }

    @Override
    public abstract CharSequence getTitle();
}
