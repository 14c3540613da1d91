/*
 * Shows the open and close working times as HH:MM, lets the user change them with a time picker
 * dialog, and asks the host to save them. A picked time updates the local copy, redraws the fields
 * with the save button enabled, and is reported to the host Listener. The save button only calls
 * onSaveRequest; the host writes the value and later calls setWorkingTime with the outcome, which
 * decides whether save stays enabled.
 */
package ru.zallavex.btcounter;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import ru.zallavex.btcounter.CounterGatt.SettingsService.Time;
import ru.zallavex.btcounter.CounterGatt.SettingsService.WorkingTimeCharacteristic.WorkingTime;

public class SettingsFragment extends Fragment implements TimePickerFragment.Listener {
    /**
     * The tag travels to the picker as its "type" argument and returns in onTimeSet, telling which
     * of the two times was picked.
     */
    private static final int SETTINGS_OPEN_TIME_DIALOG_TAG = 0;
    private static final int SETTINGS_CLOSE_TIME_DIALOG_TAG = 1;

    /**
     * Zero-pads hours and minutes; for example, 9 and 5 give "09:05".
     */
    private static final String TIME_FORMAT = "%1$02d:%2$02d";

    private TextView mOpenTimeTextView;
    private TextView mCloseTimeTextView;
    private Button mSaveButton;

    private WorkingTime mWorkingTime = new WorkingTime();
    private boolean mIsSaved = true;

    private Listener mListener;
    interface Listener {
        void onWorkingTimeChanged(WorkingTime workingTime);
        void onSaveRequest();
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    /**
     * The host is cast to Listener here, and a failed cast is rethrown with a clearer message. The
     * views are found through the activity, which works only once this fragment's layout is
     * attached to it. The save button starts disabled, and displayWorkingTime then sets it from
     * mIsSaved.
     */
    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        try {
            mListener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SettingsFragment.Listener");
        }
        mOpenTimeTextView = activity.findViewById(R.id.settings_open_time_textview);
        mOpenTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsTimePickerFragment(mWorkingTime.openTime, SETTINGS_OPEN_TIME_DIALOG_TAG);
            }
        });

        mCloseTimeTextView = activity.findViewById(R.id.settings_close_time_textview);
        mCloseTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsTimePickerFragment(mWorkingTime.closeTime, SETTINGS_CLOSE_TIME_DIALOG_TAG);
            }
        });

        mSaveButton = activity.findViewById(R.id.settings_save_button);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSaveRequest();
            }
        });
        mSaveButton.setEnabled(false);

        displayWorkingTime();
    }

    /**
     * Times that fail isValid are ignored, so the shown values and saved flag stay as they were.
     */
    void setWorkingTime(WorkingTime workingTime, boolean isSaved) {
        if (workingTime.openTime.isValid() && workingTime.closeTime.isValid()) {
            mWorkingTime = workingTime;
            mIsSaved = isSaved;
            displayWorkingTime();
        }
    }

    /**
     * Skipped while detached; it uses the views found in onStart, so it needs onStart to have run
     * first.
     */
    void displayWorkingTime() {
        Activity activity = getActivity();
        if (activity != null) {
            mOpenTimeTextView.setText(
                    String.format(Locale.getDefault(), TIME_FORMAT, mWorkingTime.openTime.hours, mWorkingTime.openTime.minutes));
            mCloseTimeTextView.setText(
                    String.format(Locale.getDefault(), TIME_FORMAT, mWorkingTime.closeTime.hours, mWorkingTime.closeTime.minutes));

            mSaveButton.setEnabled(!mIsSaved);
        }
    }

    /**
     * The picker opens at the current hour and minute; seconds are not passed.
     */
    private void showSettingsTimePickerFragment(Time time, int tag) {
        DialogFragment dialogFragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt("hour", time.hours);
        args.putInt("minute", time.minutes);
        args.putInt("type", tag);
        dialogFragment.setArguments(args);
        FragmentManager fragmentManager = getChildFragmentManager();
        dialogFragment.show(fragmentManager, "settings_time_picker_fragment");
    }

    @Override
    public void onTimeSet(int type, int hour, int minute) {
        // This is the same object as mWorkingTime, so the field is changed in place. A picked time
        // always has 0 seconds. An unknown type changes neither time but still marks the value
        // unsaved and notifies the host.
        WorkingTime workingTime = mWorkingTime;
        Time time = new Time(hour, minute, 0);
        if (type == SETTINGS_OPEN_TIME_DIALOG_TAG) {
            workingTime.openTime = time;
        } else if (type == SETTINGS_CLOSE_TIME_DIALOG_TAG) {
            workingTime.closeTime = time;
        }
        setWorkingTime(workingTime, false);
        mListener.onWorkingTimeChanged(workingTime);
    }
}
