/*
 * Wraps one peer id so that session callbacks can name the peer they concern.
 */
package com.norravo.media;

/**
 * The peer a PeerSession talks about: its peer id, ours for the publishing session.
 */
public class RemotePeer {
    private String id;

    public RemotePeer(String id){
        this.id = id;
    }

    public String getId(){
        return id;
    }
}
