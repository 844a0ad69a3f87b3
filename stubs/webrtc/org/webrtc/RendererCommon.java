// Stand-in for the org.webrtc Android library, which loads only on devices: named in README.md.
package org.webrtc;

/**
 * Only the two nested types are here; the real class also has layout helpers.
 */
public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
