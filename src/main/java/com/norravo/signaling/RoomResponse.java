/*
 * Wraps one result answer from the room server. At construction it scans an optional "value" array
 * of participants and builds two maps, one from id to name and one marking which ids publish.
 * Callers read the request id, the request type the result declares, the SDP answer, or these two
 * maps.
 */
package com.norravo.signaling;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON-RPC result: {"id":N,"result":{...}}. A joinRoom result lists the others in the room under
 * "value", each {id, name, streams}.
 */
public class RoomResponse {
    private int requestId;
    private JSONObject result;
    private Map<String, Boolean> pendingOffers = new HashMap<>();
    private Map<String, String> peerNames = new HashMap<>();

    public RoomResponse(int requestId, JSONObject result) {
        this.requestId = requestId;
        this.result = result;
        // A result without a "value" array leaves both maps empty. A missing name falls back to
        // the id, so {"id":"bob"} maps bob to bob.
        JSONArray value = result.optJSONArray("value");
        for (int i = 0; value != null && i < value.length(); i++) {
            JSONObject peer = value.optJSONObject(i);
            String id = peer.optString("id");
            peerNames.put(id, peer.optString("name", id));
            JSONArray streams = peer.optJSONArray("streams");
            // Only participants with at least one stream are recorded here; one with "streams":[]
            // gets a name but no entry in pendingOffers.
            if (streams != null && streams.length() > 0) {
                pendingOffers.put(id, true);
            }
        }
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * The type the result names in its "type" member (a method name), else null.
     */
    public SignalingClient.RequestType getRequestType() {
        String type = result.optString("type", null);
        for (SignalingClient.RequestType requestType : SignalingClient.RequestType.values()) {
            // The match is on the enum's method string, so a type of "unsubscribeFromVideo" gives
            // STOP_RECEIVE_VIDEO.
            if (requestType.method.equals(type)) {
                return requestType;
            }
        }
        return null;
    }

    /**
     * Each participant of a join result that publishes, mapped to true.
     */
    public Map<String, Boolean> getPendingOffers() {
        return pendingOffers;
    }

    /**
     * Participant id to name from a join result; empty elsewhere.
     */
    public Map<String, String> getPeerNames() {
        return peerNames;
    }

    public String getSdpAnswer() {
        return result.optString("sdpAnswer", null);
    }

    @Override
    public String toString() {
        return "RoomResponse: id " + requestId + " " + result;
    }
}
