/* Stand-in for org.webrtc.AudioSource: the microphone source a track is made from; no capture. */
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
