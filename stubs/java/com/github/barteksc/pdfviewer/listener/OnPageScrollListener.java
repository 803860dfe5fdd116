package com.github.barteksc.pdfviewer.listener;

/**
 * Stand-in for AndroidPdfViewer's OnPageScrollListener (the library is not served and renders through
 * the native pdfium): called when the pages were scrolled (offset 0 at the first page, 1 at the last).
 */
public interface OnPageScrollListener {

    void onPageScrolled(int page, float positionOffset);
}
