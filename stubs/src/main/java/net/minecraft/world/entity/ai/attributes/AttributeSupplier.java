// Stand-in for Minecraft 1.21.1's AttributeSupplier (the host is not served here): the stats an entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> base;

    public AttributeSupplier(Map<Holder<Attribute>, Double> base) {
        this.base = new LinkedHashMap<>(base);
    }

    public boolean hasAttribute(Holder<Attribute> attribute) { return base.containsKey(attribute); }

    public double getBaseValue(Holder<Attribute> attribute) {
        Double v = base.get(attribute);
        if (v == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value());
        return v;
    }

    public double getValue(Holder<Attribute> attribute) { return getBaseValue(attribute); }

    /** Fresh instances for a new entity. */
    public Map<Holder<Attribute>, AttributeInstance> createInstances() {
        Map<Holder<Attribute>, AttributeInstance> out = new LinkedHashMap<>();
        base.forEach((a, v) -> out.put(a, new AttributeInstance(a, v)));
        return out;
    }
}
