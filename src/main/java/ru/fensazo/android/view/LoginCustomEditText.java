/*
 * A CustomEditText that adds no behaviour of its own; each of its three constructors passes its
 * arguments straight to the parent.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.util.AttributeSet;

public class LoginCustomEditText extends CustomEditText {

    public LoginCustomEditText(Context context)
    {
        super(context);
    }

    public LoginCustomEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public LoginCustomEditText(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }
}
