/*
 * Supplies code and message, the error fields, to every response class that extends it.
 */
package ru.fensazo.android.api.object;

/**
 * Base of the API response bodies. A successful answer is the bare payload, so code and message
 * stay 0 and null there; they are filled only when an error body {"code", "message"} is parsed.
 */
public class FensazoResponse {
    public int code;
    public String message;
}
