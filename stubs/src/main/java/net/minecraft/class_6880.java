// Stand-in for Minecraft's RegistryEntry (class_6880): a value with its id.
package net.minecraft;

public record class_6880<T>(T value, class_2960 id) {
    public boolean method_40226(class_2960 id) { return this.id.equals(id); }
}
