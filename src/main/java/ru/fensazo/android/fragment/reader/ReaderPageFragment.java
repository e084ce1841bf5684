/*
 * Builds one reader page as a fragment that shows either a single page or a left/right spread,
 * chosen by whether a "rightImage" argument exists. The static obtain factory picks an image or
 * PDF subclass from the left image's path and stores every input in the arguments bundle, which
 * the lifecycle methods read back. onCreateView asks the subclass for a layout, and onViewCreated
 * hands the image addresses to the subclass's loadImages. Taps on any page view toggle the
 * reader's toolbars. The PDF subclass defers downloading and rendering until the page first
 * becomes visible, and then loads the right page only after the left one has loaded.
 */
package ru.fensazo.android.fragment.reader;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.github.paperrose.pdfviewer.PDFView;

import java.io.File;

import ru.fensazo.android.R;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.PDFViewPager;
import ru.fensazo.android.view.ZoomableImageProgressView;

public abstract class ReaderPageFragment extends Fragment {
    /**
     * Set both by obtain and from the arguments in onViewCreated, so it is restored when the
     * fragment is recreated from its bundle.
     */
    private int articleId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The spread layout is used only when a right image was supplied; a null right image means
        // a single page.
        boolean singlePage = getArguments().getString("rightImage") == null;
        int layout = getLayoutId(singlePage);
        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String leftImage = getArguments().getString("image");
        String rightImage = getArguments().getString("rightImage");
        articleId = getArguments().getInt("articleId");
        loadImages(view, leftImage, rightImage);
    }

    @LayoutRes
    abstract int getLayoutId(boolean singlePage);

    abstract void loadImages(View rootView, String leftImage, String rightImage);

    <T extends View> T setupLeftPagePreview(View rootView) {
        return attachClickListener(ButterKnife.findById(rootView, R.id.left_page_preview));
    }

    <T extends View> T setupLeftPage(View rootView) {
        return attachClickListener(ButterKnife.findById(rootView, R.id.left_page));
    }

    <T extends View> T setupRightPage(View rootView) {
        return attachClickListener(ButterKnife.findById(rootView, R.id.right_page));
    }

    <T extends View> T attachClickListener(T view) {
        // A PDFView inside a PDFViewPager also gets the listener through
        // addAdditionalSingleTapListener, in addition to the plain click listener set below.
        final View.OnClickListener clickListener = v -> handleTap(v);
        if (this instanceof PdfReaderPageFragment) {
            if (view.getParent() instanceof PDFViewPager) {
                ((PDFView) view).addAdditionalSingleTapListener(clickListener);
            }
        }
        view.setOnClickListener(clickListener);
        return view;
    }

    private void handleTap(View v) {
        // getFragmentManager is null when the fragment is not attached, and then the tap is
        // ignored.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            ((ReaderFragment) fragmentManager.findFragmentById(R.id.fragments_layout)).toggleToolbars();
        }
    }

    /**
     * Only a positive id counts as a linked article, so 0, the getInt default when the argument is
     * missing, means none.
     */
    public boolean hasArticle() {
        return articleId > 0;
    }

    public static ReaderPageFragment obtain(String leftImage, int articleId, String rightImage, boolean current, String prevImage, float ratio) {
        Uri uri = Uri.parse(leftImage);
        final ReaderPageFragment fragment;
        // Only the last path segment is checked, so a query string does not count: a path like
        // /issue/a.pdf?v=2 still gives the PDF fragment.
        if (uri.getLastPathSegment().endsWith("pdf")) {
            fragment = new PdfReaderPageFragment();
        } else {
            fragment = new ImageReaderPageFragment();
        }
        Bundle args = new Bundle();
        args.putString("image", leftImage);
        args.putString("rightImage", rightImage);
        args.putString("prevImage", prevImage);
        args.putInt("articleId", articleId);
        args.putFloat("imageRatio", ratio);
        args.putBoolean("current", current);
        fragment.setArguments(args);
        // Also set directly so hasArticle answers correctly before onViewCreated has run.
        fragment.articleId = articleId;
        return fragment;
    }

    static void logFile(File docFile){
        Log.d("ReaderPageFragment", "File: " + docFile);
        // Length is shown in kilobytes as a double: 1536 bytes prints as 1.5k.
        Log.d("ReaderPageFragment", "    size: " + (docFile.length() / 1024D) + "k");
    }

    /**
     * Shows one or two zoomable images right away when the view is created.
     */
    public static class ImageReaderPageFragment extends ReaderPageFragment {

        @Override
        int getLayoutId(boolean singlePage) {
            return singlePage ? R.layout.fragment_reader_single_page : R.layout.fragment_reader_two_pages;
        }

        @Override
        void loadImages(View rootView, String leftImage, String rightImage) {
            ((ZoomableImageProgressView) setupLeftPage(rootView)).setImageURI(leftImage);
            if (rightImage != null) {
                ((ZoomableImageProgressView) setupRightPage(rootView)).setImageURI(rightImage);
            }
        }
    }

    public static class PdfReaderPageFragment extends ReaderPageFragment {
        /**
         * Cleared when a downloaded document starts loading.
         */
        boolean loading;
        boolean current = true;
        /**
         * Guards setUserVisibleHint so that downloading and rendering happen at most once per
         * fragment instance.
         */
        private boolean initialized;

        @Override
        int getLayoutId(boolean singlePage) {
            return singlePage ? R.layout.fragment_reader_single_pdf_page : R.layout.fragment_reader_two_pdf_pages;
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // getView is null before onCreateView, so a visibility hint that arrives early does
            // nothing. loadImages calls this method again once the view exists and the fragment is
            // visible.
            if (isVisibleToUser && !initialized && getView() != null) {
                String prevImage = getArguments().getString("prevImage");
                final String leftImage = getArguments().getString("image");
                String rightImage = getArguments().getString("rightImage");
                // getFloat returns 0 if the ratio argument is missing.
                Float ratio = getArguments().getFloat("imageRatio");
                current = getArguments().getBoolean("current");
                if (rightImage == null) {
                    if (prevImage != null) {
                        loadPreviewImage((ImageProgressView) setupLeftPagePreview(getView()), prevImage, ratio);
                    }
                    loadPdf((PDFView) setupLeftPage(getView()), leftImage, null, current);
                } else {
                    // The right page is requested from the left page's onLoad callback, so the two
                    // documents load one after the other and not in parallel.
                    loadPdf((PDFView) setupLeftPage(getView()), leftImage, () -> {
                        loadRightPage(rightImage);
                    }, current);
                }
                initialized = true;
            }
        }

        private void loadRightPage(String rightImage) {
            loadPdf((PDFView) setupRightPage(getView()), rightImage, null, current);
        }

        @Override
        void loadImages(View rootView, String leftImage, String rightImage) {
            // A page that is already visible loads at once. Otherwise both files are only queued
            // with no owner or callback, using the current field, which setUserVisibleHint later
            // overwrites from the arguments.
            if (isVisible()) {
                setUserVisibleHint(true);
            } else {
                DownloadManager.enqueuePdfDownload(current, leftImage, null, null);
                if (rightImage != null) {
                    DownloadManager.enqueuePdfDownload(current, rightImage, null, null);
                }
            }
        }

        private void loadPreviewImage(final ImageProgressView imageView, String url, float ratio) {
            imageView.setImageURI(url, 0, 0, ratio, new DownloadManager.Callback() {
                @Override
                public void onSuccess(Object o) {
                    scaleImage((Drawable) o);
                }

                public void scaleImage(final Drawable drawable) {
                    // The drawable is not used here; only the view's own scaling value is applied,
                    // as its vertical scale.
                    imageView.setScaleY(imageView.scaling);
                }

                @Override
                public void onError(Throwable t) {

                }
            });
        }

        private void loadPdf(final PDFView view, final String url, final Runnable onLoaded, boolean current) {
            // Start time for the analytics duration, which runs from queueing the download to the
            // call to load() below.
            final long startedAt = SystemClock.uptimeMillis();
            Log.e("start read", url);
            DownloadManager.enqueuePdfDownload(current, url, this, new DownloadManager.Callback() {
                @Override
                public void onSuccess(Object docFileObject) {
                    loadDocument((File) docFileObject);
                }

                public void loadDocument(File docFile) {
                    logFile(docFile);
                    loading = false;
                    PDFView.Configurator config;
                    // The whole URL is checked, unlike the last path segment in obtain: a ".pdf"
                    // URL is read into a byte array and passed with the URL, and any other is
                    // opened from the file. With a query string, fromFile is used.
                    if (url.endsWith(".pdf")) {
                        config = view.fromBytes(AndroidUtils.convertFileToByteArray(docFile), url);
                    } else {
                        config = view.fromFile(docFile);
                    }
                    // Swiping inside a page is disabled, so horizontal paging is left to the
                    // enclosing view.
                    config
                            .enableSwipe(false)
                            .swipeHorizontal(true)
                            .onDrawComplete(page -> onLoadComplete(page))
                            .onLoad(page -> runOnLoad(onLoaded, page))
                            .onError(t -> logLoadError(docFile, url, t))
                            .load();
                    DownloadManager.getAnalyticsStrategy().readerImageFullLoaded(url, (SystemClock.uptimeMillis() - startedAt));
                }

                void onLoadComplete(int page) {

                }

                // The runnable is the right-page loader for a spread and null for a single page.
                void runOnLoad(Runnable runnable, int totalPages) {
                    if (runnable != null) {
                        runnable.run();
                    }
                }

                void logLoadError(File docFile, String url, Throwable t) {
                    Log.e("ReaderPage", "exception while reading PDF");
                    Log.e("ReaderPage", "    at " + docFile);
                    Log.e("ReaderPage", "    at " + url);
                    Log.e("ReaderPage", "Caused by: ", t);
                }

                @Override
                public void onError(Throwable t) {
                    Log.e("ReaderPage", "error downloading PDF", t);
                }
            });
        }
    }
}
