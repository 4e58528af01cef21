/*
 * Sends one message through the communicator's UDP client on its own thread, and does nothing when
 * no client is set.
 */
package app.tour.network;

import com.talletia.sdk.visitor.network.Communicator;
import com.talletia.sdk.visitor.network.UDPClient;

public class UdpMessageSender extends Thread {
    public final String message;
    public final Communicator communicator;

    public UdpMessageSender(Communicator communicator, String message) {
        this.communicator = communicator;
        this.message = message;
    }


    @Override
    public void run() {
        // The client is read once into a local, so the null check and the send use the same
        // reference.
        UDPClient udpClient = communicator.udpClient;
        if(udpClient != null) {
            udpClient.sendMessage(message);
        }
    }
}
