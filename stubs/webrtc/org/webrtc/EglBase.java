// Stand-in for the org.webrtc Android library, which loads only on devices: named in README.md.
package org.webrtc;

public interface EglBase {

    interface Context {
    }

    /**
     * Allocates no EGL context, unlike the library's create.
     */
    static EglBase create() {
        final Context context = new Context() {
        };
        // A released EglBase has no context left.
        return new EglBase() {
            private Context current = context;

            public Context getEglBaseContext() {
                return current;
            }

            public void release() {
                current = null;
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
