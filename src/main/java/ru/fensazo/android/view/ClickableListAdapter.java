/*
 * Supplies the item count and row binding from a list kept by reference, not copied. Later changes
 * to that list appear once the caller notifies the adapter; click handling stays in
 * ClickableRecyclerAdapter.
 */
package ru.fensazo.android.view;

import java.util.List;

import ru.fensazo.android.util.ClickableRecyclerAdapter;

/**
 * A clickable adapter over a list: one row per item, each bound with its item.
 */
public abstract class ClickableListAdapter<T, VH extends ClickableViewHolder> extends ClickableRecyclerAdapter<VH> {
    protected final List<T> items;

    public ClickableListAdapter(List<T> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.bind(items.get(position));
    }
}
