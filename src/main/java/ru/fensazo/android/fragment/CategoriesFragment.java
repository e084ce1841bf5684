/*
 * Lets the user pick interest categories, either during first sign-up or from the profile, and the
 * mode also picks the layout. The full category list is loaded first, then the user's saved ids,
 * which are marked as selected. The tick button, enabled only while something is selected, sends
 * the chosen ids as a comma list. After success, the profile mode goes back and reports the new
 * count, and the sign-up mode completes login.
 */
package ru.fensazo.android.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import java.util.List;
import java.util.Locale;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.InterestingCategoriesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.view.ProfileCategoriesAdapter;

public class CategoriesFragment extends BaseFragment
{
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    @BindView(R.id.tick_button)
    View tickButton;

    ProfileCategoriesAdapter adapter;
    /**
     * Must be set through setFromProfile before getFragmentLayout is read, because it picks the
     * layout and is passed to the adapter.
     */
    boolean fromProfile = false;
    /**
     * Used only in profile mode, after a successful update, to report the new count.
     */
    ProfileCategoriesDialogFragment.Callback callback;
    private List<Integer> initialSelectedIds;

    public void setFromProfile(boolean fromProfile,ProfileCategoriesDialogFragment.Callback callback)
    {
        this.fromProfile = fromProfile;
        this.callback = callback;
    }

    @Override
    public int getFragmentLayout()
    {
        return fromProfile ? R.layout.fragment_profile_categories: R.layout.fragment_categories;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view,savedInstanceState);

        FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_selectcategoriesscreen);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ProfileCategoriesAdapter(fromProfile);
        recyclerView.setAdapter(adapter);
        // Snapshot taken again once the saved categories are marked. onTickClick compares against
        // it to decide whether a profile change is reported.
        initialSelectedIds = adapter.selectedIds();
        tickButton.setEnabled(false);
        showProgress();
        // Two chained requests: the category list, then the user's chosen ids. The progress shown
        // above is hidden by the second request's releaseUi or by this request's onError.
        enqueue(FensazoApi.getApi().categoriesList(Locale.getDefault().getLanguage().substring(0, 2).toLowerCase()), new FragmentResponseCallback(this)
        {
            @Override
            public void onSuccess(Object response)
            {
                handleCategories((CategoriesResponse) response);
            }

            public void handleCategories(CategoriesResponse response)
            {
                CategoriesResponse.save(response);
                // The adapter shows getDisplayedItems of the saved instance rather than the raw
                // response, and the change listener is attached after the items are set.
                adapter.setItems(CategoriesResponse.getInstance().getDisplayedItems());
                adapter.notifyDataSetChanged();
                adapter.setOnChangeListener(()-> updateTickButton());

                enqueue(FensazoApi.getApi().getCategories(FensazoTokenObject.getInstance().getToken()), new FragmentResponseCallback(CategoriesFragment.this)
                {
                    @Override
                    public void onSuccess(Object response)
                    {
                        handleInterestingCategories((InterestingCategoriesResponse) response);
                    }

                    public void handleInterestingCategories(InterestingCategoriesResponse response)
                    {
                        InterestingCategoriesResponse.save(response);
                        // With null items nothing is marked, and the snapshot keeps its first
                        // value.
                        if(response.getItems() != null) {
                            // Marks each displayed category whose id appears in the response and
                            // ignores ids with no match. Example: ids [3, 7] against categories 1,
                            // 3, 5 select only 3.
                            for(int i = 0; i < response.getItems().size(); i++) {
                                for(CategoryObject co : adapter.getItems()) {
                                    if(co.id == response.getItems().get(i)) {
                                        co.selected = true;
                                    }

                                }

                            }
                            adapter.notifyDataSetChanged();
                            initialSelectedIds = adapter.selectedIds();
                        }
                    }

                    @Override
                    public void releaseUi()
                    {
                        hideProgress();
                    }
                });


            }

            // Enables the tick button as soon as one selected category is found; with none
            // selected, the button is disabled.
            final void updateTickButton()
            {
                for (CategoryObject item : adapter.getItems())
                {
                    if (item.selected)
                    {
                        tickButton.setEnabled(true);
                        return;
                    }
                }

                tickButton.setEnabled(false);
            }
            @Override
            public void onError(int status, String appCode)
            {
                hideProgress();
            }
        });
    }

    @OnClick(R.id.tick_button)
    public void onTickClick()
    {
        // Taken once, so the request, the stored profile and the reported count all use the same
        // list.
        final List<Integer> selectedIds = adapter.selectedIds();
        String selectedIdsComma = adapter.selectedIdsComma(selectedIds);
        showProgress();

        if (fromProfile)
        {
            // List.equals compares element by element in order, so the same ids in another order
            // count as a change.
            if (!adapter.selectedIds().equals(initialSelectedIds))
            {
                getAnalyticsStrategy().changeCategories();
            }
        }
        else
        {
            // Sign-up mode always reports the number of chosen categories, with no comparison.
            getAnalyticsStrategy().firstCategoriesSet(selectedIds.size());
        }

        enqueue(FensazoApi.getApi().updateCategories(selectedIdsComma, FensazoTokenObject.getInstance().getToken()), new FragmentResponseCallback(this)
        {
            @Override
            public void onSuccess(Object response)
            {
                handleResponse((FensazoResponse) response);
            }

            public void handleResponse(FensazoResponse response)
            {
                // The profile keeps the submitted ids only after the server accepts the update.
                FensazoProfileObject.getInstance().categories = selectedIds;
                if (fromProfile)
                {
                    // Profile mode closes this screen and then gives the caller the new count;
                    // sign-up mode finishes login instead.
                    getActivity().onBackPressed();
                    callback.onCountChanged(selectedIds.size());
                }
                else
                {
                    LoginFragment.completeLogin(getActivity());
                }
            }

            @Override
            public void releaseUi()
            {
                hideProgress();
            }
        });
    }
}
