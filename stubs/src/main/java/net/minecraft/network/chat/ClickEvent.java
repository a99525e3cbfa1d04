// Stand-in for Minecraft 1.21.1's ClickEvent (the host is not served here): what clicking a chat text does.
package net.minecraft.network.chat;

import java.util.Objects;

public class ClickEvent {

    /**
     * The game's enum also has OPEN_FILE and CHANGE_PAGE, so these ordinals differ from its own.
     */
    public enum Action {
        OPEN_URL,
        RUN_COMMAND,
        SUGGEST_COMMAND,
        COPY_TO_CLIPBOARD
    }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent c && action == c.action && Objects.equals(value, c.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "ClickEvent{" + action + ", '" + value + "'}";
    }
}
