/*
 * Edits one do-not-disturb rule: a start time, an end time and a set of enabled weekdays. The rule
 * is loaded from DoNotDisturbStore by index, or created fresh when the index is -1. onViewCreated
 * runs bindViews, populateViews, setListeners and updateApplyButton in that order, and the later
 * steps rely on the view fields set by the earlier ones. Row clicks and checkbox changes write
 * straight into the shared doNotDisturb object. Nothing is persisted until the apply menu item
 * calls saveSettings, which stores the rule and leaves the screen.
 */
package de.weldetia.stashcat.settings;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.model.DoNotDisturb;
import de.weldetia.stashcat.model.DoNotDisturbStore;
import de.weldetia.stashcat.utils.DateFormatter;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.Calendar;

public class DoNotDisturbFragment2 extends BaseFragment {

    /**
     * Bundle key that newInstance writes and populateViews reads back.
     */
    private static String KEY_INDEX = "index";


    // views
    private LinearLayout fromDateLayout;
    private LinearLayout toDateLayout;
    private LinearLayout mondayLayout;
    private LinearLayout tuesdayLayout;
    private LinearLayout wednesdayLayout;
    private LinearLayout thursdayLayout;
    private LinearLayout fridayLayout;
    private LinearLayout saturdayLayout;
    private LinearLayout sundayLayout;

    private TextView fromDateText;
    private TextView toDateText;

    private CheckBox mondayCheckBox;
    private CheckBox tuesdayCheckBox;
    private CheckBox wednesdayCheckBox;
    private CheckBox thursdayCheckBox;
    private CheckBox fridayCheckBox;
    private CheckBox saturdayCheckBox;
    private CheckBox sundayCheckBox;

    //Ressources
    private DoNotDisturb doNotDisturb;
    /**
     * Created in populateViews and used again by saveSettings, so saving relies on populateViews
     * having run.
     */
    private DoNotDisturbStore settingsStore;
    /**
     * Stays null until onCreateOptionsMenu runs, which may happen after onViewCreated;
     * updateApplyButton checks for that.
     */
    private MenuItem applyItem;

    /**
     * -1 means a new rule that saveSettings appends; any other value is the position of an
     * existing rule in settingsStore.
     */
    private int index;

