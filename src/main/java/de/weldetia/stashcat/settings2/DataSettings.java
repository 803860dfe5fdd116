/*
 * Stores upload image sizes and file auto-update intervals, for Wi-Fi and cellular, in the
 * "settings_data" file. Image sizes are kept on disk as the int from ImageSize.getTypeId and are
 * mapped back with ImageSize.findByKey when the field initializers run. Setters commit and then
 * update the cached field, and reset writes the same fallbacks the initializers use.
 */
package de.weldetia.stashcat.settings2;

import android.content.Context;

import de.weldetia.stashcat.model.enums.AppDefaults;
import de.weldetia.stashcat.model.enums.ImageSize;

public class DataSettings extends SettingsStore {

    /**
     * AppDefaults supplies the int used when nothing is stored, so the cached value is whatever
     * findByKey returns for that int.
     */
    private ImageSize imageSizeWifi =
            ImageSize.findByKey(preferences.getInt("setting_data_upload_image_size_wifi",
                    AppDefaults.DATA_IMAGE_SIZE_WIFI));

    private ImageSize imageSizeCellular =
            ImageSize.findByKey(preferences.getInt("setting_data_upload_image_size_cellular",
                    AppDefaults.DATA_IMAGE_SIZE_CELLULAR));

    /**
     * The fallback is 300 for Wi-Fi and 1800 for cellular, the same two numbers reset writes.
     */
    private long filesWifiUpdateTime = preferences.getLong("setting_auto_update_time_files_wifi",
            300L);

    private long filesCellularUpdateTime =
            preferences.getLong("setting_auto_update_time_files_cellular",
                    1800L);


    DataSettings(Context context) {
        super(context, "settings_data");
    }

    public ImageSize getImageSizeWifi() {
        return imageSizeWifi;
    }

    public void setImageSizeWifi(ImageSize imageSizeWifi) {
        // Calling getTypeId on a null argument throws before anything is written.
        editor.putInt("setting_data_upload_image_size_wifi", imageSizeWifi.getTypeId());
        editor.commit();
        this.imageSizeWifi = imageSizeWifi;
    }

    public ImageSize getImageSizeCellular() {
        return imageSizeCellular;
    }

    public void setImageSizeCellular(ImageSize imageSizeCellular) {
        editor.putInt("setting_data_upload_image_size_cellular", imageSizeCellular.getTypeId());
        editor.commit();
        this.imageSizeCellular = imageSizeCellular;
    }

    public long getFilesWifiUpdateTime() {
        return filesWifiUpdateTime;
    }

    public void setFilesWifiUpdateTime(long filesWifiUpdateTime) {
        editor.putLong("setting_auto_update_time_files_wifi", filesWifiUpdateTime);
        editor.commit();
        this.filesWifiUpdateTime = filesWifiUpdateTime;
    }

    public long getFilesCellularUpdateTime() {
        return filesCellularUpdateTime;
    }

    public void setFilesCellularUpdateTime(long filesCellularUpdateTime) {
        editor.putLong("setting_auto_update_time_files_cellular", filesCellularUpdateTime);
        editor.commit();
        this.filesCellularUpdateTime = filesCellularUpdateTime;
    }

    /**
     * resetAll is ignored. Cellular is reset before Wi-Fi, and each setter commits on its own.
     */
    public void reset(boolean resetAll) {
        setImageSizeCellular(ImageSize.findByKey(AppDefaults.DATA_IMAGE_SIZE_CELLULAR));
        setImageSizeWifi(ImageSize.findByKey(AppDefaults.DATA_IMAGE_SIZE_WIFI));
        setFilesWifiUpdateTime(300L);
        setFilesCellularUpdateTime(1800L);
    }
}
