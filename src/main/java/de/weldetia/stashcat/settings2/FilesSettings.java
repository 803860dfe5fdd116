/*
 * Keeps cached file-list strings in the "files_settings" file. Setters apply the write
 * asynchronously and then update the field.
 */
package de.weldetia.stashcat.settings2;

import android.content.Context;

import de.weldetia.stashcat.model.enums.AppDefaults;

class FilesSettings extends SettingsStore {

    /**
     * null is the fallback when nothing is stored, while reset writes the AppDefaults strings, so
     * a reset store and a fresh one can differ.
     */
    private String galleryLists = preferences.getString("files_gallery_lists", null);
    private String cloudList = preferences.getString("files_cloud_list", null);
    private String cloudTree = preferences.getString("files_cloud_tree", null);

    FilesSettings(Context context) {
        super(context, "files_settings");
    }

    public String getGalleryLists() {
        return galleryLists;
    }

    public void setGalleryLists(String galleryLists) {
        editor.putString("files_gallery_lists", galleryLists);
        editor.apply();
        this.galleryLists = galleryLists;
    }

    /**
     * resetAll is ignored.
     */
    public void reset(boolean resetAll) {
        setCloudList(AppDefaults.FILES_CLOUD_LIST);
        setGalleryLists(AppDefaults.FILES_GALLERY_LISTS);
    }

    public void setCloudList(String cloudList) {
        editor.putString("files_cloud_list", cloudList);
        editor.apply();
        this.cloudList = cloudList;
    }
}
