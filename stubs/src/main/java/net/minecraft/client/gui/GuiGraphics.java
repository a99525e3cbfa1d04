// Stand-in for Minecraft 1.21.1's GuiGraphics (the host is not served here): drawing does nothing, except that the
// text drawn in the current frame (strings and tooltips) is kept, with screen positions, so the console can print it.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {

    /** Stand-in only: one piece of text drawn this frame, at screen position (x, y), {@code width} px wide. */
    public record DrawnText(String text, int x, int y, int width, boolean tooltip) {}

    private static final List<DrawnText> FRAME = new ArrayList<>();
    private static final Set<Object> FRAME_WIDGETS = Collections.newSetFromMap(new IdentityHashMap<>());

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Stand-in only (host hook): starts a frame, forgetting the text of the last one. */
    public static void frameStart() {
        FRAME.clear();
        FRAME_WIDGETS.clear();
    }

    /** Stand-in only: a widget was drawn in this frame. */
    public static void widgetDrawn(Object widget) {
        FRAME_WIDGETS.add(widget);
    }

    /** Stand-in only: whether the widget was drawn since the last {@link #frameStart()}. */
    public static boolean drawnThisFrame(Object widget) {
        return FRAME_WIDGETS.contains(widget);
    }

    /** Stand-in only: the text drawn since the last {@link #frameStart()}, in drawing order. */
    public static List<DrawnText> frameText() {
        return List.copyOf(FRAME);
    }

    /** Stand-in only: the frame's text as lines, top to bottom, each line's pieces left to right; tooltips last. */
    public static List<String> frameLines() {
        Map<Integer, List<DrawnText>> rows = new TreeMap<>();
        List<String> tooltips = new ArrayList<>();
        for (DrawnText t : FRAME) {
            if (t.tooltip()) {
                tooltips.add("[tooltip] " + t.text());
            } else {
                rows.computeIfAbsent(t.y(), k -> new ArrayList<>()).add(t);
            }
        }
        List<String> lines = new ArrayList<>();
        for (List<DrawnText> row : rows.values()) {
            row.sort((a, b) -> Integer.compare(a.x(), b.x()));
            StringBuilder sb = new StringBuilder();
            for (DrawnText t : row) {
                if (sb.length() > 0) sb.append("  ");
                sb.append(t.text());
            }
            lines.add(sb.toString());
        }
        lines.addAll(tooltips);
        return lines;
    }

    private void keep(String text, int x, int y, int width, boolean tooltip) {
        if (text == null || text.isBlank()) return;
        int sx = pose.screenX(x);
        int sy = pose.screenY(y);
        FRAME.add(new DrawnText(text, sx, sy, Math.round(width * pose.scaleX()), tooltip));
    }

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return minecraft == null ? 0 : minecraft.hostGuiWidth;
    }

    public int guiHeight() {
        return minecraft == null ? 0 : minecraft.hostGuiHeight;
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return x;
        int w = font.width(text);
        keep(text, x, y, w, false);
        return x + w;
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text == null ? null : text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        if (text == null) return;
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        if (text == null) return;
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void fill(int x1, int y1, int x2, int y2, int z, int color) {
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
    }

    /** Keeps the item's name as tooltip text. */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        if (stack == null || stack.isEmpty()) return;
        keep(stack.getHoverName().getString(), mouseX, mouseY, font.width(stack.getHoverName()), true);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        if (text == null) return;
        keep(text.getString(), mouseX, mouseY, font.width(text), true);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        for (Component line : lines) {
            renderTooltip(font, line, mouseX, mouseY);
        }
    }
}
