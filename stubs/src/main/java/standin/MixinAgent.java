// Stand-in for Mixin itself: a -javaagent that reads the mixin configs named by every fabric.mod.json on
// the class path and, through MixinTransformer, merges each mixin into its target class as that class loads.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * premain builds the whole target map before any class loads and hands it to one MixinTransformer;
 * any config or class that cannot be read stops the JVM.
 */
public final class MixinAgent {
    static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) {
        Map<String, List<ClassNode>> mixins;
        try {
            mixins = readMixins(ClassLoader.getSystemClassLoader());
        } catch (Exception e) {
            e.printStackTrace();
            throw halt("could not read the mixin configs: " + e);
        }
        inst.addTransformer(new MixinTransformer(mixins));
    }

    /** Target internal name to the mixin classes (read, never loaded) that go into it, in config order. */
    static Map<String, List<ClassNode>> readMixins(ClassLoader cl) throws IOException {
        Map<String, List<ClassNode>> byTarget = new LinkedHashMap<>();
        Set<String> configs = new HashSet<>();
        for (URL url : Collections.list(cl.getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (InputStream in = url.openStream()) {
                mod = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            if (!mod.has("mixins")) {
                continue;
            }
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                // An object entry's environment key is ignored, so a config that Fabric applies
                // only on a server is applied on this client as well.
                String config = entry.isJsonObject()
                        ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString();
                if (!configs.add(config)) {
                    continue; // the same mod seen twice on the class path
                }
                JsonObject cfg = JsonParser.parseString(
                        new String(resource(cl, config, "mixin config"), StandardCharsets.UTF_8)).getAsJsonObject();
                String pkg = cfg.get("package").getAsString();
                for (String list : new String[] {"mixins", "client"}) {
                    if (!cfg.has(list)) {
                        continue;
                    }
                    for (JsonElement name : cfg.getAsJsonArray(list)) {
                        String path = (pkg + "." + name.getAsString()).replace('.', '/');
                        ClassNode node = new ClassNode();
                        new ClassReader(resource(cl, path + ".class", "mixin class (config " + config + ")"))
                                .accept(node, 0);
                        AnnotationNode mixin = annotation(node.invisibleAnnotations, node.visibleAnnotations, MIXIN);
                        // Only class literals in value count as targets; a mixin naming them
                        // through the targets strings, which Mixin itself accepts, halts here.
                        if (mixin == null || value(mixin, "value") == null) {
                            throw halt("mixin " + dotted(path) + " (config " + config + ") has no @Mixin target");
                        }
                        for (Object target : (List<?>) value(mixin, "value")) {
                            byTarget.computeIfAbsent(((Type) target).getInternalName(), k -> new ArrayList<>())
                                    .add(node);
                        }
                    }
                }
            }
        }
        return byTarget;
    }

    private static byte[] resource(ClassLoader cl, String path, String what) throws IOException {
        try (InputStream in = cl.getResourceAsStream(path)) {
            if (in == null) {
                throw halt(what + " " + path + " is not on the class path");
            }
            return in.readAllBytes();
        }
    }

    /** The annotation of the given descriptor in either list, or null. */
    static AnnotationNode annotation(List<AnnotationNode> invisible, List<AnnotationNode> visible, String desc) {
        for (List<AnnotationNode> list : List.of(invisible == null ? List.<AnnotationNode>of() : invisible,
                visible == null ? List.<AnnotationNode>of() : visible)) {
            for (AnnotationNode a : list) {
                if (a.desc.equals(desc)) {
                    return a;
                }
            }
        }
        return null;
    }

    /** The value of an annotation attribute, or null when it is absent (left at its default). */
    static Object value(AnnotationNode a, String name) {
        if (a.values != null) {
            for (int i = 0; i < a.values.size(); i += 2) {
                if (a.values.get(i).equals(name)) {
                    return a.values.get(i + 1);
                }
            }
        }
        return null;
    }

    static String dotted(String internalName) {
        return internalName.replace('/', '.');
    }

    /** Prints the message and stops the JVM at once (a transformer's exceptions would be swallowed). */
    static RuntimeException halt(String message) {
        System.err.println("[mixin] " + message);
        System.err.flush();
        Runtime.getRuntime().halt(1);
        return new IllegalStateException(message);
    }
}
