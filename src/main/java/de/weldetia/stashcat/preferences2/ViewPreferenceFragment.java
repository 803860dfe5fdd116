/*
 * Shows the view settings screen, where three rows open single-choice dialogs for sort field, sort
 * order and chat badge mode, and two switches write a highlight flag and a hide-muted flag.
 * onViewCreated sets up the action bar, binds the rows and switches to one shared click listener,
 * and then fills every label and switch from the SettingsManager returned by App.getFileCache().
 * Each dialog preselects the current value's type id as the list index and stores the checked
 * position on OK. Refreshing a sort label also calls UserManager.update, and refreshing the badge
 * label makes UnreadBadgeManager post the unread state.
 */
package de.weldetia.stashcat.preferences2;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.customs.UnreadBadgeManager;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.model.enums.ChatBadgeMode;
import de.weldetia.stashcat.model.enums.SortField;
import de.weldetia.stashcat.model.enums.SortOrder;
import de.weldetia.stashcat.settings2.SettingsManager;

public class ViewPreferenceFragment extends BaseFragment {


    private TextView sortByText;
    private TextView sortOrderText;
    private TextView badgeText;
    private LinearLayout badgeLayout;
    private LinearLayout sortByLayout;
    private LinearLayout sortOrderLayout;
    private SwitchCompat highlightSwitch;
    private SwitchCompat hideMutedSwitch;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_preference_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // The cast requires the host activity to be a TopBarActivity; any other host throws
        // ClassCastException here.
        final ActionBar supportActionBar = ((TopBarActivity) getActivity()).getSupportActionBar();


