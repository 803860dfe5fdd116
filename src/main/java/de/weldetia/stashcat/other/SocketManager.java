/*
 * Keeps one static push socket for the whole app, taken from the API client, and turns its
 * callbacks into connection state updates, log lines and events on a shared asynchronous event
 * bus. connect() first replaces the socket if the client now returns a different one, then either
 * registers every listener and opens the connection or, when already connected, disconnects and
 * connects again. The socket, its provider and the single status listener are shared static state,
 * and send() and getState() need connect() to have set the socket first. State callbacks report to
 * statusListener; content callbacks only post payloads.
 */
package de.weldetia.stashcat.other;

import com.google.common.eventbus.AsyncEventBus;

import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.transfer.TransferPayloads;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.SocketEvents;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.endpoints.SocketConnection;
import de.weldetia.stashcat_api.model.registration.RegistrationData;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.concurrent.Executors;

public class SocketManager {

    /**
     * Also names the event threads, for example SocketManager-event-thread-0 for the first one.
     */
    private static String logTag = SocketManager.class.getSimpleName();
    private static SocketConnection socket;
    /**
     * Read when the class loads; connect() refreshes it whenever the socket it hands out changes.
     */
    private static ApiClient socketProvider = ApiProvider.getApiClient();
    /**
     * Subscribers run on threads of a cached pool, which creates threads as needed and reuses idle
     * ones, so posting from a socket callback does not wait for them.
     */
    public static AsyncEventBus eventBus = new AsyncEventBus(
	    Executors.newCachedThreadPool(new com.google.common.util.concurrent.ThreadFactoryBuilder().setNameFormat(logTag + "-event-thread-%d").build())
    );
    /**
     * Holds at most one listener; each callback reads it when it fires, so a listener set after
     * connect() still receives later changes, and null means no one is told.
     */
    private static SocketEvents.SocketStatusListener statusListener;

