package example.foodgrade;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.client.android.Intents;

/**
 * Launcher: opens the barcode scanner in any orientation, hands the scanned barcode to
 * LoadingActivity in the "result" extra, and opens the scanner again when the chain sends
 * SCAN_REQUEST back.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Only LoadingActivity is started with this code, yet MainActivity also reads it back as a
     * result code, below.
     */
    static final int SCAN_REQUEST = 101;
    static final int CAPTURE_REQUEST = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        scan();
    }

    // Ouvre le scanner
    private void scan() {
        Intent intent = new Intent(this, AnyOrientationCaptureActivity.class);
        intent.setAction(Intents.Scan.ACTION);
        intent.putExtra(Intents.Scan.ORIENTATION_LOCKED, false);
        startActivityForResult(intent, CAPTURE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Runs for a cancelled scan too, so LoadingActivity is always opened and then gets a null
        // result.
        if (requestCode == CAPTURE_REQUEST) {
            // Code-barres lu, null si le scan est annulé
            Intent intent = new Intent(this, LoadingActivity.class);
            intent.putExtra("result", data == null ? null : data.getStringExtra(Intents.Scan.RESULT));
            startActivityForResult(intent, SCAN_REQUEST);
        } else if (resultCode == SCAN_REQUEST) {
            // Keyed on the result code, not the request code: a LoadingActivity that ends with
            // SCAN_REQUEST asks for a new scan.
            scan();
        } else {
            // Any other answer, such as a cancelled scan passed back, closes the app.
            finish();
        }
    }
}
