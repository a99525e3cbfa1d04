package com.telsalio.network.packets;

import com.telsalio.common.market.OrigenBuzon;
import com.telsalio.common.market.ServerShopEntry;
import com.telsalio.common.market.ShopDefinition;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.network.PacketGuards;
import com.telsalio.network.PacketRateLimiter;
import com.telsalio.network.TransactionNonceTracker;
import com.telsalio.server.audit.AuditLog;
import com.telsalio.server.market.EntregaSegura;
import com.telsalio.server.market.ServerShopManager;
import com.telsalio.server.market.ShopRegistry;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Edición del catálogo de las server shops desde el editor de operadores.
 *
 * Seguridad: el gating se hace en el servidor. Para operar se exige ser admin
 * (nivel de operador) y tener abierto un MarketMenu con shopId. El item de la
 * ranura de entrada se devuelve siempre por la entrega segura.
 *
 * @param nonce identificador de la intención, para descartar envíos repetidos.
 */
public record ServerShopEditPacket(
        Accion accion,
        long entryId,
        long precioCompra,
        long precioVenta,
        int stock,
        long nonce
) implements CustomPacketPayload {

    /**
     * Nivel mínimo para editar el catálogo.
     */
    private static final int NIVEL_ADMIN = 2;

    /**
     * Ordinals travel as one byte, so reordering or inserting constants changes what existing
     * encodings mean.
     */
    public enum Accion {AÑADIR, EDITAR, ELIMINAR, SOLTAR}

    /**
     * Cached once so decode does not allocate a new array per packet.
     */
    private static final Accion[] VALORES = Accion.values();

    public static final CustomPacketPayload.Type<ServerShopEditPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("telsalio", "server_shop_edit"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ServerShopEditPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> encode(buf, p),
            buf -> decode(buf));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, ServerShopEditPacket p) {
        buf.writeByte(p.accion().ordinal());
        buf.writeVarLong(p.entryId());
        buf.writeLong(p.precioCompra());
        buf.writeLong(p.precioVenta());
        buf.writeVarInt(p.stock() + 1); // -1 (infinito) queda codificado como 0
        buf.writeVarLong(p.nonce());
    }

    private static ServerShopEditPacket decode(RegistryFriendlyByteBuf buf) {
        int ordinal = buf.readByte();
        // An unknown ordinal decodes as EDITAR instead of failing the whole packet.
        Accion accion = ordinal >= 0 && ordinal < VALORES.length ? VALORES[ordinal] : Accion.EDITAR;
        return new ServerShopEditPacket(
                accion,
                buf.readVarLong(),
                buf.readLong(),
                buf.readLong(),
                buf.readVarInt() - 1,
                buf.readVarLong());
    }

    /**
     * Order: rate limit, operator level, server, open menu, guard, shop, read-only check, then
     * nonce. Packets rejected by a gate do not use up their nonce; one that fails price validation
     * does.
     */
    public static void handle(ServerShopEditPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;

        // Rate limit antes de cualquier trabajo.
        if (!PacketRateLimiter.allowAction(player)) return;

        // 1) Nivel de operador: el gate real es el permiso.
        if (!player.hasPermissions(NIVEL_ADMIN)) {
            AuditLog.adminAction(
                    player.getGameProfile().getName(),
                    "EDIT_DENIED",
                    "intento de editar el catalogo sin permiso");
            player.sendSystemMessage(Component.translatable("message.telsalio.no_permission"));
            return;
        }

        MinecraftServer server = player.getServer();
        if (server == null) return;

        // 2) Server shop abierta. El shopId sale del propio menú abierto en el
        //    servidor, no de algo que el payload afirme.
        if (!(player.containerMenu instanceof MarketMenu menu)) return;
        if (!PacketGuards.puedeOperar(player, "ServerShopEditPacket")) return;
        // The shop comes from the server-side menu, so a client cannot target another shop.
        String shopId = menu.getShopId();
        if (shopId == null || shopId.isEmpty()) return;

        ShopDefinition tienda = ShopRegistry.resolve(server, shopId);
        if (tienda == null) return;
        // Datapack shops are read-only; the player is told which one.
        if (tienda.esDatapack) {
            player.sendSystemMessage(Component.translatable("message.telsalio.datapack_shop_readonly", tienda.id));
            return;
        }

        // Dedupe por nonce: una edición repetida se ignora por completo.
        if (!TransactionNonceTracker.tryAcquire(player.getUUID(), packet.nonce())) return;

        // Only actions returning true trigger catalogoCambiado. SOLTAR never changes the
        // catalogue.
        boolean cambio = switch (packet.accion()) {
            case AÑADIR -> añadir(player, menu, tienda, packet);
            case EDITAR -> editar(player, tienda, packet);
            case ELIMINAR -> eliminar(player, tienda, packet.entryId());
            case SOLTAR -> {
                devolverRanura(player, menu);
                yield false;
            }
        };
        if (cambio) {
            ServerShopManager.catalogoCambiado(server, tienda);
        }
    }

    /** Registra el item de la ranura como entrada con esos precios y luego lo devuelve al jugador. */
    private static boolean añadir(
            ServerPlayer player,
            MarketMenu menu,
            ShopDefinition tienda,
            ServerShopEditPacket packet) {
        // Requires a non-empty input slot and valid prices before the entry is created; on success
        // the slot item is handed back.
        ItemStack enRanura = menu.getInputItem();
        if (enRanura.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.telsalio.no_item"));
            return false;
        }
        if (!preciosValidos(player, packet)) {
            return false;
        }

        ServerShopEntry nueva = tienda.añadir(enRanura, packet.precioCompra(), packet.precioVenta(),
                normalizarStock(packet.stock()));
        AuditLog.adminAction(
                player.getGameProfile().getName(),
                "EDITOR_ADD",
                "shop=" + tienda.id
                        + " | entry=" + nueva.id
                        + " | item=" + enRanura.getHoverName().getString()
                        + " | buy=" + packet.precioCompra()
                        + " | sell=" + packet.precioVenta());
        // Se devuelve el item por la entrega segura y la ranura queda vacía
        // para el siguiente.
        devolverRanura(player, menu);
        return true;
    }

    /**
     * Entrega el item de la ranura de entrada por la entrega segura y deja la
     * ranura vacía.
     */
    private static void devolverRanura(ServerPlayer player, MarketMenu menu) {
        ItemStack enRanura = menu.getInputItem();
        if (enRanura.isEmpty()) return;

        // Copy first, then clear the slot, so the delivered stack is a separate instance from the
        // one in the slot.
        ItemStack copia = enRanura.copy();
        menu.clearInput();
        EntregaSegura.entregar(player, copia, OrigenBuzon.REEMBOLSO);
    }

    private static boolean editar(
            ServerPlayer player,
            ShopDefinition tienda,
            ServerShopEditPacket packet) {
        // An unknown entryId returns false with no message and no audit entry.
        int pos = tienda.indiceDe(packet.entryId());
        if (pos < 0) return false;
        if (!preciosValidos(player, packet)) {
            return false;
        }

        // The entry is replaced at the same position, and the audit keeps the old values next to
        // the new ones.
        ServerShopEntry anterior = tienda.catalogo.get(pos);
        tienda.catalogo.set(pos, anterior.conPrecios(packet.precioCompra(), packet.precioVenta(),
                normalizarStock(packet.stock())));
        AuditLog.adminAction(
                player.getGameProfile().getName(),
                "EDITOR_EDIT",
                "shop=" + tienda.id
                        + " | entry=" + packet.entryId()
                        + " | buy=" + anterior.precioCompra + "->" + packet.precioCompra()
                        + " | sell=" + anterior.precioVenta + "->" + packet.precioVenta()
                        + " | stock=" + anterior.stock + "->" + normalizarStock(packet.stock()));
        return true;
    }

    private static boolean eliminar(ServerPlayer player, ShopDefinition tienda, long entryId) {
        int pos = tienda.indiceDe(entryId);
        if (pos < 0) return false;
        // Removed by index found just above; the item name is read from the removed entry for the
        // audit.
        ServerShopEntry quitado = tienda.catalogo.remove(pos);
        AuditLog.adminAction(
                player.getGameProfile().getName(),
                "EDITOR_DELETE",
                "shop=" + tienda.id
                        + " | entry=" + entryId
                        + " | item=" + quitado.item.getHoverName().getString());
        return true;
    }

    /**
     * Valida los precios del paquete contra abusos del cliente. El editor
     * gateado por permisos sigue siendo un input de un cliente modificado.
     */
    private static boolean preciosValidos(ServerPlayer player, ServerShopEditPacket packet) {
        // Each price must lie in 0..1,000,000,000. Out-of-range values are audited as a rejected
        // packet.
        if (packet.precioCompra() < 0 || packet.precioVenta() < 0
                || packet.precioCompra() > ServerShopEntry.PRECIO_MAX
                || packet.precioVenta() > ServerShopEntry.PRECIO_MAX) {
            AuditLog.rejectedPacket(
                    player.getGameProfile().getName(),
                    player.getUUID(),
                    "AdminShopEdit",
                    "precios fuera de rango: compra=" + packet.precioCompra()
                            + " venta=" + packet.precioVenta());
            player.sendSystemMessage(Component.translatable("message.telsalio.invalid_price"));
            return false;
        }
        // At least one price must be positive, e.g. compra 0 and venta 0 is refused.
        if (packet.precioCompra() <= 0 && packet.precioVenta() <= 0) {
            player.sendSystemMessage(Component.translatable("message.telsalio.editor_price_required"));
            return false;
        }
        // With a buy price set, the sell price may not exceed it, e.g. compra 100, venta 150 is
        // refused. With compra 0, any valid venta passes.
        if (packet.precioCompra() > 0 && packet.precioVenta() > packet.precioCompra()) {
            player.sendSystemMessage(Component.translatable(
                    "message.telsalio.editor_margin_inverted",
                    packet.precioVenta(), packet.precioCompra()));
            AuditLog.adminAction(
                    player.getGameProfile().getName(),
                    "MARGIN_REJECTED",
                    "compra=" + packet.precioCompra() + " | sell=" + packet.precioVenta());
            return false;
        }
        return true;
    }

    /**
     * Acota el stock finito al rango legal; -1 es infinito.
     */
    private static int normalizarStock(int stock) {
        // Any negative becomes -1 (infinite); finite stock is capped, e.g. 2,000,000 becomes
        // 1,000,000.
        if (stock < 0) return ServerShopEntry.STOCK_INFINITO;
        return Math.min(stock, 1_000_000);
    }
}
