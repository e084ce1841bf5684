/*
 * Shows the subscription-cancel layout inside an AlertDialog that has only an OK button. The
 * button's listener is null, so a tap just closes the dialog.
 */
package ru.fensazo.android.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import ru.fensazo.android.R;

public class CancelSubscriptionDialogFragment extends BaseDialogFragment
{
    public static final String TAG = "CancelSubscriptionDialogFragment";

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_cancel_subscription, null);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setPositiveButton(R.string.ok, null)
            .setView(view).create();
        // Called directly so that BaseDialogFragment's onViewCreated handling runs on the view
        // inflated here for the dialog.
        onViewCreated(view, savedInstanceState);
        return dialog;
    }


}
