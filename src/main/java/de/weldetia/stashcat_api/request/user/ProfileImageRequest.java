package de.weldetia.stashcat_api.request.user;

import android.graphics.Bitmap;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.io.ByteArrayOutputStream;

/**
 * The new profile image, sent as a JPEG in a multipart form together with the client key and the
 * device id.
 */
public class ProfileImageRequest extends BaseRequest
{
    private final Bitmap image;

    public ProfileImageRequest(Bitmap image)
    {
        this.image = image;
    }

    public String getClientKey()
    {
        return ApiSettings.getSessionKey();
    }

    public String getDeviceId()
    {
        return ApiSettings.getDeviceId();
    }

    public byte[] getImageData()
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }
}
