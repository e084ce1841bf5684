/*
 * Ties a fragment's views and network calls to its lifecycle. enqueue wraps a Retrofit callback so
 * that results are dropped once onDestroy has set the destroyed flag. The view hooks keep each
 * binding both in this presenter's queue and in a static list shared by all presenters. The
 * expected order for each view is onCreateView, onViewCreated, then onDestroyView. Progress calls
 * go to the host activity, which must be a BaseActivity, or the cast fails.
 */
package ru.fensazo.android.util;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.activity.BaseActivity;

/**
 * Helper behind BaseFragment and BaseDialogFragment: binds the fragment's views, runs its network
 * calls and reaches the host activity's progress dialog.
 *
 * View bindings: every binding made through a presenter is kept in a shared list until it is
 * unbound. onDestroyView unbinds the oldest binding of this presenter, but only while it is still
 * in the shared list. BaseFragment tears down 500 ms after the view is gone; by then the fragment
 * may have a new view bound to the same fields, so a binding is taken out of the shared list (and
 * therefore not unbound later) when a new view of the same owner is created and whenever
 * clearUnbinders() is called from a resumed fragment.
 */
public class Presenter {
    /**
     * Shared by every presenter in the process. Only a binding still in this list gets unbound.
     */
    private static final List<Unbinder> unbinders = new ArrayList<>();

    private final Activity activity;
    /**
     * This presenter's bindings, oldest first; onDestroyView takes from the head.
     */
    private final LinkedList<Unbinder> ownUnbinders = new LinkedList<>();
    /**
     * Set once and never reset, so the presenter stops delivering results for good.
     */
    private boolean destroyed;

    public Presenter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs the call; its result is handed to the callback only while the owner is not destroyed.
     */
    public <T> void enqueue(Call<T> call, final Callback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // The call itself is not cancelled; only delivery of its result is skipped.
                if (!destroyed) {
                    callback.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                if (!destroyed) {
                    callback.onFailure(call, t);
                }
            }
        });
    }

    public void onCreateView() {
        // A new view replaces the previous one: the fields of the old bindings are bound again in
        // onViewCreated, so a teardown still pending for the old view must leave them alone.
        unbinders.removeAll(ownUnbinders);
    }

    public void onViewCreated(Object target, View view) {
        Unbinder unbinder = ButterKnife.bind(target, view);
        ownUnbinders.add(unbinder);
        unbinders.add(unbinder);
    }

    public void onDestroyView() {
        // poll returns null on an empty queue, so an extra onDestroyView does nothing. The binding
        // leaves ownUnbinders either way, but it is unbound only if remove still finds it in the
        // shared list.
        Unbinder unbinder = ownUnbinders.poll();
        if (unbinder != null && unbinders.remove(unbinder)) {
            unbinder.unbind();
        }
    }

    public void onDestroy() {
        destroyed = true;
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) activity;
    }

    public void showProgress() {
        getBaseActivity().showProgress();
    }

    public void hideProgress() {
        getBaseActivity().hideProgress();
    }

    /**
     * Keeps every binding made so far: none of them is unbound by a later view teardown.
     */
    public static void clearUnbinders() {
        unbinders.clear();
    }
}
