/*
 * Runs a multi-party WebRTC room on top of a signaling client. startSession stores the room
 * parameters, starts a SignalingWorker, connects, and creates the local PeerSession that publishes
 * this user's media. On connect a join request is sent and a keep-alive thread starts; the join
 * response posts localOfferTask at once and remoteOfferTask two seconds later on the Handler,
 * which build renderers and sessions for the local user and for pending remote peers. Requests are
 * numbered by the static RequestTracker counter, and its pendingRequests map lets onRoomResponse
 * route publish and receive answers to the PeerSession with the matching request id. Notifications
 * add, feed and remove remote peers, and leaveRoom unpublishes, disposes and clears the state.
 */
package com.norravo.room;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import com.norravo.media.MediaConfig;
import com.norravo.media.RemotePeer;
import com.norravo.signaling.RoomError;
import com.norravo.signaling.RoomEventListener;
import com.norravo.signaling.RoomNotification;
import com.norravo.signaling.RoomResponse;
import com.norravo.signaling.SignalingClient;
import com.norravo.util.SignalingWorker;
import com.norravo.util.StatsTracker;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

/**
 * Per-peer maps are keyed by peer id, and the local user's entries use
 * roomParams.participant.getId().
 */
public class ConferenceRoom implements PeerSessionListener, RoomEventListener, RendererCommon.RendererEvents {

    /**
     * Tag passed to Logger; it is the runtime class's simple name, so a subclass logs under its
     * own name.
     */
    protected String logTag = getClass().getSimpleName();

    /**
     * Receives room events; every call to it below is behind a null check, so null turns reporting
     * off.
     */
    private RoomListener listener = null;

    /**
     * Created in initConnection and set to null at the end of leaveRoom; keepAliveLoop ends once
     * it reads null here.
     */
    private SignalingClient signalingClient = null;

    /* Peer sessions */
    private Map<String, PeerSession> peerSessions = null;

    /**
     * Id passed to PeerSession.start for the local and the remote sessions; set at construction
     * and replaceable through setLocalUserId.
     */
    private String localUserId = null;

    /* Reconnection variables */
    private final static Integer MAX_CONNECT_ATTEMPTS = 3;
    /**
     * Reconnect count checked against MAX_CONNECT_ATTEMPTS in retryConnect; reset to 0 on a
     * successful connect and in leaveRoom.
     */
    private Integer connectAttempts = 0;

    /* UI elements */
    private Map<String, ViewGroup> remoteContainers = null;
    /**
     * Video renderer per peer id, created by attachLocalRenderer or createRemoteRenderer and
     * placed in views by setRenderForPeer.
     */
    private Map<String, SurfaceViewRenderer> renderers = null;

    /**
     * Thread the SignalingClient is built on; started in initConnection, then stopped, interrupted
     * and dropped in leaveRoom.
     */
    private SignalingWorker signalingWorker = null;

    /**
     * Used to build renderers and PeerSessions and, when a certificate is requested, to open the
     * asset that holds it.
     */
    private Context context = null;

    /**
     * Set by initConnection; supplies the local participant id, room id and server URL read
     * throughout, so most methods need startSession to have run.
     */
    private RoomParams roomParams = null;

    /**
     * Built in the constructor, so it runs posted tasks on the constructing thread's Looper;
     * leaveRoom removes everything still queued on it.
     */
    private Handler handler = null;

    /**
     * Set by startSession and passed to every PeerSession.start; attachLocalRenderer does not
     * start the local session while it is null.
     */
    private MediaConfig mediaConfig = null;

    /**
     * The publishing session for this user; it is also stored in peerSessions under the local id,
     * and leaveRoom handles it apart from the remote sessions.
     */
    private PeerSession localSession = null;

    /* Pending remote offer */
    public Map<String, Boolean> pendingRemoteOffers = null;

    /* Pending Local Offer */
    public Map<String, Boolean> localOfferPending = null;

    /* Peer names */
    public Map<String, String> peerNames = null;

    /**
     * EGL context per peer id, one for each renderer created; released when createRemoteRenderer
     * replaces it and in leaveRoom.
     */
    public Map<String, EglBase> eglBases = null;

    /**
     * Created on the first stats report and then fed by every peer session alike, so a single good
     * or bad result covers all of them.
     */
    private StatsTracker statsTracker = null;

    /**
     * True selects SCALE_ASPECT_FILL and false SCALE_ASPECT_FIT, applied only to renderers created
     * after it is set.
     */
    private boolean clipVideo = false;

    /**
     * Thread running keepAliveLoop; replaced on each successful connect and interrupted in
     * leaveRoom.
     */
    private  Thread keepAliveThread = null;

