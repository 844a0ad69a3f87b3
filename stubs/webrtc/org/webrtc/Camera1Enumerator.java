// Stand-in for the org.webrtc Android library, which loads only on devices: named in README.md.
// One front camera; its capturer gives no frames.
package org.webrtc;

import android.content.Context;

public class Camera1Enumerator implements CameraEnumerator {

    /**
     * captureToTexture is ignored here; in the library it chooses texture capture over byte-buffer
     * capture.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        return new String[] {"Camera 1, Facing front, Orientation 270"};
    }

    public boolean isFrontFacing(String deviceName) {
        return deviceName.contains("front");
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer() {
            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            }

            public void startCapture(int width, int height, int framerate) {
            }

            public void stopCapture() {
            }

            public void dispose() {
            }

            public boolean isScreencast() {
                return false;
            }
        };
    }
}
