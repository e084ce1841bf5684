/*
 * Abstract base for the subscription screen. When isSubscribed is true it shows the days left and
 * paid-till date, and otherwise a scrollable list of offers with a one-time scroll-down hint.
 * Subclasses supply applyPromoCode, purchase and isSubscribed. This class calls them from the
 * promo dialog, from list item clicks and from showSubscriptionState during onViewCreated. The
 * scroll and layout listeners share the scrolledDown and arrowShown flags. arrowShown is also kept
 * in shared preferences, so once the hint has run, later instances start with it set.
 */
package ru.fensazo.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.SubscriptionDetails;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.view.ClickableListAdapter;
import ru.fensazo.android.view.ClickableViewHolder;
import ru.fensazo.android.view.CustomTextView;

public abstract class SubscriptionFragmentPresenter extends BaseFragment {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.no_market)
    View noMarket;

    @BindView(R.id.scroll_view)
    ScrollView scrollView;

    @BindView(R.id.subscriptions)
    RecyclerView subscriptions;

    @BindView(R.id.scroll_down_image_view)
    View scrollDownArrow;

    @BindView(R.id.sub_days)
    CustomTextView daysTextView;

    @BindView(R.id.sub_upto)
    CustomTextView upToTextView;

    @BindView(R.id.active_sub_layout)
    View activeSubLayout;

    @BindView(R.id.subscription_promocode)
    CustomTextView promoCode;

    /**
     * Set by the first scroll event; once true, the hint can no longer start for this instance.
     */
    private boolean scrolledDown = false;
    /**
     * Read when the instance is constructed, so a true value saved by an earlier
     * showScrollDownHint suppresses the hint here.
     */
    private boolean arrowShown = SharedPreferencesAPI.getBoolean("subscription.arrowShown");

    /**
     * Receives the text the user entered in the promo code dialog.
     */
    abstract void applyPromoCode(String promoCode);

    /**
     * Receives the sku of the list item the user tapped or long-pressed.
     */
    abstract void purchase(String productSku);

    /**
     * Selects which of the two layouts showSubscriptionState makes visible.
     */
    abstract boolean isSubscribed();

    /**
     * Final, so every subclass inflates the one layout whose ids the binder requires.
     */
    @Override
    public final int getFragmentLayout() {
        return R.layout.fragment_subscription;
    }

    /**
     * Overrides must call through because the toolbar setup and the first showSubscriptionState
     * call happen here.
     */
    @CallSuper
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getBaseActivity().setSupportActionBar(toolbar);
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The burger icon is tinted with SRC_ATOP so its opaque pixels take the white text colour.
        // It replaces the up arrow, and a tap on it toggles the drawer in onOptionsItemSelected.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_burger);
        drawable.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(drawable);
        getBaseActivity().setToolbarTitle(getString(R.string.subscription));
        // ORing in the underline flag keeps the view's existing paint flags and only adds the
        // underline.
        promoCode.setPaintFlags(promoCode.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        showSubscriptionState();
    }

    @OnClick(R.id.sub_how_to)
    public final void onHowToClick() {
        // On tablets the cancel instructions open as a dialog; otherwise they replace the screen
        // as a full fragment.
        if (AndroidUtils.isTablet()) {
            new CancelSubscriptionDialogFragment().show(getFragmentManager(), "CancelSubscriptionDialogFragment");
        } else {
            AndroidUtils.openFragment(getActivity(), new CancelSubscriptionFragment());
        }
    }

    @OnClick(R.id.subscription_promocode)
    public final void onPromoClick() {
        PromocodeDialogFragment fragment = new PromocodeDialogFragment();
        // The dialog passes the entered code back, and the lambda hands it to the subclass's
        // applyPromoCode.
        fragment.setApplier(promoCode -> applyPromoCode(promoCode));
        fragment.show(getFragmentManager(), "PromocodeDialogFragment");
    }


    @OnClick(R.id.feedback)
    final void feedback() {
        try {
            Context context = getActivity();
            // The version code goes into the mail body. A NameNotFoundException from this lookup
            // lands in the same catch as a missing mail app.
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // Each part is encoded separately so spaces or ampersands in the subject or body
            // cannot break the mailto query. The body template receives, in order, the profile
            // email, profile id, device plus model, SDK level and version code.
            intent.setData(Uri.parse("mailto:" + Uri.encode("support@mail.example")
                    + "?subject=" + Uri.encode(getString(R.string.feedback_subject))
                    + "&body=" + Uri.encode(String.format(Locale.getDefault(), getString(R.string.feedback_template),
                    FensazoProfileObject.getInstance().email, FensazoProfileObject.getInstance().id,
                    Build.DEVICE + " " + Build.MODEL, Build.VERSION.SDK_INT, versionCode))));
            startActivity(intent);
        } catch (ActivityNotFoundException | PackageManager.NameNotFoundException e) {
            TextView feedback = (TextView) getView().findViewById(R.id.feedback);
            feedback.setText(String.format(getString(R.string.no_mail), "support@mail.example"));
        }
    }

    final void showSubscriptionState() {
        // Read once, so the listener setup and both visibility calls below act on the same answer.
        boolean isSubscribed = isSubscribed();
        if (isSubscribed) {
            // Days left and the paid-till date both come from the SubscriptionInfoResponse
            // returned by get(), formatted into localized strings.
            SubscriptionInfoResponse resp = SubscriptionInfoResponse.get();
            daysTextView.setText(String.format(getString(R.string.subscritption_active_days), resp.daysLeft()));
            upToTextView.setText(String.format(getString(R.string.subscription_active_upto), FensazoApp.DATE_UI.format(resp.paidTill())));
        } else {
            // Any scroll sets scrolledDown and hides the arrow, so a hint that has not started yet
            // will never show afterwards.
            scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> hideScrollDownArrow());
            // Fires on every layout pass. showScrollDownHint guards itself, so the
            // animation still starts at most once.
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(() -> showScrollDownHint());
        }
        // Exactly one of the two layouts is visible: the offers when not subscribed, the active
        // summary when subscribed.
        scrollView.setVisibility(isSubscribed ? View.GONE : View.VISIBLE);
        activeSubLayout.setVisibility(isSubscribed ? View.VISIBLE : View.GONE);
    }

    /**
     * Setting the flag first still blocks the hint even if the arrow view is null, for example
     * after unbind cleared the field.
     */
    final void hideScrollDownArrow() {
        scrolledDown = true;
        if (scrollDownArrow != null) scrollDownArrow.setVisibility(View.GONE);
    }

    // Shows the scroll-down hint once, if the content does not fit and the user has not scrolled yet
    final void showScrollDownHint() {
        // All conditions must hold. arrowShown blocks a repeat within this instance and, through
        // the saved preference, in later instances too.
        if (isScrollable(scrollView) && !scrolledDown && !arrowShown && scrollView != null) {
            // The arrow fades to fully opaque and slides down by the scroll view's height over one
            // second, overshooting before it settles. ViewPropertyAnimator starts on its own, so
            // no start call is needed.
            scrollDownArrow.animate().alpha(1).translationY(scrollView.getHeight()).setDuration(1000)
                    .setInterpolator(new OvershootInterpolator());
            arrowShown = true;
            SharedPreferencesAPI.saveBoolean("subscription.arrowShown", true);
        }
    }

    /**
     * Compares the scroll view's height against its first child plus vertical padding. Example:
     * height 800, child 900, padding 20 and 20 gives 800 < 940, so it is scrollable. A child of
     * 760 gives 800 < 800, so it is not. A null view or one with no child returns false.
     */
    private boolean isScrollable(ScrollView scrollView) {
        boolean isScrollable = false;
        if (scrollView != null) {
            View child = scrollView.getChildAt(0);
            if (child != null) {
                int childHeight = child.getHeight();
                if (scrollView.getHeight() < childHeight + scrollView.getPaddingTop() + scrollView.getPaddingBottom()) {
                    isScrollable = true;
                }
            }
        }
        return isScrollable;
    }

    /**
     * The Exception is never thrown; it only carries the caller's stack trace into the log entry.
     */
    final void logError(String message) {
        Exception ex = new Exception();
        ex.fillInStackTrace();
        Log.e("SubscriptionFragment", "**** SubscriptionFragmentController Error: " + message, ex);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the burger icon set in onViewCreated. The cast assumes the host
            // is MainActivity, and the result of super is returned in every case.
            case android.R.id.home:
                MainActivity activity = (MainActivity) getActivity();
                activity.toggleDrawer();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    final void showSubscriptions(List<SubscriptionDetails> details) {
        // Tablets get a three-column grid and other devices a single vertical list.
        subscriptions.setLayoutManager(AndroidUtils.isTablet() ? new GridLayoutManager(getActivity(), 3) : new LinearLayoutManager(getActivity()));
        subscriptions.setAdapter(new SubscriptionsAdapter(details));
    }

    final void showFreeTillDialog(Date date) {
        new AlertDialog.Builder(getActivity())
                .setMessage(String.format(Locale.getDefault(), getString(R.string.subscription_free_till), FensazoApp.DATE_UI.format(date)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Adapter over SubscriptionDetails items; a click and a long click both end in purchaseItem.
     */
    final class SubscriptionsAdapter extends ClickableListAdapter {
        public SubscriptionsAdapter(List<SubscriptionDetails> subscriptionDetailses) {
            super(subscriptionDetailses);
        }

        @Override
        public int getItemCount() {
            return super.getItemCount();
        }

        @Override
        public SubscriptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater(null).inflate(R.layout.item_subscription, parent, false);
            return new SubscriptionHolder(this, v);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder viewHolder) {
            purchaseItem((SubscriptionHolder) viewHolder);
        }

        public void purchaseItem(SubscriptionHolder holder) {
            // The position is resolved from the holder's itemView at click time and then indexes
            // the adapter's items to find the sku to purchase.
            int position = SubscriptionFragmentPresenter.this.subscriptions.getChildAdapterPosition(holder.itemView);
            SubscriptionDetails product = (SubscriptionDetails) items.get(position);
            SubscriptionFragmentPresenter.this.purchase(product.sku);
        }

        @Override
        public boolean onLongItemClick(RecyclerView.ViewHolder viewHolder) {
            return handleLongItemClick((SubscriptionHolder) viewHolder);
        }

        /**
         * A long press purchases just like a click, and false is returned to the adapter.
         */
        public boolean handleLongItemClick(SubscriptionHolder holder) {
            purchaseItem(holder);
            return false;
        }
    }

    /**
     * The four text views are looked up once, when the holder is created, so each later
     * bindDetails call only sets text.
     */
    final class SubscriptionHolder extends ClickableViewHolder {

        private final TextView periodsText;
        private final TextView unitText;
        private final TextView monthPriceText;
        private final TextView periodPriceText;

        public SubscriptionHolder(ClickableRecyclerAdapter adapter, View itemView) {
            super(adapter, itemView);
            periodsText = ButterKnife.findById(itemView, R.id.periods);
            unitText = ButterKnife.findById(itemView, R.id.unit);
            monthPriceText = ButterKnife.findById(itemView, R.id.month_price);
            periodPriceText = ButterKnife.findById(itemView, R.id.period_price);
        }

        @Override
        public void bind(Object item) {
            bindDetails((SubscriptionDetails) item);
        }

        public void bindDetails(SubscriptionDetails details) {
            // The period count uses the default locale's number format. The unit and both prices
            // are strings that SubscriptionDetails builds from the fragment's resources.
            periodsText.setText(NumberFormat.getInstance().format(details.getPeriods()));
            unitText.setText(details.getUnit(getResources()));
            monthPriceText.setText(details.getMonthPrice(getResources()));
            periodPriceText.setText(details.getPeriodPrice(getResources()));
        }
    }
}
