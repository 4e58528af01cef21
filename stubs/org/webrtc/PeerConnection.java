/*
 * Stand-in for org.webrtc.PeerConnection of the Android WebRTC library: the members that the SDK
 * calls, handing on to webrtc-java's RTCPeerConnection, and its observer calls handed back.
 */
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpSender;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    final RTCPeerConnection connection;
    final Map<MediaStream, List<RTCRtpSender>> senders = new HashMap<>();
    // Candidates that come before the remote description wait for it; null once it is set
    List<RTCIceCandidate> pendingCandidates = new ArrayList<>();

    /**
     * Only four webrtc-java callbacks are handed on, so the observer never gets onSignalingChange,
     * onIceGatheringChange, onRenegotiationNeeded, onIceCandidatesRemoved or onAddTrack, which
     * Android's PeerConnection does call.
     */
    PeerConnection(dev.onvoid.webrtc.PeerConnectionFactory factory, Observer observer) {
        connection = factory.createPeerConnection(new RTCConfiguration(), new PeerConnectionObserver() {
            @Override
            public void onIceCandidate(RTCIceCandidate candidate) {
                observer.onIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
            }

            @Override
            public void onIceConnectionChange(RTCIceConnectionState state) {
                observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()));
            }

            @Override
            public void onDataChannel(RTCDataChannel dataChannel) {
                observer.onDataChannel(new DataChannel(dataChannel));
            }

            @Override
            public void onAddTrack(RTCRtpReceiver receiver, dev.onvoid.webrtc.media.MediaStream[] mediaStreams) {
                // Each remote track calls onAddStream with a new stream that holds no tracks,
                // whereas Android's stream carries the received tracks.
                observer.onAddStream(new MediaStream(mediaStreams.length > 0 ? mediaStreams[0].id() : ""));
            }
        });
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        connection.setRemoteDescription(toRTC(sdp), new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                List<RTCIceCandidate> waiting;
                synchronized (PeerConnection.this) {
                    waiting = pendingCandidates;
                    pendingCandidates = null;
                }
                if (waiting != null) {
                    waiting.forEach(connection::addIceCandidate);
                }
                observer.onSetSuccess();
            }

            @Override
            public void onFailure(String error) {
                observer.onSetFailure(error);
            }
        });
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        connection.setLocalDescription(toRTC(sdp), new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                observer.onSetSuccess();
            }

            @Override
            public void onFailure(String error) {
                observer.onSetFailure(error);
            }
        });
    }

    /**
     * The constraints are not handed on: webrtc-java's default answer options apply.
     */
    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        connection.createAnswer(new RTCAnswerOptions(), new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                observer.onCreateSuccess(new SessionDescription(
                        SessionDescription.Type.valueOf(description.sdpType.name()), description.sdp));
            }

            @Override
            public void onFailure(String error) {
                observer.onCreateFailure(error);
            }
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        RTCIceCandidate c = new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
        synchronized (this) {
            // Candidates given before the remote description are queued and reported as added,
            // whereas Android's native code rejects them and returns false.
            if (pendingCandidates != null) {
                return pendingCandidates.add(c);
            }
        }
        connection.addIceCandidate(c);
        return true;
    }

    public boolean addStream(MediaStream stream) {
        List<RTCRtpSender> streamSenders = new ArrayList<>();
        for (AudioTrack track : stream.audioTracks) {
            streamSenders.add(connection.addTrack(track.track, List.of(stream.id)));
        }
        senders.put(stream, streamSenders);
        return true;
    }

    public void removeStream(MediaStream stream) {
        List<RTCRtpSender> streamSenders = senders.remove(stream);
        if (streamSenders != null) {
            streamSenders.forEach(connection::removeTrack);
        }
    }

    /**
     * This only closes the connection, whereas Android's dispose also removes and disposes the
     * local streams added to it.
     */
    public void dispose() {
        connection.close();
    }

    static RTCSessionDescription toRTC(SessionDescription sdp) {
        return new RTCSessionDescription(RTCSdpType.valueOf(sdp.type.name()), sdp.description);
    }
}
