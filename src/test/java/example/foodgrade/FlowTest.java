/*
 * Drives the whole app through Robolectric, from MainActivity's scanner request to the product or
 * error screen, against a local HTTP product server started before each test. The `scan` helper
 * plays each hop in order: it builds MainActivity, returns a barcode or a cancel to it, builds the
 * LoadingActivity that MainActivity asked for, then runs the held lookup and idles the main
 * looper. Tests then read the next started screen or send results back up the chain by hand. They
 * share the `main` and `loadingIntent` fields that `scan` fills in.
 */
package example.foodgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.nio.file.Paths;

/** The app as MainActivity joins it: scanner, lookup on the product API stand-in, result screens. */
@RunWith(RobolectricTestRunner.class)
public class FlowTest {
    /**
     * Holds AsyncTask work until `runAll()` is called, so each test decides when the lookup runs
     * instead of racing a background thread.
     */
    private final PausedExecutorService lookups = new PausedExecutorService();
    private ProductApiStub api;
    private MainActivity main;
    private Intent loadingIntent;

    @Before
    public void startApi() throws Exception {
        // Port 0 lets the OS choose a free port, so parallel runs don't collide; answers come from
        // the files in stubs/products.
        api = new ProductApiStub(Paths.get("stubs/products"), 0);
        // The lookup takes its base URL from this property;
        // `unreachableApiShowsConnectionErrorScreen` overwrites it.
        System.setProperty("foodgrade.api", api.url());
        ShadowPausedAsyncTask.overrideExecutor(lookups);
    }

    @After
    public void stopApi() {
        api.stop();
        // Cleared so a URL set by one test does not reach the next.
        System.clearProperty("foodgrade.api");
    }

    /** Opens the app, plays the scanner's answer (null: cancelled) and lets the lookup finish. */
    private LoadingActivity scan(String barcode, boolean granted) {
        // Left ungranted only by the permission test, which needs LoadingActivity to ask instead
        // of looking up.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        }
        // `setup()` runs onCreate, which already starts the capture activity, so its request is
        // waiting in the queue.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent capture = scannerOpened();
        Intent result = barcode == null ? null : new Intent().putExtra(Intents.Scan.RESULT, barcode);
        // Arrives with CAPTURE_REQUEST as the request code, so MainActivity starts
        // LoadingActivity; on cancel the "result" extra is null.
        shadowOf(main).receiveResult(capture, barcode == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        // Kept so tests can later return LoadingActivity's result to MainActivity under the
        // request that started it.
        loadingIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, loadingIntent).setup().get();
        // Order matters: the background part must run before idling, which then delivers its
        // main-thread completion that starts the next screen.
        lookups.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return loading;
    }

    private Intent scannerOpened() {
        IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AnyOrientationCaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        assertEquals(Intents.Scan.ACTION, capture.intent.getAction());
        // The default is true, so a missing extra fails this check the same way a locked
        // orientation would.
        assertFalse(capture.intent.getBooleanExtra(Intents.Scan.ORIENTATION_LOCKED, true));
        return capture.intent;
    }

    private static void assertErrorScreen(Activity parent, int title, int content) {
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals(parent.getString(title), ((TextView) error.findViewById(R.id.textView)).getText().toString());
        assertEquals(parent.getString(content), ((TextView) error.findViewById(R.id.textView_content)).getText().toString());
    }

    @Test
    public void scannedBarcodeIsLookedUpAndShown() {
        LoadingActivity loading = scan("3000000000024", true);

        Intent intent = shadowOf(loading).getNextStartedActivityForResult().intent;
        assertEquals(ActivityProduct.class.getName(), intent.getComponent().getClassName());
        ActivityProduct product = Robolectric.buildActivity(ActivityProduct.class, intent).setup().get();
        assertEquals("Biscuits au beurre", ((TextView) product.findViewById(R.id.productName)).getText().toString());
    }

    @Test
    public void unknownProductShowsNotFoundScreen() {
        // 404, then a 200 whose body says "not found"
        for (String barcode : new String[]{"9999999999999", "3000000000062"}) {
            assertErrorScreen(scan(barcode, true), R.string.Product_not_found, R.string.Product_not_found_content);
        }
    }

    @Test
    public void unreachableApiShowsConnectionErrorScreen() throws Exception {
        int closedPort;
        // Binding and then closing a socket yields a port that nobody is listening on now, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("foodgrade.api", "http://127.0.0.1:" + closedPort + "/v0/products/");

        assertErrorScreen(scan("3000000000024", true), R.string.API_connection_error, R.string.API_connection_error_content);
    }

    @Test
    public void noNetworkWithinFiveSecondsShowsConnectionErrorScreen() {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network reported, the lookup ends on the same connection-error screen as
        // a refused connection.
        shadowOf(network).setActiveNetworkInfo(null);

        assertErrorScreen(scan("3000000000024", true), R.string.API_connection_error, R.string.API_connection_error_content);
    }

    @Test
    public void scanButtonsSendScanRequestUpAndReopenTheScanner() {
        String[] barcodes = {"3000000000024", "9999999999999"};
        // Paired by index: the product screen's button is `scanButton`, the error screen's is
        // `scan`.
        int[] buttons = {R.id.scanButton, R.id.scan};
        Class<?>[] screens = {ActivityProduct.class, ErrorActivity.class};
        for (int i = 0; i < 2; i++) {
            LoadingActivity loading = scan(barcodes[i], true);
            IntentForResult next = shadowOf(loading).getNextStartedActivityForResult();
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next.intent).setup().get();

            screen.findViewById(buttons[i]).performClick();
            assertTrue(screen.isFinishing());
            shadowOf(loading).receiveResult(next.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            assertTrue(loading.isFinishing());
            // MainActivity compares this result code with SCAN_REQUEST; because the request code
            // here is SCAN_REQUEST, not CAPTURE_REQUEST, only that branch reopens the scanner.
            shadowOf(main).receiveResult(loadingIntent, shadowOf(loading).getResultCode(), null);
            assertFalse(main.isFinishing());
            scannerOpened();
        }
    }

    @Test
    public void cancelledScanLeavesWithoutLookup() {
        // A null barcode makes MainActivity pass a null "result" extra, which LoadingActivity
        // answers by finishing at once.
        LoadingActivity loading = scan(null, true);

        assertTrue(loading.isFinishing());
        assertNull(shadowOf(loading).getNextStartedActivityForResult());
        shadowOf(main).receiveResult(loadingIntent, shadowOf(loading).getResultCode(), null);
        // The result code LoadingActivity leaves here is not SCAN_REQUEST, so MainActivity falls
        // through to finishing.
        assertTrue(main.isFinishing());
    }

    @Test
    public void missingPermissionsAreAskedForBeforeAnyLookup() {
        LoadingActivity loading = scan("3000000000024", false);

        // Android's permission dialog is all that opens; it takes one request at a time
        IntentForResult dialog = shadowOf(loading).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", dialog.intent.getAction());
        // The request code is the network-state one, even though the first permission named is
        // INTERNET.
        assertEquals(LoadingActivity.PERMISSION_ACCESS_NETWORK_STATE, dialog.requestCode);
        assertEquals(Manifest.permission.INTERNET, shadowOf(loading).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing else was queued, so no lookup screen opens while permissions are still missing.
        assertNull(shadowOf(loading).getNextStartedActivityForResult());
    }
}
