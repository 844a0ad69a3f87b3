package com.norravo.room;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * RoomListener
 * Listener for room events
 */
public interface  RoomListener {

    /**
     * 新参会者加入
     * @param room
     * @param participant
     */
    void onParticipantJoined(ConferenceRoom room, ParticipantInfo participant);

    /**
     * Called after the join-room response
     * @param room
     * @param error
     */
    void onError(ConferenceRoom room, Error error);

    /**
     * 房间报错
     * @param room
     * @param code
     */
    void onErrorCode(ConferenceRoom room, Integer code);

    /**
     * 接收到聊天信息
     * @param room
     * @param message
     * @param participant
     */
    void onMessageReceived(ConferenceRoom room, String message, ParticipantInfo participant);

    /**
     * 接收到流添加回调
     * @param room
     * @param stream
     * @param participant
     */
    void onStreamAdded(ConferenceRoom room, MediaStream stream, ParticipantInfo participant);

    /**
     * Ice state change 回调
     * @param room
     * @param state
     * @param participant
     */
    void onIceStateChanged(ConferenceRoom room, PeerConnection.IceConnectionState state, ParticipantInfo participant);

    /**
     * 参会者离开房间
     * @param room
     * @param participant
     */
    void onParticipantLeft(ConferenceRoom room, ParticipantInfo participant);

    /**
     * WebSocket connection to the room server could not be established
     * @param room
     * @param error
     */
    void onConnectError(ConferenceRoom room, Error error);

    /**
     * Network quality: 1 good, 0 bad
     * @param room
     * @param quality
     */
    void onNetworkQualityChanged(ConferenceRoom room, Integer quality);

    /**
     *
     * 删除流
     * @param room
     * @param stream
     * @param participant
     */
    void onStreamRemoved(ConferenceRoom room, MediaStream stream, ParticipantInfo participant);
}
