// Stand-in for Minecraft's DynamicCustomDialogAction (class_11524): an id and NBT additions.
package net.minecraft;

import java.util.Optional;

public record class_11524(class_2960 id, Optional<class_2487> comp_4398) implements class_11521 {
}
