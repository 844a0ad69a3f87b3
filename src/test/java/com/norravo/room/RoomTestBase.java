/*
 * Gives each test a fresh server through @Before and tears down through @After, leaving every room
 * made by room() before the server stops. Listeners are kept per user id in events; await polls
 * them for a named event line, and tests also read them directly.
 */
package com.norravo.room;

import static com.norravo.example.RoomExample.pump;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.norravo.example.RoomExample.PrintingListener;
import com.norravo.media.MediaConfig;
import com.norravo.server.RoomServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Rooms joined as an app joins them, against the room-server stand-in on a loopback port.
 */
public abstract class RoomTestBase {
    protected RoomServer server;
    protected Context context = RuntimeEnvironment.getApplication();
    protected Map<String, PrintingListener> events = new HashMap<>();
    /**
     * Every room ever created, so teardown can also leave rooms that never joined.
     */
    private List<ConferenceRoom> rooms = new ArrayList<>();

    @Before
    public void launchServer() throws InterruptedException {
        server = RoomServer.launch();
    }

    @After
    public void leaveAndStop() throws InterruptedException {
        for (ConferenceRoom room : rooms) {
            room.leaveRoom();
        }
        server.stop();
    }

    protected ConferenceRoom room(String userId) {
        // Reusing a user id replaces its listener in events, but both rooms stay in the list and
        // are left at teardown.
        events.put(userId, new PrintingListener(userId));
        rooms.add(new ConferenceRoom(events.get(userId), userId, context));
        return rooms.get(rooms.size() - 1);
    }

    /**
     * Starts a session and waits for the join response.
     */
    protected ConferenceRoom join(String userId) throws InterruptedException {
        ConferenceRoom room = room(userId);
        room.startSession(new RoomParams(new ParticipantInfo(userId, userId, null), "test", server.url()), new MediaConfig(320, 240, 15));
        // The join response shows up as the event onError null, so its arrival marks the join as
        // done.
        await(userId, "onError null");
        return room;
    }

    protected void await(String userId, String event) throws InterruptedException {
        assertTrue(userId + " waits for " + event, pump(() -> events.get(userId).saw(event), 10000));
    }

    /**
     * The params of each request of this method that the server got, in order.
     */
    protected List<String> requests(String method) {
        List<String> params = new ArrayList<>();
        for (String request : server.requests()) {
            // The trailing space keeps one method name from matching a longer one that starts the
            // same way; for example, leaveRoom {} gives {}.
            if (request.startsWith(method + " ")) {
                params.add(request.substring(method.length() + 1));
            }
        }
        return params;
    }
}
