/*
 * Hosts a bottom-navigation screen for one counter device and keeps a Communication link to it
 * while the activity is started and for DISCONNECT_DELAY after it stops. Device replies arrive
 * through mCommunicationCallback. They are cached in fields (today count, day and week stats,
 * working time, saved flag) and pushed into whichever tab fragment is shown. displayFragment lets
 * each display method fill a newly shown tab from the same cache. After a connect, onConnected
 * enables count notifications, requests every read and writes the phone's clock time. The settings
 * and debug fragments report back through their Listener interfaces, which update the cache or
 * forward writes.
 */
package ru.zallavex.btcounter;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;

import ru.zallavex.btcounter.CounterGatt.DataService.DayStatCharacteristic;
import ru.zallavex.btcounter.CounterGatt.DataService.WeekStatCharacteristic;
import ru.zallavex.btcounter.CounterGatt.SettingsService.Time;
import ru.zallavex.btcounter.CounterGatt.SettingsService.WorkingTimeCharacteristic;
import ru.zallavex.btcounter.CounterGatt.SettingsService.WorkingTimeCharacteristic.WorkingTime;

public class MainActivity extends AppCompatActivity
        implements SettingsFragment.Listener, DebugFragment.Listener {
    private static final String LOG_TAG = "MainActivity";

    public static final String KEY_DEVICE_NAME = "ru.navitek.btcounter.MainActivity.deviceName";
    private static final String KEY_NAVIGATION_SELECTED_ITEM = "ru.navitek.btcounter.MainActivity.navigationSelectedItem";

    private static final int DISCONNECT_DELAY = 2 * 60 * 1000;    // 2 minutes in milliseconds
    /**
     * A successful battery reading strictly below this shows the warning dialog: a reading of 14
     * alerts, while 15 does not.
     */
    private static final int MIN_BATTERY_LEVEL = 15;

    private String mDeviceName;
    private Communication mCommunication;
    private boolean mIsStarted = false;
    private final Handler mHandler = new Handler();
    /**
     * Posted by onStop and removed by onStart and onDestroy; the mIsStarted check keeps the link
     * open if the activity is started again by the time this runs.
     */
    private final Runnable mDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(LOG_TAG, "Disconnect from device");
            if (!mIsStarted) {
                mCommunication.disconnect();
            }
        }
    };

    /**
     * Cached device values outlive the fragments, so a tab shown later is filled at once without
     * waiting for a new read.
     */
    private int mTodayCount = 0;
    private int[] mDayStat = new int[DayStatCharacteristic.VALUE_LENGTH];
    private int[] mWeekStat = new int[WeekStatCharacteristic.VALUE_LENGTH];
    private WorkingTime mWorkingTime = new WorkingTime();
    /**
     * Becomes false when the user edits the working time and true again after a successful write
     * or a valid read; SettingsFragment enables its save button only while this is false.
     */
    private boolean mIsSettingsSaved = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        BottomNavigationView navigation = findViewById(R.id.main_navigation);
        Menu menu = navigation.getMenu();
        // Walks backwards because removing an item shifts the later indices down; a forward loop
        // would skip the item right after each removal. Menu items marked disabled are dropped, so
        // those tabs never appear.
        for (int i = menu.size() - 1; i >= 0; i--) {
            MenuItem item = menu.getItem(i);
            if (!item.isEnabled()) {
                menu.removeItem(item.getItemId());
            }
        }
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // On recreation, the device name and selected tab come from the saved bundle; on a fresh
        // start, the name comes only from the launching intent.
        if (savedInstanceState != null) {
            mDeviceName = savedInstanceState.getString(KEY_DEVICE_NAME);
            navigation.setSelectedItemId(savedInstanceState.getInt(KEY_NAVIGATION_SELECTED_ITEM));
        } else {
            mDeviceName = getIntent().getStringExtra(KEY_DEVICE_NAME);
        }
        Log.d(LOG_TAG, mDeviceName);

        mCommunication = new Communication(this, mCommunicationCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set before connect so that a drop during connecting makes onConnectionStateChanged try
        // again. Cancelling the pending disconnect lets a return within two minutes reuse the open
        // link.
        mIsStarted = true;
        mHandler.removeCallbacks(mDisconnectRunnable);
        connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The disconnect is delayed rather than immediate, so a short trip away keeps the link;
        // with mIsStarted false, a drop in the meantime is not reconnected.
        mIsStarted = false;
        mHandler.postDelayed(mDisconnectRunnable, DISCONNECT_DELAY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delayed runnable is cancelled so it cannot fire after destruction, and the link is
        // closed at once instead.
        mHandler.removeCallbacks(mDisconnectRunnable);
        mCommunication.disconnect();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(KEY_DEVICE_NAME, mDeviceName);
        savedInstanceState.putInt(
                KEY_NAVIGATION_SELECTED_ITEM,
                ((BottomNavigationView) findViewById(R.id.main_navigation)).getSelectedItemId());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * While no link exists, the connect layout replaces the content and the result comes later via
     * onConnectionStateChanged(true), which calls onConnected; an existing link goes straight to
     * onConnected.
     */
    private void connect() {
        if (!mCommunication.isConnected()) {
            findViewById(R.id.main_content_layout).setVisibility(LinearLayout.INVISIBLE);
            findViewById(R.id.main_connect_layout).setVisibility(LinearLayout.VISIBLE);
            mCommunication.connect(mDeviceName);
        } else {
            onConnected();
        }
    }

    private void onConnected() {
        findViewById(R.id.main_content_layout).setVisibility(LinearLayout.VISIBLE);
        findViewById(R.id.main_connect_layout).setVisibility(LinearLayout.INVISIBLE);

        // Notifications are switched on before the reads, so count changes during the reads are
        // not missed. Each read answers through its own callback, which fills the cache.
        mCommunication.setCurrentCountNotificationEnabled(true);
        mCommunication.readCurrentCount();
        mCommunication.readDayStat();
        mCommunication.readWeekStat();
        mCommunication.readWorkingTime();
        mCommunication.readBatteryLevel();

        // The device clock is set from the phone's local time of day only; for example, 14:05:09
        // is sent as hours 14, minutes 5, seconds 9.
        Calendar calendar = Calendar.getInstance();
        Time time = new Time(
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        mCommunication.writeCurrentTime(time);

        // Redisplays the selected tab so it receives the cached values and a freshly created
        // fragment is attached after a reconnect.
        BottomNavigationView navigation = findViewById(R.id.main_navigation);
        displayCurrentFragment(navigation.getSelectedItemId());
    }

    /**
     * Shows a fragment of class cls in the content area and returns it. A shown fragment of
     * exactly that class is reused; otherwise a new one is added or replaces the current one. The
     * result is null only when the creator returns null. The commit is asynchronous, so a new
     * fragment may not be attached yet when returned. It may come after the state is saved, when a
     * link comes up in the background; onConnected shows the tab again on the next start.
     */
    private <T extends Fragment> Fragment displayFragment(Class<T> cls, FragmentCreator creator) {
        Fragment result = null;
        Fragment contentFragment = getFragmentManager().findFragmentById(R.id.main_content_fragment_layout);
        if (contentFragment != null) {
            if (!cls.equals(contentFragment.getClass())) {
                Fragment fragment = creator.createFragment();
                if (fragment != null) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.main_content_fragment_layout, fragment)
                            .commitAllowingStateLoss();
                    result = fragment;
                }
            } else {
                result = contentFragment;
            }
        } else {
            // An empty container means nothing has been shown yet, so the fragment is added rather
            // than replaced.
            Fragment fragment = creator.createFragment();
            if (fragment != null) {
                getFragmentManager().beginTransaction()
                        .add(R.id.main_content_fragment_layout, fragment)
                        .commitAllowingStateLoss();
                result = fragment;
            }
        }

        return result;
    }

    /**
     * Returns the content fragment only if its class is exactly cls; otherwise it returns null, so
     * the set methods just cache their value and the matching display method applies it when that
     * tab is next shown.
     */
    @Nullable
    private <T extends Fragment> T getFragment(Class<T> cls) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.main_content_fragment_layout);
        if (fragment != null && fragment.getClass().equals(cls)) {
            return cls.cast(fragment);
        } else {
            return null;
        }
    }

    /**
     * The Today creator passes the device name into the new fragment; the cached count and day
     * stat are then pushed into the new or reused fragment.
     */
    private void displayTodayFragment() {
        Fragment fragment = displayFragment(TodayFragment.class, new TodayFragmentCreator(mDeviceName));
        if (fragment != null) {
            TodayFragment todayFragment = (TodayFragment) fragment;
            todayFragment.setCount(mTodayCount);
            todayFragment.setDayStat(mDayStat);
        }
    }

    /**
     * Caches first, so the value survives while another tab is shown.
     */
    private void setTodayCount(int todayCount) {
        mTodayCount = todayCount;
        TodayFragment fragment = getTodayFragment();
        if (fragment != null) {
            fragment.setCount(mTodayCount);
        }
    }

    private void setDayStat(int[] dayStat) {
        mDayStat = dayStat;
        TodayFragment fragment = getTodayFragment();
        if (fragment != null) {
            fragment.setDayStat(mDayStat);
        }
    }

    private @Nullable TodayFragment getTodayFragment() {
        return getFragment(TodayFragment.class);
    }

    private void displayWeekFragment() {
        Fragment fragment = displayFragment(WeekFragment.class, new DefaultFragmentCreator<>(WeekFragment.class));
        if (fragment != null) {
            ((WeekFragment) fragment).setWeekStat(mWeekStat);
        }
    }

    private void setWeekStat(int[] weekStat) {
        mWeekStat = weekStat;
        WeekFragment fragment = getWeekFragment();
        if (fragment != null) {
            fragment.setWeekStat(mWeekStat);
        }
    }

    private @Nullable WeekFragment getWeekFragment() {
        return getFragment(WeekFragment.class);
    }

    private void displaySettingsFragment() {
        Fragment fragment = displayFragment(SettingsFragment.class, new DefaultFragmentCreator<>(SettingsFragment.class));
        if (fragment != null) {
            ((SettingsFragment) fragment).setWorkingTime(mWorkingTime, mIsSettingsSaved);
        }
    }

    /**
     * A reading whose open or close time fails isValid is ignored and the previous value is kept.
     * A valid reading marks the settings as saved and replaces any unsaved edit held in
     * mWorkingTime.
     */
    private void setWorkingTime(WorkingTime workingTime) {
        if (workingTime.openTime.isValid() && workingTime.closeTime.isValid()) {
            mWorkingTime = workingTime;
            mIsSettingsSaved = true;
            SettingsFragment fragment = getSettingsFragment();
            if (fragment != null) {
                fragment.setWorkingTime(mWorkingTime, mIsSettingsSaved);
            }
        }
    }

    private @Nullable SettingsFragment getSettingsFragment() {
        return getFragment(SettingsFragment.class);
    }

    /**
     * The debug tab gets no cached data; samples reach it only while it is shown, and samples
     * arriving on another tab are dropped by addDebugSample.
     */
    private void displayDebugFragment() {
        displayFragment(DebugFragment.class, new DefaultFragmentCreator<>(DebugFragment.class));
    }

    private @Nullable DebugFragment getDebugFragment() {
        return getFragment(DebugFragment.class);
    }

    private void addDebugSample(int sample) {
        DebugFragment fragment = getDebugFragment();
        if (fragment != null) {
            fragment.addSample(sample);
        }
    }

    /**
     * Returns false for an id with no tab, which the navigation listener passes on so the
     * navigation view does not select that item.
     */
    private boolean displayCurrentFragment(int id) {
        boolean result = true;
        switch (id) {
            case R.id.main_navigation_today:
                displayTodayFragment();
                break;

            case R.id.main_navigation_week:
                displayWeekFragment();
                break;

            case R.id.main_navigation_settings:
                displaySettingsFragment();
                break;

            case R.id.main_navigation_debug:
                displayDebugFragment();
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    private final BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            return displayCurrentFragment(item.getItemId());
        }
    };

    private final Communication.Callback mCommunicationCallback = new Communication.Callback() {

        @SuppressWarnings("SameParameterValue")
        @Override
        public void onConnectionStateChanged(boolean isConnected) {
            Log.d(LOG_TAG, "onConnectionStateChanged");
            if (isConnected) {
                onConnected();
            } else {
                if (mIsStarted) {
                    connect();
                }
            }
        }

        @Override
        public void onCurrentCountRead(boolean isSuccessful, int currentCount) {
            Log.d(LOG_TAG, "onCurrentCountRead: " + isSuccessful);
            if (isSuccessful) {
                setTodayCount(currentCount);
            }
        }

        @Override
        public void onCurrentCountChanged(int currentCount) {
            Log.d(LOG_TAG, "onCurrentCountChanged");
            setTodayCount(currentCount);
            mCommunication.readDayStat();
            mCommunication.readWeekStat();
        }

        @Override
        public void onDayStatRead(boolean isSuccessful, int[] dayStat) {
            Log.d(LOG_TAG, "onDayStatRead: " + isSuccessful);
            if (isSuccessful) {
                setDayStat(dayStat);
            }
        }

        @Override
        public void onWeekStatRead(boolean isSuccessful, int[] weekStat) {
            Log.d(LOG_TAG, "onWeekStatRead: " + isSuccessful);
            if (isSuccessful) {
                setWeekStat(weekStat);
            }
        }

        @Override
        public void onCurrentTimeRead(boolean isSuccessful, Time currentTime) {
            Log.d(LOG_TAG, "onCurrentTimeRead: " + currentTime.hours + ":" + currentTime.minutes + ":" + currentTime.seconds);
        }

        @Override
        public void onCurrentTimeWrite(boolean isSuccessful) {
            Log.d(LOG_TAG, "onCurrentTimeWrite: " + isSuccessful);
        }

        @Override
        public void onWorkingTimeRead(boolean isSuccessful, WorkingTimeCharacteristic.WorkingTime workingTime) {
            Log.d(LOG_TAG, "onWorkingTimeRead: " + isSuccessful);
            if (isSuccessful) {
                setWorkingTime(workingTime);
            }
        }

        @Override
        public void onWorkingTimeWrite(boolean isSuccessful) {
            Log.d(LOG_TAG, "onWorkingTimeWrite");
            mIsSettingsSaved = isSuccessful;
            SettingsFragment fragment = getSettingsFragment();
            if (fragment != null) {
                fragment.setWorkingTime(mWorkingTime, mIsSettingsSaved);
            }
        }

        @Override
        public void onSampleChanged(int sample) {
            addDebugSample(sample);
        }

        @Override
        public void onBatteryLevelRead(boolean isSuccessful, int batteryLevel) {
            Log.d(LOG_TAG, "onBatteryLevelRead: " + batteryLevel);
            if (isSuccessful) {
                if (batteryLevel < MIN_BATTERY_LEVEL) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(R.string.main_battery_alert_message)
                            .setTitle(R.string.main_battery_alert_title)
                            .setIcon(R.drawable.ic_warning_black_24dp)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    AlertDialog dialog = builder.create();

                    dialog.show();
                }
            }
        }
    };

    /**
     * Lets displayFragment build a fragment only when the shown one is not already of the wanted
     * class.
     */
    private interface FragmentCreator {
        @Nullable Fragment createFragment();
    }

    private class TodayFragmentCreator implements FragmentCreator {
        private final String deviceName;

        TodayFragmentCreator(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public TodayFragment createFragment() {
            return TodayFragment.newInstance(deviceName);
        }
    }

    /**
     * Builds the fragment through its public no-argument constructor by reflection; on failure it
     * logs and returns null, which displayFragment treats as nothing to show.
     */
    private class DefaultFragmentCreator<T extends Fragment> implements FragmentCreator {
        private final Class<T> cls;

        DefaultFragmentCreator(Class<T> cls) {
            this.cls = cls;
        }

        @Override
        public @Nullable T createFragment() {
            T result = null;
            try {
                result = cls.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "Cannot create fragment");
            }
            return result;
        }
    }

    @Override
    public void onWorkingTimeChanged(WorkingTime workingTime) {
        mWorkingTime = workingTime;
        mIsSettingsSaved = false;
    }

    @Override
    public void onSaveRequest() {
        mCommunication.writeWorkingTime(mWorkingTime);
    }

    @Override
    public void onDebugEnabledChanged(boolean isEnabled) {
        if (mCommunication.isConnected()) {
            mCommunication.setSampleNotificationEnabled(isEnabled);
        }
    }
}
