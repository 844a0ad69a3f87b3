// Stand-in for the room server (stubs/room-server, named in README.md), run in-process by the tests
// and the example. Rooms, participants, errors and notifications are kept and sent for real; its
// media part stands in for a media server: the sdpAnswer is the offer with sendonly and recvonly
// swapped, and each publishVideo or receiveVideo is followed by one host candidate on 127.0.0.1.
package com.norravo.server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomServer extends WebSocketServer {

    private static class Participant {
        final WebSocket connection;
        final String room;
        final String id;
        boolean publishing = false;

        Participant(WebSocket connection, String room, String id) {
            this.connection = connection;
            this.room = room;
            this.id = id;
        }
    }

    private final Map<String, Map<String, Participant>> rooms = new HashMap<>();
    private final Map<WebSocket, Participant> participants = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    /* Guards the rooms; not the server itself, whose stop() holds it while connections close */
    private final Object lock = new Object();
    private final CountDownLatch started = new CountDownLatch(1);
    private int candidatePort = 40000;

    private RoomServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    /**
     * Starts a server on a free loopback port and returns it once it listens.
     */
    public static RoomServer launch() throws InterruptedException {
        RoomServer server = new RoomServer();
        server.start();
        server.started.await(10, TimeUnit.SECONDS);
        return server;
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    /**
     * Every request so far, in order, as its method, a space and its params.
     */
    public List<String> requests() {
        synchronized (lock) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        synchronized (lock) {
            leave(connection);
        }
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket connection, String text) {
        synchronized (lock) {
            receive(connection, text);
        }
    }

    private void receive(WebSocket connection, String text) {
        try {
            JSONObject request = new JSONObject(text);
            JSONObject params = request.has("params") ? request.getJSONObject("params") : new JSONObject();
            requests.add(request.getString("method") + " " + params);
            handle(connection, request.getInt("id"), request.getString("method"), params);
        } catch (JSONException e) {
            connection.send(json("jsonrpc", "2.0", "error", json("code", -32700, "message", "Parse error")).toString());
        }
    }

    private void handle(WebSocket connection, int id, String method, JSONObject params) {
        Participant self = participants.get(connection);
        if (self == null && !method.equals("joinRoom")) {
            error(connection, id, 101, "Request before joinRoom");
            return;
        }
        switch (method) {
            case "joinRoom": {
                String roomId = params.optString("room");
                String user = params.optString("user");
                if (!rooms.containsKey(roomId)) {
                    rooms.put(roomId, new LinkedHashMap<String, Participant>());
                }
                Map<String, Participant> room = rooms.get(roomId);
                if (room.containsKey(user)) {
                    error(connection, id, 104, "User " + user + " is already in room " + roomId);
                    return;
                }
                JSONArray others = new JSONArray();
                for (Participant other : room.values()) {
                    others.put(json("id", other.id, "name", other.id, "streams", streams(other)));
                    notify(other, "participantJoined", json("id", user, "name", user));
                }
                Participant joined = new Participant(connection, roomId, user);
                room.put(user, joined);
                participants.put(connection, joined);
                reply(connection, id, json("value", others));
                return;
            }
            case "publishVideo":
                self.publishing = true;
                reply(connection, id, json("sdpAnswer", answer(params.optString("sdpOffer"))));
                toOthers(self, "participantPublished", json("id", self.id, "streams", streams(self)));
                sendCandidate(self, self.id);
                return;
            case "receiveVideo": {
                String sender = params.optString("sender");
                int cut = sender.lastIndexOf('_');
                Participant publisher = rooms.get(self.room).get(cut < 0 ? sender : sender.substring(0, cut));
                if (publisher == null || !publisher.publishing) {
                    error(connection, id, 106, sender + " is not publishing");
                    return;
                }
                reply(connection, id, json("sdpAnswer", answer(params.optString("sdpOffer"))));
                sendCandidate(self, publisher.id);
                return;
            }
            case "unpublishVideo":
                if (self.publishing) {
                    self.publishing = false;
                    toOthers(self, "participantUnpublished", json("name", self.id));
                }
                break;
            case "sendMessage":
                for (Participant member : rooms.get(self.room).values()) {
                    notify(member, "sendMessage", json("room", self.room, "user", self.id, "message", params.optString("message")));
                }
                break;
            case "leaveRoom":
                leave(connection);
                break;
            case "unsubscribeFromVideo":
            // Candidates sent by the client are accepted and dropped here, so they reach no
            // endpoint, whereas a WebRTC media server adds each remote candidate to the matching
            // endpoint so its connectivity checks can use it.
            case "onIceCandidate":
            case "keepAlive":
            case "remoteVideoEnabled":
            case "remoteVideoDisabled":
                break;
            default:
                error(connection, id, -32601, "Method not found: " + method);
                return;
        }
        reply(connection, id, new JSONObject());
    }

    private void leave(WebSocket connection) {
        Participant self = participants.remove(connection);
        if (self != null) {
            rooms.get(self.room).remove(self.id);
            toOthers(self, "participantLeft", json("name", self.id));
        }
    }

    private static JSONArray streams(Participant participant) {
        JSONArray streams = new JSONArray();
        if (participant.publishing) {
            streams.put(json("id", "webcam"));
        }
        return streams;
    }

    private static String answer(String offer) {
        return offer.replace("a=sendonly", "a=SWAP").replace("a=recvonly", "a=sendonly").replace("a=SWAP", "a=recvonly");
    }

    private void sendCandidate(Participant to, String endpointName) {
        // Every candidate carries the fixed mid audio and line index 0, whatever media sections
        // the offer holds, and only the port changes, counting up from 40000 on each call. A
        // WebRTC candidate instead names the media section it belongs to and an address the server
        // actually gathered.
        notify(to, "iceCandidate", json("endpointName", endpointName, "sdpMid", "audio", "sdpMLineIndex", 0,
                "candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + candidatePort++ + " typ host"));
    }

    private void toOthers(Participant self, String method, JSONObject params) {
        for (Participant other : rooms.get(self.room).values()) {
            if (other != self) {
                notify(other, method, params);
            }
        }
    }

    private static void notify(Participant to, String method, JSONObject params) {
        if (to.connection.isOpen()) {
            to.connection.send(json("jsonrpc", "2.0", "method", method, "params", params).toString());
        }
    }

    private static void reply(WebSocket connection, int id, JSONObject result) {
        connection.send(json("jsonrpc", "2.0", "id", id, "result", result).toString());
    }

    private static void error(WebSocket connection, int id, int code, String message) {
        connection.send(json("jsonrpc", "2.0", "id", id, "error", json("code", code, "message", message)).toString());
    }

    private static JSONObject json(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
