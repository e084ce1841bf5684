/*
 * Single-issue response with its magazine and page structure. getImages and getThumbs never return
 * null: they substitute an empty list when the structure or the requested list is missing.
 */
package ru.fensazo.android.api.object;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public final class IssueResponseEx extends FensazoResponse {
    public IssueObject issue;
    public MagazineObject magazine;

    @SerializedName("structure")
    public Content content;

    @NonNull
    public List<ImageObject> getImages(boolean pdfPreferred) {
        if (content == null)
            return Collections.emptyList();
        // pdf is used only when it is requested and present; otherwise the img list is returned,
        // so a caller asking for pdf may receive images.
        if (pdfPreferred && content.pdf != null)
            return content.pdf;
        return content.images == null ? Collections.<ImageObject>emptyList() : content.images;
    }

    @NonNull
    public List<ImageObject> getThumbs() {
        if (content == null)
            return Collections.emptyList();
        return content.thumb == null ? Collections.<ImageObject>emptyList() : content.thumb;
    }

    public static class Content {
        @SerializedName("img")
        List<ImageObject> images;

        @SerializedName("thumb")
        List<ImageObject> thumb;

        @SerializedName("pdf")
        public List<ImageObject> pdf;
    }
}
