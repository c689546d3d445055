// The stand-in host's controls: each host event the console's lines name (join, messages, packets, players, keys,
// ticks, frames, clicks, typing, menus, dialogs), played on the stand-in client as the game would, and what the
// player would see printed as lines (kept for the tests too).
package standin;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.*;

/**
 * Static shared state serves every call: one client, renderer, player list and container, plus a
 * sync id that rises with each menu, so the player, tab, title, damage, move and menu calls expect
 * a joined world, and output keeps each printed line until clearOutput.
 */
public final class Host {
    private static final List<String> OUT = new ArrayList<>();
    private static final class_310 CLIENT = class_310.method_1551();
    private static final class_1007 PLAYER_RENDERER = new class_1007();
    private static final class_355 PLAYER_LIST = new class_355();
    private static final class_1263 CONTAINER = new class_1263() { };
    private static int syncId = 1;

    private Host() { }

    // ---- output ----

    public static synchronized void print(String line) {
        OUT.add(line);
        System.out.println(line);
    }

    /** Every line printed so far. */
    public static synchronized List<String> output() { return new ArrayList<>(OUT); }

    public static synchronized void clearOutput() { OUT.clear(); }

    /** A text's runs, each colour change written as {#RRGGBB} ({} back to none). */
    public static String format(class_2561 text) {
        StringBuilder out = new StringBuilder();
        String[] last = {""};
        text.method_27658((style, run) -> {
            String colour = style.method_10973() == null ? ""
                    : String.format("#%06X", style.method_10973().method_27716() & 0xFFFFFF);
            if (!colour.equals(last[0])) out.append('{').append(colour).append('}');
            last[0] = colour;
            out.append(run);
            return Optional.empty();
        }, class_2583.field_24360);
        return out.toString();
    }

    public static String name(class_437 screen) {
        return screen.getClass().getSimpleName() + " '" + screen.getTitle().getString() + "'";
    }

