/*
 * Callback contract through which a PeerSession hands its offer, ICE candidates, connection state,
 * remote streams and stats to whatever does its signaling. Each session calls one of the two offer
 * callbacks, once, after its offer is set as the local description; the session's request id is
 * assigned just before.
 */
package com.norravo.room;

import com.norravo.media.RemotePeer;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * What a PeerSession reports; remotePeer names the session's peer, ours for the publishing one.
 */
public interface PeerSessionListener {

    /**
     * The local session's send-only offer is set; getRequestId is the request id to publish it under.
     */
    void onPublishOffer(PeerSession localPeer, SessionDescription sdp, RemotePeer remotePeer);

    /**
     * A remote session's receive-only offer is set; getRequestId is the request id to send it under.
     */
    void onReceiveOffer(PeerSession remotePeer, SessionDescription sdp, RemotePeer peer);

    /**
     * Called for each locally gathered candidate, which must reach the server for the connection
     * to form.
     */
    void onIceCandidate(PeerSession peerSession, IceCandidate candidate, RemotePeer peer);

    void onIceStateChanged(PeerSession peerSession, PeerConnection.IceConnectionState state, RemotePeer peer);

    void onStreamAdded(PeerSession peerSession, MediaStream stream, RemotePeer peer);

    void onStreamRemoved(PeerSession peerSession, MediaStream stream, RemotePeer peer);

    /**
     * Every few seconds while connected.
     */
    void onStatsReport(PeerSession peerSession, StatsReport[] reports);
}
