/*
 * Guide stand-in: plays the guide's phone, which can't be had here, from the visitor's side of the
 * protocol. It listens for UDP on port 3000 (one gzip-compressed JSON message per datagram), opens
 * a webrtc-java session with an audio track and a data channel for a visitor's "init", sends the
 * tour's packages in chunks when the channel opens and prints the statistics that come back.
 *
 * Arguments: a tour JSON file and an image file. Settings: -Dguide.host (default 127.0.0.1),
 * -Dguide.name (default Anna). Commands on standard input: start, slide N, stop.
 */
package guide;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpSender;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideStandIn implements PeerConnectionObserver {
    public static final int PORT = 3000;
    public static final int CHUNK_SIZE = 256;
    public static final String PACKAGES = "tourData,tourImage";

    final String tourText;
    final String image;
    final PrintStream out;
    final DatagramSocket socket;
    final PeerConnectionFactory factory = new PeerConnectionFactory(new HeadlessAudioDeviceModule());
    final Set<SocketAddress> visitors = new LinkedHashSet<>();
    RTCPeerConnection peer;
    RTCRtpSender audioSender;
    RTCDataChannel channel;
    SocketAddress visitor;
    // The visitor's candidates wait until its answer is set; null once it is. No WebRTC callback
    // waits for the guide's own lock: they take this one, around no WebRTC call.
    final Object candidateLock = new Object();
    List<RTCIceCandidate> pendingCandidates;

    public GuideStandIn(String host, String guideName, File tourFile, File imageFile, PrintStream out) throws IOException, JSONException {
        this.tourText = new String(Files.readAllBytes(tourFile.toPath()), StandardCharsets.UTF_8);
        this.image = Base64.getEncoder().encodeToString(Files.readAllBytes(imageFile.toPath()));
        this.out = out;
        this.socket = new DatagramSocket(new InetSocketAddress(host, PORT));
        // What NSD would carry for this guide
        out.println("NSD service TalleTiaService-" + guideName + " type _live_tours_service._tcp. on " + host
                + ": g=" + guideName + " t=" + new JSONObject(tourText).optString("name") + " p=" + PACKAGES);
        Thread receiver = new Thread(this::receive, "guide-udp");
        receiver.setDaemon(true);
        receiver.start();
    }

    public static void main(String[] args) throws Exception {
        GuideStandIn guide = new GuideStandIn(System.getProperty("guide.host", "127.0.0.1"),
                System.getProperty("guide.name", "Anna"), new File(args[0]), new File(args[1]), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!guide.command(line.trim())) {
                break;
            }
        }
        System.exit(0);
    }

    /**
     * Runs an operator command; false once the guide has stopped.
     */
    public boolean command(String line) throws JSONException {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "start":
                sendToVisitors(json("type", "start"));
                return true;
            case "slide":
                JSONObject slide = new JSONObject(tourText).getJSONArray("slides").getJSONObject(Integer.parseInt(words[1]) - 1);
                sendPackage("tourSlide", slide.toString());
                sendPackage("tourSlideImage", image);
                return true;
            case "stop":
                sendToVisitors(json("type", "stop"));
                endSession();
                socket.close();
                return false;
            default:
                out.println("commands: start, slide N, stop");
                return true;
        }
    }

    void receive() {
        byte[] data = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(data, data.length);
                socket.receive(packet);
                GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data, 0, packet.getLength()));
                JSONObject message = new JSONObject(new String(gzip.readAllBytes(), StandardCharsets.UTF_8));
                handle(message, packet.getSocketAddress());
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    out.println("bad datagram: " + e);
                }
            }
        }
    }

    void handle(JSONObject message, SocketAddress from) throws JSONException {
        String type = message.getString("type");
        out.println("received " + type + " from " + from);
        switch (type) {
            case "init":
                visitors.add(from);
                if (peer == null) {
                    openSession(from);
                }
                break;
            case "answer":
                String sdp = message.getString("message");
                int audio = sdp.indexOf("m=audio");
                int next = sdp.indexOf("m=", audio + 1);
                out.println("answer audio section:\n" + sdp.substring(audio, next < 0 ? sdp.length() : next).trim());
                peer.setRemoteDescription(new RTCSessionDescription(RTCSdpType.ANSWER, sdp), new Done("answer") {
                    @Override
                    public void onSuccess() {
                        List<RTCIceCandidate> waiting;
                        synchronized (candidateLock) {
                            waiting = pendingCandidates;
                            pendingCandidates = null;
                        }
                        waiting.forEach(peer::addIceCandidate);
                    }
                });
                break;
            case "candidate":
                RTCIceCandidate candidate = new RTCIceCandidate(message.getString("id"), message.getInt("lineIndex"), message.getString("sdp"));
                synchronized (candidateLock) {
                    if (pendingCandidates != null) {
                        pendingCandidates.add(candidate);
                        break;
                    }
                }
                if (peer != null) {
                    peer.addIceCandidate(candidate);
                }
                break;
        }
    }

    void openSession(SocketAddress to) {
        visitor = to;
        synchronized (candidateLock) {
            pendingCandidates = new ArrayList<>();
        }
        peer = factory.createPeerConnection(new RTCConfiguration(), this);
        audioSender = peer.addTrack(factory.createAudioTrack("guide-audio", factory.createAudioSource(new AudioOptions())), List.of("guide"));
        channel = peer.createDataChannel("tour", new RTCDataChannelInit());
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
            }

            @Override
            public void onStateChange() {
                if (channel != null && channel.getState() == RTCDataChannelState.OPEN) {
                    new Thread(() -> {
                        sendPackage("tourData", tourText);
                        sendPackage("tourImage", image);
                    }).start();
                }
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                try {
                    JSONObject message = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    if ("tourStatistics".equals(message.optString("name"))) {
                        out.println("statistics: " + message.optString("chunk"));
                    }
                } catch (JSONException e) {
                    out.println("bad message: " + e);
                }
            }
        });
        peer.createOffer(new RTCOfferOptions(), new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription offer) {
                // The offer goes first: the visitor drops candidates that come before it
                send(json("type", "offer", "message", offer.sdp), to);
                peer.setLocalDescription(offer, new Done("offer"));
            }

            @Override
            public void onFailure(String error) {
                out.println("offer failed: " + error);
            }
        });
    }

    synchronized void endSession() {
        if (peer != null) {
            channel.unregisterObserver();
            channel.close();
            channel.dispose();
            channel = null;
            peer.removeTrack(audioSender);
            peer.close();
            peer = null;
        }
    }

    /**
     * Cuts a package into chunks of CHUNK_SIZE characters, as the visitor reassembles them.
     */
    synchronized void sendPackage(String name, String content) {
        int total = (content.length() + CHUNK_SIZE - 1) / CHUNK_SIZE;
        for (int index = 0; index < total && channel != null; index++) {
            String chunk = content.substring(index * CHUNK_SIZE, Math.min(content.length(), (index + 1) * CHUNK_SIZE));
            JSONObject message = json("name", name, "total", total, "index", index, "chunk", chunk);
            try {
                channel.send(new RTCDataChannelBuffer(ByteBuffer.wrap(message.toString().getBytes(StandardCharsets.UTF_8)), false));
            } catch (Exception e) {
                out.println("send failed: " + e);
            }
        }
        out.println("sent " + name + " in " + total + " chunks");
    }

    void sendToVisitors(JSONObject message) {
        visitors.forEach(to -> send(message, to));
    }

    void send(JSONObject message, SocketAddress to) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(message.toString().getBytes(StandardCharsets.UTF_8));
            }
            socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), to));
        } catch (IOException e) {
            out.println("UDP send failed: " + e);
        }
    }

    @Override
    public void onIceCandidate(RTCIceCandidate candidate) {
        send(json("type", "candidate", "id", candidate.sdpMid, "lineIndex", candidate.sdpMLineIndex, "sdp", candidate.sdp), visitor);
    }

    @Override
    public void onConnectionChange(RTCPeerConnectionState state) {
        out.println("connection " + state);
        // A failed session ends, so that the visitor's next init opens a new one
        if (state == RTCPeerConnectionState.FAILED) {
            new Thread(this::endSession).start();
        }
    }

    static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    class Done implements SetSessionDescriptionObserver {
        final String what;

        Done(String what) {
            this.what = what;
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(String error) {
            out.println(what + " not set: " + error);
        }
    }
}
