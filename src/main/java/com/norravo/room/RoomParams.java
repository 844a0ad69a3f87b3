/*
 * Bundles the participant, room id and server URL that a session is started with; the example
 * builds one per startSession call.
 */
package com.norravo.room;

/**
 * Who joins which room on which server; all fields are public and mutable.
 */
public class RoomParams {
    public ParticipantInfo participant;
    public String roomId;
    public String serverUrl;

    public RoomParams(ParticipantInfo participant, String roomId, String serverUrl){
        this.participant = participant;
        this.roomId = roomId;
        this.serverUrl = serverUrl;
    }
}
