/*
 * Shows the issues that DownloadManager has cached as covers, either in one horizontal row or in a
 * grid, and hides itself when there are none. Every constructor calls initialize, which measures
 * the screen, builds both layout managers and the RecyclerView, and then calls loadIssues once to
 * fill the issue list and its magazines. IssueAdapter sizes each new holder from the current mode
 * and the screen, and binds each issue with its magazine. A cover tap starts ReaderActivity with
 * the issue as JSON, and the delete button hands the issue to the ItemDeletionListener. switchMode
 * swaps both the layout manager and the adapter.
 */
package ru.fensazo.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.IssueResponseEx;
import ru.fensazo.android.api.object.IssuesResponse;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.SelfVisibilityChecker;

/**
 * Макет-список для отображения загруженных выпусков.
 */
public class DownloadedListLayout extends LinearLayout implements SelfVisibilityChecker {
    /**
     * Extra top offset that the decoration adds above the first grid row, or above every cover in
     * list mode.
     */
    private final int actionBarHeight = AndroidUtils.getActionBarHeight();
    /**
     * Added to each cover's height to leave room for the caption lines under it.
     */
    private final int verticalPaddingPx = AndroidUtils.dpToPx(48);
    /**
     * In grid mode this is the offset on every side of an item, and twice this value is taken off
     * each grid item's height.
     */
    private final int itemSpacing = AndroidUtils.dpToPx(10);
    /**
     * Field initializers run before the constructor body, so this is already set when initialize
     * subtracts it twice from the screen width and uses it as the list's side padding.
     */
    int horizontalPadding = getResources().getDimensionPixelOffset(R.dimen.main_padding);

    RecyclerView recyclerView;
    /**
     * Replaced as a whole by loadIssues; adapter positions index straight into it.
     */
    ArrayList<IssueObject> issues;
    IssueAdapter adapter;
    LinearLayoutManager linearLayoutManager;
    GridLayoutManager gridLayoutManager;
    ItemDeletionListener itemDeletionListener;


    /**
     * Holds the magazines of the cached issues so bindIssue can look up each issue's magazine by
     * id.
     */
    private IssuesResponse response;
    private boolean gridMode = false;
    /**
     * Both are read from the screen size once, in initialize, and item sizing uses them.
     */
    private int contentWidth, screenHeight;
    /**
     * Also read by the decoration to tell which items are in the first grid row.
     */
    private int spanCount = 2;

    public DownloadedListLayout(Context context) {
        super(context);
        initialize();
    }

