/*
 * Drives the My Shelf screen of MainActivity through Robolectric and checks its four pages:
 * history, favourites, bookmarks and downloads. The static helpers open the shelf, pick a tab by
 * its title and find a built page by what it holds rather than by its child index.
 * ArticlesJobsTest's click, item and withText do the tapping and the text lookups. Each test first
 * puts state on the server through the API with a signed-in token, then launches the app and
 * follows it to the main screen before it checks the page.
 */
package ru.fensazo.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.interfaces.ApiInterface;
import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.fragment.LoginFragment;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.view.BookmarksLayout;
import ru.fensazo.android.view.DownloadedListLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.fensazo.android.ArticlesJobsTest.click;
import static ru.fensazo.android.ArticlesJobsTest.item;
import static ru.fensazo.android.ArticlesJobsTest.withText;

/** My Shelf and its four pages. */
public class ShelfJobsTest extends AppTestCase {
    static final String USER = "79001234567"; // distribution model 2
    static final String NEW_USER = "79005550010"; // model 1

    /** My Shelf opened from the drawer; its pager of pages. */
    static ViewPager openShelf(MainActivity main) {
        // The drawer item is clicked directly, and shelfPager then waits for the fragment swap, so
        // callers get the pager only after the fragment's view exists.
        main.findViewById(R.id.my_shelf_item).performClick();
        return shelfPager(main);
    }

    static ViewPager shelfPager(MainActivity main) {
        // Both checks are needed because the fragment can be current before it has a view, and
        // getView() on the next line would then be null.
        waitFor("my shelf", () -> current(main) instanceof MyShelfFragment && current(main).getView() != null);
        return current(main).getView().findViewById(R.id.content_view_pager);
    }

    /** The shelf's tab of this title. */
    static void tab(MainActivity main, String title) {
        // item finds the row of the tab list that shows this title. The first test relies on
        // tapping a tab to turn the pager, checking current item 2 after the bookmarks title.
        click(item(current(main).getView().findViewById(R.id.tabs_recycler_view), title));
    }

    /** The page of this tab, once it has been built. */
    static ViewGroup page(ViewPager pager, int tab) {
        // Polls because the pager builds its pages lazily. pageOrNull is then called again to
        // return the page that the condition found.
        waitFor("page " + tab, () -> pageOrNull(pager, tab) != null);
        return pageOrNull(pager, tab);
    }

