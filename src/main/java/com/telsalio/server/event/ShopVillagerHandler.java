package com.telsalio.server.event;

import com.telsalio.TelsaLio;
import com.telsalio.common.market.ShopDefinition;
import com.telsalio.common.villager.VillagerConfig;
import com.telsalio.server.market.ShopRegistry;
import com.telsalio.server.villager.ShopVillagerConfigSync;
import com.telsalio.server.villager.ShopVillagerSleep;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Two duties for a villager while it is linked to a shop:
 *
 * <ul>
 *   <li><b>Staying still.</b> Every tick: navigation stopped, horizontal
 *       velocity zeroed, {@code hasImpulse} cleared, movement attribute zeroed
 *       (restored on unlink), persistence locked in and a home anchor kept in
 *       persistent data. A sleeping shop villager is not pulled back to its
 *       anchor — see {@code ShopVillagerSleep}.</li>
 *   <li><b>Identity.</b> Re-applies name, nametag visibility and the
 *       {@code telsalio_shop} tag every tick, with {@code setInvulnerable}
 *       and damage cancellation on top. The custom name is set again only
 *       when it differs from the expected one.</li>
 * </ul>
 */
public class ShopVillagerHandler {

    /**
     * Home anchor — {@code [x, y, z]} doubles stored as raw-bit longs in the
     * entity's persistent data. Legacy keys are migrated forward on read.
     */
    private static final String TAG_ANCLA = "TelsaLioAnchor";
    private static final String[] TAGS_ANCLA_ANTIGUOS = {"OpenMarketAnchor", "TiendaMercadoAncla"};
    /** Ambient indicator interval, game ticks. */
    private static final int INTERVALO_PARTICULAS = 30;
    /** Squared distance from the anchor tolerated before snapping back. */
    private static final double TOLERANCIA_SQ = 4.0E-2d;

