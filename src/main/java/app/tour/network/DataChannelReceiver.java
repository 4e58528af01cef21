/*
 * Receives data-channel messages for one peer and forwards each text message as a local broadcast.
 * The broadcast carries the message as a JSON chunk, which the visitor's data receiver puts back
 * together. Binary messages are ignored, and buffer and state changes do nothing.
 */
package app.tour.network;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talletia.sdk.visitor.network.Communicator;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.webrtc.DataChannel;

public class DataChannelReceiver implements DataChannel.Observer {

    public final Communicator.Peer peer;

    public DataChannelReceiver(Communicator.Peer peer) {
        this.peer = peer;
    }

    @Override
    public void onBufferedAmountChange(long l) {

    }

    @Override
    public void onStateChange() {

    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        if(!buffer.binary) {
            ByteBuffer bb = buffer.data;
            // The array is sized from the buffer's capacity and filled by one bulk get, then
            // decoded as UTF-8 text.
            byte[] bytes = new byte[bb.capacity()];
            bb.get(bytes);
            String json = new String(bytes, StandardCharsets.UTF_8);
            // Broadcast the received data chunk
            Intent intent = new Intent(Communicator.BROADCAST_RECEIVED_DATA);
            // The extra key must match the one the data receiver reads.
            intent.putExtra("DataJSONChunk", json);
            LocalBroadcastManager.getInstance(peer.communicator.context).sendBroadcast(intent);
        }
    }
}
