package ru.zallavex.btcounter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

/**
 * Picks an hour and a minute, starting from the "hour" and "minute" arguments. The picked time
 * goes to the parent fragment's Listener together with the "type" argument, which tells the parent
 * which time was edited.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private Listener mListener;

    interface Listener {
        void onTimeSet(int type, int hour, int minute);
    }

    public TimePickerFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new TimePickerDialog(getActivity(), this, args.getInt("hour"), args.getInt("minute"), true);
    }

    /**
     * The parent fragment must implement Listener.
     */
    @Override
    public void onStart() {
        super.onStart();
        Fragment parent = getParentFragment();
        try {
            mListener = (Listener) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException(parent.toString() + " must implement TimePickerFragment.Listener");
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        mListener.onTimeSet(getArguments().getInt("type"), hourOfDay, minute);
    }
}
