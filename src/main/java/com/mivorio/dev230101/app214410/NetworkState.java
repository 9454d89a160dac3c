/*
 * Answers connectivity questions by scanning the network interfaces for one that is up and not
 * loopback. isWifiConnected also requires the interface name to start with "wl". Nothing is
 * cached, so each call lists the interfaces again.
 */
package com.mivorio.dev230101.app214410;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Network state as the machine's network interfaces report it. The loopback interface does not
 * count, as it is always up.
 */
public final class NetworkState {
    private NetworkState() {
    }

    public static boolean isAvailable() {
        return hasInterfaceUp(false);
    }

    // Wi-Fi interfaces are named wlan0, wlp2s0 and the like
    public static boolean isWifiConnected() {
        return hasInterfaceUp(true);
    }

    private static boolean hasInterfaceUp(boolean wifiOnly) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when it finds no interfaces. That case, like a
            // SocketException, gives false.
            if (interfaces != null) {
                for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                    // Example: an up "eth0" counts for isAvailable but not for isWifiConnected.
                    // "Up" means the interface is active, not that any host is reachable.
                    if (networkInterface.isUp() && !networkInterface.isLoopback() && ((!wifiOnly) || networkInterface.getName().startsWith("wl"))) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            // no interface can be listed
        }
        return false;
    }
}
