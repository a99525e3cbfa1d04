// Stand-in for Minecraft 1.21.1's Entity (the host is not served here): id, UUID, position, rotation, name, tags and persistent data.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    protected Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();

    public int tickCount;
    public boolean hasImpulse;
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;

    private Component customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private Pose pose = Pose.STANDING;
    private boolean removed;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    // ── identity ──

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public Level level() { return level; }

    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }

    public MinecraftServer getServer() {
        return level instanceof ServerLevel sl ? sl.getServer() : null;
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() { return getName(); }

    public Component getCustomName() { return customName; }

    public void setCustomName(Component name) { this.customName = name; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    /** Messages to a non-player go nowhere; ServerPlayer prints them. */
    public void sendSystemMessage(Component message) {}

    // ── tags and persistent data ──

    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public boolean removeTag(String tag) { return tags.remove(tag); }

    /** Mod-owned data kept with the entity (saved under "NeoForgeData"). */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ── position and movement ──

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public void moveTo(double x, double y, double z) { setPos(x, y, z); }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }

    public void setDeltaMovement(double dx, double dy, double dz) { setDeltaMovement(new Vec3(dx, dy, dz)); }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public void setYHeadRot(float rot) {}

    public float getEyeHeight() { return pose == Pose.SLEEPING ? 0.2f : type.getEyeHeight(); }

    public double getEyeY() { return y + getEyeHeight(); }

    /** Unit vector the entity looks along (yaw/pitch in degrees). */
    public Vec3 getViewVector(float partialTick) {
        // The partialTick argument is ignored and the current rotation is used, unlike Minecraft,
        // which blends the previous and current rotation by partialTick.
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double c = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * c, -Math.sin(pitch), Math.cos(yaw) * c);
    }

    public Vec3 getLookAngle() { return getViewVector(1.0f); }

    /** Width and height of the entity's box (a sleeping entity is 0.2 x 0.2). */
    public float getBbWidth() { return pose == Pose.SLEEPING ? 0.2f : type.getWidth(); }

    public float getBbHeight() { return pose == Pose.SLEEPING ? 0.2f : type.getHeight(); }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }

    // ── state ──

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) { this.pose = pose; }

    public boolean hasPose(Pose p) { return pose == p; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    public boolean isSpectator() { return false; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    /** Removed entities, and invulnerable ones against anyone but a creative player, take no damage. */
    public boolean isInvulnerableTo(DamageSource source) {
        // Only removal, invulnerability and creative players are checked, unlike Minecraft, which
        // also lets damage types tagged to bypass invulnerability through and blocks fire damage
        // to fire-immune entities and fall damage to fall-immune types.
        return removed || (invulnerable && !source.isCreativePlayer());
    }

    public boolean hurt(DamageSource source, float amount) { return false; }

    public void kill() { discard(); }

    public boolean isAlive() { return !removed; }

    public boolean isRemoved() { return removed; }

    /** Takes the entity out of its level. */
    public void discard() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }

    /** Called once per server tick by the level. */
    public void tick() {
        tickCount++;
        yRotO = yRot;
        xRotO = xRot;
    }

    // ── saving (stand-in: what the host writes to keep entities across a restart) ──

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // The layout differs from Minecraft's entity data, which stores position in a "Pos" list,
        // rotation in a "Rotation" list, the UUID as an int array and movement in "Motion"; the
        // delta movement is not saved here at all.
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putUUID("UUID", uuid);
        // Only the name's plain text is saved, and load reads it back as a literal, unlike
        // Minecraft, which saves the component as JSON and keeps its styling.
        if (customName != null) tag.putString("CustomName", customName.getString());
        tag.putBoolean("CustomNameVisible", customNameVisible);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putString("Pose", pose.name());
        ListTag list = new ListTag();
        for (String t : tags) list.add(StringTag.valueOf(t));
        tag.put("Tags", list);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        return tag;
    }

    public void load(CompoundTag tag) {
        setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        yRot = yRotO = tag.getFloat("YRot");
        xRot = xRotO = tag.getFloat("XRot");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        customName = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
        customNameVisible = tag.getBoolean("CustomNameVisible");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.contains("Pose")) pose = Pose.valueOf(tag.getString("Pose"));
        tags.clear();
        ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        persistentData = tag.contains("NeoForgeData") ? tag.getCompound("NeoForgeData") : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", " + x + ", " + y + ", " + z + "]";
    }
}
