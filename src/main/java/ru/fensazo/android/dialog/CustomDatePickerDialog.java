/*
 * Builds, but does not show, a themed alert dialog around a plain DatePicker. The picker is set
 * from a Date through a Calendar, the builder subclass colours the buttons each time the dialog is
 * shown, and the positive button passes the picker's values to the caller's listener.
 */
package ru.fensazo.android.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

import ru.fensazo.android.R;

/**
 * A date picker in an alert dialog whose buttons take the given colour. The caller may add more
 * buttons to the returned builder before showing it.
 */
public final class CustomDatePickerDialog {

    /**
     * The picker starts at date and offers no day after maxDate (epoch ms). The positive button
     * hands the picked date to the listener; the month is zero-based, as DatePicker reports it.
     */
    public static AlertDialog.Builder build(Context context, Date date, @ColorRes final int color,
                                            @StringRes int title, @StringRes int positiveText, long maxDate,
                                            final DatePickerDialog.OnDateSetListener listener) {
        // Default time zone, so the picker shows the local day of date.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        final DatePicker datePicker = new DatePicker(context);
        // No change listener: the values are read only when the positive button is pressed.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
        // Set after init: a start date later than maxDate is moved back to maxDate.
        datePicker.setMaxDate(maxDate);

        // create() is overridden because a dialog's buttons can only be reached once it is shown,
        // so the colouring waits for the show listener.
        return new AlertDialog.Builder(context, R.style.LightAlertDialogStyle) {
            @Override
            public AlertDialog create() {
                final AlertDialog dialog = super.create();
                // Resolved once per created dialog from the colour resource.
                final int buttonColor = ContextCompat.getColor(getContext(), color);
                dialog.setOnShowListener(shown -> {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonColor);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(buttonColor);
                });
                return dialog;
            }
        }
                .setTitle(title)
                .setView(datePicker)
                .setPositiveButton(positiveText, (dialog, which) -> {
                    // Takes a date still being typed into the picker's fields.
                    datePicker.clearFocus();
                    // Month 0 is January, so 15 March arrives as year, 2, 15.
                    listener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                });
    }
}