    public DownloadedListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DownloadedListLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DownloadedListLayout(Context context, AttributeSet attrs, int defStyleAttr, int
            defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    /**
     * Order matters here: gridLayoutManager must exist before updateSpanCount sets its span count,
     * and the adapter must be attached before loadIssues notifies it. gridMode is false at this
     * point, so the list starts as a horizontal row.
     */
    private void initialize() {
        setOrientation(LinearLayout.VERTICAL);

        contentWidth = AndroidUtils.getScreenSize().x - horizontalPadding * 2;
        screenHeight = AndroidUtils.getScreenSize().y;

        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        updateSpanCount();
        recyclerView = new RecyclerView(getContext());
        // The 20dp goes between covers in list mode; itemSpacing is the offset on each side in
        // grid mode.
        recyclerView.addItemDecoration(new CustomSpaceItemDecoration(AndroidUtils.dpToPx(20), itemSpacing));
        recyclerView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        adapter = new IssueAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(gridMode ? gridLayoutManager : linearLayoutManager);
        // Lets covers scroll into the side padding instead of being cut off at its edge.
        recyclerView.setClipToPadding(false);
        addView(recyclerView);
        loadIssues();
    }

    private void updateSpanCount() {
        // Four columns only for a tablet in landscape; a phone in landscape, or any screen in
        // portrait, gets two.
        spanCount = getContext().getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_LANDSCAPE && AndroidUtils.isTablet() ? 4 : 2;
        gridLayoutManager.setSpanCount(spanCount);
    }


    /**
     * Each cached entry adds its issue to the list and its magazine to response.magazines, so a
     * magazine appears once per issue. With no cached issues the list stays empty, and
     * checkVisibility hides the layout.
     */
    private void loadIssues() {
        ArrayList<IssueObject> issues = new ArrayList<>();
        if (response == null) {
            response = new IssuesResponse();
            response.items = issues;
            response.magazines = new ArrayList<>();
        }

        for (IssueResponseEx i : DownloadManager.getCachedIssues(true)) {
            issues.add(i.issue);
            response.magazines.add(i.magazine);
        }
        this.issues = issues;
        adapter.notifyDataSetChanged();
        checkVisibility();
    }

    /**
     * Если нет загруженных выпусков, список скрывается.
     */
    @Override
    public void checkVisibility() {
        // Only hides the layout; nothing in this class sets it visible again.
        if (issues.size() == 0) {
            setVisibility(GONE);
        }
    }

    public void addCustomScrollListener(RecyclerView.OnScrollListener listener) {
        recyclerView.addOnScrollListener(listener);
    }

    public boolean isInGridMode() {
        return gridMode;
    }

    /**
     * Sizes holders when they are created and sends cover taps and long presses to openIssue.
     */
    final class IssueAdapter extends ClickableRecyclerAdapter {
        // Последняя вычисленная высота элемента.
        private int cachedHeight = 0;
        private int cachedWidth = 0;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindIssue((IssueViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createIssueViewHolder(parent, viewType);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder holder) {
            openIssue((IssueViewHolder) holder);
        }

        @Override
        public boolean onLongItemClick(RecyclerView.ViewHolder holder) {
            return handleLongClick((IssueViewHolder) holder);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        IssueViewHolder createIssueViewHolder(ViewGroup parent, int viewType) {
            View vg = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_downloaded_issue, parent, false);
            ViewGroup.LayoutParams params = vg.getLayoutParams();

            // Высота обложки в 1.333 раза больше ширины, плюс место под подписи.
            //
            // Телефон и планшет в портретном режиме: ширина — половина ширины контента в
            // режиме сетки, иначе ширина контента, делённая на 1.5.
            //
            // Планшет в альбомном режиме: в режиме сетки — четверть ширины контента, иначе
            // высота 80% экрана за вычетом 30dp, а ширина считается из высоты.
            if (AndroidUtils.isTablet()) {
                if (getContext().getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT) {
                    // contentWidth / 2 is integer division, so an odd width loses its half pixel
                    // before the cast.
                    params.width = (int) (gridMode ? (contentWidth / 2) : (contentWidth / 1.5f));
                    int coverHeight = (int) (1.333f * params.width);
                    params.height = cachedHeight = verticalPaddingPx + coverHeight - (gridMode ?
                            itemSpacing * 2 : 0);
                } else {
                    if (gridMode) {
                        params.width = contentWidth / 4;
                        params.height = cachedHeight = (int) (1.333f * params.width) +
                                verticalPaddingPx - (itemSpacing * 2);
                    } else {
                        // Here the width follows from the height. With screenHeight 1000px, the
                        // height is 800 minus 30dp, and the width is that height minus
                        // verticalPaddingPx, divided by 1.333.
                        params.height = cachedHeight = (int) (screenHeight * 0.8f) -
                                AndroidUtils.dpToPx(30);
                        params.width = (int) ((cachedHeight - verticalPaddingPx) / 1.333f);
                    }
                }
            } else {
                // Worked example for a phone with contentWidth 1000px. In list mode the width is
                // (int)(1000 / 1.5f) = 666 and the height is (int)(666 * 1.333f) = 887 plus
                // verticalPaddingPx. In grid mode the width is 500 and the height is 666 plus
                // verticalPaddingPx minus 2 * itemSpacing.
                params.width = (int) (gridMode ? (contentWidth / 2) : (contentWidth / 1.5f));
                params.height = cachedHeight = (int) (params.width * 1.333f) +
                        verticalPaddingPx - (gridMode ? itemSpacing * 2 : 0);

            }
            // The size is fixed when the holder is created, not when it is bound, so a holder
            // keeps the size of the mode it was made in.
            vg.setLayoutParams(params);

            return new IssueViewHolder(this, vg);
        }


        void bindIssue(IssueViewHolder holder, int position) {
            // A position past the end of the list binds nothing, and the holder keeps its old
            // content.
            if (position < issues.size()) {
                IssueObject issue = issues.get(position);
                // The magazine is found by the issue's magazineId among the magazines collected in
                // loadIssues.
                MagazineObject magazine = response.getMagazineById(issues.get
                        (position).magazineId);

                holder.bind(issue, magazine);
            }
        }


        @Override
        public int getItemCount() {
            return issues == null ? 0 : issues.size();
        }


        void openIssue(IssueViewHolder holder) {
            // The position is asked of the RecyclerView at tap time, so a holder that is being
            // removed gives NO_POSITION and nothing opens.
            int position = recyclerView.getChildAdapterPosition(holder.itemView);
            IssueObject issue = position == RecyclerView.NO_POSITION ? null : issues.get(position);
            if (issue != null) {
                Intent intent = new Intent(getContext(), ReaderActivity.class);
                // The reader receives the whole issue as Gson JSON under the "issue" extra.
                intent.putExtra("issue", new Gson().toJson(issue));
                getContext().startActivity(intent);
            }
        }

        boolean handleLongClick(IssueViewHolder holder) {
            // A long press opens the reader, just as a tap does.
            openIssue(holder);
            return false;
        }
    }

    /**
     * Внутренний класс для для отображения обложки издания журнала с краткой информацией.
     */
    public class IssueViewHolder extends RecyclerView.ViewHolder {
        private final ImageProgressView coverView;
        private final TextView magazineNameView;
        private final TextView dateAndNumberView;

        /**
         * The delete button goes to the deletion listener. A cover tap goes through
         * adapter.onItemClick, which for IssueAdapter is openIssue.
         */
        public IssueViewHolder(ClickableRecyclerAdapter<? super IssueViewHolder> adapter, View view) {
            super(view);
            this.magazineNameView = (TextView) view.findViewById(R.id.magazin_name_text_view);
            this.dateAndNumberView = (TextView) view.findViewById(R.id
                    .date_and_number_text_view);
            this.coverView = (ImageProgressView) view.findViewById(R
                    .id.issue_cover_view);

            view.findViewById(R.id.delete_button).setOnClickListener(this::onDeleteClick);
            coverView.setOnClickListener(c -> onCoverClick(adapter, c));
        }

        private void onDeleteClick(View view) {
            deleteItem(view);
        }

        private void onCoverClick(ClickableRecyclerAdapter adapter, View view) {
            selectItem(adapter, view);
        }

        private void deleteItem(View view) {
            // An item already being removed has no position; a tap on it then does nothing.
            if (itemDeletionListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                // This only tells the listener; the list itself stays unchanged until removeIssue
                // is called.
                itemDeletionListener.onItemDeletion(issues.get(getAdapterPosition()));
            }
        }

        private void selectItem(ClickableRecyclerAdapter adapter, View view) {
            adapter.onItemClick(this);
        }

        public void bind(IssueObject issue, MagazineObject magazine) {
            // The cover URL goes to ImageProgressView, which shows its progress drawable while the
            // image loads.
            coverView.setImageURI(issue.getLargeImageUrl());
            magazineNameView.setText(magazine.name);
            dateAndNumberView.setText(issue.getShortNumAndDate(magazine));
        }
    }

    /**
     * Настраивает отступ для представления, применяемого для обложки издания журнала.
     */
    public class CustomSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;
        private final int edgeSpacing;

        public CustomSpaceItemDecoration(int spacing, int edgeSpacing) {
            this.spacing = spacing;
            this.edgeSpacing = edgeSpacing;
        }

        /**
         * Offsets read gridMode and spanCount at each layout pass, so they follow switchMode
         * without a new decoration.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView
                .State state) {
            // Отступ между обложками во всех направлениях зависит от расположения.
            int position = parent.getChildAdapterPosition(view);
            // Grid example with spanCount 2: positions 0 and 1 get edgeSpacing plus
            // actionBarHeight on top, and later items get only edgeSpacing on each side.
            if (gridMode) {
                outRect.set(
                        edgeSpacing,
                        edgeSpacing + (position < spanCount ? actionBarHeight : 0),
                        edgeSpacing,
                        edgeSpacing);
            } else {
                // Отступ между обложками справа.
                if (position != parent.getAdapter().getItemCount() - 1) {
                    outRect.right = spacing;
                }
                // Сверху добавляется высота ActionBar.
                outRect.top = spacing + actionBarHeight;
            }
        }
    }

    public void switchMode() {
        // A new adapter is set, not just a new layout manager, so holders are made again by
        // createIssueViewHolder with sizes for the new mode.
        gridMode = !gridMode;
        adapter = new IssueAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(gridMode ? gridLayoutManager : linearLayoutManager);
        // The column count is read again from the current orientation on each switch.
        updateSpanCount();
    }

    public void removeIssue(IssueObject issue) {
        // The index is taken before removal, so notifyItemRemoved gets the position the issue
        // held. remove uses equals and drops the first matching issue.
        int index = issues.indexOf(issue);
        issues.remove(issue);
        adapter.notifyItemRemoved(index);
    }

    public void setItemDeletionListener(ItemDeletionListener itemDeletionListener) {
        this.itemDeletionListener = itemDeletionListener;
    }

    /**
     * Called with the issue whose delete button was tapped.
     */
    public interface ItemDeletionListener {
        void onItemDeletion(IssueObject item);
    }
}
