// Stand-in for Minecraft 1.21.1's ObjectSelectionList (the host is not served here): a working scrolling list of rows
// with selection, row hit-testing and clicks; each visible row is rendered so its text reaches the frame.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {

    /** Space above the first row. */
    private static final int TOP_PAD = 4;

    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private E selected;
    private E hovered;
    private GuiEventListener focusedChild;
    private boolean dragging;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() {
        return children;
    }

    protected int getItemCount() {
        return children.size();
    }

    protected int addEntry(E entry) {
        children.add(entry);
        entry.list = this;
        return children.size() - 1;
    }

    protected void clearEntries() {
        children.clear();
        selected = null;
        hovered = null;
        focusedChild = null;
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E entry) {
        this.selected = entry;
    }

    public void setFocused(GuiEventListener listener) {
        if (focusedChild != null && focusedChild != listener) focusedChild.setFocused(false);
        focusedChild = listener;
        if (listener != null) listener.setFocused(true);
        int i = children.indexOf(listener);
        if (i >= 0) setSelected(children.get(i));
    }

    public boolean isDragging() {
        return dragging;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(getMaxScroll(), amount));
    }

    protected int getMaxPosition() {
        return children.size() * itemHeight;
    }

    public int getMaxScroll() {
        return Math.max(0, getMaxPosition() - (height - TOP_PAD));
    }

    protected void ensureVisible(E entry) {
        int i = children.indexOf(entry);
        if (i < 0) return;
        int top = getRowTop(i) - getY() - TOP_PAD - itemHeight;
        if (top < 0) setScrollAmount(scrollAmount + top);
        int bottom = getBottom() - getRowTop(i) - itemHeight * 2;
        if (bottom < 0) setScrollAmount(scrollAmount - bottom);
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2 + 2;
    }

    protected int getRowTop(int index) {
        return getY() + TOP_PAD - (int) scrollAmount + index * itemHeight;
    }

    protected int getRowBottom(int index) {
        return getRowTop(index) + itemHeight;
    }

    protected int getScrollbarPosition() {
        return getX() + width / 2 + 124;
    }

    public void updateSizeAndPosition(int width, int height, int y) {
        this.width = width;
        this.height = height;
        setY(y);
        setScrollAmount(scrollAmount);
    }

    protected E getEntryAtPosition(double mouseX, double mouseY) {
        int half = getRowWidth() / 2;
        int center = getX() + width / 2;
        int left = center - half;
        int right = center + half;
        int relY = (int) Math.floor(mouseY - getY()) - TOP_PAD + (int) scrollAmount;
        if (relY < 0 || mouseX < left || mouseX > right) return null;
        int index = relY / itemHeight;
        return index < children.size() ? children.get(index) : null;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseY >= getY() && mouseY <= getBottom() && mouseX >= getX() && mouseX <= getRight();
    }

    /**
     * Empty in this stub; the real list draws its background texture here.
     */
    protected void renderListBackground(GuiGraphics graphics) {
    }

    /**
     * Empty in this stub; the real list draws its top and bottom separator lines here.
     */
    protected void renderListSeparators(GuiGraphics graphics) {
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        renderListBackground(graphics);
        int left = getRowLeft();
        int rowWidth = getRowWidth();
        // Rows are not clipped to the list and the selected row gets no outline here; the real
        // list clips with a scissor and draws the selection.
        for (int i = 0; i < children.size(); i++) {
            int top = getRowTop(i);
            int bottom = getRowBottom(i);
            if (bottom > getY() && top < getBottom()) {
                E entry = children.get(i);
                entry.render(graphics, i, top, left, rowWidth, itemHeight - 4, mouseX, mouseY,
                        Objects.equals(hovered, entry), partialTick);
            }
        }
        renderListSeparators(graphics);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isValidClickButton(button) || !isMouseOver(mouseX, mouseY)) return false;
        E entry = getEntryAtPosition(mouseX, mouseY);
        if (entry != null && entry.mouseClicked(mouseX, mouseY, button)) {
            setFocused(entry);
            setDragging(true);
            return true;
        }
        // This stub has no scrollbar, so a click that no row accepts returns false, and dragging
        // never scrolls the list as the real scrollbar does.
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        setDragging(false);
        return focusedChild != null && focusedChild.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    protected boolean isValidClickButton(int button) {
        return button == 0 || button == 1;
    }

    /** One row of the list. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {

        ObjectSelectionList<E> list;
        private boolean focused;

        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean hovering, float partialTick);

        public abstract Component getNarration();

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return list != null && Objects.equals(list.getEntryAtPosition(mouseX, mouseY), this);
        }

        @Override
        public void setFocused(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean isFocused() {
            return focused;
        }
    }
}
