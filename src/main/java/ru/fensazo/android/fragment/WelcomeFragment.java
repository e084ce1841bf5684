/*
 * Shows an intro pager: three image slides followed by a login page, or only the login page once
 * the tutorial flag is set in shared preferences. onViewCreated picks the page set into static
 * fields that the pager adapter and the slide fragments read later, so those fields must be set
 * before the adapter is attached. Dot indicators, one per image slide, track the selected page and
 * fade away on the login page, while a page transformer cross-fades slides instead of sliding
 * them. The last image slide's next button finds this fragment through its activity and jumps to
 * login.
 */
package ru.fensazo.android.fragment;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import ru.fensazo.android.R;
import ru.fensazo.android.api.SharedPreferencesAPI;

public class WelcomeFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {
    public static final String TUTORIAL_SHOWN = "tutorialShown";
    private static final Page[] tutorialPages = new Page[]{
            new ImagePage(R.drawable.intro_bg1, R.string.welcome_slide_title_1, R.string.welcome_slide_text_1),
            new ImagePage(R.drawable.intro_bg2, R.string.welcome_slide_title_2, R.string.welcome_slide_text_2),
            new ImagePage(R.drawable.intro_bg3, R.string.welcome_slide_title_3, R.string.welcome_slide_text_3),
            new LoginPage(false)
    };
    private static final Page[] loginOnlyPages = new Page[]{
            new LoginPage(false)
    };
    /**
     * Number of image slides, which is also the login page's index: 3 with the tutorial, 0
     * without. It is static, so every instance and PageFragment share it.
     */
    private static int pageCount = 3;
    /**
     * The page list the adapter serves, chosen in onViewCreated.
     */
    private static Page[] activePages;
    @BindView(R.id.circles)
    LinearLayout mCirclesLayout;
    @BindView(R.id.bg_down)
    ImageView bgDown;
    @BindView(R.id.bg_up)
    ImageView bgUp;
    @BindView(R.id.pager)
    ViewPager mPager;

    /**
     * Last position passed to updateIndicators, used to tell a one-step move onto or off the login
     * page from any other arrival.
     */
    private int currentPosition;
    Float circlesAlpha = null;

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_welcome;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The page set is chosen first because the adapter, setupIndicators and PageFragment all
        // read pageCount and activePages.
        if (SharedPreferencesAPI.getBoolean(TUTORIAL_SHOWN)) {
            pageCount = 0;
            activePages = loginOnlyPages;
        } else {
            pageCount = 3;
            activePages = tutorialPages;
        }
        ScreenSlidePagerAdapter pagerAdapter =
                new ScreenSlidePagerAdapter(getChildFragmentManager());
        // The adapter goes in before setupIndicators, which reads the pager's current item to mark
        // the first dot.
        mPager.setAdapter(pagerAdapter);
        mPager.setPageTransformer(false, this);
        setupIndicators();
        mPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateIndicators(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    void showLoginPage() {
        // Login sits right after the image slides, so its index equals pageCount.
        mPager.setCurrentItem(pageCount);
    }

    private void updateIndicators(int position) {
        // Stepping from the last image slide (2) to login (3) fades the dots out over 200 ms, and
        // the reverse step fades them back in. Any other arrival on login hides them at once:
        // login-only mode calls this with position 0, which equals pageCount 0, so the empty dot
        // row is made transparent.
        if (currentPosition == pageCount - 1 && position == pageCount) {
            mCirclesLayout.animate()
                    .setDuration(200)
                    .alpha(0)
                    .start();
        } else if (currentPosition == pageCount && position == pageCount - 1) {
            mCirclesLayout.animate()
                    .setDuration(200)
                    .alpha(1)
                    .start();
        } else if (position == pageCount) {
            mCirclesLayout.setAlpha(0);
        }
        // Only image slides have a dot: for position 1 of 3, dot 1 becomes solid and dots 0 and 2
        // empty. On login the dots keep their last look while hidden.
        if (position < pageCount) {
            for (int i = 0; i < pageCount; i++) {
                ImageView circle = (ImageView) mCirclesLayout.getChildAt(i);
                if (i == position) {
                    circle.setImageResource(R.drawable.circle_gray_solid);
                } else {
                    circle.setImageResource(R.drawable.circle_gray_empty);
                }
            }
        }
        currentPosition = position;
    }

    private void setupIndicators() {
        // 2 dp in pixels, rounded: at density 3.0 this is 6.5, which the cast truncates to 6 px.
        int indicatorPadding = (int) (getResources().getDisplayMetrics().density * 2 + 0.5f);
        for (int i = 0; i < pageCount; ++i) {
            ImageView circle = new ImageView(getActivity());
            circle.setImageResource(R.drawable.circle_gray_empty);
            circle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            circle.setAdjustViewBounds(true);
            circle.setPadding(indicatorPadding, 0, indicatorPadding, 0);
            mCirclesLayout.addView(circle);
        }
        updateIndicators(mPager.getCurrentItem());
    }

    /**
     * Assumes the fragment in the fragments_layout container is a WelcomeFragment; the cast throws
     * otherwise.
     */
    static WelcomeFragment fromActivity(FragmentActivity activity) {
        return (WelcomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
    }

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            page.setTranslationX(page.getWidth() * position);
            page.setAlpha(0);
        } else if (position == 0) {
            page.setTranslationX(page.getWidth() * position);
            page.setAlpha(1);
        } else {
            // position is between -1.0F & 0.0F OR 0.0F & 1.0F
            page.setTranslationX(page.getWidth() * -position);
            // With the translation above cancelling the pager's own horizontal shift, partly
            // visible pages stay in place and cross-fade: at 0.25 a page is moved back by a
            // quarter of its width and drawn at alpha 0.75.
            page.setAlpha(1.0F - Math.abs(position));
        }
    }

