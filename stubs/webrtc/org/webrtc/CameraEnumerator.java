// Stand-in for the org.webrtc Android library, which loads only on devices: named in README.md.
package org.webrtc;

/**
 * The library's interface also declares isBackFacing and getSupportedFormats.
 */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
