package ru.fensazo.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;

import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.fragment.CancelSubscriptionFragment;
import ru.fensazo.android.fragment.HelpFragment;
import ru.fensazo.android.fragment.MainFragment;
import ru.fensazo.android.fragment.SubscriptionFragmentController;
import ru.fensazo.android.util.iab.IabHelper;
import ru.fensazo.android.view.SubscribeButtonLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The subscription screen (offers from the billing stand-in, buying, promo code, how to
 * cancel, contact support) and help.
 */
public class SubscriptionJobsTest extends AppTestCase {
    private static final String PHONE = "79001234567";

    @After
    public void noStorePurchase() {
        IabHelper.setTestPurchase(null);
    }

    @Test
    public void subscribeDialogOpensTheScreenWithTheStoreOffers() throws Exception {
        MainActivity a = mainScreen(PHONE);
        SubscribeButtonLayout.openMagazineSubscribeDialog(a);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(current(a) instanceof SubscriptionFragmentController);

        waitFor("the offers", () -> offers(a).getAdapter() != null);
        assertEquals(4, offers(a).getAdapter().getItemCount());
        assertFalse("progress hidden", ShadowDialog.getLatestDialog().isShowing());
        String text = screenText(a);
        assertTrue(text, text.contains("199,00") && text.contains("549,00") && text.contains("месяца"));
        assertFalse(text, text.contains("Осталось дней"));
    }

    @Test
    public void activeSubscriberSeesDaysLeftAndPaidTill() throws Exception {
        server.setSubscription(PHONE, true);
        MainActivity a = mainScreen(PHONE);
        openSubscription(a);
        Calendar till = Calendar.getInstance();
        till.add(Calendar.DAY_OF_YEAR, 30);
        String text = screenText(a);
        assertTrue(text, text.contains("Осталось дней подписки: 30"));
        assertTrue(text, text.contains("Подписка оплачена до " + FensazoApp.DATE_UI.format(till.getTime())));
        assertEquals(View.GONE, a.findViewById(R.id.scroll_view).getVisibility());
    }

    @Test
    public void buyingGoesThroughTheStoreAndOnlyAStorePurchasePasses() throws Exception {
        MainActivity a = mainScreen(PHONE);
        SubscriptionFragmentController screen = openSubscription(a);
        waitFor("the offers", () -> offers(a).getAdapter() != null);

        tapOffer(a, 1);
        assertFalse("the store answers unpaid", subscribed(screen));
        assertFalse("progress hidden", ShadowDialog.getLatestDialog().isShowing());

        IabHelper.setTestPurchase("subscription_3m");
        tapOffer(a, 1);
        assertTrue(subscribed(screen));
        assertFalse("progress hidden", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPurchaseTheStoreAlreadyHoldsCountsOnOpening() throws Exception {
        IabHelper.setTestPurchase("subscription_6m");
        MainActivity a = mainScreen(PHONE);
        SubscriptionFragmentController screen = openSubscription(a);
        assertTrue(subscribed(screen));
        assertNull("no offers to a subscriber", offers(a).getAdapter());
    }

    @Test
    public void guestSeesOffersButBuyingAsksToLogIn() throws Exception {
        SharedPreferencesAPI.saveBoolean("FIRST_ENTER", true);
        MainActivity a = (MainActivity) follow(launch());
        openSubscription(a);
        waitFor("the offers", () -> offers(a).getAdapter() != null);
        assertEquals(4, offers(a).getAdapter().getItemCount());

        tapOffer(a, 0);
        assertEquals(a.getString(R.string.login_dialog_text), dialogText());

        enterPromoCode(a, "FREE30");
        waitFor("an error toast", () -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void promoCodes() throws Exception {
        MainActivity a = mainScreen(PHONE);
        SubscriptionFragmentController screen = openSubscription(a);
        waitFor("the offers", () -> offers(a).getAdapter() != null);

        enterPromoCode(a, "NOSUCHCODE");
        waitFor("the invalid code dialog", () -> a.getString(R.string.subscription_invalid_promocode).equals(dialogText()));

        enterPromoCode(a, "FREE30");
        Calendar till = Calendar.getInstance();
        till.add(Calendar.DAY_OF_YEAR, 30);
        String free = "Бесплатный доступ действует до " + FensazoApp.DATE_UI.format(till.getTime());
        waitFor("the free-until dialog", () -> free.equals(dialogText()));

        IabHelper.setTestPurchase("subscription_12m");
        enterPromoCode(a, "YEARSUB");
        waitFor("the purchase of the code's SKU", () -> subscribed(screen));
    }

    @Test
    public void howToCancelOnAPhoneOpensAScreenAndBackReturnsToTheOffers() throws Exception {
        MainActivity a = mainScreen(PHONE);
        openSubscription(a);
        waitFor("the offers", () -> offers(a).getAdapter() != null);
        a.findViewById(R.id.sub_how_to).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(current(a) instanceof CancelSubscriptionFragment);
        assertTrue(screenText(a).contains(a.getString(R.string.subscription_cancel_text)));

        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(current(a) instanceof SubscriptionFragmentController);
        waitFor("the offers again", () -> offers(a).getAdapter() != null);
        assertFalse("progress hidden", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void howToCancelOnATabletShowsADialog() throws Exception {
        MainActivity a = mainScreen(PHONE);
        openSubscription(a);
        a.findViewById(R.id.sub_how_to).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(current(a) instanceof SubscriptionFragmentController);
        assertTrue("the cancel instructions", dialog.findViewById(R.id.toolbar) != null);
    }

    @Test
    public void contactSupportWritesAMailOrShowsTheAddress() throws Exception {
        MainActivity a = mainScreen(PHONE);
        openSubscription(a);
        a.findViewById(R.id.feedback).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String uri = Uri.decode(mail.getData().toString());
        assertTrue(uri, uri.startsWith("mailto:support@mail.example?"));
        assertTrue(uri, uri.contains("ivan.petrov@mail.example") && uri.contains("ID пользователя: 1\n"));

        ShadowLooper.idleMainLooper();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.findViewById(R.id.feedback).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.no_mail, "support@mail.example"),
                ((TextView) a.findViewById(R.id.feedback)).getText().toString());
    }

    @Test
    public void helpFromTheDrawerOfflineTooAndItsLastPageCloses() throws Exception {
        MainActivity a = mainScreen(PHONE);
        setOnline(false);
        a.findViewById(R.id.help_item).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(current(a) instanceof HelpFragment);
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());

        pager.setCurrentItem(4, false);
        ShadowLooper.idleMainLooper();
        View close = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.next_button);
            if (button.getVisibility() == View.VISIBLE) close = button;
        }
        close.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(current(a) instanceof MainFragment);
    }

    // ---- helpers ----

    private static SubscriptionFragmentController openSubscription(MainActivity a) {
        a.findViewById(R.id.subscription_item).performClick();
        ShadowLooper.idleMainLooper();
        return (SubscriptionFragmentController) current(a);
    }

    private static RecyclerView offers(Activity a) {
        return (RecyclerView) a.findViewById(R.id.subscriptions);
    }

    private static void tapOffer(Activity a, int position) {
        ShadowLooper.idleMainLooper();
        offers(a).findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void enterPromoCode(Activity a, String code) {
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.subscription_promocode).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.promocode_edit_text)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static boolean subscribed(SubscriptionFragmentController screen) {
        try {
            Field field = SubscriptionFragmentController.class.getDeclaredField("subscribed");
            field.setAccessible(true);
            return field.getBoolean(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
