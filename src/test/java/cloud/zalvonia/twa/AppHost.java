/*
 * Launches MainActivity under Robolectric the way a launcher would, and gives the tests helpers
 * they reuse. launcherIntent asks the package manager for the launch intent. launch registers a
 * WebView package and drives the activity to resumed. dialogTitle reads an AlertDialog's title
 * view. The start test idles the main looper for five seconds of simulated time, then prints the
 * web view's last loaded URL and the title of any dialog still showing.
 */
package cloud.zalvonia.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * The host: starts the app as a device's launcher does, under Robolectric, and prints what the
 * screen holds. Run it with `mvn -q test -Dtest=AppHost`; the tests launch through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** The launcher's intent for the app, from the package manager as on a device. */
    static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cloud.zalvonia.twa");
    }

    /** Creates, starts and resumes MainActivity with the intent; the page's scripts are left to run. */
    static ActivityController<MainActivity> launch(Intent intent) {
        // A device has a WebView package; Capacitor checks its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs create, start, postCreate, resume and visible in turn, so the returned
        // controller's activity is already resumed. The WebView package must be registered before
        // this call.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static CharSequence dialogTitle(Dialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // Null when the dialog has no appcompat alertTitle view, for example a dialog that is not
        // an AlertDialog.
        return title != null ? title.getText() : null;
    }

    @Test
    public void start() {
        MainActivity activity = launch(launcherIntent()).get();
        // Simulated time, not wall time: tasks posted with delays up to five seconds run here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("Web view loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + dialogTitle(dialog));
        }
    }
}
