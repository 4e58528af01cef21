/*
 * Runs a WebRTC audio session whose signaling travels as JSON over UDP through UDPClient. connect
 * opens the UDP client and queues startLocalMedia, which builds a local audio stream with its
 * track disabled, sends an "init" message and starts a watchdog timer. Incoming "offer" messages
 * create a Peer that answers the offer, "candidate" messages feed ICE candidates to the peer
 * matching the sender, and "start" and "stop" become local broadcasts. Each Peer observes its own
 * connection and sends its answer and candidates back over UDP. WebRTC work is funneled through
 * one shared single-thread executor so creation, use and disposal happen in submission order.
 */
package com.talletia.sdk.visitor.network;

import app.tour.network.CommunicatorWatchdog;
import app.tour.network.DataChannelReceiver;
import app.tour.network.UdpMessageSender;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talletia.sdk.visitor.models.TourStatistics;
import com.talletia.sdk.visitor.utils.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Implements the UDP callback so that decoded datagrams from UDPClient arrive in onResponse.
 */
public class Communicator implements UDPClient.UDPClientCallBack {
    private static final String TAG = "com.talletia.sdk.visitor.network.Communicator";

    public static final String BROADCAST_RECEIVED_DATA = "eu.talletia.app.RECEIVED_DATA";

    /**
     * Shared by every Communicator and created lazily by the first constructor's executor task, so
     * later tasks on the same executor can rely on it.
     */
    public static PeerConnectionFactory peerFactory;

    public MediaStream localStream;
    public Context context;
    public MediaConstraints mediaConstraints;
    public LinkedList<PeerConnection.IceServer> iceServers;

    public List<Peer> peers;

    public Timer timer;

    /**
     * A single worker thread means tasks run one at a time in the order queued, which is what lets
     * an offer task use a Peer's connection created by an earlier task.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * -99 is the "nothing saved yet" marker; both fields are checked against it before any
     * restore.
     */
    public int savedAudioMode = -99;
    public int savedVolume = -99;
    public UDPClient udpClient;

    /**
     * Stays 0 until the first init is sent; isRecentlyConnected measures elapsed time from it.
     */
    public long lastConnectTime = 0;

