/*
 * Exchanges gzip-compressed UDP datagrams with one fixed host and port. The constructor resolves
 * the host, opens a socket on a system-chosen local port, and starts a background thread that
 * keeps receiving until close: it takes up to 4096 bytes, ignores packets from any other address,
 * decompresses them and hands the text to the callback. sendMessage compresses one message and
 * sends it as a single datagram. close sets the flag and closes the socket, so a blocked receive
 * throws, the exception is swallowed and the loop ends.
 */
package com.talletia.sdk.visitor.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class UDPClient {
    public boolean closed = false;
    public int port;
    public InetAddress IPAddress;
    public UDPClientCallBack callback;
    public DatagramSocket socket;

    /**
     * Invoked on the receive thread, not the caller's thread.
     */
    public interface UDPClientCallBack {
        void onResponse(String response, InetAddress address, int port);
    }

    /**
     * A non-numeric port throws NumberFormatException, and an unknown host throws an IOException
     * to the caller.
     */
    public UDPClient(String host, String port) throws IOException {
        this.IPAddress = InetAddress.getByName(host);
        this.port = Integer.parseInt(port);

        this.socket = new DatagramSocket();

        Thread t = new Thread() {
            public void run() {
                while(!closed) {
                    if (socket.isClosed() || !socket.isBound())
                        continue;

                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    byte receiveData[] = new byte[4096];

                    try {
                        // Decompressed text is copied out 32 bytes at a time into response.
                        int bufferLength = 32;

                        byte[] buffer = new byte[bufferLength];

                        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                        socket.receive(receivePacket);

                        // Datagrams from any other sender are dropped before decoding.
                        if (!IPAddress.equals(receivePacket.getAddress()))
                            continue;

                        ByteArrayInputStream bais = new ByteArrayInputStream(receiveData);
                        GZIPInputStream gzipIn = new GZIPInputStream(bais, bufferLength);
                        int numBytesRead;

                        while ((numBytesRead = gzipIn.read(buffer)) != -1)
                            response.write(buffer, 0, numBytesRead);

                        gzipIn.close();
                        bais.close();

                        final String res = response.toString();

                        if (callback != null)
                            callback.onResponse(res, receivePacket.getAddress(), receivePacket.getPort());

                    } catch (IOException ignore) {}
                }
            }
        };
        t.start();
    }

    public void close() {
        closed = true;
        if (socket != null)
            socket.close();
    }
    
    /**
     * Uses the platform default charset for the message bytes; any I/O failure is swallowed, so a
     * failed send is silent.
     */
    public void sendMessage(String message) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(message.length());

        try {
            GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
            gzipOut.write(message.getBytes());
            gzipOut.close();

            byte[] compressed = baos.toByteArray();
            baos.close();

            DatagramPacket sendPacket = new DatagramPacket(compressed, compressed.length, this.IPAddress, this.port);
            socket.send(sendPacket);

        } catch (IOException ignore) {}
    }
}
