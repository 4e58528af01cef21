/*
 * Stand-in for org.webrtc.PeerConnectionFactory of the Android WebRTC library, which is served
 * only with Android native code: the members that the SDK calls, doing their work through
 * webrtc-java.
 */
package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

import java.util.List;

public class PeerConnectionFactory {
    // A machine without sound hardware needs the headless audio device
    final dev.onvoid.webrtc.PeerConnectionFactory factory =
            new dev.onvoid.webrtc.PeerConnectionFactory(new HeadlessAudioDeviceModule());

    /**
     * webrtc-java loads its native library by itself: nothing is left to do here.
     */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    public static class InitializationOptions {
        /**
         * The context is ignored here, unlike Android's builder, which keeps it.
         */
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    /**
     * The constraints are not handed on: webrtc-java's default audio options apply.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(factory.createAudioSource(new AudioOptions()));
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(factory.createAudioTrack(id, source.source));
    }

    /**
     * The SDK gives no ICE servers: only the host's own candidates are gathered.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return new PeerConnection(factory, observer);
    }
}
