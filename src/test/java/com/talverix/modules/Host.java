/*
 * Plays the host around the native modules: the JavaScript side, Android's NSD service and the
 * main looper. The React context answers getJSModule with an emitter that records each event name
 * in events. The modules are created once from RNModulesPackage, and the visitor wrapper is taken
 * by index. service builds an NSD announcement. found reports it to the discovery listeners
 * registered for TYPE and then answers resolves until none are left. lost reports a loss.
 * loopUntil advances the main looper in step with real time, so delayed posts and background
 * threads run together.
 */
package com.talverix.modules;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * The host's part around the modules, as the app and Android would play it: the JavaScript side,
 * which gets the emitted events, Android's NSD daemon and its main loop.
 */
class Host {
    /**
     * Discovery listeners are looked up under this exact type, so services announced with another
     * type reach found and lost only through a listener registered for it.
     */
    static final String TYPE = "_live_tours_service._tcp.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized, since events can be added on other threads while a test reads the list.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final ReactApplicationContext context = new ReactApplicationContext(app) {
        // Any interface asked for gets the same lambda; Class.cast throws for one that is not
        // RCTDeviceEventEmitter.
        @Override
        public <T> T getJSModule(Class<T> jsInterface) {
            return jsInterface.cast((DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> {
                System.out.println("[JS event] " + name + " " + data);
                events.add(name);
            });
        }
    };
    final List<NativeModule> modules = new RNModulesPackage().createNativeModules(context);
    final RNTalleTiaVisitorWrapper visitor = (RNTalleTiaVisitorWrapper) modules.get(1);
    /**
     * Shadow of the app's NsdManager, used to reach the listeners the module registers.
     */
    final ShadowNsdManager nsd = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));

    static NsdServiceInfo service(String name, String type, String host, String guide, String tour, String packages) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        info.setHost(InetAddress.getByName(host));
        // Guide and tour attributes are set together and only when a guide is given, so a null
        // guide yields an announcement without them.
        if (guide != null) {
            info.setAttribute("g", guide);
            info.setAttribute("t", tour);
        }
        if (packages != null) {
            info.setAttribute("p", packages);
        }
        return info;
    }

    /**
     * NSD finds the services, then answers each resolve, forgetting its listener first as Android does.
     */
    void found(NsdServiceInfo... services) throws Exception {
        // First every discovery listener hears of each service, which is when the module may start
        // resolving them.
        for (NsdServiceInfo service : services) {
            for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(TYPE)) {
                listener.onServiceFound(service);
            }
        }
        // The shadow's removal method is private, so it is reached through reflection.
        Method forget = ShadowNsdManager.class.getDeclaredMethod("removeResolveListener", NsdManager.ResolveListener.class);
        forget.setAccessible(true);
        // Repeats until a full pass answers nothing, so resolves the module starts from inside an
        // onServiceResolved call are answered too.
        for (boolean answered = true; answered; ) {
            answered = false;
            for (NsdServiceInfo service : services) {
                List<NsdManager.ResolveListener> resolving = nsd.getResolveListeners(service);
                // The shadow returns null for a service with no resolve in progress, which is
                // treated as an empty list.
                for (NsdManager.ResolveListener listener : resolving == null ? List.<NsdManager.ResolveListener>of() : resolving) {
                    // Each listener is removed before its callback, so it is answered only once,
                    // and one registered again during the callback waits for the next pass.
                    forget.invoke(nsd, listener);
                    listener.onServiceResolved(service);
                    answered = true;
                }
            }
        }
    }

    void lost(NsdServiceInfo service) {
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(TYPE)) {
            listener.onServiceLost(service);
        }
    }

    /**
     * Runs Android's main loop, its clock in step with the real one, until done or the time limit.
     */
    static boolean loopUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // Each turn sleeps 50 ms of real time and then idles the looper by 50 ms, so work posted
        // with a delay fires about when it would on a device.
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The condition is checked once more, so it counts as met even if it became true at the
        // deadline.
        return done.getAsBoolean();
    }
}
