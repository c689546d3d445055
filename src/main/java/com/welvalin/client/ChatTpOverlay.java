package com.welvalin.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.joml.Matrix3x2fStack;

/** Live in-HUD status panel (bottom-right). */
@Environment(EnvType.CLIENT)
public class ChatTpOverlay {

    /**
     * Read on every frame. Nothing is cached, so the panel always reflects the controller's
     * current lists.
     */
    private final ChatTpController controller;

    public ChatTpOverlay(ChatTpController controller) { this.controller = controller; }

    private static final int MARGIN = 4;
    private static final int PAD = 4;
    private static final int COL_GAP = 12;
    private static final int ROW_SPACING = 2;
    /** Rows shown per column before collapsing to "...". */
    private static final int MAX_VISIBLE = 12;
    private static final int BG_COLOR = 0xC0000000;      // 75% opaque black
    private static final int LINE_COLOR = 0x80FFFFFF;
    private static final int TITLE_COLOR = 0xFF55FF55;   // green
    private static final int HEADER_COLOR = 0xFFFFFF55;  // yellow
    private static final int QUEUE_COLOR = 0xFFFFFFFF;   // white — high priority
    private static final int LOWER_PRIORITY_COLOR = 0xFFFFA500; // orange
    private static final int VERY_LOW_PRIORITY_COLOR = 0xFFCC6600; // dark orange
    private static final int EXCLUDED_COLOR = 0xFFFF7070; // light red — cached entries
    private static final int RETELEPORT_COLOR = 0xFF55FF55; // green
    private static final int EMPTY_COLOR = 0xFF888888;   // empty column placeholder
    private static final String EMPTY_LABEL = "—";
    private static final String OVERFLOW_LABEL = "...";

    private record Row(String text, int color) {}

    /**
     * Holds one column for one frame. The width and x fields are filled in during render.
     */
    private static final class Column {
        final String header;
        final List<Row> rows;
        int width;
        int x;
        Column(String header, List<Row> rows) { this.header = header; this.rows = rows; }
    }

    public void render(class_332 context) {
        if (!controller.isActive()) return;
        // Streamer Mode hides every piece of ChatTP state on screen.
        if (ChatTpConfig.get().streamerMode) return;
        class_310 client = class_310.method_1551();
        // Wait until we're actually in a world before drawing anything to the HUD.
        if (client.field_1724 == null) return;
        class_327 font = client.field_1772;

        // Snapshot each list once. The first column combines the normal, lower and very-low priority queues;
        // the second shows cached entries; the third (only with re-teleport on) shows valid players.
        List<String> queue = controller.queueSnapshot();
        List<String> lower = controller.lowerPriorityQueueSnapshot();
        List<String> veryLow = controller.veryLowPriorityQueueSnapshot();
        List<String> excluded = controller.cachedSnapshot();
        boolean reteleportOn = ChatTpConfig.get().reteleportValid;

        String title = "ChatTP";
        List<Row> leftRows = new ArrayList<>();
        for (String s : queue) {
            // The three queues share one cap of MAX_VISIBLE rows, filled in priority order. Lower
            // tiers only appear once the queues above them leave room.
            if (leftRows.size() >= MAX_VISIBLE) break;
            leftRows.add(new Row(s, QUEUE_COLOR));
        }
        for (String s : lower) {
            if (leftRows.size() >= MAX_VISIBLE) break;
            leftRows.add(new Row(s, LOWER_PRIORITY_COLOR));
        }
        for (String s : veryLow) {
            if (leftRows.size() >= MAX_VISIBLE) break;
            leftRows.add(new Row(s, VERY_LOW_PRIORITY_COLOR));
        }
        // This uses the full list sizes, so the header count can exceed the number of rows shown.
        int leftTotal = queue.size() + lower.size() + veryLow.size();
        if (leftTotal > MAX_VISIBLE) {
            // The "..." marker takes the colour of the last visible row. leftRows is never empty
            // here, because the total exceeds the cap and the cap has been filled. For example, 10
            // queued plus 5 lower gives 10 white rows, 2 orange rows, then an orange "...".
            leftRows.add(new Row(OVERFLOW_LABEL, leftRows.get(leftRows.size() - 1).color()));
        } else if (leftRows.isEmpty()) {
            leftRows.add(new Row(EMPTY_LABEL, EMPTY_COLOR));
        }

        List<Column> columns = new ArrayList<>();
        columns.add(new Column("Queue (" + leftTotal + ")", leftRows));
        // Header counts follow each column's own source size (not the possibly-truncated rows).
        columns.add(new Column("Cached (" + excluded.size() + ")", listRows(excluded, EXCLUDED_COLOR)));
        if (reteleportOn) {
            List<String> reteleportColumn = controller.reteleportColumnSnapshot();
            columns.add(new Column("Valid (" + reteleportColumn.size() + ")", listRows(reteleportColumn, RETELEPORT_COLOR)));
        }

        int rowHeight = font.field_2000 + ROW_SPACING;
        int bodyRows = 0;
        // A column holds at most MAX_VISIBLE + 1 rows, with the overflow marker counting as one.
        for (Column c : columns) bodyRows = Math.max(bodyRows, c.rows.size());

        // Column widths, then sequential x positions.
        int innerW = 0;
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            c.width = font.method_1727(c.header);
            for (Row r : c.rows) c.width = Math.max(c.width, font.method_1727(r.text()));
            // The gap is added only before the second and later columns. Widths 40 and 30 give 40
            // + 12 + 30 = 82.
            innerW += c.width + (i > 0 ? COL_GAP : 0);
        }
        // A wide title can be wider than all the columns together. The panel then grows to fit the
        // title.
        innerW = Math.max(innerW, font.method_1727(title));

