/*
 * Keeps one socket.io connection to the push server and forwards server events to optional
 * listener objects set by the caller. The socket is built in the constructor but only opened when
 * connect() attaches the fixed set of event handlers; disconnect() removes the same handlers and
 * closes it. Each handler reads its listener field when an event arrives, so listeners may be set
 * or replaced at any time, and an event with no listener is dropped. Typing notices, read marks,
 * missing keys and the session data go out as plain emits on the same socket.
 */
package de.weldetia.stashcat_api.endpoints;

import android.util.Log;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.registration.MessageEvent;
import de.weldetia.stashcat_api.model.registration.RegistrationData;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.f.ResultStatus;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONObject;

/**
 * The constructor is package-private, so instances come from code in this package, and each
 * instance owns exactly one socket.
 */
public class SocketConnection {
  
  /**
   * Connection states a caller can record with setConnectionState. Nothing in this class changes
   * the stored value itself.
   */
  public enum ConnectionState {
    CONNECTED, CONNECTING,
    DISCONNECT, CONNECT_FAILED,
    CONNECT_ERROR, CONNECT_TIMEOUT, ERROR,
    RECONNECT,
    RECONNECT_ATTEMPT, RECONNECTING,
    RECONNECT_FAILED, RECONNECT_ERROR
  }
  
  // region Typing
  public interface TypingListener {
    /**
     * type is resolved from the first event argument via RecipientType.findByKey. userId and
     * recipientId come from the second and third arguments.
     */
    void onTyping(RecipientType type, long userId, long recipientId);
  }
  
  private TypingListener typingListener;
  
  /**
   * Passing null turns these events off again, because the handler then returns early.
   */
  public void setTypingListener(TypingListener typingListener) {
    this.typingListener = typingListener;
  }
  
  //endregion
  
  // region register
  public interface InviteListener {
    void onInvite();
  }
  
  private InviteListener inviteListener;
  
  public void setInviteListener(InviteListener inviteListener) {
    this.inviteListener = inviteListener;
  }
  //endregion
  
  // region drive
  // region FileChanged
  public interface FileChangeListener {
    /**
     * status is taken from the parsed File, so it always equals file.getStatus(). userId is -1 and
     * time is 0 when the event lacks them.
     */
    void onFileChange(long userId, File file, ResultStatus status, long time);
  }
  
  private FileChangeListener fileChangeListener;
  
  public void setFileChangeListener(FileChangeListener fileChangeListener) {
    this.fileChangeListener = fileChangeListener;
  }
  // endregion
  // region ObjectChanged
  public interface ObjectChangeListener {
    /**
     * Called for object_change events of type conversations or channels. userinfo changes go to
     * UserInfoChangeListener instead.
     */
    void onObjectChange(long userId, RecipientType type, long time);
  }
  
  private ObjectChangeListener objectChangeListener;
  
  public void setObjectChangeListener(ObjectChangeListener objectChangeListener) {
    this.objectChangeListener = objectChangeListener;
  }
  //endregion
  
  // region UserInfoChanged
  public interface UserInfoChangeListener {
    void onUserInfoChange(long userId, long time);
  }
  
  private UserInfoChangeListener userInfoChangeListener;
  
  public void setUserInfoChangeListener(UserInfoChangeListener userInfoChangeListener) {
    this.userInfoChangeListener = userInfoChangeListener;
  }
  
  //endregion
  // endregion
  
  // region Key
  public interface KeyRequestListener {
    /**
     * Both ids are -1 when the key_request payload lacks user_id or asking_user.
     */
    void onKeyRequest(long userId, long askingUser);
  }
  
  private KeyRequestListener keyRequestListener;
  
  public void setKeyRequestListener(KeyRequestListener keyRequestListener) {
    this.keyRequestListener = keyRequestListener;
  }
  
  public interface ReceivingKeyListener {
    /**
     * Only called with a non-zero recipient id. type is Conversation or Channel depending on which
     * id the payload held.
     */
    void onReceivingKey(RecipientType type, long recipientId);
  }
  
  private ReceivingKeyListener receivingKeyListener;
  
  public void setReceivingKeyListener(ReceivingKeyListener receivingKeyListener) {
    this.receivingKeyListener = receivingKeyListener;
  }
  
  //endregion
  
