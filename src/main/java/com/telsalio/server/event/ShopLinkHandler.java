package com.telsalio.server.event;

import com.telsalio.common.item.ModItems;
import com.telsalio.common.item.ShopLinkerItem;
import com.telsalio.server.market.ShopOpener;
import com.telsalio.server.villager.ShopVillagerSleep;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Handles clicks on entities: linking and unlinking with the linker item, and opening the shop of
 * a linked entity.
 */
public class ShopLinkHandler {

    /**
     * Key in the entity's persistent NBT that holds the linked shop id.
     */
    public static final String TAG_SHOP = "TelsaLioShopId";

    /** Nombres previos de la etiqueta, leídos una sola vez y migrados al actual. */
    private static final String[] TAGS_SHOP_ANTIGUOS = {
            "OpenMarketShopId",
            "TiendaMercadoId",
    };

    /**
     * Entity tag (from getTags) that marks an entity as a possible shop, independent of whether a
     * shop id is stored.
     */
    public static final String TAG_MARCA = "telsalio_shop";

    /**
     * ¿Puede esta entidad estar vinculada a una tienda?
     *
     * <p>Sí si lleva la etiqueta de marca o es invulnerable.</p>
     */
    public static boolean puedeEstarVinculada(net.minecraft.world.entity.Entity entidad) {
        // Invulnerable entities also pass, so this is only a filter. A real link still needs a
        // non-empty getLinkedShop.
        return entidad.getTags().contains(TAG_MARCA) || entidad.isInvulnerable();
    }

    /** Última interacción por jugador: [entityId, tick]. */
    private static final java.util.Map<java.util.UUID, long[]> ULTIMA_INTERACCION =
            new java.util.HashMap<>();

    /**
     * Descarta una interacción repetida con la misma entidad dentro de los 2 ticks
     * siguientes a la anterior.
     */
    private static boolean repetido(ServerPlayer jugador, net.minecraft.world.entity.Entity entidad) {
        MinecraftServer servidor = jugador.getServer();
        // Without a server there is no tick count, so nothing is treated as a repeat.
        if (servidor == null) return false;

        long ahora = servidor.getTickCount();
        long[] previo = ULTIMA_INTERACCION.get(jugador.getUUID());
        // The window is 0 to 2 ticks inclusive. If the previous click was at tick 100, clicks at
        // 101 or 102 are repeats and a click at 103 is accepted. A negative difference is never a
        // repeat.
        if (previo != null && previo[0] == entidad.getId() && ahora - previo[1] >= 0 && ahora - previo[1] <= 2) {
            // A repeat does not refresh the stored tick, so the window is measured from the last
            // accepted click.
            return true;
        }
        // Clicking a different entity replaces the record, so only the most recent entity is
        // tracked per player.
        ULTIMA_INTERACCION.put(jugador.getUUID(), new long[]{entidad.getId(), ahora});
        return false;
    }

    /** Al desconectarse el jugador, no debe cazarle ninguna interacción de su sesión anterior. */
    public static void olvidar(java.util.UUID jugador) {
        ULTIMA_INTERACCION.remove(jugador);
    }

    /** Limpia el estado por-server al parar el servidor. */
    public static void resetServerState() {
        ULTIMA_INTERACCION.clear();
    }

    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Solo procesar mano principal para evitar doble ejecución
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        Level level = event.getLevel();
        if (level.isClientSide) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        Entity target = event.getTarget();
        ItemStack held = vinculadorEnMano(player);

        // The event is consumed before the repeat and permission checks, so the entity's own
        // interaction never runs while a linker is held, even if the click is denied.
        if (!held.isEmpty()) {
            consume(event);
            if (repetido(player, target)) return;
            // Linking requires permission level 2.
            if (!player.hasPermissions(2)) {
                player.sendSystemMessage(Component.translatable("message.telsalio.no_permission"));
                return;
            }
            handleLinking(player, target, held);
            return;
        }

