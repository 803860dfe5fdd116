/*
 * Decodes, rotates, scales and compresses bitmaps. The rotation comes either from a file's EXIF
 * orientation tag or from an angle the caller passes, and each rotation recycles the source bitmap
 * and returns a new one. Stream input is decoded by decodeStream, can be scaled so its longer side
 * matches a target length, and is encoded to PNG or JPEG bytes; failures are logged and give null.
 */
package de.weldetia.stashcat.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import de.heinkingmedia.stashcat.stashlog.StashLog;

public class ImageUtils {

    private static String TAG = ImageUtils.class.getSimpleName();

    /**
     * Maps the EXIF orientation tag to clockwise degrees of 90, 180 or 270; mirrored, normal and
     * undefined orientations, and any read error, give 0.
     */
    public static int getExifRotation(String path) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            StashLog.error(TAG, Log.getStackTraceString(ex));
        }

        return rotation;
    }

    @Nullable
    public static Bitmap rotateBitmap(@Nullable Bitmap bitmap, int rotDegrees) {
        if (rotDegrees != 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotDegrees);
            Bitmap old = bitmap;
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            old.recycle();
        }
        return bitmap;
    }

    @Nullable
    public static Bitmap rotateBitmapByExif(Bitmap bitmap, File file) {
        try {
            // This ExifInterface is built and discarded, so its only effect is logging an error
            // when the file cannot be read; the rotation is read again through getExifRotation.
            new ExifInterface(file.getPath());
        } catch (Exception ex) {
            StashLog.error(TAG, Log.getStackTraceString(ex));
        }
        int rotation = getExifRotation(file.toString());
        return rotateBitmap(bitmap, rotation);
    }

    @Nullable
    public static Bitmap loadRotatedBitmap(File file) {
        // Decodes at full size; a file that cannot be decoded gives null, which rotateBitmap
        // passes through.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return rotateBitmapByExif(bitmap, file);
    }

    /**
     * Encodes to PNG or JPEG in memory and returns null if compression throws; for PNG the quality
     * argument has no effect because PNG is lossless.
     */
    private static byte[] compressBitmap(Bitmap bitmap,
                                         @SuppressWarnings("SameParameterValue") int quality,
                                         boolean png) {
        byte[] data = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, baos);
            StashLog.info(TAG, "CompressFormat: %s", png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
            data = baos.toByteArray();
            baos.close();
        } catch (Exception ex) {
            StashLog.error(TAG, Log.getStackTraceString(ex));
        }
        return data;
    }

    public static byte[] compressStream(InputStream is, int rotDegrees) {
        // Always PNG, so the quality of 0 does not lower image quality; a stream that cannot be
        // decoded gives null through the exception caught in compressBitmap.
        return compressBitmap(decodeStream(is, rotDegrees), 0, true);
    }

    /**
     * @param is       der InputStream, der das Bild repraesentiert
     * @param newSize  die Laenge der laengeren Seite des skalierten Bildes
     * @param rotation das Bild controlled rotieren, ohne EXIF beruecksichtigen zu muessen
     * @param isPNG    ist es ein PNG Bild?
     * @return ByteArray oder null
     */
    @SuppressWarnings("SameParameterValue")
    @Nullable
    public static byte[] scaleAndCompress(InputStream is, int newSize, int rotation, boolean isPNG) {
        // The rotation is applied during decoding, before scaling, so the width and height below
        // are already the rotated ones.
        Bitmap bitmap = decodeStream(is, rotation);
        byte[] data = null;

        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Scales the longer side to newSize and keeps the aspect ratio: 3000x2000 with newSize
            // 1000 becomes 1000x666, the cast truncating 666.67.
            if (height > width)     // portrait
            {
                width = (int) ((((float) width) / height) * newSize);
                height = newSize;
            } else if (width > height)      // landscape
            {
                height = (int) ((((float) height) / width) * newSize);
                width = newSize;
            } else if (height == width)      // quadratisch
            {
                height = newSize;
                width = newSize;
            } else              // unbekannt
            {
                height = -1;
                width = -1;
            }

            // With filtering off, scaling uses nearest-neighbor sampling.
            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            // Quality 90 applies to JPEG; PNG output ignores it.
            data = compressBitmap(newBitmap, 90, isPNG);
        }
        return data;
    }

    @Nullable
    public static Bitmap decodeStream(InputStream is,
                                      int rotDegrees)     // der dazu notwendige Rotationswinkel
    {
        // A decode exception is logged and leaves null, which rotateBitmap passes through.
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception ex) {
            StashLog.error(TAG, Log.getStackTraceString(ex));
        }
        return rotateBitmap(bitmap, rotDegrees);
    }
}