    /**
     * Runs server-side only. The sleep tick runs before inmovilizar because its result decides
     * whether the anchor snap is skipped. It also decides whether particles are shown.
     */
    @SubscribeEvent
    public void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide) return;
        if (!(entity instanceof Mob villager)) return;

        // Only mobs that can carry a shop link are handled here.
        if (!ShopLinkHandler.puedeEstarVinculada(villager)) return;

        String shopId = ShopLinkHandler.getLinkedShop(villager);
        // An empty id means no link. limpiarHuerfano acts only when the shop tag is still present,
        // so ordinary villagers pass through untouched.
        if (shopId.isEmpty()) {
            limpiarHuerfano(villager);
            return;
        }

        if (!villager.getTags().contains(ShopLinkHandler.TAG_MARCA)) {
            villager.addTag(ShopLinkHandler.TAG_MARCA);
        }

        VillagerConfig cfg = VillagerConfig.leer(villager);
        // Stays false outside a ServerLevel, so the villager is then treated as awake and snapped
        // to its anchor.
        boolean durmiendo = false;
        if (villager.level() instanceof ServerLevel sl) {
            durmiendo = ShopVillagerSleep.tick(villager, cfg, sl);
        }
        inmovilizar(villager, durmiendo);
        mantenerIdentidad(villager, shopId, cfg);

        // Shown every 30 ticks (tickCount 0, 30, 60, …) and never while asleep.
        if (!durmiendo && villager.tickCount % INTERVALO_PARTICULAS == 0
            && villager.level() instanceof ServerLevel sl) {
            marcar(sl, villager);
        }
    }

    /**
     * Runs at HIGHEST priority so later listeners already see the damage cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (esTiendaVinculada(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Second layer: damage that still reaches the Pre stage is cut to zero.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onDamagePre(LivingDamageEvent.Pre event) {
        if (esTiendaVinculada(event.getEntity())) event.getContainer().setNewDamage(0f);
    }

    /**
     * Cancels player attacks on a linked shop mob, so the hit itself does not land.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onAttackEntity(AttackEntityEvent event) {
        if (esTiendaVinculada(event.getTarget())) event.setCanceled(true);
    }

    /**
     * Heals a shop villager whose tag survived but whose link did not (Forge
     * stored it under {@code ForgeData}, which NeoForge does not read). The
     * villager goes back to being an ordinary one. An intact link is never
     * touched.
     */
    private static void limpiarHuerfano(Mob mob) {
        if (!mob.getTags().contains(ShopLinkHandler.TAG_MARCA)) return;

        liberar(mob);
        TelsaLio.LOGGER.warn(
            "LK Shop&Market: villager {} at {} was a linked shop but its link did not "
            + "survive the update to 1.21.1 (Forge stored it under ForgeData, NeoForge "
            + "reads NeoForgeData). It is now an ordinary villager again. Re-link it "
            + "with /market admin shop link <shop>, or remove it.",
            mob.getUUID(), mob.blockPosition());
    }

    private static boolean esTiendaVinculada(Entity entity) {
        // Null and client-side entities count as not linked.
        if (entity == null || entity.level().isClientSide) return false;
        if (!(entity instanceof Mob mob)) return false;
        if (!ShopLinkHandler.puedeEstarVinculada(mob)) return false;
        return !ShopLinkHandler.getLinkedShop(mob).isEmpty();
    }

    /**
     * The vendor stands still. Movement is frozen through:
     *
     * <ul>
     *   <li>the navigation, each tick;</li>
     *   <li>the horizontal velocity;</li>
     *   <li>the {@code hasImpulse} flag;</li>
     *   <li>the movement attribute (zeroed here, restored on unlink);</li>
     *   <li>the home anchor, which the villager is moved back to when it
     *       strays further than the tolerance while awake.</li>
     * </ul>
     *
     * AI stays untouched.
     */
    private static void inmovilizar(Mob mob, boolean durmiendo) {
        // Stops an active navigation.
        mob.getNavigation().stop();

        Vec3 v = mob.getDeltaMovement();
        // Zeroing only happens when there is horizontal motion, and upward y motion is dropped as
        // well.
        if (v.x != 0.0 || v.z != 0.0) {
            // y keeps only downward motion so gravity still applies.
            mob.setDeltaMovement(0.0, Math.min(0.0, v.y), 0.0);
        }
        mob.hasImpulse = false;

        AttributeInstance move = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        // Written only when not already zero. liberar puts back the type's default, not any
        // earlier value.
        if (move != null && move.getBaseValue() != 0.0) {
            move.setBaseValue(0.0);
        }

        // Keeps the linked mob from despawning.
        mob.setPersistenceRequired();

        CompoundTag data = mob.getPersistentData();
        // The first legacy key in array order wins. Every legacy key is then removed, so migration
        // happens once.
        if (!data.contains(TAG_ANCLA)) {
            // An anchor left behind by a previous version keeps working: read it
            // and move it forward to the current key.
            String heredada = null;
            for (String antigua : TAGS_ANCLA_ANTIGUOS) {
                if (data.contains(antigua)) {
                    heredada = antigua;
                    break;
                }
            }
            // With no anchor at all, the current position becomes the anchor and no snap happens
            // this tick.
            if (heredada == null) {
                guardarAncla(mob);
                return;
            }
            data.putLongArray(TAG_ANCLA, data.getLongArray(heredada));
            for (String antigua : TAGS_ANCLA_ANTIGUOS) data.remove(antigua);
        }

        // An unreadable anchor is replaced with the current position.
        double[] ancla = leerAncla(data.getLongArray(TAG_ANCLA));
        // A wrong-length array also takes this path. The position is re-anchored with no snap this
        // tick.
        if (ancla == null) {
            guardarAncla(mob);
            return;
        }

        if (durmiendo) return; // a sleeping villager is not pulled back to its anchor

        // The tolerance is 0.04 squared, so the mob snaps back once it is more than 0.2 blocks
        // from the anchor. Velocity is cleared so the snap is not undone next tick.
        if (mob.distanceToSqr(ancla[0], ancla[1], ancla[2]) > TOLERANCIA_SQ) {
            mob.moveTo(ancla[0], ancla[1], ancla[2], mob.getYRot(), mob.getXRot());
            mob.setDeltaMovement(Vec3.ZERO);
        }
    }

    private static void mantenerIdentidad(Mob mob, String shopId, VillagerConfig cfg) {
        if (!mob.isInvulnerable()) mob.setInvulnerable(true);

        String texto;
        if (cfg.tieneNombre()) {
            // When the config has no name, the name comes from the shop registry instead.
            texto = cfg.customName; // the villager's own name takes precedence over the shop's
        } else {
            MinecraftServer server = mob.getServer();
            // Without a server or a resolvable shop, the current name and its visibility are left
            // as they are.
            if (server == null) return;
            ShopDefinition tienda = ShopRegistry.resolve(server, shopId);
            if (tienda == null) return;
            texto = tienda.displayName;
        }

        MutableComponent esperado = Component.literal(texto);
        // The name is set only when it differs, so an unchanged name is not rewritten every tick.
        if (!esperado.equals(mob.getCustomName())) mob.setCustomName(esperado);
        if (!mob.isCustomNameVisible()) mob.setCustomNameVisible(true);
    }

    private static void marcar(ServerLevel sl, Mob mob) {
        sl.sendParticles(ParticleTypes.HAPPY_VILLAGER,
            mob.getX(), mob.getEyeY() + 0.7, mob.getZ(),
            3, 0.25, 0.1, 0.25, 0.0);
    }

    private static void guardarAncla(Mob mob) {
        // Raw bits make doubles round-trip exactly. For example, x = 12.5 reads back as 12.5, with
        // no rounding.
        mob.getPersistentData().putLongArray(TAG_ANCLA, new long[]{
            Double.doubleToRawLongBits(mob.getX()),
            Double.doubleToRawLongBits(mob.getY()),
            Double.doubleToRawLongBits(mob.getZ())
        });
    }

    /**
     * The entity's home anchor, or {@code null} when it has none.
     */
    public static double[] anclaActual(Entity entidad) {
        CompoundTag data = entidad.getPersistentData();
        if (!data.contains(TAG_ANCLA)) return null;
        return leerAncla(data.getLongArray(TAG_ANCLA));
    }

    /**
     * Decodes the three anchor coordinates, or {@code null} when the array
     * does not hold exactly three values.
     */
    private static double[] leerAncla(long[] raw) {
        // The array must hold exactly x, y, z. Anything else yields null.
        if (raw == null || raw.length != 3) return null;
        double x = Double.longBitsToDouble(raw[0]);
        double y = Double.longBitsToDouble(raw[1]);
        double z = Double.longBitsToDouble(raw[2]);
        return new double[]{x, y, z};
    }

    /**
     * Sets up a freshly linked shop villager: anchor, tag, invulnerability
     * and, when given, its display name.
     */
    public static void preparar(Entity entity, String displayName) {
        if (!(entity instanceof Mob mob)) return;
        // The anchor is the mob's current position, so the mob should already stand where it will
        // trade.
        guardarAncla(mob);
        mob.addTag(ShopLinkHandler.TAG_MARCA);
        mob.setInvulnerable(true);
        if (displayName != null && !displayName.isBlank()) {
            mob.setCustomName(Component.literal(displayName));
            mob.setCustomNameVisible(true);
        }
    }

    /**
     * Undoes everything the shop link applied to the entity.
     */
    public static void liberar(Entity entity) {
        // This clears the anchor, config, bed and sleep state before the reset is broadcast. Tag
        // and invulnerability go after.
        entity.getPersistentData().remove(TAG_ANCLA);
        VillagerConfig.borrar(entity);
        ShopVillagerSleep.olvidarCama(entity);
        if (entity instanceof Mob mob) {
            // Wakes the villager up if it was sleeping.
            ShopVillagerSleep.despertar(mob);
        }
        ShopVillagerConfigSync.difundirReinicio(entity);
        entity.removeTag(ShopLinkHandler.TAG_MARCA);
        entity.setInvulnerable(false);

        if (entity instanceof Mob mob) {
            AttributeInstance move = mob.getAttribute(Attributes.MOVEMENT_SPEED);
            // The speed is restored to the entity type's default, not to a value saved at link
            // time.
            if (move != null) move.setBaseValue(velocidadBaseDe(mob));
            mob.setCustomName(null);
            mob.setCustomNameVisible(false);
        }
    }

    /**
     * The movement speed the entity type declares by default, falling back to
     * the attribute's registered default when the type has no supplier or the
     * supplier lacks the attribute.
     */
    @SuppressWarnings("unchecked")
    private static double velocidadBaseDe(Mob mob) {
        EntityType<?> type = mob.getType();
        if (DefaultAttributes.hasSupplier(type)) {
            // hasSupplier only holds for living entity types, so this cast matches the check above
            // it.
            EntityType<? extends LivingEntity> vivo = (EntityType<? extends LivingEntity>) type;
            AttributeSupplier porDefecto = DefaultAttributes.getSupplier(vivo);
            // Not every supplier declares movement speed.
            if (porDefecto.hasAttribute(Attributes.MOVEMENT_SPEED)) {
                return porDefecto.getBaseValue(Attributes.MOVEMENT_SPEED);
            }
        }
        // Used when the type has no supplier, or its supplier does not declare movement speed.
        return Attributes.MOVEMENT_SPEED.value().getDefaultValue();
    }
}
