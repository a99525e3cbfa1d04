package com.telsalio.server.market;

import com.telsalio.common.market.ShopDefinition;
import com.telsalio.server.data.DatapackShops;
import com.telsalio.server.data.ShopData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fachada de resolución de tiendas. Enruta por el id a:
 * <ul>
 *   <li>tiendas creadas en tiempo de juego ({@link ShopData}) — editables;</li>
 *   <li>tiendas de datapack ({@link DatapackShops}) — de sólo lectura.</li>
 * </ul>
 * Ante un id presente en ambas fuentes manda la del MUNDO.
 */
public final class ShopRegistry {

    private ShopRegistry() {}

    /**
     * A null server gives null; a world shop with this id hides the datapack shop with the same
     * id.
     */
    public static ShopDefinition resolve(MinecraftServer server, String id) {
        if (server == null) return null;
        ShopDefinition mundo = ShopData.get(server).getShop(id);
        if (mundo != null) return mundo;
        return DatapackShops.get(id);
    }

    public static boolean exists(MinecraftServer server, String id) {
        return resolve(server, id) != null;
    }

    /**
     * Todas las tiendas: las del mundo y las de datapack cuyo id no esté ya
     * ocupado por una del mundo.
     */
    public static List<ShopDefinition> all(MinecraftServer server) {
        ShopData data = ShopData.get(server);
        // A new list is built, so adding datapack shops does not modify ShopData's collection;
        // world shops come first.
        List<ShopDefinition> resultado = new ArrayList<>(data.allShops());
        for (ShopDefinition shop : DatapackShops.all()) {
            // La del mundo pisa a la del pack.
            if (data.getShop(shop.id) == null) resultado.add(shop);
        }
        return resultado;
    }

    /**
     * ¿Es esta tienda de sólo lectura? Las tiendas de datapack no se pueden
     * alterar desde la partida.
     */
    public static boolean esSoloLectura(ShopDefinition shop) {
        return shop != null && shop.esDatapack;
    }

    /**
     * Guarda de los comandos: rechaza la mutación de una tienda de datapack con
     * un mensaje que indica el archivo donde editarla.
     *
     * @return {@code true} si se ha rechazado (el llamador debe salir)
     */
    public static boolean rechazarSiSoloLectura(CommandSourceStack source, ShopDefinition shop) {
        if (!esSoloLectura(shop)) return false;
        source.sendFailure(Component.translatable(
                "message.telsalio.datapack_shop_readonly_cmd",
                shop.id, "data/<namespace>/telsalio/shops/" + shop.id + ".json"));
        return true;
    }

    /** ¿Puede este jugador abrir la tienda pedida? */
    public static boolean puedeAbrir(ServerPlayer player, ShopDefinition shop) {
        if (shop == null) return false;
        // A level of 0 or below opens the shop to everyone; for example, level 2 requires a player
        // permission level of at least 2.
        return shop.nivelPermiso <= 0 || player.hasPermissions(shop.nivelPermiso);
    }
}
