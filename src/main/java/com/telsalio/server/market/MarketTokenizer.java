package com.telsalio.server.market;

import com.telsalio.common.market.ConsultaMercado;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Corta un {@link ItemStack} en los términos que el buscador indexa. Sólo lee el ItemStack
 * y los registros, no toca el estado del mercado.
 */
public final class MarketTokenizer {

    // Cotas para que la lista de índices sea finita sea cual sea el ItemStack.
    private static final int MAX_TERMINOS = 32;
    private static final int MAX_LONGITUD_TERMINO = 40;

    private MarketTokenizer() {
    }

    /**
     * Parte el ItemStack en los términos que el buscador compara: el término de mod calculado
     * con {@link ConsultaMercado#terminoMod}, las partes del id, del nombre mostrado, del nombre
     * personalizado y de los encantamientos.
     */
    public static List<String> terminosDe(ItemStack stack) {
        // The result always comes back as a list, empty for a null or empty stack, and never null.
        List<String> salida = new ArrayList<>(8);
        if (stack == null || stack.isEmpty()) return salida;

        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id != null) {
            // The mod term goes first, before any splitting, so the cap in partirEn can never drop
            // it.
            salida.add(ConsultaMercado.terminoMod(id.getNamespace()));
            partirEn(salida, id.getNamespace());
            partirEn(salida, id.getPath());
        }
        // The call order sets priority: once 32 terms are collected, later sources such as the
        // custom name or enchantments are dropped.
        partirEn(salida, stack.getHoverName().getString());

        Component custom = stack.get(DataComponents.CUSTOM_NAME);
        if (custom != null) partirEn(salida, custom.getString());

        ItemEnchantments encantamientos = EnchantmentHelper.getEnchantmentsForCrafting(stack);
        if (!encantamientos.isEmpty()) {
            for (Object2IntMap.Entry<Holder<Enchantment>> entrada : encantamientos.entrySet()) {
                // Only enchantments with a registry key contribute, and only the key's path, so
                // "minecraft:sharpness" adds "sharpness".
                entrada.getKey().unwrapKey().ifPresent(clave -> partirEn(salida, clave.location().getPath()));
            }
        }
        return salida;
    }

    private static void partirEn(List<String> salida, String texto) {
        if (texto == null || texto.isEmpty()) return;
        // Text is lowercased and split on every run of characters outside a-z and 0-9.
        // "Diamond_Sword" becomes "diamond" and "sword", and accented letters act as separators.
        for (String parte : texto.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (salida.size() >= MAX_TERMINOS) return;
            // A leading separator produces an empty first piece, which is skipped. Duplicates
            // across sources are kept.
            if (parte.isEmpty()) continue;
            salida.add(parte.length() > MAX_LONGITUD_TERMINO ? parte.substring(0, MAX_LONGITUD_TERMINO) : parte);
        }
    }
}
