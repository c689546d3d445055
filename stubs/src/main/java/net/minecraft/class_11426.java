// Stand-in for Minecraft's MultiActionDialog (class_11426): a title, body texts and action buttons.
package net.minecraft;

import java.util.List;

public record class_11426(class_2561 title, List<class_2561> body, List<class_11519> comp_4317) implements class_11419 {
}
