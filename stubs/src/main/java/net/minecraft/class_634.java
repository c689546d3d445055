// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): what goes to the server, the tab list and the packet
// handlers the mod's mixins hook.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.Host;

public class class_634 extends class_8673 {
    public final List<String> sent = new ArrayList<>();
    public final Map<UUID, class_640> playerList = new LinkedHashMap<>();
    private final class_702 particleManager = new class_702();

    public class_634(class_2535 connection) { super(connection); }

    /**
     * Records and prints the command, where Minecraft's handler sends it to the server as a
     * packet.
     */
    public void method_45730(String command) {
        sent.add("/" + command);
        Host.print("[server] /" + command);
    }

    public void method_45729(String message) {
        sent.add(message);
        Host.print("[server] " + message);
    }

    public Collection<class_640> method_2880() { return playerList.values(); }

    public class_640 method_2871(UUID id) { return playerList.get(id); }

    public void method_34083(class_5904 packet) { class_310.method_1551().field_1705.method_34004(packet.comp_2281()); }

    public void method_34082(class_5903 packet) { class_310.method_1551().field_1705.method_34002(packet.comp_2280()); }

    public void method_34076(class_5894 packet) { class_310.method_1551().field_1705.method_1758(packet.comp_2279(), false); }

    public void method_11148(class_2663 packet) {
        class_1297 entity = packet.method_11469(class_310.method_1551().field_1687);
        if (entity != null && packet.method_11470() == 35) {
            particleManager.method_3051(entity, class_2398.field_11220, 30);
        }
    }

    /**
     * This handler and the next two do nothing, unlike Minecraft's handlers for these packets.
     */
    public void method_11125(class_2765 packet) {
    }

    public void method_11146(class_2767 packet) {
    }

    public void method_11077(class_2675 packet) {
    }
}
