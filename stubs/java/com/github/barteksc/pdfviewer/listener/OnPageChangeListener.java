package com.github.barteksc.pdfviewer.listener;

/**
 * Stand-in for AndroidPdfViewer's OnPageChangeListener (the library is not served and renders through
 * the native pdfium): called when the shown page changed.
 */
public interface OnPageChangeListener {

    void onPageChanged(int page, int pageCount);
}