    /**
     * The socket is created once per push host and reused across connect and disconnect cycles. Listeners are
     * registered only when the socket is not connected, a socket id exists, the user is logged in
     * and the user id is not -1. If the socket is connected and the user is logged in, reconnect()
     * runs instead. In any other case nothing happens.
     */
    public static void connect() {
	// Compared by reference. On the first call socket is null, so this branch runs and
	// disconnect() only logs; afterwards it runs only when the client returns another socket
	// object.
	if (socket != ApiProvider.getApiClient().getPushRegistrationApi()) {
	    disconnect(); // the push host changed in the settings
	    socketProvider = ApiProvider.getApiClient();
	    socket = socketProvider.getPushRegistrationApi();
	}

	// Must follow the block above, since it reads socket.isConnected() and socket is null before
	// the first swap.
	logStatus();

	if (!socket.isConnected() && App.getFileCache().getSocketId() != null &&
		App.getFileCache().isLoggedIn() && App.getFileCache().getUserId() != -1L) {
	    StashLog.info(logTag, "connect()");

	    // One registration object per connect; the reconnect listener captures it so the same
	    // session is set again later.
	    final RegistrationData registrationData = new RegistrationData();
	    socket.setUserSession(registrationData);

	    // Error, timeout and disconnect post ConnectionLostEvent and reconnect posts
	    // ReconnectedEvent; the remaining state listeners only record the state and tell
	    // statusListener.
	    socket.setErrorListener((SocketConnection.ErrorListener) args -> {
		eventBus.post(new TransferPayloads.ConnectionLostEvent());
		StashLog.error(logTag, "Error");
		// Each listener stores its state on the socket before logging and notifying, so getState()
		// and statusListener see the same value.
		socket.setConnectionState(SocketConnection.ConnectionState.ERROR);
		StashLog.error(logTag, " - errorListener - status: %s", socket.getConnectionState());
		StashLog.error(logTag, " - socket url - %s", App.getFileCache().getAdvancedPushIp());
		if(statusListener != null){
		    statusListener.onStatusChanged(socket.getConnectionState());
		}

	    });

	    socket.setConnectListener((SocketConnection.ConnectListener) args -> {
		StashLog.info(logTag,"Connect successful");
		socket.setConnectionState(SocketConnection.ConnectionState.CONNECTED);
		StashLog.debug(logTag, " - connectListener - status: %s", socket.getConnectionState().toString());
		StashLog.debug(logTag, " - socket url - %s", App.getFileCache().getAdvancedPushIp());
		if(statusListener != null){
		    statusListener.onStatusChanged(socket.getConnectionState());
		}
	    });

	    socket.setConnectingListener((SocketConnection.ConnectingListener) args -> {
		socket.setConnectionState(SocketConnection.ConnectionState.CONNECTING);
		StashLog.debug(logTag, " - connectingListener - status: %s", socket.getConnectionState());
		StashLog.debug(logTag, " - socket url - %s", App.getFileCache().getAdvancedPushIp());
		if(statusListener != null){
		    statusListener.onStatusChanged(socket.getConnectionState());
		}
	    });

	    socket.setConnectErrorListener((SocketConnection.ConnectErrorListener) args -> {
		socket.setConnectionState(SocketConnection.ConnectionState.CONNECT_ERROR);
		StashLog.error(logTag, " - connectErrorListener - status: %s", socket.getConnectionState());
		StashLog.error(logTag, " - socket url - %s", App.getFileCache().getAdvancedPushIp());
		if(statusListener != null){
		    statusListener.onStatusChanged(socket.getConnectionState());
		}
	    });

	    socket.setConnectTimeoutListener((SocketConnection.ConnectTimeoutListener) args -> {
		StashLog.info(logTag, "timeout successful");
		eventBus.post(new TransferPayloads.ConnectionLostEvent());
		socket.setConnectionState(SocketConnection.ConnectionState.CONNECT_TIMEOUT);
		StashLog.debug(logTag, " - timeoutListener - status: %s", socket.getConnectionState());
		StashLog.debug(logTag, " - socket url - %s", App.getFileCache().getAdvancedPushIp());
		if(statusListener != null){
		    statusListener.onStatusChanged(socket.getConnectionState());
		}
	    });

	    socket.setDisconnectListener((SocketConnection.DisconnectListener)args -> {
		eventBus.post(new TransferPayloads.ConnectionLostEvent());
		StashLog.info(logTag, "Disconnect successful");
		socket.setConnectionState(SocketConnection.ConnectionState.DISCONNECT);
		StashLog.debug(logTag, " - disconnectListener - status: %s", socket.getConnectionState());
		StashLog.debug(logTag, " - socket url - %s", App.getFileCache().getAdvancedPushIp());
		if(statusListener != null){
		    statusListener.onStatusChanged(socket.getConnectionState());
		}
	    });

	    socket.setReconnectListener((SocketConnection.ReconnectListener) args -> {
		eventBus.post(new TransferPayloads.ReconnectedEvent());
		StashLog.info(logTag, "Reconnect successful");
		socket.setConnectionState(SocketConnection.ConnectionState.RECONNECT);
		StashLog.debug(logTag, " - reconnectListener - status: %s", socket.getConnectionState());
		StashLog.debug(logTag, " - socket url - %s", App.getFileCache().getAdvancedPushIp());
		if(statusListener != null){
		    statusListener.onStatusChanged(socket.getConnectionState());
		}
		// the registration is sent again after every reconnect
		socket.setUserSession(registrationData);
	    });

	    socket.setReconnectAttemptListener((SocketConnection.ReconnectAttemptListener) args -> {
		socket.setConnectionState(SocketConnection.ConnectionState.RECONNECT_ATTEMPT);
		StashLog.debug(logTag, " - reconnectAttemptListener - status: %s", socket.getConnectionState());
		StashLog.debug(logTag, " - socket url - %s", App.getFileCache().getAdvancedPushIp());
		if(statusListener != null){
		    statusListener.onStatusChanged(socket.getConnectionState());
		}
	    });

	    socket.setReconnectingListener((SocketConnection.ReconnectingListener) args -> {
		socket.setConnectionState(SocketConnection.ConnectionState.RECONNECTING);
		StashLog.debug(logTag, " - reconnectingListener - status: %s", socket.getConnectionState());
		StashLog.debug(logTag, " - socket url - %s", App.getFileCache().getAdvancedPushIp());
		if(statusListener != null){
		    statusListener.onStatusChanged(socket.getConnectionState());
		}
	    });

	    socket.setReconnectErrorListener((SocketConnection.ReconnectErrorListener) args -> {
		socket.setConnectionState(SocketConnection.ConnectionState.RECONNECT_ERROR);
		StashLog.error(logTag, " - reconnectErrorListener - status: %s", socket.getConnectionState());
		StashLog.error(logTag, " - socket url - %s", App.getFileCache().getAdvancedPushIp());
		if(statusListener != null){
		    statusListener.onStatusChanged(socket.getConnectionState());
		}
	    });

	    socket.setReconnectFailedListener((SocketConnection.ReconnectFailedListener) args -> {
		socket.setConnectionState(SocketConnection.ConnectionState.RECONNECT_FAILED);
		StashLog.warn(logTag, " - reconnectFailedListener - status: %s", socket.getConnectionState());
		StashLog.warn(logTag, " - socket url - %s", App.getFileCache().getAdvancedPushIp());
		if(statusListener != null){
		    statusListener.onStatusChanged(socket.getConnectionState());
		}
	    });


	    // Passes the four callback values into the payload in the order received.
	    socket.setFileChangeListener((id, file, status, otherId) ->
		    eventBus.post(new TransferPayloads.FileEntry(id, file, status, otherId)));

	    // The other live events reach the managers and screens that subscribe to them.
	    socket.setMessageListener(message -> eventBus.post(new TransferPayloads.MessagePayload(message)));
	    socket.setNotificationListener(event -> eventBus.post(new TransferPayloads.ModelPayload(event)));
	    // The socket gives the user id before the recipient id, while GroupWithIds takes the
	    // recipient id second and the user id last.
	    socket.setTypingListener((type, userId, recipientId) ->
		    eventBus.post(new TransferPayloads.GroupWithIds(type, recipientId, userId)));
	    // The change time is dropped; only id and type are posted.
	    socket.setObjectChangeListener((id, type, time) -> eventBus.post(new TransferPayloads.IdAndGroup(id, type)));
	    // User info changes are posted like an object change of type USER, again without the time.
	    socket.setUserInfoChangeListener((userId, time) ->
		    eventBus.post(new TransferPayloads.IdAndGroup(userId, RecipientType.USER)));
	    socket.setReceivingKeyListener((type, recipientId) -> eventBus.post(new TransferPayloads.GroupAndId(type, recipientId)));
	    socket.setInviteListener(() -> eventBus.post(new TransferPayloads.EmptyPayloadOne()));
	    // Neither user id reaches subscribers; the posted payload carries no data.
	    socket.setKeyRequestListener((userId, askingUser) -> eventBus.post(new TransferPayloads.EmptyPayloadTwo()));

	    // Called only after every listener is set, so the first connection events already find
	    // their handlers.
	    socket.connect();

	} else if (socket.isConnected() && App.getFileCache().isLoggedIn() && App.getFileCache().getUserId() != -1L) {
	    StashLog.info(logTag, "reconnect()");
	    // reconnect() disconnects and calls connect() again, which then takes the registration
	    // branch if the socket no longer reports connected.
	    reconnect();
	}
    }

