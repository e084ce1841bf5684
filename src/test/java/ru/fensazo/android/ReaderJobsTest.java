/*
 * Drives ReaderActivity through real navigation: open() buys an issue, asks the issue page to open
 * the reader, and builds ReaderActivity from the Intent MainActivity started. Tests then move the
 * ViewPager, click views and menu items, and check the page indicator, the bottom panel, the
 * WebView's loaded HTML, menu icons and thumbnail badges. The test server is queried for
 * bookmarks, favourites and statistics sessions. The idle helper pumps the main looper and the
 * scroll animations so that panel and drawer states settle before asserting. Page numbers in
 * bookmark sets and pager positions are 0-based, while the indicator is 1-based.
 */
package ru.fensazo.android;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.github.paperrose.pdfviewer.PDFView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.fragment.BaseFragment;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.reader.BookmarkedImageView;
import ru.fensazo.android.fragment.reader.ReaderFragment;
import ru.fensazo.android.view.TutorialView;
import ru.fensazo.android.view.ZoomableImageProgressView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's jobs. Preset user (model 2) reads issues it has bought. Issue 1012: six PDF
 * pages, articles 5003 on pages 0-2, 5004 on 3-4, 5005 on 5; 1011: four pages; 1032: page images only.
 */
public class ReaderJobsTest extends AppTestCase {
    /**
     * The preset user, who has bought the issues the tests open.
     */
    private static final String USER = "79001234567";
    /**
     * Has no access until a test grants a subscription; the no-access test relies on that.
     */
    private static final String NEW_USER = "79005550009";
    /**
     * Shared by open(); created lazily on the first open() unless a test has already set it.
     */
    private MainActivity main;

    /** The tutorial was seen. */
    @Before
    public void tutorialSeen() {
        // Runs before every test so readers open straight to their pages; the tutorial test sets
        // it back to false.
        SharedPreferencesAPI.saveBoolean(ReaderFragment.READER_TUTORIAL_SHOWN, true);
    }

    // ---- Opening (issue page, saved page) and PDF pages (paging, "n / N")

    @Test
    public void opensWithPdfPagesAndReopensAtThePageLastReadAlsoFromArticleMode() throws Exception {
        ActivityController<ReaderActivity> reader = open(1012);
        ReaderActivity a = loaded(reader);
        // The indicator shows position + 1 over the page count: position 0 of 6 pages gives "1 /
        // 6".
        assertEquals("1 / 6", text(a, R.id.indicator));
        View page = currentPage(a).getView();
        assertTrue(page.findViewById(R.id.left_page) instanceof PDFView);
        // The preview is shown while the page's PDF file is still loading.
        assertEquals(View.VISIBLE, page.findViewById(R.id.left_page_preview).getVisibility());
        // Each page's PDF is cached under its own URL, named by page index.
        waitFor("the page's PDF file", () -> FsCache.INSTANCE.inCache(a, "http://localhost:18080/files/pdf/1012/0.pdf"));
        go(a, 3);
        assertEquals("4 / 6", text(a, R.id.indicator));
        a.findViewById(R.id.article_mode).performClick();
        waitFor("the article", () -> html(a).contains("A record harvest"));
        // recreate stands in for a turn; article mode must survive it, and in article mode the
        // pager counts articles, so 5004, the second article, is position 1.
        ReaderActivity turned = reader.recreate().get();
        waitFor("the article after a turn", () -> html(turned).contains("A record harvest"));
        assertEquals(1, pager(turned).getCurrentItem());
        // Closing the reader stores the reading position used by the next open.
        reader.pause().stop().destroy();

        ReaderActivity again = loaded(open(1012));
        // Reopened in page mode at position 3, the first page of article 5004, which was showing
        // when the reader closed.
        assertEquals(3, pager(again).getCurrentItem());
        assertEquals("4 / 6", text(again, R.id.indicator));
    }

