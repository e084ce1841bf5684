/*
 * Server answer to a photo upload, holding the stored image in its sizes.
 */
package ru.fensazo.android.api.object;

import java.util.List;

public class SetPhotoResponse extends FensazoResponse {
    /**
     * The uploaded photo in its sizes; it becomes FensazoProfileObject.photo.
     */
    public List<ImageObject> items;
}
