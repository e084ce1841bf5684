/*
 * Shows issues fetched page by page from the Fensazo API, either as a horizontal list or as a
 * grid, and keeps the adapter, the paging state and each issue's download progress in step. A load
 * method builds an IssuesRequest, enqueues a first page of 8 and keeps the call in currentCall.
 * responseCallback appends the results, merges the magazines and, while canLoadMore holds, chains
 * loadNextPage, which moves request.offset on by 8. loadCategoryIssues uses
 * issuesByCategoriesCallback instead, which replaces the whole list and shows an empty or
 * no-connection message. IssuesAdapter binds each issue together with its magazine from the shared
 * magazines set, so that set has to be filled before any row binds.
 */
package ru.fensazo.android.view;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import retrofit2.Call;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.callbacks.ResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.IssuesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.AnimationEndListener;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.IssueProgressReceiver;

public class IssuesListLayout extends LinearLayout {

    /**
     * Set by loadFreeIssues; while it is true and endReached is false, the adapter adds one
     * trailing progress row after the issues.
     */
    boolean freeIssues = false;
    /**
     * Both managers are kept for the life of the view, so switchMode can swap between them without
     * building new ones.
     */
    LinearLayoutManager linearLayoutManager;
    GridLayoutManager gridLayoutManager;
    /**
     * Keeps its own running horizontal offset, which the bookmarks-mode logic uses to work out the
     * first visible item.
     */
    protected CountingRecyclerView issuesRecyclerView;
    protected CustomTextView titleTextView;
    protected LinearLayout emptyMessageLayout;
    /**
     * Set only by loadOtherIssuesForMagazine; with it set, addIssues drops any issue whose id
     * equals magazineId and sorts the list by date.
     */
    private boolean fromMagazine;
    /**
     * Holds the issueId argument of loadOtherIssuesForMagazine and is compared against issue ids
     * in addIssues.
     */
    private int magazineId;
    /**
     * Starts as the screen width minus both side paddings; onSizeChanged replaces it with the
     * view's own width minus the same paddings. Used to size cells and the bookmarks end gap.
     */
    private int contentWidth;
    /**
     * Last id passed to loadCategoryIssues; -1, -2 and -3 pick special queries, any other value is
     * a real category.
     */
    protected int currentCategory;
    /**
     * Either 2 or 4, set by updateSpanCount; the decoration also uses it to find the first grid
     * row.
     */
    private int spanCount = 2;
    private final int itemSpacing = AndroidUtils.dpToPx(10);
    private ArrayList<IssueObject> issues = new ArrayList<>();
    /**
     * The adapter is built on the same list object, so anything appended to issues is shown after
     * a notify call, with no copy needed.
     */
    private IssuesAdapter adapter = new IssuesAdapter(issues);
    /**
     * Run only by issuesByCategoriesCallback, on success and on error alike.
     */
    protected List<Runnable> loadingFinishedCallbacks = new ArrayList<>();
    /**
     * Becomes true once a page returns fewer than 8 items; it stops paging and removes the
     * trailing progress row.
     */
    private boolean endReached = false;
    private boolean gridMode = false;
    private boolean large = false;
    private boolean bookmarksMode = false;
    private boolean favouritesMode = false;
    private boolean historyMode = false;
    private int actionBarHeight = AndroidUtils.getActionBarHeight();
    /**
     * A starting value; onCreateViewHolder overwrites it in bookmarks mode with the measured
     * heights of the info rows.
     */
    private int itemInfoHeight = AndroidUtils.dpToPx(40);
    /**
     * In bookmarks mode onCreateViewHolder replaces this with the computed cell width, which
     * CountingRecyclerView and the end gap then depend on.
     */
    private int issueWidth = getContext().getResources().getDimensionPixelSize(R.dimen.issue_width);
    private int issueSpaceWidth = getContext().getResources().getDimensionPixelSize(R.dimen.issue_space_width);
    /**
     * Set in onSizeChanged; bookmarks mode and landscape tablet lists size cells as 70% of it.
     */
    private int viewHeight;
    /**
     * Null until the first successful response; getMagazineById throws while it is null.
     */
    @Nullable private Set<MagazineObject> magazines;
    private ItemSelectListener itemSelectListener;

    /**
     * The page request under way, or null when there is none; canLoadMore needs null, so only one
     * page is fetched at a time.
     */
    @Nullable private Call<IssuesResponse>  currentCall;
    @Nullable private ArticlesAndIssuesLayout.LoadedCallback loadedCallback;
    /**
     * Paging parameters that loadNextPage reuses for every page after the first.
     */
    @Nullable private IssuesRequest request;

    /**
     * Set by clear(); the next successful responseCallback empties issues and magazines before
     * adding, so the old content stays on screen until new data arrives.
     */
    private boolean resetPending;
    private IssueProgressReceiver progressReceiver;
    private int mainPadding = getResources().getDimensionPixelOffset(R.dimen.main_padding);

    public IssuesListLayout(Context context) {
        super(context);
        init(null);
    }

