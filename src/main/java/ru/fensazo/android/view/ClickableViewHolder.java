/*
 * Wires the whole row's tap and long press to the adapter's onItemClick and onLongItemClick,
 * passing this holder. The long-press result is whatever the adapter returns, and that decides
 * whether the press is consumed.
 */
package ru.fensazo.android.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.fensazo.android.util.ClickableRecyclerAdapter;

/**
 * A row that reports a tap and a long press of its whole view to its adapter.
 */
public abstract class ClickableViewHolder extends RecyclerView.ViewHolder {

    @SuppressWarnings("unchecked")
    public ClickableViewHolder(final ClickableRecyclerAdapter adapter, View itemView) {
        super(itemView);
        itemView.setOnClickListener(v -> adapter.onItemClick(this));
        itemView.setOnLongClickListener(v -> adapter.onLongItemClick(this));
    }

    /**
     * Shows the item of this row.
     */
    public abstract void bind(Object item);
}
