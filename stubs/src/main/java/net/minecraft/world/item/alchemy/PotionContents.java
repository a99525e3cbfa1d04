// Stand-in for Minecraft 1.21.1's PotionContents (the host is not served here): which potion a bottle holds.
package net.minecraft.world.item.alchemy;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** Saved as {potion:"minecraft:strong_healing"} ({} for none; an unknown id reads as none). */
public record PotionContents(Optional<Holder<Potion>> potion) {
    /**
     * Only the potion is kept; the public record also carries a custom colour and custom effects,
     * which this stub neither holds nor saves.
     */
    public static final PotionContents EMPTY = new PotionContents(Optional.empty());
    public static final Codec<PotionContents> CODEC = Codec.of(PotionContents::toTag, PotionContents::fromTag);

    public PotionContents(Holder<Potion> potion) { this(Optional.of(potion)); }

    private static Tag toTag(PotionContents c) {
        CompoundTag t = new CompoundTag();
        c.potion.flatMap(Holder::unwrapKey).ifPresent(k -> t.putString("potion", k.location().toString()));
        return t;
    }

    private static PotionContents fromTag(Tag t) {
        if (!(t instanceof CompoundTag c)) throw new IllegalArgumentException("Not a compound: " + t);
        ResourceLocation id = ResourceLocation.tryParse(c.getString("potion"));
        if (id == null || !c.contains("potion")) return EMPTY;
        return BuiltInRegistries.POTION.getHolder(id).<PotionContents>map(PotionContents::new).orElse(EMPTY);
    }
}
