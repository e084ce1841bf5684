/*
 * Server answer to a promo request; it adds no fields to FensazoResponse.
 */
package ru.fensazo.android.api.object;

public class PromoResponse extends FensazoResponse {
}
