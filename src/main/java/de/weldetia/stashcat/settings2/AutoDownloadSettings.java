/*
 * Holds eight auto-download switches in the "media_settings_auto_download" file: one each for
 * audio, documents, images and videos, on cellular and on Wi-Fi. Field initializers read the
 * stored values. Getters return the cached field, and setters write through the shared editor and
 * then update that field. Cellular switches fall back to false and Wi-Fi switches to true, and
 * reset writes those same values back.
 */
package de.weldetia.stashcat.settings2;

import android.content.Context;

public class AutoDownloadSettings extends SettingsStore {

    /**
     * A missing key yields false, so a new install downloads nothing automatically over cellular
     * until a switch is turned on.
     */
    private boolean cellularAudio = preferences.getBoolean("media_settings_cellular_audio", false);

    private boolean cellularDocuments = preferences.getBoolean("media_settings_cellular_documents", false);

    private boolean cellularImages = preferences.getBoolean("media_settings_cellular_images", false);

    private boolean cellularVideos = preferences.getBoolean("media_settings_cellular_videos", false);

    /**
     * Wi-Fi switches default to true, the opposite of their cellular counterparts.
     */
    private boolean wifiAudio = preferences.getBoolean("media_settings_wifi_audio", true);

    private boolean wifiDocuments = preferences.getBoolean("media_settings_wifi_documents", true);

    private boolean wifiImages = preferences.getBoolean("media_settings_wifi_images", true);

    private boolean wifiVideos = preferences.getBoolean("media_settings_wifi_videos", true);

    AutoDownloadSettings(Context context) {
        super(context, "media_settings_auto_download");
    }

    /**
     * resetAll is not consulted: both kinds of reset restore all eight defaults, with one apply
     * per setter.
     */
    public void reset(boolean resetAll) {
        setCellularAudio(false);
        setCellularDocuments(false);
        setCellularImages(false);
        setCellularVideos(false);
        setWifiAudio(true);
        setWifiDocuments(true);
        setWifiImages(true);
        setWifiVideos(true);
    }

    public boolean getCellularAudio() {
        return cellularAudio;
    }

    public void setCellularAudio(boolean cellularAudio) {
        editor.putBoolean("media_settings_cellular_audio", cellularAudio);
        // apply returns without waiting for the disk write, unlike the commit used in most other
        // stores; the cached field is set right after in either case.
        editor.apply();
        this.cellularAudio = cellularAudio;
    }

    public boolean getCellularDocuments() {
        return cellularDocuments;
    }

    public void setCellularDocuments(boolean cellularDocuments) {
        editor.putBoolean("media_settings_cellular_documents", cellularDocuments);
        editor.apply();
        this.cellularDocuments = cellularDocuments;
    }

    public boolean getCellularImages() {
        return cellularImages;
    }

    public void setCellularImages(boolean cellularImages) {
        editor.putBoolean("media_settings_cellular_images", cellularImages);
        editor.apply();
        this.cellularImages = cellularImages;
    }

    public boolean getCellularVideos() {
        return cellularVideos;
    }

    public void setCellularVideos(boolean cellularVideos) {
        editor.putBoolean("media_settings_cellular_videos", cellularVideos);
        editor.apply();
        this.cellularVideos = cellularVideos;
    }

    public boolean getWifiAudio() {
        return wifiAudio;
    }

    public void setWifiAudio(boolean wifiAudio) {
        editor.putBoolean("media_settings_wifi_audio", wifiAudio);
        editor.apply();
        this.wifiAudio = wifiAudio;
    }

    public boolean getWifiDocuments() {
        return wifiDocuments;
    }

    public void setWifiDocuments(boolean wifiDocuments) {
        editor.putBoolean("media_settings_wifi_documents", wifiDocuments);
        editor.apply();
        this.wifiDocuments = wifiDocuments;
    }

    public boolean getWifiImages() {
        return wifiImages;
    }

    public void setWifiImages(boolean wifiImages) {
        editor.putBoolean("media_settings_wifi_images", wifiImages);
        editor.apply();
        this.wifiImages = wifiImages;
    }

    public boolean getWifiVideos() {
        return wifiVideos;
    }

    public void setWifiVideos(boolean wifiVideos) {
        editor.putBoolean("media_settings_wifi_videos", wifiVideos);
        editor.apply();
        this.wifiVideos = wifiVideos;
    }

}
