/*
 * Runs two ConferenceRoom instances, alice and bob, through a whole meeting on one launched
 * RoomServer under Robolectric, and prints every callback. Each call that starts asynchronous work
 * is followed by pump, which runs the main looper until alice's PrintingListener has recorded a
 * matching line or the timeout passes. Only alice's listener is ever checked; bob's only prints.
 * The boolean that pump returns is ignored, so a step that times out simply lets the test go on to
 * the next call.
 */
package com.norravo.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.norravo.media.MediaConfig;
import com.norravo.room.ConferenceRoom;
import com.norravo.room.ParticipantInfo;
import com.norravo.room.RoomListener;
import com.norravo.room.RoomParams;
import com.norravo.server.RoomServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * The library's start: alice and bob meet in one room on the room-server stand-in, bob chats and
 * leaves, and every callback is printed. Robolectric's JUnit runner starts it (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class RoomExample {

    @Test
    public void run() throws Exception {
        RoomServer server = RoomServer.launch();
        Context context = RuntimeEnvironment.getApplication();
        MediaConfig config = new MediaConfig(640, 480, 30);
        PrintingListener aliceEvents = new PrintingListener("alice");
        ConferenceRoom alice = new ConferenceRoom(aliceEvents, "alice", context);
        ConferenceRoom bob = new ConferenceRoom(new PrintingListener("bob"), "bob", context);

        alice.startSession(new RoomParams(new ParticipantInfo("alice", "alice", null), "demo", server.url()), config);
        // Bob starts only after alice's own connection reports CONNECTED; the check is a prefix
        // match against the printed line.
        pump(() -> aliceEvents.saw("onIceStateChanged CONNECTED alice"), 10000);
        bob.startSession(new RoomParams(new ParticipantInfo("bob", "bob", null), "demo", server.url()), config);
        // Waits until alice's listener records an ICE CONNECTED event that names bob.
        pump(() -> aliceEvents.saw("onIceStateChanged CONNECTED bob"), 10000);

        bob.sendTextMessage("Hello from bob");
        // The expected line is the message text followed by the sender's id, so "Hello from bob"
        // from bob gives "onMessageReceived Hello from bob bob".
        pump(() -> aliceEvents.saw("onMessageReceived Hello from bob bob"), 5000);

        RelativeLayout container = new RelativeLayout(context);
        // The container starts empty, so the child count printed next shows what setRenderForPeer
        // put into it.
        alice.setRenderForPeer(container, "bob");
        System.out.println("alice: bob's video container has " + container.getChildCount() + " child");

        bob.leaveRoom();
        // Alice leaves only after she has seen bob's departure, and the server stops only after
        // both have left.
        pump(() -> aliceEvents.saw("onParticipantLeft bob"), 5000);
        alice.leaveRoom();
        server.stop();
    }

    /**
     * Runs the main looper's posted and delayed tasks in 100 ms steps until done or timeoutMs pass.
     */
    public static boolean pump(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The deadline is wall-clock time, not looper time. Each pass moves the paused main looper
        // 100 ms of simulated time forward and then sleeps 20 ms, so timeoutMs 10000 allows at
        // most about 500 passes.
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The condition is tested after each idle step, so a condition that is already true
            // returns after one pass.
            if (done.getAsBoolean()) {
                return true;
            }
        }
        // Reached only when the wall-clock deadline passes without the condition turning true.
        return false;
    }

    /**
     * Prints each callback with the participant's id and its other arguments, and keeps the lines.
     */
    public static class PrintingListener implements RoomListener {
        /**
         * The list is synchronized so that adds from print and the iteration in saw don't overlap;
         * iterating a synchronized list needs the lock on the list itself, which saw takes.
         */
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        private final String userId;

        public PrintingListener(String userId) {
            this.userId = userId;
        }

        public boolean saw(String event) {
            synchronized (events) {
                for (String line : events) {
                    // This is a prefix match, so trailing words don't stop a match; for example,
                    // "onStreamAdded bob" matches "onStreamAdded bob s1".
                    if (line.startsWith(event)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private void print(String event) {
            // Each line is stored before it is printed, so the list keeps the order in which
            // callbacks arrived.
            events.add(event);
            System.out.println(userId + ": " + event);
        }

        public void onParticipantJoined(ConferenceRoom room, ParticipantInfo participant) {
            print("onParticipantJoined " + participant.getId());
        }

        public void onError(ConferenceRoom room, Error error) {
            print("onError " + error.getMessage());
        }

        public void onErrorCode(ConferenceRoom room, Integer code) {
            print("onErrorCode " + code);
        }

        public void onMessageReceived(ConferenceRoom room, String message, ParticipantInfo participant) {
            print("onMessageReceived " + message + " " + participant.getId());
        }

        public void onStreamAdded(ConferenceRoom room, MediaStream stream, ParticipantInfo participant) {
            print("onStreamAdded " + participant.getId() + " " + stream.getId());
        }

        public void onIceStateChanged(ConferenceRoom room, PeerConnection.IceConnectionState state, ParticipantInfo participant) {
            print("onIceStateChanged " + state + " " + participant.getId());
        }

        public void onParticipantLeft(ConferenceRoom room, ParticipantInfo participant) {
            print("onParticipantLeft " + participant.getId());
        }

        public void onConnectError(ConferenceRoom room, Error error) {
            print("onConnectError " + error.getMessage());
        }

        public void onNetworkQualityChanged(ConferenceRoom room, Integer quality) {
            print("onNetworkQualityChanged " + quality);
        }

        public void onStreamRemoved(ConferenceRoom room, MediaStream stream, ParticipantInfo participant) {
            print("onStreamRemoved " + participant.getId() + " " + stream.getId());
        }
    }
}
