/*
 * Shows an alert dialog with a promo code field and, on OK, hands the typed text to the applier
 * the caller set. setApplier must be called before OK is pressed, because onPositiveClick calls
 * the applier without a check.
 */
package ru.fensazo.android.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import butterknife.BindView;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomEditText;

public class PromocodeDialogFragment extends BaseDialogFragment {
    @BindView(R.id.promocode_edit_text)
    CustomEditText editText;

    AlertDialog dialog;

    public static final String TAG = "PromocodeDialogFragment";
    private PromocodeApplier applier;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A single-space title keeps the title area present while leaving it blank.
        dialog = new AlertDialog.Builder(getContext())
                .setTitle(" ")
                .setPositiveButton(R.string.ok, (d, w) -> onPositiveClick(d, w))
                .setNegativeButton(R.string.cancel, null)
                .setView(R.layout.fragment_promocode)
                .create();

        return dialog;
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        // The text is read through the dialog's own view because the layout is supplied by
        // resource id; the bound editText field is not used here.
        String promocode = ((EditText) this.dialog.findViewById(R.id.promocode_edit_text)).getText().toString();

        applier.apply(promocode);
    }

    public void setApplier(PromocodeApplier applier) {
        this.applier = applier;
    }

    public interface PromocodeApplier {
        void apply(String promocode);
    }
}