    /**
     * Only allocates the maps and the Handler; nothing connects until startSession. Must run on a
     * thread with a Looper, because new Handler() binds to the current thread's one.
     */
    public ConferenceRoom(RoomListener listener, String userId, Context context) {
        this.listener = listener;
        localUserId = userId;
        this.context = context;

        /* maps initialization */
        peerSessions = new HashMap<>();
        renderers = new HashMap<>();
        remoteContainers = new HashMap<>();
        pendingRemoteOffers = new HashMap<>();
        localOfferPending = new HashMap<>();
        peerNames = new HashMap<>();
        eglBases = new HashMap<>();

        connectAttempts = 0;

        handler = new Handler();
    }

    /**
     * Start new session
     * @param roomParams
     * @param config
     */
    public void startSession(RoomParams roomParams, MediaConfig config) {
        // Stored before connecting, because attachLocalRenderer reads it when the join response
        // runs localOfferTask. The false passed next skips the certificate branch of
        // initConnection.
        this.mediaConfig = config;
        // 外部证书
        initConnection(roomParams, false);

        // An existing local session is reused, so a second startSession keeps the first session
        // and its peer id.
        if (localSession == null) {
            localSession = new PeerSession(context, true, roomParams.participant.getId(), this);
        }
        // Registering the local session here lets publish responses, matched by request id across
        // all of peerSessions, reach it.
        if (!peerSessions.containsKey(roomParams.participant.getId())) {
            peerSessions.put(roomParams.participant.getId(), localSession);
        }
    }

    /**
     * Leave current session
     */
    public void leaveRoom() {

        // All later steps send through the client, so without one leaveRoom only logs.
        if (signalingClient == null) {
            Logger.error(logTag, "leaveRoom  roomAPI null error");
            return;
        }
        /* Stop Thread */
        if (keepAliveThread != null) {
            // Interrupting wakes keepAliveLoop from its sleep, and its InterruptedException
            // handler returns.
            keepAliveThread.interrupt();
            keepAliveThread = null;
        }

        /* Stop peer sessions */
        if (peerSessions != null && peerSessions.size() > 0) {
            // Each remote session is passed to stopVideoForPeer with remove=true, which sends an
            // unpublish under that session's request id.
            for (Map.Entry<String, PeerSession> session: peerSessions.entrySet()) {
                PeerSession peer = session.getValue();
                if (peer != null) {
                    if (!peer.equals(localSession)) {
                        stopVideoForPeer(peer, true);
                    }
                }
            }
        }

        // The local session is unpublished after the remote ones; it must not be null here, since
        // stopVideoForPeer reads its peer id.
        stopVideoForPeer(localSession, true);

        /* Sending leaving room */
        ++RequestTracker.requestCounter;
        // The leave request takes the next counter value but is not entered in pendingRequests.
        signalingClient.sendLeaveRoom(RequestTracker.requestCounter);

        /* Clear resources */
        if (peerSessions != null && peerSessions.size() > 0) {
            for (Map.Entry<String, PeerSession> session: peerSessions.entrySet()) {
                PeerSession peer = session.getValue();
                if (peer != null) {
                    if (!peer.equals(localSession)) {
                        // Remote sessions are disposed in this loop and the local one just below,
                        // so the local session, though also a map entry, is disposed once.
                        peer.dispose();
                    }
                }
            }
        }

        if (localSession != null) {
            localSession.dispose();
        }

        if (handler != null) {
            // Drops queued runs of localOfferTask and remoteOfferTask so they cannot build
            // renderers or sessions after teardown.
            handler.removeCallbacksAndMessages(null);
        }

        // After these clears a new startSession begins from empty maps.
        remoteContainers.clear();
        renderers.clear();
        pendingRemoteOffers.clear();
        peerSessions.clear();
        localOfferPending.clear();
        peerNames.clear();

        if (eglBases != null && eglBases.size()>0) {
            for (Map.Entry<String, EglBase> base: eglBases.entrySet()) {
                EglBase eglBase = base.getValue();
                if (eglBase != null) {
                    // Each renderer's EGL context is released before the map is emptied.
                    eglBase.release();
                }
            }
        }
        eglBases.clear();

        // The tracker is static, so this clears pending requests for every room in the process;
        // requestCounter keeps counting up.
        RequestTracker.pendingRequests.clear();
        localSession = null;
        connectAttempts = 0;

        // The worker is stopped and interrupted, and both fields are nulled so a running
        // keepAliveLoop exits and a later startSession builds new ones.
        signalingWorker.stopWorker();
        signalingWorker.interrupt();
        signalingWorker = null;
        signalingClient = null;

    }

    /**
     * Set the media label of the local session
     * @param media media label
     */
    public void setLocalMediaLabel(String media) {
        if (localSession != null) {
            localSession.setMediaLabel(media);
        }
    }

