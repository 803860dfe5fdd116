package de.weldetia.stashcat.utils;

import de.weldetia.stashcat_api.endpoints.SocketConnection;

/**
 * Callbacks of the socket connection (SocketManager).
 */
public class SocketEvents {

    public interface SocketStatusListener {
        void onStatusChanged(SocketConnection.ConnectionState state);
    }
}
