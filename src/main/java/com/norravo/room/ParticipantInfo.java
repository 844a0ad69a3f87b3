/*
 * Carries a participant's id, display name and extra text to RoomListener callbacks. The streams
 * set starts empty and is only read by describe, for its size.
 */
package com.norravo.room;

import java.util.HashSet;
import java.util.Set;

/**
 * ParticipantInfo
 * 参会者信息
 */
public class ParticipantInfo {

    /**
     * userId
     */
    private String id;
    /**
     * 昵称
     */
    private String name;
    /**
     * 参会者扩展属性
     */
    private String extra;
    private Set streams;
    protected String tag = getClass().getSimpleName();

    /**
     * Any argument may be null; ConferenceRoom passes null for extra and a name from peerNames
     * that may be absent.
     */
    public ParticipantInfo(String pId, String pName, String pExtra){
        this.id = pId;
        this.name = pName;
        this.extra = pExtra;
        this.streams = new HashSet<>();
    }

    public String getId(){
        return id;
    }

    public String getName(){
        return name;
    }

    public String getExtra(){
        return extra;
    }

    public String describe(){
        return this.getClass().getSimpleName() + ": id " + this.id + " streams: " + this.streams.size();
    }


}
