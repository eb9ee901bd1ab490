/*
 * Application subclass that adds nothing beyond the base onCreate.
 */
package example.foodgrade;

import android.app.Application;

public class SampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
