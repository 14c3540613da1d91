/*
 * Tests StartActivity's path to MainActivity. It first asks to enable Bluetooth, then for coarse
 * location permission, then runs a QR code scan through the ZXing integration whose result is
 * passed on as the device name. Side paths cover a refused Bluetooth request with polling of the
 * adapter, a denied permission, and a cancelled scan that finishes the activity. Each test starts
 * with the adapter disabled and the activity already set up.
 */
package ru.zallavex.btcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class StartActivityTest extends AppTest {
    private ActivityController<StartActivity> mController;
    private StartActivity mStart;
    private ShadowActivity mShadow;

    @Before
    public void launch() {
        // Disabled so that setup makes StartActivity ask for Bluetooth with request code 1.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        mController = Robolectric.buildActivity(StartActivity.class).setup();
        mStart = mController.get();
        mShadow = shadowOf(mStart);
    }

    /**
     * Drains started-for-result intents until one has the wanted code; earlier ones are consumed
     * on the way, and null means none was found.
     */
    private Intent nextRequest(int requestCode) {
        for (ShadowActivity.IntentForResult started; (started = mShadow.getNextStartedActivityForResult()) != null; ) {
            if (started.requestCode == requestCode) {
                return started.intent;
            }
        }
        return null;
    }

    /**
     * The permission is granted in the shadow first, so any later permission check agrees with the
     * result passed to the callback.
     */
    private void answerPermission(boolean granted) {
        if (granted) {
            shadowOf(mStart.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        mStart.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    @Test
    public void asksForBluetoothAndLocationThenScansAndOpensMainWithTheName() {
        Intent bluetooth = nextRequest(1);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, bluetooth.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With the adapter enabled and RESULT_OK, the activity goes on to request location.
        mShadow.receiveResult(bluetooth, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, mShadow.getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(true);

        Intent scan = nextRequest(IntentIntegrator.REQUEST_CODE);
        // The scan intent asks for QR codes only, with no beep, no barcode image, unlocked
        // orientation and the app's prompt.
        assertEquals("QR_CODE", scan.getStringExtra(Intents.Scan.FORMATS));
        assertFalse(scan.getBooleanExtra(Intents.Scan.BEEP_ENABLED, true));
        assertFalse(scan.getBooleanExtra(Intents.Scan.BARCODE_IMAGE_ENABLED, true));
        assertFalse(scan.getBooleanExtra(Intents.Scan.ORIENTATION_LOCKED, true));
        assertEquals(mStart.getString(R.string.start_scanning_prompt), scan.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        // Back from the scanner, the screen starts again before the result arrives.
        mController.pause().stop().restart();
        // Restarting while the scan is still out must not launch a second scanner.
        assertNull(nextRequest(IntentIntegrator.REQUEST_CODE));
        // The scanned text becomes the device name passed to MainActivity in its extra.
        mShadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, NAME));
        mController.resume();
        idle();
        Intent main = mShadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(NAME, main.getStringExtra(MainActivity.KEY_DEVICE_NAME));

        // Back from MainActivity, the counter is chosen once more.
        mController.pause().stop().restart().resume();
        idle();
        assertNotNull(nextRequest(IntentIntegrator.REQUEST_CODE));
    }

    @Test
    public void refusedBluetoothShowsItsMessageAsksNoMoreAndGoesOnOnceEnabled() {
        // The enable request is refused with RESULT_CANCELED.
        mShadow.receiveResult(nextRequest(1), Activity.RESULT_CANCELED, null);
        // The message and the disabled-Bluetooth icon replace the prompt.
        assertEquals(mStart.getString(R.string.start_bluetooth_disabled_message),
                ((TextView) mStart.findViewById(R.id.start_message)).getText().toString());
        assertEquals(R.drawable.ic_bluetooth_disabled_black_24dp,
                shadowOf(((ImageView) mStart.findViewById(R.id.start_image)).getDrawable()).getCreatedFromResId());
        // Three seconds later, with Bluetooth still off, nothing more is asked: no new enable
        // request and no permission request.
        idleFor(3);
        assertNull(nextRequest(1));
        assertNull(mShadow.getLastRequestedPermission());

        // Polling stops with the screen and starts again with it.
        mController.pause().stop();
        // Enabled while stopped; with polling stopped, three seconds bring no permission request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        idleFor(3);
        assertNull(mShadow.getLastRequestedPermission());
        // Disabled again before restarting and enabled after, so only the restarted polling can
        // notice it, within one second.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        mController.restart().resume();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        idleFor(1);
        assertNotNull(mShadow.getLastRequestedPermission());
    }

    @Test
    public void deniedPermissionShowsItsMessageAndACancelledScanCloses() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mShadow.receiveResult(nextRequest(1), Activity.RESULT_OK, null);
        // The denied location permission shows its message instead of a scan.
        answerPermission(false);
        assertEquals(mStart.getString(R.string.start_permission_denied_message),
                ((TextView) mStart.findViewById(R.id.start_message)).getText().toString());

        // Once the permission is granted, within a second the activity notices it and starts the
        // scan.
        shadowOf(mStart.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        idleFor(1);
        // Cancelling the scan finishes the activity.
        mShadow.receiveResult(nextRequest(IntentIntegrator.REQUEST_CODE), Activity.RESULT_CANCELED, null);
        assertTrue(mStart.isFinishing());
    }
}
