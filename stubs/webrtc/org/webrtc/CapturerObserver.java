// Stand-in for the org.webrtc Android library, which loads only on devices: named in README.md.
// The real interface takes the captured frames; the stand-in's camera gives none.
package org.webrtc;

public interface CapturerObserver {
}
