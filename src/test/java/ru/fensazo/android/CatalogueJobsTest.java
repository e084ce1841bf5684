/*
 * Robolectric tests that drive MainActivity through the home screen, promo carousels, "see all"
 * links, drawer, catalogue pager, categories dialog, preview gallery and search. The app talks to
 * the FensazoServer kept in the inherited server field. Tests assert on views and on the server's
 * recorded calls. The helpers below find views by walking fragments and adapters, and count calls
 * by substring. Most of them end by waiting on the main looper, so each step sees the UI that the
 * previous one produced. A test that needs other data swaps the server with withNineMoreMagazines
 * before the activity starts, and stores the returned instance back in server.
 */
package ru.fensazo.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import ru.fensazo.android.activity.BaseMainActivity;
import ru.fensazo.android.activity.LoginActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.fragment.ArticlesFragment;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.IssuesFragment;
import ru.fensazo.android.fragment.MainFragment;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.fragment.PreviewsFragment;
import ru.fensazo.android.fragment.ProfileFragment;
import ru.fensazo.android.view.CategoriesAdapter;
import ru.fensazo.android.view.IssuesListLayout;
import ru.fensazo.android.view.ProfileCategoriesAdapter;
import ru.fensazo.server.FensazoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home screen, promo taps, "see all" links, drawer, catalogue, categories, previews and search. */
public class CatalogueJobsTest extends AppTestCase {
    /**
     * Tests that need another account pass their own number to home or mainScreen instead.
     */
    static final String USER = "79001234567"; // pay per issue (model 2), no subscription, categories 1 and 3

    // ---- 1. Home screen

    @Test
    public void homeShowsItsListsAndPromosAndPullReloadsThem() throws Exception {
        // home returns only after the lists are filled and the first two promo.list calls are
        // recorded, so the counts below are stable.
        MainActivity main = home(USER);
        View home = current(main).getView();
        assertEquals(2, ((IssuesListLayout) home.findViewById(R.id.recommended_issues_layout)).itemsCount()); // one a magazine
        assertEquals(4, ((IssuesListLayout) home.findViewById(R.id.free_issues_layout)).itemsCount());
        assertEquals(4, ((IssuesListLayout) home.findViewById(R.id.most_read_issues_layout)).itemsCount());
        String text = screenText(main);
        assertTrue(text, text.contains("A record harvest")); // the popular articles carousel
        assertTrue(text, text.contains("The new bridge opens: read it first") && text.contains("The new bridge opens on Monday"));
        // pull calls the refresh listener directly, with no touch gesture.
        pull(home);
        // Four is the two promo.list calls of the first load plus two more from the reload.
        waitFor("the promos again", () -> count(server, "v1/promo.list") == 4);
    }

