package com.telsalio.server.data;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/**
 * Transforma los datos guardados de una versión del esquema ({@code n-1}) a la siguiente
 * ({@code n}). Trabaja directamente sobre el {@link CompoundTag} crudo: recibe el nbt y
 * devuelve el nbt.
 */
@FunctionalInterface
public interface SchemaUpgrader {
    /**
     * May change the given tag and return it. A null result keeps the input, and a throw skips the
     * step.
     */
    CompoundTag migrar(CompoundTag tag, HolderLookup.Provider registros);
}
