/*
 * Speaks JSON-RPC 2.0 to the room server over a WebSocket, using one Socket object per connect
 * attempt. connect records the attempt in socket and opening, then builds TLS and connects on the
 * SignalingWorker. The attempt ends in onOpen or in an onClose before opening; both clear opening
 * and post onConnected. Incoming text is posted to the worker and parsed by dispatch into a
 * notification, error or response for the RoomEventListener. The send methods write through the
 * latest socket from the caller's thread, so connect must have been called before any of them.
 */
package com.norravo.signaling;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.norravo.room.Logger;
import com.norravo.util.SignalingWorker;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-RPC 2.0 client of the room server over one WebSocket. Requests go out from the calling
 * thread; connection attempts and every listener callback run on the SignalingWorker.
 */
public class SignalingClient {

    /**
     * The request kinds that RoomResponse.getRequestType can recognise by method name; the other
     * requests below use literal method names.
     */
    public enum RequestType {
        JOIN_ROOM("joinRoom"),
        PUBLISH_VIDEO("publishVideo"),
        UNPUBLISH_VIDEO("unpublishVideo"),
        RECEIVE_VIDEO("receiveVideo"),
        STOP_RECEIVE_VIDEO("unsubscribeFromVideo");

        /** The JSON-RPC method of the request */
        public final String method;

        RequestType(String method) {
            this.method = method;
        }
    }

    protected String logTag = getClass().getSimpleName();

    private SignalingWorker worker;
    private URI uri;
    private RoomEventListener listener;
    /**
     * Maps aliases to certificates, and a repeated alias replaces the earlier one; the map is read
     * only when a secure attempt builds its TLS context.
     */
    private Map<String, Certificate> certificates = new HashMap<>();
    /**
     * Kept so that reconnect repeats the last choice between TLS and a plain connection.
     */
    private boolean external = false;

    /* The socket of the latest attempt, and whether that attempt has not ended yet */
    private volatile Socket socket = null;
    private volatile boolean opening = false;

    public SignalingClient(SignalingWorker worker, String url, RoomEventListener listener) {
        this.worker = worker;
        this.uri = URI.create(url);
        this.listener = listener;
    }

    /**
     * Trusts the certificate for connections made with external true.
     */
    public void addCertificate(String alias, Certificate certificate) {
        certificates.put(alias, certificate);
    }

