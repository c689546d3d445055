package com.welvalin.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Whether the connected server is DonutSMP, which decides if the mod runs at all for this session.
 * <p>
 * The mod is built to operate exclusively on {@code donutsmp.net}. On any other server its keybinds,
 * controllers and chat hooks stay inert (pressing a keybind just shows
 * {@code "You cannot use this mod on other servers!"}). This flag is set on join
 * (see {@link WelvaLinClient}) and cleared on disconnect, so the rest of the mod can gate on it
 * via {@link #isEnabledForServer()}.
 */
@Environment(EnvType.CLIENT)
public final class DonutServerState {

    private DonutServerState() {}

    /** Set on join and cleared on disconnect; read from several event callbacks. */
    private static volatile boolean enabledForServer = false;

    /**
     * Reading a volatile field means event callbacks on other threads see the latest value from
     * join or disconnect.
     */
    public static boolean isEnabledForServer() { return enabledForServer; }

    /**
     * {@code true} if the server address is DonutSMP: lowercased, with any path and {@code :port}
     * stripped, the host must be {@code donutsmp.net} or one of its subdomains.
     */
    public static boolean isDonutAddress(String address) {
        // A null address, for example when no address is known, never matches, so the mod stays
        // off.
        if (address == null) return false;
        String host = address.toLowerCase(Locale.ROOT).trim();

        // Only take the host segment (drop any path), then strip everything after the last ':'.
        int slash = host.indexOf('/');
        // Cut at the first slash, then at the last colon: "Play.DonutSMP.net:25565/x" becomes
        // "play.donutsmp.net".
        if (slash >= 0) host = host.substring(0, slash);
        // With lastIndexOf only the text after the final colon is dropped; a host with no port and
        // no colon stays as it is.
        int colon = host.lastIndexOf(':');
        if (colon >= 0) host = host.substring(0, colon);

        // The dot in ".donutsmp.net" keeps look-alike hosts such as "fakedonutsmp.net" from
        // matching, while every subdomain still does.
        return host.equals("donutsmp.net")
                || host.endsWith(".donutsmp.net");
    }

    /** Evaluate {@code address} at join time and store the result for the session. */
    public static void onJoin(String address) {
        // Always overwrites the stored value, so joining a different server turns the mod off
        // without waiting for a disconnect.
        enabledForServer = isDonutAddress(address);
    }

    /** Reset on disconnect so a later join re-evaluates from scratch. */
    public static void onDisconnect() {
        enabledForServer = false;
    }
}
