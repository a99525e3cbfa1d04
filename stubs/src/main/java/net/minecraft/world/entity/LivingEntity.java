// Stand-in for Minecraft 1.21.1's LivingEntity (the host is not served here): health, attributes, body/head rotation and sleeping in a bed.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity {
    /** Host hook around damage: returns the damage to apply (0 or less = cancelled); null = damage as given. */
    public interface DamageHook {
        float onDamage(LivingEntity target, DamageSource source, float amount);
    }

    /** Stand-in host hook: the console posts the damage events here (null = none). */
    public static DamageHook damageHook;
    /** Stand-in host hook: called when a living entity dies (the console posts LivingDeathEvent). */
    public static Consumer<LivingEntity> deathHook;

    public float yBodyRot, yBodyRotO;
    public float yHeadRot, yHeadRotO;

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private float health;
    private BlockPos sleepingPos;
    private boolean dead;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        if (DefaultAttributes.hasSupplier(type)) {
            attributes.putAll(DefaultAttributes.getSupplier(type).createInstances());
        }
        health = getMaxHealth();
    }

    // ── attributes and health ──

    /** The entity's value of an attribute, or null when its type does not have it. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.get(attribute); }

    public float getMaxHealth() {
        AttributeInstance a = attributes.get(Attributes.MAX_HEALTH);
        return a == null ? 20f : (float) a.getValue();
    }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0f, Math.min(health, getMaxHealth())); }

    public boolean isDeadOrDying() { return health <= 0f; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0f; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || isDeadOrDying()) return false;
        if (damageHook != null) amount = damageHook.onDamage(this, source, amount);
        if (amount <= 0f) return false;
        setHealth(health - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    @Override
    public void kill() {
        setHealth(0f);
        die(null);
    }

    /** Marks the entity dead and tells the host. */
    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        setPose(Pose.DYING);
        if (deathHook != null) deathHook.accept(this);
    }

    // ── hands (players override with their inventory) ──

    public ItemStack getItemInHand(InteractionHand hand) { return ItemStack.EMPTY; }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    // ── rotation ──

    @Override
    public void setYHeadRot(float rot) { this.yHeadRot = rot; }

    // ── sleeping ──

    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }

    public void setSleepingPos(BlockPos pos) { this.sleepingPos = pos; }

    public void clearSleepingPos() { this.sleepingPos = null; }

    public boolean isSleeping() { return sleepingPos != null; }

    /** Lies down on the bed at pos: takes the bed (OCCUPIED), moves onto it, pose SLEEPING. */
    public void startSleeping(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BedBlock) {
            level.setBlockAndUpdate(pos, state.setValue(BedBlock.OCCUPIED, true));
        }
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setSleepingPos(pos);
        setDeltaMovement(Vec3.ZERO);
        hasImpulse = true;
    }

    /** Gets up: frees the bed, pose STANDING. */
    public void stopSleeping() {
        if (sleepingPos != null) {
            BlockState state = level.getBlockState(sleepingPos);
            if (state.getBlock() instanceof BedBlock) {
                level.setBlockAndUpdate(sleepingPos, state.setValue(BedBlock.OCCUPIED, false));
            }
        }
        setPose(Pose.STANDING);
        clearSleepingPos();
    }

    /** The facing of the bed slept in, or null when not in a bed. */
    public Direction getBedOrientation() {
        if (sleepingPos == null) return null;
        BlockState state = level.getBlockState(sleepingPos);
        return state.getBlock() instanceof BedBlock ? state.getValue(BedBlock.FACING) : null;
    }

    // ── saving ──

    @Override
    public CompoundTag saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        tag.putFloat("Health", health);
        tag.putFloat("BodyRot", yBodyRot);
        tag.putFloat("HeadRot", yHeadRot);
        CompoundTag attrs = new CompoundTag();
        attributes.forEach((h, inst) -> attrs.putDouble(h.value().getDescriptionId(), inst.getBaseValue()));
        tag.put("Attributes", attrs);
        if (sleepingPos != null) tag.putIntArray("SleepingPos", new int[]{sleepingPos.getX(), sleepingPos.getY(), sleepingPos.getZ()});
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        CompoundTag attrs = tag.getCompound("Attributes");
        attributes.forEach((h, inst) -> {
            if (attrs.contains(h.value().getDescriptionId())) inst.setBaseValue(attrs.getDouble(h.value().getDescriptionId()));
        });
        if (tag.contains("Health")) health = tag.getFloat("Health");
        yBodyRot = yBodyRotO = tag.getFloat("BodyRot");
        yHeadRot = yHeadRotO = tag.getFloat("HeadRot");
        int[] p = tag.getIntArray("SleepingPos");
        sleepingPos = p.length == 3 ? new BlockPos(p[0], p[1], p[2]) : null;
    }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }
}
