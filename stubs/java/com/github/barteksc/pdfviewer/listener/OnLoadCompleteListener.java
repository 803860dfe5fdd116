package com.github.barteksc.pdfviewer.listener;

/**
 * Stand-in for AndroidPdfViewer's OnLoadCompleteListener (the library is not served and renders through
 * the native pdfium): called when the document was opened.
 */
public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}
