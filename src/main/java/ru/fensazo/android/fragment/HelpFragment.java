/*
 * Shows a swipeable tutorial. A pager's adapter asks a static page table for the fragment at each
 * position, and each page fragment reads its index from its arguments to show that page's image. A
 * row of circle indicators, one per page, is built after the adapter is set. The fragment listens
 * to its own pager, so every page selection refreshes the circles. The page table and count are
 * static and shared with the nested adapter and page fragment, so onViewCreated must assign them
 * before the pager asks for pages. The last page shows a button that acts like pressing back.
 */
package ru.fensazo.android.fragment;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;

public final class HelpFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    public static final String TUTORIAL_SHOWN = "tutorialShown";
    private static final Page tutorialPages[] = {
        new ImagePage(R.drawable.tutorial1),
        new ImagePage(R.drawable.tutorial2),
        new ImagePage(R.drawable.tutorial3),
        new ImagePage(R.drawable.tutorial4),
        new ImagePage(R.drawable.tutorial5),
    };

    @BindView(R.id.pager) ViewPager mPager;
    @BindView(R.id.circles) LinearLayout mCirclesLayout;
    /**
     * Sets how many indicator circles exist and which positions repaint them, while the adapter
     * counts pages.length instead, so the two should agree.
     */
    private static int pageCount = 5;
    private static Page[] pages;
    /**
     * Holds the last position passed to updateIndicators and starts at 0, which lets the fade
     * logic compare the old and new positions.
     */
    private int currentPage;

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_welcome;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_welcomepresentationscreen);

        pageCount = 5;
        // Assigned before the adapter is set because getItem and PageFragment both read this
        // static array.
        pages = tutorialPages;

        final ScreenSlidePagerAdapter pagerAdapter =
                new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(pagerAdapter);

        createIndicators();
        mPager.addOnPageChangeListener(this);
    }

    // Adds one indicator circle per page, then marks the current page.
    private void createIndicators() {
        final float densityRatio = getResources().getDisplayMetrics().density;
        // Converts 2 dp to pixels, rounded to the nearest pixel: at density 3.0, 6.0 + 0.5 = 6.5
        // truncates to 6 px on each side.
        final int padding = (int)(densityRatio * 2.0f + 0.5f);
        for (int i = 0; i < pageCount; i++) {
            final ImageView image = new ImageView(getActivity());
            image.setImageResource(R.drawable.circle_white_empty);
            final ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            image.setLayoutParams(layoutParams);
            image.setAdjustViewBounds(true);
            image.setPadding(padding, 0, padding, 0);
            mCirclesLayout.addView(image);
        }
        // Fills the circle for whatever item the pager already shows, so one indicator starts
        // selected.
        updateIndicators(mPager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(final int i, final float v, final int i2) {
        // do nothing
    }

    @Override
    public void onPageSelected(final int position) {
        updateIndicators(position);
    }

    @Override
    public void onPageScrollStateChanged(final int i) {
        // do nothing
    }

    private void updateIndicators(final int position) {
        // A position equal to pageCount lies one past the indicated pages. Arriving there from the
        // last indicated page fades the circles out over 200 ms. Leaving it for the last page
        // fades them back in. Landing there from any other page hides them at once.
        if (currentPage == pageCount - 1 && position == pageCount) {
            mCirclesLayout.animate().setDuration(200).alpha(0.0f).start();
        }
        else if (currentPage == pageCount && position == pageCount - 1) {
            mCirclesLayout.animate().setDuration(200).alpha(1.0f).start();
        }
        else if (position == pageCount) {
            mCirclesLayout.setAlpha(0.0f);
        }
        // Only positions that have an indicator repaint circles. The loop relies on child i of the
        // layout being page i's circle: it fills the selected circle and empties the rest.
        if (position < pageCount) {
            for (int i = 0; i < pageCount; i++) {
                final ImageView p = (ImageView) mCirclesLayout.getChildAt(i);
                if (i == position) {
                    p.setImageResource(R.drawable.circle_white_solid);
                }
                else {
                    p.setImageResource(R.drawable.circle_white_empty);
                }
            }
        }

        currentPage = position;
    }

    abstract static class Page {
        /**
         * Receives its own index so the created fragment can find this entry in pages again.
         */
        abstract Fragment createFragment(int page);
    }

    static class ImagePage extends Page {
        @DrawableRes
        final int imageRes;

        public ImagePage(@DrawableRes final int imageRes) {
            this.imageRes = imageRes;
        }

        @Override
        Fragment createFragment(final int page) {
            final Fragment fragment = new PageFragment();
            final Bundle args = new Bundle();
            // Only the index is stored, not the image id, so a restored fragment looks its image
            // up again in the static table.
            args.putInt("page", page);
            fragment.setArguments(args);
            return fragment;
        }
    }

    static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // Reads the static table, so the host fragment must assign pages before the pager
            // requests items.
            return pages[position].createFragment(position);
        }

        @Override
        public int getCount() {
            return pages.length;
        }
    }

    public static class PageFragment extends Fragment {

        @Override
        public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                @Nullable final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_welcome_part_page, container, false);
        }

        @Override
        public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
            final Bundle args = getArguments();
            final int pageIndex = args.getInt("page");
            // The cast holds because every entry in tutorialPages is an ImagePage.
            final ImagePage imagePage = (ImagePage)pages[pageIndex];
            final ImageView bg = (ImageView)view.findViewById(R.id.bg);
            bg.setImageResource(imagePage.imageRes);
            // Only the last page shows the button that closes the tutorial.
            if (pageIndex == 4) {
                final View close = view.findViewById(R.id.next_button);
                close.setVisibility(View.VISIBLE);
                close.setOnClickListener(this::goBack);
            }
        }

        private void goBack(final View v) {
            // Closes the tutorial through the host activity's own back handling, as the back key
            // would.
            getActivity().onBackPressed();
        }
    }
}
