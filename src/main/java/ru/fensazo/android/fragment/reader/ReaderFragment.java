/*
 * Shows a paged PDF reader with a toolbar and article mode button, a sliding bottom panel of page
 * previews and a left drawer holding a table of contents. The fragment owns the views and the
 * Android callbacks, while a ReaderController built in the constructor holds the reading state;
 * lifecycle events, page selections, menu picks and article mode toggles are forwarded to it. The
 * setup methods take adapters and attach them to the contents list, pager and preview strip. The
 * first options-menu preparation starts loading the issue, after a one-time tutorial if it was not
 * yet shown. A tap on the pager flips toolbarsVisible, and updateToolbars derives the toolbar,
 * article button and panel states from it and the button's checked state.
 */
package ru.fensazo.android.fragment.reader;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.fragment.BaseFragment;
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.PDFViewPager;
import ru.fensazo.android.view.SelectableImageButton;

/**
 * Listens to its own pager for page selections and gets the first chance at back presses.
 */
public final class ReaderFragment
        extends BaseFragment
        implements
        ViewPager.OnPageChangeListener,
        BackPressHandler
{
    /**
     * Bundle key for article mode, written in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    public static final String IS_IN_ARTICLE_MODE = "isInArticleMode";
    /**
     * Preference key that is set before the tutorial is shown, so the tutorial is offered once
     * while the preference persists.
     */
    public static final String READER_TUTORIAL_SHOWN = "readerTutorialShown";

    @BindView(R.id.drawer_list) RecyclerView tocList;
    @BindView(R.id.left_drawer) DrawerLayout leftDrawer;

    /**
     * Bound to the drawer_layout id, so this is the sliding bottom panel, not the left drawer.
     */
    @BindView(R.id.drawer_layout) SlidingUpPanelLayout bottomToolbarLayout;
    @BindView(R.id.bottom_drawer) View bottomToolbarPanel;
    @BindView(R.id.previews) RecyclerView previews;
    @BindView(R.id.indicator) TextView indicator;
    @BindView(R.id.expand) SelectableImageButton expand;

    @BindView(R.id.pager) PDFViewPager pager;

    /**
     * Starts true; toggleToolbars flips it and updateToolbars turns it into view and panel states.
     */
    public boolean toolbarsVisible = true;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.article_mode_back) View articleModeBack;
    @BindView(R.id.article_mode) SelectableImageButton articleMode;

    /**
     * Created in the constructor with this fragment, so it exists before any lifecycle callback
     * forwards to it.
     */
    private final ReaderController controller;
    protected MenuItem bookmark;
    protected MenuItem favourite;
    protected MenuItem tableOfContents;
    /**
     * Set on the first onPrepareOptionsMenu and never cleared here, so this instance starts
     * loading only once.
     */
    private boolean issueRequested;

    public ReaderFragment()
    {
        this.controller = new ReaderController(this);
    }

    @Override
    public int getFragmentLayout()
    {
        return R.layout.fragment_reader;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_readerscreen);

        // The tag holds the last seen visibility as an Integer. It must be set before the layout
        // listener is added, because syncArticleModeBack unboxes the tag and a null tag would
        // throw.
        articleMode.setTag(articleMode.getVisibility());
        // Each global layout pass checks whether the button's visibility changed and mirrors any
        // change onto the back view.
        articleMode.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                syncArticleModeBack();
            }
        });

        final Drawable drawable = articleMode.getDrawable();
        // Mutating first gives this view its own drawable state, so the green tint does not spread
        // to other users of the same resource.
        drawable.mutate();
        drawable.setColorFilter(getResources().getColor(R.color.button_green), PorterDuff.Mode.SRC_ATOP);

        // The toolbar must become the support action bar before it is fetched below; the assert is
        // skipped unless assertions are enabled.
        getBaseActivity().setSupportActionBar(toolbar);
        final ActionBar actionBar = getBaseActivity().getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        pager.addOnPageChangeListener(this);
        // Keeps one page on each side of the current page built.
        pager.setOffscreenPageLimit(1);
        // The click listener handed to TapTouchListener calls onPagerTap, which toggles the
        // toolbars.
        pager.setOnTouchListener(new TapTouchListener(getActivity(), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onPagerTap(v);
            }
        }));

        // Keeps the expand button's checked state in line with whether the panel is expanded.
        bottomToolbarLayout.addPanelSlideListener(new SlidingUpPanelStateListener(new PanelStateChangeListener()
        {
            @Override
            public void onPanelStateChanged(boolean isExpanded)
            {
                setExpandChecked(isExpanded);
            }
        }));
        // The expand button passes its click on to its parent, so the parent's click handling runs
        // instead.
        expand.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickParent(v);
            }
        });
    }

    // Keeps the back view's visibility in step with the article mode button
    final void syncArticleModeBack()
    {
        // The tag is the last visibility copied, so the back view changes only on a real change;
        // e.g. tag VISIBLE and button now GONE sets the back view and the tag to GONE.
        final int currentVisibility = articleMode.getVisibility();
        if ((int)articleMode.getTag() != currentVisibility) {
            articleMode.setTag(articleMode.getVisibility());
            articleModeBack.setVisibility(articleMode.getVisibility());
        }
    }

    private void onPagerTap(final View v)
    {
        toggleToolbars();
    }

    private void setExpandChecked(final boolean isExpanded)
    {
        expand.setChecked(isExpanded);
    }

    /**
     * The parent must be a View or the cast throws; callOnClick runs only the parent's attached
     * listener, without the press handling of a real click.
     */
    private static void clickParent(final View v)
    {
        final View parent = (View) v.getParent();
        parent.callOnClick();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.reader, menu);

        // Items are kept so onPrepareOptionsMenu and setupToc can change them later; findItem
        // gives null if the reader menu lacks one of these ids.
        tableOfContents = menu.findItem(R.id.table_of_contents);
        favourite = menu.findItem(R.id.favourite);
        bookmark = menu.findItem(R.id.bookmark);

        // Every item icon is mutated and tinted white; items without an icon are skipped.
        for (int i = 0; i < menu.size(); i++)
        {
            final Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null)
            {
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // The menu is prepared again on every invalidation; the issue is loaded (or the tutorial
        // offered) only the first time, later passes only refresh the icons of the new items.
        if (issueRequested)
        {
            controller.updateIcons();
            // The contents item stays visible unless setupToc locked the drawer closed for lack of
            // an adapter.
            tableOfContents.setVisible(leftDrawer.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        // Set before either branch, so any later preparation takes the refresh path even while the
        // tutorial is still pending.
        issueRequested = true;
        if (SharedPreferencesAPI.getBoolean(READER_TUTORIAL_SHOWN))
        {
            controller.loadIssue();
        }
        else
        {
            // The flag is saved before the tutorial runs, so it is not offered again even if left
            // unfinished.
            SharedPreferencesAPI.saveBoolean(READER_TUTORIAL_SHOWN, true);
            // Posting with zero delay runs the tutorial after the current menu work; on this path
            // the Runnable handed to it is what loads the issue.
            toolbar.postDelayed(new ReaderTutorialMaker(getActivity(), getView(), toolbar, articleMode, bottomToolbarPanel, new Runnable()
            {
                @Override
                public void run()
                {
                    controller.loadIssue();
                }
            }), 0);
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Each back press undoes one layer: open drawer first, then expanded panel, then article
        // mode; only when none applies does it return false so the activity handles it.
        if (leftDrawer.isDrawerOpen(Gravity.START))
        {
            leftDrawer.closeDrawer(Gravity.START);
        }
        else if (bottomToolbarLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
        {
            bottomToolbarLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        else if (controller.isInArticleMode())
        {
            controller.toggleArticleMode();
        }
        else
        {
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The controller sees each item first; only items it does not consume reach the switch.
        if (controller.onOptionsItemSelected(item))
        {
            return true;
        }

        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up is handled as a back press of the activity.
                getActivity().onBackPressed();
                break;
            case R.id.table_of_contents:
            {
                leftDrawer.openDrawer(GravityCompat.START);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        // On recreation the saved flag goes into the controller before super runs; on first
        // creation the controller keeps its own default.
        if (savedInstanceState != null)
        {
            controller.setInArticleMode(savedInstanceState.getBoolean(IS_IN_ARTICLE_MODE));
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The fragment stores the article mode flag itself, then lets the controller add its own
        // state to the same bundle.
        outState.putBoolean(IS_IN_ARTICLE_MODE, controller.isInArticleMode());
        super.onSaveInstanceState(outState);
        controller.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        controller.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        controller.onStop();
    }

    /**
     * Reached through the binder's debounced listener; it re-applies the green tint before the
     * controller switches mode.
     */
    @OnClick(R.id.article_mode)
    void toggleArticleMode()
    {
        Drawable drawable = articleMode.getDrawable();
        drawable.mutate();
        drawable.setColorFilter(getResources().getColor(R.color.button_green), PorterDuff.Mode.SRC_ATOP);

        controller.toggleArticleMode();
    }

    /**
     * Only page selection matters; scroll callbacks are ignored.
     */
    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position)
    {
        controller.onPageSelected(position);
    }

    public void toggleToolbars()
    {
        toolbarsVisible = !toolbarsVisible;
        updateToolbars();
    }

    protected void updateToolbars()
    {
        toolbar.setVisibility(toolbarsVisible ? View.VISIBLE : View.GONE);
        // The article button shows only with the toolbars and when it is checked or the controller
        // has an article; e.g. toolbars shown, unchecked and no article gives GONE.
        articleMode.setVisibility(!toolbarsVisible || !articleMode.isChecked() && !controller.hasArticle() ? View.GONE : View.VISIBLE);
        // When hiding, translations are reset so the views sit at their base position when shown
        // again.
        if (!toolbarsVisible)
        {
            toolbar.setTranslationY(0);
            articleMode.setTranslationY(0);
            articleModeBack.setTranslationY(0);
        }
        // The panel is collapsed only while toolbars show and article mode is off; otherwise it is
        // hidden entirely.
        bottomToolbarLayout.setPanelState(toolbarsVisible && !articleMode.isChecked() ? SlidingUpPanelLayout.PanelState.COLLAPSED : SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    protected void setupToc(final RecyclerView.Adapter adapter)
    {
        // A null adapter means no contents: the item is hidden and the drawer locked closed, which
        // onPrepareOptionsMenu reads to keep the item hidden; tableOfContents must already be set
        // by onCreateOptionsMenu.
        if (adapter == null)
        {
            tableOfContents.setVisible(false);
            leftDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        else
        {
            tocList.setLayoutManager(new LinearLayoutManager(getActivity()));
            tocList.setAdapter(adapter);
            tocList.addItemDecoration(new LineDecor(getActivity()));
        }
    }

    protected void setupPages(final PagerAdapter adapter)
    {
        // Does nothing when the pager is gone or no adapter is given.
        if (pager != null && adapter != null)
        {
            pager.setAdapter(adapter);
            // The refresh is posted to the pager's queue, so it runs on a later pass after
            // setAdapter has returned.
            pager.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    adapter.notifyDataSetChanged();
                }
            }, 0L);
        }
    }

    protected void setupPreviews(final RecyclerView.Adapter adapter)
    {
        // Previews scroll horizontally, and smooth scrolls take three times as long per pixel
        // because the speed factor is 3.
        previews.setLayoutManager(new VariableScrollSpeedLinearLayoutManager(getActivity(), 3f, LinearLayoutManager.HORIZONTAL, false));
        previews.setAdapter(adapter);
    }

    protected void showBookmarkAlert()
    {
        // Shows the no-connection message with a single OK button that only dismisses the dialog.
        new AlertDialog.Builder(getActivity(), R.style.LightAlertDialogStyle).setMessage(R.string.no_connection).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Layout manager whose programmatic scrolls are smooth and scaled by speedScale; values above
     * 1 slow them down.
     */
    public class VariableScrollSpeedLinearLayoutManager extends LinearLayoutManager
    {
        private final float speedScale;
        private Context context;

        public VariableScrollSpeedLinearLayoutManager(Context context, float speedScale, int orientation, boolean reverseLayout)
        {
            super(context, orientation, reverseLayout);
            this.context = context;
            this.speedScale = speedScale;
        }

        /**
         * Instead of jumping, this smooth-scrolls to position plus offset, treating offset as
         * extra items rather than pixels; e.g. position 4 with offset 2 targets item 6.
         */
        @Override public void scrollToPositionWithOffset(final int position, final int offset)
        {
            final LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(context)
            {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition)
                {
                    // Direction toward the target comes from the outer layout manager.
                    return VariableScrollSpeedLinearLayoutManager.this.
                            computeScrollVectorForPosition(targetPosition);
                }
                @Override protected float calculateSpeedPerPixel(final DisplayMetrics displayMetrics)
                {
                    // Time per pixel is multiplied by speedScale; with 3f each pixel takes three
                    // times as long.
                    return super.calculateSpeedPerPixel(displayMetrics) * speedScale;
                }
            };
            linearSmoothScroller.setTargetPosition(position + offset);
            startSmoothScroll(linearSmoothScroller);
        }

        /**
         * Same scaled scroller, targeting the exact position and using the RecyclerView's context.
         */
        @Override public void smoothScrollToPosition(final RecyclerView recyclerView, final RecyclerView.State state, final int position)
        {
            final LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext())
            {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition)
                {
                    return VariableScrollSpeedLinearLayoutManager.this.
                            computeScrollVectorForPosition(targetPosition);
                }
                @Override protected float calculateSpeedPerPixel(final DisplayMetrics displayMetrics)
                {
                    return super.calculateSpeedPerPixel(displayMetrics) * speedScale;
                }
            };
            linearSmoothScroller.setTargetPosition(position);
            startSmoothScroll(linearSmoothScroller);
        }
    }

    /**
     * Row of the contents list with a thumbnail and a title; clicks are reported to the adapter
     * with this holder.
     */
    static class TocHolder
            extends RecyclerView.ViewHolder
    {
        private final ImageProgressView thumbnail;
        private final TextView titleText;

        TocHolder(final ClickableRecyclerAdapter<TocHolder> adapter, final View itemView)
        {
            super(itemView);

            thumbnail = ButterKnife.findById(itemView, R.id.image);
            titleText = ButterKnife.findById(itemView, R.id.text);

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    dispatchClick(adapter, view);
                }
            });
        }

        private void dispatchClick(final ClickableRecyclerAdapter adapter, final View view)
        {
            adapter.onItemClick(this);
        }

        void bindArticle(final ArticleObject articleObject)
        {
            // An article with no image list, an empty list or a null first entry shows no
            // thumbnail instead of failing.
            try
            {
                thumbnail.setImageURI(articleObject.image.get(0).url);
            }
            catch (NullPointerException | IndexOutOfBoundsException e)
            {
                thumbnail.setImageBitmap(null);
            }
            titleText.setText(articleObject.title);
        }
    }

    /**
     * Non-static, so each holder keeps a reference to the fragment; its item view must be a
     * BookmarkedImageView for bindPreview and an ImageView for reset.
     */
    class PreviewHolder
            extends RecyclerView.ViewHolder
    {
        PreviewHolder(final ClickableRecyclerAdapter<PreviewHolder> adapter, final View itemView)
        {
            super(itemView);
            this.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    dispatchClick(adapter, view);
                }
            });
        }

        private void dispatchClick(final ClickableRecyclerAdapter adapter, final View view)
        {
            adapter.onItemClick(this);
        }

        void bindPreview(final String url, final boolean isBookmarked)
        {
            BookmarkedImageView imageView = ((BookmarkedImageView) itemView);
            imageView.setImageURI(url);
            imageView.setBookmarked(isBookmarked);
        }

        /**
         * Uses the view's activated state, which reset clears again.
         */
        void setPreviewActivated(final boolean activated)
        {
            itemView.setActivated(activated);
        }

        /**
         * Clears activation and the image so a recycled holder shows nothing from its previous
         * preview.
         */
        void reset()
        {
            itemView.setActivated(false);
            ((ImageView)itemView).setImageDrawable(null);
        }
    }
}