    /** Typed text: § codes start styled runs (0-9 a-f colours, l bold, r reset). */
    public static class_2561 parse(String typed) {
        class_5250 root = class_2561.method_43473();
        class_2583 style = class_2583.field_24360;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < typed.length(); i++) {
            char c = typed.charAt(i);
            if (c != '§' || i + 1 >= typed.length()) { run.append(c); continue; }
            if (!run.isEmpty()) root.method_10852(class_2561.method_43470(run.toString()).method_10862(style));
            run.setLength(0);
            char code = Character.toLowerCase(typed.charAt(++i));
            int index = "0123456789abcdef".indexOf(code);
            if (index >= 0) style = class_2583.field_24360.method_36139(LEGACY[index]);
            else if (code == 'l') style = style.withFormatting(class_124.field_1067);
            else if (code == 'r') style = class_2583.field_24360;
        }
        if (!run.isEmpty()) root.method_10852(class_2561.method_43470(run.toString()).method_10862(style));
        return root;
    }

    private static final int[] LEGACY = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00,
            0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    // ---- start, connection ----

    /** Starts the mod as Fabric would, with the given session name. */
    public static void start(String username) throws Exception {
        CLIENT.session = new class_320(username);
        Loader.launch();
        ClientCommandRegistrationCallback.EVENT.invoker().register(ClientCommandManager.DISPATCHER, new class_7157());
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public static GameProfile profile(String name) { return new GameProfile(offlineId(name), name); }

    public static void join(String address) {
        if (CLIENT.networkHandler != null) leave();
        String[] hostPort = address.split(":");
        CLIENT.serverEntry = new class_642(address);
        CLIENT.networkHandler = new class_634(new class_2535(hostPort[0],
                hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 25565));
        CLIENT.field_1687 = new class_638();
        CLIENT.field_1724 = new class_746(profile(CLIENT.session.method_1676()));
        CLIENT.field_1687.entities.add(CLIENT.field_1724);
        print("[server] connected to " + address);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(CLIENT.networkHandler, new net.fabricmc.fabric.api.networking.v1.PacketSender() { }, CLIENT);
    }

    public static void leave() {
        if (CLIENT.networkHandler == null) return;
        if (CLIENT.field_1755 != null) CLIENT.method_1507(null);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(CLIENT.networkHandler, CLIENT);
        CLIENT.networkHandler = null;
        CLIENT.serverEntry = null;
        CLIENT.field_1687 = null;
        CLIENT.field_1724 = null;
        print("[server] disconnected");
    }

    /** What was sent to the server since the join. */
    public static List<String> sent() { return CLIENT.networkHandler == null ? List.of() : CLIENT.networkHandler.sent; }

    // ---- messages and packets ----

    public static void game(String text, boolean overlay) {
        class_2561 message = parse(text);
        // Only ALLOW_GAME fires here; listeners on Fabric's MODIFY_GAME, GAME and GAME_CANCELED
        // events never run, whereas the real client passes each game message through those too.
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, overlay)) return;
        if (overlay) CLIENT.field_1705.method_1758(message, false);
        else CLIENT.field_1705.method_1743().method_1812(message);
    }

    public static void chat(String sender, String text) {
        class_2561 message = parse("<" + sender + "> " + text);
        // Only ALLOW_CHAT fires; Fabric's CHAT and CHAT_CANCELED listeners are never called here,
        // unlike in the game.
        if (ClientReceiveMessageEvents.ALLOW_CHAT.invoker().allowReceiveChatMessage(message, new class_7471(),
                profile(sender), new class_2556.class_7602(), Instant.now())) {
            CLIENT.field_1705.method_1743().method_1812(message);
        }
    }

    public static void title(String text) { handler().method_34083(new class_5904(parse(text))); }

    public static void subtitle(String text) { handler().method_34082(new class_5903(parse(text))); }

    public static void actionbar(String text) { handler().method_34076(new class_5894(parse(text))); }

    private static class_634 handler() {
        if (CLIENT.networkHandler == null) throw new IllegalStateException("not connected");
        return CLIENT.networkHandler;
    }

    // ---- players ----

    public static void player(String name, double x, double y, double z, boolean sneaking, boolean invisible) {
        gone(name);
        class_745 player = new class_745(profile(name));
        player.x = x;
        player.y = y;
        player.z = z;
        player.sneaking = sneaking;
        player.invisible = invisible;
        CLIENT.field_1687.entities.add(player);
        handler().playerList.put(player.method_5667(), new class_640(player.method_7334(), null));
    }

    public static void gone(String name) {
        class_742 player = find(name);
        if (player != null) CLIENT.field_1687.entities.remove(player);
        handler().playerList.remove(offlineId(name));
    }

    public static void tab(String name, String display) {
        handler().playerList.put(offlineId(name), new class_640(profile(name), display == null ? null : parse(display)));
    }

    private static class_742 find(String name) {
        for (class_742 p : CLIENT.field_1687.method_18456()) if (p.method_7334().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** A totem pop of a player, seen through one packet kind: status, entitysound, sound or particle. */
    public static void pop(String name, String kind) {
        class_742 p = find(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " in view");
        class_6880<class_3414> totem = new class_6880<>(class_3417.field_14931, class_3417.field_14931.comp_3319());
        switch (kind) {
            case "status" -> handler().method_11148(new class_2663(p.id, (byte) 35));
            case "entitysound" -> handler().method_11125(new class_2765(totem, p.id));
            case "sound" -> handler().method_11146(new class_2767(totem, p.x, p.y, p.z));
            case "particle" -> handler().method_11077(new class_2675(class_2398.field_11220, p.x, p.y, p.z));
            default -> throw new IllegalArgumentException("unknown pop kind " + kind);
        }
    }

    public static void damage(float hp) { CLIENT.field_1724.health = Math.max(0, CLIENT.field_1724.health - hp); }

    public static void move(double x, double y, double z) {
        CLIENT.field_1724.x = x;
        CLIENT.field_1724.y = y;
        CLIENT.field_1724.z = z;
    }

    public static void die() { CLIENT.field_1724.health = 0; }

    // ---- keys and time ----

    /** The binding on a key, by its letter (GLFW's codes for letters are their upper-case ASCII). */
    private static class_304 key(String key) {
        int code = Character.toUpperCase(key.charAt(0));
        for (class_304 b : KeyBindingHelper.BINDINGS) if (b.code == code) return b;
        throw new IllegalArgumentException("no key binding on " + key);
    }

    /** One press, handled by the next tick as in the game. */
    public static void press(String k) {
        key(k).press();
        tick(1);
    }

    public static void hold(String k) { key(k).setPressed(true); }

    public static void release(String k) { key(k).setPressed(false); }

    public static void tick(int n) {
        // Only END_CLIENT_TICK fires each tick; Fabric's START_CLIENT_TICK listeners and both
        // world tick events never run here, unlike in the game.
        for (int i = 0; i < n; i++) {
            CLIENT.runTasks();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(CLIENT);
        }
    }

    /** Runs a tick every 50 ms of real time for ms milliseconds. */
    public static void waitMs(long ms) throws InterruptedException {
        long start = System.currentTimeMillis();
        for (long next = start + 50; next <= start + ms; next += 50) {
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            tick(1);
        }
    }

    // ---- frames ----

    public static void render() {
        class_332 hud = new class_332();
        HudElementRegistry.ELEMENTS.values().forEach(e -> e.render(hud, new class_9779()));
        class_329 h = CLIENT.field_1705;
        if (h.title != null) print("[hud] title " + format(h.title));
        if (h.subtitle != null) print("[hud] subtitle " + format(h.subtitle));
        if (h.overlay != null) print("[hud] actionbar " + format(h.overlay));
        hud.drawn.forEach(line -> print("[hud] " + line));
        class_437 screen = CLIENT.field_1755;
        if (screen != null) {
            class_332 context = new class_332();
            // Only Fabric's afterRender screen event fires; beforeRender listeners are never
            // called here, unlike in the game.
            screen.method_25394(context, 0, 0, 0);
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, context, 0, 0, 0);
            context.drawn.forEach(line -> print("[screen] " + line));
        }
        if (CLIENT.field_1687 == null) return;
        class_11659 queue = new class_11659();
        for (class_742 p : CLIENT.field_1687.method_18456()) {
            if (p == CLIENT.field_1724) continue;
            double distance = p.method_5649(CLIENT.field_1724.x, CLIENT.field_1724.y, CLIENT.field_1724.z);
            if (!PLAYER_RENDERER.method_74935(p, distance)) continue;
            class_10055 state = new class_10055();
            state.field_53528 = p.id;
            state.field_53337 = p.method_5476();
            state.field_53338 = new class_243(p.x, p.y + 2.0, p.z);
            state.field_53334 = p.sneaking;
            state.field_61820 = 0xF000F0;
            state.field_53332 = distance;
            PLAYER_RENDERER.method_4213(state, new class_4587(), queue, new class_12075());
        }
        for (class_640 entry : handler().method_2880()) print("[tab] " + format(PLAYER_LIST.method_1918(entry)));
    }

    // ---- screens ----

    /** The open screen's widgets, depth first. */
    public static List<class_339> widgets() {
        List<class_339> out = new ArrayList<>();
        if (CLIENT.field_1755 != null) collect(CLIENT.field_1755.method_25396(), out);
        return out;
    }

    private static void collect(List<? extends class_364> elements, List<class_339> out) {
        for (class_364 e : elements) {
            if (e instanceof class_339 w) out.add(w);
            if (e instanceof class_4069 parent) collect(parent.method_25396(), out);
        }
    }

    public static void screen() {
        if (CLIENT.field_1755 == null) { print("[screen] none"); return; }
        print("[screen] " + name(CLIENT.field_1755));
        List<class_339> widgets = widgets();
        for (int i = 0; i < widgets.size(); i++) {
            class_339 w = widgets.get(i);
            print(String.format("[screen] #%d %s '%s'%s at %d,%d %dx%d%s%s", i, w.getClass().getSimpleName(),
                    format(w.method_25369()), w instanceof class_342 f ? " text='" + f.method_1882() + "'" : "",
                    w.method_46426(), w.method_46427(), w.method_25368(), w.method_25364(),
                    w.field_22763 ? "" : " inactive", w.field_22764 ? "" : " hidden"));
        }
    }

    /** Clicks the first active, visible widget whose message is the label, or widget #N. */
    public static void click(String label) {
        class_339 target = null;
        List<class_339> widgets = widgets();
        if (label.matches("#\\d+")) target = widgets.get(Integer.parseInt(label.substring(1)));
        else for (class_339 w : widgets) {
            if (w.field_22763 && w.field_22764 && w.method_25369().getString().equals(label)) { target = w; break; }
        }
        if (target == null) throw new IllegalArgumentException("no widget " + label);
        double x = target.method_46426() + target.method_25368() / 2.0, y = target.method_46427() + target.method_25364() / 2.0;
        CLIENT.field_1755.method_25402(new class_11909(x, y, new class_11910(0, 0)), false);
    }

    public static void type(int index, String text) {
        class_339 w = widgets().get(index);
        for (char c : text.toCharArray()) w.charTyped(c);
    }

    /** Empties text field N as select-all and Backspace would. */
    public static void erase(int index) { ((class_342) widgets().get(index)).erase(); }

    public static void scroll(double amount) {
        class_437 s = CLIENT.field_1755;
        s.method_25401(s.field_22789 / 2.0, s.field_22790 / 2.0, 0, amount);
        s.method_25394(new class_332(), 0, 0, 0); // the next frame lays the scrolled widgets out
    }

    public static void esc() { if (CLIENT.field_1755 != null) CLIENT.field_1755.method_25419(); }

    // ---- commands and chat ----

    public static void command(String text) {
        if (ClientCommandManager.DISPATCHER.execute(text, new FabricClientCommandSource()) < 0) handler().method_45730(text);
    }

    public static void say(String text) { handler().method_45729(text); }

    // ---- menus and dialogs ----

    /** The server opens a six-row container, above the player's inventory. */
    public static void menu(String title) {
        class_1703 menu = new class_1703(syncId++);
        for (int i = 0; i < 54; i++) menu.field_7761.add(new class_1735(CONTAINER, i));
        for (int i = 0; i < 36; i++) menu.field_7761.add(new class_1735(CLIENT.field_1724.method_31548(), 54 + i));
        CLIENT.method_1507(new class_465<>(menu, parse(title)));
    }

    public static void item(int slot, String item, String nameAndLore) {
        if (!(CLIENT.field_1755 instanceof class_465<?> screen)) throw new IllegalStateException("no menu open");
        String[] parts = nameAndLore.split("\\|");
        List<class_2561> lore = Arrays.stream(parts).skip(1).map(Host::parse).toList();
        screen.method_17577().field_7761.get(slot).stack =
                new class_1799(class_1802.byName(item), 1, parse(parts[0]), new class_9290(lore));
    }

    /** A multi-action dialog: body texts, and buttons each with a label, a tooltip and action arguments. */
    public static void dialog(String title, List<String> texts, List<String[]> buttons) {
        List<class_11519> actions = new ArrayList<>();
        for (String[] b : buttons) {
            Optional<class_2561> tooltip = b.length > 1 && !b[1].isBlank()
                    ? Optional.of(parse(b[1].replace("\\n", "\n"))) : Optional.empty();
            class_2487 args = new class_2487();
            if (b.length > 2) args.putString("args", b[2]);
            actions.add(new class_11519(new class_11520(parse(b[0]), tooltip, 150),
                    Optional.of(new class_11524(class_2960.method_60655("minecraft", "custom"), Optional.of(args)))));
        }
        CLIENT.method_1507(new class_11473<>(new class_11426(parse(title), texts.stream().map(Host::parse).toList(), actions)));
    }
}
