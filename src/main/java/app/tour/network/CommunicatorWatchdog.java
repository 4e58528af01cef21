/*
 * A timer task that reruns the communicator's init task while the communicator is running and
 * recently connected, and otherwise disconnects it and sends the stop-tour action as a local
 * broadcast.
 */
package app.tour.network;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talletia.sdk.visitor.network.Communicator;

import java.util.TimerTask;

public class CommunicatorWatchdog extends TimerTask {
    public final Communicator communicator;

    public CommunicatorWatchdog(Communicator communicator) {
        this.communicator = communicator;
    }

    @Override
    public void run() {
        // Both checks must pass; a stopped or stale communicator takes the teardown branch.
        if (communicator.running && Communicator.isRecentlyConnected(communicator)) {
            communicator.initTask.run();
        } else {
            communicator.disconnect();
            // Announce that the tour has stopped
            Intent intent = new Intent("eu.talletia.app.STOP_TOUR");
            LocalBroadcastManager.getInstance(communicator.context).sendBroadcast(intent);
        }
    }
}
