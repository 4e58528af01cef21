/*
 * Keeps the shared list of available tours and its map from service name to list position in step
 * with discovery events, and tells the app's discovery listener after each change. Both
 * collections must stay aligned, since each map value is the index of that service's tour in the
 * list.
 */
package app.tour.discovery;

import android.net.nsd.NsdServiceInfo;

import com.talletia.sdk.visitor.TalleTiaVisitor;
import com.talletia.sdk.visitor.NsdClientService;
import com.talletia.sdk.visitor.models.AvailableTour;

public final class NsdTourListener implements NsdClientService.NsdClientListener {

    @Override
    public void startedListening() {
    }

    @Override
    public void stoppedListening() {
        TalleTiaVisitor.availableTours.clear();
        TalleTiaVisitor.tourIndexByService.clear();
        TalleTiaVisitor.notifyDiscoveryUpdate();
    }

    @Override
    public void foundDevice(NsdServiceInfo serviceInfo, AvailableTour availableTour) {
        // The index is read before the add, so it is the slot the new tour will take; with two
        // tours listed, the new one gets index 2.
        TalleTiaVisitor.tourIndexByService.put(serviceInfo.getServiceName(), TalleTiaVisitor.availableTours.size());
        TalleTiaVisitor.availableTours.add(availableTour);
        TalleTiaVisitor.notifyDiscoveryUpdate();
    }

    @Override
    public void lostDevice(NsdServiceInfo serviceInfo) {
        // A name that was never reported as found, such as a service without the required
        // attributes, is ignored and sends no update.
        if (TalleTiaVisitor.tourIndexByService.containsKey(serviceInfo.getServiceName())) {
            int index = TalleTiaVisitor.tourIndexByService.get(serviceInfo.getServiceName());
            TalleTiaVisitor.availableTours.remove(index);
            TalleTiaVisitor.tourIndexByService.remove(serviceInfo.getServiceName());
            // Shift the indexes of the tours that followed the removed one
            if (!(TalleTiaVisitor.tourIndexByService.isEmpty() || index >= TalleTiaVisitor.tourIndexByService.size())) {
                // Putting a new value for an existing key is not a structural change, so the map
                // can be updated while its keys are iterated; with tours at 0, 1 and 2, removing 1
                // moves the tour at 2 down to 1.
                for (String key : TalleTiaVisitor.tourIndexByService.keySet()) {
                    if (TalleTiaVisitor.tourIndexByService.get(key) > index) {
                        TalleTiaVisitor.tourIndexByService.put(key, TalleTiaVisitor.tourIndexByService.get(key) - 1);
                    }
                }
            }
            TalleTiaVisitor.notifyDiscoveryUpdate();
        }
    }

}
