/*
 * Holds the activity, account settings and a context themed with AlertDialogTheme for the
 * permission dialogs built on it. inflateDialog builds the standard view of asset image, title and
 * message, and sets the preview fields that resizeViews sizes. Subclasses with their own layout
 * must set preview and previewArea themselves before calling resizeViews. buildStyledText bolds
 * the word "stashcat" in a message string.
 */
package de.weldetia.stashcat.permissiondialogs;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.annotation.StringRes;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.InputStream;

/**
 * Base for dialogs with a preview image, a title and a message.
 */
class PermissionDialog {
    private static final String TAG = PermissionDialog.class.getSimpleName();

    /**
     * Package-private so that subclasses and inflateDialog can assign them. resizeViews sizes them
     * only once both preview and previewArea are set.
     */
    ImageView preview;
    LinearLayout previewArea;
    ImageView infoIcon;

    protected SettingsManager account;
    protected Activity activity;
    protected ContextThemeWrapper themedContext;

    PermissionDialog(final Activity activity) {
        this.activity = activity;
        this.account = App.getFileCache();
        this.themedContext = new ContextThemeWrapper(activity, R.style.AlertDialogTheme);
    }

    /**
     * Example: "Use stashcat now" gives start 4 and end 12, which bolds "stashcat". If the word is
     * absent, start and end are both 0 and the span covers no text.
     */
    SpannableString buildStyledText(@StringRes final int stringRes) {
        final String text = activity.getString(stringRes);
        int startIndex = text.indexOf("stashcat");
        if (startIndex < 0) {
            startIndex = 0;
        }
        final int endIndex = startIndex > 0 ? startIndex + "stashcat".length() : 0;
        final SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, 0);
        return spannableString;
    }

    View inflateDialog(final String drawableName, final int titleId, final int textId) {
        InputStream imageInputStream = null;
        try {
            // On failure the error is logged and the stream stays null, and the view is still
            // inflated and returned.
            imageInputStream = activity.getAssets().open("images/" + drawableName);
        } catch (final Exception e) {
            StashLog.error(TAG, e.getMessage());
        }
        final View view = View.inflate(activity, R.layout.dialog_permission_request, null);
        this.preview = (ImageView) view.findViewById(R.id.iv_preview);
        final TextView title = (TextView) view.findViewById(R.id.tv_title);
        final TextView message = (TextView) view.findViewById(R.id.tv_message);
        this.previewArea = (LinearLayout) view.findViewById(R.id.ll_bluearea);
        // Called after preview and previewArea are assigned, since it does nothing while either is
        // null.
        resizeViews();
        this.preview.setImageBitmap(BitmapFactory.decodeStream(imageInputStream));
        title.setText(titleId);
        message.setText(buildStyledText(textId));
        return view;
    }

    void resizeViews() {
        if (preview != null && previewArea != null) {
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Uses 0.9 × 0.4 = 0.36 of the screen height. For example, 1920 pixels gives 1728 ×
            // 0.4 = 691.2, which is truncated to 691 for both views.
            final int height = (int) (displayMetrics.heightPixels * 0.9 * 0.4);
            previewArea.getLayoutParams().height = height;
            preview.getLayoutParams().height = height;
        }
    }

}
