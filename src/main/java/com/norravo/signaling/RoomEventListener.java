/*
 * Callbacks from the signaling client: one parsed result, error or notification per server
 * message, plus connect-attempt and disconnect events.
 */
package com.norravo.signaling;

/**
 * What the SignalingClient reports, each call on its SignalingWorker, in the order it arrived.
 */
public interface RoomEventListener {

    void onRoomResponse(RoomResponse response);

    void onRoomError(RoomError error);

    void onRoomNotification(RoomNotification notification);

    /**
     * Once after each connect attempt ends, whether it opened or failed.
     */
    void onConnected();

    /**
     * An open connection closed.
     */
    void onDisconnected();
}