    static ViewGroup pageOrNull(ViewPager pager, int tab) {
        // Indexed by tab, so my_shelf_messages must have an entry for every tab number used. Tabs
        // 0 and 1 are recognised only by this message text.
        String message = pager.getResources().getStringArray(R.array.my_shelf_messages)[tab];
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            View layout = page.findViewById(R.id.page_layout);
            // Tab 3 is matched by a DownloadedListLayout under page_layout and tab 2 by a
            // BookmarksLayout. For tab 1, a child matches when its my_shelf_message text equals
            // my_shelf_messages[1], whether or not that text is visible.
            if (tab == 3 ? layout instanceof DownloadedListLayout : tab == 2 ? layout instanceof BookmarksLayout
                    : message.contentEquals(((TextView) page.findViewById(R.id.my_shelf_message)).getText()))
                return page;
        }
        // Null when no child matches yet; page() keeps polling on that.
        return null;
    }

    /**
     * Calls are run synchronously with execute(), so the server state is in place before the app
     * launches.
     */
    static ApiInterface api() {
        return FensazoApi.getApi();
    }

    @Test
    public void theFourTabsShowTheirPagesAndTheChosenOneIsKept() throws Exception {
        // The loop checks that every title of my_shelf_tabs appears in the tab list.
        MainActivity main = mainScreen(USER);
        ViewPager pager = openShelf(main);
        for (String title : main.getResources().getStringArray(R.array.my_shelf_tabs))
            assertNotNull(title, withText(current(main).getView().findViewById(R.id.tabs_recycler_view), title));
        tab(main, "Закладки");
        // Index 2 is the page that pageOrNull recognises by its BookmarksLayout.
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(page(pager, 2));
        // Leaving the shelf and opening it again must restore the chosen tab, so the new pager has
        // to settle on item 2 rather than on its default.
        main.onBackPressed();
        ViewPager again = openShelf(main);
        waitFor("the kept tab", () -> again.getCurrentItem() == 2);
    }

    @Test
    public void historyShowsTheArticlesAndIssuesTheUserRead() throws Exception {
        String token = signIn(NEW_USER).getToken();
        api().eventArticleRead(5001, token).execute(); // as the reader reports them
        // Opening issue 1011 should add it to the history. The check below expects its date line,
        // 3 Jun 2024, next to the read article's title.
        api().statisticIssueOpen(1011, token, "2", "ru.fensazo.android", "1", 1).execute();
        MainActivity main = (MainActivity) follow(launch());
        // No tab is tapped, because page() only needs tab 0's page to be built in the pager.
        ViewGroup history = page(openShelf(main), 0);
        waitFor("the history", () -> withText(history, "Polling stations open early") != null
                && withText(history, "3 Jun 2024") != null);
    }

    @Test
    public void favouritesShowIssuesAndArticlesAndLoseWhatIsUnfavoured() throws Exception {
        String token = signIn(USER).getToken();
        // The article and the issue are favoured on the server before launch, so the page shows
        // both on its first load.
        api().favorArticle(5003, token).execute();
        api().favorIssue(1012, token).execute();
        MainActivity main = (MainActivity) follow(launch());
        ViewPager pager = openShelf(main);
        tab(main, "Избранное");
        ViewGroup favourites = page(pager, 1);
        waitFor("the favourites", () -> withText(favourites, "The new bridge opens") != null
                && withText(favourites, "4 Jun 2024") != null);

        View issue = item(favourites, "4 Jun 2024");
        ShadowChoreographer.setPaused(true); // no frame: the row stays while it is removed
        // Unticking starts the row's removal, which cannot finish while frames are paused.
        click(issue.findViewById(R.id.favourite_check_box));
        click(issue.findViewById(R.id.issue_cover_view)); // tapped as it goes: nothing opens
        // A tap on a row that is being removed must open nothing, so the shelf is still the
        // current fragment.
        assertTrue(current(main) instanceof MyShelfFragment);
        // Resuming frames lets the removal finish.
        ShadowChoreographer.setPaused(false);
        waitFor("the issue removed", () -> withText(favourites, "4 Jun 2024") == null);
        // Unfavouring the last item empties the page, which must then show my_shelf_messages[1]
        // and no longer show the article.
        click(item(favourites, "The new bridge opens").findViewById(R.id.article_check_box));
        waitFor("the empty page's message", () -> withText(favourites, main.getResources()
                .getStringArray(R.array.my_shelf_messages)[1]) != null && withText(favourites, "The new bridge opens") == null);
        // The removals must also reach the server: with the same token, both the article list and
        // the issue list must come back empty.
        waitFor("both unfavoured on the server", () -> {
            try {
                return api().articles("article.list", 10, 0, 1, "date", 1, token, "mix").execute().body().items.isEmpty()
                        && api().issues("issue.list", 8, 0, null, 1, 0, 1, 1, token, 1, null).execute().body().items.isEmpty();
            } catch (java.io.IOException e) {
                // The IOException is wrapped because the lambda cannot throw a checked exception.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aBookmarkedIssueOpensInTheReader() throws Exception {
        String token = signIn(USER).getToken();
        api().addBookmark(1011, "1", token).execute();
        MainActivity main = (MainActivity) follow(launch());
        ViewPager pager = openShelf(main);
        tab(main, "Закладки");
        ViewGroup bookmarks = page(pager, 2);
        waitFor("the bookmarked issue", () -> withText(bookmarks, "3 Jun 2024") != null);
        // Tapping the cover must start ReaderActivity with the issue as JSON in the "issue" extra;
        // the check looks for its id field.
        click(item(bookmarks, "3 Jun 2024").findViewById(R.id.issue_cover_view));
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getStringExtra("issue").contains("\"id\":1011"));
    }

    @Test
    public void aDownloadedIssueOpensOfflineAndIsDeleted() throws Exception {
        signIn(USER);
        DownloadManager.enqueueFullIssueDownload(1011, true, "Daily Courier");
        // The download is awaited before going offline, so the launch finds a saved issue.
        waitFor("the download", () -> DownloadManager.isIssueSaved(1011, true));
        setOnline(false);
        MainActivity main = (MainActivity) follow(launch());
        // Offline with a token, the launch itself lands on the shelf's downloads tab, so the
        // drawer is not used.
        ViewPager pager = shelfPager(main);
        waitFor("the downloads tab", () -> pager.getCurrentItem() == 3);
        ViewGroup downloads = page(pager, 3);
        // The downloads page shows the no-connection notice and still lists the saved issue.
        assertNotNull(withText(downloads, main.getString(R.string.no_connection)));
        View row = item(downloads, "3 Jun 2024");
        click(row.findViewById(R.id.issue_cover_view));
        // peek leaves the intent queued, so follow(main) can then start the reader from it.
        Intent reader = shadowOf(main).peekNextStartedActivity();
        assertTrue(reader.getStringExtra("issue").contains("\"id\":1011"));
        assertTrue(follow(main) instanceof ReaderActivity);

        // The cover is looked up in the cache by the saved issue's large image URL, so the test
        // can check that the delete removes it.
        File cover = FsCache.INSTANCE.getFile(main, DownloadManager.getCachedIssues(true).iterator().next().issue.getLargeImageUrl());
        assertTrue(cover.exists());
        click(row.findViewById(R.id.delete_button));
        ShadowChoreographer.setPaused(true); // no frame: the row stays while it is removed
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With frames paused, the confirmed delete runs but the row must still be shown.
        ShadowLooper.idleMainLooper();
        assertTrue(row.isShown());
        click(row.findViewById(R.id.delete_button)); // tapped again as it goes: nothing more
        // No second confirmation appears: the latest dialog is still the first one, now closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowChoreographer.setPaused(false);
        // A second of looper time lets the removal complete. After it, the saved issue, its cover
        // file and its row must all be gone.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(DownloadManager.isIssueSaved(1011, false));
        assertFalse(cover.exists());
        assertNull(item(downloads, "3 Jun 2024"));
    }

    @Test
    public void aGuestSeesThePageMessage() throws Exception {
        SharedPreferencesAPI.saveBoolean(LoginFragment.FIRST_ENTER, true); // a guest who skipped the sign-in before
        MainActivity main = (MainActivity) follow(launch());
        ViewGroup history = page(openShelf(main), 0);
        // For a guest the list layout is hidden and only the message is left, so the test waits
        // for page_layout to be GONE.
        waitFor("the message alone", () -> history.findViewById(R.id.page_layout).getVisibility() == View.GONE);
        assertNotNull(withText(history, main.getResources().getStringArray(R.array.my_shelf_messages)[0]));
    }
}
