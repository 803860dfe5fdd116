package com.shockwave.pdfium;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for pdfium's PdfDocument (pdfium is a native library that cannot be loaded here): an
 * opened document as read by the stand-in PdfiumCore, with its metadata and outline types.
 */
public class PdfDocument {

    final int pageCount;
    final Meta meta;
    final List<Bookmark> bookmarks;

    PdfDocument(int pageCount, Meta meta, List<Bookmark> bookmarks) {
        this.pageCount = pageCount;
        this.meta = meta;
        this.bookmarks = bookmarks;
    }

    public static class Meta {

        String title = "";
        String author = "";
        String subject = "";
        String keywords = "";
        String creator = "";
        String producer = "";
        String creationDate = "";
        String modDate = "";

        public String getTitle() {
            return title;
        }

        public String getAuthor() {
            return author;
        }

        public String getSubject() {
            return subject;
        }

        public String getKeywords() {
            return keywords;
        }

        public String getCreator() {
            return creator;
        }

        public String getProducer() {
            return producer;
        }

        public String getCreationDate() {
            return creationDate;
        }

        public String getModDate() {
            return modDate;
        }
    }

    public static class Bookmark {

        final List<Bookmark> children = new ArrayList<>();
        String title = "";
        long pageIdx;

        public List<Bookmark> getChildren() {
            return children;
        }

        public boolean hasChildren() {
            return !children.isEmpty();
        }

        public String getTitle() {
            return title;
        }

        public long getPageIdx() {
            return pageIdx;
        }
    }
}
