package com.shockwave.pdfium;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Stand-in for pdfium's PdfiumCore. pdfium is a native library that cannot be loaded here; this
 * one reads the PDF structure in Java and renders nothing: the objects (also those packed in
 * Flate-compressed object streams), the page tree of the catalog for the page count, the Info
 * dictionary for the metadata and the outline for the table of contents.
 */
public class PdfiumCore {

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
    private static final Pattern REFERENCE = Pattern.compile("(\\d+)\\s+\\d+\\s+R\\b");
    private static final Pattern PAGE_TYPE = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9])");
    private static final Pattern OBJECT_STREAM_TYPE = Pattern.compile("/Type\\s*/ObjStm(?![A-Za-z0-9])");

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            throw new IOException("File is not a PDF");
        }
        Map<Integer, String> objects = readObjects(text);

        String catalog = objects.get(lastReference(text, "/Root"));
        List<Integer> pages = new ArrayList<>();
        if (catalog != null) {
            collectPages(objects, reference(catalog, "/Pages"), pages, new HashSet<>());
        }
        int pageCount = pages.size();
        if (pageCount == 0) {
            for (String body : objects.values()) {
                if (PAGE_TYPE.matcher(body).find()) {
                    pageCount++;
                }
            }
        }
        if (pageCount == 0) {
            throw new IOException("PDF has no pages");
        }

        PdfDocument.Meta meta = new PdfDocument.Meta();
        String info = objects.get(lastReference(text, "/Info"));
        if (info != null) {
            meta.title = string(objects, value(info, "/Title"));
            meta.author = string(objects, value(info, "/Author"));
            meta.subject = string(objects, value(info, "/Subject"));
            meta.keywords = string(objects, value(info, "/Keywords"));
            meta.creator = string(objects, value(info, "/Creator"));
            meta.producer = string(objects, value(info, "/Producer"));
            meta.creationDate = string(objects, value(info, "/CreationDate"));
            meta.modDate = string(objects, value(info, "/ModDate"));
        }

        List<PdfDocument.Bookmark> bookmarks = new ArrayList<>();
        String outlines = catalog != null ? resolve(objects, value(catalog, "/Outlines")) : null;
        if (outlines != null) {
            Map<String, String> namedDestinations = new HashMap<>();
            String names = resolve(objects, value(catalog, "/Names"));
            if (names != null) {
                readNameTree(objects, resolve(objects, value(names, "/Dests")), namedDestinations, new HashSet<>());
            }
            readOutline(objects, reference(outlines, "/First"), bookmarks,
                    new Destinations(objects, pages, namedDestinations), new HashSet<>());
        }
        return new PdfDocument(pageCount, meta, bookmarks);
    }

    public int getPageCount(PdfDocument document) {
        return document.pageCount;
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument document) {
        return document.meta;
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument document) {
        return document.bookmarks;
    }

    // ---------------------------------------------------------------- objects

    /**
     * Object number to object text; a later definition (incremental update) replaces an earlier
     * one. Objects packed in object streams are added unless defined directly.
     */
    private static Map<Integer, String> readObjects(String text) {
        Map<Integer, String> objects = new HashMap<>();
        Matcher matcher = OBJECT.matcher(text);
        int from = 0;
        while (matcher.find(from)) {
            int end = text.indexOf("endobj", matcher.end());
            if (end < 0) {
                break;
            }
            objects.put(Integer.parseInt(matcher.group(1)), text.substring(matcher.end(), end));
            from = end + 6;
        }
        for (String body : new ArrayList<>(objects.values())) {
            if (OBJECT_STREAM_TYPE.matcher(body).find()) {
                readObjectStream(body, objects);
            }
        }
        return objects;
    }

    private static void readObjectStream(String body, Map<Integer, String> objects) {
        int streamStart = body.indexOf("stream");
        int streamEnd = body.lastIndexOf("endstream");
        if (streamStart < 0 || streamEnd < streamStart) {
            return;
        }
        String dictionary = body.substring(0, streamStart);
        int start = streamStart + 6;
        if (body.startsWith("\r\n", start)) {
            start += 2;
        } else if (body.startsWith("\n", start) || body.startsWith("\r", start)) {
            start += 1;
        }
        String content = body.substring(start, streamEnd);
        try {
            if (dictionary.contains("/FlateDecode")) {
                content = inflate(content.getBytes(StandardCharsets.ISO_8859_1));
            }
            int count = Integer.parseInt(value(dictionary, "/N"));
            int first = Integer.parseInt(value(dictionary, "/First"));
            String[] header = content.substring(0, first).trim().split("\\s+");
            for (int i = 0; i < count; i++) {
                int number = Integer.parseInt(header[2 * i]);
                int offset = first + Integer.parseInt(header[2 * i + 1]);
                int next = i + 1 < count ? first + Integer.parseInt(header[2 * i + 3]) : content.length();
                objects.putIfAbsent(number, content.substring(offset, next));
            }
        } catch (IOException | RuntimeException e) {
            // a damaged object stream adds no objects
        }
    }

    private static String inflate(byte[] compressed) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- page tree and outline

    private static void collectPages(Map<Integer, String> objects, Integer node, List<Integer> pages,
                                     Set<Integer> visited) {
        String body = node != null && visited.add(node) ? objects.get(node) : null;
        if (body == null) {
            return;
        }
        String kids = value(body, "/Kids");
        if (kids != null) {
            Matcher matcher = REFERENCE.matcher(resolve(objects, kids));
            while (matcher.find()) {
                collectPages(objects, Integer.parseInt(matcher.group(1)), pages, visited);
            }
        } else if (PAGE_TYPE.matcher(body).find()) {
            pages.add(node);
        }
    }

    private static void readOutline(Map<Integer, String> objects, Integer item, List<PdfDocument.Bookmark> list,
                                    Destinations destinations, Set<Integer> visited) {
        while (item != null && visited.add(item)) {
            String body = objects.get(item);
            if (body == null) {
                return;
            }
            PdfDocument.Bookmark bookmark = new PdfDocument.Bookmark();
            bookmark.title = string(objects, value(body, "/Title"));
            bookmark.pageIdx = destinations.page(body);
            readOutline(objects, reference(body, "/First"), bookmark.children, destinations, visited);
            list.add(bookmark);
            item = reference(body, "/Next");
        }
    }

    /** Adds the entries of a name tree (leaf /Names arrays, /Kids below) to the map. */
    private static void readNameTree(Map<Integer, String> objects, String node, Map<String, String> names,
                                     Set<String> visited) {
        if (node == null || !visited.add(node)) {
            return;
        }
        String leaf = resolve(objects, value(node, "/Names"));
        if (leaf != null) {
            List<String> entries = elements(leaf);
            for (int i = 0; i + 1 < entries.size(); i += 2) {
                names.put(string(objects, entries.get(i)), entries.get(i + 1));
            }
        }
        String kids = resolve(objects, value(node, "/Kids"));
        if (kids != null) {
            Matcher matcher = REFERENCE.matcher(kids);
            while (matcher.find()) {
                readNameTree(objects, objects.get(Integer.parseInt(matcher.group(1))), names, visited);
            }
        }
    }

    /** Finds the page an outline item points at. */
    private static final class Destinations {

        private final Map<Integer, String> objects;
        private final List<Integer> pages;
        private final Map<String, String> named;

        Destinations(Map<Integer, String> objects, List<Integer> pages, Map<String, String> named) {
            this.objects = objects;
            this.pages = pages;
            this.named = named;
        }

        /**
         * Index of the page an outline item points at, directly or through a GoTo action, by
         * explicit or named destination; -1 when it points at no page of the tree.
         */
        long page(String item) {
            String destination = resolve(objects, value(item, "/Dest"));
            if (destination == null) {
                String action = resolve(objects, value(item, "/A"));
                destination = action != null ? resolve(objects, value(action, "/D")) : null;
            }
            if (destination != null && !destination.startsWith("[")) {
                String target = destination.startsWith("/")
                        ? named.get(destination.substring(1)) : named.get(string(objects, destination));
                destination = resolve(objects, target);
                if (destination != null && destination.startsWith("<<")) {
                    destination = resolve(objects, value(destination, "/D"));
                }
            }
            if (destination != null && destination.startsWith("[")) {
                Matcher matcher = REFERENCE.matcher(destination);
                if (matcher.find()) {
                    return pages.indexOf(Integer.parseInt(matcher.group(1)));
                }
            }
            return -1;
        }
    }

    // ---------------------------------------------------------------- values

    private static Integer lastReference(String text, String key) {
        Matcher matcher = Pattern.compile(Pattern.quote(key) + "\\s+(\\d+)\\s+\\d+\\s+R\\b").matcher(text);
        Integer last = null;
        while (matcher.find()) {
            last = Integer.parseInt(matcher.group(1));
        }
        return last;
    }

    private static Integer reference(String body, String key) {
        String value = value(body, key);
        if (value != null) {
            Matcher matcher = REFERENCE.matcher(value);
            if (matcher.lookingAt()) {
                return Integer.parseInt(matcher.group(1));
            }
        }
        return null;
    }

    /** The object a reference points at, else the value itself. */
    private static String resolve(Map<Integer, String> objects, String value) {
        if (value != null) {
            Matcher matcher = REFERENCE.matcher(value);
            if (matcher.matches()) {
                String object = objects.get(Integer.parseInt(matcher.group(1)));
                return object != null ? object.trim() : null;
            }
        }
        return value;
    }

    /** The raw value after the first occurrence of a key, or null. */
    private static String value(String body, String key) {
        Matcher matcher = Pattern.compile(Pattern.quote(key) + "(?![A-Za-z0-9#._-])\\s*").matcher(body);
        return matcher.find() && matcher.end() < body.length() ? valueAt(body, matcher.end()) : null;
    }

    /** The top-level elements of an array value. */
    private static List<String> elements(String array) {
        List<String> elements = new ArrayList<>();
        int end = array.trim().endsWith("]") ? array.lastIndexOf(']') : array.length();
        int i = array.indexOf('[') + 1;
        while (true) {
            while (i < end && Character.isWhitespace(array.charAt(i))) {
                i++;
            }
            if (i >= end) {
                return elements;
            }
            String element = valueAt(array.substring(0, end), i);
            elements.add(element);
            i += Math.max(1, element.length());
        }
    }

    /** The value (reference, string, dictionary, array or single token) starting at start. */
    private static String valueAt(String body, int start) {
        Matcher reference = REFERENCE.matcher(body).region(start, body.length());
        if (reference.lookingAt()) {
            return reference.group();
        }
        char c = body.charAt(start);
        if (c == '(') {
            return body.substring(start, closing(body, start, '(', ')', true));
        }
        if (body.startsWith("<<", start)) {
            return body.substring(start, closing(body, start, '<', '>', false));
        }
        if (c == '<') {
            int end = body.indexOf('>', start);
            return body.substring(start, end < 0 ? body.length() : end + 1);
        }
        if (c == '[') {
            return body.substring(start, closing(body, start, '[', ']', false));
        }
        int end = start + 1;
        while (end < body.length() && "/[]<>()% \t\r\n\f".indexOf(body.charAt(end)) < 0) {
            end++;
        }
        return body.substring(start, end);
    }

    /** End index (exclusive) of the bracketed value starting at start. */
    private static int closing(String body, int start, char open, char close, boolean escapes) {
        int depth = 0;
        for (int i = start; i < body.length(); i++) {
            char c = body.charAt(i);
            if (escapes && c == '\\') {
                i++;
            } else if (c == open) {
                depth++;
            } else if (c == close && --depth == 0) {
                return i + 1;
            }
        }
        return body.length();
    }

    /** Text of a literal or hex string value (UTF-16 with byte order mark, UTF-8 or Latin-1). */
    private static String string(Map<Integer, String> objects, String value) {
        value = resolve(objects, value);
        if (value == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (value.startsWith("(")) {
            String s = value.substring(1, Math.max(1, value.length() - 1));
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c != '\\' || i + 1 >= s.length()) {
                    bytes.write(c);
                    continue;
                }
                char e = s.charAt(++i);
                switch (e) {
                    case 'n': bytes.write('\n'); break;
                    case 'r': bytes.write('\r'); break;
                    case 't': bytes.write('\t'); break;
                    case 'b': bytes.write('\b'); break;
                    case 'f': bytes.write('\f'); break;
                    case '\r':
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\n') {
                            i++;
                        }
                        break;
                    case '\n':
                        break;
                    default:
                        if (e >= '0' && e <= '7') {
                            int octal = e - '0';
                            for (int n = 0; n < 2 && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '7'; n++) {
                                octal = octal * 8 + (s.charAt(++i) - '0');
                            }
                            bytes.write(octal);
                        } else {
                            bytes.write(e);
                        }
                }
            }
        } else if (value.startsWith("<")) {
            String hex = value.replaceAll("[^0-9A-Fa-f]", "");
            if (hex.length() % 2 == 1) {
                hex += "0";
            }
            for (int i = 0; i < hex.length(); i += 2) {
                bytes.write(Integer.parseInt(hex.substring(i, i + 2), 16));
            }
        } else {
            return "";
        }
        byte[] b = bytes.toByteArray();
        if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) {
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
        }
        if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) {
            return new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
        }
        return new String(b, StandardCharsets.ISO_8859_1);
    }
}
