/*
 * Gates the launch of MainActivity behind three steps run in order: Bluetooth must be on, the
 * coarse location permission must be granted, and a QR code must be scanned whose text becomes the
 * device name passed to MainActivity. Each of the first two steps shows its system prompt only
 * once per activity instance. After that prompt has returned, the step polls every CHECK_PERIOD
 * milliseconds through mHandler until its condition holds. onStart restarts the chain unless a
 * device is already selected, and onStop cancels any pending poll, so polling runs only while the
 * screen is visible.
 */
package ru.zallavex.btcounter;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class StartActivity extends AppCompatActivity {
    private static final String LOG_TAG = "StartActivity";

    /**
     * Both request codes equal 1 without clashing, because activity results and permission results
     * arrive through separate callbacks.
     */
    private static final int REQUEST_ACTIVITY_ENABLE_BLUETOOTH = 1;
    private static final int REQUEST_PERMISSION_ACCESS_COARSE_LOCATION = 1;

    /**
     * Delay between polls of the Bluetooth state or the permission once the system prompt has
     * returned.
     */
    private static final int CHECK_PERIOD = 1000; // msec

    private ImageView mImageView;
    private TextView mTextView;

    /**
     * Each flag is cleared once its system prompt has returned, whatever the answer, so later
     * checks poll instead of prompting again.
     */
    private boolean mShouldRequestBluetooth = true;
    private boolean mShouldRequestPermission = true;

    private final Handler mHandler = new Handler();

    /**
     * True from opening the scanner until the posted MainActivity launch runs; while set, onStart
     * does not restart the checks.
     */
    private boolean mIsDeviceSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        mTextView = findViewById(R.id.start_message);
        mImageView = findViewById(R.id.start_image);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Skipped while the scanner is open or a scanned device is waiting for MainActivity to
        // start.
        if (! mIsDeviceSelected) {
            checkBluetooth();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Polling stops with the screen; onStart checks again.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult yields null for results that are not the scanner's, which sends the
        // Bluetooth request and anything else to the branches below.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            Log.d(LOG_TAG, "QR_code scanning finished: " + resultCode);
            String deviceName = result.getContents();
            // Null contents mean the scan was cancelled, and the activity then finishes instead of
            // asking again.
            if (deviceName != null) {
                onDeviceSelected(deviceName);
            } else {
                Log.d(LOG_TAG, "QR-code scanning was canceled.");
                finish();
            }
        } else if (requestCode == REQUEST_ACTIVITY_ENABLE_BLUETOOTH) {
            // From here on a disabled adapter is polled, not prompted for again.
            mShouldRequestBluetooth = false;

            Log.d(LOG_TAG, "BT enable request finished: " + resultCode);
            if (resultCode == RESULT_OK) {
                checkAccessCoarseLocationPermission();
            } else {
                Log.d(LOG_TAG, "Bluetooth disabled");
                mTextView.setText(R.string.start_bluetooth_disabled_message);
                mImageView.setImageResource(R.drawable.ic_bluetooth_disabled_black_24dp);
                // With the prompt flag cleared this starts one-second polling, which moves on to
                // the permission check once the user turns Bluetooth on some other way.
                checkBluetooth();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(LOG_TAG, "onRequestPermissionsResult: " + requestCode);
        if (requestCode == REQUEST_PERMISSION_ACCESS_COARSE_LOCATION) {
            // Set before either branch so that the re-check below polls rather than asking again.
            mShouldRequestPermission = false;

            // An empty grantResults array counts as a denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                selectDevice();
            } else {
                Log.d(LOG_TAG, "Access coarse location permission denied");
                mTextView.setText(R.string.start_permission_denied_message);
                mImageView.setImageResource(R.drawable.ic_bluetooth_disabled_black_24dp);
                checkAccessCoarseLocationPermission();
            }
        }
    }

    private void checkBluetooth() {
        Log.d(LOG_TAG, "checkBluetooth");
        BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A missing adapter is handled the same way as a disabled one.
        if (bluetoothAdapter == null || ! bluetoothAdapter.isEnabled()) {
            if (mShouldRequestBluetooth) {
                Intent enableBleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBleIntent, REQUEST_ACTIVITY_ENABLE_BLUETOOTH);
            } else {
                // Each poll reschedules itself through checkBluetooth until the adapter is on;
                // onStop removes pending polls.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkBluetooth();
                    }
                }, CHECK_PERIOD);
            }
        } else {
            checkAccessCoarseLocationPermission();
        }
    }

    private void checkAccessCoarseLocationPermission() {
        Log.d(LOG_TAG, "checkAccessCoarseLocationPermission");
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            selectDevice();
        } else if (mShouldRequestPermission) {
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                              REQUEST_PERMISSION_ACCESS_COARSE_LOCATION);
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAccessCoarseLocationPermission();
                }
            }, CHECK_PERIOD);
        }
    }

    private void selectDevice() {
        Log.d(LOG_TAG, "selectDevice");

        // The scanner's result follows onStart, which must not open it again.
        mIsDeviceSelected = true;
        // The scan is limited to QR codes, with no beep or saved image and in any orientation; its
        // text comes back through onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.setPrompt(getString(R.string.start_scanning_prompt));
        integrator.initiateScan();
    }

    private void onDeviceSelected(final String deviceName) {
        Log.d(LOG_TAG, "onDeviceSelected: " + deviceName);

        // Already true since selectDevice; set again so onStart stays blocked until the posted
        // launch runs.
        mIsDeviceSelected = true;
        mTextView.setText(R.string.start_application_start);
        mImageView.setImageResource(R.mipmap.ic_logo);
        // The launch is queued on mHandler instead of started inside onActivityResult, and the
        // flag is reset only after startActivity has been called.
        mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(StartActivity.this, MainActivity.class);
                        intent.putExtra(MainActivity.KEY_DEVICE_NAME, deviceName);
                        startActivity(intent);

                        //
                        // When user be back to this activity we should choose device once more
                        //
                        mIsDeviceSelected = false;
                    }
                }
        );
    }
}