  // region notificationApi register
  public interface DisconnectListener {
    /**
     * This and the connection listener interfaces below receive the raw socket.io event arguments
     * unchanged.
     */
    void onEvent(Object... data);
  }
  
  private DisconnectListener disconnectListener;
  
  public void setDisconnectListener(DisconnectListener disconnectListener) {
    this.disconnectListener = disconnectListener;
  }
  
  public interface ReconnectListener {
    void onEvent(Object... data);
  }
  
  private ReconnectListener reconnectListener;
  
  public void setReconnectListener(ReconnectListener reconnectListener) {
    this.reconnectListener = reconnectListener;
  }
  
  public interface ReconnectAttemptListener {
    void onEvent(Object... data);
  }
  
  private ReconnectAttemptListener reconnectAttemptListener;
  
  public void setReconnectAttemptListener(ReconnectAttemptListener reconnectAttemptListener) {
    this.reconnectAttemptListener = reconnectAttemptListener;
  }
  
  public interface ReconnectingListener {
    void onEvent(Object... data);
  }
  
  private ReconnectingListener reconnectingListener;
  
  public void setReconnectingListener(ReconnectingListener reconnectingListener) {
    this.reconnectingListener = reconnectingListener;
  }
  
  public interface ReconnectFailedListener {
    void onEvent(Object... data);
  }
  
  private ReconnectFailedListener reconnectFailedListener;
  
  public void setReconnectFailedListener(ReconnectFailedListener reconnectFailedListener) {
    this.reconnectFailedListener = reconnectFailedListener;
  }
  
  public interface ReconnectErrorListener {
    void onEvent(Object... data);
  }
  
  private ReconnectErrorListener reconnectErrorListener;
  
  public void setReconnectErrorListener(ReconnectErrorListener reconnectErrorListener) {
    this.reconnectErrorListener = reconnectErrorListener;
  }
  
  public interface ConnectErrorListener {
    void onEvent(Object... data);
  }
  
  private ConnectErrorListener connectErrorListener;
  
  public void setConnectErrorListener(ConnectErrorListener connectErrorListener) {
    this.connectErrorListener = connectErrorListener;
  }
  
  public interface ErrorListener {
    void onEvent(Object... data);
  }
  
  private ErrorListener errorListener;
  
  public void setErrorListener(ErrorListener errorListener) {
    this.errorListener = errorListener;
  }
  
  public interface ConnectTimeoutListener {
    void onEvent(Object... data);
  }
  
  private ConnectTimeoutListener connectTimeoutListener;
  
  public void setConnectTimeoutListener(ConnectTimeoutListener connectTimeoutListener) {
    this.connectTimeoutListener = connectTimeoutListener;
  }
  
  
  /**
   * Only written through setConnectionState and read back by getConnectionState. It is null until
   * a caller sets it.
   */
  private ConnectionState connectionState;
  
  public void setConnectionState(ConnectionState connectionState) {
    this.connectionState = connectionState;
  }
  //endregion
  
  // region connectNotification register
  public interface ConnectListener {
    void onEvent(Object... data);
  }
  
  private ConnectListener connectListener;
  
  public void setConnectListener(ConnectListener connectListener) {
    this.connectListener = connectListener;
  }
  
  public interface ConnectingListener {
    void onEvent(Object... data);
  }
  
  private ConnectingListener connectingListener;
  
  public void setConnectingListener(ConnectingListener connectingListener) {
    this.connectingListener = connectingListener;
  }
  //endregion
  
  // region events
  private final String logTag = "SocketConn";
  
  /**
   * Names of the server events this class subscribes to or emits. attachListeners and
   * detachListeners must use the same names for removal to match.
   */
  private final String messageSyncEvent = "message_sync";
  private final String keyRequestEvent = "key_request";
  private final String receivingKeyEvent = "receiving_key";
  private final String newInviteEvent = "new_invite";
  private final String fileChangeEvent = "file_change";
  private final String objectChangeEvent = "object_change";
  /**
   * Incoming typing events arrive under this name, while outgoing typing notices use
   * startedTypingEvent.
   */
  private final String userStartedTypingEvent = "user-started-typing";
  private final String notificationEvent = "notification";
  private final String sentMissingKeyEvent = "sentMissingKey";
  private final String startedTypingEvent = "started-typing";
  
  //endregion
  
  // region eventHandler
  
