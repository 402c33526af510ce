/* Stand-in for org.webrtc.DataChannel: only disposed; the stand-in opens no data channels. */
package org.webrtc;

public class DataChannel {
    public void dispose() {
    }
}
