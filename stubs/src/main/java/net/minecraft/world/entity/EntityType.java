// Stand-in for Minecraft 1.21.1's EntityType (the host is not served here): an entity kind with its size and factory.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** Makes a fresh entity of a type in a level (null for types the host cannot create, like players). */
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private static final Map<String, EntityType<?>> BY_ID = new LinkedHashMap<>();

    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, 0.6f, 1.95f, 1.62f);
    public static final EntityType<Player> PLAYER = register("player", null, 0.6f, 1.8f, 1.62f);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25f, 0.25f, 0.2125f);

    private final String id;
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final float eyeHeight;

    private EntityType(String id, EntityFactory<T> factory, float width, float height, float eyeHeight) {
        this.id = id;
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory,
                                                            float width, float height, float eyeHeight) {
        EntityType<T> type = new EntityType<>("minecraft:" + name, factory, width, height, eyeHeight);
        BY_ID.put(type.id, type);
        return type;
    }

    /** The type named by an id like "minecraft:villager". */
    public static Optional<EntityType<?>> byString(String id) {
        return Optional.ofNullable(BY_ID.get(id.contains(":") ? id : "minecraft:" + id));
    }

    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public String getDescriptionId() { return "entity." + id.replace(':', '.'); }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    /** Stand-in: eye height of a standing entity of this type. */
    public float getEyeHeight() { return eyeHeight; }

    /** Stand-in: the type's name, e.g. "minecraft:villager". */
    public String getId() { return id; }

    @Override
    public String toString() { return id; }
}
