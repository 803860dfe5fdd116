package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidPdfViewer's PDFView (2.x API). The library is not served and renders pages
 * through the native pdfium. This view draws no pages: load opens the file with the stand-in
 * PdfiumCore (page count, metadata, outline) and then reports, on the main thread, load complete,
 * initial rendering (the view's size as page size) and the default page as the shown page.
 */
public class PDFView extends FrameLayout {

    private static final String TAG = "PDFView";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PdfiumCore pdfiumCore;
    private PdfDocument document;
    private boolean bestQuality;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pdfiumCore = new PdfiumCore(context);
    }

    /** Kept only as a setting: no bitmaps are rendered. */
    public void useBestQuality(boolean bestQuality) {
        this.bestQuality = bestQuality;
    }

    /** No pages are drawn, so there is no zoom to change. */
    public void fitToWidth() {
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return document != null ? pdfiumCore.getPageCount(document) : 0;
    }

    public PdfDocument.Meta getDocumentMeta() {
        return document != null ? pdfiumCore.getDocumentMeta(document) : null;
    }

    public List<PdfDocument.Bookmark> getTableOfContents() {
        return document != null ? pdfiumCore.getTableOfContents(document) : new ArrayList<>();
    }

    private void load(Configurator configurator) {
        handler.removeCallbacksAndMessages(null);
        document = null;
        try (FileInputStream in = new FileInputStream(configurator.file)) {
            byte[] data = new byte[(int) configurator.file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            document = pdfiumCore.newDocument(data);
        } catch (IOException e) {
            Log.e(TAG, "load pdf error", e);
            return;
        }
        int pageCount = getPageCount();
        int page = Math.max(0, Math.min(configurator.defaultPage, pageCount - 1));
        handler.post(() -> {
            if (configurator.onLoadCompleteListener != null) {
                configurator.onLoadCompleteListener.loadComplete(pageCount);
            }
            if (configurator.onRenderListener != null) {
                configurator.onRenderListener.onInitiallyRendered(pageCount, getWidth(), getHeight());
            }
            if (configurator.onPageChangeListener != null) {
                configurator.onPageChangeListener.onPageChanged(page, pageCount);
            }
            if (configurator.onPageScrollListener != null) {
                configurator.onPageScrollListener.onPageScrolled(page, pageCount > 1 ? page / (float) (pageCount - 1) : 0);
            }
        });
    }

    public class Configurator {

        private final File file;
        private int defaultPage;
        private boolean enableSwipe = true;
        private boolean enableDoubletap = true;
        private boolean annotationRendering;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;
        private OnPageScrollListener onPageScrollListener;
        private OnRenderListener onRenderListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            this.enableDoubletap = enableDoubletap;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onPageScroll(OnPageScrollListener onPageScrollListener) {
            this.onPageScrollListener = onPageScrollListener;
            return this;
        }

        public Configurator onRender(OnRenderListener onRenderListener) {
            this.onRenderListener = onRenderListener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
