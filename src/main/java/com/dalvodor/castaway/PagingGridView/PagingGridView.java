package com.dalvodor.castaway.PagingGridView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

import java.util.List;

/**
 * A GridView that asks its Pagingable for more items when it is scrolled to its end (or laid out
 * empty), while it has more items and is not already loading.
 */
public class PagingGridView extends GridView {

    public interface Pagingable {
        void onLoadMoreItems();
    }

    private boolean mIsLoading;
    private boolean mHasMoreItems;
    private Pagingable mPagingableListener;

    public PagingGridView(Context context) {
        super(context);
        init();
    }

    public PagingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount >= totalItemCount && mHasMoreItems
                        && !mIsLoading && mPagingableListener != null) {
                    mIsLoading = true;
                    mPagingableListener.onLoadMoreItems();
                }
            }
        });
    }

    public void setHasMoreItems(boolean hasMoreItems) {
        mHasMoreItems = hasMoreItems;
    }

    public void setPagingableListener(Pagingable pagingableListener) {
        mPagingableListener = pagingableListener;
    }

    /**
     * Ends a load: adds the new items, if any, to the PagingBaseAdapter and records whether more
     * may follow.
     */
    @SuppressWarnings("unchecked")
    public void onFinishLoading(boolean hasMoreItems, List<? extends Object> newItems) {
        mIsLoading = false;
        setHasMoreItems(hasMoreItems);
        if (newItems != null && getAdapter() instanceof PagingBaseAdapter) {
            ((PagingBaseAdapter<Object>) getAdapter()).addMoreItems((List<Object>) newItems);
        }
    }
}