    /**
     * Starts a connect attempt on the worker; external uses TLS that trusts the added certificates.
     */
    public void connect(boolean external) {
        this.external = external;
        // Both fields change before the task is posted, so isConnected and reconnect on any thread
        // see the new attempt at once. An older Socket still in flight no longer counts for
        // isConnected.
        opening = true;
        final Socket attempt = new Socket();
        socket = attempt;
        worker.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Socket copies external when it is constructed, so this reads the choice of
                    // this attempt even if connect is called again before the task runs.
                    if (attempt.secure) {
                        attempt.setSocketFactory(trustingContext().getSocketFactory());
                    }
                    // The outcome arrives later through the Socket's onOpen or onClose, not here.
                    attempt.connect();
                } catch (GeneralSecurityException | IOException e) {
                    Logger.error(logTag, "TLS setup failed " + e);
                    // Ends the attempt by hand, since the socket never started and no close
                    // callback will come; otherwise opening would stay true and reconnect would
                    // never start another attempt.
                    attemptEnded();
                }
            }
        });
    }

    /**
     * A new connect attempt, unless the connection is open or an attempt is under way.
     */
    public void reconnect() {
        // After a failed attempt, opening is false and the socket is not open, so a new attempt
        // starts with the same external flag; during an attempt, or while open, nothing happens.
        if (!opening && !isConnected()) {
            connect(external);
        }
    }

    public boolean isConnected() {
        Socket current = socket;
        return current != null && current.isOpen();
    }

    public void sendJoinRoom(String user, String extra, String room, boolean dataChannels, int id) {
        send(RequestType.JOIN_ROOM.method, id, "user", user, "room", room, "dataChannels", dataChannels, "extra", extra);
    }

    public void sendPublishVideo(String sdpOffer, boolean doLoopback, int id) {
        send(RequestType.PUBLISH_VIDEO.method, id, "sdpOffer", sdpOffer, "doLoopback", doLoopback);
    }

    public void sendUnpublishVideo(int id) {
        send(RequestType.UNPUBLISH_VIDEO.method, id);
    }

    public void sendReceiveVideo(String peerId, String streamId, String sdpOffer, int id) {
        // The sender is the peer id and stream id joined by an underscore; bob and webcam give
        // "bob_webcam".
        send(RequestType.RECEIVE_VIDEO.method, id, "sender", peerId + "_" + streamId, "sdpOffer", sdpOffer);
    }

    public void sendStopReceiveVideo(String peerId, String streamId, int id) {
        send(RequestType.STOP_RECEIVE_VIDEO.method, id, "sender", peerId + "_" + streamId);
    }

    public void sendIceCandidate(String endpointName, String candidate, String sdpMid, String sdpMLineIndex, int id) {
        send("onIceCandidate", id, "endpointName", endpointName, "candidate", candidate, "sdpMid", sdpMid, "sdpMLineIndex", sdpMLineIndex);
    }

    public void sendChatMessage(String roomId, String userId, String message, int id) {
        send("sendMessage", id, "room", roomId, "user", userId, "message", message);
    }

    public void sendLeaveRoom(int id) {
        send("leaveRoom", id);
    }

    public void sendKeepAlive(int id) {
        send("keepAlive", id);
    }

    public void sendRemoteVideoEnabled(String peerId, int id) {
        send("remoteVideoEnabled", id, "peerId", peerId);
    }

    public void sendRemoteVideoDisabled(String peerId, int type, int id) {
        send("remoteVideoDisabled", id, "peerId", peerId, "type", type);
    }

    /**
     * Sends {"jsonrpc":"2.0","id":id,"method":method,"params":{name: value, ...}}.
     */
    private void send(String method, int id, Object... params) {
        try {
            JSONObject values = new JSONObject();
            // Arguments are read in name and value pairs: ("user","bob","room","demo") gives
            // {"user":"bob","room":"demo"}. With org.json, a null value removes the key, so a null
            // extra is left out of the params.
            for (int i = 0; i < params.length; i += 2) {
                values.put((String) params[i], params[i + 1]);
            }
            JSONObject request = new JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", values);
            // Sending on a socket that isn't open raises WebsocketNotConnectedException, which is
            // logged and dropped; requests are not queued for a later connection.
            socket.send(request.toString());
        } catch (JSONException | WebsocketNotConnectedException e) {
            Logger.error(logTag, method + " not sent: " + e);
        }
    }

    private SSLContext trustingContext() throws GeneralSecurityException, IOException {
        // A fresh keystore holding only the added certificates, so a secure attempt accepts only
        // chains that lead to one of them.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        for (Map.Entry<String, Certificate> certificate : certificates.entrySet()) {
            store.setCertificateEntry(certificate.getKey(), certificate.getValue());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    private void attemptEnded() {
        // Cleared before posting, so reconnect from any thread may start a new attempt as soon as
        // this one is over.
        opening = false;
        worker.post(new Runnable() {
            @Override
            public void run() {
                // Posted on the worker, so it stays in order with messages. It also fires after a
                // failure, so onConnected alone doesn't mean isConnected is true.
                listener.onConnected();
            }
        });
    }

    /**
     * Hands one server message to the listener as a notification, an error or a response.
     */
    private void dispatch(String text) {
        try {
            JSONObject message = new JSONObject(text);
            // Anything with a method is a notification, even if it also has an id; after that
            // comes error. Everything else, including a message with neither, becomes a response.
            if (message.has("method")) {
                JSONObject params = message.has("params") ? message.getJSONObject("params") : new JSONObject();
                Map<String, Object> data = new HashMap<>();
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Values are copied as org.json returns them, so nested objects stay
                    // JSONObject or JSONArray and numbers keep their JSON type.
                    data.put(key, params.get(key));
                }
                listener.onRoomNotification(new RoomNotification(message.getString("method"), data));
            } else if (message.has("error")) {
                JSONObject error = message.getJSONObject("error");
                // A missing id or code becomes 0, and a missing message becomes an empty string,
                // through the opt getters.
                listener.onRoomError(new RoomError(message.optInt("id"), error.optInt("code"), error.optString("message")));
            } else {
                JSONObject result = message.optJSONObject("result");
                // A missing result becomes an empty object, so RoomResponse still builds, with
                // empty maps and a null SDP answer.
                listener.onRoomResponse(new RoomResponse(message.optInt("id"), result != null ? result : new JSONObject()));
            }
        } catch (JSONException e) {
            // Text that can't be parsed is logged and dropped; the listener hears nothing of it.
            Logger.error(logTag, "Bad message from room server: " + text);
        }
    }

    /**
     * One connect attempt's WebSocket. It ends either open (onOpen) or failed (onClose before open).
     */
    private class Socket extends WebSocketClient {
        /**
         * Captured from the enclosing client at construction, which fixes this attempt's TLS
         * choice.
         */
        private final boolean secure = external;
        /**
         * Lets onClose tell a failed attempt apart from the loss of an open connection.
         */
        private boolean opened = false;

        Socket() {
            super(SignalingClient.this.uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            opened = true;
            attemptEnded();
        }

        @Override
        public void onMessage(final String message) {
            // Posted rather than dispatched here, so parsing and listener calls run on the worker
            // in arrival order.
            worker.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(message);
                }
            });
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // A close before open ends the attempt as a failure, and onDisconnected is reported
            // only for a connection that had opened.
            if (!opened) {
                attemptEnded();
                return;
            }
            worker.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDisconnected();
                }
            });
        }

        @Override
        public void onError(Exception e) {
            // Only logged here; the end of an attempt and disconnects are reported from onOpen and
            // onClose.
            Logger.error(logTag, "WebSocket error " + e);
        }
    }
}
