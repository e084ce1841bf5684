/*
 * Wires the subscription screen's views and click handlers into a SubscriptionFragmentPresenter
 * and returns an unbinder that undoes the wiring. bind looks up each required view by id in source
 * through the Finder and casts it where the field has a narrower type than View. It then stores
 * the view in the target's field. The three clickable views also get debouncing listeners that
 * call back into the target, and the unbinder remembers them. The unbinder keeps those views so
 * unbind can detach their listeners after clearing the target's fields, and it can be used only
 * once.
 */
package ru.fensazo.android.fragment;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomTextView;

public class SubscriptionFragmentPresenter$$ViewBinder<T extends SubscriptionFragmentPresenter>
    implements ViewBinder<T> {
  /**
   * findRequiredView throws with the given description when an id is absent from source, so
   * binding stops at the first missing view instead of leaving a null field.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // createUnbinder is a protected hook, so a subclass binder can supply its own InnerUnbinder
    // that clears additional fields.
    SubscriptionFragmentPresenter$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    target.toolbar = (Toolbar) finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
    target.noMarket = (View) finder.findRequiredView(source, R.id.no_market, "field 'noMarket'");
    target.scrollView = (ScrollView) finder.castView((View) finder.findRequiredView(source, R.id.scroll_view, "field 'scrollView'"), R.id.scroll_view, "field 'scrollView'");
    target.subscriptions = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.subscriptions, "field 'subscriptions'"), R.id.subscriptions, "field 'subscriptions'");
    target.scrollDownArrow = (View) finder.findRequiredView(source, R.id.scroll_down_image_view, "field 'scrollDownArrow'");
    target.daysTextView = (CustomTextView) finder.castView((View) finder.findRequiredView(source, R.id.sub_days, "field 'daysTextView'"), R.id.sub_days, "field 'daysTextView'");
    target.upToTextView = (CustomTextView) finder.castView((View) finder.findRequiredView(source, R.id.sub_upto, "field 'upToTextView'"), R.id.sub_upto, "field 'upToTextView'");
    target.activeSubLayout = (View) finder.findRequiredView(source, R.id.active_sub_layout, "field 'activeSubLayout'");
    // The promo code view is both a field and a click target, so it is looked up once. The same
    // View is then cast for the field, kept for unbinding and given a listener.
    view = (View) finder.findRequiredView(source, R.id.subscription_promocode, "field 'promoCode' and method 'onPromoClick'");
    target.promoCode = (CustomTextView) finder.castView(view, R.id.subscription_promocode, "field 'promoCode'");
    unbinder.promoView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a double tap opens the promo
    // dialog once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPromoClick();
      }
    });
    // The how-to view is not stored on the target; only the unbinder's reference lets its listener
    // be removed later.
    view = (View) finder.findRequiredView(source, R.id.sub_how_to, "method 'onHowToClick'");
    unbinder.howToView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onHowToClick();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.feedback, "method 'feedback'");
    unbinder.feedbackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.feedback();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  public static class InnerUnbinder<T extends SubscriptionFragmentPresenter> implements Unbinder {
    private T target;
    View promoView;
    View howToView;
    View feedbackView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled at the end of the first call, so a second unbind throws instead of
      // touching cleared fields.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * The listeners are removed through the views saved in bind because the how-to and feedback
     * views are not reachable from the target's fields.
     */
    protected void unbind(T target) {
      target.toolbar = null;
      target.noMarket = null;
      target.scrollView = null;
      target.subscriptions = null;
      target.scrollDownArrow = null;
      target.daysTextView = null;
      target.upToTextView = null;
      target.activeSubLayout = null;
      promoView.setOnClickListener(null);
      target.promoCode = null;
      howToView.setOnClickListener(null);
      feedbackView.setOnClickListener(null);
    }
  }
}
