// Stand-in for Minecraft 1.21.1's KeyMapping (the host is not served here): a named key binding with its default key.
package net.minecraft.client;

public class KeyMapping {

    private final String name;
    private final int key;

    public KeyMapping(String name, int key) {
        this.name = name;
        this.key = key;
    }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode == key;
    }

    public String getName() {
        return name;
    }
}
