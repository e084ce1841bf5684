package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.util.ImageLoader;

/**
 * SimpleDraweeView с Progress Drawable загрузки.
 *
 * {@see ImageLoader}, {@see FsCache}, {@see ImageRequestBuilder}, {@see ImageLoadProgressBarDrawable}.
 */
public class ImageProgressView extends SimpleDraweeView {
    /**
     * One loader per view, bound to this view.
     */
    private final ImageLoader loader = ImageLoader.get(this);

    public float ratio = 0;
    public float scaling = 0;

    public ImageProgressView(Context context) {
        super(context);
        setupHierarchy();
    }

    public ImageProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupHierarchy();
    }

    public ImageProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupHierarchy();
    }

    public ImageProgressView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setupHierarchy();
    }

    public ImageProgressView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        setupHierarchy();
    }

    /**
     * Устанавливает черный ProgressBar, по умолчанию на месте загрузки.
     */
    private void setupHierarchy() {
        // Scheme 0 gives a black ring.
        getHierarchy().setProgressBarImage(new ImageLoadProgressBarDrawable(0, this));
    }

    @Override
    public void setImageURI(String url) {
        // Zero sizes fall back to 512x512 below, and no callback is attached.
        setImageURI(url, 0, 0, null);
    }

    public void setImageURI(String url, int reqWidth, int reqHeight, DownloadManager.Callback<Drawable> onSuccess) {
        setImageURI(url, reqWidth, reqHeight, 0f, onSuccess);
    }
    /**
     * То же самое, что и setImageUri, но с возможностью менять размер изображения в пикселах.
     *
     * @param url             Путь к загружаемой картинке.
     * @param reqWidth        Ширина получаемого изображения.
     * @param reqHeight       Высота получаемого изображения.
     * @param targetImageHeight необходимый коэффициент для изображения
     * @param onSuccess       Действие после успешной загрузки изображения.
     */
    public void setImageURI(String url, int reqWidth, int reqHeight, float targetImageHeight, DownloadManager.Callback<Drawable> onSuccess) {
        // A null url only cancels the loader; the current Fresco controller is left as it is.
        if(url == null) {
            loader.cancel();
            return;
        }

        // The same url as the loader's current one triggers no reload.
        if (url.equals(loader.currentUri())) {
            return;
        }

        // Cached files go through ImageLoader, and Fresco is not touched. With a callback, the
        // cached file is loaded below instead, with the listener that calls it.
        boolean cached = FsCache.INSTANCE.inCache(getContext(), url);
        if(cached && onSuccess == null) {
            loader.enqueue(url);
            return;
        }

        // Изображения нет в кэше (или нужен обратный вызов): отменяем загрузку через ImageLoader
        // и грузим через Fresco.
        loader.cancel();

        // Настройка вызова к серверу.
        if (reqWidth == 0) {
            // Without a requested size, images are decoded at about 512x512.
            reqWidth = 512;
        }
        if (reqHeight == 0) {
            reqHeight = 512;
        }

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(cached ? Uri.fromFile(FsCache.INSTANCE.getFile(getContext(), url)) : Uri.parse(url))
                .setResizeOptions(new ResizeOptions(reqWidth, reqHeight)).build();

        // Without a callback no listener is attached, so scaling is not updated.
        ControllerListener listener = onSuccess == null ? null : new ControllerListener() {
            @Override
            public void onSubmit(String id, Object callerContext) {

            }

            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable
                    animatable) {
                notifyFinalImage(id, (ImageInfo) imageInfo, animatable);
            }

            @Override
            public void onIntermediateImageSet(String id, Object imageInfo) {
                notifyIntermediateImage(id, (ImageInfo) imageInfo);
            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {

            }

            @Override
            public void onFailure(String id, Throwable throwable) {

            }

            @Override
            public void onRelease(String id) {

            }

            void notifyFinalImage(String id, ImageInfo imageInfo, Animatable anim) {
                // This is the target divided by the image's height/width ratio. For example, a
                // target of 1.5 with a 1000x1500 image gives 1.5 / 1.5 = 1.0.
                scaling = targetImageHeight / ((float) imageInfo.getHeight() / imageInfo.getWidth());

                onSuccess.onSuccess(getDrawable());
            }

            void notifyIntermediateImage(String id, ImageInfo imageInfo) {
            }
        };
        // setOldController lets Fresco reuse the current controller.
        DraweeController controller =
                Fresco.newDraweeControllerBuilder().setOldController(getController())
                        .setImageRequest(request)
                        .setControllerListener(listener)
                        .build();
        setController(controller);
    }

    public void setCustomScaleType(ScalingUtils.ScaleType scaleType) {
        getHierarchy().setActualImageScaleType(scaleType);
    }
}
