// Stand-in for Minecraft 1.21.1's Potions (the host is not served here): a few vanilla potions, registered in BuiltInRegistries.POTION.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Potions {
    public static final Holder<Potion> WATER = register("water", "water");
    public static final Holder<Potion> NIGHT_VISION = register("night_vision", "night_vision");
    public static final Holder<Potion> LONG_NIGHT_VISION = register("long_night_vision", "night_vision");
    public static final Holder<Potion> SWIFTNESS = register("swiftness", "swiftness");
    public static final Holder<Potion> HEALING = register("healing", "healing");
    public static final Holder<Potion> STRONG_HEALING = register("strong_healing", "healing");
    public static final Holder<Potion> REGENERATION = register("regeneration", "regeneration");

    private Potions() {}

    /** Called by BuiltInRegistries to register the constants. */
    public static void bootstrap() {}

    private static Holder<Potion> register(String id, String name) {
        return Registry.registerForHolder(BuiltInRegistries.POTION, ResourceLocation.withDefaultNamespace(id), new Potion(name));
    }
}
