// Stand-in for the org.webrtc Android library, which loads only on devices: named in README.md.
// Negotiation without a network: createOffer writes audio and video m-lines in the direction that
// the local streams and the OfferToReceive constraints give; setting the local description brings
// one host candidate; once both descriptions are set and a remote candidate is added, ICE goes
// CHECKING then CONNECTED. A remote description that sends media brings onAddStream with one audio
// and one video track. getStats gives an "ssrc" report a direction, counting 50 packets a second.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks run at once on the calling thread, inside the lock, where the real library calls back
 * later from its own threads; signaling and gathering changes are never reported, no failure
 * callback ever fires, and there is no createAnswer.
 */
public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static int nextPort = 50000;

    private final Observer observer;
    private final int ssrc = System.identityHashCode(this);
    private final List<MediaStream> localStreams = new ArrayList<>();
    private MediaStream remoteStream = null;
    private SessionDescription localDescription = null;
    private SessionDescription remoteDescription = null;
    private boolean remoteCandidate = false;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private long connectedAt = 0;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * Both m-lines are always written, whatever tracks the streams hold, and any OfferToReceive
     * key set to true counts for both kinds.
     */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        boolean receive = false;
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            receive |= pair.getKey().startsWith("OfferToReceive") && "true".equals(pair.getValue());
        }
        boolean send = !localStreams.isEmpty();
        String direction = "a=" + (send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive")) + "\r\n";
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                "v=0\r\no=- " + ssrc + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\n" + direction
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\n" + direction));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + nextPort++ + " typ host"));
        checkIce();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        if (sdp.description.contains("a=sendonly") || sdp.description.contains("a=sendrecv")) {
            remoteStream = new MediaStream("remote" + ssrc);
            remoteStream.addTrack(new AudioTrack());
            remoteStream.addTrack(new VideoTrack());
            observer.onAddStream(remoteStream);
        }
        checkIce();
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidate = true;
        checkIce();
        return true;
    }

    private void checkIce() {
        if (iceState == IceConnectionState.NEW && localDescription != null && remoteDescription != null && remoteCandidate) {
            iceState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceState);
            connectedAt = System.currentTimeMillis();
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
        }
    }

    /**
     * The track argument is ignored, and packetsLost is always 0.
     */
    public synchronized boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        List<StatsReport> reports = new ArrayList<>();
        String packets = Long.toString((System.currentTimeMillis() - connectedAt) / 20);
        if (iceState == IceConnectionState.CONNECTED && !localStreams.isEmpty()) {
            reports.add(ssrcReport("_send", "packetsSent", packets));
        }
        if (iceState == IceConnectionState.CONNECTED && remoteStream != null) {
            reports.add(ssrcReport("_recv", "packetsReceived", packets));
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    private StatsReport ssrcReport(String direction, String counted, String packets) {
        return new StatsReport("ssrc_" + ssrc + direction, "ssrc", System.currentTimeMillis(),
                new StatsReport.Value[] {new StatsReport.Value(counted, packets), new StatsReport.Value("packetsLost", "0")});
    }

    public synchronized void dispose() {
        iceState = IceConnectionState.CLOSED;
        localStreams.clear();
        remoteStream = null;
    }
}
