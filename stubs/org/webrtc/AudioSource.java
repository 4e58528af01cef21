/*
 * Stand-in for org.webrtc.AudioSource of the Android WebRTC library, holding a webrtc-java source.
 */
package org.webrtc;

import dev.onvoid.webrtc.media.audio.AudioTrackSource;

public class AudioSource {
    final AudioTrackSource source;

    AudioSource(AudioTrackSource source) {
        this.source = source;
    }
}
