package cloud.zalvonia.twa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "ExampleTrading";
    private static final String PREFS_NAME = "mm_prefs";
    private static final int NOTIFICATION_PERMISSION_CODE = 1001;

    private AlertDialog offlineDialog = null;
    private boolean isDialogShowing = false;
    private ConnectivityManager.NetworkCallback networkCallback = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hook splash screen before super.onCreate
        SplashScreen.installSplashScreen(this);

        super.onCreate(savedInstanceState);

        // Initialize high-priority notification channels
        createNotificationChannels();

        // Request runtime notification permissions (Android 13+)
        requestNotificationPermission();

        // Fetch native FCM token
        fetchAndStoreNativeFCMToken();

        // Handle navigation extras if launched from notification tap
        handleNotificationTapIntent(getIntent());

        // Sync stale FCM token if flag set
        syncStaleFCMToken();

        // Inject native app identity flag
        injectNativeIdentity();

        // Set up native chat bridge (MMNative JS Interface)
        setupNativeChatBridge();

        // Offline dialog, web view error listener and network callback
        setupOfflineDetection();

        // Set native WebView background to dark color
        if (getBridge() != null && getBridge().getWebView() != null) {
            // Guarded because the bridge or WebView may be unavailable. The color shows while the
            // page is still loading.
            getBridge().getWebView().setBackgroundColor(Color.parseColor("#0a0a0a"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Flag app as foreground
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean("mm_is_app_foreground", true)
            .apply();

        // Re-inject native bridge if WebView was reset or reloaded
        setupNativeChatBridge();

        // Clear all active system notifications
        clearAllNotifications();

        // Check network connectivity on resume (handles user returning from network settings)
        checkNetworkStatusOnResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterNetworkCallback();
    }

    /**
     * Check real network connectivity using ConnectivityManager.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // If connectivity cannot be queried, this assumes online so the offline dialog is not
            // shown on an unknown state. The catch below does the same.
            if (cm == null) return true; // assume connected if we can't check

            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) return false;

            NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
            if (capabilities == null) return false;

            // Only Wi-Fi, cellular and ethernet transports count. A network with any other
            // transport is treated as offline.
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                   capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                   capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } catch (Exception e) {
            Log.w(TAG, "Error checking network connectivity: " + e.getMessage());
            return true; // assume connected on error
        }
    }

    /**
     * Hide the Capacitor splash screen via JS bridge.
     */
    private void hideSplashScreen() {
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().post(() -> {
                    try {
                        getBridge().getWebView().evaluateJavascript(
                            "if(window.Capacitor && window.Capacitor.Plugins && window.Capacitor.Plugins.SplashScreen) { " +
                            "  window.Capacitor.Plugins.SplashScreen.hide(); " +
                            "}",
                            null
                        );
                    } catch (Exception ignored) {}
                });
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not hide splash screen: " + e.getMessage());
        }
    }

    /**
     * Show a native offline dialog with a retry button that reloads the page.
     * Styled dark to match the app theme.
     */
    private synchronized void showOfflineDialog() {
        // Posting to the main looper lets callers on other threads use this. The finishing check
        // and the already-showing check run when the post executes, not when it is queued.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isFinishing() || isDestroyed()) return;

            // Already showing — don't stack
            if (isDialogShowing && offlineDialog != null && offlineDialog.isShowing()) return;

            // Hide native splash screen so it doesn't cover the dialog
            hideSplashScreen();

            // Check if dark mode is enabled
            boolean isDarkMode = (getResources().getConfiguration().uiMode &
                    android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES;

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this,
                    androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert);

            builder.setTitle("No Internet Connection");
            builder.setMessage("Your Mobile network or Wi-Fi is disconnected.\n\nPlease check your internet connection and tap Retry to continue using Example Trading.");
            builder.setCancelable(false);

            // Retry button: check network BEFORE reloading
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An AlertDialog button click dismisses the dialog, so the flag is cleared to
                    // match.
                    isDialogShowing = false;
                    if (isNetworkConnected()) {
                        // Network is back - reload the page
                        Toast.makeText(MainActivity.this, "Connecting to Example Trading...", Toast.LENGTH_SHORT).show();
                        if (getBridge() != null && getBridge().getWebView() != null) {
                            getBridge().getWebView().loadUrl("https://trading.example/dashboard");
                        }
                    } else {
                        // Still offline - show message and re-show dialog
                        Toast.makeText(MainActivity.this, "Still offline. Please connect to Mobile Network or Wi-Fi.", Toast.LENGTH_LONG).show();
                        // Posts a new dialog. The guard above passes because the flag was just
                        // cleared.
                        showOfflineDialog();
                    }
                }
            });

            // Settings button to open Wi-Fi settings
            builder.setNeutralButton("Network Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On returning from settings, onResume re-checks connectivity and shows the
                    // dialog again if still offline.
                    isDialogShowing = false;
                    try {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    } catch (Exception e) {
                        // Fallback to wireless settings
                        try {
                            // Fallback for devices with no Wi-Fi settings screen. If both fail,
                            // nothing opens.
                            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            startActivity(intent);
                        } catch (Exception ignored) {}
                    }
                }
            });

            try {
                offlineDialog = builder.create();
                offlineDialog.setCanceledOnTouchOutside(false);
                offlineDialog.show();
                // Styling happens after show() because getButton and the dialog's findViewById
                // return null until the dialog is created.
                isDialogShowing = true;

                // Style the dark dialog background to match app design
                if (offlineDialog.getWindow() != null) {
                    GradientDrawable dialogBg = new GradientDrawable();
                    dialogBg.setColor(Color.parseColor("#18181B"));
                    // The radius and stroke width are raw pixels, not dp.
                    dialogBg.setCornerRadius(32f);
                    dialogBg.setStroke(2, Color.parseColor("#27272A"));
                    offlineDialog.getWindow().setBackgroundDrawable(dialogBg);
                }

                // Style texts in the dialog
                TextView titleText = offlineDialog.findViewById(androidx.appcompat.R.id.alertTitle);
                if (titleText == null) {
                    titleText = offlineDialog.findViewById(android.R.id.title);
                }
                if (titleText != null) {
                    titleText.setTextColor(Color.parseColor("#FFFFFF"));
                    titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                    titleText.setTypeface(null, Typeface.BOLD);
                }

                TextView messageText = offlineDialog.findViewById(android.R.id.message);
                if (messageText != null) {
                    messageText.setTextColor(Color.parseColor("#D1D5DB"));
                    messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                }

                Button btnRetry = offlineDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (btnRetry != null) {
                    btnRetry.setTextColor(Color.parseColor("#34D399"));
                    btnRetry.setTypeface(null, Typeface.BOLD);
                }

                Button btnSettings = offlineDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                if (btnSettings != null) {
                    btnSettings.setTextColor(Color.parseColor("#9CA3AF"));
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not show offline dialog: " + e.getMessage());
            }
        });
    }

    /**
     * Set up WebView error listener to detect connectivity failures.
     * Also register a NetworkCallback to auto-reload when network restores.
     */
    private void setupOfflineDetection() {
        try {
            if (getBridge() != null) {
                getBridge().addWebViewListener(new WebViewListener() {
                    @Override
                    public void onReceivedError(WebView view) {
                        Log.w(TAG, "WebView load error received. Checking network status...");
                        if (!isNetworkConnected()) {
                            showOfflineDialog();
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.w(TAG, "Error setting up WebView error listener: " + e.getMessage());
        }

        // Register network callback for auto-reload on reconnection
        registerNetworkCallback();

        // Fallback: proactively check connectivity in case WebViewListener doesn't fire
        if (!isNetworkConnected()) {
            showOfflineDialog();
        }
    }

    /**
     * Register a NetworkCallback to detect when connectivity is restored
     * and auto-reload the WebView.
     */
    private void registerNetworkCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        Log.d(TAG, "Network became available!");
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // onAvailable runs off the main thread. The page reloads only while
                            // the offline dialog is up, so normal network switches do not reload
                            // it.
                            if (isDialogShowing && offlineDialog != null && offlineDialog.isShowing()) {
                                try {
                                    offlineDialog.dismiss();
                                } catch (Exception ignored) {}
                                isDialogShowing = false;
                                Toast.makeText(MainActivity.this, "Network connected! Reloading...", Toast.LENGTH_SHORT).show();
                                if (getBridge() != null && getBridge().getWebView() != null) {
                                    getBridge().getWebView().loadUrl("https://trading.example/dashboard");
                                }
                            }
                        });
                    }
                };
                // Monitor the system default network
                cm.registerDefaultNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not register default network callback: " + e.getMessage());
        }
    }

    /**
     * Unregister the NetworkCallback to avoid leaks
     */
    private void unregisterNetworkCallback() {
        // Does nothing when no callback was registered.
        if (networkCallback != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    cm.unregisterNetworkCallback(networkCallback);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * On resume, check network status. If still offline, show the dialog.
     * If back online AND dialog is showing, dismiss it and reload.
     */
    private void checkNetworkStatusOnResume() {
        // Offline shows the dialog (the guard there prevents duplicates). Online with the dialog
        // up dismisses it and reloads. Online with no dialog changes nothing.
        if (!isNetworkConnected()) {
            showOfflineDialog();
        } else if (isDialogShowing && offlineDialog != null && offlineDialog.isShowing()) {
            // Network restored while dialog is showing - auto-dismiss and reload
            try {
                offlineDialog.dismiss();
            } catch (Exception ignored) {}
            isDialogShowing = false;
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().loadUrl("https://trading.example/dashboard");
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Update foreground state
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean("mm_is_app_foreground", true)
                .apply();

            // Clear any lingering system notifications
            clearAllNotifications();
        }
    }

    /**
     * Clears all active system notifications and resets any "unread" local trackers.
     * This ensures the app is a clean slate every time it is opened.
     */
    private void clearAllNotifications() {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancelAll();
                Log.d(TAG, "Cleared all active system notifications on app open.");
            }
            // Reset any stored notification backups
            getSharedPreferences("mm_chat_notifications", MODE_PRIVATE).edit().clear().apply();
        } catch (Exception e) {
            Log.w(TAG, "Could not clear notifications: " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Flag app as background
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean("mm_is_app_foreground", false)
            .apply();
    }

    /**
     * Bind the MMNative JavascriptInterface so JS can report the active chat conversation ID
     */
    private void setupNativeChatBridge() {
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().post(() -> {
                    try {
                        // "MMNative" is the global name JS uses to reach this object.
                        getBridge().getWebView().addJavascriptInterface(new NativeChatInterface(), "MMNative");
                        Log.d(TAG, "MMNative JavascriptInterface successfully bound to WebView.");
                    } catch (Exception ignored) {}
                });
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not add MMNative interface: " + e.getMessage());
        }
    }

    /**
     * JavascriptInterface class to receive selected chat changes from WebView
     */
    public class NativeChatInterface {
        @JavascriptInterface
        public void setActiveConversation(String conversationId) {
            // A null id is stored as "". Surrounding whitespace is trimmed, so " 42 " becomes
            // "42".
            String normConv = conversationId != null ? conversationId.trim() : "";
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString("mm_active_conv_id", normConv)
                .apply();
            Log.d(TAG, "Native active conversation set to: '" + normConv + "'");

            // Clear existing native sys notifications when entering a conversation
            clearAllNotifications();
        }

        /**
         * Return stored pending navigation link synchronously
         */
        @JavascriptInterface
        public String getPendingNav() {
            // Returns "" when no link is stored; it never returns null.
            String link = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .getString("mm_pending_nav_link", "");
            Log.d(TAG, "Native getPendingNav called -> '" + link + "'");
            return link;
        }

        /**
         * Clear persisted pending navigation link after JS consumes it
         */
        @JavascriptInterface
        public void clearPendingNav() {
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit()
                    .remove("mm_pending_nav_link")
                    .apply();
            Log.d(TAG, "Native clearPendingNav called");
        }

        /**
         * Return native FCM token directly from SharedPreferences.
         */
        @JavascriptInterface
        public String getNativeFCMToken() {
            return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .getString("mm_native_fcm_token", "");
        }

        /**
         * Clear all native notifications
         */
        @JavascriptInterface
        public void clearNotifications() {
            clearAllNotifications();
        }

        /**
         * Flag so website JS can detect native APK
         */
        @JavascriptInterface
        public boolean isNativeApp() {
            // Always true.
            return true;
        }
    }

    /**
     * Called when the activity is already running and a new intent arrives
     * (e.g., notification tap while app is in background).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent() calls return this tap intent rather than the launch intent.
        setIntent(intent);
        handleNotificationTapIntent(intent);
    }

    /**
     * Unified handler for notification tap intents.
     * Extracts navigation data from various known extras and persists + injects.
     */
    private void handleNotificationTapIntent(Intent intent) {
        if (intent == null) return;
        
        boolean fromTap = intent.getBooleanExtra("mm_notification_tap", false);
        boolean hasFcmExtras = intent.hasExtra("google.message_id")
                || intent.hasExtra("from")
                || intent.hasExtra("link")
                || intent.hasExtra("conversationId")
                || intent.hasExtra("ideaId");
        
        // Ordinary launches carry neither the tap flag nor FCM extras, so they return here. Any
        // previously stored pending link is left untouched.
        if (!fromTap && !hasFcmExtras) return;
        
        // Extract deep link from any known extra key
        String link = intent.getStringExtra("mm_nav_link");
        if (link == null || link.isEmpty()) {
            link = intent.getStringExtra("link");
        }
        if (link == null || link.isEmpty()) {
            link = intent.getStringExtra("url");
        }
        if (link == null || link.isEmpty()) {
            link = intent.getStringExtra("mm_data_link");
        }
        
        // Fallback: construct link from conversationId or ideaId
        String conversationId = intent.getStringExtra("mm_conversation_id");
        if (conversationId == null || conversationId.isEmpty()) {
            conversationId = intent.getStringExtra("conversationId");
        }
        if (conversationId == null || conversationId.isEmpty()) {
            conversationId = intent.getStringExtra("mm_data_conversationId");
        }
        
        String ideaId = intent.getStringExtra("ideaId");
        if (ideaId == null || ideaId.isEmpty()) {
            ideaId = intent.getStringExtra("mm_data_ideaId");
        }
        
        // Compose navigation path
        String navLink = null;
        // Precedence is explicit link, then conversationId, then ideaId. Whitespace-only values
        // count as absent here. Such a value still ends the extra-key lookups above, though, so
        // later keys for the same field are not consulted.
        if (link != null && !link.trim().isEmpty()) {
            navLink = link.trim();
        } else if (conversationId != null && !conversationId.trim().isEmpty()) {
            // The id is appended as-is. For example, "abc" gives "/messages?conversation=abc".
            navLink = "/messages?conversation=" + conversationId.trim();
        } else if (ideaId != null && !ideaId.trim().isEmpty()) {
            navLink = "/ideas/" + ideaId.trim();
        }
        
        if (navLink == null || navLink.isEmpty()) return;
        
        // Normalize absolute URLs to relative path
        String lowerNavLink = navLink.toLowerCase(java.util.Locale.ROOT);
        if (lowerNavLink.startsWith("http://") || lowerNavLink.startsWith("https://")) {
            try {
                Uri parsed = Uri.parse(navLink);
                String path = parsed.getPath();
                String query = parsed.getQuery();
                navLink = (path != null ? path : "") + ((query != null && !query.isEmpty()) ? "?" + query : "");
                if (navLink.isEmpty()) navLink = "/dashboard";
            } catch (Exception ignored) {}
        }

        // Only in-app relative paths are used as navigation targets
        if (!isRelativeNavPath(navLink)) return;
        
        Log.d(TAG, "Notification tap -> pending nav target: " + navLink);
        
        // Persist pending nav so JS can consume on boot/resume
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString("mm_pending_nav_link", navLink)
            .apply();
        
        // Inject JS to set localStorage and notify the page's navigation listener
        try {
            String safeNavLink = escapeJsString(navLink);
            String navJs = "try { " +
                           "  localStorage.setItem('mm_pending_nav_link', '" + safeNavLink + "'); " +
                           "  window.dispatchEvent(new CustomEvent('mm_notification_nav', { detail: { link: '" + safeNavLink + "' } })); " +
                           "} catch(e) {}";
            
            if (getBridge() != null && getBridge().getWebView() != null) {
                // Schedule multiple delayed injections in case the page loads slowly
                int[] delays = {300, 1000, 2500, 4500};
                for (int delay : delays) {
                    getBridge().getWebView().postDelayed(() -> {
                        try {
                            getBridge().getWebView().evaluateJavascript(navJs, null);
                        } catch (Exception ignore) {}
                    }, delay);
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns true if the link is a path within the app (no scheme, no host).
     */
    private static boolean isRelativeNavPath(String link) {
        // Returns true only for paths inside the app. "//host" and backslash-led forms are
        // rejected outright. Otherwise a colon counts as a scheme separator unless a '/', '?' or
        // '#' comes before it. Examples: "/ideas/42" gives true, "mailto:x" gives false, and
        // "/messages?q=a:b" gives true because '/' precedes the colon. The caller must pass a
        // non-null string.
        if (link.startsWith("//") || link.startsWith("\\") || link.startsWith("/\\")) return false;
        int colon = link.indexOf(':');
        if (colon < 0) return true;
        for (int i = 0; i < colon; i++) {
            char c = link.charAt(i);
            if (c == '/' || c == '?' || c == '#') return true;
        }
        return false;
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c < 0x20 || c == 0x7f || c == '<' || c == '>' || c == 0x2028 || c == 0x2029) {
                sb.append(String.format(java.util.Locale.ROOT, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Inject a refreshed FCM token into localStorage if the old one is stale.
     */
    private void syncStaleFCMToken() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The flag is cleared when the injection is scheduled, not when it runs. If no token is
        // stored, the flag stays set and is checked again on the next onCreate. The script also
        // sets 'mm_fcm_token_needs_sync' in localStorage so the page can do its own follow-up.
        boolean needsSync = prefs.getBoolean("mm_fcm_token_needs_sync", false);
        if (needsSync) {
            String freshToken = prefs.getString("mm_native_fcm_token", null);
            if (freshToken != null && !freshToken.isEmpty()) {
                Log.d(TAG, "Injecting refreshed FCM token into WebView localStorage...");
                // Delay slightly so the WebView is ready
                getBridge().getWebView().postDelayed(() -> {
                    String escaped = escapeJsString(freshToken);
                    String js = "try { " +
                        "localStorage.setItem('mm_native_fcm_token', '" + escaped + "'); " +
                        "localStorage.setItem('mm_fcm_token_needs_sync', 'true'); " +
                        "} catch(e) {}";
                    getBridge().getWebView().evaluateJavascript(js, null);
                    Log.d(TAG, "Injected refreshed token into localStorage.");
                }, 2000);
                // Clear the flag so we don't re-inject
                prefs.edit().putBoolean("mm_fcm_token_needs_sync", false).apply();
            }
        }
    }

    /**
     * Fetch the native FCM token via FirebaseMessaging API.
     * Retrieves the token and injects it into the WebView's localStorage
     * so the website can access it for push registration.
     */
    private void fetchAndStoreNativeFCMToken() {
        try {
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            String token = task.getResult();
                            // At most the first 20 characters reach the log.
                            Log.d(TAG, "Native Android FCM Token: " + token.substring(0, Math.min(20, token.length())) + "...");
                            
                            // Store in SharedPreferences for reliable access
                            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                            // The token is stored before injection so getNativeFCMToken and the
                            // next launch's injectNativeIdentity can read it even if no injection
                            // lands.
                            prefs.edit()
                                .putString("mm_native_fcm_token", token)
                                .putBoolean("mm_has_native_token", true)
                                .apply();
                            
                            // Inject into WebView
                            injectTokenIntoWebView(token);
                        } else {
                            Log.w(TAG, "FCM getToken failed: " + 
                                (task.getException() != null ? task.getException().getMessage() : "unknown"));
                        }
                    }
                });
        } catch (Exception e) {
            Log.w(TAG, "Could not fetch native FCM token: " + e.getMessage());
        }
    }

    /**
     * Inject the native FCM token into the WebView's localStorage.
     * This allows the website JavaScript to read it.
     */
    private void injectTokenIntoWebView(String token) {
        try {
            // Escape the token for JS string safety
            String escaped = escapeJsString(token);
            String js = "try { " +
                "localStorage.setItem('mm_is_native_app', 'true'); " +
                "localStorage.setItem('mm_native_fcm_token', '" + escaped + "'); " +
                "window.dispatchEvent(new CustomEvent('mm_native_token_ready', { detail: { token: '" + escaped + "' } })); " +
                "console.log('[Native] Injected native FCM token into localStorage'); " +
                "} catch(e) { console.error('[Native] Token injection error:', e); }";
            
            // Delay injection to ensure WebView is fully loaded
            int[] delays = {500, 2000, 4000};
            for (int delay : delays) {
                getBridge().getWebView().postDelayed(() -> {
                    getBridge().getWebView().evaluateJavascript(js, null);
                }, delay);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to inject token into WebView: " + e.getMessage());
        }
    }

    /**
     * Builds one script and runs it at 300 ms and again at 1500 ms. It always sets the native-app
     * marker. It adds the cached token and the pending link only when they are non-empty, and it
     * removes web push service workers.
     */
    private void injectNativeIdentity() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String cachedToken = prefs.getString("mm_native_fcm_token", null);

            StringBuilder js = new StringBuilder();
            js.append("try { ");
            js.append("localStorage.setItem('mm_is_native_app', 'true'); ");

            // If we have a cached token, inject it immediately
            if (cachedToken != null && !cachedToken.isEmpty()) {
                String escaped = escapeJsString(cachedToken);
                js.append("localStorage.setItem('mm_native_fcm_token', '").append(escaped).append("'); ");
                js.append("window.dispatchEvent(new CustomEvent('mm_native_token_ready', { detail: { token: '").append(escaped).append("' } })); ");
                js.append("console.log('[Native] Injected cached FCM token from SharedPreferences'); ");
            }

            // Inject pending navigation to auto-deep-link on load
            String pendingNav = prefs.getString("mm_pending_nav_link", null);
            // The stored link is checked again here, so only relative paths are dispatched to the
            // page.
            if (pendingNav != null && !pendingNav.isEmpty() && isRelativeNavPath(pendingNav)) {
                String safePending = escapeJsString(pendingNav);
                js.append("localStorage.setItem('mm_pending_nav_link', '").append(safePending).append("'); ");
                js.append("window.dispatchEvent(new CustomEvent('mm_notification_nav', { detail: { link: '").append(safePending).append("' } })); ");
                Log.d(TAG, "injectNativeIdentity prepared pending nav: " + safePending);
            }

            // Unregister any web-based push service worker so the Native Firebase token is used solely,
            // eliminating duplicate notifications.
            js.append("if ('serviceWorker' in navigator) { ");
            js.append("  navigator.serviceWorker.getRegistrations().then(function(regs) { ");
            js.append("    regs.forEach(function(r) { ");
            // Only registrations whose active script URL contains 'firebase-messaging-sw' are
            // removed; any other service worker is kept.
            js.append("      if (r.active && r.active.scriptURL && r.active.scriptURL.indexOf('firebase-messaging-sw') !== -1) { ");
            js.append("        r.unregister().then(function() { console.log('[Native] Unregistered web push SW'); }); ");
            js.append("      } ");
            js.append("    }); ");
            js.append("  }); ");
            js.append("} ");

            js.append("} catch(e) {}");

            // Initial delayed injection for standard page load
            getBridge().getWebView().postDelayed(() -> {
                getBridge().getWebView().evaluateJavascript(js.toString(), null);
            }, 300);

            // Secondary delayed injection in case the page loads slower
            getBridge().getWebView().postDelayed(() -> {
                getBridge().getWebView().evaluateJavascript(js.toString(), null);
            }, 1500);
        } catch (Exception e) {
            Log.w(TAG, "Failed to inject native identity: " + e.getMessage());
        }
    }
    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION_CODE);
            }
        }
    }

    /**
     * Create Android notification channels with HIGH importance,
     * lights, vibration, and the default notification sound.
     */
    private void createNotificationChannels() {
        // For an id that already exists, createNotificationChannel only updates its name and
        // description. Importance, sound, lights and vibration stay as they were when the channel
        // was first created on that device.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .build();

        // Pattern values are off/on durations in ms: wait 0, vibrate 250, pause 200, vibrate 250,
        // for 700 ms in total.
        long[] vibrationPattern = {0, 250, 200, 250};

        // 1. Default
        createChannel(manager, "default", "Example Trading Notifications", 
                "Platform announcements, account updates, and general alerts",
                soundUri, audioAttributes, vibrationPattern);

        // 2. Ideas & Posts
        createChannel(manager, "ideas", "Ideas & Posts", 
                "New trade ideas, setups, and published analysis",
                soundUri, audioAttributes, vibrationPattern);

        // 3. Likes & Reactions
        createChannel(manager, "likes", "Likes & Reactions", 
                "Likes and reactions on your trade ideas and comments",
                soundUri, audioAttributes, vibrationPattern);

        // 4. Comments & Replies
        createChannel(manager, "comments", "Comments & Replies", 
                "Comments and discussion replies on your trade ideas",
                soundUri, audioAttributes, vibrationPattern);

        // 5. Chat Messages
        createChannel(manager, "chat_messages", "Chat & Direct Messages", 
                "Direct messages and trader discussions",
                soundUri, audioAttributes, vibrationPattern);

        // 6. Mentions
        createChannel(manager, "mentions", "Mentions & Tags", 
                "When other traders mention or tag you in discussions",
                soundUri, audioAttributes, vibrationPattern);

        // 7. Alerts
        createChannel(manager, "alerts", "Price Alerts & Scanners", 
                "Scanner triggers, breakout alerts, and market signals",
                soundUri, audioAttributes, vibrationPattern);
    }

    private void createChannel(NotificationManager manager, String id, String name, String description,
                              Uri soundUri, AudioAttributes audioAttributes, long[] vibrationPattern) {
        NotificationChannel channel = new NotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(description);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setVibrationPattern(vibrationPattern);
        channel.setShowBadge(true);
        channel.setSound(soundUri, audioAttributes);
        // Notification content is shown in full on the lock screen.
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }
}
