// Stand-in for the org.webrtc Android library, which loads only on devices: named in README.md.
package org.webrtc;

public class SurfaceTextureHelper {

    /**
     * Starts no thread and ignores both arguments.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
