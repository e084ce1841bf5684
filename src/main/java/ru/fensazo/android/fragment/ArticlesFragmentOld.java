/*
 * Shows a feed of articles filtered by a horizontal strip of categories, where the strip's
 * selection decides which API request fills the list. onViewCreated sets up the toolbar, both
 * lists and their adapters. Choosing a category in the strip, or swiping across the article list,
 * reaches loadArticles, which records the category in selectedCategoryId and enqueues the matching
 * request. The response is kept in articlesResponse and its items are handed to ArticlesAdapter,
 * which also reads that response to look up each article's issue and magazine. selectedCategoryId
 * is written to shared preferences in onStop and read back by the next onViewCreated.
 */
package ru.fensazo.android.fragment;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import java.util.ArrayList;

import retrofit2.Call;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.interfaces.ApiInterface;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Articles;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.ToolbarScrollListener;
import ru.fensazo.android.view.CategoriesAdapter;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.SubscribeButtonLayout;
import ru.fensazo.android.view.gestures.SwipeListener;

public final class ArticlesFragmentOld extends BaseFragment {
    @BindView(R.id.categories_recycler_view)
    RecyclerView recyclerView;
    private CategoriesAdapter categoriesAdapter;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.articles_recycler_view)
    RecyclerView articleList;
    private ArticlesAdapter articlesAdapter;
    /**
     * Brackets each request: loadingStarted is called in loadArticles, and loadingFinished is
     * called only after a response for the still-selected category has been applied.
     */
    private final LoadHandler loadHandler;
    private final View.OnTouchListener swipeListener;
    /**
     * The latest applied response, which ArticlesAdapter reads for issue and magazine lookups.
     */
    private ArticlesResponse articlesResponse;
    /**
     * The values -3, -1 and -2 select the recommended, popular and list requests; any other value
     * is a category id.
     */
    int selectedCategoryId;

    public ArticlesFragmentOld() {
        loadHandler = new LoadHandler(this, 1, getAnalyticsStrategy()::articlesLoaded);

        swipeListener = new SwipeListener(getActivity()) {
            @Override
            public boolean onSwipe(SwipeListener.Direction direction) {
                // A left-to-right swipe steps the strip back one category, and any other direction
                // steps it forward; the strip's adapter was built with loadArticles as its
                // selection callback.
                if (direction == SwipeListener.Direction.LTR_PREVIOUS) {
                    categoriesAdapter.previous();
                }
                else {
                    categoriesAdapter.next();
                }
                return true;
            }
        };
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_articles;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getBaseActivity().setSupportActionBar(toolbar);
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Drawable icon = getResources().getDrawable(R.drawable.ic_burger);
        // SRC_ATOP tints only the icon's drawn pixels white, so its transparent areas stay
        // transparent.
        icon.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(icon);
        getBaseActivity().setToolbarTitle(R.string.articles);

        // -3 is the fallback passed here, and loadArticles maps -3 to the recommended request.
        int categorySelectedId = getIntFromArgsOrPrefs(null, "articles.selectedCategoryId", -3);
        this.selectedCategoryId = categorySelectedId;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        categoriesAdapter = new CategoriesAdapter(recyclerView, categoryId -> loadArticles(categoryId));
        categoriesAdapter.setItems(CategoriesResponse.getInstance().getSortedItems(), categorySelectedId);
        // After the adapter is set, the strip is scrolled to its start position. For example, with
        // 5 displayed categories, 1073741823 % 5 is 3, so the strip starts at index 1073741820,
        // which is a multiple of 5.
        recyclerView.setAdapter(categoriesAdapter);
        // Start in the middle of the endless category list, aligned to its first item
        recyclerView.scrollToPosition(1073741823 - 1073741823 % CategoriesResponse.getInstance().getDisplayedItems().size());

        // Tablets get a two-column grid, and other devices get a single column.
        RecyclerView.LayoutManager layoutManager = AndroidUtils.isTablet() ? new GridLayoutManager(getContext(), 2) : new LinearLayoutManager(getContext());
        articleList.setLayoutManager(layoutManager);
        articlesAdapter = new ArticlesAdapter();
        articleList.setAdapter(articlesAdapter);
        articleList.setOnTouchListener(swipeListener);
        articleList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // Only the item at adapter position 0 is pushed down by the action bar height, so
                // the list begins below the toolbar while later items keep their default offsets.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = AndroidUtils.getActionBarHeight();
                }
            }
        });
        // The toolbar and the category strip each get their own ToolbarScrollListener, and both
        // are driven by scrolls of the article list.
        articleList.addOnScrollListener(new ToolbarScrollListener(toolbar));
        articleList.addOnScrollListener(new ToolbarScrollListener(recyclerView));
    }

    private void loadArticles(int categoryId) {
        // Progress is shown here and hidden by the callback's releaseUi.
        loadHandler.loadingStarted();
        showProgress();
        // The category id is stored as the selection and saved in onStop. On the next start it is
        // read back and handed to setItems.
        selectedCategoryId = categoryId;
        ApiInterface api = FensazoApi.getApi();
        String token = FensazoTokenObject.getCurToken();

        Call<ArticlesResponse> articlesCall;
        // -3 requests article.recommended and -1 requests article.popular, both with the same
        // arguments; -2 requests article.list with a shorter argument list; any other value goes
        // to articleByCategory as a category id.
        switch (categoryId) {
            case -3:
                articlesCall = api.articles("article.recommended", 10, 0, null, null, 1, token, "mix");
                break;

            case -1:
                articlesCall = api.articles("article.popular", 10, 0, null, null, 1, token, "mix");
                break;

            case -2:
                articlesCall = api.articles("article.list", 1, 1, token, "mix");
                break;

            default:
                articlesCall = api.articleByCategory(categoryId, 1, token, "mix");
                break;
        }
        articlesCall.enqueue(new FragmentResponseCallback(this) {
            @Override
            public void onSuccess(Object result) {
                handleResponse((ArticlesResponse) result);
            }

            public void handleResponse(ArticlesResponse result) {
                // An answer for a category no longer selected is dropped.
                if (categoryId != selectedCategoryId) return;
                // Stored before setArticles, because bindArticle and openArticle look up issues
                // and magazines in this response.
                articlesResponse = result;
                articlesAdapter.setArticles(articlesResponse.items);
                articlesAdapter.notifyDataSetChanged();
                loadHandler.loadingFinished();
            }

            @Override
            public void releaseUi() {
                hideProgress();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_fragment, menu);

        for (int ii = 0; ii < menu.size(); ii++) {
            Drawable icon = menu.getItem(ii).getIcon();
            if (icon != null) {
                // mutate gives this icon its own drawable state, so the tint is not shared with
                // other uses of the same resource.
                icon.mutate();
                icon.setColorFilter(getResources().getColor(R.color.icon_main_color), PorterDuff.Mode.SRC_ATOP);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search dialog gets the first chance at the item; if it handles it, nothing else
        // runs.
        boolean searchSelected = FensazoSearchDialog.onOptionsItemSelected(this, item);
        if (searchSelected) {
            return true;
        }
        switch (item.getItemId()) {
            // The home button shows the burger icon and toggles the drawer; the method then still
            // falls through to the base handler.
            case android.R.id.home:
                ((MainActivity) getActivity()).toggleDrawer();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {

        // Saving under the same key that onViewCreated reads lets the next start restore the last
        // category.
        SharedPreferencesAPI.saveInt("articles.selectedCategoryId", selectedCategoryId);
        super.onStop();
    }

    /**
     * Holds the current article list and turns clicks and long presses into opening an article;
     * binding and recycling are delegated to the methods below.
     */
    class ArticlesAdapter extends ClickableRecyclerAdapter<ArticleViewHolder> {
        private ArrayList<ArticleObject> articles = new ArrayList<>();

        private ArticlesAdapter() {}

        @Override
        public void onBindViewHolder(ArticleViewHolder holder, int position) {
            bindArticle(holder, position);
        }

        @Override
        public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createArticleViewHolder(parent, viewType);
        }

        @Override
        public void onItemClick(ArticleViewHolder holder) {
            openArticle(holder);
        }

        @Override
        public boolean onLongItemClick(ArticleViewHolder holder) {
            return onItemLongPress(holder);
        }

        @Override
        public void onViewRecycled(ArticleViewHolder holder) {
            recycleViewHolder(holder);
        }

        public void openArticle(ArticleViewHolder holder) {
            int position = holder.getAdapterPosition();
            // A holder that is being removed has no adapter position, so the click is ignored.
            if (position == RecyclerView.NO_POSITION) return;
            // Without an active subscription, only articles whose free flag is 1 open, and the
            // others show the subscribe dialog. With a subscription, every article opens in the
            // reader together with its issue from articlesResponse.
            if (!SubscriptionInfoResponse.isSubscriptionActive() && articles.get(position).free != 1) {
                SubscribeButtonLayout.openArticleSubscribeDialog(getActivity());
            }
            else {
                IssueObject issue = articlesResponse.getIssueById(articles.get(position).issue_id);
                Articles.openInReader(getActivity(), issue, articles.get(position).id);
            }
        }

        public boolean onItemLongPress(ArticleViewHolder holder) {
            openArticle(holder);
            return false;
        }

        public void setArticles(ArrayList<ArticleObject> articles) {
            // The reference is replaced, not copied; handleResponse calls notifyDataSetChanged
            // right after this.
            this.articles = articles;
        }

        @Override
        public int getItemCount() {
            return articles.size();
        }

        public ArticleViewHolder createArticleViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article, parent, false);
            return new ArticleViewHolder(view);
        }

        public void bindArticle(ArticleViewHolder holder, int position) {
            holder.setAdapter(this);

            // The free badge shows only for articles whose free flag is 1, and even then it is
            // hidden when skipAuth is false and a subscription is active. For example, a free
            // article still shows the badge when skipAuth is true, whatever the subscription
            // state.
            holder.freeImageView.setVisibility((!FensazoProfileObject.skipAuth &&
                    SubscriptionInfoResponse.isSubscriptionActive()) ||
                    articles.get(position).free != 1 ? View.GONE : View.VISIBLE);

            String imageUrl = articles.get(position).getImageUrl();
            IssueObject issue = articlesResponse.getIssueById(articles.get(position).issue_id);
            // When there is no issue, magazine stays null, so the category line is left empty and
            // the date text gets nothing from the issue.
            MagazineObject magazine = issue != null ? articlesResponse.getMagazineById(issue.magazineId) : null;

            // The article's own image is used when its URL is non-empty; otherwise the issue's
            // image is used if an issue was found.
            if (!imageUrl.equals("")) {
                holder.imageView.setImageURI(articles.get(position).getImageUrl());
            }
            else if (issue != null) {
                holder.imageView.setImageURI(issue.getImageUrl());
            }
            holder.descriptionText.setText(articles.get(position).title);
            holder.favoriteCheckBox.setChecked(articles.get(position).in_favorite == 1);
            // The listener is attached after setChecked, so restoring the stored favorite state
            // does not send a request.
            holder.favoriteCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                setFavorite(position, compoundButton, isChecked);
            });

            String magazineName = "";
            // Text and icon are cleared first, because a reused holder may still show the previous
            // article's category.
            holder.categoryText.setText("");
            holder.categoryIcon.setImageDrawable(null);
            if (magazine != null) {
                magazineName = magazine.name + " ";
                CategoryObject category = CategoryObject.findById(magazine.categoryId());
                if (category != null) {
                    holder.categoryText.setText(category.name);
                    holder.categoryIcon.setImageResource(category.getResourceByTag(false));
                }
            }
            // The text becomes the magazine name, one space, then the issue's number and date.
            // With no issue, no date part is added, and with no magazine as well the text ends up
            // empty.
            magazineName += (issue != null ? issue.getLongNumAndDate(magazine) : "");
            holder.dateAndNumberText.setText(magazineName);
        }

        final void setFavorite(int position, CompoundButton compoundButton, boolean isChecked) {
            // The local flag is changed first, so a rebind shows the new state; the request's
            // result is not handled here.
            if (isChecked) {
                articles.get(position).in_favorite = 1;
                FensazoApi.getApi().favorArticle(articles.get(position).id, FensazoTokenObject.getCurToken())
                        .enqueue(new EmptyCallback<>());
            }
            else {
                articles.get(position).in_favorite = 0;
                FensazoApi.getApi().unfavorArticle(articles.get(position).id, FensazoTokenObject.getCurToken())
                        .enqueue(new EmptyCallback<>());
            }
        }

        public void recycleViewHolder(ArticleViewHolder holder) {
            // Clearing the listener before reuse stops the next bind's setChecked from firing the
            // old listener and toggling the previous article's favorite.
            holder.clearCheckListener();
            super.onViewRecycled(holder);
        }
    }

    class ArticleViewHolder extends RecyclerView.ViewHolder {
        ImageProgressView imageView;
        TextView descriptionText;
        CheckBox favoriteCheckBox;
        TextView dateAndNumberText;
        TextView categoryText;
        ImageView categoryIcon;
        View freeImageView;

        /**
         * Assigned in bindArticle on every bind; clicks are routed through it.
         */
        ClickableRecyclerAdapter<ArticleViewHolder> adapter;

        public ArticleViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageProgressView) itemView.findViewById(R.id.article_image_view);
            descriptionText = (TextView) itemView.findViewById(R.id.article_description_text_view);
            favoriteCheckBox = (CheckBox) itemView.findViewById(R.id.article_check_box);
            categoryText = (TextView) itemView.findViewById(R.id.category_text);
            dateAndNumberText = (TextView) itemView.findViewById(R.id.date_and_number_text_view);
            categoryIcon = (ImageView) itemView.findViewById(R.id.category_icon);
            freeImageView = itemView.findViewById(R.id.free_image_view);
            // The click handler calls adapter, which is only set in bindArticle, so a holder must
            // be bound before it can handle a click.
            itemView.setOnClickListener(this::onArticleClick);
        }

        private void onArticleClick(View view) {
            adapter.onItemClick(this);
        }

        public void setAdapter(ClickableRecyclerAdapter<ArticleViewHolder> adapter) {
            this.adapter = adapter;
        }

        public void clearCheckListener() {
            favoriteCheckBox.setOnCheckedChangeListener(null);
        }
    }
}
