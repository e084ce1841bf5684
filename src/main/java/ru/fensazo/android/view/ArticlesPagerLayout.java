/*
 * A horizontally paged strip of article cards under a title, filled from one of several article
 * lists fetched through FensazoApi. Every load shares responseCallback, which stores the reply,
 * builds a new ArticlePagerAdapter over its items and shows or hides the whole view. While the
 * view is attached and the pager is idle, run() advances one page every 5 seconds. A surrounding
 * SwipeRefreshLayout, if there is one, is disabled during swipes. The adapter binds each article
 * to a card with its image, title, favorite checkbox, magazine and category, issue number and
 * date, and free badge. Clicks open the issue page, the reader, a purchase or a subscription
 * dialog, depending on the distribution model and the user's access.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.ResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Articles;
import ru.fensazo.android.util.Connectivity;

public final class ArticlesPagerLayout extends LinearLayout implements ViewPager.OnPageChangeListener, Runnable {
    /**
     * Last successful reply; bind() looks up each article's issue and magazine in it, so it must
     * belong to the same load as the adapter.
     */
    private ArticlesResponse articlesResponse;
    private int totalCount;
    private Handler handler = new Handler();
    /**
     * Number of articles currently shown; it decides visibility on success, on error and after a
     * favorite is removed.
     */
    private int itemCount = 0;
    private int lastCount = 0;
    private SmartViewPager pager;
    private CustomTextView titleView;
    private ArticlesAndIssuesLayout.LoadedCallback loadedCallback;
    private ArticlePagerAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set only by the loadFavorites overloads and never cleared here; it makes unchecking a
     * favorite remove the card at once.
     */
    private boolean favoritesMode = false;

    public ArticlesPagerLayout(Context context) {
        super(context);
        setupViews();
    }

    public ArticlesPagerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public ArticlesPagerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    /**
     * Builds the title and the pager in code; the pager gets its adapter only when a load
     * succeeds.
     */
    private void setupViews() {
        setOrientation(VERTICAL);

        titleView = new CustomTextView(getContext());
        titleView.setTextColor(Color.BLACK);
        titleView.setText(getResources().getString(R.string.articles));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.titles_text_size));
        int paddingTop = getResources().getDimensionPixelOffset(R.dimen.titles_padding);
        int paddingLeft = getResources().getDimensionPixelOffset(R.dimen.main_padding);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Left margin uses main_padding, while top, right and bottom all use titles_padding.
        params.setMargins(paddingLeft, paddingTop, paddingTop, paddingTop);
        titleView.setLayoutParams(params);

        int articleHeight = getResources().getDimensionPixelOffset(R.dimen.article_height);
        pager = new SmartViewPager(getContext());
        // The pager has a fixed height of article_height and fills the width.
        pager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, articleHeight));

        pager.addOnPageChangeListener(this);

        addView(titleView);
        addView(pager);

        int sliderWidth = getResources().getDimensionPixelOffset(R.dimen.slider_width);
        LayoutParams sliderParams = new LayoutParams(sliderWidth, LayoutParams.WRAP_CONTENT);
        sliderParams.topMargin = AndroidUtils.dpToPx(15);
        sliderParams.gravity = Gravity.CENTER_HORIZONTAL;
    }

    public void setOnTitleClickListener(OnClickListener listener) {
        titleView.setOnClickListener(listener);
    }

    /**
     * Besides loading, this loader also changes the title text. Each loader replaces
     * loadedCallback, and all of them share responseCallback, so the reply that arrives last sets
     * the adapter.
     */
    public void loadRecommended(ArticlesAndIssuesLayout.LoadedCallback callback) {
        titleView.setText(getResources().getString(R.string.recommended));
        loadedCallback = callback;
        FensazoApi.getApi().articles("article.recommended", 10, 0, null, "date", 1, FensazoTokenObject.getCurToken(), "mix").enqueue(responseCallback);
    }

    public void loadArticles(ArticlesAndIssuesLayout.LoadedCallback callback) {
        loadedCallback = callback;
        FensazoApi.getApi().articles("article.popular", 10, 0, null, "date", 1, FensazoTokenObject.getCurToken(), "mix").enqueue(responseCallback);
    }

    public void loadHistory(ArticlesAndIssuesLayout.LoadedCallback callback) {
        loadedCallback = callback;
        FensazoApi.getApi().articles("article.history", 10, 0, null, "date", 1, FensazoTokenObject.getCurToken(), "").enqueue(responseCallback);
    }

    public void loadFavorites(ArticlesAndIssuesLayout.LoadedCallback callback) {
        loadedCallback = callback;
        favoritesMode = true;
        FensazoApi.getApi().articles("article.list", 10, 0, 1, "date", 1, FensazoTokenObject.getCurToken(), "mix").enqueue(responseCallback);
    }

    /**
     * Same request as the other favorites overload, except that date is passed where that one
     * passes 0.
     */
    public void loadFavorites(ArticlesAndIssuesLayout.LoadedCallback callback, int date) {
        loadedCallback = callback;
        favoritesMode = true;
        FensazoApi.getApi().articles("article.list", 10, date, 1, "date", 1, FensazoTokenObject.getCurToken(), "mix").enqueue(responseCallback);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the auto-scroll cycle; run() keeps reposting itself until onDetachedFromWindow
        // removes it.
        handler.postDelayed(this, 5 * 1000);
        // find the enclosing SwipeRefreshLayout, if any
        ViewParent parent = this;
        // The walk starts at this view and climbs the parents. If no SwipeRefreshLayout is found,
        // parent ends as null.
        while (!(parent instanceof SwipeRefreshLayout) && parent != null) {
            parent = parent.getParent();
        }
        // Casting null is allowed, so swipeRefresh is simply null when there is no refresh layout
        // above this view.
        swipeRefresh = (SwipeRefreshLayout) parent;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the 5 second cycle so the pager is no longer moved after the view leaves the
        // window.
        handler.removeCallbacks(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (!favoritesMode) {
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Any drag or settle cancels the pending auto-scroll, and returning to idle starts a fresh
        // 5 second wait. The refresh layout is disabled at the same time, so horizontal swipes are
        // not taken as pull-to-refresh.
        boolean idle = state == ViewPager.SCROLL_STATE_IDLE;
        if (idle) {
            handler.postDelayed(this, 5 * 1000);
        } else {
            handler.removeCallbacks(this);
        }
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(idle);
        }
    }

    // auto-scrolls the pager to the next page
    @Override
    public void run() {
        try {
            if (adapter == null) {
                return;
            }
            // Example: with 3 articles, after a load the pager sits at 300, so the next ticks go
            // to 301, then 302.
            if (adapter.getActualCount() > 1) {
                // Moves to the next of the adapter's repeating positions, wrapping only at the
                // end of them.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % adapter.getCount(), true);
            } else if (adapter.getActualCount() == 1 && pager.getCurrentItem() != 0) {
                // With a single article there is nothing to scroll to, so the pager is only put
                // back at position 0 when it has moved away.
                pager.setCurrentItem(0, true);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The repost comes after the try block, so the cycle continues even when the body throws a
        // NullPointerException.
        handler.postDelayed(this, 5 * 1000);
    }

    /**
     * Raw ResponseCallback, so onSuccess receives a FensazoResponse and casts it to
     * ArticlesResponse.
     */
    private ResponseCallback<ArticlesResponse> responseCallback = new ResponseCallback() {
        @Override
        public void onSuccess(FensazoResponse response) {
            handleResponse((ArticlesResponse) response);
        }

        public void handleResponse(ArticlesResponse response) {
            articlesResponse = response;
            // Each reply gets a new adapter over its own items list. The favorites path later
            // removes entries from that same list.
            adapter = new ArticlePagerAdapter(response.items);
            pager.setAdapter(adapter);
            itemCount = response.items.size();
            totalCount = response.count;
            // An empty list hides the view, and loadedCallback is told true for empty.
            setVisibility(itemCount == 0 ? GONE : VISIBLE);
            if (loadedCallback != null) {
                loadedCallback.onLoaded(itemCount == 0);
            }
            // The pager jumps far into the repeating positions so the user can also swipe
            // backwards. Example: 4 articles give position 400. It only jumps when the current
            // position is below 100.
            if (pager.getCurrentItem() < 100 && itemCount > 0) {
                pager.setCurrentItem(adapter.getActualCount() * 100, true);
            }
        }

        @Override
        public void onError(int errorCode, String errorText) {
            // No callback on failure. The view stays visible if an earlier load produced articles
            // and is hidden otherwise.
            setVisibility(itemCount == 0 ? GONE : VISIBLE);
        }
    };

    /**
     * Pager adapter over the loaded articles. It reads issues and magazines from the enclosing
     * articlesResponse and updates itemCount and visibility when favorites are removed.
     */
    public class ArticlePagerAdapter extends InfinitePagerAdapter {
        final List<ArticleObject> articles;

        ArticlePagerAdapter(List<ArticleObject> articles) {
            this.articles = articles;
        }

        @Override
        public int getActualCount() {
            return articles.size();
        }

        @Override
        public float getPageWidth(int position) {
            // On tablets with two or more articles each page takes half the width, so two cards
            // show side by side. A lone article fills the width.
            return AndroidUtils.isTablet() && articles.size() > 1 ? 0.5f : 1f;
        }

        @Override
        protected int getLayout(int position) {
            return R.layout.item_article;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged rebuild every page, which the
            // favorites removal depends on to drop the removed card.
            return POSITION_NONE;
        }

        @Override
        protected void bind(View view, final int position) {
            // position indexes articles directly, so it must lie between 0 and size - 1.
            final ArticleObject article = articles.get(position);

            String articleImageUrl = article.getImageUrl();
            final IssueObject issue = articlesResponse.getIssueById(article.issue_id);
            // The issue is dereferenced here, so it must exist in the response. The magazine may
            // be null and is checked below.
            final MagazineObject magazine = articlesResponse.getMagazineById(issue.magazineId);
            // An article with an empty image URL shows its issue's cover instead.
            if (!articleImageUrl.equals("")) {
                ((ImageProgressView) view.findViewById(R.id.article_image_view)).setImageURI(article.getImageUrl());
            } else {
                ((ImageProgressView) view.findViewById(R.id.article_image_view)).setImageURI(issue.getImageUrl());
            }
            ((TextView) view.findViewById(R.id.article_description_text_view)).setText(article.title);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.article_check_box);
            // The checked state is set before this card's listener is attached, so setting it does
            // not trigger the new listener.
            checkBox.setChecked(article.in_favorite == 1);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onFavoriteChanged(checkBox, article, view, buttonView, isChecked));
            // The magazine text is its name plus a space. Category text and icon are set only when
            // the category is found and are otherwise left unchanged.
            String categoryAndCity = "";
            if (magazine != null) {
                categoryAndCity = magazine.name + " ";
                if (magazine.categories != null && !magazine.categories.isEmpty()) {
                    CategoryObject categoryObject = CategoryObject.findById(magazine.categoryId());
                    if (categoryObject != null) {
                        ((TextView) view.findViewById(R.id.category_text)).setText(categoryObject.name);
                        ((ImageView) view.findViewById(R.id.category_icon)).setImageResource(categoryObject.getResourceByTag(false));
                    }
                }
            }
            TextView numberText = (TextView) view.findViewById(R.id.date_and_number_text_view);
            TextView dateText = (TextView) view.findViewById(R.id.date);
            String issueNumAndDate = issue.getLongNumAndDate(magazine);
            // The " | " separator is added only when there is a number and date to show, so an
            // empty result leaves the date text empty.
            String date = issueNumAndDate.isEmpty() ? "" : " | " + issueNumAndDate;
            dateText.setText(date);
            numberText.setText(categoryAndCity);
            OnClickListener clickListener = v -> openIssue(issue, magazine, v);
            dateText.setOnClickListener(clickListener);
            numberText.setOnClickListener(clickListener);

            SubscriptionInfoResponse.get();
            // Free badge: outside distribution model 2 it shows on free articles only for guests
            // or users without an active subscription. In model 2 it shows on free articles when
            // the token status is 0. In every other case it is hidden.
            int visibility = GONE;
            if (FensazoProfileObject.getDistributionModel() != 2) {
                if (FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive()) {
                    if (article.free == 1) {
                        visibility = VISIBLE;
                    }
                }
                view.findViewById(R.id.free_image_view).setVisibility(visibility);
            } else if (article.free == 1 && FensazoTokenObject.getStatus() == 0) {
                visibility = VISIBLE;
                view.findViewById(R.id.free_image_view).setVisibility(visibility);
            } else {
                view.findViewById(R.id.free_image_view).setVisibility(visibility);
            }

            // A card click and a click on the date or magazine text do different things: the card
            // goes through the access checks in onArticleClick, while the text opens the issue
            // page.
            view.setOnClickListener(v -> onArticleClick(issue, position, magazine, v));
        }

        private void onFavoriteChanged(CheckBox checkBox, ArticleObject article, View view, CompoundButton buttonView, boolean isChecked) {
            // Guests are sent to login and the checkbox is flipped back, so the card never shows a
            // favorite the server does not know about.
            if (FensazoProfileObject.skipAuth) {
                MainActivity.openLoginDialog(getContext());
                checkBox.setChecked(!isChecked);
            } else {
                if (isChecked) {
                    // in_favorite changes on any server reply. A network failure leaves the local
                    // flag as it was while the checkbox stays toggled.
                    FensazoApi.getApi().favorArticle(article.id, FensazoTokenObject.getInstance().getToken()).enqueue(new Callback<Integer>() {
                        @Override
                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                            article.in_favorite = 1;
                        }

                        @Override
                        public void onFailure(Call<Integer> call, Throwable t) {

                        }
                    });
                } else {
                    FensazoApi.getApi().unfavorArticle(article.id, FensazoTokenObject.getInstance().getToken()).enqueue(new Callback<Integer>() {
                        @Override
                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                            article.in_favorite = 0;
                        }

                        @Override
                        public void onFailure(Call<Integer> call, Throwable t) {

                        }
                    });
                    // In favorites mode the article is removed locally at once, without waiting
                    // for the unfavor reply. itemCount is kept equal to the list size.
                    // loadedCallback must be non-null on this path.
                    if (favoritesMode) {
                        articles.remove(article);
                        itemCount = articles.size();
                        loadedCallback.onLoaded(itemCount == 0);
                        if (itemCount == 0) {
                            setVisibility(GONE);
                        } else {
                            notifyDataSetChanged();
                        }
                    }
                }
                // After any favorite change by a logged-in user, a visible MyShelfFragment is
                // refreshed.
                Fragment fragment = ((FragmentActivity) view.getContext()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
                if (fragment instanceof MyShelfFragment) {
                    ((MyShelfFragment) fragment).update(false);
                }
            }
        }

        private void openIssue(IssueObject issue, MagazineObject magazine, View view) {
            // Opens the issue page for the card's issue and magazine.
            IssueFragment fragment = new IssueFragment();
            fragment.setIssue(issue, magazine);
            AndroidUtils.openFragment((FragmentActivity) getContext(), fragment);
        }

        private void onArticleClick(final IssueObject issue, final int position, MagazineObject magazine, View view) {
            // Model 2 gates access per issue: an owned issue, or a free one for a guest, opens in
            // the reader when online or saved offline.
            if (FensazoProfileObject.getDistributionModel() == 2) {
                if (issue.isBought() || (FensazoProfileObject.skipAuth && issue.isFree())) {
                    if (Connectivity.isConnected() || DownloadManager.isIssueSaved(issue.id, true)) {
                        Articles.openInReader(getContext(), issue, articles.get(position).id);
                    } else {
                        IssueFragment.openNoConnectionDialog(getContext());
                    }
                } else if (issue.isFree()) {
                    // A free issue the user does not own yet is first acquired through issueBuy.
                    // Any server reply then opens the reader at this article.
                    FensazoApi.getApi().issueBuy(issue.id, FensazoTokenObject.getCurToken()).enqueue(new Callback<FensazoResponse>() {
                        @Override
                        public void onResponse(Call<FensazoResponse> call, Response<FensazoResponse> response) {
                            Articles.openInReader(getContext(), issue, articles.get(position).id);
                        }

                        @Override
                        public void onFailure(Call<FensazoResponse> call, Throwable t) {
                            // offline with a saved copy: open it anyway
                            if (!Connectivity.isConnected() && DownloadManager.isIssueSaved(issue.id, true)) {
                                Articles.openInReader(getContext(), issue, articles.get(position).id);
                            } else {
                                // The message view exists only after show(), which is why it is
                                // centred after the dialog is shown.
                                AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.LightAlertDialogStyle).setMessage(R.string.buy_error).setPositiveButton(R.string.ok, (dialogInterface, which) -> dialogInterface.dismiss()).show();
                                TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                                messageView.setGravity(Gravity.CENTER);
                            }
                        }
                    });
                } else {
                    // For a paid issue that is not owned, the issue page opens with this article
                    // preselected, and only when online.
                    if (Connectivity.isConnected()) {
                        IssueFragment fragment = new IssueFragment();
                        fragment.setIssue(issue, magazine);
                        fragment.setArticleId(articles.get(position).id);
                        AndroidUtils.openFragment((FragmentActivity) getContext(), fragment);
                    } else {
                        IssueFragment.openNoConnectionDialog(getContext());
                    }
                }
            } else {
                // && binds tighter than ||: a free article opens for anyone, and a paid one only
                // for a logged-in user with an active subscription.
                if (articles.get(position).free == 1 || !FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive()) {
                    if (Connectivity.isConnected() || DownloadManager.isIssueSaved(issue.id, true)) {
                        Articles.openInReader(getContext(), issue, articles.get(position).id);
                    } else {
                        IssueFragment.openNoConnectionDialog(getContext());
                    }
                } else {
                    // Users without access get the subscription dialog when online and the
                    // no-connection dialog when offline.
                    if (Connectivity.isConnected()) {
                        SubscribeButtonLayout.openArticleSubscribeDialog(getContext());
                    } else {
                        IssueFragment.openNoConnectionDialog(getContext());
                    }
                }
            }
        }
    }
}
