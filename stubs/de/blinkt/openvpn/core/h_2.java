// Stand-in for the OpenVPN library's log item.
package de.blinkt.openvpn.core;

public class h_2 {
    private final String message;

    public h_2(String message) { this.message = message; }

    @Override
    public String toString() { return message; }
}
