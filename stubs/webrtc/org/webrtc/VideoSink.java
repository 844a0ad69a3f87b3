// Stand-in for the org.webrtc Android library, which loads only on devices: named in README.md.
// The real interface takes frames (onFrame); the stand-in has none to give.
package org.webrtc;

public interface VideoSink {
}
