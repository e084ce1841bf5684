/*
 * Presents the category list in an alert dialog, marks the categories the user already has, and
 * sends the chosen set to the server when OK is pressed. onCreateDialog inflates the view and
 * calls onViewCreated itself, which binds the list and chains two requests: first the full
 * category list, then the user's saved categories. onTickClick builds a comma-separated id string,
 * reports a change to analytics if the selection differs from the snapshot, and on success stores
 * the ids on the profile and tells the target fragment the new count. A non-null target fragment
 * must implement Callback, or the cast in onViewCreated throws.
 */
package ru.fensazo.android.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.BindView;

import java.util.ArrayList;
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

public class ProfileCategoriesDialogFragment extends BaseDialogFragment {
    public static final String TAG = "ProfileCategoriesDialogFragment";
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    /**
     * The target fragment cast to Callback; it is null when no target is set, which the update
     * handler tolerates.
     */
    Callback callback;
    ProfileCategoriesAdapter adapter;
    /**
     * Selected ids as last loaded; they only decide whether a category change is reported to
     * analytics.
     */
    private List<Integer> initialSelectedIds;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_profile_categories, null, false);

        // setBackground exists from API 16 on; dropping the layout's background lets the dialog
        // theme show through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(null);
        }

        // The layout's own tick button and divider are hidden because the dialog's OK button runs
        // onTickClick instead.
        view.findViewById(R.id.tick_button).setVisibility(View.GONE);
        view.findViewById(R.id.titleDivider).setVisibility(View.GONE);

        AlertDialog dialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_Holo_Dialog)
                .setTitle(R.string.choose_categories)
                .setPositiveButton(R.string.ok, (d, w) -> onDialogButtonClick(d, w))
                .setNegativeButton(R.string.cancel, null)
                .setView(view)
                .create();

        // Called directly so that the views are bound and loading starts for the view handed to
        // the dialog.
        onViewCreated(view, savedInstanceState);

        return dialog;
    }

    private void onDialogButtonClick(DialogInterface dialog, int which) {
        // Only the positive button submits; other button values are ignored.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            onTickClick();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_selectprofilecategoriesscreen);

        callback = (Callback) getTargetFragment();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ProfileCategoriesAdapter(true);
        recyclerView.setAdapter(adapter);

        // The snapshot onTickClick compares against; it is taken again once the saved categories
        // are marked.
        initialSelectedIds = adapter.selectedIds();

        showProgress();

        // Sends the default locale's language code, lowercased, as every other category list does.
        enqueue(FensazoApi.getApi().categoriesList(Locale.getDefault().getLanguage().substring(0, 2).toLowerCase()),
                new FragmentResponseCallback(this) {
                    @Override
                    public void onSuccess(Object result) {
                        handleCategoriesResponse((CategoriesResponse) result);
                    }

                    public void handleCategoriesResponse(CategoriesResponse response) {
                        // The list is cached first, and the adapter reads the displayed items back
                        // from that cache.
                        CategoriesResponse.save(response);
                        adapter.setItems(CategoriesResponse.getInstance().getDisplayedItems());
                        adapter.notifyDataSetChanged();

                        // Saved categories are requested only after the list is in the adapter,
                        // because marking them needs the adapter's items.
                        enqueue(FensazoApi.getApi().getCategories(FensazoTokenObject.getInstance().getToken()),
                                new FragmentResponseCallback(ProfileCategoriesDialogFragment.this) {
                                    @Override
                                    public void onSuccess(Object result) {
                                        handleInterestingCategories((InterestingCategoriesResponse) result);
                                    }

                                    public void handleInterestingCategories(InterestingCategoriesResponse response) {
                                        InterestingCategoriesResponse.save(response);
                                        if (response.getItems() != null) {

                                            // Every saved id is checked against every item; ids
                                            // not present in the list are simply ignored.
                                            for (int i = 0; i < response.getItems().size(); i++) {
                                                for (CategoryObject object : adapter.getItems()) {
                                                    if (object.id == response.getItems().get(i)) {
                                                        object.selected = true;
                                                    }
                                                }
                                            }
                                            adapter.notifyDataSetChanged();
                                            initialSelectedIds = adapter.selectedIds();
                                        }
                                        // Progress stays visible until the second request ends;
                                        // either error path also hides it, leaving the list
                                        // unmarked.
                                        hideProgress();
                                    }

                                    @Override
                                    public void onError(int statusCode, String message) {
                                        hideProgress();
                                    }
                                });
                    }

                    @Override
                    public void onError(int statusCode, String message) {
                        hideProgress();
                    }
                });

    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();

        dialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
        dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
        // OK keeps the dialog open until the server answers: the answer is delivered only while
        // this dialog is added, and releaseUi closes it.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(v -> onDialogButtonClick(dialog, Dialog.BUTTON_POSITIVE));
    }

    public void onTickClick() {
        // The string is built as, for example, "3,7,12,": every selected id is followed by a
        // comma, including the last, and with nothing selected it stays empty.
        String selectedIds = "";
        List<CategoryObject> items = adapter.getItems();
        final List<Integer> selectedIdList = new ArrayList<>();

        for (CategoryObject item : items) {
            if (item.selected) {
                selectedIds += item.id + ",";
                selectedIdList.add(item.id);
            }
        }

        // Only the analytics event depends on this comparison; the update is sent whether or not
        // the selection changed.
        if (!adapter.selectedIds().equals(initialSelectedIds)) {
            FensazoApp.getAnalyticsStrategy().changeCategories();
        }

        showProgress();

        enqueue(FensazoApi.getApi().updateCategories(selectedIds, FensazoTokenObject.getInstance().getToken()),
                new FragmentResponseCallback(this) {
                    @Override
                    public void onSuccess(Object result) {
                        handleUpdateResponse((FensazoResponse) result);
                    }

                    public void handleUpdateResponse(FensazoResponse response) {
                        // The profile takes the list built at click time, not the adapter's state
                        // when the reply arrives.
                        FensazoProfileObject.getInstance().categories = selectedIdList;
                        if (callback != null) {
                            callback.onCountChanged(selectedIdList.size());
                        }
                    }

                    @Override
                    public void releaseUi() {
                        hideProgress();
                        dismissAllowingStateLoss();
                    }
                });
    }

    /**
     * Implemented by the target fragment to learn how many categories are selected after a
     * successful update.
     */
    public interface Callback {
        void onCountChanged(int count);
    }
}