    public Communicator(Context context) {
        super();

        this.context = context.getApplicationContext();
        peers = new CopyOnWriteArrayList<>();

        // Initialization is queued rather than run inline so that it precedes startLocalMedia,
        // which connect queues afterwards and which needs peerFactory.
        executor.execute(() -> {
            // Initialize the shared WebRTC peer connection factory once
            if (peerFactory == null) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context)
                        .createInitializationOptions());

                peerFactory = PeerConnectionFactory.builder()
                    .createPeerConnectionFactory();
            }
        });
    }

    // True while less than 45 minutes have passed since the last connection attempt
    public static boolean isRecentlyConnected(Communicator communicator) {
        // Before any connect, lastConnectTime is 0, so the difference is the whole epoch time and
        // the result is false.
        return System.currentTimeMillis() - communicator.lastConnectTime < 2700000L;
    }

    /**
     * Runs on the executor. mediaConstraints built here are reused later by every Peer's
     * createAnswer, and iceServers stays an empty list handed to createPeerConnection.
     */
    private void startLocalMedia() {
        mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        iceServers = new LinkedList<>();

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Kept so releasePeers can put the voice-call volume back after the session.
        if (audioManager != null)
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        localStream = peerFactory.createLocalMediaStream("TalleTia");

        MediaConstraints audioConstraints = new MediaConstraints();
        AudioSource source = peerFactory.createAudioSource(audioConstraints);
        AudioTrack track = peerFactory.createAudioTrack("LiveToursa0", source);
        localStream.addTrack(track);
        // The track is added disabled, so it carries no local audio until something enables it.
        localStream.audioTracks.get(0).setEnabled(false);

        if (Utils.isBluetoothHeadsetConnected()) {
            AudioManager m = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            m.setSpeakerphoneOn(false);
        }

        // Send the init message right away
        initTask.run();
        // Stamped after sending init, matching Peer.reconnect, so isRecentlyConnected counts from
        // the latest attempt.
        lastConnectTime = System.currentTimeMillis();

        // Start the watchdog timer
        timer = new Timer();
        // First run after 3 seconds, then every 2 seconds, until a peer reaches CONNECTED or
        // disconnect cancels it.
        timer.schedule(new CommunicatorWatchdog(this), 3000, 2000);
    }

    /**
     * Runs on the executor after any pending WebRTC tasks. Data channels are unregistered and
     * disposed before their connection, and the local stream is detached from each connection
     * before the connection and then the stream itself are disposed.
     */
    private void releasePeers() {
        if (peers != null) {
            for(Peer p : peers) {
                if (p.dataChannel != null) {
                    p.dataChannel.unregisterObserver();
                    p.dataChannel.dispose();
                    p.dataChannel = null;
                }
                p.connection.removeStream(localStream);
                p.connection.dispose();
            }
            peers.clear();
        }
        if (localStream != null) {
            localStream.dispose();
            localStream = null;
        }

        // Only restores a volume that startLocalMedia actually read.
        if (savedVolume != -99) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null)
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
        }
    }

    /**
     * Set on connect and cleared on disconnect or a "stop" message.
     */
    public boolean running = true;
    
    /**
     * The port is always 3000. If the host cannot be resolved or the socket cannot open, the error
     * is only logged and local media setup is still queued.
     */
    public void connect(final String host) {
        running = true;
        try {
            udpClient = new UDPClient(host, "3000");
            // The receive thread is already running; until this assignment any datagram that
            // arrives is decoded but not delivered because callback is null.
            udpClient.callback = Communicator.this;
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        // Session initialization
        executor.execute(this::startLocalMedia);
    }

    /**
     * Order matters: the timer stops first, then the UDP socket closes so no new messages arrive,
     * the audio mode is restored, and peer teardown is queued behind any WebRTC work still
     * pending.
     */
    @SuppressLint("WrongConstant")
    public void disconnect() {
        running = false;
        if (timer != null)
            timer.cancel();

        if (udpClient != null) {
            udpClient.close();
            udpClient = null;
        }

        if (savedAudioMode != -99) {
            AudioManager m = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if (m != null)
                m.setMode(savedAudioMode);
        }
        executor.execute(this::releasePeers);
    }

    // Communication

    public final Handler handler = new Handler();

    /**
     * Held as a Runnable so startLocalMedia and Peer.reconnect send init through the same entry
     * point.
     */
    public Runnable initTask = this::sendInit;

    /**
     * Sends {"type":"init"} on a separate UdpMessageSender thread; only JSON building can fail
     * here, and that is logged.
     */
    private void sendInit() {
        try {
            JSONObject json = new JSONObject();

            json.put("type", "init");

            final String message = json.toString();

            UdpMessageSender messageSender =  new UdpMessageSender(Communicator.this, message);
            messageSender.start();

        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(String response, InetAddress address, int port) {
        try {
            JSONObject json = new JSONObject(response);

            final String type = (String)json.get("type");
            switch (type) {
                case "offer" : {
                    final String m = (String) json.get("message");

                    // The peer is keyed by the UDP client's configured server address and is
                    // listed before its connection exists, since that is created on the executor.
                    final Peer peer = new Peer(this.udpClient.IPAddress, this.udpClient.port);
                    peers.add(peer);

                    // Queued after the Peer constructor's task, so peer.connection is set by the
                    // time this runs; the answer it creates is delivered to the peer's
                    // onCreateSuccess.
                    executor.execute(() -> {
                        SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, m);
                        peer.connection.setRemoteDescription(peer, sdp);
                        peer.connection.createAnswer(peer, mediaConstraints);
                    });

                    break;
                }

                case "candidate" : {

                    Peer p = null;
                    // Peers are matched by comparing canonical host names; the first match wins,
                    // and a candidate with no matching peer is dropped.
                    for(Peer p0 : peers) {
                        if (p0.remoteAddress.getCanonicalHostName().equals(address.getCanonicalHostName())) {
                            p = p0;
                            break;
                        }
                    }

                    final Peer p1 = p;
                    if (p != null)
                        executor.execute(() -> {
                            final String sdp;
                            try {
                                sdp = (String)json.get("sdp");
                            } catch (JSONException e) {
                                Log.e(TAG, e.getLocalizedMessage());
                                return;
                            }

                            // Accepts the index either as text or as a number, for example "0"
                            // parses directly, while an Integer makes the String cast throw and
                            // the second attempt casts it to int.
                            int lineIndex;
                            try {
                                lineIndex = Integer.parseInt((String)json.get("lineIndex"));
                            } catch (Exception e) {
                                try {
                                    lineIndex = (int) json.get("lineIndex");
                                } catch (JSONException e2) {
                                    Log.e(TAG, e2.getLocalizedMessage());
                                    return;
                                }
                            }

                            try {
                                String id = (String) json.get("id");

                                final IceCandidate c = new IceCandidate(id, lineIndex, sdp);
                                p1.connection.addIceCandidate(c);

                            } catch (JSONException e) {
                                Log.e(TAG, e.getLocalizedMessage());
                            }

                        });

                    break;
                }

                case "start" : {
                    Intent intent = new Intent("eu.talletia.app.START_TOUR");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;
                }
                case "stop" : {
                    // Clears running and tears the session down before telling the app the tour
                    // stopped.
                    running = false;
                    disconnect();

                    Intent intent = new Intent("eu.talletia.app.STOP_TOUR");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Wraps the statistics JSON as a string "chunk" under the name "tourStatistics" and sends it
     * as a non-binary buffer on the first peer's data channel only; with no peer or no channel
     * yet, nothing is sent.
     */
    public void sendStatistics(final TourStatistics stats) {
        final byte[] statistics = stats.toJSON().toString().getBytes(StandardCharsets.UTF_8);

        JSONObject messageObj = new JSONObject();

        try {
            messageObj.put("name", "tourStatistics");
            messageObj.put("chunk", new String(statistics));
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        ByteBuffer buf = ByteBuffer.wrap(messageObj.toString().getBytes(StandardCharsets.UTF_8));
        if (!peers.isEmpty() && peers.get(0).dataChannel != null)
            peers.get(0).dataChannel.send(new DataChannel.Buffer(buf, false));
    }
    
    /**
     * One remote party: observes both its SDP operations and its connection events, and owns its
     * connection and data channel.
     */
    public class Peer implements SdpObserver, PeerConnection.Observer {
        
        public final Communicator communicator = Communicator.this;
        public PeerConnection connection;

        public InetAddress remoteAddress;
        public DataChannel dataChannel;

        /**
         * Last reported ICE state, kept so a FAILED that follows DISCONNECTED can be told apart.
         */
        public PeerConnection.IceConnectionState iceState;

        public Peer(InetAddress remote, int port) {
            this.remoteAddress = remote;

            // connection stays null until this task runs; if the factory returns null, no stream
            // is attached.
            Communicator.getExecutor().execute(() -> {
                Peer.this.connection = peerFactory.createPeerConnection(iceServers, this);

                if (Peer.this.connection != null) {
                    Peer.this.connection.addStream(localStream);
                }
            });
        }


        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The created SDP is rewritten by Utils.mungeSDPMessage, and that same rewritten
            // description is both set locally and sent, with "type" taken from canonicalForm, for
            // example "answer".
            final SessionDescription mSDP = new SessionDescription(sdp.type, Utils.mungeSDPMessage(sdp.description));

            try {
                executor.execute(() -> Peer.this.connection.setLocalDescription(Peer.this, mSDP));

                JSONObject json = new JSONObject();
                json.put("type", mSDP.type.canonicalForm());
                json.put("message", mSDP.description);

                final String message = json.toString();
                
                UdpMessageSender messageSender =  new UdpMessageSender(Communicator.this, message);
                messageSender.start();

            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        @Override
        public void onSetSuccess() {

        }

        @Override
        public void onCreateFailure(String s) {

        }

        @Override
        public void onSetFailure(String s) {

        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        /**
         * Repeats the tail of startLocalMedia: send init, restamp the time, and start a fresh
         * watchdog timer.
         */
        private void reconnect() {
            initTask.run();
            lastConnectTime = System.currentTimeMillis();

            timer = new Timer();
            timer.schedule(new CommunicatorWatchdog(Communicator.this), 3000, 2000);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            // Only a FAILED arriving right after DISCONNECTED triggers teardown and reconnect;
            // FAILED from any other state is just recorded.
            if (iceConnectionState == PeerConnection.IceConnectionState.FAILED &&
                iceState == PeerConnection.IceConnectionState.DISCONNECTED) {

                executor.execute(() -> {
                    if (dataChannel != null) {
                        dataChannel.unregisterObserver();
                        dataChannel.dispose();
                        dataChannel = null;
                    }

                    if (localStream != null)
                        connection.removeStream(localStream);
                    connection.dispose();
                });

                // The peer leaves the list at once while its disposal waits on the executor, so
                // sendStatistics and candidate matching stop seeing it.
                peers.remove(this);

                // The no-argument Handler posts to the Looper of the thread that built the
                // Communicator, so reconnect runs there 3 seconds later.
                handler.postDelayed(Peer.this::reconnect, 3000);
            }
            else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                if (timer != null)
                    timer.cancel();
            }

            // Recorded after the checks so the next change is compared with this state.
            iceState = iceConnectionState;
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        }

        @Override
        public void onIceCandidate(final IceCandidate iceCandidate) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", "candidate");
                json.put("lineIndex", iceCandidate.sdpMLineIndex);
                json.put("id", iceCandidate.sdpMid);
                json.put("sdp", iceCandidate.sdp);

                final String message = json.toString();

                UdpMessageSender messageSender =  new UdpMessageSender(Communicator.this, message);
                messageSender.start();

            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        }

        @SuppressLint("WrongConstant")
        @Override
        public void onAddStream(MediaStream stream) {
            // The mode in force before the first remote stream is saved only once, so later
            // streams cannot overwrite it with MODE_IN_CALL.
            final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (savedAudioMode == -99)
                    savedAudioMode = audioManager.getMode(); // save user's initial phone state
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        }

        @SuppressLint("WrongConstant")
        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null)
                // restore user's saved phone state
                audioManager.setMode(savedAudioMode);
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            this.dataChannel = dataChannel;
            dataChannel.registerObserver(new DataChannelReceiver(this));
        }

        @Override
        public void onRenegotiationNeeded() {

        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }

    }

    public static ExecutorService getExecutor() {
        return executor;
    }
}
