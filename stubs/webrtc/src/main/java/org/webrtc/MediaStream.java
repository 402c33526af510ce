/* Stand-in for org.webrtc.MediaStream: only named by PeerConnection.Observer; no streams are signalled. */
package org.webrtc;

public class MediaStream {
}