    // ---- Image pages, a tap hides and shows the toolbars

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagePagesLoadAndATapTogglesTheToolbars() throws Exception {
        // Issue 1032 has page images only, so the page view is a zoomable image rather than a
        // PDFView.
        ReaderActivity a = loaded(open(1032));
        ZoomableImageProgressView page = currentPage(a).getView().findViewById(R.id.left_page);
        waitFor("the page image", () -> page.getHierarchy().hasImage());
        page.performClick();
        idle(a);
        // The first tap hides the toolbar and the bottom panel; the second restores them, with the
        // panel collapsed.
        assertEquals(View.GONE, a.findViewById(R.id.toolbar).getVisibility());
        assertEquals(PanelState.HIDDEN, panel(a).getPanelState());
        page.performClick();
        idle(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar).getVisibility());
        assertEquals(PanelState.COLLAPSED, panel(a).getPanelState());
    }

    // ---- Pages on a landscape tablet: spreads, the page count, bookmarks of a spread, the cover, an article

    @Test
    @Config(qualifiers = "w960dp-h600dp-land")
    public void landscapeTabletPairsPagesCountsPagesAndBookmarksSpreadsCoverAndArticles() throws Exception {
        ReaderActivity a = loaded(open(1012));
        // On a wide landscape screen the cover stands alone and later pages are paired: 6 pages
        // give items {0}, {1,2}, {3,4}, {5}, so 4 items.
        assertEquals(4, pager(a).getAdapter().getCount());
        go(a, 3);
        // Item 3 holds only page 5, so the indicator reads "6 / 6"; item 1 starts at page 1,
        // giving "2 / 6".
        assertEquals("6 / 6", text(a, R.id.indicator));
        go(a, 1);
        assertEquals("2 / 6", text(a, R.id.indicator));
        assertTrue(currentPage(a).getView().findViewById(R.id.right_page) instanceof PDFView);
        bookmark(a, R.drawable.bookmark_on);
        // Bookmarking a spread bookmarks both of its pages, and both thumbnails show the badge.
        assertEquals(set(1, 2), bookmarks(1012));
        assertTrue(badge(a, 1) && badge(a, 2));
        go(a, 0);
        // The cover is not part of the bookmarked spread, so its icon is off.
        assertEquals(R.drawable.bookmark, icon(a, R.id.bookmark));
        bookmark(a, R.drawable.bookmark_on);
        bookmark(a, R.drawable.bookmark);
        // Turning the cover's bookmark on and then off leaves the server's set as it was.
        assertEquals(set(1, 2), bookmarks(1012));

        // Item 2 holds pages 3 and 4, article 5004, so article mode opens "A record harvest".
        go(a, 2);
        a.findViewById(R.id.article_mode).performClick();
        waitFor("the article", () -> html(a).contains("A record harvest"));
        bookmark(a, R.drawable.bookmark_on);
        // In article mode only the article's first page, 3, is added.
        assertEquals(set(1, 2, 3), bookmarks(1012));
        go(a, 2);
        // Still in article mode, item 2 is the third article, 5005 on page 5, which has no
        // bookmark.
        assertEquals(R.drawable.bookmark, icon(a, R.id.bookmark));
    }

    // ---- Thumbnails strip and table of contents

    @Test
    public void thumbnailGoesToItsPageAndContentsRowToItsArticle() throws Exception {
        ReaderActivity a = loaded(open(1012));
        a.findViewById(R.id.expand).performClick();
        idle(a);
        assertEquals(PanelState.EXPANDED, panel(a).getPanelState());
        RecyclerView previews = a.findViewById(R.id.previews);
        previews.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle(a);
        assertEquals("4 / 6", text(a, R.id.indicator));

        shadowOf(a).clickMenuItem(R.id.table_of_contents);
        idle(a);
        DrawerLayout drawer = a.findViewById(R.id.left_drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        RecyclerView toc = a.findViewById(R.id.drawer_list);
        assertEquals("Letters to the editor", text(toc.findViewHolderForAdapterPosition(2).itemView, R.id.text));
        toc.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitFor("the article", () -> html(a).contains("Letters to the editor"));
        assertEquals(2, pager(a).getCurrentItem());
        idle(a);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    // ---- Opening an article, as from a push, and article mode

    @Test
    public void articleOpensInArticleModeScrollsAwayTheToolbarMovesOnFavouritesAndGoesBackToPages() throws Exception {
        signIn(NEW_USER);
        // The new user gets a subscription so the article is open to them.
        server.setSubscription(NEW_USER, true);
        MainActivity m = mainScreen(NEW_USER);
        // Argument order is article id, then issue id.
        MainActivity.showArticle(5004, 1012, m);
        ReaderActivity a = started(m).get();
        waitFor("the article", () -> html(a).contains("A record harvest"));
        // The reader starts in article mode at position 1, the second article, 5004.
        assertEquals(1, pager(a).getCurrentItem());
        assertTrue(a.findViewById(R.id.article_mode).isSelected());
        idle(a);
        assertEquals(PanelState.HIDDEN, panel(a).getPanelState());
        assertEquals("Daily Courier", text(currentPage(a).getView(), R.id.magazine_name));

        ViewGroup scroll = currentPage(a).getView().findViewById(R.id.webScrollView);
        // A long article: Robolectric's WebView lays out no content of its own.
        ((WebView) scroll.findViewById(R.id.webView)).setMinimumHeight(5000);
        idle(a);
        // Scrolling the article 30 px moves the toolbar up by the same 30 px.
        scroll.scrollTo(0, 30);
        assertEquals(-30f, a.findViewById(R.id.toolbar).getTranslationY(), 0.1f);

        // Position 2 in article mode is article 5005, "Letters to the editor".
        go(a, 2);
        waitFor("the next article", () -> html(a).contains("Letters to the editor"));
        shadowOf(a).clickMenuItem(R.id.favourite);
        waitFor("the favourite", () -> icon(a, R.id.favourite) == R.drawable.fav_white_reader);
        // The server must report the favourite, read back through the article download call.
        assertEquals(1, FensazoApi.getApi().downloadArticle(5005, token(), 0).execute().body().in_favorite);

        a.findViewById(R.id.article_mode).performClick();
        idle(a);
        // Leaving article mode goes to the page of the current article: 5005 is on page 5, which
        // gives position 5 and "6 / 6".
        assertEquals(5, pager(a).getCurrentItem());
        assertEquals("6 / 6", text(a, R.id.indicator));
        assertEquals(PanelState.COLLAPSED, panel(a).getPanelState());
    }

    /** Article mode on an article that a page dropped since still loads: it never showed, the indicator stayed. */
    @Test
    public void articleModeOnAnArticleStillLoadingShowsItOnceLoaded() throws Exception {
        ReaderActivity a = loaded(open(1012));
        a.findViewById(R.id.article_mode).performClick();
        // Waits until the articles queue is empty, so the slowed call below is the only load still
        // pending.
        waitFor("the first articles", () -> html(a).contains("The new bridge opens") && DownloadManager.isArticlesLoaderEmpty());
        idle(a);
        // Makes loading article 5005 take 2000 ms.
        server.setSlowCalls("download-article?id=5005", 2000);
        go(a, 1);
        a.findViewById(R.id.article_mode).performClick();
        // Article mode at page 1 (5003), back to pages, page 5, then article mode again while 5005
        // is still loading.
        go(a, 5);
        a.findViewById(R.id.article_mode).performClick();
        waitFor("the article", () -> html(a).contains("Letters to the editor"));
        // The loading dialog must be gone once the article shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- Bookmarks sent, read back, shown on thumbnails, kept for offline reading

    @Test
    public void bookmarksAreReadBackToggledAndShownOnThumbnails() throws Exception {
        main = mainScreen(USER);
        // A bookmark on page 3 is placed on the server before the reader opens, so the badge can
        // only come from reading it back.
        FensazoApi.getApi().addBookmark(1011, "3", token()).execute();
        ReaderActivity a = loaded(open(1011));
        waitFor("the bookmark from the server", () -> badge(a, 3));
        go(a, 3);
        assertEquals(R.drawable.bookmark_on, icon(a, R.id.bookmark));
        bookmark(a, R.drawable.bookmark);
        // Turning it off removes the badge at once, without waiting.
        assertFalse(badge(a, 3));
        go(a, 1);
        bookmark(a, R.drawable.bookmark_on);
        assertTrue(badge(a, 1));
        // The server keeps only the newly set page 1.
        assertEquals(set(1), bookmarks(1011));
    }

    /** bookmarks&lt;id&gt; was read but never written: offline the thumbnails showed no bookmark. */
    @Test
    public void bookmarksAreKeptForReadingOffline() throws Exception {
        ActivityController<ReaderActivity> reader = open(1011);
        ReaderActivity a = loaded(reader);
        go(a, 2);
        bookmark(a, R.drawable.bookmark_on);
        // Closing before the download makes the bookmark part of what is saved.
        reader.pause().stop().destroy();
        // Saved with the same true flag that isIssueSaved checks below.
        DownloadManager.enqueueFullIssueDownload(1011, true, "Daily Courier");
        waitFor("the saved issue", () -> DownloadManager.isIssueSaved(1011, true));
        setOnline(false);
        ReaderActivity offline = loaded(open(1011));
        // Offline, the badge on page 2 must come from what was kept locally.
        waitFor("the bookmark on its thumbnail", () -> badge(offline, 2));
    }

    // ---- Statistics session, updates every 30 s, close

    /**
     * Sent entries were never cleared (each update resent them all); in article mode an entry named
     * the article's index as its page (and that page's article).
     */
    @Test
    public void statisticsSendEachPageViewOnceWithItsPageAndArticle() throws Exception {
        ActivityController<ReaderActivity> reader = open(1012);
        ReaderActivity a = loaded(reader);
        go(a, 5);
        // The reader opened exactly one session (checked at the end); its id is the first.
        String session = server.sessionIds().get(0);
        // Sizes count the entries the server has received so far, and each update must send only
        // entries not sent before.
        waitFor("the first update", () -> server.sessionEntries(session).size() == 1);
        a.findViewById(R.id.article_mode).performClick();
        waitFor("the article", () -> html(a).contains("Letters to the editor"));
        waitFor("the second update", () -> server.sessionEntries(session).size() == 2);
        go(a, 1);
        // Pause and stop are enough to close the session; the close sends what remains.
        reader.pause().stop();
        waitFor("the close", () -> server.sessionClosed(session));
        // Article mode names the article's real page: article 5005 gives page 5, not position 2,
        // and moving to position 1 gives 5004 on page 3.
        assertEquals(Arrays.asList("r1,0,5003", "r2,5,5005", "r3,5,5005", "r4,3,5004"), entries(session));
        assertEquals(1, server.sessionIds().size());
    }

    /** loadIssue ran on every menu preparation: a new session, and a jump back to the saved page. */
    @Test
    public void preparingTheMenuAgainKeepsTheSessionPageAndIcons() throws Exception {
        ReaderActivity a = loaded(open(1012));
        go(a, 3);
        bookmark(a, R.drawable.bookmark_on);
        // Makes the menu be prepared again.
        a.invalidateOptionsMenu();
        idle(a);
        assertEquals(3, pager(a).getCurrentItem());
        assertEquals(R.drawable.bookmark_on, icon(a, R.id.bookmark));
        // The page, the bookmark icon and the single session must all survive it.
        assertEquals(1, server.sessionIds().size());
    }

    // ---- The tutorial, once

    @Test
    public void tutorialShowsOnceAndTheIssueLoadsWhenItIsTapped() throws Exception {
        // Cleared so the tutorial shows on this open.
        SharedPreferencesAPI.saveBoolean(ReaderFragment.READER_TUTORIAL_SHOWN, false);
        ActivityController<ReaderActivity> reader = open(1011);
        // Not loaded(): the pages, and with them the indicator, come only after the tutorial is
        // tapped, so the adapter is still null.
        ReaderActivity a = reader.get();
        idle(a);
        View tutorial = tutorial(a);
        // The screen text doubles as the failure message.
        assertTrue(screenText(a), screenText(a).contains(a.getString(R.string.reader_tutorial_text)));
        assertNull(pager(a).getAdapter());
        tutorial.performClick();
        loaded(reader);
        assertNull(tutorial(a));
        reader.pause().stop().destroy();
        ReaderActivity again = loaded(open(1011));
        // The flag saved by the tap keeps the tutorial away on the next open.
        assertNull(tutorial(again));
    }

    // ---- Closed content

    @Test
    public void noAccessClosesTheReaderAndTheMainScreenOffersTheSubscription() throws Exception {
        // Without a subscription the article is closed to this user.
        MainActivity m = mainScreen(NEW_USER);
        MainActivity.showArticle(5003, 1012, m);
        ReaderActivity a = started(m).get();
        waitFor("the reader to close", a::isFinishing);
        // Resuming MainActivity is what makes it show the subscription dialog after the reader
        // finished.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(m);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(m.getString(R.string.subscribe_dialog_article_text), text(dialog.getWindow().getDecorView(), android.R.id.message));
    }

    // ---- Back collapses the panel then leaves; the magazine name leaves from an article

    @Test
    public void backCollapsesThePanelLeavesArticleModeThenLeavesAndTheMagazineNameLeavesAnArticle() throws Exception {
        ReaderActivity a = loaded(open(1012));
        a.findViewById(R.id.expand).performClick();
        idle(a);
        // The first back only collapses the expanded panel.
        a.onBackPressed();
        idle(a);
        assertEquals(PanelState.COLLAPSED, panel(a).getPanelState());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        ReaderActivity b = loaded(open(1012));
        b.findViewById(R.id.article_mode).performClick();
        waitFor("the article", () -> html(b).contains("The new bridge opens"));
        // Back in article mode leaves article mode without finishing.
        b.onBackPressed();
        assertFalse(b.isFinishing());
        assertFalse(b.findViewById(R.id.article_mode).isSelected());
        b.findViewById(R.id.article_mode).performClick();
        waitFor("the article again", () -> html(b).contains("The new bridge opens"));
        // Tapping the magazine name on an article page finishes the reader.
        currentPage(b).getView().findViewById(R.id.magazine_name).performClick();
        assertTrue(b.isFinishing());
    }

    // ---- helpers

    /** The reader opened from the issue page's "read" of the (bought) issue. */
    private ActivityController<ReaderActivity> open(int issueId) throws Exception {
        if (main == null) main = mainScreen(USER);
        // Buying first gives access, so the reader opens instead of closing.
        FensazoApi.getApi().issueBuy(issueId, token()).execute();
        IssueObject issue = FensazoApi.getApi().issue(issueId, token(), 1, 1).execute().body();
        // The fragment on screen must be the issue page, cast to BaseFragment for openReader.
        IssueFragment.openReader((BaseFragment) current(main), issue);
        return started(main);
    }

    private static ActivityController<ReaderActivity> started(Activity from) {
        // peek does not consume the Intent and get does, so each started Intent is used once.
        waitFor("the reader", () -> shadowOf(from).peekNextStartedActivity() != null);
        // setup runs the reader through create, start and resume.
        return Robolectric.buildActivity(ReaderActivity.class, shadowOf(from).getNextStartedActivity()).setup();
    }

    private static ReaderActivity loaded(ActivityController<ReaderActivity> reader) {
        // The indicator stays empty until the pages are loaded.
        waitFor("the pages", () -> text(reader.get(), R.id.indicator).length() > 0);
        return reader.get();
    }

    /** A second of the main looper, with the frames that move the bottom panel and the drawer. */
    private static void idle(Activity a) {
        // 50 steps of 20 ms of the looper add up to one second; computeScroll is called after each
        // step to advance the scroll animations of the panel and the drawer.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            for (int id : new int[]{R.id.drawer_layout, R.id.left_drawer})
                if (a.findViewById(id) != null) a.findViewById(id).computeScroll();
        }
    }

    /** Taps the bookmark item and waits for its icon. */
    private static void bookmark(Activity a, int icon) {
        // icon is the icon expected after the tap, and the helper waits until the menu item shows
        // it.
        shadowOf(a).clickMenuItem(R.id.bookmark);
        waitFor("the bookmark icon", () -> icon(a, R.id.bookmark) == icon);
    }

    private static ViewPager pager(Activity a) {
        return a.findViewById(R.id.pager);
    }

    private static void go(Activity a, int position) {
        // idle lets the page change settle before callers assert.
        pager(a).setCurrentItem(position);
        idle(a);
    }

    private static Fragment currentPage(Activity a) {
        // Asks the adapter for the item at the current position; the cast assumes the adapter's
        // items are fragments.
        return (Fragment) pager(a).getAdapter().instantiateItem(pager(a), pager(a).getCurrentItem());
    }

    private static SlidingUpPanelLayout panel(Activity a) {
        // The panel is the view with id drawer_layout.
        return a.findViewById(R.id.drawer_layout);
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The HTML shown by the article page on screen, or "". */
    private static String html(Activity a) {
        // Gives "" when there is no adapter yet, no page view, no WebView, or nothing loaded, so
        // waitFor can poll without a NullPointerException.
        View page = pager(a).getAdapter() == null ? null : currentPage(a).getView();
        WebView web = page == null ? null : page.findViewById(R.id.webView);
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static int icon(Activity a, int item) {
        MenuItem menuItem = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(item);
        // The drawable's source resource id, which can be compared with R.drawable values.
        return shadowOf(menuItem.getIcon()).getCreatedFromResId();
    }

    /** Whether the thumbnail of the page shows the bookmark badge. */
    private static boolean badge(Activity a, int page) {
        // The holder is null when that thumbnail is not laid out, and that reads as no badge.
        RecyclerView.ViewHolder holder = ((RecyclerView) a.findViewById(R.id.previews)).findViewHolderForAdapterPosition(page);
        try {
            // bookmarked is a private field of BookmarkedImageView, read by reflection.
            Field bookmarked = BookmarkedImageView.class.getDeclaredField("bookmarked");
            bookmarked.setAccessible(true);
            return holder != null && bookmarked.getBoolean(holder.itemView);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test instead of reading as false.
            throw new AssertionError(e);
        }
    }

    private static View tutorial(Activity a) {
        // Only direct children of fragments_layout are searched; null once the tutorial is
        // removed.
        ViewGroup container = a.findViewById(R.id.fragments_layout);
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof TutorialView) return container.getChildAt(i);
        return null;
    }

    private static String token() {
        return FensazoTokenObject.getCurToken();
    }

    private static Set<Integer> bookmarks(int issueId) throws Exception {
        return FensazoApi.getApi().getBookmarkedPages(issueId, token()).execute().body();
    }

    private static Set<Integer> set(Integer... pages) {
        // Set.equals compares contents, so the server's set type does not matter; the TreeSet
        // sorts pages for readable failures.
        return new java.util.TreeSet<>(Arrays.asList(pages));
    }

    /** The session's entries as "r&lt;view&gt;,&lt;page&gt;,&lt;article&gt;" (time and mode left out). */
    private List<String> entries(String session) {
        List<String> out = new ArrayList<>();
        for (String entry : server.sessionEntries(session)) {
            // The -1 limit keeps empty trailing fields; an entry needs at least four fields, for
            // example view, page, a skipped field, then the article, which gives "r2,5,5005".
            String[] f = entry.split(",", -1);
            out.add(f[0] + "," + f[1] + "," + f[3]);
        }
        return out;
    }
}
