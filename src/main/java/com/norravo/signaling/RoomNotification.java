/*
 * Stores a method name pushed by the server and its params, copied into a map of raw JSON values;
 * PeerSession reads sdpMid, sdpMLineIndex and candidate from that map.
 */
package com.norravo.signaling;

import java.util.Map;

/**
 * A JSON-RPC notification: its method and its params.
 */
public class RoomNotification {
    private String type;
    private Map<String, Object> data;

    public RoomNotification(String type, Map<String, Object> data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RoomNotification: " + type + " " + data;
    }
}
