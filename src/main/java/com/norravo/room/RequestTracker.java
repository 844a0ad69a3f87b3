/*
 * Static request numbering shared by every ConferenceRoom: a counter each request advances and a
 * map from request number to request type.
 */
package com.norravo.room;

import java.util.HashMap;
import java.util.Map;

import com.norravo.signaling.SignalingClient;

public class RequestTracker {
    /**
     * Request tracker
     */
    public static int requestCounter = 0;
    public static Map<Integer, SignalingClient.RequestType> pendingRequests = new HashMap<>();
}
