// Stand-in for the org.webrtc Android library, which loads only on devices: named in README.md.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {

    /**
     * The sink is dropped, so no frames ever reach it.
     */
    public void addSink(VideoSink sink) {
    }
}
