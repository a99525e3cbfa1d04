package com.telsalio.common.item;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Unit;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registra los data components propios del mod.
 */
public final class ModDataComponents {

    /**
     * Entries resolve only after COMPONENTS is attached to the mod event bus. The namespace must
     * match the mod id.
     */
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "telsalio");

    /**
     * Id de la tienda a la que apunta una llave "Vincula tienda". Se guarda con el stack y se
     * sincroniza con el cliente, que lo lee para el tooltip y el brillo.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> SHOP_ID =
            COMPONENTS.register("shop_id", () -> DataComponentType.<String>builder()
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8)
                    .build());

    /**
     * Marca de los stacks creados por los comandos de depuración. Se guarda con el stack, para
     * que {@code debug clear} y {@code clear-all} los encuentren en los buzones tras reiniciar.
     * Viaja al cliente con los buzones; al no llevar datos, el codec de red no escribe nada.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Unit>> DEBUG_MARKER =
            COMPONENTS.register("debug_marker", () -> DataComponentType.<Unit>builder()
                    .persistent(Unit.CODEC)
                    .networkSynchronized(StreamCodec.unit(Unit.INSTANCE))
                    .build());

    private ModDataComponents() {
    }
}
