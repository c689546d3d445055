// Stand-in for Minecraft's TextFieldWidget (class_342): typed characters that pass its predicate and length limit,
// and erasing.
package net.minecraft;

import java.util.function.Predicate;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Predicate<String> predicate = s -> true;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public String method_1882() { return text; }

    public void method_1852(String text) {
        if (predicate.test(text)) this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) text = text.substring(0, maxLength);
    }

    public void method_1888(boolean editable) { this.editable = editable; }

    public void method_1890(Predicate<String> predicate) { this.predicate = predicate; }

    /** Select-all and Backspace: empties an editable, shown field if its predicate takes the empty text. */
    public void erase() {
        if (editable && field_22764 && predicate.test("")) text = "";
    }

    @Override public boolean charTyped(char chr) {
        // Always appends at the end of the text; the game inserts at the cursor and replaces any
        // selection.
        String next = text + chr;
        if (!editable || !field_22764 || next.length() > maxLength || !predicate.test(next)) return false;
        text = next;
        return true;
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws only the text, without the field's box or cursor.
        if (field_22764) context.method_25303(class_310.method_1551().field_1772, text, method_46426(), method_46427(), 0xFFE0E0E0);
    }
}
