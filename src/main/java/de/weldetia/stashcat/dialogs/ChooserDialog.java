/*
 * Full-screen dialog fragment with a transparent background that lists the option strings from its
 * arguments as tappable rows, under an optional title. Tapping a row gives its index to the
 * listener and then dismisses the dialog. Tapping the background only dismisses it. Subclasses
 * provide the same argument keys and can override setupChooserRows to change how rows react.
 */
package de.weldetia.stashcat.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import de.weldetia.stashcat.R;

public class ChooserDialog extends DialogFragment
{
    /**
     * Protected so subclasses can fill the argument bundle with the same keys.
     */
    protected static String TITLE_KEY = "TITLE";
    protected static String TITLES_KEY = "TITLES";
    /**
     * Kept in a field rather than in the arguments, so a recreated dialog has no listener. Its
     * rows still dismiss.
     */
    private ChooserListener listener;

    /**
     * A null title is left out of the bundle, so setupChooserRows reads its null default and keeps
     * the title row hidden.
     */
    public static ChooserDialog newInstance(@Nullable String title, @NonNull String[] titles)
    {
        ChooserDialog dialog = new ChooserDialog();
        Bundle args = new Bundle();
        if(title != null)
        {
            args.putString(TITLE_KEY, title);
        }
        args.putStringArray(TITLES_KEY, titles);

        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Inflates one row per option into contentView, with rows indexed 0 to n-1 in array order. The
     * title's parent view is made visible only when a title is present.
     */
    protected void setupChooserRows(final View containerView, ViewGroup contentView)
    {
        //region Dismiss the Dialog on click container(background)
        containerView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ChooserDialog.this.dismiss();
            }
        });
        //endregion

        //region Add choosing Options
        final Activity activity = this.getActivity();
        final Bundle args = getArguments();
        String title = args.getString(TITLE_KEY, null);
        //region Add Title if available
        if(title != null)
        {
            TextView titleTV = containerView.findViewById(R.id.titleView);
            titleTV.setText(title);
            ((View)titleTV.getParent()).setVisibility(View.VISIBLE);
        }
        //endregion
        String[] chooserTitles = args.getStringArray(TITLES_KEY);
        if(chooserTitles != null)
        {
            for(int i = 0; i < chooserTitles.length; i++)
            {
                View chooseRow = activity.getLayoutInflater().inflate(R.layout.view_chooser_row, contentView,false);
                TextView textView = chooseRow.findViewById(R.id.textView);
                textView.setText(chooserTitles[i]);
                contentView.addView(chooseRow);
                // A final copy of i, because the click listener cannot capture the changing loop
                // variable.
                final int index = i;
                chooseRow.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(listener != null)
                            listener.onItemClick(v, index);
                        ChooserDialog.this.dismiss();
                    }
                });
            }
        }
        //endregion
    }

    public void setListener(ChooserListener listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_chooser, container, false);

        // Must be called before the dialog's content is shown, which is why it is done here.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        setupChooserRows(view, ((ViewGroup)view.findViewById(R.id.contentView)));

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if(dialog != null)
        {
            Window window = dialog.getWindow();
            if(window != null)
            {
                // A full-size, transparent window lets containerView cover the screen, so taps
                // beside the rows reach its dismiss listener.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    public interface ChooserListener
    {
        void onItemClick(View v, int pos);
    }
}
