package com.github.barteksc.pdfviewer.listener;

/**
 * Stand-in for AndroidPdfViewer's OnRenderListener (the library is not served and renders through
 * the native pdfium): called when the document was first laid out in the view.
 */
public interface OnRenderListener {

    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
