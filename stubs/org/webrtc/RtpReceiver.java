/*
 * Stand-in for org.webrtc.RtpReceiver of the Android WebRTC library: the SDK only names the type.
 */
package org.webrtc;

/**
 * Empty, unlike WebRTC's RtpReceiver, which exposes its track and parameters.
 */
public class RtpReceiver {
}
