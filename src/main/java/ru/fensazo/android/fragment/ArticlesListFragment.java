/*
 * Shows a paged, pull-to-refresh list of articles for one category, fetched 12 at a time from the
 * API. onCreate starts the first load before any view exists. onCreateView builds the layout in
 * code, stacking an empty-message layer, a swipe-refresh list and a loading overlay, and its
 * scroll listener asks for further pages as the end nears. Each response adds to shared maps of
 * issues and magazines keyed by id and to a de-duplicated article list, which the inner adapter
 * reads on bind. A tap opens the reader, an issue screen or a subscribe dialog, depending on the
 * profile's distribution model and subscription state.
 */
package ru.fensazo.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import retrofit2.Call;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.interfaces.ApiInterface;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Articles;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.view.CustomProgressBar;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.SubscribeButtonLayout;

/**
 * Implements OnRefreshListener so that the swipe gesture calls onRefresh, which reloads the list
 * from offset zero.
 */
public class ArticlesListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * How many items from the end the list may be scrolled before the next page is requested; see
     * the check in onScrolled.
     */
    public static final  int VISIBLE_THRESHOLD = 3;

    /**
     * Negative ids select special feeds rather than a real category; loadArticles maps each one to
     * its own API method and rejects any other value at or below zero.
     */
    public static final int CATEGORY_FREE = -1;
    public static final int CATEGORY_RECOMMENDED = -2;
    public static final int CATEGORY_POPULAR = -3;

    /**
     * Read from the arguments in onCreate, defaulting to CATEGORY_RECOMMENDED when none are set;
     * bindArticle also uses it to choose whether the shown category comes from this id or from the
     * magazine.
     */
    private int categoryId;


    private RecyclerView recyclerView;

    /**
     * Issues and magazines from every loaded page, keyed by id, so that bindArticle and
     * openArticle can find an article's issue and that issue's magazine.
     */
    private LongSparseArray<MagazineObject> magazines;
    private LongSparseArray<IssueObject> issues;
    /**
     * Ids already present in articles; pages may repeat items, and only the first occurrence of
     * each id is added.
     */
    private HashSet<Integer> articleIds;
    private ArrayList<ArticleObject> articles;
    private ArticlesAdapter adapter;
    /**
     * Total reported by the server in the last response; the scroll listener loads more only while
     * the adapter holds fewer items than this.
     */
    private int totalCount;
    /**
     * Set when a request is sent and cleared in releaseUi; it stops page loads and refreshes from
     * overlapping.
     */
    private boolean isLoading = false;
    private SwipeRefreshLayout swipeRefresh;
    private FrameLayout loadingLayout;
    LinearLayout emptyMessageLayout;
    /**
     * When true, or when the list is empty, loadArticles shows the full-screen loading overlay;
     * releaseUi clears it after the first request finishes.
     */
    private boolean isFirstLoad = true;


    /**
     * The id is stored in the arguments Bundle so it survives re-creation of the fragment and is
     * read back in onCreate.
     */
    public static ArticlesListFragment newInstance(int categoryId) {
        ArticlesListFragment f = new ArticlesListFragment();
        Bundle args = new Bundle();
        args.putInt("categoryId", categoryId);
        f.setArguments(args);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categoryId = CATEGORY_RECOMMENDED;
        if (getArguments() != null) {
            categoryId = getArguments().getInt("categoryId");
        }
        magazines = new LongSparseArray<>();
        issues = new LongSparseArray<>();
        articles = new ArrayList<>();
        articleIds = new HashSet<>();
        adapter = new ArticlesAdapter();
        Debug.info("onCreate");
        // The first page is requested here, before onCreateView, so loadingLayout is still null at
        // this point and loadArticles checks for that.
        loadArticles(true, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.info("onCreateView");
        Context context = getContext();
        FrameLayout baseLayout = new FrameLayout(context);
        // Hidden until a response reports zero articles or a request fails.
        emptyMessageLayout = (LinearLayout) inflater.inflate(R.layout.empty_message_layout, null);
        emptyMessageLayout.setVisibility(View.GONE);

        swipeRefresh = new SwipeRefreshLayout(getContext());

        RecyclerView.LayoutManager recyclerLayoutManager;

        // Tablets get a two-column grid; other devices get a single-column list.
        if (AndroidUtils.isTablet()) {
            recyclerLayoutManager = new GridLayoutManager(getContext(), 2);
        } else {
            recyclerLayoutManager = new LinearLayoutManager(getContext());
        }

        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(recyclerLayoutManager);
        recyclerView.setAdapter(adapter);

        // GridLayoutManager extends LinearLayoutManager, so this cast holds for both branches and
        // gives the listener findFirstVisibleItemPosition.
        final LinearLayoutManager listManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int currentSize = listManager.getItemCount();
                int visibleItemCount = listManager.getChildCount();
                int firstVisibleItem = listManager.findFirstVisibleItemPosition();

                // Pull-to-refresh is enabled only while the first attached child's top is not
                // above the list's top, so a downward swipe in mid-list scrolls instead of
                // refreshing.
                int topRowVerticalPosition = (recyclerView == null || recyclerView.getChildCount() == 0) ?
                        0 : recyclerView.getChildAt(0).getTop();
                swipeRefresh.setEnabled(topRowVerticalPosition >= 0);

                if (!isLoading && totalCount > currentSize) {
                    // Loads the next page once the last visible item is within VISIBLE_THRESHOLD
                    // of the end: with 12 items, 5 visible and the first visible at position 4, 12
                    // - 5 = 7 <= 4 + 3 = 7, so offset 12 is requested.
                    if ((currentSize - visibleItemCount) <= (firstVisibleItem + VISIBLE_THRESHOLD)) {
                        Debug.info("Need load more");
                        loadArticles(false, currentSize);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        swipeRefresh.addView(recyclerView);
        swipeRefresh.setOnRefreshListener(this);

        loadingLayout = new FrameLayout(getContext());
        loadingLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.window_background_color));

        CustomProgressBar progressBar = new CustomProgressBar(getContext());
        FrameLayout.LayoutParams progressBarLayoutParams =
                new FrameLayout.LayoutParams(AndroidUtils.dpToPx(60), AndroidUtils.dpToPx(60));
        progressBarLayoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressBarLayoutParams);
        progressBar.setColor(1);
        loadingLayout.addView(progressBar);


        // When the view is re-created after articles are already loaded, the overlay starts hidden
        // instead of covering the list.
        if (adapter.getItemCount() != 0) {
            loadingLayout.setVisibility(View.GONE);
        }

        // The order of addView sets the stacking: the empty message at the bottom, the list above
        // it, and the loading overlay on top of both.
        baseLayout.addView(emptyMessageLayout);
        baseLayout.addView(swipeRefresh, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        baseLayout.addView(loadingLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        return baseLayout;
    }

    /**
     * Loads articles by category
     *
     * @param reset  if true - clear all previous loaded articles and load without offset
     * @param offset offset of articles to load
     */
    private void loadArticles(boolean reset, int offset) {

        ApiInterface api = FensazoApi.getApi();
        String token = FensazoTokenObject.getCurToken();

        // The overlay shows only for the first load or while the list is empty, so paging through
        // a filled list keeps its content visible; loadingLayout is null when this is called from
        // onCreate.
        if (isFirstLoad || articles.size() == 0){
            if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
        }

        Call<ArticlesResponse> call;

        // Every feed asks for a page of 12 starting at offset; the three special ids call their
        // own endpoints and positive ids use the per-category one.
        switch (categoryId) {
            case CATEGORY_POPULAR:
                call = api.articles("article.popular", 12, offset, null,
                        null, 1, token, "mix");
                break;
            case CATEGORY_FREE:
                call = api.articlesWithPagination("article.list", 12, offset,
                        1, 1, token, "mix");
                break;
            case CATEGORY_RECOMMENDED:
                call = api.articles("article.recommended", 12, offset,
                        null, null, 1, token, "mix");
                break;
            default:
                if (categoryId > 0) {
                    call = api.articleByCategory(categoryId, 1, token, 12, offset, "mix");
                } else {
                    // For zero or an unknown negative id no request is sent and isLoading is left
                    // unchanged.
                    Debug.error("Negative or zero category id value: " + categoryId);
                    return;
                }
                break;
        }

        Debug.info("Get items for category: " + categoryId);
        // Set only after a call has been built, so the early return above never leaves the flag
        // stuck on.
        isLoading = true;

        call.enqueue(new FragmentResponseCallback<ArticlesResponse>(this) {
            @Override
            public void onSuccess(ArticlesResponse response) {
                handleResponse(response);
            }

            public void handleResponse(ArticlesResponse response) {
                Debug.info("Loaded " + response.items.size() + " articles");
                // Old data is cleared when the response arrives rather than when the refresh
                // starts, so the old list stays on screen until new data replaces it.
                if (reset) {
                    issues.clear();
                    magazines.clear();
                    articles.clear();
                    articleIds.clear();
                    swipeRefresh.setRefreshing(false);
                }
                if (response.issues != null) {
                    for (IssueObject issue : response.issues) {
                        issues.put(issue.id, issue);
                    }
                }
                if (response.magazines != null) {
                    for (MagazineObject magazine : response.magazines) {
                        magazines.put(magazine.id, magazine);
                    }
                }

                // HashSet.add returns false for an id already seen, so duplicates across pages are
                // skipped and first appearances keep their order.
                for (ArticleObject articleObject : response.items) {
                    if (articleIds.add(articleObject.id)) {
                        articles.add(articleObject);
                    }
                }

                // Every response overwrites this, later pages included.
                totalCount = response.count;

                // A zero total shows the empty-articles text; any other total hides the message,
                // including one left from an earlier error.
                if (totalCount == 0){

                    CustomTextView emptyMessageTextView = (CustomTextView) emptyMessageLayout.findViewById(R.id.empty_message);
                    emptyMessageTextView.setText(getResources().getString(R.string.empty_articles));
                    emptyMessageLayout.setVisibility(View.VISIBLE);
                }else{
                    emptyMessageLayout.setVisibility(View.GONE);
                }
                // A full notify is used because a reset may have removed rows and a page appends
                // several at once.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void releaseUi() {
                if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
                isFirstLoad = false;
                isLoading = false;
            }

            @Override
            public void onError(int code, String message) {
                CustomTextView emptyMessageTextView = (CustomTextView) emptyMessageLayout.findViewById(R.id.empty_message);
                emptyMessageTextView.setText(getResources().getString(R.string.no_connection));
                emptyMessageLayout.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRefresh() {
        // While a request is in flight the gesture is cancelled instead of sending a second
        // request.
        if (isLoading) {
            swipeRefresh.setRefreshing(false);
        } else {
            swipeRefresh.setRefreshing(true);
            loadArticles(true, 0);
        }
    }

    /**
     * Reads the fragment's articles, issues and magazines directly, so it must be notified after
     * handleResponse changes them.
     */
    class ArticlesAdapter extends ClickableRecyclerAdapter<ArticleViewHolder> {

        private ArticlesAdapter() {}

        @Override
        public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ArticleViewHolder holder, int position) {
            bindArticle(holder, position);
        }

        @Override
        public int getItemCount() {
            return articles.size();
        }

        @Override
        public boolean onLongItemClick(ArticleViewHolder holder) {
            return handleLongClick(holder);
        }

        @Override
        public void onItemClick(ArticleViewHolder holder) {
            openArticle(holder);
        }

        @Override
        public void onViewRecycled(ArticleViewHolder holder) {
            recycleViewHolder(holder);
        }

        public ArticleViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View inflatedView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_article, parent, false);
            return new ArticleViewHolder(inflatedView);
        }

        public void bindArticle(final ArticleViewHolder holder, final int position) {
            // The holder needs this adapter so that its click listener can pass taps to
            // onItemClick.
            holder.bindAdapter(this);
            ArticleObject article = articles.get(position);

            // The article stores its issue id as a string and it is converted to a Long key; a
            // missing issue leaves the magazine null, which leaves the title, category and date
            // below empty.
            IssueObject issue = issues.get(Long.valueOf(article.issue_id));
            MagazineObject magazine = issue == null ? null : magazines.get(new Long(issue.magazineId));
            String coverUrl = article.getImageUrl();

            final String token = FensazoTokenObject.getCurToken();

            SubscriptionInfoResponse.get();

            // Free badge: under distribution model 2 it shows for free articles when the token
            // status is 0; otherwise it shows for free articles when the user skipped auth or has
            // no active subscription.
            if (FensazoProfileObject.getDistributionModel() == 2) {
                if (article.free == 1 && FensazoTokenObject.getStatus() == 0) {
                    holder.freeImage.setVisibility(View.VISIBLE);
                } else {
                    holder.freeImage.setVisibility(View.GONE);
                }
            } else {
                if ((FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive()) && article.free == 1) {
                    holder.freeImage.setVisibility(View.VISIBLE);
                } else {
                    holder.freeImage.setVisibility(View.GONE);
                }
            }

            holder.descriptionText.setText(article.title);

            // The issue cover is used when the article has no image of its own.
            if (!coverUrl.equals("")) {
                holder.coverImage.setImageURI(coverUrl);
            } else if (issue != null) {
                holder.coverImage.setImageURI(issue.getImageUrl());
            }

            holder.favoriteCheckBox.setChecked(article.in_favorite == 1);
            // The listener is attached after setChecked, so setting the bound state does not reach
            // this article's listener.
            holder.favoriteCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onFavoriteChanged(holder, article, token, buttonView, isChecked));

            // These fields are reset first because holders are reused and not every branch below
            // sets them.
            String title = "";
            holder.categoryText.setText("");
            holder.categoryIcon.setImageDrawable(null);
            if (magazine != null) {
                title += magazine.name;

                // In a real category every row shows that category; in the special feeds each row
                // shows its magazine's first category, if there is one.
                if (categoryId > 0) {
                    CategoryObject category = CategoryObject.findById(categoryId);

                    if (category != null) {
                        holder.categoryText.setText(category.name);
                        holder.categoryIcon.setImageResource(category.getResourceByTag(false));
                    }
                } else {
                    if (magazine.categories != null && magazine.categories.size() > 0) {
                        CategoryObject category = CategoryObject.findById(Integer.valueOf(magazine.categories.get(0)));
                        if (category != null) {
                            holder.categoryText.setText(category.name);
                            holder.categoryIcon.setImageResource(category.getResourceByTag(false));
                        }
                    }
                }
            }

            String date = issue == null ? "" : issue.getLongNumAndDate(magazine);

            holder.dateAndNumberText.setText(title);
            // The separator is added only when a date exists, so a row without an issue shows just
            // the magazine name.
            holder.dateText.setText(date.isEmpty() ? "" : " | " + date);
        }

        final void onFavoriteChanged(ArticleViewHolder holder, ArticleObject article, String token, CompoundButton buttonView, boolean isChecked) {
            // A user who skipped auth gets the checkbox reverted and the login dialog, and no
            // request is sent.
            if (FensazoProfileObject.skipAuth) {
                holder.favoriteCheckBox.setChecked(!isChecked);
                MainActivity.openLoginDialog(getActivity());
            } else {
                // The local flag is updated at once so that a rebind shows the new state; the
                // response goes to an EmptyCallback.
                if (isChecked) {
                    article.in_favorite = 1;
                    FensazoApi.getApi().favorArticle(article.id, token).enqueue(new EmptyCallback<>());
                } else {
                    article.in_favorite = 0;
                    FensazoApi.getApi().unfavorArticle(article.id, token).enqueue(new EmptyCallback<>());
                }
            }
        }

        public void openArticle(ArticleViewHolder holder) {
            // NO_POSITION means the row is no longer in the adapter, so the tap is dropped.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            final ArticleObject article = articles.get(position);

            // Under distribution model 2 the issue is fetched first: a free or bought issue opens
            // in the reader at this article, and any other opens the issue screen aimed at it.
            if (FensazoProfileObject.getDistributionModel() == 2) {
                FensazoApi.getApi().issue(Integer.parseInt(article.issue_id), FensazoTokenObject.getCurToken(),
                        1, 1)
                        .enqueue(new FragmentResponseCallback<IssueObject>(ArticlesListFragment.this) {
                            @Override
                            public void onSuccess(IssueObject response) {
                                handleIssue(response);
                            }

                            public void handleIssue(IssueObject issue) {
                                if (issue.isFree() || issue.isBought()) {
                                    Articles.openInReader(getContext(), issue, article.id);
                                } else {
                                    IssueFragment issueFragment = new IssueFragment();
                                    issueFragment.setIssue(issue, issue.magazine);
                                    issueFragment.setArticleId(article.id);
                                    AndroidUtils.openFragment((FragmentActivity) getContext(), issueFragment);
                                }
                            }
                        });
            } else {
                // Otherwise users who skipped auth or have no active subscription may open only
                // free articles and get the subscribe dialog for the rest; subscribers open any
                // article. The issue comes from the cached map.
                if (FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive()) {
                    if (article.free == 1) {
                        IssueObject issue = issues.get(Long.valueOf(article.issue_id));
                        Articles.openInReader(getActivity(), issue, article.id);
                    } else {
                        SubscribeButtonLayout.openArticleSubscribeDialog(getActivity());
                    }
                } else {
                    IssueObject issue = issues.get(Long.valueOf(article.issue_id));
                    Articles.openInReader(getActivity(), issue, article.id);
                }
            }
        }

        public boolean handleLongClick(ArticleViewHolder holder) {
            // A long press acts like a tap and returns false, so the long click is reported as not
            // consumed.
            openArticle(holder);
            return false;
        }

        public void recycleViewHolder(ArticleViewHolder holder) {
            // Removing the listener keeps a recycled holder's checkbox from sending favorite
            // changes for its previous article.
            holder.clearCheckListener();
            super.onViewRecycled(holder);
        }

    }

    /**
     * Looks up the row's views once per inflated item; clicks on the row go through the adapter
     * set in bindAdapter.
     */
    class ArticleViewHolder extends RecyclerView.ViewHolder {

        ImageProgressView coverImage;
        ImageView categoryIcon;
        View freeImage;
        TextView descriptionText;
        CheckBox favoriteCheckBox;
        TextView categoryText;
        TextView dateAndNumberText;
        TextView dateText;
        ClickableRecyclerAdapter<ArticleViewHolder> adapter;

        public ArticleViewHolder(View view) {
            super(view);
            coverImage = (ImageProgressView) view.findViewById(R.id.article_image_view);
            descriptionText = (TextView) view.findViewById(R.id.article_description_text_view);
            favoriteCheckBox = (CheckBox) view.findViewById(R.id.article_check_box);
            categoryText = (TextView) view.findViewById(R.id.category_text);
            dateAndNumberText = (TextView) view.findViewById(R.id.date_and_number_text_view);
            dateText = (TextView) view.findViewById(R.id.date);
            categoryIcon = (ImageView) view.findViewById(R.id.category_icon);
            freeImage = view.findViewById(R.id.free_image_view);
            view.setOnClickListener(v -> handleClick(v));
        }

        private void handleClick(View view) {
            adapter.onItemClick(this);
        }

        public void bindAdapter(ClickableRecyclerAdapter<ArticleViewHolder> adapter) {
            this.adapter = adapter;
        }

        public void clearCheckListener() {
            favoriteCheckBox.setOnCheckedChangeListener(null);
        }
    }
}
