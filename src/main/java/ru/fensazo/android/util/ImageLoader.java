/*
 * Points one drawee view at the locally cached copy of an image URL. enqueue resolves the URL to a
 * file through FsCache, builds a pipeline request capped by resize options, and sets a new
 * controller built on the view's current one. The only state kept is the last URL asked for, which
 * callers can read back to tell whether that URL is already on its way; cancel clears this marker
 * without touching the view.
 */
package ru.fensazo.android.util;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import ru.fensazo.android.db.persistence.FsCache;

/**
 * Shows images of the file cache (FsCache) in one drawee view. The file is decoded off the UI
 * thread by the image pipeline, at most 1024x1024 pixels.
 *
 * {@see FsCache}, {@see ru.fensazo.android.view.ImageProgressView},
 * {@see ru.fensazo.android.view.ZoomableImageProgressView}.
 */
public final class ImageLoader {
    private final DraweeView<GenericDraweeHierarchy> view;
    /**
     * The URL shown or being loaded; null after cancel().
     */
    private String currentUri;

    private ImageLoader(DraweeView<GenericDraweeHierarchy> view) {
        this.view = view;
    }

    /**
     * A loader bound to this view. Called from field initializers, so it only keeps the view.
     */
    public static ImageLoader get(DraweeView<GenericDraweeHierarchy> view) {
        return new ImageLoader(view);
    }

    /**
     * Loads the cached file of url into the view, replacing what the view showed.
     */
    public void enqueue(String url) {
        // The URL string itself is stored, not the file path, so callers compare currentUri()
        // against the same string they passed in.
        currentUri = url;
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.fromFile(FsCache.INSTANCE.getFile(view.getContext(), url)))
                .setResizeOptions(new ResizeOptions(1024, 1024))
                .build();
        // The view's current controller is passed as the old one, so the builder can reuse it
        // instead of starting a fresh one; the new request still replaces the shown image.
        view.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(view.getController())
                .setImageRequest(request)
                .build());
    }

    /**
     * Forgets the URL, so the next enqueue of it loads again. Whatever the view shows stays until
     * the caller sets something else.
     */
    public void cancel() {
        currentUri = null;
    }

    public String currentUri() {
        return currentUri;
    }
}
