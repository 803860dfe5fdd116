/*
 * Declares the image MIME types to the keyboard in onCreateInputConnection and wraps the
 * connection so that committed content reaches a callback. The callback refuses content while no
 * ImageContentListener is set. It obtains read permission for the content URI when the keyboard
 * asks for it. It then forwards the content to the first listener method whose type the
 * description carries, checking GIF, PNG, JPEG, WebP and BMP in that order.
 */
package de.weldetia.stashcat.customs.gifview;

import android.content.Context;
import android.os.Build;
import android.support.v13.view.inputmethod.EditorInfoCompat;
import android.support.v13.view.inputmethod.InputConnectionCompat;
import android.support.v13.view.inputmethod.InputContentInfoCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Text input that also accepts images a keyboard commits (GIF, PNG, JPEG, WebP, BMP) and hands
 * them to the ImageContentListener by type.
 */
public class EditTextFileSupport extends AppCompatEditText {

    /**
     * Told to the keyboard as the types this field accepts; the dispatch in the wrapper checks the
     * same types.
     */
    private static final String[] MIME_TYPES = {"image/gif", "image/png", "image/jpeg", "image/webp", "image/bmp"};

    private ImageContentListener imeContentHandler;

    /**
     * Each method returns whether the content was taken.
     */
    public interface ImageContentListener {
        boolean onGifCommitted(InputContentInfoCompat inputContentInfo);

        boolean onPngCommitted(InputContentInfoCompat inputContentInfo);

        boolean onJpgCommitted(InputContentInfoCompat inputContentInfo);

        boolean onWebpCommitted(InputContentInfoCompat inputContentInfo);

        boolean onBmpCommitted(InputContentInfoCompat inputContentInfo);
    }

    public EditTextFileSupport(Context context) {
        super(context);
    }

    public EditTextFileSupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextFileSupport(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImeContentHandler(ImageContentListener imeContentHandler) {
        this.imeContentHandler = imeContentHandler;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection inputConnection = super.onCreateInputConnection(editorInfo);
        // Without a base connection no wrapper is built, and the keyboard gets no content types.
        if (inputConnection == null) {
            return null;
        }
        EditorInfoCompat.setContentMimeTypes(editorInfo, MIME_TYPES);
        // Returning false tells the keyboard the content was not taken.
        return InputConnectionCompat.createWrapper(inputConnection, editorInfo, (info, flags, opts) -> {
            if (imeContentHandler == null) {
                return false;
            }
            // requestPermission is only tried on API 25 and later, and only when the keyboard set
            // the grant flag. A failure refuses the content instead of handing the listener a URI
            // it may not be able to read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                    && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    info.requestPermission();
                } catch (Exception e) {
                    return false;
                }
            }
            // A description carrying several types goes to the first match, so GIF wins over PNG.
            if (info.getDescription().hasMimeType("image/gif")) {
                return imeContentHandler.onGifCommitted(info);
            } else if (info.getDescription().hasMimeType("image/png")) {
                return imeContentHandler.onPngCommitted(info);
            } else if (info.getDescription().hasMimeType("image/jpeg")) {
                return imeContentHandler.onJpgCommitted(info);
            } else if (info.getDescription().hasMimeType("image/webp")) {
                return imeContentHandler.onWebpCommitted(info);
            } else if (info.getDescription().hasMimeType("image/bmp")) {
                return imeContentHandler.onBmpCommitted(info);
            }
            return false;
        });
    }
}
