// Stand-in for Minecraft's World (class_1937): the entities in it, found by id.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1937 {
    public final List<class_1297> entities = new ArrayList<>();

    public class_1297 method_8469(int id) {
        for (class_1297 entity : entities) if (entity.id == id) return entity;
        return null;
    }
}
