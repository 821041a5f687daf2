/*
 * Handles the two buttons of a chat notification, marking a conversation read and sending an
 * inline reply. onReceive reads the notification id, conversation id and user ids from the intent
 * extras and removes the conversation's buffered messages from shared preferences. It then cancels
 * or replaces the notification and hands the network call to a background thread. sendChatAction
 * posts a JSON body to the chat-action endpoint and returns whether the server accepted it; only
 * the reply path uses that result, to post a failure notice. Each background thread pairs goAsync
 * with finish so the broadcast stays open until the request ends.
 */
package cloud.zalvonia.twa;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class NotificationActionReceiver extends BroadcastReceiver {

    private static final String TAG = "MM_NotifAction";
    /**
     * Preferences file whose entries are keyed by conversation id; both actions remove the entry
     * for the conversation they handle.
     */
    private static final String PREFS_CHAT_MSGS = "mm_chat_notifications";
    /**
     * Default endpoint, used only when the system property mm.chat_api_url is unset.
     */
    private static final String API_URL = "https://chat-api.example/api/notifications/chat-action";

    /**
     * onReceive compares the incoming intent action against these strings, so whatever builds the
     * notification's PendingIntents must use exactly the same values.
     */
    public static final String ACTION_MARK_AS_READ = "cloud.zalvonia.twa.ACTION_MARK_AS_READ";
    public static final String ACTION_REPLY = "cloud.zalvonia.twa.ACTION_REPLY";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        
        String action = intent.getAction();
        // -1 means the extra was absent; every cancel or notify below is skipped in that case, so
        // the notification is left on screen.
        int notifId = intent.getIntExtra("notif_id", -1);
        String conversationId = intent.getStringExtra("conversation_id");
        String userId = intent.getStringExtra("user_id");
        String senderId = intent.getStringExtra("sender_id");
        
        Log.d(TAG, "Notification action received: " + action + " for notifId: " + notifId + ", conv: " + conversationId);
        
        // May be null, so each use below is guarded.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        if (ACTION_MARK_AS_READ.equals(action)) {
            // 1. Clear buffered local messages for this chat
            if (conversationId != null) {
                context.getSharedPreferences(PREFS_CHAT_MSGS, Context.MODE_PRIVATE)
                        .edit()
                        .remove(conversationId)
                        .apply();
            }

            // 2. Cancel the local notification
            if (notificationManager != null && notifId != -1) {
                notificationManager.cancel(notifId);
            }

            // 3. Call API to mark the conversation as read
            if (conversationId != null && userId != null) {
                // goAsync keeps the process alive for the request after onReceive returns
                PendingResult pendingResult = goAsync();
                new Thread(() -> {
                    sendChatAction("mark_read", conversationId, userId, null);
                    pendingResult.finish();
                }).start();
            }
            
        } else if (ACTION_REPLY.equals(action)) {
            // Get the text from RemoteInput
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            CharSequence replyText = null;
            if (remoteInput != null) {
                replyText = remoteInput.getCharSequence("mm_reply_text");
            }

            // Missing or empty input is ignored entirely: no confirmation, no buffer clearing and
            // no request.
            if (replyText != null && replyText.length() > 0) {
                String replyStr = replyText.toString().trim();
                Log.d(TAG, "Inline reply text: " + replyStr);

                // Replace the notification with a short-lived confirmation
                if (notificationManager != null && notifId != -1) {
                    // Posting under the same notifId replaces the original message notification
                    // instead of adding a second one.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "chat_messages")
                            .setSmallIcon(R.drawable.ic_stat_notification)
                            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                            .setContentTitle("Trade Desk")
                            .setContentText("Replied: " + replyStr)
                            .setTimeoutAfter(3000)
                            .setAutoCancel(true);
                    notificationManager.notify(notifId, builder.build());
                }

                // 1. Clear pending messages for this conversation
                if (conversationId != null) {
                    context.getSharedPreferences(PREFS_CHAT_MSGS, Context.MODE_PRIVATE)
                            .edit()
                            .remove(conversationId)
                            .apply();
                }

                // 2. Send reply to the server in the background
                if (conversationId != null && (senderId != null || userId != null)) {
                    // Prefers the sender id and falls back to the user id; for example, with
                    // sender_id absent and user_id "u1", the reply is sent for "u1".
                    String targetId = senderId != null ? senderId : userId;
                    PendingResult pendingResult = goAsync();
                    new Thread(() -> {
                        // A reply that did not reach the server replaces the confirmation above
                        if (!sendChatAction("reply", conversationId, targetId, replyStr) && notificationManager != null && notifId != -1) {
                            notificationManager.notify(notifId, new NotificationCompat.Builder(context, "chat_messages")
                                    .setSmallIcon(R.drawable.ic_stat_notification)
                                    .setContentTitle("Trade Desk")
                                    .setContentText("Reply not sent: " + replyStr)
                                    .setAutoCancel(true)
                                    .build());
                        }
                        // Called after the possible failure notice, so the receiver stays alive
                        // until that notification is posted.
                        pendingResult.finish();
                    }).start();
                }
            }
        }
    }

    /**
     * Returns true only for a 2xx status; any exception, including a timeout or malformed URL, is
     * logged and yields false.
     */
    private boolean sendChatAction(String action, String conversationId, String userId, String text) {
        HttpURLConnection connection = null;
        try {
            // The system property overrides the built-in endpoint when it is set.
            URL url = new URL(System.getProperty("mm.chat_api_url", API_URL));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Bounds both the connect and the read phases at 8000 ms each, which limits how long
            // the goAsync window stays open.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);

            JSONObject bodyJson = new JSONObject();
            bodyJson.put("action", action);
            bodyJson.put("conversationId", conversationId);
            bodyJson.put("userId", userId);
            bodyJson.put("senderId", userId); // Same id is sent as senderId too
            // mark_read passes null, so its body has no text field.
            if (text != null) {
                bodyJson.put("text", text);
            }

            // Encoded as UTF-8 to match the charset declared in the Content-Type header.
            byte[] bodyBytes = bodyJson.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(bodyBytes);
            }

            // Sends the request and waits for the status; for example, 204 returns true, 404
            // returns false, and a read timeout throws and ends in the catch.
            int code = connection.getResponseCode();
            Log.d(TAG, "Chat action [" + action + "] response code: " + code);
            return code >= 200 && code < 300;
        } catch (Exception e) {
            Log.e(TAG, "Error sending chat action [" + action + "]: " + e.getMessage(), e);
            return false;
        } finally {
            if (connection != null) {
                // Runs whether the request succeeded, got an error status or threw, releasing the
                // connection in every case.
                connection.disconnect();
            }
        }
    }
}
