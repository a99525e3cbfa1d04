// Stand-in for Minecraft 1.21.1's DataFixers (the host is not served here): updates item stacks saved before 1.20.5 to the component format.
package net.minecraft.util.datafix;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Dynamic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.fixes.References;

/**
 * Only ITEM_STACK is fixed, from {id, Count, tag:{...}} to {id, count, components:{...}}: Damage, display.Name
 * (JSON text, kept as its plain text), Enchantments, StoredEnchantments and Potion become their components;
 * whatever else the old tag held goes to minecraft:custom_data. Other types and non-NBT values pass unchanged.
 */
public final class DataFixers {
    private static final Fixer FIXER = new Fixer();

    private DataFixers() {}

    public static Fixer getDataFixer() { return FIXER; }

    public static final class Fixer {
        private Fixer() {}

        @SuppressWarnings("unchecked")
        public <T> Dynamic<T> update(References.TypeReference type, Dynamic<T> input, int fromVersion, int toVersion) {
            if (type != References.ITEM_STACK || !(input.getValue() instanceof CompoundTag old)) return input;
            return new Dynamic<>(input.getOps(), (T) fixItemStack(old));
        }
    }

    private static CompoundTag fixItemStack(CompoundTag old) {
        if (!old.contains("Count") && !old.contains("tag")) return old;
        CompoundTag out = new CompoundTag();
        out.putString("id", old.getString("id"));
        out.putInt("count", old.contains("Count") ? old.getInt("Count") : 1);
        CompoundTag tag = old.getCompound("tag").copy();
        CompoundTag comps = new CompoundTag();
        if (tag.contains("Damage")) {
            int damage = tag.getInt("Damage");
            if (damage > 0) comps.putInt("minecraft:damage", damage);
            tag.remove("Damage");
        }
        if (tag.contains("display", Tag.TAG_COMPOUND)) {
            CompoundTag display = tag.getCompound("display");
            if (display.contains("Name", Tag.TAG_STRING)) {
                // The name is stored as its plain text, so colours and styling are lost, unlike
                // Minecraft, which keeps the JSON text component in minecraft:custom_name.
                comps.putString("minecraft:custom_name", plainText(display.getString("Name")));
                display.remove("Name");
            }
            if (display.isEmpty()) tag.remove("display");
        }
        moveEnchantments(tag, "Enchantments", comps, "minecraft:enchantments");
        moveEnchantments(tag, "StoredEnchantments", comps, "minecraft:stored_enchantments");
        if (tag.contains("Potion", Tag.TAG_STRING)) {
            CompoundTag potion = new CompoundTag();
            potion.putString("potion", tag.getString("Potion"));
            comps.put("minecraft:potion_contents", potion);
            tag.remove("Potion");
        }
        if (!tag.isEmpty()) comps.put("minecraft:custom_data", tag);
        if (!comps.isEmpty()) out.put("components", comps);
        return out;
    }

    private static void moveEnchantments(CompoundTag tag, String key, CompoundTag comps, String component) {
        if (!tag.contains(key, Tag.TAG_LIST)) return;
        ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
        CompoundTag levels = new CompoundTag();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            String id = e.getString("id");
            if (!id.isEmpty()) levels.putInt(id.contains(":") ? id : "minecraft:" + id, e.getInt("lvl"));
        }
        tag.remove(key);
        if (levels.isEmpty()) return;
        CompoundTag value = new CompoundTag();
        value.put("levels", levels);
        comps.put(component, value);
    }

    /** The text of a JSON text component (string, {"text":..,"extra":[..]} or array); raw input if it is no JSON. */
    private static String plainText(String json) {
        try {
            StringBuilder sb = new StringBuilder();
            collect(JsonParser.parseString(json), sb);
            return sb.toString();
        } catch (RuntimeException e) {
            return json;
        }
    }

    private static void collect(JsonElement el, StringBuilder sb) {
        if (el == null || el.isJsonNull()) return;
        if (el.isJsonPrimitive()) {
            sb.append(el.getAsString());
        } else if (el.isJsonArray()) {
            for (JsonElement e : (JsonArray) el) collect(e, sb);
        } else {
            JsonObject o = el.getAsJsonObject();
            if (o.has("text")) sb.append(o.get("text").getAsString());
            else if (o.has("translate")) sb.append(o.get("translate").getAsString());
            if (o.has("extra")) collect(o.get("extra"), sb);
        }
    }

}
