/*
 * Discovers network services of one tour type through Android's NsdManager, resolves them one at a
 * time, and reports each resolved tour and each lost service to one client listener. A found
 * service is resolved at once when no resolve is running and is queued otherwise. The resolve
 * listener then drains the queue through resolveNext, and the resolving flag keeps resolves
 * strictly one after another. Found services, resolved names and the queue are shared by the
 * discovery and resolve callbacks, and all three are reset when discovery stops.
 */
package com.talletia.sdk.visitor;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.talletia.sdk.visitor.models.AvailableTour;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class NsdClientService {

    /**
     * Android's NSD (Network Service Discovery)
     */
    public NsdManager nsdManager;
    /**
     * startListening sets this to true before the system confirms discovery, so isListening
     * reports true while discovery is still starting; the discovery callbacks later set it again.
     */
    public AtomicBoolean listening = new AtomicBoolean(false);

    /**
     * Hold resolved names
     */
    public Set<String> resolvedNames = new HashSet<>();

    /**
     * Hold pending services
     */
    public ConcurrentLinkedQueue<NsdServiceInfo> pendingServices = new ConcurrentLinkedQueue<>();

    /**
     * Resolving flag
     */
    public AtomicBoolean resolving = new AtomicBoolean(false);

    /**
     * Discovered devices
     */
    public List<NsdServiceInfo> foundServices = new ArrayList<>();

    /**
     * Discovery Listener
     */
    public NsdManager.DiscoveryListener discoveryListener;

    /**
     * Resolve Listener
     */
    public NsdManager.ResolveListener resolveListener;

    /**
     * Client listener
     */
    public NsdClientListener clientListener = null;

    /**
     * Client Listener
     */
    public interface NsdClientListener {
        /**
         * Called only after a successful resolve that carries all three required attributes, and
         * at most once per service name until that name is lost or discovery stops.
         */
        void foundDevice(NsdServiceInfo service, AvailableTour availableTour);

        /**
         * Called for every lost service of the tour type with a matching name, including names
         * that were never reported as found.
         */
        void lostDevice(NsdServiceInfo service);

        /**
         * Called after the queue, found services and resolved names have been emptied.
         */
        void stoppedListening();

        void startedListening();
    }

    /**
     * Initializes Discovery listener
     */
    public final void initDiscoveryListener() {
        // stopServiceDiscovery must receive the same listener that started discovery, so the
        // running discovery is stopped with the old listener before it is replaced.
        if (discoveryListener != null && isListening()) {
            stopListening();
        }
        discoveryListener = new NsdManager.DiscoveryListener() {

            // Runs once the system confirms discovery; the flag is already true if startListening
            // began it.
            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d("NSD_CLIENT_SERVICE_TAG", "Service discovery started");
                listening.set(true);
                if (clientListener != null) {
                    clientListener.startedListening();
                }
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Log.d("NSD_CLIENT_SERVICE_TAG", "Service discovery success: " + service);
                // Only the tour service type is handled, and its name must also contain the
                // expected marker; other names of that type are skipped without a log.
                if (!service.getServiceType().equals("_live_tours_service._tcp.")) {
                    Log.d("NSD_CLIENT_SERVICE_TAG", "Unknown Service Type: " + service.getServiceType());
                } else if (service.getServiceName().contains("TalleTiaService")) {
                    // compareAndSet lets only one caller start a resolve. Services found while a
                    // resolve is running wait in the queue until resolveNext takes them.
                    if (resolving.compareAndSet(false, true)) {
                        nsdManager.resolveService(service, resolveListener);
                    } else {
                        pendingServices.add(service);
                    }
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                // When the network service is no longer available.
                if (service.getServiceType().equals("_live_tours_service._tcp.") && service.getServiceName().contains("TalleTiaService")) {
                    Log.e("NSD_CLIENT_SERVICE_TAG", "service lost: " + service);
                    // Queued entries for the lost name are dropped so it is not resolved later.
                    // The name is then removed from found services and resolved names, so it can
                    // be reported again if it reappears.
                    Iterator<NsdServiceInfo> it = pendingServices.iterator();
                    while (it.hasNext()) {
                        if (it.next().getServiceName().equals(service.getServiceName())) {
                            it.remove();
                        }
                    }
                    synchronized (foundServices) {
                        Iterator<NsdServiceInfo> it2 = foundServices.iterator();
                        while (it2.hasNext()) {
                            if (it2.next().getServiceName().equals(service.getServiceName())) {
                                it2.remove();
                            }
                        }
                    }
                    synchronized (resolvedNames) {
                        resolvedNames.remove(service.getServiceName());
                    }
                    // The client hears of the loss whether or not the service was ever resolved,
                    // so the receiving side must tolerate unknown names.
                    if (clientListener != null) {
                        clientListener.lostDevice(service);
                    }
                } else {
                    Log.d("NSD_CLIENT_SERVICE_TAG", "unknown service lost: " + service);
                }

            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i("NSD_CLIENT_SERVICE_TAG", "Discovery stopped: " + serviceType);
                listening.set(false);
                // Clear pending resolves
                Iterator<NsdServiceInfo> it = pendingServices.iterator();
                while (it.hasNext()) {
                    it.next();
                    it.remove();
                }
                // Found services and resolved names are emptied under their locks, so the next
                // discovery starts fresh and every service can be reported again.
                synchronized (foundServices) {
                    // Clear found devices
                    Iterator<NsdServiceInfo> it2 = foundServices.iterator();
                    while (it2.hasNext()) {
                        it2.next();
                        it2.remove();
                    }
                }
                synchronized (resolvedNames) {
                    // Clear resolved names
                    resolvedNames.clear();
                }
                if (clientListener != null) {
                    clientListener.stoppedListening();
                }
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e("NSD_CLIENT_SERVICE_TAG", "Discovery failed: Error code: " + errorCode);
                // After a failed start the listener is handed back and the flag cleared, so a
                // later startListening can try again.
                nsdManager.stopServiceDiscovery(this);
                listening.set(false);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e("NSD_CLIENT_SERVICE_TAG", "Discovery failed: Error code: " + errorCode);
                nsdManager.stopServiceDiscovery(this);
                // The flag is left true after a failed stop, so isListening still reports
                // discovery as active and stopListening can be called again.
                listening.set(true);
            }
        };
    }

    /**
     * Initializes Resolve Listener
     */
    public final void initResolveListener() {
        resolveListener = new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e("NSD_CLIENT_SERVICE_TAG", "Resolve failed: " + errorCode);
                // A failed resolve still moves the queue on; without this the resolving flag would
                // stay set and no later service would ever be resolved.
                resolveNext(NsdClientService.this);
            }

            @Override
            public void onServiceResolved(final NsdServiceInfo serviceInfo) {
                Log.e("NSD_CLIENT_SERVICE_TAG", "Resolve Succeeded: " + serviceInfo);
                // A name already resolved is neither stored nor reported again, but the queue
                // still moves on below.
                if (!resolvedNames.contains(serviceInfo.getServiceName())) {
                    resolvedNames.add(serviceInfo.getServiceName());
                    // add to found
                    foundServices.add(serviceInfo);

                    if (clientListener != null) {
                        String deviceIp = null;
                        // The host may be null, and then the tour gets a null address;
                        // upper-casing only changes the letters in an address, such as hex digits
                        // in IPv6.
                        if (serviceInfo.getHost() != null) {
                            deviceIp = serviceInfo.getHost().getHostAddress().toUpperCase();
                        }
                        Map<String, byte[]> attributes = serviceInfo.getAttributes();
                        AvailableTour availableTour = null;
                        // A tour is built only when all three attributes are present, and their
                        // bytes are decoded with the platform default charset. Without them the
                        // service stays in found services and resolved names, but the client hears
                        // nothing.
                        if (attributes.containsKey("g") && attributes.containsKey("t") && attributes.containsKey("p")) {
                            availableTour = new AvailableTour(
                                    new String(attributes.get("g")),
                                    new String(attributes.get("t")),
                                    new String(attributes.get("p")),
                                    deviceIp);
                        }
                        if (availableTour != null) {
                            // Notify device found
                            clientListener.foundDevice(serviceInfo, availableTour);
                        }
                    }
                }
                // Runs after every successful resolve, duplicates included, so the chain of queued
                // resolves continues.
                resolveNext(NsdClientService.this);
            }
        };
    }

    /**
     * Constructor
     *
     * @param context Context
     */
    public NsdClientService(Context context) {
        // Both listeners are created once here. The resolve listener comes first, so it exists
        // before discovery can request a resolve.
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        //Init listeners
        initResolveListener();
        initDiscoveryListener();
    }

    /**
     * Check if service is listening
     *
     * @return boolean
     */
    public boolean isListening() {
        return listening.get();
    }

    /**
     * Removes client listener
     */
    public void removeClientListener() {
        clientListener = null;
    }

    /**
     * Set client listener
     *
     * @param clientListener NsdClientListener
     */
    public void setClientListener(NsdClientListener clientListener) {
        this.clientListener = clientListener;
    }


    /**
     * Start listening
     */
    public void startListening() {
        // The flag is set before discoverServices, so a second call made while discovery is
        // starting does not register the same listener twice.
        if (!isListening()) {
            // Set listening
            listening.set(true);
            // Start listening
            nsdManager.discoverServices("_live_tours_service._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        }
    }

    /**
     * Stop listening
     */
    public void stopListening() {
        // Clearing the flag first stops a repeated call from stopping twice; onDiscoveryStopped
        // later clears it again and resets the shared state.
        if (isListening()) {
            listening.set(false);
            nsdManager.stopServiceDiscovery(discoveryListener);
        }
    }

    /**
     * Resolves the next pending service, or clears the resolving flag when none is left
     */
    public static void resolveNext(NsdClientService service) {
        // poll removes the head of the queue or returns null when it is empty. With A and B
        // queued, successive callbacks resolve A, then B, then clear the flag, so the next found
        // service is resolved directly.
        NsdServiceInfo serviceInfo = service.pendingServices.poll();
        if (serviceInfo != null) {
            service.nsdManager.resolveService(serviceInfo, service.resolveListener);
        } else {
            service.resolving.set(false);
        }
    }
}
