/*
 * Lists categories in a RecyclerView and lets the user toggle which are selected. setItems copies
 * and sorts the given list; each row holder flips its CategoryObject's selected flag on tap,
 * redraws itself and runs the change listener, so the selection lives in the category objects
 * themselves. selectedIds gathers the flagged ids, and selectedIdsComma turns such a list into
 * text. useRadio, fixed at construction, picks radio-button rows or plain text rows.
 */
package ru.fensazo.android.view;

import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.fensazo.android.R;
import ru.fensazo.android.api.object.CategoryObject;

public class ProfileCategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<CategoryObject> items;
    boolean useRadio;

    public ProfileCategoriesAdapter(boolean useRadio) {
        this.useRadio = useRadio;
    }

    public List<CategoryObject> getItems() {
        return items;
    }

    public void setItems(List<CategoryObject> items) {
        // The list is copied so the caller's list keeps its order, but the CategoryObject elements
        // are shared, so selection changes are visible to the caller too.
        this.items = new ArrayList<>(items);
        // Sorting relies on CategoryObject's natural ordering, so it must implement Comparable.
        Collections.sort(this.items);
    }

    private Runnable changeListener;

    public void setOnChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CategoryViewHolder v;

        if (useRadio) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_category, parent, false);
            v = new RadioCategoryViewHolder(layout);
        } else {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item_layout, parent, false);
            v = new CategoryViewHolder(layout);
        }

        return v;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
        categoryViewHolder.bind(items.get(position));
        // The holder is stored as the row's tag, so code holding only the row view can reach it.
        categoryViewHolder.itemView.setTag(categoryViewHolder);
    }

    @Override
    public int getItemCount() {
        // Zero until setItems has been called.
        return items == null ? 0 : items.size();
    }

    public List<Integer> selectedIds() {
        List<Integer> ids = new ArrayList<>();
        if (items == null) {
            // With no items an empty, unmodifiable list is returned; otherwise a new list of the
            // ids whose selected flag is set, in sorted item order.
            ids = Collections.emptyList();
        } else {
            for (CategoryObject item : items) {
                if (item.selected) {
                    ids.add(item.id);
                }
            }
        }
        return ids;

    }

    /**
     * Appends a comma after every id, so [3, 7] gives "3,7," and an empty list gives an empty
     * string; it reads no adapter state.
     */
    public String selectedIdsComma(List<Integer> ids) {
        StringBuilder categories = new StringBuilder();

        for (int category_id : ids) {
            categories.append(category_id);
            categories.append(",");
        }

        return categories.toString();
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CustomTextView textView;
        CustomTextView greenTextView;
        CategoryObject category;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            textView = (CustomTextView) itemView.findViewById(R.id.category_text_view);
            greenTextView = (CustomTextView) itemView.findViewById(R.id.category_green_text_view);
            itemView.setOnClickListener(this);

        }

        public void bind(CategoryObject category) {
            this.category = category;
            textView.setText(this.category.name);
            greenTextView.setText(this.category.name);
            greenTextView.setVisibility(this.category.selected ? View.VISIBLE : View.GONE);
            textView.setVisibility(this.category.selected ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // The flag is flipped on the shared CategoryObject, so selectedIds sees the change
            // without a rebind.
            category.selected = !category.selected;
            updateSelection();

            if (changeListener != null) {
                changeListener.run();
            }
        }

        public void updateSelection() {
            greenTextView.setVisibility(category.selected ? View.VISIBLE : View.GONE);
            textView.setVisibility(category.selected ? View.GONE : View.VISIBLE);
        }
    }

    class RadioCategoryViewHolder extends CategoryViewHolder {
        AppCompatRadioButton radioButton;

        public RadioCategoryViewHolder(View itemView) {
            super(itemView);
            radioButton = (AppCompatRadioButton) itemView.findViewById(R.id.category_radio_button);
        }

        @Override
        public void updateSelection() {
            // Radio rows show selection only through the button; the text views stay as bind left
            // them.
            radioButton.setChecked(category.selected);
        }

        @Override
        public void bind(CategoryObject category) {
            this.category = category;
            textView.setText(this.category.name);
            radioButton.setChecked(category.selected);
            radioButton.setVisibility(View.VISIBLE);
        }
    }


}