    /**
     * One click handler shared by the two time rows and the seven day rows, told apart by
     * comparing the view reference.
     */
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == fromDateLayout) {
                Calendar fromDate = Calendar.getInstance();
                // The picker starts at the time currently shown, parsed back from the label text
                // rather than read from doNotDisturb.
                fromDate.setTime(DateFormatter.parseTime(getContext(), fromDateText.getText().toString()));
                new TimePickerDialog(getContext(), (view, hourOfDay, minute) -> {

                    Calendar newTime = Calendar.getInstance();
                    // Only the hour and minute matter; year, month and day are forced to 0.
                    // Seconds and milliseconds keep the values from getInstance. Picking 22:30
                    // stores HOUR_OF_DAY 22 and MINUTE 30.
                    newTime.set(0, 0, 0, hourOfDay, minute);

                    // The model is updated first, then the label is reformatted, so the next click
                    // parses the new time.
                    doNotDisturb.setStartTime(newTime);
                    fromDateText.setText(DateFormatter.formatTime(getContext(), newTime.getTime()));
                }, fromDate.get(Calendar.HOUR_OF_DAY), fromDate.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
            } else if (v == toDateLayout) {
                Calendar toDate = Calendar.getInstance();
                toDate.setTime(DateFormatter.parseTime(getContext(), toDateText.getText().toString()));
                new TimePickerDialog(getContext(), (view, hourOfDay, minute) -> {

                    Calendar newTime = Calendar.getInstance();
                    newTime.set(0, 0, 0, hourOfDay, minute);


                    doNotDisturb.setEndTime(newTime);
                    toDateText.setText(DateFormatter.formatTime(getContext(), newTime.getTime()));
                }, toDate.get(Calendar.HOUR_OF_DAY), toDate.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
            } else if (v == mondayLayout) {
                // Toggling the checkbox fires dayCheckedListener, so a row click and a direct
                // checkbox tap both update the model through the same path.
                mondayCheckBox.setChecked(!mondayCheckBox.isChecked());
            } else if (v == tuesdayLayout) {
                tuesdayCheckBox.setChecked(!tuesdayCheckBox.isChecked());
            } else if (v == wednesdayLayout) {
                wednesdayCheckBox.setChecked(!wednesdayCheckBox.isChecked());
            } else if (v == thursdayLayout) {
                thursdayCheckBox.setChecked(!thursdayCheckBox.isChecked());
            } else if (v == fridayLayout) {
                fridayCheckBox.setChecked(!fridayCheckBox.isChecked());
            } else if (v == saturdayLayout) {
                saturdayCheckBox.setChecked(!saturdayCheckBox.isChecked());
            } else if (v == sundayLayout) {
                sundayCheckBox.setChecked(!sundayCheckBox.isChecked());
            }
        }
    };

    /**
     * Maps each checkbox to a day slot, 0 for Monday through 6 for Sunday, matching the order
     * populateViews reads.
     */
    private CompoundButton.OnCheckedChangeListener dayCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == mondayCheckBox) {
                doNotDisturb.setDay(0, isChecked);
            } else if (buttonView == tuesdayCheckBox) {
                doNotDisturb.setDay(1, isChecked);
            } else if (buttonView == wednesdayCheckBox) {
                doNotDisturb.setDay(2, isChecked);
            } else if (buttonView == thursdayCheckBox) {
                doNotDisturb.setDay(3, isChecked);
            } else if (buttonView == fridayCheckBox) {
                doNotDisturb.setDay(4, isChecked);
            } else if (buttonView == saturdayCheckBox) {
                doNotDisturb.setDay(5, isChecked);
            } else if (buttonView == sundayCheckBox) {
                doNotDisturb.setDay(6, isChecked);
            }
            // Runs after every change, so clearing the last checked day at once dims the apply
            // icon and shows the dialog.
            updateApplyButton();
        }
    };

    /**
     * Stores the index in the arguments bundle so that it is still available if the fragment is
     * recreated.
     */
    public static DoNotDisturbFragment2 newInstance(int index) {
        Bundle args = new Bundle();
        args.putInt(KEY_INDEX, index);

        DoNotDisturbFragment2 fragment = new DoNotDisturbFragment2();
        fragment.setArguments(args);

        return fragment;
    }

    private void populateViews() {
        // A new store is built on every populate; its list is what index refers to.
        settingsStore = new DoNotDisturbStore(getContext());

        Bundle args = getArguments();
        if (args != null) {
            // With no arguments the index keeps its field default of 0, so the first stored rule
            // is loaded rather than a new one.
            index = args.getInt(KEY_INDEX);
        }
        if (index == -1) {
            // A new rule starts with all seven days enabled, and its start and end are both the
            // current time.
            boolean[] days = {true, true, true, true, true, true, true};
            Calendar from = Calendar.getInstance();
            Calendar to = Calendar.getInstance();
            doNotDisturb = new DoNotDisturb(days, from, to);
        } else {
            // The returned object is edited in place by the listeners and handed back to
            // settingsStore.set on save.
            doNotDisturb = settingsStore.get(index);
        }

        // display from and to time
        fromDateText.setText(DateFormatter.formatTime(getContext(), doNotDisturb.getStartTime().getTime()));
        toDateText.setText(DateFormatter.formatTime(getContext(), doNotDisturb.getEndTime().getTime()));

        // show the enabled days, monday (0) to sunday (6)
        mondayCheckBox.setChecked(doNotDisturb.isDayEnabled(0));
        tuesdayCheckBox.setChecked(doNotDisturb.isDayEnabled(1));
        wednesdayCheckBox.setChecked(doNotDisturb.isDayEnabled(2));
        thursdayCheckBox.setChecked(doNotDisturb.isDayEnabled(3));
        fridayCheckBox.setChecked(doNotDisturb.isDayEnabled(4));
        saturdayCheckBox.setChecked(doNotDisturb.isDayEnabled(5));
        sundayCheckBox.setChecked(doNotDisturb.isDayEnabled(6));
    }

    /**
     * Must run before populateViews and setListeners, which dereference these fields. Day rows get
     * the click listener here, but the checkboxes are wired up only later.
     */
    private void bindViews() {
        fromDateLayout = findView(R.id.ll_from_date);
        fromDateLayout.setOnClickListener(dateClickListener);
        toDateLayout = findView(R.id.ll_to_date);
        toDateLayout.setOnClickListener(dateClickListener);
        mondayLayout = findView(R.id.ll_monday);
        mondayLayout.setOnClickListener(dateClickListener);
        mondayCheckBox = findView(R.id.cb_monday);
        tuesdayLayout = findView(R.id.ll_tuesday);
        tuesdayLayout.setOnClickListener(dateClickListener);
        tuesdayCheckBox = findView(R.id.cb_thuesday);
        wednesdayLayout = findView(R.id.ll_wednesday);
        wednesdayLayout.setOnClickListener(dateClickListener);
        wednesdayCheckBox = findView(R.id.cb_wednesday);
        thursdayLayout = findView(R.id.ll_thunderday);
        thursdayLayout.setOnClickListener(dateClickListener);
        thursdayCheckBox = findView(R.id.cb_thunderday);
        fridayLayout = findView(R.id.ll_friday);
        fridayLayout.setOnClickListener(dateClickListener);
        fridayCheckBox = findView(R.id.cb_friday);
        saturdayLayout = findView(R.id.ll_saturday);
        saturdayLayout.setOnClickListener(dateClickListener);
        saturdayCheckBox = findView(R.id.cb_saturday);
        sundayLayout = findView(R.id.ll_sunday);
        sundayLayout.setOnClickListener(dateClickListener);
        sundayCheckBox = findView(R.id.cb_sunday);
        fromDateText = findView(R.id.tv_from_date);
        toDateText = findView(R.id.tv_to_date);
    }

    /**
     * Runs after populateViews, so the initial setChecked calls do not reach setDay or trigger the
     * minimum-one-day dialog.
     */
    private void setListeners() {
        mondayCheckBox.setOnCheckedChangeListener(dayCheckedListener);
        tuesdayCheckBox.setOnCheckedChangeListener(dayCheckedListener);
        wednesdayCheckBox.setOnCheckedChangeListener(dayCheckedListener);
        thursdayCheckBox.setOnCheckedChangeListener(dayCheckedListener);
        fridayCheckBox.setOnCheckedChangeListener(dayCheckedListener);
        saturdayCheckBox.setOnCheckedChangeListener(dayCheckedListener);
        sundayCheckBox.setOnCheckedChangeListener(dayCheckedListener);
    }

    /**
     * With no applyItem yet this does nothing. Otherwise the icon alpha shows whether at least one
     * day is enabled.
     */
    private void updateApplyButton() {
        if (applyItem != null) {
            if (doNotDisturb.hasAnyDay()) {
                applyItem.setEnabled(true);
                applyItem.getIcon().setAlpha(255);
            } else {
                applyItem.setEnabled(true);
                // 76 out of 255 is about 30% opacity. The item itself still receives
                // setEnabled(true), and the dialog explains why.
                applyItem.getIcon().setAlpha(76);
                showMinOneDayError();
            }
        }
    }

    /**
     * Chooses add or set by the same index that populateViews used, then returns to the previous
     * screen.
     */
    private void saveSettings() {
        if (index == -1) {
            settingsStore.add(doNotDisturb);
        } else {
            settingsStore.set(index, doNotDisturb);
        }
        if (getActivity() != null) {
            // Closes this screen with a back press once the rule has been stored.
            getActivity().onBackPressed();
        } else {
            StashLog.d(screenTag, "activity was null");
        }
    }

    private void showMinOneDayError() {
        if (getActivity() != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(getString(R.string.note));
            dialogBuilder.setMessage(getString(R.string.note_min_one_day));
            dialogBuilder.setPositiveButton(getString(R.string.ok), null);
            dialogBuilder.create().show();
        } else {
            StashLog.d(screenTag, "activity was null");
        }
    }

    /**
     * Also reached because onViewCreated calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Removes any items already in the menu, so only the inflated apply action is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_create_chan, menu);
        // Keeps a reference so that updateApplyButton can change the item's icon later.
        applyItem = menu.findItem(R.id.action_apply);
        applyItem.setOnMenuItemClickListener(menuItem -> {
            saveSettings();
            return true;
        });
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dnd_setting, container, false);
    }

    /**
     * The home arrow configured in onViewCreated behaves like a back press and does not save the
     * rule.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                } else {
                    StashLog.d(screenTag, "activity was null");
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets up the action bar, then fills the form.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        ActionBar actionBar = null;

        TopBarActivity topBarActivity = (TopBarActivity) getActivity();
        if (topBarActivity != null) {
            actionBar = topBarActivity.getSupportActionBar();
        } else {
            StashLog.d(screenTag, "topBarActivity was null");
        }

        // The form is bound and filled only when an action bar is available. Without one, the
        // views keep their layout defaults and have no listeners.
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.do_not_disturb));
            actionBar.setDisplayShowCustomEnabled(false);
            bindViews();
            populateViews();
            setListeners();
            // At this point applyItem may still be null, in which case this call does nothing.
            updateApplyButton();
        }
    }

}
