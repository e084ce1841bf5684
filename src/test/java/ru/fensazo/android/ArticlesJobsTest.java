/*
 * Robolectric tests of the articles screen's paging and refresh, the opening rules per
 * distribution model, favourites and the home carousel, run against the titles and ids the local
 * FensazoServer returns. Helpers reach the pager through the drawer, the current tab's list
 * fragment, and rows by their visible title. favouriteArticles asks the api directly what the
 * server stores. Each test starts from mainScreen, or from launch for a guest, and waits on
 * conditions rather than fixed times.
 */
package ru.fensazo.android;

import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.fragment.ArticlesFragment;
import ru.fensazo.android.fragment.ArticlesListFragment;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.LoginFragment;
import ru.fensazo.android.fragment.MainFragment;
import ru.fensazo.android.view.ArticlesPagerLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The articles screen, opening and favouring articles, the home screen's carousel. */
public class ArticlesJobsTest extends AppTestCase {
    static final String USER = "79001234567"; // distribution model 2
    static final String NEW_USER = "79005550008"; // model 1, no subscription

    /** The articles screen opened from the drawer; its pager of category tabs. */
    static ViewPager openArticles(MainActivity main) {
        main.findViewById(R.id.articles_item).performClick();
        // Both checks, because the fragment can be in the manager before its view exists.
        waitFor("the articles screen", () -> current(main) instanceof ArticlesFragment && current(main).getView() != null);
        return current(main).getView().findViewById(R.id.view_pager);
    }

    /** The list fragment of the pager's current tab, once it shows its first rows. */
    static ArticlesListFragment shownList(ViewPager pager) {
        waitFor("the tab's list", () -> pager.getAdapter().getCount() > 0
                && list(current(pager)) != null && list(current(pager)).getChildCount() > 0);
        return current(pager);
    }

