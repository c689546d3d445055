// Stand-in for Minecraft's client Main: starts the mod through the stand-in loader, then reads one host line at a time
// from standard input and plays it on the stand-in client (standin.Host), printing what the player would see.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.Host;

public final class Main {
    public static void main(String[] args) throws Exception {
        String username = "Player";
        // Only --username is read here; Minecraft's Main parses many more launch options, and any
        // others given are ignored.
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--username")) username = args[i + 1];
        Host.start(username);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Unlike Minecraft's Main, which starts the game client, this loops over input lines,
        // skipping blank ones and those starting with #, and prints a failing line's exception
        // instead of stopping.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                run(line);
            } catch (Exception e) {
                Host.print("[console] cannot run '" + line + "': " + e);
            }
        }
        Host.leave();
        System.exit(0);
    }

    private static void run(String line) throws Exception {
        String[] parts = line.split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        String[] words = rest.isEmpty() ? new String[0] : rest.split(" ");
        switch (parts[0]) {
            case "join" -> Host.join(rest);
            case "leave" -> Host.leave();
            case "game" -> Host.game(rest, false);
            case "gameoverlay" -> Host.game(rest, true);
            case "chat" -> Host.chat(words[0], rest.substring(words[0].length()).strip());
            case "title" -> Host.title(rest);
            case "subtitle" -> Host.subtitle(rest);
            case "actionbar" -> Host.actionbar(rest);
            case "player" -> {
                List<String> flags = List.of(words);
                boolean at = words.length >= 4 && words[1].matches("-?[\\d.]+");
                Host.player(words[0], at ? Double.parseDouble(words[1]) : 0, at ? Double.parseDouble(words[2]) : 0,
                        at ? Double.parseDouble(words[3]) : 0, flags.contains("sneaking"), flags.contains("invisible"));
            }
            case "gone" -> Host.gone(rest);
            case "tab" -> {
                int eq = rest.indexOf(" = ");
                Host.tab(eq < 0 ? rest : rest.substring(0, eq), eq < 0 ? null : rest.substring(eq + 3));
            }
            case "pop" -> Host.pop(words[0], words.length > 1 ? words[1] : "status");
            case "key" -> Host.press(rest);
            case "hold" -> Host.hold(rest);
            case "release" -> Host.release(rest);
            case "wait" -> Host.waitMs(Long.parseLong(rest));
            case "tick" -> Host.tick(rest.isEmpty() ? 1 : Integer.parseInt(rest));
            case "render" -> Host.render();
            case "screen" -> Host.screen();
            case "click" -> Host.click(rest);
            case "type" -> Host.type(Integer.parseInt(words[0].substring(1)), rest.substring(words[0].length() + 1));
            case "erase" -> Host.erase(Integer.parseInt(rest.substring(1)));
            case "scroll" -> Host.scroll(Double.parseDouble(rest));
            case "esc" -> Host.esc();
            case "command" -> Host.command(rest.startsWith("/") ? rest.substring(1) : rest);
            case "say" -> Host.say(rest);
            case "menu" -> Host.menu(rest);
            case "item" -> Host.item(Integer.parseInt(words[0]), words[1],
                    rest.substring(words[0].length() + words[1].length() + 2));
            case "dialog" -> dialog(rest);
            case "damage" -> Host.damage(Float.parseFloat(rest));
            case "move" -> Host.move(Double.parseDouble(words[0]), Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "die" -> Host.die();
            default -> throw new IllegalArgumentException("unknown line");
        }
    }

    /** dialog TITLE; text BODY; button LABEL | TOOLTIP | ARGS; ... */
    private static void dialog(String rest) {
        String[] pieces = rest.split(";");
        List<String> texts = new ArrayList<>();
        List<String[]> buttons = new ArrayList<>();
        for (int i = 1; i < pieces.length; i++) {
            String piece = pieces[i].strip();
            if (piece.startsWith("text ")) texts.add(piece.substring(5));
            else if (piece.startsWith("button ")) {
                String[] b = piece.substring(7).split("\\|");
                for (int j = 0; j < b.length; j++) b[j] = b[j].strip();
                buttons.add(b);
            }
        }
        Host.dialog(pieces[0].strip(), texts, buttons);
    }
}
