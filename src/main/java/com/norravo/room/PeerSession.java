/*
 * Wraps one WebRTC PeerConnection and its local media for an owner that does the signaling. start
 * builds a factory and a connection, adds a camera and microphone stream on the local session, and
 * asks for an offer. onCreateSuccess sets that offer locally, and the first onSetSuccess assigns a
 * request id and passes the offer to the listener. The owner later feeds the server's answer to
 * handleResponse and the candidates to handleNotification. Connection state, remote streams and
 * periodic stats flow back through PeerSessionListener, four flags decide whether the local tracks
 * are enabled, and dispose releases every resource.
 */
package com.norravo.room;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import com.norravo.media.MediaConfig;
import com.norravo.media.RemotePeer;
import com.norravo.signaling.RoomNotification;
import com.norravo.signaling.RoomResponse;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * One WebRTC peer connection. The local session captures the camera and offers it send-only; a
 * remote session offers to receive one peer's audio and video and shows them in its renderer. The
 * offer goes out through the listener under a new request id; the server's answer comes back
 * through handleResponse and its ICE candidates through handleNotification.
 */
public class PeerSession implements PeerConnection.Observer, SdpObserver, StatsObserver {

    /* Stats are read this often while connected */
    private static final long STATS_INTERVAL_MS = 2000;

    /**
     * Static, so PeerConnectionFactory.initialize runs only once per process, however many
     * sessions start.
     */
    private static boolean factoryInitialized = false;

    protected String logTag = getClass().getSimpleName();

    private Context context;
    private boolean isLocal;
    private String peerId;
    /**
     * Built from peerId once; every listener call passes this same instance.
     */
    private RemotePeer remotePeer;
    private PeerSessionListener listener;

    /* Set when the offer is set locally */
    private int requestId = 0;
    /**
     * Holds the description from onCreateSuccess until onSetSuccess hands it to the listener.
     */
    private SessionDescription localSdp = null;

    /* Label of the local stream */
    private String mediaLabel = "webcam";

    /* Local track flags, kept for tracks created later */
    private boolean audioEnabled = true;
    private boolean audioMuted = false;
    private boolean videoPublished = true;
    private boolean videoMuted = false;

    private MediaConfig config = null;
    private EglBase eglBase = null;
    private PeerConnectionFactory factory = null;
    /**
     * Volatile because the stats timer thread reads it without the session lock; once dispose sets
     * it to null, timer ticks request nothing.
     */
    private volatile PeerConnection peerConnection = null;
    private VideoCapturer capturer = null;
    private SurfaceTextureHelper textureHelper = null;
    private VideoSource videoSource = null;
    private AudioSource audioSource = null;
    private VideoTrack videoTrack = null;
    private AudioTrack audioTrack = null;
    private SurfaceViewRenderer remoteRenderer = null;
    private MediaStream remoteStream = null;
    private Timer statsTimer = null;

    public PeerSession(Context context, boolean isLocal, String peerId, PeerSessionListener listener) {
        this.context = context;
        this.isLocal = isLocal;
        this.peerId = peerId;
        this.listener = listener;
        this.remotePeer = new RemotePeer(peerId);
    }

    public String getPeerId() {
        return peerId;
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * Label of the local stream; takes effect at start.
     */
    public void setMediaLabel(String media) {
        mediaLabel = media;
    }

    /**
     * Builds the connection and makes the offer. The local session captures into localRenderer;
     * a remote session shows what it receives in remoteRenderer.
     */
    public synchronized void start(SurfaceViewRenderer remoteRenderer, SurfaceViewRenderer localRenderer, String userId, MediaConfig config) {
        Logger.info(logTag, userId + (isLocal ? " publishes" : " receives " + peerId));
        this.remoteRenderer = remoteRenderer;
        // config must be set here, before createLocalStream reads its size and frame rate for
        // startCapture.
        this.config = config;
        if (!factoryInitialized) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
            factoryInitialized = true;
        }
        // Each session gets its own factory, which dispose releases.
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>());
        // addStream and onAddStream below work on whole streams, which this Plan B setting keeps
        // available.
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
        peerConnection = factory.createPeerConnection(rtcConfig, this);

