// Stand-in for Minecraft's ClientConnection (class_2535): the remote address.
package net.minecraft;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class class_2535 {
    private final SocketAddress address;

    public class_2535(String host, int port) { this.address = InetSocketAddress.createUnresolved(host, port); }

    public SocketAddress method_10755() { return address; }
}
