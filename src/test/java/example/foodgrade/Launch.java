/*
 * The host's launcher, not a test: Robolectric runs only under JUnit, so the app is started here,
 * with `mvn -q test -Dtest=Launch -Dbarcodes=<code>,<code>,...`. It starts the product API
 * stand-in and points foodgrade.api at it, grants INTERNET and ACCESS_NETWORK_STATE as Android does
 * at install, and opens MainActivity. For each barcode it plays the camera's part (the capture
 * activity returns it; an empty item is a cancelled scan), passes each started activity on as
 * Android would, lets the lookup finish, prints every visible text of each screen it reaches and
 * presses that screen's scan button.
 */
package example.foodgrade;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    private final PausedExecutorService lookups = new PausedExecutorService();
    /**
     * A back stack of live activities, newest on top; the capture activity is never pushed, so the
     * result it returns goes to the top.
     */
    private final Deque<Activity> screens = new ArrayDeque<>();
    /**
     * Holds the intent that started each activity, which receiveResult needs to hand that
     * activity's result to the one below.
     */
    private final Map<Activity, Intent> requests = new HashMap<>();

    @Test
    public void start() throws Exception {
        ProductApiStub api = new ProductApiStub(Paths.get("stubs/products"), 0);
        System.setProperty("foodgrade.api", api.url());
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        try {
            screens.push(Robolectric.buildActivity(MainActivity.class).setup().get());
            IntentForResult scanner = follow();
            // The -1 limit keeps empty items, each a cancelled scan: "3000000000024," gives the
            // code and then a cancel, and no property gives one cancel.
            for (String barcode : System.getProperty("barcodes", "").split(",", -1)) {
                // A null scanner means the app has closed; any barcodes left over are ignored.
                if (scanner == null) {
                    break;
                }
                scanner = scan(scanner, barcode);
            }
        } finally {
            api.stop();
        }
    }

    /** Creates the capture activity as MainActivity asked (no camera here) and returns the barcode as it does. */
    private IntentForResult scan(IntentForResult scanner, String barcode) {
        // Only created, not started or resumed, so none of its later lifecycle steps run.
        Activity capture = Robolectric.buildActivity(AnyOrientationCaptureActivity.class, scanner.intent).create().get();
        System.out.println("== Scanner (" + scanner.intent.getAction() + ", orientation verrouillée : "
                + scanner.intent.getBooleanExtra(Intents.Scan.ORIENTATION_LOCKED, true) + ") : " + (barcode.isEmpty() ? "annulé" : barcode));
        if (barcode.isEmpty()) {
            capture.setResult(Activity.RESULT_CANCELED);
        } else {
            capture.setResult(Activity.RESULT_OK, new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, barcode));
        }
        capture.finish();
        shadowOf(screens.peek()).receiveResult(scanner.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return follow();
    }

    /** Passes started and finished activities on until the scanner opens again or the app leaves. */
    private IntentForResult follow() {
        while (!screens.isEmpty()) {
            Activity top = screens.peek();
            IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            // The scanner is returned, not opened, so that scan() can play its answer.
            if (next != null && next.intent.getComponent().getClassName().equals(AnyOrientationCaptureActivity.class.getName())) {
                return next;
            } else if (next != null) {
                open(next.intent);
            } else if (top.isFinishing()) {
                screens.pop();
                if (screens.isEmpty()) {
                    System.out.println("== L'application se ferme");
                } else {
                    shadowOf(screens.peek()).receiveResult(requests.get(top), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                }
            } else {
                // An activity that neither starts anything nor finishes would keep this loop
                // running forever, so the run stops.
                throw new IllegalStateException(top.getClass().getSimpleName() + " waits with nothing to press");
            }
        }
        return null;
    }

    private void open(Intent intent) {
        Activity screen;
        try {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        screens.push(screen);
        requests.put(screen, intent);
        // The lookup runs first, then the main looper, so its result is delivered within this
        // call.
        lookups.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // A screen that has already finished or started another is only passed through; follow()
        // carries on from it.
        if (screen.isFinishing() || shadowOf(screen).peekNextStartedActivityForResult() != null) {
            return;
        }
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        // The latest dialog is kept across screens; isShowing skips one that was already
        // dismissed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialogue] " + shadowOf(dialog).getMessage());
            dialog.dismiss();
        }
        View scan = screen.findViewById(screen instanceof ActivityProduct ? R.id.scanButton : R.id.scan);
        System.out.println("  -> " + ((Button) scan).getText());
        scan.performClick();
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // getTextSize is in pixels; dividing by scaledDensity gives sp, so 48 px at 3.0 prints
            // 16 sp.
            float sp = ((TextView) view).getTextSize() / view.getResources().getDisplayMetrics().scaledDensity;
            System.out.println("  " + (view instanceof Button ? "[bouton] " : "") + ((TextView) view).getText() + "  (" + Math.round(sp) + " sp)");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