        // All view binding and initial filling happen inside this check. Without a support action
        // bar the fields stay null and no click listener is attached to any row or switch.
        if (supportActionBar != null) {
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            supportActionBar.setDisplayHomeAsUpEnabled(true);

            supportActionBar.setTitle(getText(R.string.pref_view));
            supportActionBar.setDisplayShowCustomEnabled(false);


            badgeLayout = (LinearLayout) findView(R.id.ll_badge_chat);
            badgeLayout.setOnClickListener(clickListener);
            sortByLayout = (LinearLayout) findView(R.id.ll_sort_by);
            sortByLayout.setOnClickListener(clickListener);
            sortOrderLayout = (LinearLayout) findView(R.id.ll_sort_order);
            sortOrderLayout.setOnClickListener(clickListener);

            sortByText = (TextView) findView(R.id.tv_sort_by_result);
            sortOrderText = (TextView) findView(R.id.tv_sort_order_result);
            badgeText = (TextView) findView(R.id.tv_badge_chat);
            highlightSwitch = (SwitchCompat) findView(R.id.switch_highlight_message);
            highlightSwitch.setOnClickListener(clickListener);
            hideMutedSwitch = (SwitchCompat) findView(R.id.switch_hide_muted_chats);
            hideMutedSwitch.setOnClickListener(clickListener);


            // updateSortByText and updateSortOrderText each call UserManager.update, so every
            // creation of this view triggers that update twice.
            updateSortByText();
            updateSortOrderText();
            updateBadgeText();
            updateHighlightSwitch();
            updateHideMutedSwitch();

        }


    }


    /**
     * Fetched once when the fragment instance is constructed, while the dialogs below call
     * App.getFileCache() again each time they open.
     */
    private SettingsManager settings = App.getFileCache();

    /**
     * One listener serves all five views and tells them apart by reference. The rows open dialogs,
     * and the switches store their checked state directly, because a SwitchCompat has already
     * toggled by the time its click listener runs.
     */
    @SuppressWarnings("ConstantConditions")
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == sortByLayout) {
                showSortByDialog();
            } else if (v == sortOrderLayout) {
                showSortOrderDialog();
            } else if (v == badgeLayout) {
                showBadgeDialog();
            } else if (v == highlightSwitch) {
                settings.setHighlightFound(highlightSwitch.isChecked());
            } else if (v == hideMutedSwitch) {
                settings.getUiSettings().setHideMutedChats(hideMutedSwitch.isChecked());
            }
        }
    };

    private void showSortByDialog() {
        // The stored filter's type id doubles as the preselected list index, so keys 0 and 1 must
        // match positions 0 and 1 of the item array below.
        int oldType = App.getFileCache().getNotificationFilter().getTypeId();

        new AlertDialog.
                Builder(getActivity())
                .setTitle(getString(R.string.sort_list))
                .setSingleChoiceItems(new String[]{
                        SortField.findByKey(0).getText(getActivity()),
                        SortField.findByKey(1).getText(getActivity())},
                        oldType,
                        (dialog, which) -> {
                        })

                .setOnCancelListener(dialog -> {
                })
                .setNegativeButton(getString(R.string.abort), (dialog, which) -> {
                })
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    // The item listener above does nothing, so the choice is read from the list's
                    // checked row only when OK is pressed; Abort or cancel leaves the setting as
                    // it was.
                    int checked = alertDialog.getListView().getCheckedItemPosition();
                    // The value is stored even when it is unchanged. Only the label refresh and
                    // UserManager.update are skipped when the user confirms the old choice.
                    App.getFileCache().setNotificationType(SortField.findByKey(checked));
                    if (checked != oldType) {
                        updateSortByText();
                    }

                }).create()
                .show();

    }

    private void showSortOrderDialog() {
        // Same pattern as the sort-by dialog: the type id of the stored order is the preselected
        // index.
        int oldType = App.getFileCache().getNotificationSortOrder().getTypeId();

        new AlertDialog.
                Builder(getActivity())
                .setTitle(getString(R.string.sort_order))
                .setSingleChoiceItems(new String[]{
                        SortOrder.findByKey(0).getText(getActivity()),
                        SortOrder.findByKey(1).getText(getActivity())},
                        oldType,
                        (dialog, which) -> {
                        })

                .setOnCancelListener(dialog -> {
                })
                .setNegativeButton(getString(R.string.abort), (dialog, which) -> {
                })
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    int checked = alertDialog.getListView().getCheckedItemPosition();
                    // Sort order is stored as the raw list position, while the sort field is first
                    // mapped through SortField.findByKey.
                    App.getFileCache().setSortOrder(checked);
                    if (checked != oldType) {
                        updateSortOrderText();
                    }

                }).create()
                .show();

    }

    private void showBadgeDialog() {
        // Captured before any tap writes a new badge source, so it is the value that Abort, cancel
        // and the OK comparison all rely on.
        int oldType = App.getFileCache().getNotificationBadge().getTypeId();

        new AlertDialog.
                Builder(getActivity())
                .setTitle(getString(R.string.chat_notification_badge))
                .setSingleChoiceItems(new String[]{
                        ChatBadgeMode.findByKey(0).getText(getActivity()),
                        ChatBadgeMode.findByKey(1).getText(getActivity())

                },
                        oldType,
                        (dialog, which) -> {
                            // In this dialog, tapping an item stores the badge source immediately;
                            // Abort or cancel restores the value held when the dialog opened.
                            App.getFileCache().setBadgeSource(which);

                        })

                .setOnCancelListener(dialog -> {
                    App.getFileCache().setBadgeSource(oldType);
                })
                .setNegativeButton(getString(R.string.abort), (dialog, which) -> {
                    App.getFileCache().setBadgeSource(oldType);

                })
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    int checked = alertDialog.getListView().getCheckedItemPosition();
                    // A tap has already stored the source, so this write repeats it. The check
                    // limits the label refresh and the unread repost to a real change: with old 0
                    // and checked 1 both run, and with checked 0 neither runs.
                    if (checked != oldType) {
                        App.getFileCache().setBadgeSource(checked);
                        updateBadgeText();
                    }

                }).create()
                .show();

    }

    /**
     * Besides the label, every sort change shown here triggers UserManager.update.
     */
    private void updateSortByText() {
        sortByText.setText(settings.getNotificationFilter().getText((getActivity())));
        UserManager.INSTANCE.update();
    }

    private void updateSortOrderText() {
        sortOrderText.setText(settings.getNotificationSortOrder().getText(getActivity()));
        UserManager.INSTANCE.update();
    }

    /**
     * Besides the label, a badge change makes UnreadBadgeManager post the unread state again.
     */
    private void updateBadgeText() {
        badgeText.setText(settings.getNotificationBadge().getText(getActivity()));
        UnreadBadgeManager.INSTANCE.postUnread();
    }

    private void updateHighlightSwitch() {
        highlightSwitch.setChecked(settings.isNotificationMuted());
    }
    /**
     * Reads the same UI settings object that the click listener writes when this switch is tapped.
     */
    private void updateHideMutedSwitch() {
        hideMutedSwitch.setChecked(settings.getUiSettings().isHideMutedChats());
    }

}