    /**
     * One entry of the pager; each subclass builds the fragment shown at a given index.
     */
    static abstract class Page {
        abstract Fragment createFragment(int index);
    }

    static class LoginPage extends Page {
        private final boolean register;

        public LoginPage(boolean register) {
            this.register = register;
        }

        @Override
        Fragment createFragment(int index) {
            LoginFragment fragment = new LoginFragment();
            fragment.setIsRegister(register);
            return fragment;
        }
    }

    static class ImagePage extends Page {
        @DrawableRes
        final int imageRes;
        @StringRes
        final int titleRes;
        @StringRes
        final int textRes;

        public ImagePage(@DrawableRes int imageRes, @StringRes int titleRes, @StringRes int textRes) {
            this.imageRes = imageRes;
            this.titleRes = titleRes;
            this.textRes = textRes;
        }

        @Override
        Fragment createFragment(int index) {
            Fragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putInt("page", index);
            fragment.setArguments(args);
            return fragment;
        }
    }

    static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return activePages[position].createFragment(position);
        }

        @Override
        public int getCount() {
            return activePages.length;
        }
    }

    public static class PageFragment extends Fragment {
        public PageFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_welcome_part_page, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            // Maps the stored index back into activePages; with the tutorial pageCount is 3, so
            // the offset is zero and the index is used as is.
            int pageIndex = getArguments().getInt("page") - (3 - pageCount);
            // The cast holds because only ImagePage creates PageFragment.
            ImagePage page = (ImagePage) activePages[pageIndex];
            ImageView imageView = (ImageView) view.findViewById(R.id.bg);
            imageView.setImageResource(page.imageRes);
            ((TextView) view.findViewById(R.id.title)).setText(page.titleRes);
            ((TextView) view.findViewById(R.id.text)).setText(page.textRes);
            // Index 2 is the last image slide, the only one that shows a next button.
            if (pageIndex == 2) {
                View nextButton = view.findViewById(R.id.next_button);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setOnClickListener(this::onNextClicked);
            }
        }

        private void onNextClicked(View v) {
            WelcomeFragment.fromActivity(getActivity()).showLoginPage();
        }
    }
}