    @Test
    public void aRowScrolledWhileItReloadsKeepsItsPagesInOrder() throws Exception {
        // The server is replaced before the activity starts, so every request of this test reaches
        // the larger data.
        server = withNineMoreMagazines(server);
        MainActivity main = home(USER);
        View home = current(main).getView();
        IssuesListLayout mostRead = home.findViewById(R.id.most_read_issues_layout);
        // Eight is the first page, asked for as count=8&offset=0.
        waitFor("the first eight", () -> mostRead.itemsCount() == 8);
        // Delays only the first page of the reload by 500 ms, so the scroll below asks for the
        // next page while that first page is still on its way.
        server.setSlowCalls("issue.popular?count=8&offset=0", 500);
        pull(home);
        recycler(mostRead).scrollToPosition(7); // while the first page comes again
        // Thirteen matches the four most-read issues of the base data plus the nine added ones.
        waitFor("all thirteen", () -> mostRead.itemsCount() == 13);
        recycler(mostRead).scrollToPosition(0);
        settle();
        // Lab 9 is the last of the added magazines; it must still head the row after the slow
        // first page lands late.
        assertEquals("Lab 9", ((TextView) recycler(mostRead).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.magazin_name_text_view)).getText().toString()); // the newest still first
    }

    @Test
    public void subscriberGetsNoFreeListOfflineBannerAndFailedPromosHidden() throws Exception {
        // Set before the screen loads, so the very first home load already sees a subscriber.
        server.setSubscription(USER, true);
        MainActivity main = home(USER);
        // Waits for the fragment's own log line, because a hidden free list gives no item count to
        // wait on.
        waitFor("the home's load reported", () -> ShadowLog.getLogsForTag("fensaZo debug").stream().anyMatch(l -> l.msg.startsWith("MainFragment loaded")));
        assertEquals(View.GONE, current(main).getView().findViewById(R.id.free_issues_layout).getVisibility());
        // No request carrying free=1 was ever made, not just left unshown.
        assertEquals(0, count(server, "free=1"));
        // Going to the shelf and back while offline rebuilds home without a connection.
        setOnline(false);
        main.findViewById(R.id.my_shelf_item).performClick();
        waitFor("the shelf", () -> current(main) instanceof MyShelfFragment);
        backHome(main);
        View home = current(main).getView();
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_message_layout).getVisibility());
        pull(home);
        // An offline pull shows the no-connection dialog instead of loading.
        assertEquals(main.getString(R.string.no_connection), dialogText());
        setOnline(true);
        // Online but with the server stopped, so the promo calls fail rather than being skipped.
        server.stop();
        pull(home);
        waitFor("the failed promos hidden", () -> home.findViewById(R.id.promo1_layout).getVisibility() == View.GONE
                && home.findViewById(R.id.promo2_layout).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.most_read_issues_layout).getVisibility()); // what was shown stays
    }

    @Test
    public void homeLeftAndResumedListensForRefreshOnce() throws Exception {
        // A real sign-in and splash launch, so MainActivity is built from the intent the splash
        // started.
        signIn(USER);
        Activity splash = launch();
        // peek waits without using up the intent; getNextStartedActivity then takes it to build
        // the controller.
        waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        // The count after setup is the baseline. If each resume registered again, two pause-resume
        // cycles would raise it by two.
        int listening = refreshReceivers();
        main.pause().resume().pause().resume();
        assertEquals(listening, refreshReceivers());
    }

    /**
     * Counts registered receivers whose filter holds the action built as the package name with
     * "Refresh" appended directly, with no separator.
     */
    static int refreshReceivers() {
        String refresh = RuntimeEnvironment.getApplication().getPackageName() + "Refresh";
        return (int) shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction(refresh)).count();
    }

    // ---- 2. Promo taps

    @Test
    public void promoTapsLeadWhereTheirTypeSays() throws Exception {
        MainActivity main = home(USER);
        // Each tap makes one carousel page current and clicks it. The expected targets follow the
        // server data for that position.
        tapPromo(main, R.id.promo1_layout, 0);
        // shownIssue with true reads the issue and then goes back home, ready for the next tap.
        assertEquals(1012, shownIssue(main, true).id); // issue promo
        tapPromo(main, R.id.promo1_layout, 1);
        assertEquals(1023, shownIssue(main, true).id); // magazine promo: its latest issue
        tapPromo(main, R.id.promo2_layout, 1);
        assertEquals(1012, shownIssue(main, false).id); // article promo, model 2: its unbought issue
        // The article id travels as a fragment argument next to the issue.
        assertEquals(5003, current(main).getArguments().getInt("article_id"));
        backHome(main);
        tapPromo(main, R.id.promo1_layout, 2);
        assertEquals(3, pageId(catalogue(main))); // category promo: Sport
        backHome(main);
        tapPromo(main, R.id.promo2_layout, 2);
        // The last promo opens no screen but a browser VIEW intent for the issue's web address.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18080/issue/1011", browser.getDataString());
    }

    // ---- 3. "See all" links

    @Test
    public void seeAllLinksOpenTheListTheyName() throws Exception {
        MainActivity main = home(USER);
        // Pairs of a home row and the catalogue page id its title opens: -3, -2 and -1 for the
        // recommended, free and most-read lists.
        int[][] links = {{R.id.recommended_issues_layout, -3}, {R.id.free_issues_layout, -2}, {R.id.most_read_issues_layout, -1}};
        for (int[] link : links) {
            ((ViewGroup) current(main).getView().findViewById(link[0])).getChildAt(1).performClick(); // the title
            assertEquals(link[1], pageId(catalogue(main)));
            // Waits for issues before going back, so a load still in flight does not land on the
            // home screen.
            waitFor("its issues", () -> page(current(main)).itemsCount() > 0);
            backHome(main);
        }
        ((ViewGroup) current(main).getView().findViewById(R.id.articles_layout)).getChildAt(0).performClick();
        waitFor("the articles", () -> current(main) instanceof ArticlesFragment);
    }

    // ---- 4. Drawer

    @Test
    public void drawerOpensEachScreenAndOfflineOnlyShelfProfileAndLogout() throws Exception {
        MainActivity main = home(USER);
        // Pairs of drawer view and the fragment class it should show.
        Object[][] items = {{R.id.journals_item, IssuesFragment.class}, {R.id.articles_item, ArticlesFragment.class},
                {R.id.my_shelf_item, MyShelfFragment.class}, {R.id.user_name_text_view, ProfileFragment.class}};
        for (Object[] item : items) {
            main.findViewById((Integer) item[0]).performClick();
            // The enhanced-for variable is effectively final, so the lambda can read it.
            waitFor("screen " + item[1], () -> ((Class<?>) item[1]).isInstance(current(main)));
            // Only the catalogue has a page to check; from the drawer it opens on the recommended
            // list.
            if (current(main) instanceof IssuesFragment)
                assertEquals(-3, pageId(catalogue(main))); // the recommended list
        }
        setOnline(false);
        // Articles needs the network, so offline it gives the dialog and no screen.
        main.findViewById(R.id.articles_item).performClick();
        assertEquals(main.getString(R.string.no_connection), dialogText());
        // The shelf works from saved issues and still opens offline.
        main.findViewById(R.id.my_shelf_item).performClick();
        waitFor("the shelf", () -> current(main) instanceof MyShelfFragment);
        // Logout asks for confirmation first; only the positive answer starts LoginActivity and
        // clears the token.
        main.findViewById(R.id.logout_image).performClick();
        assertEquals(main.getString(R.string.confirm_exit), dialogText());
        answerYes();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(FensazoTokenObject.getInstance());
    }

    @Test
    public void guestDrawerHasNoShelfAndLogsIn() {
        // With FIRST_ENTER saved and nobody signed in, the launch ends on MainActivity as a guest,
        // which the cast requires.
        SharedPreferencesAPI.saveBoolean("FIRST_ENTER", true);
        MainActivity guest = (MainActivity) follow(launch());
        assertEquals(View.GONE, guest.findViewById(R.id.my_shelf_item).getVisibility());
        guest.findViewById(R.id.logout_image).performClick();
        // For a guest the same icon goes straight to sign-in, with no confirmation to answer.
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- 5. Catalogue

    @Test
    public void catalogueStripAndPagerStayInStepAndTheCategoryIsKept() throws Exception {
        MainActivity main = home(USER);
        main.findViewById(R.id.journals_item).performClick();
        Fragment catalogue = catalogue(main);
        assertEquals(-3, pageId(catalogue));
        RecyclerView strip = catalogue.getView().findViewById(R.id.categories_recycler_view);
        // indexOf turns category id 2 into its strip position; tapping that holder must move the
        // pager there.
        strip.findViewHolderForAdapterPosition(indexOf(catalogue, 2)).itemView.performClick(); // Business
        settle();
        assertEquals(2, pageId(catalogue));
        // setCurrentItem plays the swipe; the strip's selection must follow it.
        pager(catalogue).setCurrentItem(indexOf(catalogue, 3)); // a swipe to Sport
        settle();
        assertEquals(3, strip(catalogue).getItems().get(strip(catalogue).getSelectedItemIndex()).id);
        IssuesListLayout sport = page(catalogue);
        // Waits for a laid-out child as well as the count, because the cover click below needs a
        // real view.
        waitFor("Sport's issues", () -> sport.itemsCount() == 1 && recycler(sport).getChildCount() == 1);
        recycler(sport).getChildAt(0).findViewById(R.id.issue_cover_view).performClick();
        assertEquals(1033, shownIssue(main, false).id);
        // Back from the issue returns to the catalogue still on Sport, not to its first page.
        main.onBackPressed();
        assertEquals(3, pageId(catalogue(main)));
        // Search can also be opened from the catalogue's menu.
        shadowOf(main).clickMenuItem(R.id.search);
        settle();
        assertTrue(searchDialog(main).isShowing());
    }

    @Test
    public void catalogueLoadsEightIssuesAtATimeOnScroll() throws Exception {
        server = withNineMoreMagazines(server);
        MainActivity main = home(USER);
        // Opens Science, category 6, directly; all nine added magazines are filed there.
        BaseMainActivity.showCategory(6, main);
        IssuesListLayout science = page(catalogue(main));
        waitFor("the first eight", () -> science.itemsCount() == 8);
        // Scrolling to the last of the first eight asks for the next page, which brings the ninth.
        recycler(science).scrollToPosition(7);
        waitFor("the ninth", () -> science.itemsCount() == 9);
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-land")
    public void landscapeTabletRibbonSizesItsCoversFromItsHeight() throws Exception {
        MainActivity main = home(USER);
        BaseMainActivity.showCategory(-1, main);
        IssuesListLayout list = page(catalogue(main));
        waitFor("its covers", () -> recycler(list).getChildCount() > 0);
        View cover = recycler(list).getChildAt(0);
        // A cover must be wider than a quarter of the list's height and end within it; a list 400
        // px tall needs covers over 100 px wide.
        assertTrue(cover.getWidth() + " of " + list.getHeight(), cover.getWidth() > list.getHeight() / 4 && cover.getBottom() <= list.getHeight());
    }

    @Test
    public void gridAndArticlesFilterAreKeptAndTheFilterOutlivesTheGridToggle() throws Exception {
        MainActivity main = home(USER);
        BaseMainActivity.showCategory(-1, main);
        IssuesListLayout list = page(catalogue(main));
        waitFor("its issues", () -> list.itemsCount() == 4);
        // The filter keeps only issues that have articles.
        shadowOf(main).clickMenuItem(R.id.filter_articles);
        assertEquals(1, recycler(list).getAdapter().getItemCount()); // 1043 alone has articles
        // Switching to grid must not drop the filter, so the count stays one.
        shadowOf(main).clickMenuItem(R.id.grid_mode);
        assertTrue(list.isInGridMode());
        assertEquals(1, recycler(list).getAdapter().getItemCount());
        // Leaving and opening another page shows that both the grid and the filter are carried
        // over.
        backHome(main);
        main.findViewById(R.id.journals_item).performClick();
        IssuesListLayout recommended = page(catalogue(main));
        waitFor("its issues", () -> recommended.itemsCount() == 2);
        assertTrue(recommended.isInGridMode());
        assertEquals(0, recycler(recommended).getAdapter().getItemCount()); // neither 1013 nor 1033 has articles
    }

    @Test
    public void overlayFavouritesTheLongPressedIssueAlsoWhenFiltered() throws Exception {
        MainActivity main = home(USER);
        BaseMainActivity.showCategory(-1, main);
        Fragment catalogue = catalogue(main);
        IssuesListLayout list = page(catalogue);
        waitFor("its issues", () -> list.itemsCount() == 4);
        shadowOf(main).clickMenuItem(R.id.filter_articles);
        // With the filter on, the first child is 1043, not the first of the four unfiltered
        // issues.
        longPress(catalogue); // Far Roads 1043, the only issue with articles
        click(catalogue, R.id.favourite_button);
        // favourites asks the server, so this checks the saved state, not only the check box.
        waitFor("1043 a favourite", () -> favourites().equals("[1043]"));
        assertTrue(((CompoundButton) recycler(list).getChildAt(0).findViewById(R.id.favourite_check_box)).isChecked());
        // The overlay closes once an action is done.
        assertEquals(View.GONE, catalogue.getView().findViewById(R.id.dialog_layout).getVisibility());
        longPress(catalogue);
        click(catalogue, R.id.unfavourite_button);
        waitFor("no favourites", () -> favourites().equals("[]"));
    }

    @Test
    public void overlayDownloadsCancelsAndRemovesAnIssue() throws Exception {
        MainActivity main = home("79005550001"); // a new user: subscription model, a free issue needs no purchase
        BaseMainActivity.showCategory(-2, main);
        Fragment catalogue = catalogue(main);
        waitFor("its issues", () -> recycler(page(catalogue)).getChildCount() > 0);
        // A 5000 ms delay keeps the download queued long enough to test cancelling.
        server.setSlowCalls("v1/issue.download?", 5000);
        longPress(catalogue); // 1011
        click(catalogue, R.id.download_button);
        answerYes(); // to issue_alert_no_wifi, on mobile data
        assertTrue(DownloadManager.isIssueEnqueued(1011));
        longPress(catalogue);
        // While the issue is queued, the overlay offers cancel in place of download.
        assertEquals(View.GONE, catalogue.getView().findViewById(R.id.download_button).getVisibility());
        click(catalogue, R.id.cancel_download_button);
        assertFalse(DownloadManager.isIssueEnqueued(1011));
        // Without the delay the second download can finish.
        server.setSlowCalls("v1/issue.download?", 0);
        setOnline(true); // Wi-Fi: no question
        longPress(catalogue);
        click(catalogue, R.id.download_button);
        // Saved and no longer queued, so the download ran to its end.
        waitFor("the issue saved", () -> DownloadManager.isIssueSaved(1011, true) && !DownloadManager.isIssueEnqueued(1011));
        longPress(catalogue);
        click(catalogue, R.id.remove_button);
        // Removing asks for confirmation before the file goes.
        answerYes();
        assertFalse(DownloadManager.isIssueSaved(1011, true));
    }

    // ---- 6. Categories (the phone screen is tested with the profile and the sign-in)

    @Test
    @Config(qualifiers = "ru-rKZ-sw720dp-land")
    public void tabletCategoriesDialogListsThemInTheUsersLanguageAndSavesTheChoice() throws Exception {
        // mainScreen, unlike home, does not wait for the home lists, which this test does not use.
        MainActivity main = mainScreen(USER);
        main.findViewById(R.id.user_name_text_view).performClick();
        waitFor("the profile", () -> current(main) instanceof ProfileFragment);
        click(current(main), R.id.categories_layout);
        // The dialog is found through its fragment tag.
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ProfileCategoriesDialogFragment")).getDialog();
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        ProfileCategoriesAdapter adapter = (ProfileCategoriesAdapter) list.getAdapter();
        // USER starts with categories 1 and 3, so two are ticked once the list loads.
        waitFor("the chosen ones ticked", () -> adapter.selectedIds().size() == 2 && list.getChildCount() > 0);
        assertTrue(adapter.getItems().stream().anyMatch(c -> c.name.equals("Новости"))); // in Russian, not in the fallback English
        list.getChildAt(0).performClick(); // "Авто и мото", first by name
        // A 300 ms delay on saving makes a progress dialog show, which must be closed at the end.
        server.setSlowCalls("user.set-interesting-category", 300);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Two chosen before plus the one just ticked gives three.
        waitFor("three chosen", () -> ((TextView) main.findViewById(R.id.profile_interesting_count)).getText().toString().equals("3"));
        assertFalse(dialog.isShowing() || ShadowDialog.getLatestDialog().isShowing()); // nor the progress
    }

    // ---- 7. Previews

    @Test
    public void previewsOpenAtTheTappedPageAndPageOn() throws Exception {
        MainActivity main = mainScreen(USER);
        // Opens issue 1012 without going through home.
        MainActivity.showIssue(1012, main);
        waitFor("the issue page", () -> current(main) instanceof IssueFragment);
        ViewPager previews = current(main).getView().findViewById(R.id.pager);
        waitFor("its previews", () -> previews.getChildCount() == 2);
        // The preview whose tag is Integer 1 is the second page, whatever order the pager keeps
        // its children in.
        for (int i = 0; i < 2; i++)
            if (Integer.valueOf(1).equals(previews.getChildAt(i).getTag()))
                previews.getChildAt(i).performClick();
        waitFor("the gallery", () -> current(main) instanceof PreviewsFragment);
        View gallery = current(main).getView();
        ViewPager pages = gallery.findViewById(R.id.pager);
        // The gallery opens on the tapped preview, and the filled dot matches it.
        assertEquals(1, pages.getCurrentItem());
        assertEquals(1, solidDot(gallery));
        pages.setCurrentItem(0);
        assertEquals(0, solidDot(gallery));
        // The up button returns to the issue page.
        shadowOf(main).clickMenuItem(android.R.id.home);
        waitFor("the issue page again", () -> current(main) instanceof IssueFragment);
    }

    // ---- 8. Search

    @Test
    public void searchCompletesPagesAndOpensIssuesAndArticles() throws Exception {
        server = withNineMoreMagazines(server);
        MainActivity main = mainScreen(USER);
        // A one-letter query sends no search request at all.
        RecyclerView results = search(main, "t");
        assertEquals(0, count(server, "v1/search"));
        type(main, "th");
        // The first page holds twenty results.
        waitFor("the first page", () -> results.getAdapter().getItemCount() == 20);
        waitFor("the completions", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PopupWindow completions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        results.scrollToPosition(19);
        // Scrolling to the last result brings the next page, nine more, for twenty-nine.
        waitFor("the next page", () -> results.getAdapter().getItemCount() == 29);
        ListView offered = (ListView) completions.getContentView();
        assertEquals("The new bridge opens", offered.getItemAtPosition(0));
        // Picking the first completion searches for that text.
        offered.performItemClick(null, 0, 0);
        waitFor("its results", () -> results.getAdapter().getItemCount() == 1 && results.getChildCount() == 1);
        assertEquals(1, count(server, "search.autocomplete")); // a picked completion asks for none
        type(main, "bridge");
        waitFor("two results", () -> results.getChildCount() == 2);
        assertEquals("Daily Courier №152", ((TextView) ((ViewGroup) results.getChildAt(0)).getChildAt(0)).getText().toString()); // as ranked
        results.getChildAt(0).performClick();
        // The first result is an issue; shownIssue with true then goes back home for the next
        // search.
        assertEquals(1012, shownIssue(main, true).id);
        // search needs home, which is where shownIssue left the screen.
        RecyclerView again = search(main, "bridge");
        waitFor("two results", () -> again.getChildCount() == 2);
        again.getChildAt(1).performClick(); // the article, model 2: its unbought issue
        assertEquals(1012, shownIssue(main, false).id);
        assertEquals(5003, current(main).getArguments().getInt("article_id"));
    }

    @Test
    public void aLateAnswerToAnOldQueryDoesNotReplaceTheNewResults() throws Exception {
        MainActivity main = mainScreen(USER);
        // Delays any call holding "q=th&" by 1000 ms, so its answer comes after the answer to
        // "bridge".
        server.setSlowCalls("q=th&", 1000);
        RecyclerView results = search(main, "th");
        type(main, "bridge");
        waitFor("two results", () -> results.getAdapter().getItemCount() == 2);
        // Sleeps longer than the 1000 ms delay, so the stale answer has arrived; settle then lets
        // it be handled.
        Thread.sleep(1500);
        settle();
        // The stale answer must not replace the two results for "bridge".
        assertEquals(2, results.getAdapter().getItemCount());
    }

    // ---- helpers

    /** A new server whose data has nine more Science magazines (category 6), one issue each. */
    static FensazoServer withNineMoreMagazines(FensazoServer server) throws Exception {
        // A path relative to the working directory the tests run in.
        String file = "stubs/server/ru/fensazo/server/data.json";
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(file)), "UTF-8")).getAsJsonObject();
        for (int i = 1; i <= 9; i++) {
            // Gson's lenient parsing accepts the unquoted keys and single quotes. For i = 1 the
            // magazine id is 201, up to 209.
            data.getAsJsonArray("magazines").add(new JsonParser().parse("{id:20" + i + ",name:'Lab " + i + "',categories:[6]}"));
            // Issue ids run from 2001 to 2009, each tied to its magazine by magazine_id.
            data.getAsJsonArray("issues").add(new JsonParser().parse("{id:200" + i + ",magazine_id:20" + i
                    + ",number:'1',date:'2024-0" + i + "-01',free:1,description:'News of the lab'}"));
        }
        // The edited data goes to a temporary file, so the shared data file is left unchanged.
        File copy = File.createTempFile("data", ".json");
        Files.write(copy.toPath(), data.toString().getBytes("UTF-8"));
        // The old server is stopped first so its port is free for the new one.
        server.stop();
        System.setProperty("fensazo.data", copy.getPath());
        server = FensazoServer.start(FensazoServer.DEFAULT_PORT);
        // The property is cleared right after start, so it does not linger for later tests.
        System.clearProperty("fensazo.data");
        // Callers must store this instance; the one passed in is stopped.
        return server;
    }

    /**
     * Returns only when home is a MainFragment with most-read items, exactly two promo.list calls
     * and pages in the second carousel.
     */
    MainActivity home(String phone) throws Exception {
        MainActivity main = mainScreen(phone);
        waitFor("the home lists and promos", () -> current(main) instanceof MainFragment
                && ((IssuesListLayout) current(main).getView().findViewById(R.id.most_read_issues_layout)).itemsCount() > 0 && count(server, "v1/promo.list") == 2
                && ((ViewPager) current(main).getView().findViewById(R.id.promo2_layout).findViewById(R.id.pager)).getChildCount() > 0);
        return main;
    }

    /**
     * Matches by substring over every recorded call, so a fragment such as "free=1" counts any
     * call that holds it.
     */
    static int count(FensazoServer server, String call) {
        return (int) server.calls().stream().filter(c -> c.contains(call)).count();
    }

    /**
     * Reads the favourites from the server with the current token and returns their ids as a list
     * string, such as "[1043]" or "[]".
     */
    static String favourites() {
        try {
            return FensazoApi.getApi().issues("issue.list", 20, 0, null, 1, 0, 1, 1, FensazoTokenObject.getCurToken(), 0, null)
                    .execute().body().items.stream().map(i -> i.id).collect(Collectors.toList()).toString();
        } catch (Exception e) {
            // Any failure of the call fails the test with its cause, since a lambda cannot throw
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    /**
     * The condition is always true, so this only waits out the looper step that waitFor takes
     * before it checks.
     */
    static void settle() {
        waitFor("the main looper", () -> true);
    }

    /**
     * onBackPressed, then a wait until home is current again.
     */
    static void backHome(MainActivity main) {
        main.onBackPressed();
        waitFor("home", () -> current(main) instanceof MainFragment);
    }

    /**
     * Depth-first: the view itself, then each child in order. It returns the first RecyclerView
     * found, or null when there is none.
     */
    static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView)
            return (RecyclerView) view;
        // A view that is not a ViewGroup ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Clicks by id inside the fragment's view, then lets the looper run what the click posted.
     */
    static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        settle();
    }

    /**
     * The latest dialog must be an AlertDialog, or the cast fails.
     */
    static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Settles first so a dialog posted by the last click is showing, and fails if none is; then
     * returns its message text.
     */
    static String dialogText() {
        settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The pull-to-refresh gesture of the home screen, as it ends. */
    static void pull(View home) throws Exception {
        // Reads SwipeRefreshLayout's private listener by reflection and calls onRefresh, skipping
        // the drag and spinner. It depends on the support library's field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.swipe_refresh))).onRefresh();
    }

    /** The issue of the issue page shown; then back home if asked. */
    static IssueObject shownIssue(MainActivity main, boolean back) {
        // The issue is read from the fragment's "issue" JSON argument before any back press, since
        // that fragment is gone after it.
        waitFor("an issue page", () -> current(main) instanceof IssueFragment);
        IssueObject issue = new Gson().fromJson(current(main).getArguments().getString("issue"), IssueObject.class);
        if (back)
            backHome(main);
        return issue;
    }

    /** Makes a page of a home promo carousel current and taps it. */
    static void tapPromo(MainActivity main, int promo, int position) {
        // promo picks which carousel; position picks the page.
        ViewPager pager = current(main).getView().findViewById(promo).findViewById(R.id.pager);
        waitFor("the promos", () -> pager.getAdapter() != null);
        // No smooth scroll, so the page is in place once the looper settles.
        pager.setCurrentItem(position, false);
        settle();
        // A ViewPager keeps neighbouring pages laid out beside the current one; the shown page is
        // the child whose left edge equals the scroll position.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                pager.getChildAt(i).performClick();
        settle();
    }

    /** Types the query into the search opened from home; the result list. */
    static RecyclerView search(MainActivity main, String query) {
        // The search menu item is used from home.
        waitFor("home", () -> current(main) instanceof MainFragment);
        shadowOf(main).clickMenuItem(R.id.search);
        settle();
        type(main, query);
        return searchDialog(main).findViewById(R.id.search_recycler_view);
    }

    /**
     * Setting the text fires the dialog's text watchers as typing would.
     */
    static void type(MainActivity main, String query) {
        ((TextView) searchDialog(main).findViewById(R.id.search_edit_text)).setText(query);
    }

    static Dialog searchDialog(MainActivity main) {
        // The search dialog is found through the fragment tag "FensazoSearchDialog".
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FensazoSearchDialog")).getDialog();
    }

    /** The dot of the shown preview, the one of two that is filled. */
    static int solidDot(View gallery) {
        // Two dots are required. Only the first is checked: filled means 0, otherwise 1.
        ViewGroup dots = gallery.findViewById(R.id.circles);
        assertEquals(2, dots.getChildCount());
        return shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId() == R.drawable.circle_black_solid ? 0 : 1;
    }

    static Fragment catalogue(MainActivity main) {
        // Waits until the catalogue fragment is current and its pager already shows a page.
        waitFor("the catalogue", () -> current(main) instanceof IssuesFragment && page(current(main)) != null);
        return current(main);
    }

    static ViewPager pager(Fragment catalogue) {
        return catalogue.getView().findViewById(R.id.issues_lists);
    }

    /** The issue list of the catalogue page the pager shows. */
    static IssuesListLayout page(Fragment catalogue) {
        // The adapter's list layout for the pager's current index.
        return ((IssuesFragment.IssuesListPagerAdapter) pager(catalogue).getAdapter()).getIssuesLayout(pager(catalogue).getCurrentItem());
    }

    static CategoriesAdapter strip(Fragment catalogue) {
        return (CategoriesAdapter) ((RecyclerView) catalogue.getView().findViewById(R.id.categories_recycler_view)).getAdapter();
    }

    static int pageId(Fragment catalogue) {
        // Strip items and pager pages share indices, so the item at the pager's index gives the
        // page's category id.
        return strip(catalogue).getItems().get(pager(catalogue).getCurrentItem()).id;
    }

    static int indexOf(Fragment catalogue, int categoryId) {
        List<CategoryObject> items = strip(catalogue).getItems();
        // The first strip index with that id; getAsInt throws when the category is not in the
        // strip.
        return IntStream.range(0, items.size()).filter(i -> items.get(i).id == categoryId).findFirst().getAsInt();
    }

    /** A long press on the first cover of the current page opens the action overlay. */
    static void longPress(Fragment catalogue) {
        // Settles first so the list is laid out; the first child is the first cover shown,
        // filtered or not.
        settle();
        recycler(page(catalogue)).getChildAt(0).findViewById(R.id.issue_cover_view).performLongClick();
        waitFor("the overlay", () -> catalogue.getView().findViewById(R.id.dialog_layout).getVisibility() == View.VISIBLE);
    }
}