        // Jugador sin vinculador: si la entidad tiene tienda asignada, abrirla
        if (!puedeEstarVinculada(target)) return;
        String shopId = getLinkedShop(target);
        if (!shopId.isEmpty()) {
            // Unlinked entities are not consumed and keep their normal interaction.
            consume(event);
            if (repetido(player, target)) return;
            // Con el villager de tienda dormido, la tienda está cerrada.
            if (target instanceof Mob dormilon && ShopVillagerSleep.estaCerrada(dormilon)) {
                player.displayClientMessage(Component.translatable("message.telsalio.villager_sleeping"), true);
                return;
            }
            ShopOpener.openShop(player, shopId, target);
        }
    }

    /**
     * The main hand wins. A linker in the off hand still counts even though only main-hand events
     * get here.
     */
    private static ItemStack vinculadorEnMano(ServerPlayer player) {
        ItemStack principal = player.getMainHandItem();
        if (principal.is(ModItems.SHOP_LINKER.get())) return principal;
        ItemStack secundaria = player.getOffhandItem();
        if (secundaria.is(ModItems.SHOP_LINKER.get())) return secundaria;
        return ItemStack.EMPTY;
    }

    private void handleLinking(ServerPlayer player, Entity target, ItemStack linker) {
        net.minecraft.nbt.CompoundTag data = target.getPersistentData();

        if (player.isShiftKeyDown()) {
            // Shift+action → desvincular
            String previous = getLinkedShop(target);
            if (!previous.isEmpty()) {
                data.remove(TAG_SHOP);
                ShopVillagerHandler.liberar(target);
                player.sendSystemMessage(Component.translatable("message.telsalio.unlinked", previous));
                com.telsalio.server.audit.AuditLog.adminAction(player.getGameProfile().getName(), "ENTITY_UNLINK",
                        "entity=" + target.getUUID() + " | shop=" + previous);
            } else {
                player.sendSystemMessage(Component.translatable("message.telsalio.not_linked"));
            }
        } else {
            // Acción normal → vincular
            String shopId = ShopLinkerItem.getShopId(linker);
            if (shopId.isEmpty()) {
                player.sendSystemMessage(Component.translatable("message.telsalio.linker_unassigned"));
                return;
            }
            MinecraftServer server = player.getServer();
            // A missing server is treated the same as an unknown shop.
            com.telsalio.common.market.ShopDefinition tienda =
                    server == null ? null : com.telsalio.server.market.ShopRegistry.resolve(server, shopId);
            if (tienda == null) {
                player.sendSystemMessage(Component.translatable("message.telsalio.shop_not_found", shopId));
                return;
            }
            // The tag is written before preparing and syncing, so VillagerConfig and the broadcast
            // see a linked entity.
            data.putString(TAG_SHOP, shopId);
            // Prepara la entidad como villager de tienda y difunde su configuración.
            ShopVillagerHandler.preparar(target, tienda.displayName);
            com.telsalio.server.villager.ShopVillagerConfigSync.difundir(
                    target, com.telsalio.common.villager.VillagerConfig.leer(target));
            player.sendSystemMessage(Component.translatable("message.telsalio.linked", shopId));
            com.telsalio.server.audit.AuditLog.adminAction(player.getGameProfile().getName(), "ENTITY_LINK",
                    "entity=" + target.getUUID() + " | shop=" + shopId);
        }
    }

    public static String getLinkedShop(Entity entity) {
        net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
        // The current tag wins. Legacy tags are ignored while it is present.
        if (data.contains(TAG_SHOP)) return data.getString(TAG_SHOP);

        // Villagers vinculados con un nombre anterior de la etiqueta. La migración es
        // perezosa: se reescriben solos, sin que el admin tenga que pasar por ellos a mano.
        for (String antiguo : TAGS_SHOP_ANTIGUOS) {
            if (!data.contains(antiguo)) continue;
            // The first legacy name in array order supplies the value. All legacy names are then
            // removed, so this getter rewrites the entity's NBT.
            String heredado = data.getString(antiguo);
            data.putString(TAG_SHOP, heredado);
            for (String limpiar : TAGS_SHOP_ANTIGUOS) data.remove(limpiar);
            return heredado;
        }
        // An empty string means the entity is not linked. Callers test isEmpty rather than null.
        return "";
    }

    private void consume(PlayerInteractEvent.EntityInteract event) {
        // Marks the click as handled with CONSUME so no other interaction runs for it and, as on the
        // client, the arm does not swing.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
    }
}
