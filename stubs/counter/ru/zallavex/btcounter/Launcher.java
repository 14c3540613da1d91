package ru.zallavex.btcounter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.ShareActionProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The start: launches the app's launcher activity under Robolectric as Android does, with a
 * counter stand-in (Counter) of the name given on the command line, then reads commands from
 * standard input, one a line, acts them out through the app's views and flows, runs the main
 * looper until idle, and prints what it did. The commands are listed in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private final Deque<ActivityController<? extends Activity>> mActivities = new ArrayDeque<>();
    private Counter mCounter;
    private ShadowActivity.IntentForResult mBluetoothRequest;
    private ShadowActivity.IntentForResult mScanRequest;
    private ShadowActivity.PermissionsRequest mAnsweredPermission;
    private boolean mIsLeft = false;

    public static void main(String[] args) {
        System.setProperty("counter.name", args.length > 0 ? args[0] : "Counter");
        List<Failure> failures = new JUnitCore().run(Request.method(Launcher.class, "run")).getFailures();
        for (Failure failure : failures) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main looper thread never ends by itself.
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mCounter = new Counter(System.getProperty("counter.name"), "0C:61:CF:00:00:01");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        startActivity(launch);
        idle();
        System.out.println("launched " + top().getClass().getSimpleName() + ", counter \"" + mCounter.device.getName() + "\"");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null && !mActivities.isEmpty(); ) {
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            String argument = (words.length > 1) ? words[1] : "";
            String report;
            try {
                report = execute(words[0], argument);
            } catch (Exception e) {
                report = "could not: " + e;
            }
            idle();
            System.out.println("> " + line.trim() + ": " + (report != null ? report : screen()));
        }
    }

    /** Does one command; returns what it did, or null for a report of the screen after idling. */
    private String execute(String command, String argument) throws Exception {
        Activity activity = top();
        switch (command) {
            case "bluetooth":
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(argument.equals("on"));
                if (mBluetoothRequest == null) {
                    return "adapter " + argument + ", no request was pending";
                }
                shadowOf(activity).receiveResult(mBluetoothRequest.intent,
                        argument.equals("on") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                mBluetoothRequest = null;
                return "request to turn Bluetooth on answered " + argument;
            case "location":
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                boolean allow = argument.equals("allow");
                if (request == null || request == mAnsweredPermission) {
                    // No request pending: the user changes it in the system settings instead.
                    if (allow) {
                        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                    return "no permission request is pending; " + (allow ? "allowed in the settings" : "nothing changed");
                }
                mAnsweredPermission = request;
                if (allow) {
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                return "location permission " + (allow ? "allowed" : "denied");
            case "scan":
                if (mScanRequest == null) {
                    return "the QR scanner is not open";
                }
                Intent result = null;
                String text = "cancelled";
                if (!argument.equals("cancel")) {
                    BufferedImage image = ImageIO.read(new File(argument));
                    int width = image.getWidth(), height = image.getHeight();
                    int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
                    com.google.zxing.Result code = new MultiFormatReader().decode(new BinaryBitmap(
                            new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
                    result = CaptureManager.resultIntent(new BarcodeResult(code, null), null);
                    text = "\"" + code.getText() + "\"";
                }
                shadowOf(activity).receiveResult(mScanRequest.intent,
                        (result != null) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
                mScanRequest = null;
                return "scanned " + text;
            case "leave":
                mActivities.peek().pause().saveInstanceState(new Bundle()).stop();
                mIsLeft = true;
                return "left " + activity.getClass().getSimpleName();
            case "return":
                mActivities.peek().restart().resume();
                mIsLeft = false;
                return "returned to " + activity.getClass().getSimpleName();
            case "back":
                Dialog shown = shownDialog(activity);
                if (shown != null) {
                    shown.onBackPressed();
                    return "Back closed the dialog";
                }
                activity.onBackPressed();
                return "Back pressed on " + activity.getClass().getSimpleName();
            case "rotate":
                // Android's rotation also changes the orientation in the configuration; recreating
                // here keeps the same configuration and only runs the activity through destruction
                // and re-creation.
                mActivities.peek().recreate();
                return "recreated " + activity.getClass().getSimpleName();
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(argument) * 1000)));
                return "waited " + argument + " s";
            case "tab":
                BottomNavigationView navigation = activity.findViewById(R.id.main_navigation);
                int id = activity.getResources().getIdentifier("main_navigation_" + argument, "id", activity.getPackageName());
                return click(navigation.findViewById(id), "tab " + argument);
            case "open":
            case "close":
                String[] time = argument.split(":");
                click(activity.findViewById(command.equals("open")
                        ? R.id.settings_open_time_textview : R.id.settings_close_time_textview), command);
                idle();
                Dialog picker = shownDialog(activity);
                if (!(picker instanceof TimePickerDialog)) {
                    return "no time picker opened";
                }
                ((TimePickerDialog) picker).updateTime(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
                return click(picker.findViewById(android.R.id.button1), command + " time set to " + argument);
            case "save":
                return click(activity.findViewById(R.id.settings_save_button), "save");
            case "debug":
                return click(activity.findViewById(R.id.debug_button), "debug button");
            case "ok":
                Dialog dialog = shownDialog(activity);
                return (dialog != null)
                        ? click(dialog.findViewById(android.R.id.button1), "dialog's button") : "no dialog is shown";
            case "share":
                return "share text: " + shareText(activity);
            case "count":
                mCounter.setCount(Integer.parseInt(argument));
                return "counter's count is " + argument;
            case "day":
                mCounter.setDayStat(numbers(argument));
                return "counter's day statistics are " + argument;
            case "week":
                mCounter.setWeekStat(numbers(argument));
                return "counter's week statistics are " + argument;
            case "battery":
                mCounter.setBattery(Integer.parseInt(argument));
                return "counter's battery is at " + argument + " %";
            case "sample":
                mCounter.addSample(Integer.parseInt(argument));
                return "counter took sample " + argument;
            case "drop":
                mCounter.drop();
                return "counter dropped the link";
            case "clock":
                return "counter's clock and working time: " + mCounter.describeClock();
            case "screen":
                return null;
            case "shot":
                View window = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(argument)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return "saved the window to " + argument;
            default:
                return "unknown command";
        }
    }

    /** The dialog that the activity shows, if any; one of an activity since destroyed is gone. */
    private static Dialog shownDialog(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context context = (dialog != null && dialog.isShowing()) ? dialog.getContext() : null;
        while (context instanceof ContextWrapper && context != activity) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (context == activity) ? dialog : null;
    }

    private static String click(View view, String what) {
        if (view == null || !view.isShown()) {
            return what + " is not on the screen";
        }
        return what + (view.performClick() ? " tapped" : " did not take the tap");
    }

    /** The text of the share action's intent, as ShareActionProvider hands it to its chooser. */
    static String shareText(Activity activity) throws Exception {
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        Method getIntent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        Intent intent = (Intent) getIntent.invoke(get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        return (intent != null) ? intent.getStringExtra(Intent.EXTRA_TEXT) : "none";
    }

    private static int[] numbers(String list) {
        return Arrays.stream(list.split(",")).mapToInt(item -> Integer.parseInt(item.trim())).toArray();
    }

    private Activity top() {
        return mActivities.peek().get();
    }

    private void startActivity(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> previous = mActivities.peek();
        if (previous != null) {
            previous.pause();
        }
        // Every start pushes a new activity built from the intent's class name, so intent flags
        // and launch modes that Android would apply to the task are not acted on here.
        mActivities.push(Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        if (previous != null) {
            previous.saveInstanceState(new Bundle()).stop();
        }
    }

    /**
     * Runs the main looper until idle, then plays the system's side of what the shown activity
     * asked for: requests are kept for the commands that answer them, activities are started, and
     * a finished activity is closed, showing the one below it.
     */
    private void idle() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        while (!mActivities.isEmpty()) {
            Activity activity = top();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (activity.isFinishing()) {
                mActivities.pop().pause().stop().destroy();
                if (!mActivities.isEmpty() && !mIsLeft) {
                    mActivities.peek().restart().resume();
                }
                System.out.println("  " + activity.getClass().getSimpleName() + " closed");
            } else if (started == null) {
                return;
            } else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.intent.getAction())) {
                mBluetoothRequest = started;
            } else if (started.requestCode == IntentIntegrator.REQUEST_CODE) {
                mScanRequest = started;
            } else if (started.intent.getComponent() != null
                    && started.intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                startActivity(started.intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the shown activity and any dialog show, one item a line. */
    private String screen() {
        Activity activity = top();
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName() + (mIsLeft ? " (left)" : ""));
        describe(activity.getWindow().getDecorView(), screen);
        Dialog dialog = shownDialog(activity);
        if (dialog != null) {
            screen.append("\n  dialog:");
            describe(dialog.getWindow().getDecorView(), screen);
        }
        return screen.toString();
    }

    private static void describe(View view, StringBuilder screen) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof BottomNavigationView) {
            BottomNavigationView navigation = (BottomNavigationView) view;
            screen.append("\n  tab: ").append(navigation.getMenu().findItem(navigation.getSelectedItemId()).getTitle());
        } else if (view instanceof LineChart) {
            LineChart chart = (LineChart) view;
            screen.append("\n  chart ").append(view.getResources().getResourceEntryName(view.getId())).append(": points");
            for (ILineDataSet dataSet : chart.getData().getDataSets()) {
                for (int i = 0; i < dataSet.getEntryCount(); i++) {
                    Entry entry = dataSet.getEntryForIndex(i);
                    screen.append(" (").append(number(entry.getX())).append(",").append(number(entry.getY())).append(")");
                }
            }
            screen.append("; x labels");
            for (int x = (int) Math.ceil(chart.getXAxis().getAxisMinimum()); x <= chart.getXAxis().getAxisMaximum(); x++) {
                screen.append(" ").append(chart.getXAxis().getFormattedLabel(x));
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (view.isClickable() && view instanceof android.widget.Button) {
                screen.append("\n  button [").append(text.getText()).append("]").append(view.isEnabled() ? "" : " (disabled)");
            } else if (text.getText().length() > 0) {
                screen.append("\n  text: ").append(text.getText());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    private static String number(float value) {
        return (value == (int) value) ? Integer.toString((int) value) : Float.toString(value);
    }
}
