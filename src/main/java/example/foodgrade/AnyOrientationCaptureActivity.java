package example.foodgrade;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Simple Activity for ZXing barcode recognition.
 */
public class AnyOrientationCaptureActivity extends CaptureActivity {


}
