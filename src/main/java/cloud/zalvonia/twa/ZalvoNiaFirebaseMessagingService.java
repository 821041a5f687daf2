/*
 * Receives Firebase Cloud Messaging events and turns each displayable message into a system
 * notification that opens MainActivity. A refreshed token is saved in the "mm_prefs" preferences
 * with a sync flag, and the notification channels are created. For an incoming message, the title,
 * body, type, avatar source and sender name are each taken from the notification payload or the
 * data map. The message may be dropped when its chat is already open in the foreground; otherwise
 * it is posted with an icon from a downloaded avatar, the brand logo or drawn initials. Chat
 * messages keep a rolling history per conversation in a second preferences file and are shown in a
 * messaging style with reply and mark-as-read actions that broadcast to
 * NotificationActionReceiver.
 */
package cloud.zalvonia.twa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZalvoNiaFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MM_FCM_Service";
    /**
     * Preferences file where this class writes the token and its sync flag, and reads the
     * foreground and open-conversation keys.
     */
    private static final String PREFS_NAME = "mm_prefs";
    private static final String KEY_TOKEN_NEEDS_SYNC = "mm_fcm_token_needs_sync";
    private static final String KEY_FCM_TOKEN = "mm_native_fcm_token";
    /**
     * Supplies ids for non-chat notifications; the first id handed out is 1001 because
     * incrementAndGet adds one before returning. Being static and atomic, it stays unique across
     * calls within one process but starts again at 1001 when the process restarts.
     */
    private static final AtomicInteger notificationIdCounter = new AtomicInteger(1000);

    /**
     * Nine background colors for initials avatars; a sender name's hash, made non-negative and
     * taken modulo the array length, picks one, so the same name gets the same color every time.
     */
    private static final int[] AVATAR_BG_COLORS = {
        Color.parseColor("#0284C7"),   // Sky Blue
        Color.parseColor("#4F46E5"),   // Indigo
        Color.parseColor("#059669"),   // Emerald
        Color.parseColor("#D97706"),   // Amber
        Color.parseColor("#7C3AED"),   // Violet
        Color.parseColor("#E11D48"),   // Rose
        Color.parseColor("#0F172A"),   // Slate
        Color.parseColor("#2563EB"),   // Blue
        Color.parseColor("#0891B2")    // Cyan
    };

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Logs at most the first 20 characters, and Math.min keeps a token shorter than that from
        // causing an index error.
        Log.d(TAG, "FCM token refreshed: " + token.substring(0, Math.min(20, token.length())) + "...");

        // Store token in SharedPreferences and flag it for syncing
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FCM_TOKEN, token)
            .putBoolean(KEY_TOKEN_NEEDS_SYNC, true)
            .apply();

        // Pre-create all notification channels so they're ready before the first notification arrives
        createNotificationChannelsIfNeeded();
    }

    /**
     * Fields are resolved with fallbacks in a fixed order before anything is shown; a message
     * without a title returns early, so nothing below runs for data-only messages.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "onMessageReceived from: " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // Extract title and body from notification payload or data payload
        String title = notification != null ? notification.getTitle() : null;
        String body = notification != null ? notification.getBody() : null;

        // Notification payload values win, and data keys fill only what the payload left null; the
        // body falls back from "body" to "message", so with both present "body" is used.
        if (title == null && data.containsKey("title")) title = data.get("title");
        if (body == null && data.containsKey("body")) body = data.get("body");
        if (body == null && data.containsKey("message")) body = data.get("message");

        // An empty title counts as missing, while a null or empty body is still allowed and
        // produces a notification with no text.
        if (title == null || title.isEmpty()) {
            // Data-only payload with no title — nothing to show
            Log.d(TAG, "Received data-only message with no displayable title — skipping manual notification.");
            return;
        }

        // Messages without a type, and types with no channel mapping, post to the "default"
        // channel.
        String type = data.getOrDefault("type", "default");
        String channelId = getChannelIdForType(type);

        // Build the deep-link to open the correct page in the TWA
        String link = data.get("link");
        String conversationId = data.get("conversationId");  // For chat notifications

        // ACTION_MAIN and the launcher category make this a normal app launch; the extras tell
        // MainActivity that the launch came from a notification tap and where to navigate.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity has any activities above it
        // cleared and receives this intent through onNewIntent instead of being created again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("mm_notification_tap", true);
        if (link != null && !link.isEmpty()) {
            intent.putExtra("mm_nav_link", link);
        }
        if (conversationId != null && !conversationId.isEmpty()) {
            intent.putExtra("mm_conversation_id", conversationId);
        }
        // Pass all data payload keys so the page can read them
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // Each data key is copied with an "mm_data_" prefix, so a key "postId" arrives as the
            // extra "mm_data_postId"; the prefix keeps these apart from the fixed extras above.
            intent.putExtra("mm_data_" + entry.getKey(), entry.getValue());
        }

        // Prepare dynamic inputs for avatar and sender name
        String senderAvatarRef = data.get("senderAvatar");
        // Avatar sources are tried in the order senderAvatar, avatar, actorAvatar, image, imageUrl
        // and then the notification's image URL; a blank value counts as missing, so the next
        // source is tried.
        if (senderAvatarRef == null || senderAvatarRef.trim().isEmpty()) senderAvatarRef = data.get("avatar");
        if (senderAvatarRef == null || senderAvatarRef.trim().isEmpty()) senderAvatarRef = data.get("actorAvatar");
        if (senderAvatarRef == null || senderAvatarRef.trim().isEmpty()) senderAvatarRef = data.get("image");
        if (senderAvatarRef == null || senderAvatarRef.trim().isEmpty()) senderAvatarRef = data.get("imageUrl");
        if ((senderAvatarRef == null || senderAvatarRef.trim().isEmpty()) && notification != null && notification.getImageUrl() != null) {
            senderAvatarRef = notification.getImageUrl().toString();
        }

        String senderNameRef = data.get("senderName");
        if (senderNameRef == null || senderNameRef.trim().isEmpty()) senderNameRef = data.get("senderUsername");
        if (senderNameRef == null || senderNameRef.trim().isEmpty()) senderNameRef = data.get("authorName");
        // The title is the last fallback, and it was checked to be non-empty above, so the name
        // used for initials is never null.
        if (senderNameRef == null || senderNameRef.trim().isEmpty()) senderNameRef = title;

        // A message counts as chat when its type is "chat" or "chat_message" in any letter case,
        // or when it maps to the chat channel, whose mapping matches lower case only.
        boolean isChatNotification = "chat".equalsIgnoreCase(type) || "chat_message".equalsIgnoreCase(type) || "chat_messages".equals(channelId);
        // These are effectively final copies, which the lambda below needs in order to capture
        // values that were reassigned above.
        String senderAvatarUrl = senderAvatarRef;
        String senderName = senderNameRef;
        String notifTitle = title;
        String notifBody = body;

        // --- Intelligent Suppression: Only suppress if user is currently viewing this exact conversation ---
        if (isChatNotification && conversationId != null && !conversationId.isEmpty()) {
            SharedPreferences appPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Both keys are only read in this class; with their defaults (not in foreground, no
            // open conversation) the check below fails and the notification is shown.
            boolean isForeground = appPrefs.getBoolean("mm_is_app_foreground", false);
            String currentOpenConvId = appPrefs.getString("mm_active_conv_id", "");
            
            // Suppression needs both the foreground flag and an exact, case-sensitive match of the
            // conversation id, so a message from any other conversation still notifies.
            if (isForeground && conversationId.equals(currentOpenConvId)) {
                Log.d(TAG, "User is actively viewing conversation " + conversationId + " — suppressing system notification.");
                return; // do not show system notification while foreground in active chat screen
            }
        }

        // Capture runtime constants for the notification
        int notificationId;
        // A chat reuses one id per conversation, so each new message replaces that conversation's
        // notification instead of adding one; other notifications take a fresh counter id every
        // time and stack.
        if (isChatNotification && conversationId != null && !conversationId.isEmpty()) {
            notificationId = Math.abs(conversationId.hashCode());
        } else {
            notificationId = notificationIdCounter.incrementAndGet();
        }

        String recipientId = data.get("recipientId");
        String senderId = data.get("senderId");
        // recipientId is preferred; targetUserId is used only when recipientId is missing or
        // empty, and it may itself be null.
        String targetUserId = recipientId != null && !recipientId.isEmpty() ? recipientId : data.get("targetUserId");

        // Display name for the chat conversation: the explicit sender name, or the title without the chat emoji
        String dataSenderName = data.get("senderName");
        // Unlike senderName above, this skips the other name keys and falls straight back to the
        // title, so the conversation title and the initials can come from different names.
        String chatSenderName = dataSenderName == null || dataSenderName.isEmpty()
                ? title.replace("\uD83D\uDCAC ", "").trim() : dataSenderName;

        // The avatar download blocks for up to 5 s per connect and read. onMessageReceived is
        // already called off the main thread, and the notification is built and posted before it
        // returns, while the process is still kept alive for the message. Messages are handled one
        // at a time, so each chat message reads the history that the one before it saved.
        Runnable showNotification = () -> {
            Bitmap avatarBitmap = null;
            // The download runs synchronously on the calling thread; any failure returns null,
            // which moves on to the logo.
            if (senderAvatarUrl != null && !senderAvatarUrl.trim().isEmpty()) {
                avatarBitmap = getBitmapFromUrl(senderAvatarUrl.trim());
                if (avatarBitmap == null) {
                    Log.w(TAG, "Avatar download failed, falling back to MM logo.");
                }
            }

            // If no real avatar, use the Market Makers brand logo (circular-masked)
            if (avatarBitmap == null) {
                // The logo is circle-masked to match downloaded avatars, and a decode error is
                // caught so that the initials fallback below still runs.
                try {
                    Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mm_brand_logo);
                    if (logoBitmap != null) {
                        avatarBitmap = getCircularBitmap(logoBitmap);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "MM logo decode failed, using initials.");
                }
            }

            // Fallback: vibrant avatar initials
            if (avatarBitmap == null) {
                // Reached only when neither the download nor the logo produced a bitmap.
                avatarBitmap = createInitialsAvatarBitmap(senderName);
            }

            // Overlay the MM brand logo as a small badge on the avatar bottom-right
            // so each notification always shows it's from Market Makers
            avatarBitmap = overlayBrandBadge(avatarBitmap);

            // PRIORITY_HIGH and the defaults matter only before Android 8.0; from then on, the
            // channel settings made in createChannel decide how the notification alerts. The
            // content PendingIntent uses notificationId as its request code, so each conversation
            // and each non-chat notification keeps its own intent and extras.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ZalvoNiaFirebaseMessagingService.this, channelId)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setColor(ContextCompat.getColor(ZalvoNiaFirebaseMessagingService.this, R.color.colorPrimary))
                    .setContentTitle(notifTitle)
                    .setContentText(notifBody)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentIntent(PendingIntent.getActivity(ZalvoNiaFirebaseMessagingService.this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            
            if (avatarBitmap != null) {
                builder.setLargeIcon(avatarBitmap);
            }

            if (isChatNotification) {
                // Chat messages without a conversation id all share one history under
                // "__unknown__", even though each of them posts with a new counter id.
                String convKey = (conversationId != null && !conversationId.isEmpty()) ? conversationId : "__unknown__";
                SharedPreferences messagingPrefs = getSharedPreferences("mm_chat_notifications", MODE_PRIVATE);
                // History is stored as one JSON array string per conversation; a missing entry
                // starts as "[]", and text that fails to parse is replaced by a new array,
                // dropping the old history.
                String existingJson = messagingPrefs.getString(convKey, "[]");
                JSONArray messagingArray;
                try {
                    messagingArray = new JSONArray(existingJson);
                } catch (Exception e) {
                    messagingArray = new JSONArray();
                }

                try {
                    // Each entry records the display name, the body and the arrival time in
                    // milliseconds; a null body leaves "text" unset, so that entry is skipped when
                    // the style is built below.
                    JSONObject msgObj = new JSONObject();
                    msgObj.put("sender", chatSenderName);
                    msgObj.put("text", notifBody);
                    msgObj.put("time", System.currentTimeMillis());
                    messagingArray.put(msgObj);

                    // At most ten messages are kept: with eleven entries the copy loop runs from
                    // index 1 to 10 and drops only the oldest.
                    int maxHistory = 10;
                    if (messagingArray.length() > maxHistory) {
                        JSONArray trimmedArray = new JSONArray();
                        for (int i = messagingArray.length() - maxHistory; i < messagingArray.length(); i++) {
                            trimmedArray.put(messagingArray.get(i));
                        }
                        messagingArray = trimmedArray;
                    }
                    // apply writes to disk in the background but updates the in-memory preferences
                    // at once, so the next message handled in this process reads the saved
                    // history.
                    messagingPrefs.edit().putString(convKey, messagingArray.toString()).apply();
                } catch (Exception e) {
                    Log.w(TAG, "Error saving chat message for notification style: " + e.getMessage());
                }

                // The style's own user is a fixed "You", and every stored message is added under
                // the other person below, so the history shows incoming messages only.
                Person userSender = new Person.Builder()
                        .setName("You")
                        .build();

                // All history entries share the current sender's name and avatar, so a later
                // message under a different name relabels the earlier ones too.
                Person otherPerson = new Person.Builder()
                        .setName(chatSenderName)
                        .setIcon(avatarBitmap != null ? IconCompat.createWithBitmap(avatarBitmap) : null)
                        .build();

                NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(userSender);
                messagingStyle.setConversationTitle(chatSenderName);

                for (int i = 0; i < messagingArray.length(); i++) {
                    try {
                        JSONObject m = messagingArray.getJSONObject(i);
                        String mText = m.getString("text");
                        // A missing "text" throws and that entry is skipped; a missing time is
                        // replaced by the current time.
                        long mTime = m.optLong("time", System.currentTimeMillis());
                        messagingStyle.addMessage(mText, mTime, otherPerson);
                    } catch (Exception e) {
                        // skip
                    }
                }
                builder.setStyle(messagingStyle);

                // Add native RemoteInput direct-reply action button to the notification
                RemoteInput remoteInput = new RemoteInput.Builder("mm_reply_text")
                        .setLabel("Reply to " + chatSenderName + "...")
                        .build();

                // The reply broadcast carries the notification id plus the conversation and user
                // ids, and an absent id is sent as an empty string rather than null.
                Intent replyIntent = new Intent(ZalvoNiaFirebaseMessagingService.this, NotificationActionReceiver.class);
                replyIntent.setAction(NotificationActionReceiver.ACTION_REPLY);
                replyIntent.putExtra("notif_id", notificationId);
                replyIntent.putExtra("conversation_id", conversationId != null ? conversationId : "");
                replyIntent.putExtra("user_id", targetUserId != null ? targetUserId : "");
                replyIntent.putExtra("sender_id", targetUserId != null ? targetUserId : "");
                replyIntent.putExtra("recipient_id", senderId != null ? senderId : "");
                
                // RemoteInput needs a mutable PendingIntent so the system can add the typed reply
                // to the intent, and from Android 12 the mutability flag must be given explicitly.
                int replyPendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : 
                    PendingIntent.FLAG_UPDATE_CURRENT;
                
                // Request codes are derived from the notification id so each action gets its own
                // PendingIntent: id 1001 gives 10011 for reply and 10012 for mark-as-read, apart
                // from the content intent's 1001. FLAG_UPDATE_CURRENT refreshes the extras when
                // the same conversation posts again.
                PendingIntent replyPendingIntent = PendingIntent.getBroadcast(ZalvoNiaFirebaseMessagingService.this, 
                    notificationId * 10 + 1, replyIntent, replyPendingFlags);

                // Suggested replies that the system generates arrive through the same
                // "mm_reply_text" remote input key as typed ones.
                NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                        R.drawable.ic_stat_notification, "Reply", replyPendingIntent)
                        .addRemoteInput(remoteInput)
                        .setAllowGeneratedReplies(true)
                        .build();
                builder.addAction(replyAction);

                // Add native "Mark as read" button
                Intent markReadIntent = new Intent(ZalvoNiaFirebaseMessagingService.this, NotificationActionReceiver.class);
                markReadIntent.setAction(NotificationActionReceiver.ACTION_MARK_AS_READ);
                markReadIntent.putExtra("notif_id", notificationId);
                markReadIntent.putExtra("conversation_id", conversationId != null ? conversationId : "");
                markReadIntent.putExtra("user_id", targetUserId != null ? targetUserId : "");

                // This action has no remote input, so its PendingIntent can stay immutable.
                PendingIntent markReadPendingIntent = PendingIntent.getBroadcast(ZalvoNiaFirebaseMessagingService.this,
                        notificationId * 10 + 2, markReadIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Action markReadAction = new NotificationCompat.Action.Builder(
                        0, "Mark as read", markReadPendingIntent).build();
                builder.addAction(markReadAction);
            } else {
                // Non-chat notifications expand to show the full body, and no history is kept for
                // them.
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notifBody));
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Re-create notification channels just to be safe before posting
                createNotificationChannelsIfNeeded();
                // Posting with an id already on screen replaces that notification, which is how a
                // chat conversation's history updates in place.
                notificationManager.notify(notificationId, builder.build());
            }
        };
        showNotification.run();
    }

    /**
     * Downloads a Bitmap from a URL (simple stream method) and crops it into a circle.
     */
    private Bitmap getBitmapFromUrl(String urlStr) {
        // Returns a circle-cropped bitmap, or null for a blank URL, any network or parse error, or
        // bytes that don't decode to an image.
        if (urlStr == null || urlStr.trim().isEmpty()) return null;
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            
            int status = connection.getResponseCode();
            // HttpURLConnection won't follow a redirect that changes protocol, such as http to
            // https, even with instance redirects on, so one such hop is followed here from the
            // Location header; a redirect without that header returns null.
            if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM ||
                status == 307 || status == 308) {
                String location = connection.getHeaderField("Location");
                // The first connection is closed before its variable is reused, because the
                // finally block disconnects only the last one.
                connection.disconnect();
                if (location != null && !location.isEmpty()) {
                    URL redirectUrl = new URL(location);
                    connection = (HttpURLConnection) redirectUrl.openConnection();
                    connection.setDoInput(true);
                    connection.setInstanceFollowRedirects(true);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.connect();
                } else {
                    return null;
                }
            }

            in = connection.getInputStream();
            // An error status makes getInputStream throw, which the catch turns into null;
            // decodeStream returns null for bytes that aren't an image, and getCircularBitmap
            // passes that null through.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return getCircularBitmap(bitmap);
        } catch (Exception e) {
            Log.w(TAG, "Error downloading notification avatar [" + urlStr + "]: " + e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception ignored) {}
            }
            if (connection != null) {
                try { connection.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Overlays the Market Makers brand logo as a small circular badge
     * in the bottom-right corner of the provided bitmap.
     * This gives every notification clear MM platform branding while
     * still showing the user's actual avatar or initials as the main image.
     */
    private Bitmap overlayBrandBadge(Bitmap base) {
        if (base == null) return null;

        int baseSize = base.getWidth(); // assume square
        // The int casts truncate, so on very small bitmaps the margin and border can come out as
        // zero.
        int badgeSize = (int)(baseSize * 0.38f); // badge = ~38% of avatar size
        int margin = (int)(baseSize * 0.03f);    // slight margin from edges

        // Load the MM brand logo bitmap
        Bitmap logoSource;
        try {
            logoSource = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mm_brand_logo);
        } catch (Exception e) {
            Log.w(TAG, "Could not load MM brand logo for badge: " + e.getMessage());
            return base;
        }
        if (logoSource == null) return base;

        // Scale and circle-mask the logo for the badge
        Bitmap scaledLogo = Bitmap.createScaledBitmap(logoSource, badgeSize, badgeSize, true);
        // The source and scaled bitmaps are recycled as soon as they're used, so they must not be
        // touched after this.
        logoSource.recycle();
        Bitmap circledLogo = getCircularBitmap(scaledLogo);
        scaledLogo.recycle();

        // Composite: draw base avatar + badge onto a new mutable bitmap
        Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
        // Drawing goes onto a mutable ARGB_8888 copy, so the caller's bitmap is left unchanged.
        Canvas canvas = new Canvas(result);

        // Draw a white circle behind the badge for contrast
        Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(Color.WHITE);
        int borderPx = (int)(baseSize * 0.025f);
        // For a 192-pixel avatar the badge is 72 pixels, the margin 5 and the border 4, so the
        // badge spans 115 to 187 on both axes and the white circle is centred at 151 with radius
        // 40, reaching pixel 191.
        int badgeLeft = baseSize - badgeSize - margin;
        int badgeTop = badgeLeft; // bottom-right square
        canvas.drawCircle(badgeLeft + badgeSize / 2f, badgeTop + badgeSize / 2f,
                badgeSize / 2 + borderPx, whitePaint);

        // Draw the MM badge
        if (circledLogo != null) {
            // The logo is drawn over a white circle that is larger by the border width, which
            // leaves a white ring around the badge.
            canvas.drawBitmap(circledLogo, badgeLeft, badgeTop, null);
            circledLogo.recycle();
        }

        return result;
    }

    /**
     * Crops a bitmap into a perfect circle using PorterDuff SRC_IN compositing.
     */
    private Bitmap getCircularBitmap(Bitmap bitmap) {
        // Crops the centred square of the input and masks it: for a 300x200 image, size is 200 and
        // the source rectangle runs from 50,0 to 250,200.
        if (bitmap == null) return null;
        
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = Math.min(width, height);
        if (size <= 0) return null;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        int left = (width - size) / 2;
        int top = (height - size) / 2;
        int right = (width + size) / 2;
        int bottom = (height + size) / 2;

        Rect srcRect = new Rect(left, top, right, bottom);
        Rect dstRect = new Rect(0, 0, size, size);

        // Clear initial state
        canvas.drawARGB(0, 0, 0, 0);
        
        // Paint black circle mask
        paint.setColor(Color.BLACK);
        // The opaque circle goes first because SRC_IN keeps source pixels only where the
        // destination already has alpha, so everything outside the circle stays transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        
        // Composite original bitmap keeping only overlapping circular interior pixels
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Source and destination rectangles are the same size, so pixels are copied without
        // scaling.
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        
        return output;
    }

    /**
     * Creates a vibrant avatar bitmap (circular) with the user's initials drawn on it
     * when no avatar URL is available and the MM brand logo is not used.
     */
    private Bitmap createInitialsAvatarBitmap(String senderName) {
        // Fixed at 192 pixels square, and the badge overlay then scales its sizes from this width.
        int size = 192;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        String initials = extractInitials(senderName);
        // A null name gives index 0, the first color; a negative hash is made positive first, so
        // -10 gives 10 % 9 = 1.
        int colorIndex = Math.abs(senderName != null ? senderName.hashCode() : 0);
        int circleColor = AVATAR_BG_COLORS[colorIndex % AVATAR_BG_COLORS.length];

        // Draw circular background
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(circleColor);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, circlePaint);

        // Draw initials text
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        // Two initials get a smaller size than one so they fit: 80.64 pixels for two, 92.16 for
        // one.
        textPaint.setTextSize(size * (initials.length() > 1 ? 0.42f : 0.48f));
        textPaint.setTextAlign(Paint.Align.CENTER);

        Rect textBounds = new Rect();
        textPaint.getTextBounds(initials, 0, initials.length(), textBounds);
        // Text is drawn from its baseline, so shifting by minus the bounds' centre puts the
        // glyphs' visual centre in the middle; bounds from -60 to 0 give an offset of 30 and a
        // baseline at 126.
        float yOffset = -textBounds.exactCenterY();

        canvas.drawText(initials, size / 2f, size / 2f + yOffset, textPaint);
        return bitmap;
    }

    /**
     * Extracts up to 2 uppercase initials from a sender name.
     * "Market Makers" → "MM"
     */
    private String extractInitials(String name) {
        // Names that are null, blank or made only of stripped characters fall back to "MM".
        if (name == null || name.trim().isEmpty()) return "MM";
        // Strip leading @ or other symbols
        name = name.replaceAll("^[\\p{Punct}\\p{So}\\p{Cs}\\s]+", "").trim();
        // Leading punctuation, symbols such as emoji, and whitespace were removed just above, so
        // "@jane" becomes "jane".
        if (name.isEmpty()) return "MM";
        // Words split on runs of whitespace, underscore, dot or hyphen, so "jane_doe" gives jane
        // and doe, hence "JD".
        String[] parts = name.split("[\\s_.-]+");
        if (parts.length >= 2 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
            char c1 = Character.toUpperCase(parts[0].charAt(0));
            char c2 = Character.toUpperCase(parts[1].charAt(0));
            // When only the second initial isn't a letter or digit, just the first initial is
            // returned.
            if (Character.isLetterOrDigit(c1) && Character.isLetterOrDigit(c2)) {
                return String.valueOf(c1) + c2;
            }
            if (Character.isLetterOrDigit(c1)) {
                return String.valueOf(c1);
            }
        }
        // Otherwise take the first letter or digit
        for (int i = 0; i < name.length(); i++) {
            // Fallback for one-word names, or when the first word's initial isn't a letter or
            // digit: "bob" gives "B".
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                return String.valueOf(Character.toUpperCase(c));
            }
        }
        return "MM";
    }

    /**
     * Maps the server-side notification `type` string to the Android notification channel ID.
     */
    private String getChannelIdForType(String type) {
        // Matching is exact and case-sensitive, so "Chat" or "IDEAS" fall through to "default".
        if (type == null) return "default";
        switch (type) {
            case "idea":
            case "post":
            case "ideas":
                return "ideas";
            case "like":
            case "likes":
            case "reaction":
                return "likes";
            case "comment":
            case "comments":
            case "reply":
                return "comments";
            case "chat":
            case "chat_message":
                return "chat_messages";
            case "mention":
            case "mentions":
                return "mentions";
            case "alert":
            case "alerts":
            case "scanner":
                return "alerts";
            default:
                return "default";
        }
    }

    /**
     * Creates all Android notification channels. Safe to call multiple times — Android
     * ignores creation if the channel already exists.
     * Uses IMPORTANCE_HIGH for heads-up notifications, with sound, lights and vibration.
     */
    private void createNotificationChannelsIfNeeded() {
        // The channel ids created here must match those returned by getChannelIdForType, or a
        // notification would target a channel that doesn't exist; every channel gets the same
        // sound, vibration and importance, and only id, name and description differ.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Once a channel exists, Android keeps its sound, vibration and importance, and calling
        // this again updates only names and descriptions, so changing these values won't reach
        // devices that already created the channels.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
            .build();

        // Vibration pattern: short-pause-short
        long[] vibPattern = new long[]{0, 250, 200, 250};

        // default (unknown types)
        createChannel(nm, "default",
            "Market Makers Notifications",
            "Platform announcements, account updates, and general alerts",
            soundUri, audioAttributes, vibPattern);

        // ideas
        createChannel(nm, "ideas",
            "Ideas & Posts",
            "New trade ideas, setups, and published analysis",
            soundUri, audioAttributes, vibPattern);

        // likes
        createChannel(nm, "likes",
            "Likes & Reactions",
            "Likes and reactions on your trade ideas and comments",
            soundUri, audioAttributes, vibPattern);

        // comments
        createChannel(nm, "comments",
            "Comments & Replies",
            "Comments and discussion replies on your trade ideas",
            soundUri, audioAttributes, vibPattern);

        // chat
        createChannel(nm, "chat_messages",
            "Chat & Direct Messages",
            "Direct messages and trader discussions",
            soundUri, audioAttributes, vibPattern);

        // mentions
        createChannel(nm, "mentions",
            "Mentions & Tags",
            "When other traders mention or tag you in discussions",
            soundUri, audioAttributes, vibPattern);

        // alerts
        createChannel(nm, "alerts",
            "Price Alerts & Scanners",
            "Scanner triggers, breakout alerts, and market signals",
            soundUri, audioAttributes, vibPattern);
    }

    private void createChannel(NotificationManager nm, String id, String name, String description,
                               Uri soundUri, AudioAttributes audioAttributes, long[] vibPattern) {
        NotificationChannel ch = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(description);
        ch.enableLights(true);
        ch.enableVibration(true);
        ch.setVibrationPattern(vibPattern);
        ch.setShowBadge(true);
        ch.setSound(soundUri, audioAttributes);
        // Public lockscreen visibility lets the full content show on a locked screen, matching the
        // visibility set on each notification.
        ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }
}
