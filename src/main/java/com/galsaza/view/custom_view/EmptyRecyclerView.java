/*
 * Hides the list while its adapter has no items. It keeps a data observer on whichever adapter is
 * set and re-checks the item count on each change the observer reports. setAdapter moves the
 * observer from the old adapter to the new one and checks at once, so visibility follows the count
 * from the start.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView of the alarm source lists; it hides itself while its adapter has no items.
 */
public class EmptyRecyclerView extends RecyclerView {

    /**
     * Only whole-data changes, inserts and removals trigger a check; item updates and moves leave
     * the count as it was.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkEmpty();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Detaching from the replaced adapter stops its later changes from setting this view's
        // visibility.
        Adapter old = getAdapter();
        if (old != null)
            old.unregisterAdapterDataObserver(emptyObserver);
        super.setAdapter(adapter);
        if (adapter != null)
            adapter.registerAdapterDataObserver(emptyObserver);
        checkEmpty();
    }

    private void checkEmpty() {
        Adapter adapter = getAdapter();
        // A null adapter counts as empty. INVISIBLE keeps the list's space in the layout.
        setVisibility(adapter != null && adapter.getItemCount() > 0 ? VISIBLE : INVISIBLE);
    }
}
