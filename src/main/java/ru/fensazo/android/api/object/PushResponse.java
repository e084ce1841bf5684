/*
 * Server answer that carries the device's push setting as a single integer flag.
 */
package ru.fensazo.android.api.object;

public class PushResponse extends FensazoResponse {
    /**
     * 0 when pushes are on for the device, 1 when they are off.
     */
    public int disable;
}
