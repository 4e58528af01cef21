/*
 * Stand-in for org.webrtc.DataChannel of the Android WebRTC library: the members that the SDK
 * calls, handing on to webrtc-java's RTCDataChannel.
 */
package org.webrtc;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;

import java.nio.ByteBuffer;

public class DataChannel {

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    final RTCDataChannel channel;

    DataChannel(RTCDataChannel channel) {
        this.channel = channel;
    }

    public void registerObserver(Observer observer) {
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                observer.onBufferedAmountChange(previousAmount);
            }

            @Override
            public void onStateChange() {
                observer.onStateChange();
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {
                // The native buffer is valid only during this call: hand on a copy of its bytes
                ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
                copy.put(buffer.data).flip();
                observer.onMessage(new Buffer(copy, buffer.binary));
            }
        });
    }

    public void unregisterObserver() {
        channel.unregisterObserver();
    }

    public boolean send(Buffer buffer) {
        try {
            channel.send(new RTCDataChannelBuffer(buffer.data, buffer.binary));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This closes and then disposes, whereas Android's dispose only releases the native channel
     * and close() is a separate method, which this stub lacks.
     */
    public void dispose() {
        channel.close();
        channel.dispose();
    }
}
