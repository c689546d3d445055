// Stand-in for Minecraft's DialogButtonData (class_11520): label, optional tooltip, width.
package net.minecraft;

import java.util.Optional;

public record class_11520(class_2561 comp_4298, Optional<class_2561> comp_4299, int width) {
}
