/*
 * One social account entry, of which only the source name is mapped.
 */
package ru.fensazo.android.api.object;

public class SocialAccountObject {
    /**
     * "facebook", "google" or "vkontakte".
     */
    public String source;
}
