package com.shockwave.pdfium;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for pdfium's PdfDocument (pdfium is a native library that cannot be loaded here): its
 * metadata and outline types, filled by the stand-in PDFView from what PDFBox reads.
 */
public class PdfDocument {

    public static class Meta {

        final String title;
        final String author;
        final String subject;
        final String keywords;
        final String creator;
        final String producer;
        final String creationDate;
        final String modDate;

        /**
         * pdfium-android's Meta has no such public constructor: there PdfiumCore sets its
         * non-final, package-private fields one at a time.
         */
        public Meta(String title, String author, String subject, String keywords, String creator,
                    String producer, String creationDate, String modDate) {
            this.title = title;
            this.author = author;
            this.subject = subject;
            this.keywords = keywords;
            this.creator = creator;
            this.producer = producer;
            this.creationDate = creationDate;
            this.modDate = modDate;
        }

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
        final String title;
        final long pageIdx;

        /**
         * The library's Bookmark has no public constructor either; PdfiumCore fills its title,
         * page index and children as it reads the outline.
         */
        public Bookmark(String title, long pageIdx) {
            this.title = title;
            this.pageIdx = pageIdx;
        }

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
