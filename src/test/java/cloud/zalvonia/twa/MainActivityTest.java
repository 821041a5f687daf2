/*
 * Drives MainActivity through AppHost.launch and checks what it leaves behind: the web view's URL
 * and background, the notification channels, permission requests, the mm_prefs keys it writes and
 * the JavaScript it evaluates. The fields hold the application, its notification and connectivity
 * managers, and the active network captured at construction, so setOnline can swap that same
 * network in or out. scriptsWithin steps the main looper one task at a time to collect each
 * evaluated script in order, which lets tests check delayed injections. The offline tests rely on
 * shownDialog, which idles the looper before it reads the latest dialog.
 */
package cloud.zalvonia.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String DASHBOARD = "https://trading.example/dashboard";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    /**
     * Captured once while the shadow still reports a connection, so that setOnline(true) can
     * restore it after a test has set null.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();

    /**
     * Android hands back the same SharedPreferences instance for the same name, so writes made by
     * the activity or service are visible here.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("mm_prefs", Context.MODE_PRIVATE);
    }

    private static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** Runs the main looper for the given time and returns the scripts the web view ran, in order. */
    private List<String> scriptsWithin(WebView webView, long millis) {
        // The deadline is absolute uptime, because the looper reports its next task time as uptime
        // too.
        long end = SystemClock.uptimeMillis() + millis;
        List<String> scripts = new ArrayList<>();
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        // A zero time means nothing is queued and ends the loop early. Otherwise tasks run one by
        // one, each advancing the clock, until the next one falls after the deadline.
        for (Duration next = mainLooper.getNextScheduledTaskTime();
                !next.isZero() && next.toMillis() <= end; next = mainLooper.getNextScheduledTaskTime()) {
            mainLooper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Reference comparison: only a change of the stored object marks a new evaluation, so
            // two equal scripts built separately are both recorded.
            if (script != last) {
                scripts.add(last = script);
            }
        }
        return scripts;
    }

    private void postNotification() {
        // Posts notification id 7 on the default channel, giving the tests something to see
        // cleared.
        notificationManager.notify(7, new Notification.Builder(app, "default")
                .setSmallIcon(R.drawable.ic_stat_notification).build());
    }

    private void setOnline(boolean online) {
        // Null stands for no active network. Passing the captured NetworkInfo brings the
        // connection back.
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    private AlertDialog shownDialog() {
        // Idling first lets a dialog that was posted to the looper appear before it is read.
        mainLooper.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet Connection", AppHost.dialogTitle(dialog));
        return dialog;
    }

    @Test
    public void launchLoadsTheTradingAppOnADarkWebView() {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();

        assertEquals(DASHBOARD, shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(Color.parseColor("#0a0a0a"), shadowOf(webView(activity)).getBackgroundColor());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void launchCreatesTheSevenHighImportanceChannels() {
        AppHost.launch(AppHost.launcherIntent());

        List<NotificationChannel> channels = shadowOf(notificationManager).getNotificationChannels();
        assertEquals(Set.of("default", "ideas", "likes", "comments", "chat_messages", "mentions", "alerts"),
                channels.stream().map(NotificationChannel::getId).collect(Collectors.toSet()));
        channels.forEach(channel -> assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance()));
    }

    @Test
    public void launchAsksForTheNotificationPermissionOnlyWhileNotGranted() {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
        // The first launch has no grant, so the activity requests it. After grantPermissions, a
        // second launch makes no request, and the new activity's last requested permission is
        // null.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(AppHost.launch(AppHost.launcherIntent()).get()).getLastRequestedPermission());
    }

    @Test
    public void launchStoresThePushTokenAndInjectsItIntoThePage() {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
        // Five seconds of looper time, so that delayed token injections are captured.
        List<String> scripts = scriptsWithin(webView(activity), 5000);

        // getResult is called directly because the returned task is already complete.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, prefs().getString("mm_native_fcm_token", null));
        assertTrue(prefs().getBoolean("mm_has_native_token", false));
        assertTrue(scripts.stream().anyMatch(js -> js.contains("Injected native FCM token")
                && js.contains("localStorage.setItem('mm_native_fcm_token', '" + token + "')")));
    }

    @Test
    public void notificationTapBecomesAPendingInAppPath() {
        Intent tap = AppHost.launcherIntent().putExtra("mm_notification_tap", true)
                .putExtra("mm_nav_link", "https://trading.example/ideas/42?tab=chart");
        ActivityController<MainActivity> controller = AppHost.launch(tap);
        assertEquals("/ideas/42?tab=chart", prefs().getString("mm_pending_nav_link", null));
        assertTrue(scriptsWithin(webView(controller.get()), 5000).contains("try {   localStorage.setItem('mm_pending_nav_link', "
                + "'/ideas/42?tab=chart');   window.dispatchEvent(new CustomEvent('mm_notification_nav', "
                + "{ detail: { link: '/ideas/42?tab=chart' } })); } catch(e) {}"));

        // Re-delivered taps: a conversation id, then an idea id, then a link the page must not break on.
        controller.newIntent(new Intent().putExtra("mm_notification_tap", true).putExtra("conversationId", " abc "));
        // A redelivered intent through onNewIntent is honoured too, and the conversation id is
        // trimmed: " abc " gives /messages?conversation=abc.
        assertEquals("/messages?conversation=abc", prefs().getString("mm_pending_nav_link", null));
        // There is no mm_notification_tap extra here, yet ideaId alone still sets the pending
        // link.
        controller.newIntent(new Intent().putExtra("ideaId", "9"));
        assertEquals("/ideas/9", prefs().getString("mm_pending_nav_link", null));
        controller.newIntent(new Intent().putExtra("link", "/ideas/it's</script>"));
        assertTrue(scriptsWithin(webView(controller.get()), 5000).stream()
                .anyMatch(js -> js.contains("'/ideas/it\\'s\\u003c/script\\u003e'")));
    }

    @Test
    public void notificationTapWithAForeignLinkIsRefused() {
        ActivityController<MainActivity> controller = AppHost.launch(AppHost.launcherIntent());
        // A javascript: scheme, a protocol-relative URL and a path that starts with a backslash
        // are each rejected, so nothing is stored.
        for (String link : new String[] {"javascript:alert(1)", "//evil.example/x", "/\\evil.example"}) {
            controller.newIntent(new Intent().putExtra("mm_notification_tap", true).putExtra("mm_nav_link", link));
        }
        assertNull(prefs().getString("mm_pending_nav_link", null));
    }

    @Test
    public void launchInjectsARefreshedTokenOnceAndClearsItsFlag() {
        prefs().edit().putBoolean("mm_fcm_token_needs_sync", true).commit();
        AppHost.launch(AppHost.launcherIntent());
        // With no token stored yet, the sync flag stays set for a later launch.
        assertTrue("no token yet: flag kept", prefs().getBoolean("mm_fcm_token_needs_sync", false));

        prefs().edit().putString("mm_native_fcm_token", "fresh-token").commit();
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
        // Once a token exists, a launch clears the native flag and injects both the token and a
        // page-side needs_sync flag.
        assertFalse(prefs().getBoolean("mm_fcm_token_needs_sync", true));
        assertTrue(scriptsWithin(webView(activity), 5000).contains("try { "
                + "localStorage.setItem('mm_native_fcm_token', 'fresh-token'); "
                + "localStorage.setItem('mm_fcm_token_needs_sync', 'true'); } catch(e) {}"));
    }

    @Test
    public void launchInjectsTheNativeIdentityTwice() {
        prefs().edit().putString("mm_native_fcm_token", "cached-token")
                .putString("mm_pending_nav_link", "/messages?conversation=7").commit();
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();

        // Only the identity scripts mention firebase-messaging-sw. Both injections must fall
        // within 1.5 seconds of looper time.
        List<String> identity = scriptsWithin(webView(activity), 1500).stream()
                .filter(js -> js.contains("firebase-messaging-sw")).collect(Collectors.toList());
        assertEquals(2, identity.size());
        assertTrue(identity.get(0).startsWith("try { localStorage.setItem('mm_is_native_app', 'true'); "
                + "localStorage.setItem('mm_native_fcm_token', 'cached-token'); "));
        // The first injection also carries the pending link as a navigation event and an
        // r.unregister() call.
        assertTrue(identity.get(0).contains("{ detail: { link: '/messages?conversation=7' } }"));
        assertTrue(identity.get(0).contains("r.unregister()"));
    }

    @Test
    public void nativeIdentitySkipsAForeignPendingLink() {
        prefs().edit().putString("mm_pending_nav_link", "javascript:alert(1)").commit();
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();

        // The foreign link must appear in no evaluated script.
        scriptsWithin(webView(activity), 1500).forEach(js -> assertFalse(js.contains("alert(1)")));
    }

    @Test
    public void pageReachesTheAppThroughMMNative() {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
        mainLooper.idle();
        MainActivity.NativeChatInterface mmNative =
                (MainActivity.NativeChatInterface) shadowOf(webView(activity)).getJavascriptInterface("MMNative");

        postNotification();
        // The id is trimmed before it is stored, and setting the active conversation also cancels
        // the notification posted just before.
        mmNative.setActiveConversation(" 42 ");
        assertEquals("42", prefs().getString("mm_active_conv_id", null));
        assertEquals(0, shadowOf(notificationManager).size());

        // An empty string, not null, means there is no pending link.
        assertEquals("", mmNative.getPendingNav());
        prefs().edit().putString("mm_pending_nav_link", "/ideas/1").commit();
        assertEquals("/ideas/1", mmNative.getPendingNav());
        mmNative.clearPendingNav();
        assertEquals("", mmNative.getPendingNav());

        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), mmNative.getNativeFCMToken());
        assertTrue(mmNative.isNativeApp());
        postNotification();
        mmNative.clearNotifications();
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void lifecycleTracksTheForegroundAndClearsNotifications() {
        ActivityController<MainActivity> controller = AppHost.launch(AppHost.launcherIntent());
        // Resume marks the app as in the foreground. Pause clears the mark, and regained window
        // focus sets it again.
        assertTrue(prefs().getBoolean("mm_is_app_foreground", false));
        controller.pause();
        assertFalse(prefs().getBoolean("mm_is_app_foreground", true));
        controller.get().onWindowFocusChanged(true);
        assertTrue(prefs().getBoolean("mm_is_app_foreground", false));

        SharedPreferences chats = app.getSharedPreferences("mm_chat_notifications", Context.MODE_PRIVATE);
        chats.edit().putString("c1", "[]").commit();
        postNotification();
        // A pause followed by a resume cancels every notification and empties the per-conversation
        // chat history store.
        controller.pause().resume();
        assertEquals(0, shadowOf(notificationManager).size());
        assertTrue(chats.getAll().isEmpty());
    }

    @Test
    public void offlineAtStartShowsOneDialogUntilTheNetworkReturns() {
        setOnline(false);
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
        AlertDialog dialog = shownDialog();
        // Exactly one dialog is shown at launch.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Retry while still offline shows a toast and a fresh dialog, so the count of shown
        // dialogs becomes 2.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog again = shownDialog();
        assertEquals("Still offline. Please connect to Mobile Network or Wi-Fi.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // Loading about:blank first means the assertion below proves the dashboard was reloaded by
        // the network callback, not left over from launch.
        webView(activity).loadUrl("about:blank");
        setOnline(true);
        // Calls onAvailable by hand on every registered callback, as the system would on
        // reconnecting.
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(connectivity.getActiveNetwork()));
        mainLooper.idle();
        assertFalse(again.isShowing());
        assertEquals(DASHBOARD, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void offlineOnResumeOffersRetryAndNetworkSettings() {
        ActivityController<MainActivity> controller = AppHost.launch(AppHost.launcherIntent());
        setOnline(false);
        controller.pause().resume();
        AlertDialog dialog = shownDialog();

        setOnline(true);
        webView(controller.get()).loadUrl("about:blank");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mainLooper.idle();
        assertEquals("Connecting to Example Trading...", ShadowToast.getTextOfLatestToast());
        assertEquals(DASHBOARD, shadowOf(webView(controller.get())).getLastLoadedUrl());

        setOnline(false);
        controller.pause().resume();
        // The neutral button opens Wi-Fi settings. Idling lets the click's work run before the
        // started intent is read.
        shownDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        mainLooper.idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void loadErrorWhileOfflineShowsTheDialog() {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
        setOnline(false);
        // A dynamic proxy implements WebResourceRequest: every boolean method, isForMainFrame
        // included, returns false and every other method returns null. The error therefore
        // concerns a subresource, and the dialog must still show while offline.
        WebResourceRequest subresource = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        shadowOf(webView(activity)).getWebViewClient().onReceivedError(webView(activity), subresource, null);
        shownDialog();
    }
}
