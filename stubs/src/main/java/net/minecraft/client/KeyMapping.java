// Stand-in for Minecraft 1.21.1's KeyMapping (the host is not served here): a named key binding with its default key.
package net.minecraft.client;

public class KeyMapping {

    private final String name;
    private final int key;
    private final String category;

    public KeyMapping(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode == key;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }
}
