/*
 * Reports whether the device has at least one network interface that is up and is not loopback.
 * Any interface that qualifies is enough; the failure case is handled in the same method.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            // Collections.list copies the Enumeration of interfaces into a list so that the
            // for-each loop can walk it. The loop stops at the first interface that qualifies.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A SocketException is printed and then falls through to false, the same answer as
            // when no interface qualifies.
            e.printStackTrace();
        }
        return false;
    }
}