        // Only the local session adds media; a remote session sends nothing and receives through
        // the offer constraints below.
        if (isLocal) {
            peerConnection.addStream(createLocalStream(localRenderer));
        }
        MediaConstraints offerConstraints = new MediaConstraints();
        // Both values are the inverse of isLocal: the local session's offer says "false" to
        // receiving, and a remote session's says "true".
        offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", Boolean.toString(!isLocal)));
        offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", Boolean.toString(!isLocal)));
        // The result comes back on this object's onCreateSuccess or onCreateFailure.
        peerConnection.createOffer(this, offerConstraints);
    }

    /**
     * Camera (the front one when there is one) and microphone tracks in a stream labelled mediaLabel.
     */
    private MediaStream createLocalStream(SurfaceViewRenderer localRenderer) {
        MediaStream localStream = factory.createLocalMediaStream(mediaLabel);
        CameraEnumerator enumerator = new Camera1Enumerator(false);
        String camera = null;
        // The first camera name is taken, then replaced by any front-facing one, so with two front
        // cameras the last one wins. With no camera at all, camera stays null and the stream
        // carries audio only.
        for (String name : enumerator.getDeviceNames()) {
            if (camera == null || enumerator.isFrontFacing(name)) {
                camera = name;
            }
        }
        if (camera != null) {
            capturer = enumerator.createCapturer(camera, null);
            eglBase = EglBase.create();
            textureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
            videoSource = factory.createVideoSource(capturer.isScreencast());
            capturer.initialize(textureHelper, context, videoSource.getCapturerObserver());
            capturer.startCapture(config.videoWidth, config.videoHeight, config.videoFps);
            // Track ids come from the label; "webcam" gives "webcamv0" here and "webcama0" for
            // audio.
            videoTrack = factory.createVideoTrack(mediaLabel + "v0", videoSource);
            if (localRenderer != null) {
                videoTrack.addSink(localRenderer);
            }
            localStream.addTrack(videoTrack);
        }
        audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack(mediaLabel + "a0", audioSource);
        localStream.addTrack(audioTrack);
        // Applies flags that were set before start; for example, setAudioMuted(true) called
        // earlier leaves the new audio track disabled.
        applyTrackFlags();
        return localStream;
    }

    /**
     * The server's sdpAnswer becomes the remote description.
     */
    public synchronized void handleResponse(RoomResponse response) {
        // Before start or after dispose the connection is null and the response is ignored.
        if (peerConnection != null) {
            peerConnection.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.ANSWER, response.getSdpAnswer()));
        }
    }

    /**
     * Adds the candidate of an iceCandidate notification.
     */
    public synchronized void handleNotification(RoomNotification notification) {
        // Values are read with toString, so sdpMLineIndex may arrive as a JSON number or as a
        // string; 0 and "0" both parse to 0.
        Map data = notification.getData();
        if (peerConnection != null) {
            peerConnection.addIceCandidate(new IceCandidate(data.get("sdpMid").toString(),
                    Integer.parseInt(data.get("sdpMLineIndex").toString()), data.get("candidate").toString()));
        }
    }

    public synchronized void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
        applyTrackFlags();
    }

    public synchronized void setAudioMuted(boolean muted) {
        audioMuted = muted;
        applyTrackFlags();
    }

    public synchronized void setVideoPublished(boolean published) {
        videoPublished = published;
        applyTrackFlags();
    }

    public synchronized void setVideoMuted(boolean muted) {
        videoMuted = muted;
        applyTrackFlags();
    }

    /**
     * Each track's enabled state is the AND of its two flags: videoPublished true with videoMuted
     * true disables video. A null track (before start, with no camera, or on a remote session) is
     * skipped, and its flags wait for createLocalStream.
     */
    private void applyTrackFlags() {
        if (audioTrack != null) {
            audioTrack.setEnabled(audioEnabled && !audioMuted);
        }
        if (videoTrack != null) {
            videoTrack.setEnabled(videoPublished && !videoMuted);
        }
    }

    /**
     * @return false when there is no capturer
     */
    public synchronized boolean startCamera() {
        if (capturer == null) {
            return false;
        }
        // Restarts capture with the same config that start received.
        capturer.startCapture(config.videoWidth, config.videoHeight, config.videoFps);
        return true;
    }

    /**
     * @return false when there is no capturer or stopping it was interrupted
     */
    public synchronized boolean stopCamera() {
        if (capturer == null) {
            return false;
        }
        try {
            capturer.stopCapture();
            return true;
        } catch (InterruptedException e) {
            Logger.error(logTag, "stopCamera interrupted");
            return false;
        }
    }

    public synchronized void dispose() {
        // Stats stop first, so the timer stops asking for reports; after that capture stops, then
        // the connection, sources, texture helper, factory and EGL context are released. Every
        // field ends up null, so a second dispose does nothing.
        stopStats();
        if (capturer != null) {
            // The result is ignored, so an interrupted stop still goes on to dispose the capturer.
            stopCamera();
            capturer.dispose();
            capturer = null;
        }
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (textureHelper != null) {
            textureHelper.dispose();
            textureHelper = null;
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        // Dropping the tracks makes any later applyTrackFlags a no-op.
        videoTrack = null;
        audioTrack = null;
        remoteStream = null;
    }

    /**
     * Disposes; with notify, first reports the stream it received as removed.
     */
    public synchronized void disposeAndNotify(boolean notify) {
        // remoteStream is set only by onAddStream and cleared by onRemoveStream, so a stream
        // already reported removed is not reported a second time.
        if (notify && remoteStream != null) {
            listener.onStreamRemoved(this, remoteStream, remotePeer);
        }
        dispose();
    }

    /*------------------------------ SdpObserver --------------------------------------*/
    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        localSdp = sdp;
        peerConnection.setLocalDescription(this, sdp);
    }

    @Override
    public void onSetSuccess() {
        // The first success is our offer; the second, the answer.
        if (requestId != 0) {
            return;
        }
        // requestId is also the guard for the check above. The pre-increment hands out the
        // counter's new value: counter 4 gives this session 5 and leaves the counter at 5.
        requestId = ++RequestTracker.requestCounter;
        if (isLocal) {
            // The listener gets the description kept by onCreateSuccess, which is the offer now
            // set locally.
            listener.onPublishOffer(this, localSdp, remotePeer);
        } else {
            listener.onReceiveOffer(this, localSdp, remotePeer);
        }
    }

    @Override
    public void onCreateFailure(String error) {
        // Failures are only logged; the listener hears nothing, and requestId stays 0.
        Logger.error(logTag, peerId + " createOffer failed: " + error);
    }

    @Override
    public void onSetFailure(String error) {
        Logger.error(logTag, peerId + " set description failed: " + error);
    }

    /*------------------------------ PeerConnection.Observer --------------------------------------*/
    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Each gathered candidate is forwarded unchanged, together with this session's peer.
        listener.onIceCandidate(this, candidate, remotePeer);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        // CONNECTED starts stats and COMPLETED keeps them running; any other state, such as
        // DISCONNECTED, FAILED or CLOSED, stops them. startStats creates no second timer, so a
        // repeated CONNECTED changes nothing.
        if (newState == PeerConnection.IceConnectionState.CONNECTED) {
            startStats();
        } else if (newState != PeerConnection.IceConnectionState.COMPLETED) {
            stopStats();
        }
        listener.onIceStateChanged(this, newState, remotePeer);
    }

    @Override
    public void onAddStream(MediaStream stream) {
        remoteStream = stream;
        // Only the first video track is drawn. An audio-only stream, or a session without a
        // renderer, is still reported to the listener.
        if (remoteRenderer != null && !stream.videoTracks.isEmpty()) {
            stream.videoTracks.get(0).addSink(remoteRenderer);
        }
        listener.onStreamAdded(this, stream, remotePeer);
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
        remoteStream = null;
        listener.onStreamRemoved(this, stream, remotePeer);
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    /*------------------------------ Stats --------------------------------------*/
    private synchronized void startStats() {
        if (statsTimer == null) {
            // A daemon timer, so it doesn't keep the process alive; the first run is 2000 ms after
            // CONNECTED, then every 2000 ms.
            statsTimer = new Timer("PeerSessionStats", true);
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The field is read once, so the null check and the call use the same value.
                    PeerConnection connection = peerConnection;
                    if (connection != null) {
                        connection.getStats(PeerSession.this, null);
                    }
                }
            }, STATS_INTERVAL_MS, STATS_INTERVAL_MS);
        }
    }

    private synchronized void stopStats() {
        if (statsTimer != null) {
            // A cancelled Timer can't be reused, so the field is cleared and the next CONNECTED
            // builds a new one.
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    @Override
    public void onComplete(StatsReport[] reports) {
        // Reports pass straight through to the listener, with no filtering.
        listener.onStatsReport(this, reports);
    }
}
