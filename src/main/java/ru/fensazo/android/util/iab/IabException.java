/*
 * Carries an IabResult as a checked exception, with the result's message as the exception message;
 * every constructor ends in the (IabResult, Exception) one, building the result from a response
 * code when given one.
 */
package ru.fensazo.android.util.iab;

/**
 * Исключение, несущее результат операции in-app billing
 */
public class IabException extends Exception {
    IabResult result;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        // The message is read from r, so r must not be null.
        super(r.getMessage(), cause);
        result = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Возвращает результат операции */
    public IabResult getResult() { return result; }
}