  // region message
  public interface MessageListener {
    void onMessage(Message message);
  }
  
  private MessageListener messageListener;
  
  public void setMessageListener(MessageListener messageListener) {
    this.messageListener = messageListener;
  }
  
  public interface NotificationListener {
    void onNotification(MessageEvent event);
  }
  
  private NotificationListener notificationListener;
  
  public void setNotificationListener(NotificationListener notificationListener) {
    this.notificationListener = notificationListener;
  }
  
  /**
   * Each handler is created once per instance, so the object passed to socket.on is the same one
   * later passed to socket.off.
   */
  private Emitter.Listener messageSyncHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      if (messageListener == null) {
        return;
      }
      // The payload must be a JSONObject in the first argument; any other type throws
      // ClassCastException inside the handler.
      JSONObject json = (JSONObject) data[0];
      // The Message is built from the JSON alone, without the label that search results get.
      Message message = new Message(json);
      messageListener.onMessage(message);
    }
  };
  
  private Emitter.Listener reconnectAttemptHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      if (reconnectAttemptListener == null) {
        return;
      }
      reconnectAttemptListener.onEvent(data);
    }
  };
  
  private Emitter.Listener notificationHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      if (notificationListener == null) {
        return;
      }
      // The notification payload is parsed into a MessageEvent before the listener sees it.
      JSONObject json = (JSONObject) data[0];
      MessageEvent note = new MessageEvent(json);
      notificationListener.onNotification(note);
    }
  };
  
  private Emitter.Listener keyRequestHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      if (keyRequestListener == null) {
        return;
      }
      JSONObject ret = (JSONObject) data[0];
      long userId = ret.optLong("user_id", -1);
      long askingUser = ret.optLong("asking_user", -1);
      keyRequestListener.onKeyRequest(userId, askingUser);
    }
  };
  
  private Emitter.Listener newInviteHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      if (inviteListener == null) {
        return;
      }
      JSONObject json = (JSONObject) data[0];
      // The payload is only logged; the listener receives none of its data.
      StashLog.d("Socket-recive-invite", json.toString());
      inviteListener.onInvite();
    }
  };
  
  private Emitter.Listener objectChangeHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      // There is no early return here because the type decides which of two listeners is called,
      // so each case checks its own listener.
      final JSONObject obj = (JSONObject) data[0];
      long user_id = obj.optLong("user_id", -1);
      long time = obj.optLong("time");
      RecipientType type;
      // A missing or unknown type matches no case, and the event is ignored.
      switch (obj.optString("type")) {
        case "conversations":
          type = RecipientType.Conversation;
          if (objectChangeListener != null) {
            objectChangeListener.onObjectChange(user_id, type, time);
          }
          break;
        case "channels":
          type = RecipientType.Channel;
          if (objectChangeListener != null) {
            objectChangeListener.onObjectChange(user_id, type, time);
          }
          break;
        case "userinfo":
          if (userInfoChangeListener != null) {
            userInfoChangeListener.onUserInfoChange(user_id, time);
          }
          break;
      }
    }
  };
  
  private Emitter.Listener fileChangeHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      final JSONObject obj = (JSONObject) data[0];
      // Logging happens before the listener check, so file changes are logged even when no
      // listener is set.
      StashLog.d(logTag, "Socket-File-Changed: " + obj.toString());
      if (fileChangeListener == null) {
        return;
      }
      long user_id = obj.optLong("user_id", -1);
      // A missing file object makes optJSONObject return null, which is handed to the File
      // constructor as is.
      File file = new File(obj.optJSONObject("file"));
      long time = obj.optLong("time");
      ResultStatus status = file.getStatus();
      fileChangeListener.onFileChange(user_id, file, status, time);
    }
  };
  
  private Emitter.Listener receivingKeyHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      if (receivingKeyListener == null) {
        return;
      }
      JSONObject ret = (JSONObject) data[0];
      
      RecipientType type = null;
      long recipient;
      // conversation_id is checked first, so a payload with both ids is reported as a
      // conversation. Example: {"channel_id": 42} yields Channel and 42. A payload with neither id
      // gives recipient 0 and no call.
      if (ret.has("conversation_id")) {
        recipient = ret.optLong("conversation_id");
        type = RecipientType.Conversation;
      } else if (ret.has("channel_id")) {
        recipient = ret.optLong("channel_id");
        type = RecipientType.Channel;
      } else {
        recipient = 0;
      }
      // A present but zero or non-numeric id is dropped too, since optLong then returns 0.
      if (recipient != 0) {
        receivingKeyListener.onReceivingKey(type, recipient);
      }
    }
  };
  
  private Emitter.Listener typingHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      if (typingListener == null) {
        return;
      }
      // Arguments are positional: recipient type key, user id, recipient id. The ids are parsed
      // from their string form, so strings and numbers both work, but a non-numeric value throws
      // NumberFormatException.
      typingListener.onTyping(
          RecipientType.findByKey((String) data[0]),
          Long.valueOf(data[1].toString()),
          Long.valueOf(data[2].toString()));
    }
  };
  
  // endregion
  // region connect
  private Emitter.Listener reconnectHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      if (reconnectListener == null) {
        return;
      }
      reconnectListener.onEvent(data);
    }
  };
  
  private Emitter.Listener disconnectHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      
      if (disconnectListener == null) {
        return;
      }
      disconnectListener.onEvent(data);
    }
  };
  
  private Emitter.Listener connectHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      
      if (connectListener == null) {
        return;
      }
      connectListener.onEvent(data);
    }
  };
  
  private Emitter.Listener connectingHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      
      if (connectingListener == null) {
        return;
      }
      connectingListener.onEvent(data);
    }
  };
  
  private Emitter.Listener reconnectingHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      
      if (reconnectingListener == null) {
        return;
      }
      reconnectingListener.onEvent(data);
    }
  };
  
  private Emitter.Listener reconnectFailedHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      
      if (reconnectFailedListener == null) {
        return;
      }
      reconnectFailedListener.onEvent(data);
    }
  };
  
  private Emitter.Listener reconnectErrorHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      
      if (reconnectErrorListener == null) {
        return;
      }
      reconnectErrorListener.onEvent(data);
    }
  };
  
  private Emitter.Listener connectErrorHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      
      if (connectErrorListener == null) {
        return;
      }
      connectErrorListener.onEvent(data);
    }
  };
  
  private Emitter.Listener errorHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      
      if (errorListener == null) {
        return;
      }
      errorListener.onEvent(data);
    }
  };
  
  private Emitter.Listener connectTimeoutHandler = new Emitter.Listener() {
    @Override
    public void call(Object... data) {
      
      if (connectTimeoutListener == null) {
        return;
      }
      connectTimeoutListener.onEvent(data);
    }
  };
  //endregion
  //endregion
  
  // region initialisation
  private RegistrationData userSession;
  private final String url;
  /**
   * Created once per instance and never replaced; every connect and disconnect reuses it.
   */
  private final Socket socket;
  
  
  /*package*/
  SocketConnection(String url) {
    StashLog.d(logTag, "********* SocketConn *******\n________ %s _______", url);
    this.url = url;
    // The socket is only configured here, and no connection is made until connect() is called.
    socket = setupSocket();
  }
  
  private Socket setupSocket() {
    StashLog.d(logTag, "********* setup socket *******");
    Socket socket = null;
    try {
      IO.Options opts = new IO.Options();
      // forceNew gives this instance its own manager instead of sharing one with other sockets to
      // the same URL.
      opts.forceNew = true;
      opts.port = 443;
      opts.reconnection = true;
      // Reconnection is left to the library. timeout is the connect timeout in milliseconds, so
      // 10000 means ten seconds.
      opts.timeout = 10000;
      
      // The string is parsed as a URL first, so a value without a known scheme fails here with
      // MalformedURLException.
      socket = IO.socket(new URL(url).toURI(), opts);
    } catch (URISyntaxException | MalformedURLException e) {
      // On a parse failure the error is only logged, and null is returned.
      StashLog.error(logTag, e.toString());
    }
    return socket;
  }
  
  private void detachListeners() {
    
    // Each off call names the same event and handler object used in attachListeners, because a
    // different object would not match the registered one.
    socket.off(notificationEvent, notificationHandler);
    socket.off(messageSyncEvent, messageSyncHandler);
    socket.off(userStartedTypingEvent, typingHandler);
    socket.off(newInviteEvent, newInviteHandler);
    socket.off(fileChangeEvent, fileChangeHandler);
    socket.off(objectChangeEvent, objectChangeHandler);
    socket.off(keyRequestEvent, keyRequestHandler);
    socket.off(receivingKeyEvent, receivingKeyHandler);
    
    socket.off("connect", connectHandler);
    socket.off("connecting", connectingHandler);
    socket.off("connect_error", connectErrorHandler);
    socket.off("connect_timeout", connectTimeoutHandler);
    socket.off("reconnect", reconnectHandler);
    socket.off("reconnect_attempt", reconnectAttemptHandler);
    socket.off("reconnecting", reconnectingHandler);
    socket.off("reconnect_failed", reconnectFailedHandler);
    socket.off("reconnect_error", reconnectErrorHandler);
    socket.off("disconnect", disconnectHandler);
    socket.off("error", errorHandler);
  }
  
  /**
   * Keep this in step with detachListeners. A pair added only here is never passed to socket.off on
   * disconnect().
   */
  private void attachListeners() {
    socket.on(notificationEvent, notificationHandler);
    socket.on(messageSyncEvent, messageSyncHandler);
    socket.on(userStartedTypingEvent, typingHandler);
    socket.on(newInviteEvent, newInviteHandler);
    socket.on(fileChangeEvent, fileChangeHandler);
    socket.on(objectChangeEvent, objectChangeHandler);
    socket.on(keyRequestEvent, keyRequestHandler);
    socket.on(receivingKeyEvent, receivingKeyHandler);
    
    // Reserved lifecycle events emitted by the socket.io client itself, each forwarded to its
    // matching listener field.
    socket.on("connect", connectHandler);
    socket.on("connecting", connectingHandler);
    socket.on("connect_error", connectErrorHandler);
    socket.on("connect_timeout", connectTimeoutHandler);
    socket.on("reconnect", reconnectHandler);
    socket.on("reconnect_attempt", reconnectAttemptHandler);
    socket.on("reconnecting", reconnectingHandler);
    socket.on("reconnect_failed", reconnectFailedHandler);
    socket.on("reconnect_error", reconnectErrorHandler);
    socket.on("disconnect", disconnectHandler);
    socket.on("error", errorHandler);
  }
  //endregion
  
  // region public methods
  public void connect() {
    // Handlers are attached before socket.connect() is called. disconnect() removes them again.
    attachListeners();
    socket.connect();
    // The flag is read right after connect() returns, so it may not yet reflect a finished
    // handshake.
    StashLog.info(logTag, "connected:" + socket.connected());
  }
  
  public void markMessageRead(long message_id) {
    // Sends the bare message id as the only argument of message_read.
    socket.emit("message_read", message_id);
  }
  
  public void sendStartedTyping(RecipientType type, long recipient) {
    // Sends the device id, the session key, the type's text and the recipient id as a string, in
    // that order, as separate event arguments.
    socket.emit(startedTypingEvent, ApiSettings.getDeviceId(), ApiSettings.getSessionKey(), type.getText(), Long.toString(recipient));
  }
  
  public void sendMissingKey(RecipientType type, long recipientId, String missingKey, String user) {
    try {
      final JSONObject json = new JSONObject();
      json.put("receiver", user);
      // Any type other than Channel, including null, is sent as a conversation id. Ids go out as
      // strings.
      if (type == RecipientType.Channel) {
        json.put("channel_id", Long.toString(recipientId));
      } else {
        json.put("conversation_id", Long.toString(recipientId));
      }
      json.put("key", missingKey);
      String message = json.toString();
      // The JSON is sent serialized as a string, not as an object.
      socket.emit(sentMissingKeyEvent, message);
    } catch (Exception e) {
      StashLog.error(logTag, Log.getStackTraceString(e));
    }
  }
  
  public void setUserSession(RegistrationData registrationData) {
    // The session is kept, and on every call its JSON form is sent under the userid event.
    this.userSession = registrationData;
    socket.emit("userid", registrationData.toJson());
  }
  
  public void disconnect() {
    // Removal comes first, so the socket holds none of this class's handlers before it closes.
    detachListeners();
    socket.disconnect();
    StashLog.info(logTag, "disconnected");
  }
  
  public boolean isConnected() {
    // Reports the socket's own connected flag, independent of the stored connectionState.
    return socket.connected();
  }
  
  public ConnectionState getConnectionState() {
    return connectionState;
  }
  //endregion
}