    /**
     * Mute/unmute local audio
     * @param enabled mute/unmute
     */
    public void setLocalAudioEnabled(boolean enabled) {
        if (localSession != null) {
            localSession.setAudioEnabled(enabled);
        }
    }

    /**
     * Sends the change to every peer id except our own, each under a new request id. Reads
     * roomParams, so startSession must have run.
     */
    public void setLocalVideoPublished(boolean isPublish) {
        if (localSession != null) {
            localSession.setVideoPublished(isPublish);
        }
        // With no peers besides the local one, neither branch sends anything; only the local
        // session's published state changes.
        if (isPublish) {
            if (peerSessions != null && peerSessions.size() > 0) {
                for (Map.Entry<String, PeerSession> peer : peerSessions.entrySet()) {
                    if (peer.getKey().equals(roomParams.participant.getId())) {
                        continue;
                    }
                    if (signalingClient != null) {
                        signalingClient.sendRemoteVideoEnabled(peer.getKey(), ++RequestTracker.requestCounter);
                    }
                }
            }
        }else{
            if (peerSessions != null && peerSessions.size() > 0) {
                for (Map.Entry<String, PeerSession> peer : peerSessions.entrySet()) {
                    if (peer.getKey().equals(roomParams.participant.getId())) {
                        continue;
                    }
                    if (signalingClient != null) {
                        signalingClient.sendRemoteVideoDisabled(peer.getKey(), 1, ++RequestTracker.requestCounter);
                    }
                }
            }
        }
    }

    /**
     * userName is a display name, mapped back to a peer id through peerNames. If several ids
     * share the name the last one iterated wins; if none match, nothing is sent. The local
     * session's published state is toggled as well.
     */
    public void setRemoteVideoEnabled(boolean enabled, String userName) {
        String remoteUserId = null;
        // The last peerNames entry whose name equals userName gives the id; a null value in
        // peerNames would throw here.
        if (remoteContainers != null && peerNames != null){
            Logger.info(logTag, "enableRemoteVideoStream -- " + userName);
            for (Map.Entry<String, String> peer: peerNames.entrySet()) {
                if (peer.getValue().equals(userName)) {
                    remoteUserId = peer.getKey();
                }
            }
        }
        if (localSession != null) {
            localSession.setVideoPublished(enabled);
        }

        if (enabled) {
                if (peerSessions != null && peerSessions.size() > 0) {
                    for (Map.Entry<String, PeerSession> peer : peerSessions.entrySet()) {
                        if (peer.getKey().equals(roomParams.participant.getId())) {
                            continue;
                        }
                        if (signalingClient != null) {
                            // Only the resolved peer gets a request, and the loop stops there
                            // because ids in peerSessions are unique keys.
                            if (remoteUserId != null && peer.getKey().equals(remoteUserId)) {
                                signalingClient.sendRemoteVideoEnabled(peer.getKey(), ++RequestTracker.requestCounter);
                                break;
                            }
                        }
                    }
                }
        }else{
                if (peerSessions != null && peerSessions.size() > 0) {
                    for (Map.Entry<String, PeerSession> peer : peerSessions.entrySet()) {
                        if (peer.getKey().equals(roomParams.participant.getId())) {
                            continue;
                        }
                        if (signalingClient != null) {
                            if (remoteUserId != null && peer.getKey().equals(remoteUserId)) {
                                signalingClient.sendRemoteVideoDisabled(peer.getKey(), 1, ++RequestTracker.requestCounter);
                                break;
                            }
                        }
                    }
                }
        }
    }

    public void setLocalAudioMuted(boolean muted) {
        if (localSession != null) {
            localSession.setAudioMuted(muted);
        }
    }

    public void setLocalVideoMuted(boolean muted) {
        if (localSession != null) {
            localSession.setVideoMuted(muted);
        }
    }

    public void setRemoteVideoMuted(boolean muted, String localId) {
        if (localSession != null) {
            localSession.setVideoMuted(muted);
        }
    }

    /**
     * Returns false without a local session, otherwise the result of PeerSession.stopCamera.
     */
    public boolean stopCamera(){
        if (localSession == null) {
            Logger.error(logTag, "stopCamera localPeerSession is null return");
            return false;
        }
        Logger.info(logTag, "stopCamera ");
        return localSession.stopCamera();
    }

    /**
     * Returns false without a local session, otherwise the result of PeerSession.startCamera.
     */
    public boolean startCamera(){
        if (localSession == null) {
            Logger.error(logTag, "startCamera localPeerSession is null return");
            return false;
        }
        Logger.info(logTag, "startCamera ");
        return localSession.startCamera();
    }

