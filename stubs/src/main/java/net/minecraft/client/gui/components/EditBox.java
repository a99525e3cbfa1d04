// Stand-in for Minecraft 1.21.1's EditBox (the host is not served here): a working one-line text box with cursor,
// max length, filter, responder, hint and focus; it draws its text (or hint) so the console can show it.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    private void onValueChange(String newText) {
        if (responder != null) responder.accept(newText);
    }

    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChar(c)) clean.append(c);
        }
        int room = maxLength - value.length();
        if (room <= 0) return;
        String add = clean.length() > room ? clean.substring(0, room) : clean.toString();
        String candidate = value.substring(0, cursorPos) + add + value.substring(cursorPos);
        if (!filter.test(candidate)) return;
        value = candidate;
        cursorPos += add.length();
        onValueChange(value);
    }

    public void deleteChars(int num) {
        if (value.isEmpty()) return;
        int target = Math.max(0, Math.min(value.length(), cursorPos + num));
        int from = Math.min(cursorPos, target);
        int to = Math.max(cursorPos, target);
        if (from == to) return;
        String candidate = value.substring(0, from) + value.substring(to);
        if (!filter.test(candidate)) return;
        value = candidate;
        cursorPos = from;
        onValueChange(value);
    }

    /**
     * The select argument is ignored: this stub keeps no selection, while the real box extends the
     * highlight to the new cursor when it is true.
     */
    public void moveCursorToEnd(boolean select) {
        cursorPos = value.length();
    }

    public void moveCursorToStart(boolean select) {
        cursorPos = 0;
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursorPos = Math.min(cursorPos, value.length());
            onValueChange(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable();
    }

    private static boolean isAllowedChar(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (isAllowedChar(codePoint)) {
            if (isEditable) insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only Backspace, Delete, Left, Right, Home and End are handled here; the real box also
        // does Shift selection, Control word moves and deletes, and select-all, copy, cut and
        // paste.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (isEditable) deleteChars(-1);
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (isEditable) deleteChars(1);
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                setCursorPosition(cursorPos - 1);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                setCursorPosition(cursorPos + 1);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                moveCursorToStart(false);
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                moveCursorToEnd(false);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Always puts the cursor at the end, whereas the real box places it at the character under
        // the mouse.
        moveCursorToEnd(false);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        // No border, background, cursor or scrolling of long text is drawn here, unlike the real
        // box.
        int tx = bordered ? getX() + 4 : getX();
        int ty = bordered ? getY() + (height - 8) / 2 : getY();
        if (value.isEmpty()) {
            if (hint != null && !isFocused()) graphics.drawString(font, hint, tx, ty, 0x707070, false);
        } else {
            graphics.drawString(font, value, tx, ty, isEditable ? textColor : textColorUneditable, true);
        }
    }
}
