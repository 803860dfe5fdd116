/*
 * Sorts files into FileType groups by extension, then maps those groups to icons, localized
 * labels, preview support, media status and auto-download permission. getFileTypeByExtension turns
 * a raw extension into a group, and getFileExtension extracts the uppercased last dot-separated
 * part of a name. Auto-download joins the stored per-type settings with the current network state.
 */
package de.weldetia.stashcat.utils;

import android.content.Context;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.settings2.AutoDownloadSettings;
import de.weldetia.stashcat.other.NetworkUtils;

public class FileTypes {
    public static int getFileIcon(FileType fileType) {
        // ARCHIVE, FILE and NONE keep this generic icon; IMAGE and GIF share one icon.
        int drawable = R.drawable.ic_file_icon;
        switch (fileType) {
            case AUDIO:
                drawable = R.drawable.ic_music_icon;
                break;
            case EXCEL:
                drawable = R.drawable.ic_excel_icon;
                break;
            case IMAGE:
            case GIF:
                drawable = R.drawable.ic_image_icon;
                break;
            case VIDEO:
                drawable = R.drawable.ic_video_icon;
                break;
            case PDF:
                drawable = R.drawable.ic_pdf_icon;
                break;
            case POWERPOINT:
                drawable = R.drawable.ic_powerpoint_icon;
                break;
            case TEXT:
                drawable = R.drawable.ic_text_icon;
                break;
            case WORD:
                drawable = R.drawable.ic_word_icon;
                break;
            case XML:
                drawable = R.drawable.ic_xml_icon;
                break;
        }
        return drawable;
    }

    static String getFileTypeLabel(Context context, FileType fileType) {
        // Uses the same grouping as getFileIcon: ARCHIVE, FILE and NONE keep the default label.
        String typeNameLabel = context.getString(R.string.filetyp_default);
        switch (fileType) {
            case AUDIO:
                typeNameLabel = context.getString(R.string.filetyp_audio);
                break;
            case EXCEL:
                typeNameLabel = context.getString(R.string.filetyp_excel);
                break;
            case IMAGE:
            case GIF:
                typeNameLabel = context.getString(R.string.filetyp_image);
                break;
            case VIDEO:
                typeNameLabel = context.getString(R.string.filetyp_video);
                break;
            case PDF:
                typeNameLabel = context.getString(R.string.filetyp_pdf);
                break;
            case POWERPOINT:
                typeNameLabel = context.getString(R.string.filetyp_powerpoint);
                break;
            case TEXT:
                typeNameLabel = context.getString(R.string.filetyp_text);
                break;
            case WORD:
                typeNameLabel = context.getString(R.string.filetyp_word);
                break;
            case XML:
                typeNameLabel = context.getString(R.string.filetyp_xml);
                break;
        }
        return typeNameLabel;
    }

    public static boolean isAutoDownloadAllowed(FileType fileType, Context context) {
        AutoDownloadSettings settings = App.getFileCache().getAutoDownloadSettings();
        boolean isAllowed = false;
        // The connection counts as wifi only when it is also unmetered, so a metered wifi network
        // uses the cellular settings.
        boolean isWifi = NetworkUtils.isWifi(context) && !NetworkUtils.isMetered(context);
        // ARCHIVE, FILE and NONE have no case here and are never allowed.
        switch (fileType) {
            case AUDIO:
                isAllowed = isWifi ? settings.getWifiAudio() : settings.getCellularAudio();
                break;
            case EXCEL:
            case PDF:
            case POWERPOINT:
            case TEXT:
            case WORD:
            case XML:
                isAllowed = isWifi ? settings.getWifiDocuments() : settings.getCellularDocuments();
                break;
            case IMAGE:
            case GIF:
                isAllowed = isWifi ? settings.getWifiImages() : settings.getCellularImages();
                break;
            case VIDEO:
                isAllowed = isWifi ? settings.getWifiVideos() : settings.getCellularVideos();
                break;
        }
        return isAllowed;
    }

    static boolean isPreviewable(String ext, boolean isSolved) {
        // When isSolved is true the result is true without looking at the extension.
        if (!isSolved) {
            FileType fileType = getFileTypeByExtension(ext);
            switch (fileType) {
                case AUDIO:
                case IMAGE:
                case GIF:
                case VIDEO:
                case TEXT:
                case PDF:
                    return true;
                case EXCEL:
                case POWERPOINT:
                case WORD:
                case XML:
                case FILE:
                // ARCHIVE and NONE reach this default as well.
                default:
                    return false;
            }
        }
        return true;
    }

    public static FileType getFileTypeByExtension(String extension) {
        // Matches the whole string without regard to case and strips no dot: "pdf" and "PDF" give
        // PDF, while ".pdf" gives FILE.
        switch (extension.toUpperCase()) {
            case "JPG":
            case "JPEG":
            case "BMP":
            case "PNG":
            case "TIFF":
            case "TIF":
                return FileType.IMAGE;
            case "GIF":
                return FileType.GIF;
            case "TXT":
            case "LOG":
            case "INI":
            case "CSS":
            case "JS":
                return FileType.TEXT;
            case "PDF":
                return FileType.PDF;
            case "DOC":
            case "DOCX":
            case "ODT":
            case "RTF":
                return FileType.WORD;
            case "PPT":
            case "PPTX":
            case "PPS":
            case "PPSX":
            case "ODP":
                return FileType.POWERPOINT;
            case "XLS":
            case "XLSX":
            case "CSV":
                return FileType.EXCEL;
            case "MP3":
            case "OGG":
            case "AAC":
            case "M4A":
            case "WMA":
            case "WAV":
            case "AMR":
                return FileType.AUDIO;
            case "MP4":
            case "WMV":
            case "MKV":
            case "AVI":
            case "WEBM":
            case "MPG":
            case "MPEG":
            case "M4V":
            case "MOV":
            case "3GP":
                return FileType.VIDEO;
            case "HTML":
            case "XHTML":
            case "XML":
                return FileType.XML;
            case "ZIP":
            case "RAR":
            case "TAR":
            case "GZ":
            case "7Z":
                return FileType.ARCHIVE;
            default:
                return FileType.FILE;
        }
    }

    public static int getFileIconForName(String name) {
        // The argument is matched unchanged as an extension, so "mp3" gives the music icon.
        return getFileIcon(getFileTypeByExtension(name));
    }

    public enum FileType {NONE, AUDIO, VIDEO, IMAGE, GIF, TEXT, POWERPOINT, PDF, WORD, EXCEL, ARCHIVE, XML, FILE}

    /**
     * Only IMAGE, GIF and VIDEO count as media.
     */
    public static boolean isMediaType(FileType fileType) {
        switch (fileType) {
            case IMAGE:
            case GIF:
            case VIDEO:
                return true;
            case AUDIO:
            case TEXT:
            case PDF:
            case POWERPOINT:
            case WORD:
            case EXCEL:
            case ARCHIVE:
            case XML:
            case FILE:
            case NONE:
                return false;
            default:
                return false;
        }
    }

    public static String getFileExtension(String fName) {
        // The dot is escaped because split takes a regex. "archive.tar.gz" gives "GZ", a name
        // without a dot comes back whole and uppercased, and "a." gives "A" because split drops
        // trailing empty parts.
        String[] splittedFileName = fName.split("\\.");
        return splittedFileName[splittedFileName.length - 1].toUpperCase();
    }
}
