package com.telsalio.server.market;

import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Búsqueda por encantamiento "enc:termino".
 * Coincide si el item trae ALGÚN encantamiento cuyo id o nombre traducido contenga el término.
 * Permite alias en español que se mapean al id inglés (ej. enc:fortuna).
 */
public final class EnchantSearch {

    public static final String PREFIJO = "enc:";

    /** Alias español -> id de recurso inglés del encantamiento. */
    private static final Map<String, String> ALIAS = Map.ofEntries(
            Map.entry("fortuna", "fortune"),
            Map.entry("eficiencia", "efficiency"),
            Map.entry("irrompibilidad", "unbreaking"),
            Map.entry("reparacion", "mending"),
            Map.entry("toque_de_seda", "silk_touch"),
            Map.entry("seda", "silk_touch"),
            Map.entry("filo", "sharpness"),
            Map.entry("golpeo", "knockback"),
            Map.entry("aspecto_igneo", "fire_aspect"),
            Map.entry("botin", "looting"),
            Map.entry("barrido", "sweeping"),
            Map.entry("proteccion", "protection"),
            Map.entry("caida_de_pluma", "feather_falling"),
            Map.entry("afinidad_acuatica", "aqua_affinity"),
            Map.entry("respiracion", "respiration"),
            Map.entry("empuje", "punch"),
            Map.entry("poder", "power"),
            Map.entry("llama", "flame"),
            Map.entry("infinidad", "infinity"),
            Map.entry("lealtad", "loyalty"),
            Map.entry("canalizacion", "channeling"),
            Map.entry("maldicion_de_desaparicion", "vanishing_curse"),
            Map.entry("maldicion_de_union", "binding_curse")
    );

    private EnchantSearch() {}

    /** @return true si el texto usa la sintaxis de búsqueda por encantamiento. */
    public static boolean esBusquedaDeEncantamiento(String consulta) {
        // Null is never an enchantment search. The prefix check is case-sensitive and runs on the
        // raw text, so "ENC:x" or " enc:x" fall through to normal search.
        return consulta != null && consulta.startsWith(PREFIJO);
    }

    /** Extrae el término tras "enc:", recortado y en minúsculas, con alias aplicados. */
    public static String termino(String consulta) {
        // Precondition: the query starts with the prefix. A shorter string makes substring throw.
        String bruto = consulta.substring(PREFIJO.length()).trim().toLowerCase(Locale.ROOT);
        // Spaces become underscores only for the alias lookup. "enc: Toque de Seda" resolves to
        // "silk_touch", but "enc:silk touch" stays "silk touch" and can only match by translated
        // name.
        return ALIAS.getOrDefault(bruto.replace(' ', '_'), bruto);
    }

    /**
     * Comprueba si el item tiene algún encantamiento que coincida con el término normalizado.
     * Compara contra el id del encantamiento (path) y contra su nombre traducido.
     */
    public static boolean coincide(ItemStack stack, String termino) {
        ItemEnchantments encantamientos = EnchantmentHelper.getEnchantmentsForCrafting(stack);
        // Unenchanted items never match, not even for an empty term.
        if (encantamientos.isEmpty()) return false;
        if (termino.isEmpty()) return true; // "enc:" solo -> cualquier item encantado

        for (Holder<Enchantment> enc : encantamientos.keySet()) {
            // A holder without a registry key skips the id check but is still compared by name.
            ResourceLocation id = enc.unwrapKey().map(ResourceKey::location).orElse(null);
            // Testing the full id as well lets "minecraft:fortune" match, not only "fortune".
            if (id != null && (id.getPath().contains(termino) || id.toString().contains(termino))) {
                return true;
            }
            // Nombre traducido del encantamiento al nivel 1 (para que coincida por nombre).
            String nombre = Enchantment.getFullname(enc, 1).getString().toLowerCase(Locale.ROOT);
            if (nombre.contains(termino)) {
                return true;
            }
        }
        return false;
    }
}
