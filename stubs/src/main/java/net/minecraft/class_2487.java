// Stand-in for Minecraft's NbtCompound (class_2487): string values by key.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class class_2487 {
    private final Map<String, String> strings = new HashMap<>();

    public void putString(String key, String value) { strings.put(key, value); }

    public Optional<String> method_10558(String key) { return Optional.ofNullable(strings.get(key)); }
}
