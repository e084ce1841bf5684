/*
 * RecyclerView adapter base that requires subclasses to handle a tap and a long tap on a holder.
 */
package ru.fensazo.android.util;

import android.support.v7.widget.RecyclerView;

public abstract class ClickableRecyclerAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    public abstract void onItemClick(T holder);
    public abstract boolean onLongItemClick(T holder);
}
