/*
 * Stand-in for org.webrtc.MediaStream of the Android WebRTC library: a named list of audio tracks,
 * whose tracks a PeerConnection stand-in sends with webrtc-java.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public void dispose() {
        for (AudioTrack track : audioTracks) {
            track.track.dispose();
        }
        audioTracks.clear();
    }
}
