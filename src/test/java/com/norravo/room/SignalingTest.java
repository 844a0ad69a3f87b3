/*
 * Covers the signaling path end to end against the in-process RoomServer: chat, leaving, server
 * errors, a refused connection and keep-alives. It also checks RoomResponse parsing and
 * request-type matching without the server.
 */
package com.norravo.room;

import static com.norravo.example.RoomExample.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.norravo.media.MediaConfig;
import com.norravo.signaling.RoomResponse;
import com.norravo.signaling.SignalingClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalingTest extends RoomTestBase {

    @Test
    public void chatReachesTheOthersWithTheSendersId() throws Exception {
        ConferenceRoom alice = join("alice");
        join("bob");
        await("alice", "onParticipantJoined bob");
        alice.sendTextMessage("hello");
        // The receiving event carries the sender's id after the text.
        await("bob", "onMessageReceived hello alice");
    }

    @Test
    public void leavingPeerIsReportedAndItsStreamRemoved() throws Exception {
        join("alice");
        ConferenceRoom bob = join("bob");
        await("alice", "onStreamAdded bob");
        bob.leaveRoom();
        await("alice", "onParticipantLeft bob");
        await("alice", "onStreamRemoved bob");
    }

    @Test
    public void leaveRoomUnpublishesThenLeavesOnce() throws Exception {
        // Leaving a room that never joined must not throw.
        room("early").leaveRoom();
        ConferenceRoom alice = join("alice");
        await("alice", "onIceStateChanged CONNECTED alice");
        alice.leaveRoom();
        // A second leave must not send another leaveRoom.
        alice.leaveRoom();
        assertTrue(pump(() -> requests("leaveRoom").size() == 1, 5000));
        // Gives any late requests time to reach the server before the tail of the log is checked.
        Thread.sleep(500);
        List<String> methods = new ArrayList<>();
        for (String request : server.requests()) {
            methods.add(request.split(" ")[0]);
        }
        assertEquals(Arrays.asList("unpublishVideo", "leaveRoom"), methods.subList(methods.size() - 2, methods.size()));
        assertEquals(1, requests("leaveRoom").size());
    }

    @Test
    public void serverErrorReachesTheListener() throws Exception {
        join("alice");
        // A second session for the same user in room test is refused by the server with code 104.
        room("again").startSession(new RoomParams(new ParticipantInfo("alice", "alice", null), "test", server.url()), new MediaConfig(320, 240, 15));
        await("again", "onErrorCode 104");
    }

    @Test
    public void unreachableServerGivesOneConnectError() throws Exception {
        int port;
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
        // connection attempt fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        room("alice").startSession(new RoomParams(new ParticipantInfo("alice", "alice", null), "test", "ws://localhost:" + port), new MediaConfig(320, 240, 15));
        String error = "onConnectError Impossible to establish WebSocket connection to Room Server, check internet connection";
        await("alice", error);
        // Waits so that a repeated connect error, if there is one, would be counted.
        Thread.sleep(1000);
        assertEquals(1, Collections.frequency(events.get("alice").events, error));
    }

    @Test
    public void keepAliveGoesOutWhileConnected() throws Exception {
        join("alice");
        assertTrue(pump(() -> !requests("keepAlive").isEmpty(), 5000));
    }

    @Test
    public void joinResultOffersOnlyPublishersAndNamesEveryone() throws Exception {
        RoomResponse join = new RoomResponse(1, new JSONObject(
                "{\"value\":[{\"id\":\"bob\",\"name\":\"Bob\",\"streams\":[{\"id\":\"webcam\"}]},{\"id\":\"carol\",\"name\":\"Carol\",\"streams\":[]}]}"));
        // Only bob lists a stream, so only he is offered, yet carol is still named.
        assertEquals(Collections.singletonMap("bob", true), join.getPendingOffers());
        assertEquals("Carol", join.getPeerNames().get("carol"));
        assertTrue(new RoomResponse(2, new JSONObject()).getPeerNames().isEmpty());
        // An empty result names no peers and carries no request type.
        assertNull(new RoomResponse(2, new JSONObject()).getRequestType());
    }

    @Test
    public void typeNamedInTheResultWinsOverTheIdLookup() throws Exception {
        ConferenceRoom alice = join("alice");
        // -1 is registered as a join, but the result names publishVideo; the count stays at one
        // because the named type wins.
        RequestTracker.pendingRequests.put(-1, SignalingClient.RequestType.JOIN_ROOM);
        alice.onRoomResponse(new RoomResponse(-1, new JSONObject("{\"type\":\"publishVideo\"}")));
        assertEquals(1, Collections.frequency(events.get("alice").events, "onError null"));
    }
}
