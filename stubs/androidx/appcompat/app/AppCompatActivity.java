// Stand-in for androidx.appcompat's AppCompatActivity, which no registry reachable here serves:
// Cordova's CordovaInterface.getActivity() returns it. For this build and its tests only; a Cordova
// app brings the real one.
package androidx.appcompat.app;

/**
 * Adds nothing to Activity, unlike androidx's class, which extends FragmentActivity and adds a
 * compat delegate.
 */
public class AppCompatActivity extends android.app.Activity {
}
