/*
 * Delivers Firebase messaging intents to ZalvoNiaFirebaseMessagingService through Robolectric,
 * then inspects the notifications, SharedPreferences and HTTP calls that follow. Each test starts
 * a ChatActionServer on a free loopback port and points the mm.chat_api_url system property at it,
 * so reply and mark-as-read actions reach a local endpoint that records them. Avatars come from
 * throwaway HttpServer instances on loopback. The service must post a chat notification before
 * startCommand returns, while calls to the chat API finish on other threads and are polled with
 * await.
 */
package cloud.zalvonia.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import chatapi.ChatActionServer;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    /**
     * Math.abs of the conversation id's hashCode; every message for c1 lands on this one
     * notification id.
     */
    private static final int CHAT_ID = Math.abs("c1".hashCode());

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    private ChatActionServer chatApi;

    @Before
    public void startChatApi() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getPort.
        chatApi = new ChatActionServer(0);
        // Set anew for each test, because each server gets its own port.
        System.setProperty("mm.chat_api_url", "http://127.0.0.1:" + chatApi.getPort() + ChatActionServer.PATH);
    }

    @After
    public void stopChatApi() {
        chatApi.stop();
    }

    /** Hands the intent to the push service as Android starts it. */
    private static void deliver(Intent intent) {
        // create() runs onCreate first. startCommand(0, 1) passes no flags and start id 1, and it
        // returns only after the service has handled the intent.
        Robolectric.buildService(ZalvoNiaFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static Intent message(String... keysAndValues) {
        // The action is the one a FirebaseMessagingService handles as an incoming message. The
        // other extras become the message's data.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "1234");
        // Arguments come as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        return intent;
    }

    private static Intent chat(String text) {
        return message("type", "chat", "title", "\uD83D\uDCAC Ana", "body", text, "conversationId", "c1",
                "recipientId", "u1", "senderId", "u2");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about five seconds), then asserts once more so that
        // a timeout fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into the string "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The service posts before it returns: the chat notification, showing the given text. */
    private Notification chatShowing(String text) {
        Notification notification = shadowOf(notificationManager).getNotification(CHAT_ID);
        assertEquals(text, text(notification));
        return notification;
    }

    private SharedPreferences chatHistory() {
        return app.getSharedPreferences("mm_chat_notifications", Context.MODE_PRIVATE);
    }

    @Test
    public void newTokenIsStoredAndFlaggedForSync() {
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "new-token"));

        SharedPreferences prefs = app.getSharedPreferences("mm_prefs", Context.MODE_PRIVATE);
        assertEquals("new-token", prefs.getString("mm_native_fcm_token", null));
        assertTrue(prefs.getBoolean("mm_fcm_token_needs_sync", false));
        assertEquals(7, shadowOf(notificationManager).getNotificationChannels().size());
    }

    @Test
    public void pushShowsOnItsTypesChannelWithTheAvatarAndOpensItsLink() throws Exception {
        // The path is relative to the working directory.
        byte[] png = Files.readAllBytes(Path.of("src/main/res/drawable/ic_mm_brand_logo.png"));
        AtomicInteger avatarRequests = new AtomicInteger();
        HttpServer avatars = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        avatars.createContext("/ana.png", exchange -> {
            avatarRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        avatars.start();
        try {
            deliver(message("type", "like", "title", "Ana liked your idea", "message", "EURUSD long",
                    "link", "/ideas/5", "senderAvatar", "http://127.0.0.1:" + avatars.getAddress().getPort() + "/ana.png"));
            // get(0) relies on the service having posted this notification before deliver
            // returned.
            Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);

            assertEquals("likes", notification.getChannelId());
            assertEquals("Ana liked your idea", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("EURUSD long", text(notification));
            assertNotNull(notification.getLargeIcon());
            // A single request shows the avatar was fetched once and used for the large icon.
            assertEquals(1, avatarRequests.get());
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            assertTrue(tap.getBooleanExtra("mm_notification_tap", false));
            assertEquals("/ideas/5", tap.getStringExtra("mm_nav_link"));
            assertEquals("like", tap.getStringExtra("mm_data_type"));
        } finally {
            avatars.stop(0);
        }
    }

    @Test
    public void notificationPayloadWithAFailingAvatarFallsBackToTheBrandLogo() throws Exception {
        // The gcm.notification keys carry title, body and image as a notification payload. The
        // image URL points at the chat API server, which serves no such path, so the fetch fails.
        // The type unknown falls to the default channel.
        deliver(message("gcm.notification.title", "Breakout", "gcm.notification.body", "BTC above 100k",
                "gcm.notification.image", "http://127.0.0.1:" + chatApi.getPort() + "/missing.png", "type", "unknown"));
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);

        assertEquals("default", notification.getChannelId());
        assertEquals("Breakout", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("BTC above 100k", text(notification));
        // A large icon is still set, from the fallback.
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void pushWithoutATitleShowsNothing() {
        deliver(message("type", "alert", "body", "no title"));

        // A title is required; a body alone posts nothing.
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void chatMessagesShareOneNotificationWithTheLastTenAndActions() throws Exception {
        // Eleven messages: each delivery replaces the shown text, and the history keeps only the
        // last ten, so msg 1 is dropped.
        for (int i = 1; i <= 11; i++) {
            deliver(chat("msg " + i));
            chatShowing("msg " + i);
        }
        Notification notification = shadowOf(notificationManager).getNotification(CHAT_ID);

        assertEquals(1, shadowOf(notificationManager).size());
        assertEquals("chat_messages", notification.getChannelId());
        List<NotificationCompat.MessagingStyle.Message> messages =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification).getMessages();
        assertEquals(10, messages.size());
        assertEquals("msg 2", messages.get(0).getText());
        // The sender's name is the title without its leading character and space, giving Ana.
        assertEquals("Ana", messages.get(9).getPerson().getName());
        assertEquals(10, new JSONArray(chatHistory().getString("c1", null)).length());
        assertEquals("Reply", notification.actions[0].title);
        // The Reply action carries a RemoteInput keyed mm_reply_text, which sendReply fills in.
        assertEquals("mm_reply_text", notification.actions[0].getRemoteInputs()[0].getResultKey());
        assertEquals("Mark as read", notification.actions[1].title);
    }

    @Test
    public void chatMessagesArrivingTogetherAreShownInOrderBeforeTheServiceReturns() throws Exception {
        HttpServer avatars = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A 300 ms delay followed by a 404 makes the first message's avatar slow and then missing.
        avatars.createContext("/slow.png", exchange -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        avatars.start();
        try {
            deliver(chat("first").putExtra("senderAvatar", "http://127.0.0.1:" + avatars.getAddress().getPort() + "/slow.png"));
            // The second message may arrive while the first one's avatar is still loading. Both
            // must be stored in arrival order, and the notification must show the later one.
            deliver(chat("second"));

            assertEquals("second", text(shadowOf(notificationManager).getNotification(CHAT_ID)));
            JSONArray history = new JSONArray(chatHistory().getString("c1", "[]"));
            assertEquals(2, history.length());
            assertEquals("first", history.getJSONObject(0).getString("text"));
        } finally {
            avatars.stop(0);
        }
    }

    @Test
    public void chatIsSuppressedOnlyWhileItsConversationIsOpen() {
        // With the app in the foreground and c1 open, a chat for c1 is neither posted nor stored
        // in the history.
        app.getSharedPreferences("mm_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("mm_is_app_foreground", true).putString("mm_active_conv_id", "c1").commit();
        deliver(chat("seen in the app"));
        assertEquals(0, shadowOf(notificationManager).size());
        assertNull(chatHistory().getString("c1", null));

        // chat_message counts as a chat type as well, and c2 is not the open conversation, so this
        // one is posted.
        deliver(message("type", "chat_message", "title", "Bo", "body", "hi", "conversationId", "c2"));
        assertEquals("hi", text(shadowOf(notificationManager).getAllNotifications().get(0)));
    }

    @Test
    public void markAsReadClearsTheChatAndTellsTheChatApi() throws Exception {
        deliver(chat("are you in?"));
        Notification notification = chatShowing("are you in?");

        // Sending the Mark as read PendingIntent reaches its receiver. Idling runs the receiver's
        // main-thread work, and the HTTP call is awaited after that.
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        await(() -> chatApi.isRead("c1", "u1"));
        assertNull(shadowOf(notificationManager).getNotification(CHAT_ID));
        assertNull(chatHistory().getString("c1", null));
    }

    @Test
    public void inlineReplyIsConfirmedAndSentToTheChatApi() throws Exception {
        deliver(chat("are you in?"));
        NotificationCompat.Action reply = NotificationCompat.getAction(chatShowing("are you in?"), 0);

        // An empty reply changes nothing: the original text and the history remain.
        sendReply(reply, "");
        assertEquals("are you in?", text(shadowOf(notificationManager).getNotification(CHAT_ID)));
        assertNotNull(chatHistory().getString("c1", null));

        sendReply(reply, "On my way");
        // A non-empty reply replaces the text with a confirmation and drops the history. The
        // server then records it as sent by u1, the recipient.
        assertEquals("Replied: On my way", text(shadowOf(notificationManager).getNotification(CHAT_ID)));
        assertNull(chatHistory().getString("c1", null));
        await(() -> chatApi.getMessages("c1").equals(List.of("u1: On my way")));

        // Without a recipient id the chat API refuses the reply, and the confirmation is replaced
        deliver(message("type", "chat", "title", "Ana", "body", "still there?", "conversationId", "c1"));
        sendReply(NotificationCompat.getAction(chatShowing("still there?"), 0), "Yes");
        // Awaited because the failure text appears only after the chat API answers 400, since the
        // reply has no senderId.
        await(() -> "Reply not sent: Yes".equals(text(shadowOf(notificationManager).getNotification(CHAT_ID))));
    }

    /** Fires the action as the system does once the user has typed the text. */
    private void sendReply(NotificationCompat.Action reply, String typed) throws Exception {
        Bundle results = new Bundle();
        results.putCharSequence("mm_reply_text", typed);
        Intent fillIn = new Intent();
        // addResultsToIntent puts the typed text into the fill-in intent under mm_reply_text, as
        // the system does for inline replies.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, results);
        // The fill-in intent's extras are merged into the PendingIntent's saved intent.
        reply.getActionIntent().send(app, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