        int panelW = PAD + innerW + PAD;
        int titleH = rowHeight;
        int headerH = rowHeight;
        int underlineH = 2;
        // With a font height of 9, rowHeight is 11. Three body rows then give 4 + 11 + 11 + 2 + 33
        // + 4 = 65.
        int panelH = PAD + titleH + headerH + underlineH + bodyRows * rowHeight + PAD;

        // Scale the whole panel by the chat scale option.
        float scale = client.field_1690.method_42554().method_41753().floatValue();
        // Bottom-right anchor: in the scaled transform space the panel spans (0,0)–(panelW,panelH), so it sits flush
        // against the bottom-right margin when the origin is screen-right/bottom minus the scaled size.
        float originX = context.method_51421() - MARGIN - panelW * scale;
        float originY = context.method_51443() - MARGIN - panelH * scale;

        Matrix3x2fStack matrices = context.method_51448();
        matrices.pushMatrix();
        matrices.translate(originX, originY);
        matrices.scale(scale);

        // Everything from here on is in unscaled panel units. Only the translate and scale map
        // these units to the screen.
        context.method_25294(0, 0, panelW, panelH, BG_COLOR);

        int innerX = PAD;
        int x = innerX;
        for (Column c : columns) {
            c.x = x;
            // The trailing gap after the last column is never used, because innerW does not
            // include it.
            x += c.width + COL_GAP;
        }

        int y = PAD;
        context.method_25300(font, title, panelW / 2, y, TITLE_COLOR);
        y += titleH;
        for (Column c : columns) {
            context.method_25303(font, c.header, c.x, y, HEADER_COLOR);
        }
        y += headerH;

        // Underline, then a vertical divider at the midpoint of each inter-column gap.
        context.method_25294(innerX, y, panelW - PAD, y + 1, LINE_COLOR);
        y += underlineH;
        for (int i = 1; i < columns.size(); i++) {
            // This is the midpoint of the 12px gap, which is 6px left of the column's x.
            int dividerX = columns.get(i).x - COL_GAP / 2;
            // The divider runs from the header row down to the bottom padding, so it does not
            // cross the title.
            context.method_25294(dividerX, PAD + titleH, dividerX + 1, panelH - PAD, LINE_COLOR);
        }

        // A column shorter than the tallest is simply left blank for the missing rows.
        for (int i = 0; i < bodyRows; i++) {
            int rowY = y + i * rowHeight;
            for (Column c : columns) {
                if (i >= c.rows.size()) continue;
                Row r = c.rows.get(i);
                context.method_25303(font, r.text(), c.x, rowY, r.color());
            }
        }

        // This pop must match the push above. Without it, later HUD drawing would inherit this
        // translate and scale.
        matrices.popMatrix();
    }

    /** Render a list as rows in {@code color}: one row per entry up to the visible cap plus an overflow marker when
     * exceeded, or a single empty placeholder when the list is empty. */
    private static List<Row> listRows(List<String> entries, int color) {
        List<Row> rows = new ArrayList<>();
        if (entries.isEmpty()) {
            rows.add(new Row(EMPTY_LABEL, EMPTY_COLOR));
            return rows;
        }
        int visible = Math.min(entries.size(), MAX_VISIBLE);
        for (int i = 0; i < visible; i++) rows.add(new Row(entries.get(i), color));
        // The marker is appended after the cap, so a list of 20 yields 12 entries plus "...".
        if (entries.size() > MAX_VISIBLE) rows.add(new Row(OVERFLOW_LABEL, color));
        return rows;
    }
}
