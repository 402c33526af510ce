/* Stand-in for org.webrtc.AudioTrack: a disabled track sends silence, so its level reads 0. */
package org.webrtc;

public class AudioTrack {
    volatile boolean enabled = true;

    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return true;
    }

    public void dispose() {
        enabled = false;
    }
}
