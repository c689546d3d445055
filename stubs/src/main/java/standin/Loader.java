// The stand-in for Fabric Loader's start: finds every fabric.mod.json on the class path and runs each `main`
// entrypoint's onInitialize, then each `client` entrypoint's onInitializeClient.
package standin;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

/**
 * Launches at most once per JVM; later calls return at once.
 */
public final class Loader {
    private static boolean launched;

    public static synchronized void launch() throws Exception {
        if (launched) return;
        launched = true;
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
            try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "main")) ((ModInitializer) create(name)).onInitialize();
        }
        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "client")) ((ClientModInitializer) create(name)).onInitializeClient();
        }
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        List<String> names = new ArrayList<>();
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        JsonArray list = entrypoints == null ? null : entrypoints.getAsJsonArray(kind);
        if (list != null) for (JsonElement e : list) names.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
        return names;
    }

    private static Object create(String name) throws Exception {
        // Only a bare class name works here; Fabric's default adapter also accepts Class::member
        // references, which Class.forName rejects.
        return Class.forName(name).getDeclaredConstructor().newInstance();
    }
}
