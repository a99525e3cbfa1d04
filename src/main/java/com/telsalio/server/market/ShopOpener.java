package com.telsalio.server.market;

import com.telsalio.common.market.ShopDefinition;
import com.telsalio.common.menu.MarketMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;

/**
 * Apertura unificada de las ventanas del mercado: la principal y la de una
 * tienda del servidor.
 */
public final class ShopOpener {

    private ShopOpener() {}

    /** La ventana principal del mercado. */
    public static void openMain(ServerPlayer player) {
        // An empty id with a null shop means the main window; admin stays false, so the order list
        // is sent instead of a catalog.
        open(player, "", Component.translatable("gui.telsalio.title.market"), null, null);
    }

    /**
     * La tienda del servidor con ese id. {@code false} si no existe o el
     * jugador no tiene permiso (ver {@link ShopRegistry#resolve}).
     */
    public static boolean openShop(ServerPlayer player, String shopId) {
        return openShop(player, shopId, null);
    }

    /**
     * {@link #openShop(ServerPlayer, String)} con un ancla: la entidad a la
     * que queda ligado el menú abierto, o {@code null}.
     */
    public static boolean openShop(ServerPlayer player, String shopId, net.minecraft.world.entity.Entity ancla) {
        // Failures are reported to the player by message; the return value only says whether the
        // menu was opened.
        MinecraftServer server = player.getServer();
        if (server == null) return false;
        ShopDefinition shop = ShopRegistry.resolve(server, shopId);
        if (shop == null) {
            player.sendSystemMessage(Component.translatable("message.telsalio.shop_not_found", shopId));
            return false;
        }
        if (!ShopRegistry.puedeAbrir(player, shop)) {
            player.sendSystemMessage(Component.translatable("message.telsalio.no_permission"));
            return false;
        }
        open(player, shop.id, Component.literal(shop.displayName), shop, ancla);
        return true;
    }

    private static void open(ServerPlayer player, String shopId, Component title, ShopDefinition shop,
                             net.minecraft.world.entity.Entity ancla) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        // Here "admin" only means that the window belongs to a server shop.
        boolean admin = shop != null;
        // El UUID del ancla se pasa al menú del servidor.
        java.util.UUID anclaId = ancla == null ? null : ancla.getUUID();
        MenuProvider provider = new SimpleMenuProvider(
                (windowId, inventory, p) -> new MarketMenu(windowId, inventory, shopId, admin, anclaId),
                title);
        // The rules are sent before the menu opens, so the client has them when the screen is
        // built.
        MarketManager.sendRules(player);
        player.openMenu(provider, buf -> {
            // The client has to read these fields in the same order: id with at most 64
            // characters, boolean, then varint.
            buf.writeUtf(shopId, 64);
            buf.writeBoolean(admin);
            // Id de entidad del ancla desplazado en uno: 0 significa sin ancla.
            buf.writeVarInt((ancla == null ? -1 : ancla.getId()) + 1);
        });
        MarketManager.marcarEstadoSucio(player.getUUID());

        MarketManager.sendWallet(player);
        MarketManager.sendStats(player);
        if (admin) {
            ServerShopManager.sendCatalog(player, shop);
        } else {
            MarketManager.broadcastOrdersTo(player);
        }
        MarketManager.sendReputation(player);
    }
}
