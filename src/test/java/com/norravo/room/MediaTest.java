/*
 * Drives ConferenceRoom media behaviour end to end. Each test joins rooms through RoomTestBase
 * against the in-process RoomServer, waits for listener events with await, and then checks the
 * requests the server logged. Some tests call room callbacks such as onIceStateChanged or
 * onStatsReport directly, or seed RequestTracker, to reach cases the server never produces.
 */
package com.norravo.room;

import static com.norravo.example.RoomExample.pump;
import static com.norravo.util.StatsTrackerTest.ssrc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import com.norravo.media.RemotePeer;
import com.norravo.signaling.SignalingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends RoomTestBase {

    @Test
    public void joinPublishesTheCameraAndTakesTheAnswer() throws Exception {
        join("alice");
        await("alice", "onIceStateChanged CONNECTED alice");
        assertEquals("joinRoom", server.requests().get(0).split(" ")[0]);
        // The publish offer must be send-only; the server's answer swaps it to recvonly.
        assertTrue(requests("publishVideo").get(0).contains("a=sendonly"));
        // Quality 1 is the value reported for a good network, as lossyStatsMakeTheNetworkBad
        // shows.
        await("alice", "onNetworkQualityChanged 1");
    }

    @Test
    public void publishersAreReceivedWhetherTheyPublishedBeforeOrAfterJoin() throws Exception {
        // Alice publishes before bob joins, so bob learns of her from the join result, while alice
        // learns of bob from the server's participantPublished notice.
        join("alice");
        await("alice", "onIceStateChanged CONNECTED alice");
        join("bob");
        await("alice", "onParticipantJoined bob");
        await("alice", "onStreamAdded bob");
        await("alice", "onIceStateChanged CONNECTED bob");
        await("bob", "onStreamAdded alice");
        await("bob", "onIceStateChanged CONNECTED alice");
        assertTrue(requests("receiveVideo").get(0).contains("a=recvonly"));
    }

    @Test
    public void unpublishingVideoTellsEveryOtherPeer() throws Exception {
        // A room that never started a session has no camera to stop.
        assertFalse(room("early").stopCamera());
        ConferenceRoom alice = join("alice");
        join("bob");
        join("carol");
        await("alice", "onStreamAdded bob");
        await("alice", "onStreamAdded carol");
        alice.setLocalVideoPublished(false);
        // The test expects one notice per other peer and compares them as a set, so the order they
        // went out in does not matter.
        assertTrue(pump(() -> requests("remoteVideoDisabled").size() == 2, 5000));
        assertEquals(new HashSet<>(Arrays.asList("{\"peerId\":\"bob\",\"type\":1}", "{\"peerId\":\"carol\",\"type\":1}")),
                new HashSet<>(requests("remoteVideoDisabled")));
        assertTrue(alice.stopCamera());
        // As right after a join, the last id sent is the join's: a new request must not reuse it.
        RequestTracker.pendingRequests.put(++RequestTracker.requestCounter, SignalingClient.RequestType.JOIN_ROOM);
        alice.setLocalVideoPublished(true);
        alice.sendTextMessage("after");
        await("alice", "onMessageReceived after");
        // Exactly one onError null, the join's own; a second would mean a later response had been
        // matched to the seeded JOIN_ROOM id.
        assertEquals(1, Collections.frequency(events.get("alice").events, "onError null"));
    }

    @Test
    public void peerVideoGoesIntoTheContainerAndASecondCallDetachesIt() throws Exception {
        ConferenceRoom alice = join("alice");
        join("bob");
        await("alice", "onStreamAdded bob");
        RelativeLayout container = new RelativeLayout(context);
        alice.setRenderForPeer(container, "bob");
        assertTrue(container.getChildAt(0) instanceof SurfaceViewRenderer);
        alice.setRenderForPeer(container, "bob");
        // The second call for the same peer removes the renderer instead of adding another.
        assertEquals(0, container.getChildCount());
        EglBase first = alice.eglBases.get("bob");
        alice.createRemoteRenderer("bob");
        // Creating a renderer again releases the peer's previous EglBase, whose context then reads
        // null.
        assertNull(first.getEglBaseContext());
    }

    @Test
    public void stopVideoForPeerUnsubscribesFromItsWebcam() throws Exception {
        ConferenceRoom alice = join("alice");
        // The PeerSession is built by hand for a bob who never joined; only the outgoing request
        // is checked, with bob's sender name ending in _webcam.
        alice.stopVideoForPeer(new PeerSession(context, false, "bob", alice), false);
        assertTrue(pump(() -> requests("unsubscribeFromVideo").contains("{\"sender\":\"bob_webcam\"}"), 5000));
    }

    @Test
    public void failedIceRemovesThePeerWithoutNotice() throws Exception {
        ConferenceRoom alice = join("alice");
        join("bob");
        await("alice", "onStreamAdded bob");
        // The FAILED state is fed in directly instead of coming from the connection.
        alice.onIceStateChanged(new PeerSession(context, false, "bob", alice), PeerConnection.IceConnectionState.FAILED, new RemotePeer("bob"));
        RelativeLayout container = new RelativeLayout(context);
        alice.setRenderForPeer(container, "bob");
        // After the failure, bob's video can no longer be attached, and neither a leave event nor
        // a stream-removed event is raised.
        assertEquals(0, container.getChildCount());
        assertFalse(events.get("alice").saw("onParticipantLeft bob"));
        assertFalse(events.get("alice").saw("onStreamRemoved bob"));
    }

    @Test
    public void lossyStatsMakeTheNetworkBad() {
        ConferenceRoom alice = room("alice");
        // 100 sent and none lost: good, reported as quality 1.
        alice.onStatsReport(null, new StatsReport[] {ssrc("ssrc_1_send", "packetsSent", 100, 0)});
        assertTrue(events.get("alice").saw("onNetworkQualityChanged 1"));
        // A second id adds 10 received and 10 lost, so 10 of 120 are lost; that is not under 6, so
        // quality drops to 0.
        alice.onStatsReport(null, new StatsReport[] {ssrc("ssrc_2_recv", "packetsReceived", 10, 10)});
        assertTrue(events.get("alice").saw("onNetworkQualityChanged 0"));
    }
}
