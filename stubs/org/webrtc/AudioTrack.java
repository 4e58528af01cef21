/*
 * Stand-in for org.webrtc.AudioTrack of the Android WebRTC library, holding a webrtc-java track.
 */
package org.webrtc;

public class AudioTrack {
    final dev.onvoid.webrtc.media.audio.AudioTrack track;

    AudioTrack(dev.onvoid.webrtc.media.audio.AudioTrack track) {
        this.track = track;
    }

    /**
     * Always true here, unlike Android's native result.
     */
    public boolean setEnabled(boolean enable) {
        track.setEnabled(enable);
        return true;
    }
}
