/*
 * Stand-in for the product's chat API server, of which it serves only the chat-action endpoint
 * that NotificationActionReceiver posts to (POST /api/notifications/chat-action, JSON: action,
 * conversationId, userId, senderId, text). mark_read records the conversation as read for userId;
 * reply adds the text to the conversation from senderId. An unknown action or a missing field
 * gets 400. Listens on 127.0.0.1 at the port given as its argument.
 */
package chatapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ChatActionServer {
    public static final String PATH = "/api/notifications/chat-action";

    private final HttpServer server;
    private final Map<String, Set<String>> readBy = new HashMap<>();
    private final Map<String, List<String>> messages = new HashMap<>();

    public ChatActionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
        System.out.println("Chat API stand-in listening on http://127.0.0.1:" + getPort() + PATH);
    }

    public static void main(String[] args) throws IOException {
        new ChatActionServer(Integer.parseInt(args[0]));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized boolean isRead(String conversationId, String userId) {
        return readBy.getOrDefault(conversationId, Set.of()).contains(userId);
    }

    /** The conversation's messages, each as "senderId: text". */
    public synchronized List<String> getMessages(String conversationId) {
        return new ArrayList<>(messages.getOrDefault(conversationId, List.of()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            status = apply(body);
        } catch (Exception e) {
            status = 400;
        }
        byte[] answer = (status == 200 ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized int apply(JSONObject body) {
        String action = body.optString("action");
        String conversationId = body.optString("conversationId");
        if (conversationId.isEmpty()) return 400;
        if ("mark_read".equals(action)) {
            String userId = body.optString("userId");
            if (userId.isEmpty()) return 400;
            readBy.computeIfAbsent(conversationId, k -> new HashSet<>()).add(userId);
            System.out.println("mark_read: conversation " + conversationId + " read by " + userId);
        } else if ("reply".equals(action)) {
            String senderId = body.optString("senderId");
            String text = body.optString("text");
            if (senderId.isEmpty() || text.isEmpty()) return 400;
            messages.computeIfAbsent(conversationId, k -> new ArrayList<>()).add(senderId + ": " + text);
            System.out.println("reply: conversation " + conversationId + " from " + senderId + ": " + text);
        } else {
            return 400;
        }
        return 200;
    }
}
