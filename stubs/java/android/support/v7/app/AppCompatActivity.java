/*
 * Stand-in for the support library's AppCompatActivity (com.android.support:appcompat-v7): its
 * dependencies (android.arch.lifecycle) are not served by any reachable registry. It is the
 * platform Activity, with the action bar of the app's theme.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Adds nothing, unlike AppCompatActivity, which has getSupportActionBar.
 */
public class AppCompatActivity extends Activity {
}
