/*
 * Reports whether any network interface other than loopback is up, without needing a Context. An
 * interface being up does not show that a given server can be reached.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
