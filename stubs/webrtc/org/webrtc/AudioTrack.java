// Stand-in for the org.webrtc Android library, which loads only on devices: named in README.md.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
}
