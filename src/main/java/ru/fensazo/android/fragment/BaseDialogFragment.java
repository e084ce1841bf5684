/*
 * Dialog base class that passes its lifecycle callbacks on to a Presenter created in onAttach and
 * gives subclasses the presenter's progress display, base activity and call enqueueing. onAttach
 * runs before onCreateView, so the presenter exists when onCreateView first uses it.
 */
package ru.fensazo.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import retrofit2.Call;
import retrofit2.Callback;

import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.util.Presenter;

public class BaseDialogFragment extends DialogFragment {
    private Presenter presenter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        presenter = new Presenter(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        presenter.onCreateView();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the presenter receives the view once the dialog has finished
        // creating it.
        presenter.onViewCreated(this, view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
    }

    public BaseActivity getBaseActivity() {
        return presenter.getBaseActivity();
    }

    public void hideProgress() {
        presenter.hideProgress();
    }

    public void showProgress() {
        presenter.showProgress();
    }

    /**
     * Subclasses hand their calls to the presenter here instead of enqueueing them on the call
     * themselves.
     */
    public <T> void enqueue(Call<T> call, Callback<T> callback) {
        presenter.enqueue(call, callback);
    }
}