    /**
     * Room and sender ids come from roomParams, so startSession must have run; with no client
     * nothing is sent and the counter is not advanced.
     */
    public void sendTextMessage(String message) {
        Logger.info(logTag, "sendTextMessage -- " + message);
        if (signalingClient != null) {
            ++RequestTracker.requestCounter;
            signalingClient.sendChatMessage(roomParams.roomId, roomParams.participant.getId(), message, RequestTracker.requestCounter);
        }
    }

    /**
     * Set render for remote view
     * @param container
     * @param userName
     */
    public void setRenderForPeer(ViewGroup container, String userName) {
        // userName is a display name, resolved through peerNames as in setRemoteVideoEnabled.
        String remoteUserId = null;

        if (remoteContainers != null && peerNames != null){
            Logger.info(logTag, "setRenderForPeer -- " + userName);
            for (Map.Entry<String, String> peer: peerNames.entrySet()) {
                if (peer.getValue().equals(userName)) {
                    remoteUserId = peer.getKey();
                }
            }
            // Both roomParams and a resolved id are required; an unknown display name leaves the
            // views untouched.
            if (roomParams != null && remoteUserId != null) {
                // add remote peer view;
                if (renderers.get(remoteUserId) != null) {
                    // Any exception from these view calls is logged and not rethrown.
                    try {
                        ViewParent parentView = renderers.get(remoteUserId).getParent();
                        // A renderer that already has a parent is only detached: the parent loses
                        // all its views and nothing is added to container. Only an unparented
                        // renderer is added, centred.
                        if (parentView != null) {
                            ((ViewGroup) parentView).removeAllViews();
                        }else {
                            // WRAP_CONTENT size centred in the parent; the rule takes effect only
                            // when container is a RelativeLayout.
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            container.addView(renderers.get(remoteUserId), layoutParams);
                        }
                    } catch (Exception e) {
                        Logger.error(logTag, "setRenderForPeer  " + userName + "  error---" + e);
                    }
                }
            }
        }

    }

