package com.evratra.rembrowse.engine;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Asks the system for Android runtime permissions and reports the result through a callback.
 */
public interface AndroidPermissionRequester {

    interface Pending {
        void cancel();
    }

    boolean isGranted(String permission);

    /**
     * Returns a Pending so the caller can cancel a request still in flight.
     */
    Pending request(List permissions, Function1 function1);
}