    static ArticlesListFragment current(ViewPager pager) {
        // instantiateItem returns the fragment already made for that position rather than a new
        // one, so this reads the tab on screen.
        return (ArticlesListFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
    }

    static RecyclerView list(ArticlesListFragment f) {
        // Null until the fragment has a view, which shownList's wait relies on.
        return f.getView() == null ? null : find(f.getView(), RecyclerView.class);
    }

    /** The visible view showing this text (a row, a tab, a carousel card's title). */
    static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The row (or card) whose title is this text. */
    static View item(View root, String title) {
        View v = withText(root, title);
        // Climbs from the title to the direct child of the list or pager, which is the view that
        // takes the click.
        while (v != null && !(v.getParent() instanceof RecyclerView || v.getParent() instanceof ViewPager))
            v = (View) v.getParent();
        return v;
    }

    static List<Integer> favouriteArticles() {
        List<Integer> ids = new ArrayList<>();
        try {
            // A synchronous call, so every turn of a wait asks the server again.
            for (ArticleObject a : FensazoApi.getApi().articles("article.list", 20, 0, 1, "date", 1,
                    FensazoTokenObject.getCurToken(), "mix").execute().body().items)
                ids.add(a.id);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return ids;
    }

    static String dialogText() {
        // Fails unless the newest dialog is still showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void click(View v) {
        v.performClick();
        // Runs what the click posted to the main looper before the test checks anything.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void articlesScreenListsPagesAndKeepsTheChosenTab() throws Exception {
        MainActivity main = mainScreen(USER);
        ViewPager pager = openArticles(main);
        assertEquals("Самое читаемое", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        ArticlesListFragment shown = shownList(pager);
        RecyclerView rows = list(shown);
        // Twelve per page and 14 in all: scrolling to the end loads the last 2, and a refresh
        // brings back only the first page.
        waitFor("the first page of 12", () -> rows.getAdapter().getItemCount() == 12);
        rows.scrollBy(0, 100000);
        waitFor("the last 2 of 14", () -> rows.getAdapter().getItemCount() == 14);
        SwipeRefreshLayout swipe = find(shown.getView(), SwipeRefreshLayout.class);
        shown.onRefresh(); // what the layout calls on a pull
        // Both the count and the spinner are checked, so the wait ends only after the refresh has
        // finished.
        waitFor("the list anew", () -> rows.getAdapter().getItemCount() == 12 && !swipe.isRefreshing());

        // The tab is chosen by its title in the tab strip; going to the shelf and back then shows
        // the choice survives leaving the screen.
        click(withText(current(main).getView().findViewById(R.id.sliding_tab_layout), "News"));
        assertEquals("News", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        assertNotNull(item(list(shownList(pager)), "The new bridge opens"));
        main.findViewById(R.id.my_shelf_item).performClick();
        waitFor("my shelf", () -> !(current(main) instanceof ArticlesFragment));
        ViewPager again = openArticles(main);
        assertEquals("News", again.getAdapter().getPageTitle(again.getCurrentItem()));
    }

    @Test
    public void scrollingWhileAPageLoadsAsksForItOnce() throws Exception {
        MainActivity main = mainScreen(USER);
        ViewPager pager = openArticles(main);
        click(withText(current(main).getView().findViewById(R.id.sliding_tab_layout), "Самое читаемое"));
        RecyclerView rows = list(shownList(pager));
        waitFor("the first page", () -> rows.getAdapter().getItemCount() == 12);
        // Two scrolls past the load point in quick succession, the second while the next page may
        // still be loading.
        rows.scrollBy(0, 2400);
        rows.scrollBy(0, 10);
        waitFor("the next page", () -> rows.getAdapter().getItemCount() == 14);
        // Half a second of real time for a second request to arrive if one were sent, before the
        // server's calls with offset 12 are counted.
        Thread.sleep(500);
        assertEquals(1, server.calls().stream().filter(c -> c.startsWith("v1/article.popular") && c.contains("offset=12")).count());
    }

    @Test
    public void aFailedRefreshStopsTheSpinner() throws Exception {
        MainActivity main = mainScreen(USER);
        ArticlesListFragment shown = shownList(openArticles(main));
        SwipeRefreshLayout swipe = find(shown.getView(), SwipeRefreshLayout.class);
        // With the server stopped the refresh fails; the spinner is on right after the call and
        // must be off once the error text shows.
        server.stop();
        shown.onRefresh(); // what the layout calls on a pull
        assertTrue(swipe.isRefreshing());
        waitFor("the error", () -> withText(shown.getView(), main.getString(R.string.no_connection)) != null);
        assertFalse(swipe.isRefreshing());
        // A new server on the same port, stored in the field that endProcess stops.
        server = ru.fensazo.server.FensazoServer.start(ru.fensazo.server.FensazoServer.DEFAULT_PORT);
    }

    @Test
    public void aRowWhoseIssueIsMissingStillShows() throws Exception {
        // The server leaves each article's issue out of the rows, and the row must still be built.
        server.setArticleIssuesLeftOut(true);
        MainActivity main = mainScreen(USER);
        RecyclerView rows = list(shownList(openArticles(main)));
        assertNotNull(item(rows, "The new bridge opens"));
    }

    @Test
    public void openingAnArticleUnderModel2GivesTheReaderOrTheIssuePage() throws Exception {
        MainActivity main = mainScreen(USER);
        ViewPager pager = openArticles(main);
        click(withText(current(main).getView().findViewById(R.id.sliding_tab_layout), "Бесплатно"));
        RecyclerView rows = list(shownList(pager));
        click(item(rows, "Polling stations open early")); // its issue is free
        waitFor("the reader", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(5001, reader.getIntExtra("articleId", -1));

        click(item(rows, "The new bridge opens")); // a free article of a paid issue
        waitFor("the issue page", () -> current(main) instanceof IssueFragment);
        assertEquals(5003, current(main).getArguments().getInt("article_id"));
    }

    @Test
    public void openingAnArticleWithoutSubscriptionGivesTheReaderOnlyWhenFree() throws Exception {
        MainActivity main = mainScreen(NEW_USER);
        RecyclerView rows = list(shownList(openArticles(main)));
        click(item(rows, "The new bridge opens"));
        // Read with no wait, right after the click's looper run.
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(5003, reader.getIntExtra("articleId", -1));

        click(item(rows, "A record harvest"));
        assertEquals(main.getString(R.string.subscribe_dialog_article_text), dialogText());
        // The dialog appears and no activity is started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void articlesAreFavouredInTheCarouselAndUnfavouredInTheList() throws Exception {
        MainActivity main = mainScreen(USER);
        waitFor("home", () -> current(main) instanceof MainFragment);
        ArticlesPagerLayout carousel = current(main).getView().findViewById(R.id.articles_layout);
        waitFor("the carousel", () -> item(carousel, "The new bridge opens") != null);
        // The check box inside the carousel card, not the card itself, so the click favours the
        // article instead of opening it.
        click(item(carousel, "The new bridge opens").findViewById(R.id.article_check_box));
        waitFor("favoured", () -> favouriteArticles().contains(5003));

        RecyclerView rows = list(shownList(openArticles(main)));
        View box = item(rows, "The new bridge opens").findViewById(R.id.article_check_box);
        // The list shows the favour made in the carousel.
        assertTrue(((android.widget.CheckBox) box).isChecked());
        click(box);
        waitFor("unfavoured", () -> !favouriteArticles().contains(5003));
    }

    @Test
    public void aGuestIsAskedToSignInToFavour() throws Exception {
        // With no sign-in, follow(launch()) lands on MainActivity as a guest.
        SharedPreferencesAPI.saveBoolean(LoginFragment.FIRST_ENTER, true); // a guest who skipped the sign-in before
        MainActivity main = (MainActivity) follow(launch());
        RecyclerView rows = list(shownList(openArticles(main)));
        android.widget.CheckBox box = item(rows, "The new bridge opens").findViewById(R.id.article_check_box);
        click(box);
        // The box stays unchecked: the click is refused and the login dialog is shown.
        assertFalse(box.isChecked());
        assertEquals(main.getString(R.string.login_dialog_text), dialogText());
    }

    @Test
    public void theCarouselAdvancesOnItsOwnAndOpensTheTappedArticle() throws Exception {
        MainActivity main = mainScreen(NEW_USER);
        waitFor("home", () -> current(main) instanceof MainFragment);
        ArticlesPagerLayout carousel = current(main).getView().findViewById(R.id.articles_layout);
        waitFor("the carousel", () -> item(carousel, "The new bridge opens") != null);
        click(item(carousel, "The new bridge opens"));
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(5003, reader.getIntExtra("articleId", -1));

        ViewPager pager = find(carousel, ViewPager.class);
        int shown = pager.getCurrentItem();
        // Five seconds of looper time, with no real waiting, move the carousel exactly one page.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(shown + 1, pager.getCurrentItem());
    }
}
