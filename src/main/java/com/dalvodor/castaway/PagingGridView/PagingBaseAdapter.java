package com.dalvodor.castaway.PagingGridView;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base Adapter for lists of more than one type you can make a child of this
 * that overrides getView()
 * 
 * @param <T>
 */
public abstract class PagingBaseAdapter<T> extends BaseAdapter {
    
    /**
     * Shared with subclasses and with callers of the list constructor.
     */
    protected List<T> items;
    
    public PagingBaseAdapter() {
        this.items = new ArrayList<T>();
    }
    
    /**
     * The given list is kept as is, so later changes through either reference are shared.
     */
    public PagingBaseAdapter(List<T> items) {
        this.items = items;
    }
    
    /**
     * Items already present, by equals, are skipped. Listeners are notified even when nothing was
     * added.
     */
    public void addMoreItems(List<T> newItems) {
        for (int i = 0; i < newItems.size(); i++) {
            if (!items.contains(newItems.get(i))) {
                items.add(newItems.get(i));
            }
        }
        notifyDataSetChanged();
    }
    
    public void removeAllItems() {
        items.clear();
        notifyDataSetChanged();
    }
}
