/*
 * Displays a zoomable image with a circular progress arc while it loads. setImageURI chooses a
 * path per URL: null cancels the image loader, a URL equal to the loader's current one is left
 * alone, a URL that FsCache reports as cached goes to the loader, and any other is fetched through
 * Fresco. For a Fresco fetch, the controller's listener resizes the view to the image's aspect
 * ratio. Every constructor installs the same hierarchy, so the FIT_CENTER scale type and the
 * ImageLoadProgressBar are present however the view is created.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ImageLoader;
import ru.fensazo.android.view.zoomable.ZoomableDraweeView;

public class ZoomableImageProgressView extends ZoomableDraweeView {
    /**
     * Created once per view, with the view itself as argument; setImageURI reads its current URI
     * and sends it cancel and enqueue calls.
     */
    private final ImageLoader imageLoader = ImageLoader.get(this);

    public ZoomableImageProgressView(Context context) {
        super(context);
        configureHierarchy(context);
    }

    public ZoomableImageProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureHierarchy(context);
    }

    public ZoomableImageProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureHierarchy(context);
    }

    private void configureHierarchy(Context context) {
        // Replaces the hierarchy the superclass built; setCustomScaleType can later change the
        // scale type on this same hierarchy.
        setHierarchy(new GenericDraweeHierarchyBuilder(context.getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setProgressBarImage(new ImageLoadProgressBar())
                .build());
    }

    public void setImageURI(String url) {
        if (url == null) imageLoader.cancel();
        else if (url.equals(imageLoader.currentUri())) ;
        else if (FsCache.INSTANCE.inCache(getContext(), url)) {
            imageLoader.enqueue(url);
            Log.d("ZoomableImg", "setting image from FsCache: " + url);
        } else {
            Log.d("ZoomableImg", "loading image through Fresco: " + url);
            // ResizeOptions ask the pipeline to decode at no more than about 1024 by 1024 pixels,
            // so large sources are downsampled before display.
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                    .setResizeOptions(new ResizeOptions(1024, 1024))
                    .build();
            // Passing the old controller lets Fresco reuse it instead of building a fresh one on
            // each URL change.
            this.setController(Fresco.newDraweeControllerBuilder()
                    .setOldController(this.getController())
                    .setImageRequest(request)
                    .setControllerListener(new BaseControllerListener() {
                        @Override
                        public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                            updateFromFinalInfo(id, (ImageInfo) imageInfo, anim);
                        }

                        @Override
                        public void onIntermediateImageSet(String id, Object imageInfo) {
                            updateFromInfo(id, (ImageInfo) imageInfo);
                        }

                        // Intermediate and final images both only refit the view's aspect ratio;
                        // the id and animatable are ignored.
                        public void updateFromInfo(String id, ImageInfo imageInfo) {
                            applyAspectRatio(imageInfo, null);
                        }

                        public void updateFromFinalInfo(String id, ImageInfo imageInfo, Animatable anim) {
                            applyAspectRatio(imageInfo, null);
                        }
                    })
                    .build());
        }
    }

    public void setCustomScaleType(ScalingUtils.ScaleType scaleType) {
        getHierarchy().setActualImageScaleType(scaleType);
    }

    private void applyAspectRatio(ImageInfo imageInfo, Bitmap bitmap) {
        // Runs only when adjustViewBounds is set and there is a size source; otherwise the layout
        // params stay as they were.
        if (getAdjustViewBounds() && (imageInfo != null || bitmap != null)) {
            getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Height fills the parent and width wraps, so the aspect ratio set below derives the
            // width from the height.
            getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (imageInfo != null) {
                // The ratio is width over height, so an 800 by 600 image gives 1.333.
                setAspectRatio((float) imageInfo.getWidth() / (float) imageInfo.getHeight());
            } else {
                setAspectRatio((float) bitmap.getWidth()/ (float) bitmap.getHeight());
            }
        }
    }

    /**
     * Progress indicator drawn as an arc whose sweep follows the drawable level that Fresco sets
     * while loading.
     */
    public class ImageLoadProgressBar extends ProgressBarDrawable {
        final RectF bounds = new RectF();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int color = 0xaaaaaaaa;
        float progress;
        /**
         * In the layout editor, the radius and stroke use raw pixel values rather than
         * AndroidUtils.dpToPx.
         */
        int radius = isInEditMode() ? 20 : AndroidUtils.dpToPx(20);

        public ImageLoadProgressBar() {
            paint.setStrokeWidth(isInEditMode() ? 4 : AndroidUtils.dpToPx(4));
            paint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected boolean onLevelChange(int level) {
            // Stores the raw level and requests a redraw; returning true reports that the
            // drawable's appearance changed.
            progress = level;
            invalidateSelf();
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            // A square of side 2 * radius centred on the canvas, not on the drawable bounds; a 400
            // by 300 canvas with radius 20 gives 180, 130, 220, 170.
            bounds.set(
                    canvas.getWidth() / 2 - radius,
                    canvas.getHeight() / 2 - radius,
                    canvas.getWidth() / 2 + radius,
                    canvas.getHeight() / 2 + radius
            );
            drawProgress(canvas, progress, color);
        }

        private void drawProgress(final Canvas canvas, final float progress, final int color) {
            paint.setColor(color);
            // The arc starts at the 3 o'clock position and sweeps 0.036 degrees per level unit of
            // the drawable's 0 to 10000, so level 5000 draws 180 degrees.
            canvas.drawArc(
                    bounds, 0,
                    Math.round(0.036f * progress),
                    false, paint
            );
        }
    }
}
