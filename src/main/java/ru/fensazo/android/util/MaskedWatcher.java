/*
 * Reformats the edited text against the mask after every change. afterTextChanged runs format over
 * the whole text and writes the result back only when it differs. The formatting flag stops
 * re-entry, because replacing the Editable's text calls afterTextChanged again on the same
 * watcher.
 */
package ru.fensazo.android.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps an EditText in the shape of a mask while the user types. In the mask '#' stands for a
 * digit and every other character is written as it is, e.g. "+7 (###) ###-##-##" turns
 * "79123456789" into "+7 (912) 345-67-89". Literal characters are only written in front of a
 * digit, so the user can still delete them.
 */
public class MaskedWatcher implements TextWatcher {
    private final String mask;
    private boolean formatting;

    public MaskedWatcher(String mask) {
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String formatted = format(s.toString());
        if (!formatted.equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
    }

    private String format(String text) {
        StringBuilder result = new StringBuilder();
        int maskPos = 0;
        int textPos = 0;
        // Stops at the end of either string. Digits beyond the mask are dropped, and literals
        // after the last typed digit are not added.
        while (textPos < text.length() && maskPos < mask.length()) {
            char c = text.charAt(textPos);
            char m = mask.charAt(maskPos);
            // A non-digit at a '#' position is skipped without moving along the mask.
            if (m == '#') {
                if (Character.isDigit(c)) {
                    result.append(c);
                    maskPos++;
                }
                textPos++;
            } else if (c == m) {
                result.append(c);
                maskPos++;
                textPos++;
            } else if (Character.isDigit(c)) {
                // a digit where the mask wants a literal: write the literal first
                result.append(m);
                // Example with mask "+7 (###)": typed "7" first gets '+' written from the mask.
                // Then '7' matches the mask's literal 7, so the text becomes "+7".
                maskPos++;
            } else {
                textPos++;
            }
        }
        return result.toString();
    }
}
