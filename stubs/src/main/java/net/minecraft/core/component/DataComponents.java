// Stand-in for Minecraft 1.21.1's DataComponents (the host is not served here): the vanilla item data components the mod and the stand-ins use.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import io.netty.buffer.Unpooled;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    private static final StreamCodec<RegistryFriendlyByteBuf, Integer> VAR_INT =
            StreamCodec.of((buf, v) -> buf.writeVarInt(v), buf -> buf.readVarInt());

    /** A plain text name is saved as a string, any other text as its wire bytes. */
    private static final Codec<Component> COMPONENT = Codec.of(DataComponents::componentToTag, DataComponents::componentFromTag);

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC, null);
    /**
     * Codec.INT accepts any int here. Vanilla limits max_stack_size to 1..99, max_damage to
     * positive values and damage to non-negative values.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.INT, VAR_INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", Codec.INT, VAR_INT);
    public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.INT, VAR_INT);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", COMPONENT, ComponentSerialization.STREAM_CODEC);
    /**
     * With no stream codec given, these types travel through viaNbt. Vanilla gives enchantments,
     * stored enchantments and potion contents their own wire codecs.
     */
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", ItemEnchantments.CODEC, null);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", ItemEnchantments.CODEC, null);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", PotionContents.CODEC, null);

    private DataComponents() {}

    /** Called by BuiltInRegistries to register the constants. */
    public static void bootstrap() {}

    /** A wire codec that sends the value's saved form as NBT. */
    private static <T> StreamCodec<RegistryFriendlyByteBuf, T> viaNbt(Codec<T> codec) {
        return StreamCodec.of((buf, v) -> {
            CompoundTag w = new CompoundTag();
            w.put("v", codec.encode(v));
            buf.writeNbt(w);
        }, buf -> {
            CompoundTag w = buf.readNbt();
            if (w == null || w.get("v") == null) throw new io.netty.handler.codec.DecoderException("Missing component value");
            return codec.decode(w.get("v"));
        });
    }

    private static <T> DataComponentType<T> register(String id, Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> stream) {
        DataComponentType<T> type = DataComponentType.<T>builder().persistent(codec)
                .networkSynchronized(stream != null ? stream : viaNbt(codec)).build();
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, "minecraft:" + id, type);
    }

    /**
     * Vanilla saves custom names as JSON text. Here, plain text with no style and no siblings
     * becomes a bare StringTag, and any other text becomes a ByteArrayTag of wire bytes.
     */
    private static Tag componentToTag(Component c) {
        if (c.getContents() instanceof PlainTextContents p && c.getSiblings().isEmpty() && c.getStyle().isEmpty()) {
            return StringTag.valueOf(p.text());
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.builtIn());
        ComponentSerialization.STREAM_CODEC.encode(buf, c);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return new ByteArrayTag(bytes);
    }

    private static Component componentFromTag(Tag t) {
        if (t instanceof ByteArrayTag b) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(b.getAsByteArray()), RegistryAccess.builtIn());
            return ComponentSerialization.STREAM_CODEC.decode(buf);
        }
        return Component.literal(t.getAsString());
    }
}