    /**
     * Affects only sessions started afterwards, since the id is read when PeerSession.start runs.
     */
    public void setLocalUserId(String userId) {
        localUserId = userId;
    }
    /*------------------------------ Room events --------------------------------------*/
    @Override
    public void onRoomResponse(RoomResponse response) {
        Logger.debug(logTag, "onRoomResponse" + response);
        // Id carried by the response; it picks the request type below and is matched against each
        // PeerSession's request id.
        int responseId = response.getRequestId();

        /* Look for request ID in request cache */
        SignalingClient.RequestType type = response.getRequestType();
        // A response that names its type is used as is; otherwise the type stored when the request
        // was sent is used, and an unknown id does nothing.
        if(type == null)
            type = RequestTracker.pendingRequests.get(responseId);

        // Types with no case here, such as UNPUBLISH_VIDEO and STOP_RECEIVE_VIDEO, are looked up
        // but not acted on.
        if(type != null) {
            switch (type) {
                case JOIN_ROOM: {
                    if (listener != null) {
                        // The join response is reported through onError with an Error whose
                        // message is the text "null".
                        listener.onError(this, new Error("null"));
                    }

                    /* Publish local stream */
                    peerNames.put(roomParams.participant.getId(), roomParams.participant.getName());
                    // The local entry is false here and true in localOfferPending, so
                    // localOfferTask, not remoteOfferTask, attaches its renderer and starts
                    // publishing.
                    pendingRemoteOffers.put(roomParams.participant.getId(), false);
                    localOfferPending.put(roomParams.participant.getId(), true);
                    // Posted, not run inline, so the renderer and session are built on the
                    // Handler's thread.
                    handler.post(localOfferTask);

                    /* Add remotePeers */
                    if(response != null) {
                        // Peers that already publish come as id-to-flag entries; true entries
                        // become receiving sessions when remoteOfferTask runs.
                        if(response.getPendingOffers()!= null && response.getPendingOffers().size() > 0)
                            pendingRemoteOffers.putAll(response.getPendingOffers());
                    }
                    /* Add Peer names */
                    peerNames.putAll(response.getPeerNames());
                    // Waits 2000 ms before subscribing to existing publishers, after the local
                    // publish task has been queued.
                    handler.postDelayed(remoteOfferTask, 2000);
                    break;
                }
                // The response goes to the first session whose current request id equals the
                // response id; with no match it is dropped.
                case PUBLISH_VIDEO: /* Publish */
                    for(Map.Entry<String, PeerSession> peer: peerSessions.entrySet()){
                        if(responseId == peer.getValue().getRequestId()){
                            peer.getValue().handleResponse(response);
                            break;
                        }
                    }
                    break;
                // Receive answers are routed the same way as publish answers.
                case RECEIVE_VIDEO: /* Receive */
                    for(Map.Entry<String, PeerSession> peer: peerSessions.entrySet()){
                        if(responseId == peer.getValue().getRequestId()){
                            peer.getValue().handleResponse(response);
                            break;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onRoomError(RoomError error) {
        // Only the error code reaches the listener; the full error is logged here.
        Logger.error(logTag, error.toString());

        if (listener != null) {
            listener.onErrorCode(this, error.getCode());
        }
    }

    @Override
    public void onRoomNotification(RoomNotification notification) {
        Logger.info(logTag, notification.toString());

        String userId;
        String userName;
        String message;

        // Handled cases expect their keys present; a missing key makes get return null and the
        // toString call throw.
        Map data = notification.getData();
        switch (notification.getType()) {
            // Only the name is recorded and reported; no session is created until the peer
            // publishes.
            case "participantJoined":
                userId = data.get("id").toString();
                userName = data.get("name").toString();
                peerNames.put(userId, userName);
                if (listener != null){
                    listener.onParticipantJoined(this, new ParticipantInfo(userId, peerNames.get(userId), null));
                }
                /* Create peer only when other peer published from other client */
                break;
            case "participantPublished":
                userId = data.get("id").toString();
                // Marks the peer pending; remoteOfferTask, 500 ms later, creates its renderer and
                // receiving session and clears the flag.
                pendingRemoteOffers.put(userId, true);
                Logger.info(logTag, "I'm " + roomParams.participant.getId() + " DERP: Other peer published already:" + notification.toString());

                /* Start receiving other video after delay */
                handler.postDelayed(remoteOfferTask, 500);
                break;
            case "participantUnpublished":
                break;
            case "participantLeft":
                // The departing peer is taken from the name field and compared case-insensitively
                // with the local id; this needs localSession to be set.
                userId = data.get("name").toString();
                if(userId.equalsIgnoreCase(localSession.getPeerId())){
                    Logger.info(logTag, "onRoomNotification local peer left error return ");
                    return;
                }
                // Reported before removePeer so that peerNames still holds the display name.
                if (listener != null) {
                    listener.onParticipantLeft(this, new ParticipantInfo(userId, peerNames.get(userId), null));
                }
                    /* Dispose and remove unused resources */
                removePeer(userId, true);
                break;
            case "iceCandidate":
                // The candidate goes only to the session stored under endpointName; candidates for
                // unknown peers are dropped.
                userId = data.get("endpointName").toString();
                for (Map.Entry<String, PeerSession> peer : peerSessions.entrySet()) {
                    if (peer.getKey().equals(userId)) {
                        PeerSession peerSession = peer.getValue();
                        if (peerSession != null) {
                            Logger.info(logTag, "I'm " + roomParams.participant.getId() + " DERP: receive candidate from " + userId);
                            peerSession.handleNotification(notification);
                            break;
                        }
                    }
                }
                break;
            case "sendMessage":
                // The sender id comes from the user field; its display name is looked up in
                // peerNames and may be null.
                userId = data.get("user").toString();
                message = data.get("message").toString();
                if (listener != null){
                    listener.onMessageReceived(this, message, new ParticipantInfo(userId, peerNames.get(userId), null));
                }
                break;
            case "mediaError":
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnected() {
        // Each successful connect starts its own keep-alive thread and stops the previous one.
        if(signalingClient.isConnected()) {
            // Resetting here gives a later reconnect the full three attempts.
            connectAttempts = 0;
            // Join is sent first; its response drives the offer tasks described above.
            sendJoinRoom();

            if (keepAliveThread != null) {
                keepAliveThread.interrupt();
            }
            keepAliveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    keepAliveLoop();
                }
            });
            keepAliveThread.start();
        }
        else {
            // Not connected: retryConnect either makes another attempt or, once three are used,
            // reports onConnectError.
            retryConnect(roomParams.serverUrl);
        }
    }

    @Override
    public void onDisconnected() {

        // Only logs; no reconnect is started from here.
        Logger.error(logTag, "You have been disconnected from room.");
    }

    /*------------------------------------- Peer session callbacks -----------------------------------------------*/
    @Override
    public void onPublishOffer(PeerSession localPeer, SessionDescription sdp, RemotePeer remotePeer) {
        Logger.debug(logTag, "I'm "+ roomParams.participant.getId() + " DERP: Publish video ");
        // Recorded before sending, under the session's own request id rather than a new counter
        // value, so the response can be typed even if it carries no type.
        RequestTracker.pendingRequests.put(localPeer.getRequestId(), SignalingClient.RequestType.PUBLISH_VIDEO);
        signalingClient.sendPublishVideo(sdp.description, false, localPeer.getRequestId());
    }

    @Override
    public void onReceiveOffer(PeerSession remotePeer,  SessionDescription sdp, RemotePeer peer) {
        Logger.debug(logTag, "I'm "+ roomParams.participant.getId() + " DERP: Receive video from " + peer.getId());
        // Asks the server for the named peer's "webcam" stream, keyed by the receiving session's
        // request id.
        RequestTracker.pendingRequests.put(remotePeer.getRequestId(), SignalingClient.RequestType.RECEIVE_VIDEO);
        signalingClient.sendReceiveVideo(peer.getId(), "webcam", sdp.description, remotePeer.getRequestId());
    }

    @Override
    public void onIceCandidate(PeerSession peerSession, IceCandidate candidate, RemotePeer peer) {
        // Each candidate takes a new counter value, which is not entered in pendingRequests, so a
        // response to it matches no case.
        int requestId = ++RequestTracker.requestCounter;
        Logger.debug(logTag, "I'm "+ roomParams.participant.getId() + " DERP: send candidate for peer " + peer.getId());
        signalingClient.sendIceCandidate(peer.getId(), candidate.sdp, candidate.sdpMid, Integer.toString(candidate.sdpMLineIndex), requestId);
    }

    @Override
    public void onIceStateChanged(PeerSession peerSession, PeerConnection.IceConnectionState state, RemotePeer peer) {
        Logger.debug(logTag, peer.getId() + "iceConnectedState changed " + state);
        if (listener != null) {
            String userId = peerSession.getPeerId();
            listener.onIceStateChanged(this, state, new ParticipantInfo(userId, peerNames.get(userId), null));
        }
        // A failed connection removes the peer without notifying; removePeer ignores the local id,
        // so a failed local connection is only reported.
        if (state == PeerConnection.IceConnectionState.FAILED) {
            removePeer(peerSession.getPeerId(), false);
        }
    }

    @Override
    public void onStreamAdded(PeerSession peerSession, MediaStream stream, RemotePeer peer){
        Logger.debug(logTag, peer.getId() + "AddStream ");
        if (listener != null) {
            String userId = peerSession.getPeerId();
            listener.onStreamAdded(this, stream, new ParticipantInfo(userId, peerNames.get(userId), null));
        }
    }

    @Override
    public void onStreamRemoved(PeerSession peerSession, MediaStream stream, RemotePeer peer) {
        Logger.debug(logTag, peer.getId() + "RemoveStream ");
        if (listener != null) {
            String userId = peerSession.getPeerId();
            listener.onStreamRemoved(this, stream, new ParticipantInfo(userId, peerNames.get(userId), null));
        }
    }


    /**
     * Stop video for the peer
     * @param peerSession
     * @param remove
     */
    public void stopVideoForPeer(PeerSession peerSession, boolean remove) {
        // With remove=true the session's media is unpublished; with false, receiving the peer's
        // "webcam" stream stops. Either way the type is recorded, but onRoomResponse has no case
        // for it.
        if (remove) {
            Logger.debug(logTag, peerSession.getPeerId() + "---UnpublishVideo ");
            signalingClient.sendUnpublishVideo(peerSession.getRequestId());
            RequestTracker.pendingRequests.put(peerSession.getRequestId(), SignalingClient.RequestType.UNPUBLISH_VIDEO);
        }
        else{
            Logger.debug(logTag, peerSession.getPeerId() + "---UnsubscribeFromVideo ");
            signalingClient.sendStopReceiveVideo(peerSession.getPeerId(), "webcam", peerSession.getRequestId());
            RequestTracker.pendingRequests.put(peerSession.getRequestId(), SignalingClient.RequestType.STOP_RECEIVE_VIDEO);
        }
    }

    /**
     * Renderer events are taken but not acted on; both callbacks are empty.
     */
    @Override
    public void onFirstFrameRendered() {

    }

    @Override
    public void onFrameResolutionChanged(int width, int height, int rotation) {

    }

    @Override
    public void onStatsReport(PeerSession peerSession, StatsReport[] reports) {
        // Created on the first report and kept for the life of this object.
        if (statsTracker == null) {
            statsTracker = new StatsTracker();
        }
        statsTracker.update(reports);
        boolean isGood = statsTracker.isGood();

        if (listener != null) {
            Logger.debug(logTag, "current netWork stats" + (isGood ? "Good" : "Bad"));
            // Quality is 1 when the tracker reports good and 0 otherwise, sent on every stats
            // report.
            listener.onNetworkQualityChanged(this, isGood ? 1 : 0);
        }
    }
    /*------------------------------------- Private methods -----------------------------------------------*/
    /**
     * Baseline session methods
     */
    private void initConnection(RoomParams roomParams, boolean external) {
        // Stored first, since retryConnect and the later callbacks read roomParams.
        this.roomParams = roomParams;
        /* Initialize signaling client */

        signalingWorker = new SignalingWorker();
        // The worker is started before the client that is built on it.
        signalingWorker.startWorker();
        signalingClient = new SignalingClient(signalingWorker, roomParams.serverUrl, this);

        // When true, a CA certificate read from the app assets is added to the client under "ca";
        // on failure the trace is printed and connection goes ahead without it.
        if (external) {
            try {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                // Load the CA certificate from the assets folder
                InputStream inStream = new BufferedInputStream(context.getAssets().open("rkcloud_conference64.cer"));
                Certificate certificate = certificateFactory.generateCertificate(inStream);
                signalingClient.addCertificate("ca", certificate);
            } catch (CertificateException | IOException e) {
                e.printStackTrace();
            }
        }
        // Calling retryConnect right after connect means that, if the socket is not yet up, one
        // attempt is counted and reconnect is called at once.
        signalingClient.connect(external);
        retryConnect(roomParams.serverUrl);
    }

    /**
     * Reconnection method
     */
    private void retryConnect(String wsUrl) {
        // Example: three unconnected calls raise the count to 1, 2 and 3 with a reconnect each;
        // the fourth finds 3 < 3 false and reports onConnectError. With retries left and the
        // client connected, nothing happens.
        boolean retry = connectAttempts < MAX_CONNECT_ATTEMPTS;
        if (retry && !signalingClient.isConnected()) {
            ++connectAttempts;
            signalingClient.reconnect();
        } else if (!retry) {
            /* Close client and report error */
            Logger.error(logTag, "Connecting to room at " + wsUrl +  "failed, erroring");
            Error error = new Error("Impossible to establish WebSocket connection to Room Server, check internet connection");
            if (listener != null) {
                listener.onConnectError(this, error);
            }
        }
    }

    private void sendJoinRoom( ) {
        // The counter is advanced even when not connected, but the request is sent and recorded
        // only when connected.
        ++RequestTracker.requestCounter;
        Logger.info(logTag, "Joinroom: User: " + roomParams.participant.getId() + ", Room: " + roomParams.roomId +" id:"+ RequestTracker.requestCounter);
        if(signalingClient.isConnected()) {
            signalingClient.sendJoinRoom(roomParams.participant.getId(), roomParams.participant.getExtra(), roomParams.roomId, false, RequestTracker.requestCounter);
            // Recorded after sending; onRoomResponse uses it when the response carries no type.
            RequestTracker.pendingRequests.put(RequestTracker.requestCounter, SignalingClient.RequestType.JOIN_ROOM);
        }
    }

    private void attachRenderer(String peerId) {
        // The local id builds the mirrored local renderer and starts publishing; any other id gets
        // a new receiving session.
        if (peerId.equals(roomParams.participant.getId())) {
            attachLocalRenderer();
        }else{
            createRemoteRenderer(peerId);
        }
    }

    private void attachLocalRenderer(){
        //add local view
        ViewGroup container = null;
        // Finds a container registered for the local id; without one the renderer is still created
        // and the session started, but not added to any view.
        for (Map.Entry<String, ViewGroup> viewGroup: remoteContainers.entrySet()) {
            if (viewGroup.getKey().equals(roomParams.participant.getId())) {
                container = viewGroup.getValue();
                Logger.info(logTag, "find UI render RelativeLayout for " + roomParams.participant.getId());
                break;
            }
        }
        SurfaceViewRenderer localRender = new SurfaceViewRenderer(context);
        EglBase eglBase = EglBase.create();
        localRender.init(eglBase.getEglBaseContext(), this);
        // Only the local preview is mirrored; remote renderers are not.
        localRender.setMirror(true);
        localRender.setScalingType(this.clipVideo ? RendererCommon.ScalingType.SCALE_ASPECT_FILL : RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // add remote peer view;
        if (renderers != null && roomParams != null && roomParams.participant != null && roomParams.participant.getId() != null) {
            // Stored under the local id so setRenderForPeer can place it and leaveRoom can release
            // its EGL context.
            renderers.put(roomParams.participant.getId(), localRender);
            eglBases.put(roomParams.participant.getId(), eglBase);
        }
        if (container != null) {
            container.addView(localRender);
        }

        // Start local webcam
        if (localSession != null && localUserId != null && mediaConfig != null) {
            // The local renderer is passed as the second argument, while remote sessions get
            // theirs as the first.
            localSession.start(null, localRender, localUserId, mediaConfig);
        }
    }

    public void createRemoteRenderer(String peerId) {
        /* Create new renderer for remote peer */
        SurfaceViewRenderer peerRender = new SurfaceViewRenderer(context);
        // Each renderer gets its own EGL context, kept in eglBases under the same peer id.
        EglBase eglBase = EglBase.create();
        peerRender.init(eglBase.getEglBaseContext(), this);
        peerRender.setScalingType(this.clipVideo ? RendererCommon.ScalingType.SCALE_ASPECT_FILL : RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        // Replaces any earlier renderer stored under this id, releasing its EGL context and session.
        if (eglBases.get(peerId) != null) {
            eglBases.get(peerId).release();
        }
        if (peerSessions.get(peerId) != null) {
            peerSessions.get(peerId).dispose();
        }
        renderers.put(peerId, peerRender);
        eglBases.put(peerId, eglBase);
        /* Create new peer session for remote peer */
        PeerSession remotePeer = new PeerSession(context, false, peerId, this);
        peerSessions.put(peerId, remotePeer);
        /* Subscribe */
        remotePeer.start(peerRender, null, localUserId, mediaConfig);
    }

    /**
     * Remove peer
     * @param peerId peer id
     * @param sendNotification (on participant left case=true, connection failed case=false)
     */
    private void removePeer(String peerId, boolean sendNotification){
        // Does nothing without a local session or for the local id; otherwise the renderer,
        // pending flag, name and session are removed, and the session is disposed with the notify
        // flag.
        if (localSession != null){
            String localId = localSession.getPeerId();
            if (!peerId.equalsIgnoreCase(localId)){
                Logger.info(logTag, "closeLeavePeer peer" + peerId + " left room");
                if(renderers.get(peerId) != null)
                    renderers.remove(peerId);
                if(pendingRemoteOffers.get(peerId) != null)
                    pendingRemoteOffers.remove(peerId);
                if(peerNames.get(peerId) != null)
                    peerNames.remove(peerId);
                if(peerSessions.get(peerId) != null) {
                    PeerSession peerSession = peerSessions.get(peerId);
                    // Disposed before removal, so the session's teardown and optional notification
                    // run while it is still in the map.
                    peerSession.disposeAndNotify(sendNotification);
                    peerSessions.remove(peerId);
                }
            }
        }
    }

    private Runnable localOfferTask = new Runnable() {
        @Override
        public void run() {

            // Acts only on true entries for the local id, then sets them false so another post of
            // this task does nothing.
            for (Map.Entry<String, Boolean> peerPending : localOfferPending.entrySet()) {
                if(peerPending.getValue() && peerPending.getKey().equals(roomParams.participant.getId())) {
                    attachRenderer(peerPending.getKey());
                    Logger.info(logTag, "I'm "+ roomParams.participant.getId() + " DERP: Generating offer for peer " + peerPending.getKey());
                    peerPending.setValue(false);
                }
            }
        }
    };

    /* Send pending remote offers */
    private Runnable remoteOfferTask = new Runnable() {
        @Override
        public void run() {
            // Each true entry, a local id among them if present, goes through attachRenderer and
            // is set false, so repeated posts 2000 ms after join and 500 ms after each publish
            // only handle new peers. An exception ends that pass, and entries not yet reached stay
            // true for the next run.
            try {
                for (Map.Entry<String, Boolean> peerPending : pendingRemoteOffers.entrySet()) {
                    if(peerPending.getValue()) {
                        attachRenderer(peerPending.getKey());
                        Logger.info(logTag, "I'm "+ roomParams.participant.getId() + " DERP: Generating offer for peer " + peerPending.getKey());
                        peerPending.setValue(false);
                    }
                }
            }catch(Exception e) {
                Logger.error(logTag, "generatePublishOrReceiveStream error = "+e);
            }
        }
    };

    /**
     * Sends a keep-alive every 3000 ms while connected. The loop exits when the client is set to
     * null or disconnects, or when the thread is interrupted.
     */
    private void keepAliveLoop() {
        // The loop ends when the client is null or disconnected, checked before each 3000 ms
        // sleep.
        while (signalingClient != null && signalingClient.isConnected()) {
            try {
                Thread.sleep(3000);
                ++RequestTracker.requestCounter;
                // The field is read once into a local, so a leaveRoom that nulls it cannot cause a
                // null dereference between the check and the send.
                SignalingClient client = signalingClient;
                if (client != null && client.isConnected()) {
                    client.sendKeepAlive(RequestTracker.requestCounter);
                }
            } catch (InterruptedException e) {
                // Interruption from leaveRoom or a new connect ends the loop here.
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Only renderers created afterwards use the new mode; existing ones keep theirs.
     */
    public void setVideoRenderMode(boolean clipVideo){
        Logger.debug(logTag, "setVideoRenderMode  " + (clipVideo ? "ClipMode" : "FitMode"));
        this.clipVideo = clipVideo;
    }

}
