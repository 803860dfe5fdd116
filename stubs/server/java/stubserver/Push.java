/*
 * Stand-in for the messaging server (stubs/server): the real API and push hosts can't be had here.
 * This class is the push host: socket.io (Engine.IO v3, netty-socketio) over TLS. It binds sockets
 * to sessions through the "userid" event, passes typing and key events on between users, and
 * sends the events the API handlers raise.
 */
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;
import com.corundumstudio.socketio.transport.NamespaceClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Push {

    private final State state;
    private final ObjectMapper mapper = new ObjectMapper();
    private SocketIOServer server;
    private final ScheduledExecutorService noops = Executors.newSingleThreadScheduledExecutor();

    public Push(State state) {
        this.state = state;
    }

    public void start(int port, byte[] keyStore, String password) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setKeyStore(new ByteArrayInputStream(keyStore));
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStorePassword(password);
        config.setSSLProtocol("TLSv1.2");
        server = new SocketIOServer(config);

        server.addDisconnectListener(client -> {
            synchronized (state) {
                state.sockets.remove(client.getSessionId());
            }
        });
        // A client moving to the websocket has its pending poll answered (a noop every 100 ms, as the
        // socket.io server does) until it has moved: netty-socketio answers one only, and a poll sent
        // just after that hung until the client's 10 s read timeout closed the socket (and lost what
        // the client sent meanwhile).
        server.addPingListener(client -> answerPollWhileMoving(client, 100));
        server.addEventListener("userid", Map.class, (client, data, ack) -> register(client, data));
        server.addMultiTypeEventListener("started-typing", (client, data, ack) ->
                        typing(data.get(0), data.get(1), data.get(2), data.get(3)),
                String.class, String.class, String.class, String.class);
        server.addEventListener("message_read", Object.class, (client, data, ack) -> read(client, data));
        server.addEventListener("sentMissingKey", String.class, (client, data, ack) -> sentMissingKey(client, data));
        server.start();
    }

    public void stop() {
        noops.shutdownNow();
        if (server != null) {
            server.stop();
        }
    }

    private void answerPollWhileMoving(SocketIOClient client, int times) {
        if (times > 0 && client.isChannelOpen() && client.getTransport() == Transport.POLLING) {
            ((NamespaceClient) client).getBaseClient().send(new Packet(PacketType.NOOP), Transport.POLLING);
            noops.schedule(() -> answerPollWhileMoving(client, times - 1), 100, TimeUnit.MILLISECONDS);
        }
    }

    /** Sends an event to every socket of a user; JSONObject arguments go out as JSON objects. */
    public void toUser(long userId, String event, Object... args) {
        Object[] out = new Object[args.length];
        try {
            for (int i = 0; i < args.length; i++) {
                out[i] = args[i] instanceof JSONObject ? mapper.readTree(args[i].toString()) : args[i];
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        server.getRoomOperations(room(userId)).sendEvent(event, out);
    }

    public void toUsers(Collection<Long> userIds, String event, Object... args) {
        for (long id : userIds) {
            toUser(id, event, args);
        }
    }

    /** object_change {user_id, time, type} ("channels", "conversations" or "userinfo"). */
    public void objectChange(Collection<Long> userIds, long changedBy, String type) {
        try {
            JSONObject j = new JSONObject().put("user_id", changedBy).put("time", State.now()).put("type", type);
            toUsers(userIds, "object_change", j);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String room(long userId) {
        return "user:" + userId;
    }

    // region events from clients

    private void register(SocketIOClient client, Map<?, ?> data) {
        synchronized (state) {
            State.Session s = state.session(String.valueOf(data.get("client_key")), String.valueOf(data.get("device_id")));
            State.User u = s == null ? null : state.users.get(s.userId);
            if (u == null || !u.socketId.equals(String.valueOf(data.get("hidden_id")))) {
                return;
            }
            for (String r : client.getAllRooms()) {
                if (r.startsWith("user:")) {
                    client.leaveRoom(r);
                }
            }
            state.sockets.put(client.getSessionId(), s);
            client.joinRoom(room(u.id));
        }
    }

    /** started-typing(device_id, client_key, type, recipient id) → user-started-typing(type, user id, recipient id). */
    private void typing(Object deviceId, Object clientKey, Object type, Object recipient) {
        synchronized (state) {
            State.Session s = state.session(String.valueOf(clientKey), String.valueOf(deviceId));
            State.Chat chat;
            try {
                chat = state.chat(String.valueOf(type), Long.parseLong(String.valueOf(recipient)));
            } catch (NumberFormatException e) {
                return;
            }
            if (s == null || chat == null || !chat.members.contains(s.userId)) {
                return;
            }
            for (long member : chat.members) {
                if (member != s.userId) {
                    toUser(member, "user-started-typing", chat.type(), s.userId, chat.id);
                }
            }
        }
    }

    /** message_read(message id): the socket's user has seen the message. */
    private void read(SocketIOClient client, Object messageId) {
        synchronized (state) {
            State.Session s = state.sockets.get(client.getSessionId());
            State.Message m;
            try {
                m = state.messages.get(Long.parseLong(String.valueOf(messageId)));
            } catch (NumberFormatException e) {
                return;
            }
            if (s != null && m != null && m.chat.members.contains(s.userId) && m.senderId != s.userId) {
                m.seen.putIfAbsent(s.userId, State.now());
            }
        }
    }

    /** sentMissingKey("{receiver, channel_id|conversation_id, key}") → receiving_key to the receiver. */
    private void sentMissingKey(SocketIOClient client, String text) {
        synchronized (state) {
            State.Session s = state.sockets.get(client.getSessionId());
            try {
                JSONObject j = new JSONObject(text);
                State.User receiver = state.userBySocketId(j.optString("receiver"));
                String type = j.has("channel_id") ? "channel" : "conversation";
                long chatId = Long.parseLong(j.optString(type + "_id"));
                State.Chat chat = state.chat(type, chatId);
                if (s == null || receiver == null || chat == null || !chat.members.contains(s.userId)) {
                    return;
                }
                toUser(receiver.id, "receiving_key", new JSONObject().put(type + "_id", chatId));
            } catch (JSONException | NumberFormatException e) {
                // not a key hand-over this stand-in understands
            }
        }
    }

    // endregion
}
