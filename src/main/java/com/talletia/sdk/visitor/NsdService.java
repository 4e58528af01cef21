package com.talletia.sdk.visitor;

import android.content.Context;

/**
 * Holds the shared NsdClientService
 *
 */
@SuppressWarnings("ALL")
public class NsdService {
    /**
     * One instance for the whole process, built from the first context passed in; later calls
     * ignore their context and return the same instance.
     */
    public static NsdClientService clientService;

    /**
     * Getter for the clientService
     *
     * @param context Context
     * @return NsdClientService
     */
    public static NsdClientService getClientService(Context context) {
        if (clientService == null) {
            clientService = new NsdClientService(context);
        }
        return clientService;
    }
}
