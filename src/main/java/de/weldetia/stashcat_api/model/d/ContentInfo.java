package de.weldetia.stashcat_api.model.d;

import de.weldetia.stashcat_api.model.a.ApiErrorCode;

/**
 * Klasse zur Erstellung von Meldungen und Dialogen
 */
public class ContentInfo {
    /**
     * Titel des Dialogs(Meldung).
     */
    private String title;
    /**
     * Untertitel des Dialogs(Meldung).
     */
    private String subtitle;
    /**
     * URL, die dem Dialog hinzugefügt werden soll.
     */
    private String url;
    /**
     * Beschreibung des Dialoges bzw. der Meldung.
     */
    private String description = "";
    /**
     * ApiErrorCode der Meldung
     * @see ApiErrorCode
     */
    private int code = 0;

    /**
     * Konstruktor speziell für einen ApiErrorCode ohne User-Bezogene Meldung
     * @param pCode {@link ApiErrorCode} (Enum Integer Wert)
     */
    public ContentInfo(int pCode) {
        // Only the code is set here, so title, subtitle and url stay null and description stays
        // the empty string from its initializer.
        code = pCode;
    }

    /**
     * Konstruktor speziell für einen ApiErrorCode mit User-Bezogener Meldung
     * @param pCode {@link ApiErrorCode} (Enum Integer Wert)
     * @param pTitle Titel des Dialogs
     * @param pSubtitle Untertitel des Dialogs
     * @param pDescription Beschreibung des Dialogs
     */
    public ContentInfo(int pCode, String pTitle, String pSubtitle, String pDescription) {
        // The three-text constructor leaves code at 0 and url at null, so the code has to be
        // assigned after it.
        this(pTitle, pSubtitle, pDescription);
        code = pCode;
    }

    /**
     * Konstruktor speziell für einen ApiErrorCode ohne User-Bezogene Meldung
     *
     * @param pCode {@link ApiErrorCode} (Enum)
     */
    public ContentInfo(ApiErrorCode pCode) {
        // pCode must not be null, because getValue() is called on it right away.
        this(pCode.getValue());
    }

    /**
     * Konstruktor speziell für einen ApiErrorCode mit User-Bezogener Meldung
     *
     * @param pCode        {@link ApiErrorCode} (Enum)
     * @param pTitle       Titel des Dialogs
     * @param pSubtitle    Untertitel des Dialogs
     * @param pDescription Beschreibung des Dialogs
     */
    public ContentInfo(ApiErrorCode pCode, String pTitle, String pSubtitle, String pDescription) {
        this(pCode.getValue(), pTitle, pSubtitle, pDescription);
    }

    /**
     * Konstruktor ohne Titel (Mit Untertitel und Beschreibung)
     * @param pSubTitle Untertitel des Dialogs
     * @param pDescription Beschreibung des Dialogs
     */
    public ContentInfo(String pSubTitle, String pDescription) {
        // This is the only constructor that sets title and url to "" instead of leaving them null.
        // Code stays 0 here.
        this.subtitle = pSubTitle;
        this.title = "";
        this.url = "";
        this.description = pDescription;
    }

    /**
     * Konstruktor ohne URL (Mit Titel, Untertitel und Beschreibung)
     * @param pTitle Titel des Dialogs
     * @param pSubTitle Untertitel des Dialogs
     * @param pDescription Beschreibung des Dialogs
     */
    public ContentInfo(String pTitle, String pSubTitle, String pDescription) {
        // Url stays null here, and code stays at its default of 0.
        this.title = pTitle;
        this.subtitle = pSubTitle;
        this.description = pDescription;
    }

    /**
     * Konstruktor ohne ApiErrorCode (Mit Titel, Untertitel, URL und Beschreibung)
     * @param pTitle Titel des Dialogs
     * @param pSubTitle Untertitel des Dialogs
     * @param pUrl URL für den Dialog
     * @param pDescription Beschreibung des Dialogs
     */
    public ContentInfo(String pTitle, String pSubTitle, String pUrl, String pDescription) {
        // Url is set after delegating, because the three-text constructor never sets it.
        this(pTitle, pSubTitle, pDescription);
        this.url = pUrl;
    }

    /**
     * Konstruktor mit allen Parametern
     * @param pTitle Titel des Dialogs
     * @param pSubTitle Untertitel des Dialogs
     * @param pUrl URL für den Dialog
     * @param pDescription Beschreibung des Dialogs
     * @param pCode ApiErrorCode des Dialogs
     */
    public ContentInfo(String pTitle, String pSubTitle, String pUrl, String pDescription, int pCode) {
        // The four-argument constructor leaves url null, so url is only filled in here, after the
        // code and texts are set.
        this(pCode, pTitle, pSubTitle, pDescription);
        url = pUrl;
    }

    /**
     * Methode um den Titel zu erhalten
     * @return Titel des Dialogs
     */
    public String getTitle() {
        return title;
    }

    /**
     * Methode um den ApiErrorCode zu erhalten
     * @return Enum Integer Wert für den ApiErrorCode
     */
    public int getCode() {
        return code;
    }

    /**
     * Methode um den Untertitel zu erhalten
     * @return Untertitel des Dialogs
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Methode um die URL zu erhalten
     * @return URL für diesen Dialog
     */
    public String getUrl() {
        // Returns null unless a url was passed, except after the two-text constructor, which sets
        // "".
        return url;
    }

    /**
     * Methode um die Beschreibung des Dialoges zu erhalten
     * @return Beschreibung des Dialoges
     */
    public String getDescription() {
        return description;
    }
}
