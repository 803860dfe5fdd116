/*
 * Reads the whole file with PDFBox on the calling thread and posts only the listener calls to the
 * main thread, while AndroidPdfViewer opens the document in a background task. After a failed
 * read, page count is 0, metadata is null and the outline is empty.
 */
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

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidPdfViewer's PDFView (2.x API). The library is not served and renders pages
 * through the native pdfium. This view draws no pages: load reads the file with PDFBox (page
 * count, the Info dictionary's metadata, the outline with each entry's page index) into pdfium's
 * PdfDocument types and then reports, on the main thread, load complete, initial rendering (the
 * view's size as page size) and the default page as the shown page.
 */
public class PDFView extends FrameLayout {

    private static final String TAG = "PDFView";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int pageCount;
    private PdfDocument.Meta meta;
    private List<PdfDocument.Bookmark> bookmarks = new ArrayList<>();
    private boolean bestQuality;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        return pageCount;
    }

    public PdfDocument.Meta getDocumentMeta() {
        return meta;
    }

    public List<PdfDocument.Bookmark> getTableOfContents() {
        return bookmarks;
    }

    private void load(Configurator configurator) {
        handler.removeCallbacksAndMessages(null);
        pageCount = 0;
        meta = null;
        bookmarks = new ArrayList<>();
        try (PDDocument pdf = Loader.loadPDF(configurator.file)) {
            List<PdfDocument.Bookmark> outline = new ArrayList<>();
            if (pdf.getDocumentCatalog().getDocumentOutline() != null) {
                readOutline(pdf, pdf.getDocumentCatalog().getDocumentOutline(), outline);
            }
            PDDocumentInformation info = pdf.getDocumentInformation();
            meta = new PdfDocument.Meta(text(info, "Title"), text(info, "Author"), text(info, "Subject"),
                    text(info, "Keywords"), text(info, "Creator"), text(info, "Producer"),
                    text(info, "CreationDate"), text(info, "ModDate"));
            bookmarks = outline;
            pageCount = pdf.getNumberOfPages();
        } catch (IOException e) {
            Log.e(TAG, "load pdf error", e);
            return;
        }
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
                // This is called once here, with the default page's offset: page 2 of 5 gives 2 /
                // 4 = 0.5. AndroidPdfViewer calls it again and again as the user scrolls.
                configurator.onPageScrollListener.onPageScrolled(page, pageCount > 1 ? page / (float) (pageCount - 1) : 0);
            }
        });
    }

    /** The Info dictionary's text for the key, as pdfium gives it (dates unparsed); "" when missing. */
    private static String text(PDDocumentInformation info, String key) {
        String value = info.getCustomMetadataValue(key);
        return value != null ? value : "";
    }

    /** Adds the node's outline entries, each with its page index (-1 when it points at no page). */
    private static void readOutline(PDDocument pdf, PDOutlineNode node, List<PdfDocument.Bookmark> list)
            throws IOException {
        for (PDOutlineItem item : node.children()) {
            PDPage page = item.findDestinationPage(pdf);
            PdfDocument.Bookmark bookmark = new PdfDocument.Bookmark(item.getTitle() != null ? item.getTitle() : "",
                    page != null ? pdf.getPages().indexOf(page) : -1);
            readOutline(pdf, item, bookmark.getChildren());
            list.add(bookmark);
        }
    }

    public class Configurator {

        private final File file;
        private int defaultPage;
        /**
         * Swipe, double-tap and annotation rendering are only stored in this stub, whereas
         * AndroidPdfViewer uses them to turn swiping, double-tap zoom and annotation drawing on or
         * off.
         */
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
