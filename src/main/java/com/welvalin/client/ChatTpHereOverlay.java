package com.welvalin.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.joml.Matrix3x2fStack;

/**
 * HUD status box drawn in the <b>bottom-right</b> of the screen while ChatTPHere
 * is on (hidden in streamer mode). Delay is the
 * {@link ChatTpHereConfig#chatDelaySeconds} delay between messages:
 *
 * <pre>
 *        ChatTPHere
 * ─────────────────────────
 * Messages Sent: 117
 * Messages Delay: 2s
 * </pre>
 *
 * Title is green, underlined by a thin translucent rule; both lines are white,
 * lined up on the left. The {@code Messages Sent:} line updates live (drawn every
 * frame).
 */
@Environment(EnvType.CLIENT)
public class ChatTpHereOverlay
{
    /** Outer margin (px) from the screen corner. */
    private static final int MARGIN = 4;
    /** Inner padding (scaled px) around the text. */
    private static final int PAD = 4;
    /** Extra vertical gap (scaled px) between rows. */
    private static final int ROW_SPACING = 2;

    private static final int BG_COLOR    = 0xC0000000;   // translucent black
    private static final int LINE_COLOR  = 0x80FFFFFF;   // thin underline rule
    private static final int TITLE_COLOR = 0xFF55FF55;   // title green
    private static final int TEXT_COLOR  = 0xFFFFFFFF;   // white body text

    private final ChatTpHereController controller;

    public ChatTpHereOverlay(ChatTpHereController controller)
    {
        this.controller = controller;
    }

    public void render(class_332 context)
    {
        if (!controller.isActive()) return;            // vanish the instant it turns off
        if (ChatTpConfig.get().streamerMode) return;      // never on stream
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        class_327 font = client.field_1772;

        String title = "ChatTPHere";
        String sent  = "Messages Sent: " + controller.messagesSent();
        // Locale.ROOT keeps "." as the decimal separator whatever the system locale.
        String delay = String.format(Locale.ROOT, "Messages Delay: %ss", trimDelay(controller.delaySeconds()));

        int rowH      = font.field_2000 + ROW_SPACING;
        int innerW    = Math.max(font.method_1727(title), Math.max(font.method_1727(sent), font.method_1727(delay)));
        int boxW      = PAD + innerW + PAD;
        int titleH    = rowH;
        int lineH     = 2;
        // With a font height of 9, rowH is 11, so boxH = 4 + 11 + 2 + 22 + 4 = 43.
        int boxH      = PAD + titleH + lineH + (2 * rowH) + PAD;

        // Pin to the bottom-right corner, scaled by the client option value.
        float scale = client.field_1690.method_42554().method_41753().floatValue();
        // The box size is scaled but MARGIN is not, so the scaled box's right edge sits exactly 4
        // screen px from the edge.
        float x = context.method_51421()  - MARGIN - boxW * scale;
        float y = context.method_51443() - MARGIN - boxH * scale;

        Matrix3x2fStack matrices = context.method_51448();
        matrices.pushMatrix();
        // Translate comes before scale, so x and y stay in screen pixels while everything drawn
        // below is in scaled box units.
        matrices.translate(x, y);
        matrices.scale(scale);

        context.method_25294(0, 0, boxW, boxH, BG_COLOR);
        int ty = PAD;
        int tx = PAD;
        context.method_25300(font, title, boxW / 2, ty, TITLE_COLOR);
        ty += titleH;
        // A 1 px rule inset by PAD on both sides, inside the 2 px lineH gap.
        context.method_25294(PAD, ty, boxW - PAD, ty + 1, LINE_COLOR);   // thin underline rule
        ty += lineH;
        context.method_25303(font, sent, tx, ty, TEXT_COLOR);
        ty += rowH;
        context.method_25303(font, delay, tx, ty, TEXT_COLOR);

        matrices.popMatrix();
    }

    /** Render the configured-delay seconds value without a trailing ".0": 2.0 → "2", 2.5 → "2.5". */
    private static String trimDelay(double seconds)
    {
        // Whole numbers print without decimals. Others keep one decimal, so 2.25 shows as "2.3".
        if (seconds == Math.rint(seconds)) return Long.toString((long) seconds);
        return String.format(Locale.ROOT, "%.1f", seconds);
    }
}
