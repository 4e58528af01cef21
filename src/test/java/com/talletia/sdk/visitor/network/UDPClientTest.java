/*
 * Runs two real UDP clients on the loopback interface. A datagram from an address other than the
 * one the receiving client was created with is dropped. Once that address matches, a message with
 * two-byte characters arrives intact. An unresolvable host name fails in the constructor.
 */
package com.talletia.sdk.visitor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class UDPClientTest {

    @Test
    public void datagramsFromAnotherAddressAreIgnored() throws Exception {
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        UDPClient client = new UDPClient("127.0.0.2", "3000");
        client.callback = (response, address, port) -> received.add(response);
        // The sender targets the port the receiving client's socket is bound to.
        UDPClient sender = new UDPClient("127.0.0.1", String.valueOf(client.socket.getLocalPort()));

        sender.sendMessage("{\"type\":\"start\"}");
        // The absence of a message cannot be polled for, so a fixed wait gives it time to arrive,
        // if it were going to.
        Thread.sleep(500);
        assertTrue(received.isEmpty());

        // Now the sender's address matches, so the next datagram is accepted.
        client.IPAddress = InetAddress.getByName("127.0.0.1");
        // Two-byte characters across the 32-byte pieces in which the message is unpacked
        String stop = "{\"type\":\"stop\",\"name\":\"" + "Ž".repeat(40) + "\"}";
        sender.sendMessage(stop);
        // Polls for up to 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && received.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(Collections.singletonList(stop), received);
        client.close();
        sender.close();
    }

    @Test
    public void anUnknownHostIsReported() {
        // The .invalid top-level domain never resolves, so the constructor's lookup must throw.
        assertThrows(UnknownHostException.class, () -> new UDPClient("guide.invalid", "3000"));
    }
}
