/*
 * Subscription-control screen. It installs the layout's toolbar as the action bar, with a
 * white-tinted back arrow and the subscription title, and treats the home button as a back press.
 */
package ru.fensazo.android.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;

import ru.fensazo.android.R;

public class CancelSubscriptionFragment extends BaseFragment
{
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    public int getFragmentLayout()
    {
        return R.layout.fragment_cancel_subscription;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view,savedInstanceState);

        getBaseActivity().setSupportActionBar(toolbar);
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_back);
        // SRC_ATOP paints the icon's opaque pixels in the white_text color and keeps the icon's
        // shape and transparency.
        drawable.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(drawable);
        getBaseActivity().setToolbarTitle(getString(R.string.subscription_control));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow goes back as the system back button would. Every other item goes to
                // the superclass.
                getActivity().onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