    public static void setStatusListener(SocketEvents.SocketStatusListener listener){
	statusListener = listener;
    }

    /**
     * Requires a prior connect(); before it socket is null and the call throws
     * NullPointerException.
     */
    public static void send(RecipientType recipientType, long id, String senderInfo, String data) {
	socket.sendMissingKey(recipientType, id, senderInfo, data);
    }

    public static void disconnect() {
	StashLog.info(logTag, "Socket soll gestoppt werden...");
	// Keeps the socket reference after disconnecting, so a later connect() reuses the same object
	// and registers its listeners again.
	if (socket != null) {
	    socket.disconnect();
	    StashLog.info(logTag, "Socket gestoppt");
	} else {
	    StashLog.info(logTag, "Socket -- NICHT -- gestoppt");
	}
    }

    public static SocketConnection.ConnectionState getState() {
	// Same precondition as send(): connect() must have run first.
	return socket.getConnectionState();
    }

    public static boolean isConnected() {
	// Unlike getState(), returns false before the first connect() instead of throwing.
	return socket != null && socket.isConnected();
    }

    public static void reconnect() {
	disconnect();
	connect();
    }

    private static void logStatus() {
	// Called from connect() after the socket is set; the format gives three lines: login flag,
	// connection flag and socket id.
	StashLog.info(logTag, "Init Socket\nLogged in: %b\nConnected: %b\nSocket_id: %s\n",
		App.getFileCache().isLoggedIn(),
		socket.isConnected(),
		App.getFileCache().getSocketId()
	);
    }
}