    /**
     * The attribute variants pass a TypedArray, which init reads for the list height and then
     * recycles.
     */
    public IssuesListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context.obtainStyledAttributes(attrs, R.styleable.IssuesListLayout));
    }

    public IssuesListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context.obtainStyledAttributes(attrs, R.styleable.IssuesListLayout, defStyleAttr, 0));
    }

    /**
     * Linear search of the magazines set. It throws NullPointerException when no response has
     * arrived yet and NoSuchElementException when no magazine has the id; onBindViewHolder and
     * openIssue call it, so both need the issue's magazine to be loaded first.
     */
    public MagazineObject getMagazineById(int id) {
        if (magazines == null) {
            throw new NullPointerException("'magazines' is null.");
        } else {
            for (MagazineObject magazine : magazines) {
                if (magazine.id == id) {
                    return magazine;
                }
            }
        }

        throw new NoSuchElementException("Required magazine has not been found.");
    }

    /**
     * Fades anim_layout in, then the read-later text once that finishes, and slides the arrow.
     * With animateArrow false every duration is 1 ms, so a rebound holder jumps straight to its
     * final look instead of animating again.
     */
    public void playAnimationOnHolder(IssueViewHolder holder, boolean animateArrow) {
        if (holder != null) {
            holder.itemView.findViewById(R.id.anim_layout).animate().alpha(1).setDuration(animateArrow ? 1000 : 1).setListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    holder.itemView.findViewById(R.id.read_later_text_view).animate().alpha(1).setDuration(animateArrow ? 200 : 1);
                    holder.itemView.findViewById(R.id.read_later_text_view).setVisibility(VISIBLE);
                }
            });
            // Posted rather than run at once, so it runs after the current work on the UI thread
            // and reads readLaterLayout's height at that point.
            holder.itemView.postDelayed(() -> animateArrow(holder, animateArrow), 0);
        }
    }

    private static void animateArrow(IssueViewHolder holder, boolean  animateArrow) {
        // Moves the arrow down by the read-later layout's height minus 8dp, with an overshoot. For
        // example, a 120px layout with 8dp equal to 24px gives a 96px move.
        holder.itemView.findViewById(R.id.anim_arrow).animate().setInterpolator(new OvershootInterpolator()).translationY(holder.readLaterLayout.getHeight() - AndroidUtils.dpToPx(8)).setDuration(animateArrow ? 1000 : 1);
    }

    private void loadingFinished() {
        for (Runnable runnable : loadingFinishedCallbacks) {
            runnable.run();
        }
    }

    public void addOnLoadingFinishedCallback(Runnable runnable) {
        loadingFinishedCallbacks.add(runnable);
    }

    /**
     * Positions 0 to visibleIssues.size()-1 are issue rows (type 0); position
     * visibleIssues.size(), when present, is the progress row (type 1).
     */
    class IssuesAdapter extends ClickableRecyclerAdapter<RecyclerView.ViewHolder> {
        private boolean filterEnabled;
        /**
         * The layout's own list; visibleIssues is either this same object or a filtered copy made
         * by rebuildVisibleIssues.
         */
        private List<IssueObject> allIssues;
        private List<IssueObject> visibleIssues = new ArrayList<>();
        private int itemWidth = 0;
        // To not run anim onBind, when first element
        private boolean firstAnimated = false;
        /**
         * Last reported progress per issue id, set back to null when a download finishes;
         * onBindViewHolder reads it, so rows scrolled back into view show current progress.
         */
        private final Map<Integer, Integer> progressMap = new HashMap<>();

        public IssuesAdapter(List<IssueObject> issues) {
            allIssues = issues;
            rebuildVisibleIssues();
        }

        /**
         * Replaces the source list and re-filters it. In bookmarks mode it also selects the first
         * issue, so the selection matches the dimmed first cell.
         */
        public void setIssues(List<IssueObject> issues) {
            allIssues = issues;
            rebuildVisibleIssues();

            if (itemSelectListener != null && bookmarksMode && issues.size() > 0) {
                itemSelectListener.onSelect(issues.get(0));
            }
            notifyDataSetChanged();
        }

        /**
         * Stores the value first, then updates the holder only if that row is on screen right now;
         * rows off screen pick the value up from progressMap when they next bind. Only the first
         * matching position is updated.
         */
        void setProgress(int issueId, Integer downloadProgressPercentage) {
            progressMap.put(issueId, downloadProgressPercentage);

            for (int i = 0; i < visibleIssues.size(); i++) {
                if (issueId == visibleIssues.get(i).id) {
                    IssueViewHolder holder = (IssueViewHolder) issuesRecyclerView.findViewHolderForAdapterPosition(i);

                    if(holder != null) {
                        holder.setProgress(downloadProgressPercentage);
                    }
                    break;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The slot just past the last issue is the trailing progress row; getItemCount decides
            // whether that slot exists.
            if(position == visibleIssues.size()) {
                return 1;
            } else return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_issue, parent, false);
                ViewGroup.LayoutParams params = view.getLayoutParams();

                // Bookmarks cells take 70% of the view height, minus the info rows, at about a 3:4
                // ratio. For example viewHeight 1000 gives itemWidth 700; with itemInfoHeight 100,
                // (700 − 100) / 1.333 ≈ 450px, which is also stored in issueWidth.
                if (bookmarksMode) {
                    itemInfoHeight = view.findViewById(R.id.magazin_name_layout).getHeight() + view.findViewById(R.id.date_and_number_layout).getHeight();

                    itemWidth = (int) (viewHeight * 0.7f);
                    params.width = (int) ((itemWidth - itemInfoHeight) / 1.333f);

                    issueWidth = params.width;
                    view.setLayoutParams(params);
                } else if (large) {
                    ((CustomTextView) view.findViewById(R.id.coming_soon_text_view)).setTextSize(TypedValue.COMPLEX_UNIT_PX, gridMode ? getResources().getDimension(R.dimen.coming_soon_text_size_mid) : getResources().getDimension(R.dimen.menu_items_text_size));

                    // Tablets in portrait use half the content width in grid mode and content/1.2
                    // as a list; for example contentWidth 1200 gives 600 or 1000.
                    if (AndroidUtils.isTablet()) {
                        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            params.width = (int) (gridMode ? contentWidth / 2f : contentWidth / 1.2f);
                        } else {       //landscape
                            if (gridMode) {
                                // A quarter of the width, which matches the 4 spans
                                // updateSpanCount sets on landscape tablets.
                                params.width = contentWidth / 4;
                            } else {
                                // The cell takes 70% of the view height, as in bookmarks mode.
                                itemWidth = (int) (viewHeight * 0.7f);
                                params.width = (int) ((itemWidth - itemInfoHeight) / 1.333f);
                            }
                        }
                    } else {    //phones
                        // Phones: with contentWidth 1000, a grid cell is 500 wide and a list cell
                        // about 833, so part of the next cell shows.
                        params.width = (int) (gridMode ? contentWidth / 2 : contentWidth / 1.2f);
                    }

                    view.setLayoutParams(params);
                } else {
                    ((CustomTextView) view.findViewById(R.id.coming_soon_text_view)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.coming_soon_text_size_small));
                }

                holder = new IssueViewHolder(this, view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress_bar, parent, false);
                holder = new ProgressViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Only issue rows have state to release; the progress row has no unbind.
            if (holder instanceof IssueViewHolder) {
                ((IssueViewHolder)holder).unbind();
            }
            super.onViewRecycled(holder);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The trailing progress row binds nothing.
            if (position < visibleIssues.size()) {
                final IssueObject issue = visibleIssues.get(position);
                IssueViewHolder viewHolder = (IssueViewHolder) holder;
                // Throws when the issue's magazine is not in magazines.
                viewHolder.bind(issue, getMagazineById(issue.magazineId), large);
                // In bookmarks mode the first row starts dimmed; from then on the bookmarks scroll
                // listener moves the dim overlay.
                viewHolder.dimLayout.setVisibility((position == 0  && bookmarksMode) ? VISIBLE : GONE);
                // The read-later hint goes only on the first item of a large list. firstAnimated
                // makes only the first bind animate; later binds of position 0 use the 1 ms
                // durations.
                if (position == 0 && large && !gridMode) {
                    playAnimationOnHolder(viewHolder, !firstAnimated);
                    viewHolder.readLaterLayout.setVisibility(VISIBLE);
                    firstAnimated = true;
                } else {
                    viewHolder.readLaterLayout.setVisibility(GONE);
                }
                // A download that is queued but not yet reporting shows -1; otherwise the last
                // stored percentage, or null when none was reported, is shown.
                if(DownloadManager.isIssueEnqueued(issue.id)) {
                    viewHolder.setProgress(-1);
                } else {
                    viewHolder.setProgress(progressMap.get(issue.id));
                }
                // "Coming soon" shows only when the distribution model is 2 and the issue has
                // neither an amount nor free status.
                viewHolder.comingSoonLayout.setVisibility((FensazoProfileObject.getDistributionModel() != 2 || issue.amount != null || issue.isFree()) ? GONE : VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // For example, 8 visible issues with freeIssues set and endReached false gives 9
            // items, the last being the progress row.
            return freeIssues && !endReached ? visibleIssues.size() + 1 : visibleIssues.size();
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder holder) {
            // No connection shows a dialog and opens nothing.
            if (!Connectivity.isConnected()) {
                IssueFragment.openNoConnectionDialog(getContext());
            } else {
                final int position = issuesRecyclerView.getChildAdapterPosition(holder.itemView);
                // An issue being removed (unfavoured in favourites mode) has no position.
                IssueObject issue = position == RecyclerView.NO_POSITION ? null : visibleIssues.get(position);

                if (issue != null) {
                    openIssue(issue);
                }
            }
        }

        @Override
        public boolean onLongItemClick(RecyclerView.ViewHolder holder) {
            // Selects the long-pressed issue, rebinds its row and scrolls it to the start with a
            // 10px overlap.
            if (itemSelectListener != null && allIssues != null && adapter != null) {
                itemSelectListener.onSelect(visibleIssues.get(holder.getAdapterPosition()));
                adapter.notifyItemChanged(holder.getAdapterPosition());

                ((LinearLayoutManager)issuesRecyclerView.getLayoutManager()).scrollToPositionWithOffset(holder.getAdapterPosition(), -10);
                // The jump does not add to currentOffset through onScrolled's dx, so the offset is
                // set here from the cell width plus spacing plus 10. For example, position 3 with
                // 300px cells and 20px spacing gives 3 × 330 = 990.
                issuesRecyclerView.currentOffset = holder.getAdapterPosition() * (holder.itemView.getWidth() + issueSpaceWidth + 10);
                return true;
            }
            return false;
        }

        /**
         * Does anything only in favourites mode. It removes the row, reports whether the list is
         * now empty and hides the whole layout when no issues are left.
         */
        public void removeIssue(RecyclerView.ViewHolder viewHolder) {
            if (favouritesMode) {
                allIssues.remove(visibleIssues.remove(viewHolder.getAdapterPosition()));
                notifyItemRemoved(viewHolder.getAdapterPosition());
                loadedCallback.onLoaded(visibleIssues.size() == 0);
                setVisibility(allIssues.isEmpty() ? GONE : VISIBLE);
            }
        }

        /**
         * Rebuilds and redraws only when the flag actually changes.
         */
        public void setFiltered(boolean filtered) {
            if (filterEnabled != filtered) {
                filterEnabled = filtered;

                rebuildVisibleIssues();

                //noinspection NotifyDataSetChanged
                notifyDataSetChanged();
            }
        }

        /**
         * With the filter on, makes a new list of only the issues whose has_articles is 1. With it
         * off, shares allIssues itself, so later appends show up without a rebuild.
         */
        void rebuildVisibleIssues() {
            if (filterEnabled) {
                visibleIssues = new ArrayList<>();

                for (IssueObject issue: allIssues) {
                    if (issue.has_articles == 1) {
                        visibleIssues.add(issue);
                    }
                }
            } else {
                visibleIssues = allIssues;
            }
        }
    }

    /**
     * Opens the issue page. BookmarksLayout opens the reader instead.
     */
    protected void openIssue(IssueObject issue) {
        // Throws when the magazine is missing, as for binding.
        MagazineObject magazine = getMagazineById(issue.magazineId);
        IssueFragment issueFragment = new IssueFragment();
        issueFragment.setIssue(issue, magazine);
        // The context must be a FragmentActivity for this cast to succeed.
        AndroidUtils.openFragment((FragmentActivity) getContext(), issueFragment, false);
    }

    /**
     * Holder for the trailing progress row; it keeps no state.
     */
    static class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Parameters kept between pages. Besides the defaults, only the load methods set the query,
     * status, free, favourite, category and recommendation fields.
     */
    static class IssuesRequest {

        public String query = "issue.list";
        public int pageSize = 8;
        public int offset = 0;
        public int free = 0;
        public Integer magazineId = null;
        public int status = 0;
        public Integer categoryId;
        /**
         * When true, loadNextPage calls the category endpoint with categoryId instead of the
         * general issue list.
         */
        public boolean byCategory;
        public Integer favourite;
        public Integer recommendedFor;

        private IssuesRequest() {
        }
    }

    public interface ItemSelectListener {

        void onSelect(IssueObject issueObject);
    }

    /**
     * Builds the three children in code and adds them in order: empty message, title, list. The
     * list height comes from the first styleable attribute, and WRAP_CONTENT is used when no
     * attributes are given.
     */
    protected void init(@Nullable TypedArray attrs) {
        setOrientation(LinearLayout.VERTICAL);
        issuesRecyclerView = new CountingRecyclerView(getContext());
        titleTextView = new CustomTextView(getContext());

        emptyMessageLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.empty_message_layout, null);
        emptyMessageLayout.setVisibility(View.GONE);

        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.titles_text_size));
        titleTextView.setTextColor(Color.BLACK);

        int padding = getResources().getDimensionPixelOffset(R.dimen.titles_padding);

        int height = LayoutParams.WRAP_CONTENT;
        if (attrs != null) {
            // Index 0 of the IssuesListLayout styleable, read as a layout dimension so both sizes
            // and match_parent/wrap_content values work.
            height = attrs.getLayoutDimension(0, LayoutParams.WRAP_CONTENT);

            // The TypedArray is recycled here, so callers must not use it after init.
            attrs.recycle();
        }

        LayoutParams titleLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLayoutParams.setMargins(mainPadding, padding, padding, padding);
        titleTextView.setLayoutParams(titleLayoutParams);

        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        gridLayoutManager = new GridLayoutManager(getContext(), 2);
        // Must follow creating gridLayoutManager, because it sets that manager's span count.
        updateSpanCount();

        LayoutParams issuesRecyclerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        issuesRecyclerView.setLayoutParams(issuesRecyclerParams);

        issuesRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        issuesRecyclerView.setPadding(mainPadding, 0, mainPadding, 0);
        // Together with the side padding this lets items scroll under the padding instead of being
        // clipped at it.
        issuesRecyclerView.setClipToPadding(false);

        // gridMode is still false when constructors reach init, so the list always starts linear;
        // switchMode changes this later.
        issuesRecyclerView.setLayoutManager(gridMode ? gridLayoutManager : linearLayoutManager);
        // issueSpaceWidth is the gap between list cells, itemSpacing the spacing around grid
        // cells.
        issuesRecyclerView.addItemDecoration(new CustomSpaceItemDecoration(issueSpaceWidth, itemSpacing));

        LayoutParams emptyMessageParamas = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        emptyMessageLayout.setLayoutParams(emptyMessageParamas);

        emptyMessageLayout.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        emptyMessageLayout.setPadding(mainPadding, 0, mainPadding, 0);
        emptyMessageLayout.setClipToPadding(false);

        // A first estimate from the screen size; onSizeChanged replaces it with the real width
        // before the adapter is set.
        contentWidth = AndroidUtils.getScreenSize().x - mainPadding * 2;

        addView(emptyMessageLayout);
        addView(titleTextView);
        addView(issuesRecyclerView);
    }

    /**
     * Defers clearing to the next successful responseCallback, so the old issues stay visible
     * while a reload is under way.
     */
    public void clear() {
        resetPending = true;
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setOnTitleClickListener(OnClickListener onClickListener) {
        titleTextView.setOnClickListener(onClickListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Only the call held in currentCall is cancelled: the first page of a load method or the
        // page from loadNextPage that is still under way. Its failure then shows no error.
        if (currentCall != null) {
            currentCall.cancel();
        }

        // Paired with the registration in onAttachedToWindow, so progress updates stop reaching a
        // detached view.
        unregisterProgressReceiver();
    }

    /**
     * Adds a downward swipe that selects an issue through itemSelectListener. The swipe is allowed
     * when the issue has an amount or the distribution model is not 2, and it is never allowed to
     * drag a row more than half its height.
     */
    public void allowVerticalSwipes() {
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeMovementFlags(0, (adapter.visibleIssues.get(viewHolder.getAdapterPosition()).amount != null || FensazoProfileObject.getDistributionModel() != 2) ? ItemTouchHelper.DOWN : 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Drawing clamps the vertical drag; for example a 400px row can be pulled down at
                // most 200px, so it stays partly in place.
                getDefaultUIUtil().onDraw(c, recyclerView, viewHolder.itemView, dX, Math.min(viewHolder.itemView.getHeight() / 2, dY), actionState, isCurrentlyActive);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                itemSelectListener.onSelect(adapter.visibleIssues.get(viewHolder.getAdapterPosition()));
                // Rebinding the swiped row brings its view back to its normal place and look after
                // the swipe.
                adapter.notifyItemChanged(viewHolder.getAdapterPosition());
            }
        };

        new ItemTouchHelper(callback).attachToRecyclerView(issuesRecyclerView);
    }

    /**
     * Fetches the next page with the stored request. It needs a load method to have set request
     * first, or it only logs.
     */
    private void loadNextPage() {
        if (request == null) {
            Log.e("IssuesListLayout", "wat?");
            return;
        }

        // The offset moves on before the call, so the first page after a load asks for offset 8,
        // the next for 16, and so on.
        request.offset += 8;

        if (request.byCategory) {
            // The category endpoint gets the page size 8 as a literal rather than
            // request.pageSize.
            currentCall = FensazoApi.getApi().issuesByCategory(Integer.toString(request.categoryId),
                    request.offset, 8, 1, 1, 0, FensazoTokenObject.getCurToken(), 1);
        } else {
            currentCall = FensazoApi.getApi().issues(
                    request.query,
                    request.pageSize,
                    request.offset,
                    request.magazineId,
                    request.favourite,
                    request.free,
                    request.status,
                    request.status,
                    FensazoTokenObject.getCurToken(),
                    1,
                    request.recommendedFor
            );
        }

        // Every following page goes to responseCallback, even for category lists, so those pages
        // are appended rather than replacing the list.
        currentCall.enqueue(responseCallback);
    }

    /**
     * With fromMagazine set, skips matching ids and re-sorts the whole list newest first after
     * each batch; otherwise it appends in server order.
     */
    public void addIssues(ArrayList<IssueObject> issueObjects) {
        if (fromMagazine) {
            for (IssueObject issue : issueObjects) {
                if (issue.id != magazineId) {
                    issues.add(issue);
                }
            }

            Collections.sort(issues, IssuesListLayout::compareByDate);
        } else {
            issues.addAll(issueObjects);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Compares rhs to lhs, so newer dates sort first; a date that fails to parse counts as equal.
     */
    private static int compareByDate(IssueObject lhs, IssueObject rhs) {
        try {
            return FensazoApp.DATE_BACK.parse(rhs.date).compareTo(FensazoApp.DATE_BACK.parse(lhs.date));
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Shared by every appending load. Each page clears currentCall, merges magazines, appends
     * issues and may chain the next page.
     */
    private final ResponseCallback<IssuesResponse> responseCallback = new ResponseCallback<IssuesResponse>() {

        @Override
        public void onSuccess(IssuesResponse response) {
            // Cleared before canLoadMore runs below, or the chain to the next page could never
            // start.
            currentCall = null;

            // A short page means no more data; for example 5 items ends paging and removes the
            // progress row.
            if (response.items.size() < 8) {
                endReached = true;
            }

            // Happens only after new data has arrived, so a failed reload keeps the old items on
            // screen.
            if (resetPending) {
                issues.clear();
                magazines = null;
                resetPending = false;
            }

            // Magazines from each page are merged into one set, so issues from earlier pages can
            // still find their magazine.
            if (magazines == null) {
                magazines = response.magazines == null ? new HashSet<MagazineObject>() : new HashSet<>(response.magazines);
            } else if (response.magazines != null) {
                magazines.addAll(response.magazines);
            }

            ArrayList<IssueObject> arrayToAdd = new ArrayList<>();
            // In history mode with distribution model 2, only issues that are bought are kept from
            // the page.
            if (historyMode && FensazoProfileObject.getDistributionModel() == 2) {
                for(IssueObject issue : response.items) {
                    if(issue.isBought()) {
                        arrayToAdd.add(issue);
                    }
                }
            } else {
                arrayToAdd = response.items;
            }

            addIssues(arrayToAdd);

            // Keeps fetching while the last visible row is near the end, so a wide screen fills up
            // without any scrolling. Visibility is set only once the chain stops.
            if (canLoadMore()) {
                loadNextPage();
            } else {
                setVisibility(issues.isEmpty()?GONE:VISIBLE);
            }
            if(loadedCallback != null) {
                loadedCallback.onLoaded(issues.size() == 0);
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // On error the layout stays visible only if some magazines were loaded before.
            setVisibility(magazines == null || magazines.size() == 0?GONE:VISIBLE);
            // The context must be an AppCompatActivity; the error goes to the fragment in
            // fragments_layout.
            FragmentResponseCallback.fail(new Exception(errorMessage), ((AppCompatActivity)getContext()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout));
        }
    };

    /**
     * A single instance that each load method removes and then adds again, so repeated loads never
     * attach it twice.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // -2 marks that no read-later hint has been placed yet.
        int lastPosition = -2;
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Scrolling near the end fetches the next page, unless one is already under way or the
            // end was reached.
            if (canLoadMore()) {
                loadNextPage();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // In a large list, the read-later hint moves to the first fully visible item once a
            // scroll settles or starts, and the previous holder's hint is hidden.
            if (large && !gridMode) {
                int position = ((LinearLayoutManager)issuesRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                if (lastPosition > -1) {
                    IssueViewHolder holder = (IssueViewHolder) recyclerView.findViewHolderForLayoutPosition(lastPosition);
                    if (holder != null) {
                        holder.readLaterLayout.setVisibility(GONE);
                    }
                }

                if (position != -1 ) {
                    lastPosition = position;
                    IssueViewHolder firstHolder = (IssueViewHolder) recyclerView.findViewHolderForLayoutPosition(position);
                    if (firstHolder != null) {
                        playAnimationOnHolder(firstHolder, true);
                        firstHolder.readLaterLayout.setVisibility(VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * The cast also works for GridLayoutManager, which extends LinearLayoutManager. For example,
     * with 8 issues and last visible position 5, 5 > 4, so another page loads.
     */
    private boolean canLoadMore() {
        return currentCall == null && !endReached && ((LinearLayoutManager) issuesRecyclerView.getLayoutManager())
                .findLastVisibleItemPosition() > issues.size() - 4;
    }

    public boolean isInGridMode() {
        return gridMode;
    }

    /**
     * A new adapter is made for the same list, so the filter flag, progressMap and firstAnimated
     * start fresh; the span count is then set again for the current orientation.
     */
    public void switchMode() {
        gridMode = !gridMode;
        adapter = new IssuesAdapter(issues);
        issuesRecyclerView.setAdapter(adapter);
        issuesRecyclerView.setLayoutManager(gridMode ? gridLayoutManager : linearLayoutManager);

        updateSpanCount();
    }

    public void setTitleVisibility(int visibility) {
        titleTextView.setVisibility(visibility);
    }

    public void setLarge(boolean isLarge) {
        large = isLarge;
    }

    public void setItemSelectListener(ItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }

    public void addCustomScrollListener(RecyclerView.OnScrollListener scrollListener) {
        issuesRecyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Puts the list in bookmarks mode. A scroll listener adds up dx into currentOffset, works out
     * the first visible item from it, moves the dim overlay there and selects that issue.
     */
    public void setInBookmarksMode(ItemSelectListener itemSelectListener) {
        bookmarksMode = true;
        this.itemSelectListener = itemSelectListener;
        issuesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastPosition = -2;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                ((CountingRecyclerView)recyclerView).currentOffset += dx;

                int position = issuesRecyclerView.findFirstVisibleItemPosition();
                // Acts only when the first visible index changes: it dims that cell and un-dims
                // the cells on both sides of it.
                if (lastPosition != position && position != -1) {
                    lastPosition = position;
                    IssueViewHolder firstHolder = (IssueViewHolder) recyclerView.findViewHolderForLayoutPosition(lastPosition);
                    if (firstHolder != null) {
                        firstHolder.dimLayout.setVisibility(VISIBLE);
                    }
                    IssueViewHolder secondHolder = (IssueViewHolder) recyclerView.findViewHolderForLayoutPosition(lastPosition+1);
                    if (secondHolder != null) {
                        secondHolder.dimLayout.setVisibility(GONE);
                    }
                    if (lastPosition-1 >= 0) {
                        IssueViewHolder prewHolder = (IssueViewHolder) recyclerView.findViewHolderForLayoutPosition(lastPosition-1);
                        if (prewHolder != null) {
                            prewHolder.dimLayout.setVisibility(GONE);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Selects the issue at the computed first position.
                if (!bookmarksMode || recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    int position = issuesRecyclerView.findFirstVisibleItemPosition();
                    if (IssuesListLayout.this.itemSelectListener != null) {
                        IssuesListLayout.this.itemSelectListener.onSelect(issues.get(position));
                    }
                }
            }
        });
    }

    /**
     * Landscape tablets get 4 columns, everything else gets 2.
     */
    private void updateSpanCount() {
        spanCount = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && AndroidUtils.isTablet() ? 4 : 2;

        gridLayoutManager.setSpanCount(spanCount);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
        contentWidth = w - mainPadding * 2;
        if (issuesRecyclerView.getAdapter() == null) {
            issuesRecyclerView.post(this::applyAdapter);
        }
    }

    private void applyAdapter() {
        issuesRecyclerView.setAdapter(adapter);
    }

    public void removeItem(IssueObject issueObject) {
        // Positions are those of the visible list, which the adapter shows; an issue the articles
        // filter hides has none (-1), and only leaves the full list.
        int position = adapter.visibleIssues.indexOf(issueObject);
        adapter.allIssues.remove(issueObject);
        adapter.rebuildVisibleIssues();
        if (position >= 0) {
            adapter.notifyItemRemoved(position);
        }
        // When the last row was removed, the row before it takes its place; for example with 5
        // rows, removing index 4 leaves 4 rows and moves position to 3.
        if (position >= adapter.visibleIssues.size()) {
            position--;
        }
        // The neighbouring row is rebound, selected in bookmarks mode and scrolled into place,
        // with currentOffset recomputed as in onLongItemClick.
        if (position >= 0) {
            adapter.notifyItemChanged(position);
            if (itemSelectListener != null && bookmarksMode && position < adapter.visibleIssues.size()) {
                itemSelectListener.onSelect(adapter.visibleIssues.get(position));
            }

            ((LinearLayoutManager)issuesRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, -10);
            issuesRecyclerView.currentOffset = position * (issuesRecyclerView.findViewHolderForAdapterPosition(position).itemView.getWidth() + issueSpaceWidth + 10);
        }
    }

    /**
     * Stores the flag on the issue itself and rebinds its row so the new favourite state shows.
     */
    public void favourItem(IssueObject issue, boolean favoured) {
        issue.in_favorite = favoured?1:0;
        int position = adapter.visibleIssues.indexOf(issue);
        adapter.notifyItemChanged(position);
    }

    /**
     * Counts the whole list, not the filtered rows.
     */
    public boolean isEmpty() {
        return issues.size() == 0;
    }

    public int itemsCount() {
        return issues.size();
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        issuesRecyclerView.setOnTouchListener(onTouchListener);
    }

    /**
     * Registers the progress receiver only once per attach; onFinish passes null, which clears
     * that issue's progress in the adapter.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (progressReceiver == null) {
            progressReceiver = new IssueProgressReceiver() {
                @Override
                protected void onFinish(int issueId) {
                    adapter.setProgress(issueId, null);
                }

                @Override
                protected void onProgress(int issueId, int progress) {
                    adapter.setProgress(issueId, progress);
                }
            };
            progressReceiver.register(getContext());
        }
    }

    /**
     * Nulling the field lets the next attach register a new receiver.
     */
    private void unregisterProgressReceiver() {
        if (progressReceiver != null) {
            progressReceiver.unregister(getContext());
            progressReceiver = null;
        }
    }

    public void setFilterArticles(boolean filterArticles) {
        // Forwards to the adapter, which redraws only if the flag actually changed.
        adapter.setFiltered(filterArticles);
    }

    /**
     * Loads the "issue.popular" query. The first page's arguments are written out here; later
     * pages come from request, whose status of 1 is passed for both status arguments.
     */
    public void loadPopularIssues(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
        this.loadedCallback = loadedCallback;
        titleTextView.setText(getResources().getString(R.string.most_read));
        // Removing before adding keeps exactly one copy of the shared listener, however often
        // loads run.
        issuesRecyclerView.removeOnScrollListener(scrollListener);
        issuesRecyclerView.addOnScrollListener(scrollListener);
        request = new IssuesRequest();
        request.status = 1;
        request.query = "issue.popular";
        currentCall = FensazoApi.getApi().issues(
                request.query,
                8,
                0,
                null,
                null,
                0,
                1,
                1,
                FensazoTokenObject.getCurToken(),
                1,
                null
        );
        currentCall.enqueue(responseCallback);
    }

    public void loadFavouriteIssues(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
        this.loadedCallback = loadedCallback;
        titleTextView.setText(getResources().getString(R.string.journals));
        // Favourites mode is what lets removeIssue drop unfavoured rows.
        favouritesMode = true;
        issuesRecyclerView.removeOnScrollListener(scrollListener);
        issuesRecyclerView.addOnScrollListener(scrollListener);
        request = new IssuesRequest();
        request.status = 1;
        request.query = "issue.list";
        request.favourite = 1;
        // Clears any earlier end state so paging can start again.
        endReached = false;
        currentCall = FensazoApi.getApi().issues(
                "issue.list",
                8,
                0,
                null,
                1,
                0,
                1,
                1,
                FensazoTokenObject.getCurToken(),
                1,
                null
        );
        currentCall.enqueue(responseCallback);
    }

    public void loadHistoryIssues(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
        this.loadedCallback = loadedCallback;
        titleTextView.setText(getResources().getString(R.string.journals));
        // History mode makes responseCallback keep only bought issues when the distribution model
        // is 2.
        historyMode = true;
        issuesRecyclerView.removeOnScrollListener(scrollListener);
        issuesRecyclerView.addOnScrollListener(scrollListener);
        request = new IssuesRequest();
        request.query = "issue.history";
        request.status = 1;
        endReached = false;
        currentCall = FensazoApi.getApi().issues(
                request.query,
                8,
                0,
                null,
                null,
                0,
                1,
                1,
                FensazoTokenObject.getCurToken(),
                0,
                null
        );
        currentCall.enqueue(responseCallback);
    }

    /**
     * Passes recommendedFor both in the first call and, through request, in every later page.
     */
    public void loadRecommendedIssues(ArticlesAndIssuesLayout.LoadedCallback loadedCallback, Integer recommendedFor) {
        titleTextView.setText(getResources().getString(R.string.recommended));
        issuesRecyclerView.removeOnScrollListener(scrollListener);
        issuesRecyclerView.addOnScrollListener(scrollListener);
        request = new IssuesRequest();
        request.query = "issue.recommended";
        request.status = 1;
        request.recommendedFor = recommendedFor;

        this.loadedCallback = loadedCallback;
        currentCall = FensazoApi.getApi().issues(
                request.query,
                8,
                0,
                null,
                null,
                0,
                1,
                1,
                FensazoTokenObject.getCurToken(),
                1,
                recommendedFor
        );
        currentCall.enqueue(responseCallback);
    }

    public void loadBookmarked(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
        this.loadedCallback = loadedCallback;
        issuesRecyclerView.removeOnScrollListener(scrollListener);
        issuesRecyclerView.addOnScrollListener(scrollListener);
        // Reuses an existing request, only changing its query and status, so its other fields,
        // such as the offset, carry over to later pages.
        if (request == null) {
            request = new IssuesRequest();
            request.offset = 0;
        }

        request.query = "issue.bookmarked";
        request.status = 1;

        this.loadedCallback = loadedCallback;

        currentCall = FensazoApi.getApi().issues(
                request.query,
                8,
                0,
                null,
                null,
                0,
                1,
                1,
                FensazoTokenObject.getCurToken(),
                1,
                null
        );
        currentCall.enqueue(responseCallback);
    }

    /**
     * Fetches one page of up to 100 issues of the magazine into responseCallback. The call is not
     * kept in currentCall, so detaching does not cancel it.
     */
    public void loadOtherIssuesForMagazine(int magazineId, int issueId) {
        titleTextView.setText(getResources().getString(R.string.other_issues));
        fromMagazine = true;
        this.magazineId = issueId;
        FensazoApi.getApi().issues("issue.list", 100, 0, magazineId, null, 0, 1, 1, FensazoTokenObject.getCurToken(), 1, issueId).enqueue(responseCallback);
    }

    /**
     * Hides any earlier empty message, then loads -1 as popular, -2 as free, -3 as recommended and
     * any other id by category. The first page always replaces the list through
     * issuesByCategoriesCallback.
     */
    public void loadCategoryIssues(int categoryId) {
        emptyMessageLayout.setVisibility(GONE);
        this.currentCategory = categoryId;
        issuesRecyclerView.removeOnScrollListener(scrollListener);
        issuesRecyclerView.addOnScrollListener(scrollListener);
        request = new IssuesRequest();
        request.status = 1;
        switch(categoryId) {
            case -1:
                request.query = "issue.popular";
                currentCall = FensazoApi.getApi()
                        .issues(
                                "issue.popular",
                                8,
                                0,
                                null,
                                null,
                                0,
                                1,
                                1,
                                FensazoTokenObject.getCurToken(),
                                1,
                                null
                        );
                currentCall.enqueue(issuesByCategoriesCallback);
                break;
            case -2:
                request.free = 1;
                currentCall = FensazoApi.getApi()
                        .issues(
                                "issue.list",
                                8,
                                0,
                                null,
                                null,
                                1,
                                1,
                                1,
                                FensazoTokenObject.getCurToken(),
                                1,
                                null
                        );
                currentCall.enqueue(issuesByCategoriesCallback);
                break;
            case -3:
                request.query = "issue.recommended";
                currentCall = FensazoApi.getApi()
                        .issues(
                                "issue.recommended",
                                8,
                                0,
                                null,
                                null,
                                0,
                                1,
                                1,
                                FensazoTokenObject.getCurToken(),
                                1,
                                null
                        );
                currentCall.enqueue(issuesByCategoriesCallback);
                break;
            default:
                // byCategory makes later pages from loadNextPage use the category endpoint as
                // well.
                request.byCategory = true;
                request.categoryId = categoryId;
                currentCall = FensazoApi.getApi().issuesByCategory(Integer.toString(categoryId), 0, 8, 1, 1, 0, FensazoTokenObject.getCurToken(), 1);
                currentCall.enqueue(issuesByCategoriesCallback);
                break;
        }
    }

    /**
     * Uses the request defaults ("issue.list", 8 per page, offset 0) together with free = 1 and
     * status = 1.
     */
    public void loadFreeIssues(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
        this.loadedCallback = loadedCallback;
        titleTextView.setText(R.string.free);
        freeIssues = true;
        request = new IssuesRequest();
        request.free = 1;
        request.status = 1;
        endReached = false;
        issuesRecyclerView.removeOnScrollListener(scrollListener);
        issuesRecyclerView.addOnScrollListener(scrollListener);

        currentCall = FensazoApi.getApi().issues(
                request.query,
                request.pageSize,
                request.offset,
                request.magazineId,
                null,
                request.free,
                request.status,
                request.status,
                FensazoTokenObject.getCurToken(),
                0,
                null
        );

        currentCall.enqueue(responseCallback);
    }

    /**
     * Replaces the list instead of appending: it takes the response items as the new issues,
     * resets magazines, hands the list to the adapter and scrolls to the start.
     */
    protected final ResponseCallback<IssuesResponse> issuesByCategoriesCallback = new ResponseCallback<IssuesResponse>() {

        @Override
        public void onSuccess(IssuesResponse response) {
            currentCall = null;

            if (response.items.size() < 8) {
                endReached = true;
            }

            // Replaced rather than merged, since the whole list is replaced too.
            magazines = response.magazines == null ? new HashSet<MagazineObject>() : new HashSet<>(response.magazines);

            // The field now points at the response's list, so later pages from responseCallback
            // append to it, and the adapter shares it through setIssues.
            issues = response.items;
            adapter.setIssues(issues);
            issuesRecyclerView.scrollToPosition(0);

            // An empty result shows the empty-issues message; loadingFinished and loadedCallback
            // run either way.
            if (issues.size() == 0) {
                CustomTextView emptyMessageTextView = (CustomTextView) emptyMessageLayout.findViewById(R.id.empty_message);
                emptyMessageTextView.setText(getResources().getString(R.string.empty_issues));
                emptyMessageLayout.setVisibility(VISIBLE);
            }
            loadingFinished();
            if(loadedCallback != null) {
                loadedCallback.onLoaded(issues.size() == 0);
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // Any error, whatever its code, shows the no-connection text in the empty-message
            // area.
            loadingFinished();
            CustomTextView emptyMessageTextView = (CustomTextView) emptyMessageLayout.findViewById(R.id.empty_message);
            emptyMessageTextView.setText(getResources().getString(R.string.no_connection));
            emptyMessageLayout.setVisibility(VISIBLE);

            FragmentResponseCallback.fail(new Exception(), ((AppCompatActivity)getContext()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout));
        }
    };

    /**
     * A RecyclerView that keeps the horizontal offset its owner adds up, and estimates the first
     * visible item from it assuming every cell is issueWidth wide with issueSpaceWidth between
     * cells.
     */
    public class CountingRecyclerView extends RecyclerView {
        public int currentOffset = 0;

        public CountingRecyclerView(Context context) {
            super(context);
        }

        public CountingRecyclerView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public CountingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public int findFirstVisibleItemPosition() {
            if (getAdapter() != null) {
                // Adding half a cell rounds to the nearest cell. For example, with issueWidth 300,
                // spacing 20 and offset 500, (500 + 150) / 320 ≈ 2.03 gives 2, capped at itemCount
                // − 1.
                return Math.min(getAdapter().getItemCount() - 1, (int) Math.floor((float) (currentOffset + issueWidth / 2) / (float) (issueWidth + issueSpaceWidth)));
            } else {
                return (int) Math.floor((float) (currentOffset + issueWidth / 2) / (float) (issueWidth + issueSpaceWidth));
            }
        }
    }

    /**
     * Spaces the cells. In grid mode each cell gets edgeSpacing on all sides, plus the action bar
     * height on top of the first row; in list mode each cell but the last gets a right gap, and
     * large lists add the action bar height on top.
     */
    public class CustomSpaceItemDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;
        private final int edgeSpacing;

        public CustomSpaceItemDecoration(int spacing, int edgeSpacing) {
            this.spacing = spacing;
            this.edgeSpacing = edgeSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            final int position = parent.getChildAdapterPosition(view);
            if (gridMode) {
                // Positions below spanCount make up the first row, which is pushed down by the
                // action bar height.
                outRect.set(edgeSpacing, edgeSpacing + (position < spanCount ? actionBarHeight : 0),
                        edgeSpacing, edgeSpacing);
            } else {
                if (position == parent.getAdapter().getItemCount()-1) {
                    if (bookmarksMode) {
                        // Bookmarks mode gives the last cell a right gap of contentWidth −
                        // issueWidth, so it can scroll to the left edge and become the first
                        // visible item. For example, 1000 − 450 = 550px.
                        outRect.right = contentWidth - issueWidth;
                    }
                } else {
                    outRect.right = spacing;
                }
                if (large) {
                    outRect.top = spacing + actionBarHeight;
                }
            }
        }
    }
}
