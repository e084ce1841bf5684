/*
 * Holds the category strip's items and its single selection, and tells the listener the selected
 * id when the selection changes through a tap, select, next, previous or setItems. Every change
 * goes through selectIndex, which rebinds all rows so only the selected one gets the bright text
 * colour, then scrolls it into view. notifySelection follows every change except a selectIndex
 * call from outside, which the pager makes when it changes page. setItems rebuilds the list from
 * the fixed entries plus the server categories, and posts the scroll and the notification to the
 * RecyclerView.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.fensazo.android.R;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;

/**
 * The horizontal category strip. Ahead of the server categories it holds the issue lists that are
 * not categories: -3 recommended, -2 free and -1 most read, the ids IssuesListLayout.loadCategoryIssues
 * understands. The item count is the real count, because the catalogue pager takes its page count
 * from it; the strip loops through next() and previous().
 */
public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.CategoryHolder> {
    private final RecyclerView recyclerView;
    private final OnCategorySelectListener listener;
    private final List<CategoryObject> items = new ArrayList<>();
    /**
     * An index into items, not a category id.
     */
    private int selectedIndex = 0;

    public CategoriesAdapter(RecyclerView recyclerView, OnCategorySelectListener listener) {
        this.recyclerView = recyclerView;
        this.listener = listener;
    }

    /**
     * The given list is copied, because getSortedItems returns the cached list itself. The item
     * with selectedCategoryId is selected, or the first one when there is none. The listener hears
     * of it once the caller has finished setting up, so its pager can follow.
     */
    public void setItems(List<CategoryObject> categories, int selectedCategoryId) {
        Context context = recyclerView.getContext();
        items.clear();
        items.add(new CategoryObject(-3, context.getString(R.string.recommended), "recommended"));
        // Free issues are offered only to users who skipped auth or have no active subscription,
        // as on the home screen.
        if (FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive()) {
            items.add(new CategoryObject(-2, context.getString(R.string.free), "free"));
        }
        items.add(new CategoryObject(-1, context.getString(R.string.most_read), "popular"));
        // Example: for a signed-in user with an active subscription the list is recommended (-3),
        // most read (-1), then the server categories, so the first server category is at index 2.
        items.addAll(categories);

        // Reset first, so an id that matches nothing leaves the first item, recommended, selected.
        selectedIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == selectedCategoryId) {
                selectedIndex = i;
                break;
            }
        }
        notifyDataSetChanged();
        // Because this is posted, findViewByPosition can see the new rows, so the centring branch
        // of scrollToSelected can be taken.
        recyclerView.post(this::showSelection);
    }

    public List<CategoryObject> getItems() {
        return items;
    }

    public int getSelectedItemIndex() {
        return selectedIndex;
    }

    /**
     * Moves the highlight only; the listener is not told. The pager calls this when it changes page.
     */
    public void selectIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
        scrollToSelected();
    }

    /**
     * A category that is not in the strip, null included, changes nothing.
     */
    public void select(CategoryObject category) {
        int index = items.indexOf(category);
        if (index != -1) {
            selectIndex(index);
            notifySelection();
        }
    }

    public void previous() {
        // Adding the size before the modulo keeps the result non-negative: from index 0 of 5 items
        // this is (0 - 1 + 5) % 5 = 4, the last item.
        selectIndex((selectedIndex - 1 + items.size()) % items.size());
        notifySelection();
    }

    public void next() {
        // From the last index this wraps to 0.
        selectIndex((selectedIndex + 1) % items.size());
        notifySelection();
    }

    private void showSelection() {
        scrollToSelected();
        notifySelection();
    }

    /**
     * The selection is updated before the listener runs, so it can read getSelectedItemIndex.
     */
    private void notifySelection() {
        listener.onCategorySelected(items.get(selectedIndex).id);
    }

    /**
     * Centres the selected item when it is laid out, otherwise just brings it into view.
     */
    private void scrollToSelected() {
        View item = recyclerView.getLayoutManager().findViewByPosition(selectedIndex);
        if (item == null) {
            recyclerView.scrollToPosition(selectedIndex);
        } else {
            // The scroll distance is the item's centre minus the strip's centre. An item at left
            // 900 with width 200 in a 1080-wide strip moves by 1000 - 540 = 460 pixels.
            recyclerView.smoothScrollBy(item.getLeft() + item.getWidth() / 2 - recyclerView.getWidth() / 2, 0);
        }
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header_category, parent, false);
        return new CategoryHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, int position) {
        holder.titleView.setText(items.get(position).name);
        // Every row is rebound on each selection change, so the previously selected row loses its
        // colour too.
        holder.titleView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                position == selectedIndex ? R.color.white_text : R.color.transparent_white_text));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void onItemClick(CategoryHolder holder) {
        // Same order as select: move the highlight first, then tell the listener.
        selectIndex(holder.getAdapterPosition());
        notifySelection();
    }

    class CategoryHolder extends RecyclerView.ViewHolder {
        final CustomTextView titleView;

        CategoryHolder(View itemView) {
            super(itemView);
            titleView = (CustomTextView) itemView.findViewById(R.id.category_text_view);
            // The listener captures the holder, not a fixed position, so a tap reads the row's
            // current position.
            itemView.setOnClickListener(v -> onItemClick(this));
        }
    }

    /**
     * Hears the category the user picked in the strip, by id.
     */
    public interface OnCategorySelectListener {
        void onCategorySelected(int categoryId);
    }
}
