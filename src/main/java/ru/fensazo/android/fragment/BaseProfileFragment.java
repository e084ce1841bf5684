/*
 * Base for profile screens: supplies the profile layout and, once the view exists, reports the
 * analytics screen whose string id is held in loginScreenNameId. A subclass can replace that id
 * before onViewCreated runs.
 */
package ru.fensazo.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;

public class BaseProfileFragment extends BaseFragment {

    protected int loginScreenNameId = R.string.analytic_screen_profilescreen;


    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_profile;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view,savedInstanceState);
        FensazoApp.getAnalyticsStrategy().sendScreen(loginScreenNameId);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater,container,savedInstanceState);
    }
}
