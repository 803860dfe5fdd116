package life.knowledge4.videotrimmer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

/**
 * Stand-in for K4LVideoTrimmer's view (the library is not served; trimming needs a video
 * decoder). It shows no video timeline, only the library's save and cancel buttons (ids btSave and
 * btCancel from the app's resources). Save hands the source video back untrimmed; cancel reports
 * the cancel action.
 */
public class K4LVideoTrimmer extends FrameLayout {

    private Uri videoUri;
    private OnTrimVideoListener onTrimVideoListener;

    public K4LVideoTrimmer(Context context) {
        this(context, null);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(button(context, "btCancel", v -> {
            if (onTrimVideoListener != null) {
                onTrimVideoListener.cancelAction();
            }
        }), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(button(context, "btSave", v -> {
            if (onTrimVideoListener != null && videoUri != null) {
                onTrimVideoListener.getResult(videoUri);
            }
        }), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private static Button button(Context context, String idName, View.OnClickListener listener) {
        Button button = new Button(context);
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        button.setId(id != 0 ? id : View.generateViewId());
        button.setOnClickListener(listener);
        return button;
    }

    /** Nothing is trimmed, so the whole video is handed back whatever its length. */
    public void setMaxDuration(int maxDuration) {
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        this.onTrimVideoListener = onTrimVideoListener;
    }

    public void setVideoURI(Uri videoURI) {
        this.videoUri = videoURI;
    }

    /** No trimming task is ever running, so there is nothing to cancel. */
    public void destroy() {
    }
}
