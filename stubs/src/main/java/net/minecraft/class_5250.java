// Stand-in for Minecraft's MutableText (class_5250): literal content, a style and siblings; the setters change
// this text and return it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String content;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String content) { this.content = content; }

    public String content() { return content; }

    @Override public String getString() {
        StringBuilder out = new StringBuilder();
        method_27658((s, run) -> { out.append(run); return Optional.empty(); }, class_2583.field_24360);
        return out.toString();
    }

    @Override public List<class_2561> method_10855() { return siblings; }

    @Override public class_2583 method_10866() { return style; }

    @Override public <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 parent) {
        class_2583 merged = style.withParent(parent);
        if (!content.isEmpty()) {
            Optional<T> result = visitor.accept(merged, content);
            if (result.isPresent()) return result;
        }
        for (class_2561 sibling : siblings) {
            Optional<T> result = sibling.method_27658(visitor, merged);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    public class_5250 method_10852(class_2561 sibling) { siblings.add(sibling); return this; }

    public class_5250 method_10862(class_2583 style) { this.style = style; return this; }

    public class_5250 method_27692(class_124 formatting) { style = style.withFormatting(formatting); return this; }

    public class_5250 method_27694(UnaryOperator<class_2583> styler) { style = styler.apply(style); return this; }

    public class_5250 method_54663(int rgb) { style = style.method_36139(rgb); return this; }

    /**
     * Unlike Minecraft's MutableText, whose toString gives a debug form with content, siblings and
     * style, this returns the plain visited string.
     */
    @Override public String toString() { return getString(); }
}
