/* Stand-in for org.webrtc.MediaConstraints: the stand-in has no constraints to give. */
package org.webrtc;

public class MediaConstraints {
}
