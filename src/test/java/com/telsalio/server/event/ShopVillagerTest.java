/*
 * Drives shop villagers end to end through the example game console, in three groups: linking and
 * unlinking with the linker and the admin command, a linked villager's pinned, unhurt and sleeping
 * behaviour with its client skin and particles, and the Villager tab's saved settings. Every test
 * must call boot first, because spawn, use, shopOf and slotOf all read the console field c.
 * Expected messages are built from the same translation keys the server sends, so they match the
 * console's "[chat NAME] text" and "[bar NAME] text" lines.
 */
package com.telsalio.server.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalio.client.villager.ClientVillagerConfig;
import com.telsalio.client.villager.ShopVillagerRenderer;
import com.telsalio.client.villager.ZzzParticle;
import com.telsalio.common.item.ModItems;
import com.telsalio.common.item.ShopLinkerItem;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.common.villager.VillagerConfig;
import com.telsalio.network.packets.C2SUpdateVillagerConfigPacket;

import example.GameConsole;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Shop villagers (J24-J26) through the example console: linker clicks, /market admin shop link, the Villager tab's payload. */
class ShopVillagerTest {

    /**
     * JUnit hands each test a fresh directory, so worlds and config never carry over between
     * tests.
     */
    @TempDir
    Path dir;

    /**
     * Receives every line the console prints; the J26 test searches it for Bob's refusal after a
     * packet delivery.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private GameConsole c;

    @AfterEach
    void close() {
        // c is still null when a test fails before boot, so the guard skips closing.
        if (c != null) c.close();
    }

    /** Boots; Alex (op, local client) and Bob (plain); shop "central" exists. */
    private void boot() {
        c = new GameConsole(dir, new PrintStream(printed, true, StandardCharsets.UTF_8));
        c.boot();
        c.exec("join Alex op");
        c.exec("join Bob");
        c.exec("tick 20");
        c.exec("Alex: /market admin shop create central Central Store");
    }

    /**
     * For example chat("Alex", "message.telsalio.linked", "central") yields "[chat Alex] "
     * followed by the translated text with "central" filled into its argument.
     */
    private static String chat(String name, String key, Object... args) {
        return "[chat " + name + "] " + Component.translatable(key, args).getString();
    }

    /** {@code spawn villager}; the villager it printed. */
    private Mob spawn() {
        String out = c.exec("spawn villager");
        // The spawn reply ends in the entity id, so the token after the last space is parsed; a
        // reply ending "... 42" gives 42.
        int id = Integer.parseInt(out.substring(out.lastIndexOf(' ') + 1).strip());
        // The live entity is looked up by that id in the overworld and cast to Mob for the tests.
        return (Mob) c.server().overworld().getEntity(id);
    }

    /** {@code use ID [sneak]} a few ticks after the last click (a click within 2 ticks is a repeat). */
    private String use(Mob villager, boolean sneak) {
        // Five ticks keep this click from counting as a repeat, which the handler assumes of any
        // click within 2 ticks of the last one.
        c.exec("tick 5");
        return c.exec("use " + villager.getId() + (sneak ? " sneak" : ""));
    }

    private String shopOf(Mob villager) {
        // The assertions below show an unlinked villager reads as the empty string.
        return ShopLinkHandler.getLinkedShop(villager);
    }

    private int slotOf(Item item) {
        List<ItemStack> items = c.player("Alex").getInventory().items;
        // Only the nine hotbar slots are searched; -1 means the item is not there.
        for (int i = 0; i < 9; i++) if (items.get(i).is(item)) return i;
        return -1;
    }

    // ── J24 ──

    @Test
    void linkerAndCommandLinkAndUnlinkAVillager() {
        boot();
        assertTrue(c.exec("Alex: /market admin shop linker central")
                .contains(chat("Alex", "commands.telsalio.admin.linker_given", "central")));
        // The linker lands in slot 0, so "hold 0" later selects it and "hold 1" an empty hand.
        assertEquals(0, slotOf(ModItems.SHOP_LINKER.get()));
        Mob villager = spawn();

        assertTrue(use(villager, false).contains(chat("Alex", "message.telsalio.linked", "central")));
        assertEquals("central", shopOf(villager));

        // A click with an empty hand opens the linked shop.
        c.exec("hold 1");
        use(villager, false);
        // assertInstanceOf returns the menu already cast, so its shop id is read in the same line.
        assertEquals("central", assertInstanceOf(MarketMenu.class, c.player("Alex").containerMenu).getShopId());
        c.player("Alex").closeContainer();

        c.exec("hold 0");
        // Sneaking with the bound linker unlinks; afterwards the link reads "" and the villager
        // can be hurt again.
        assertTrue(use(villager, true).contains(chat("Alex", "message.telsalio.unlinked", "central")));
        assertEquals("", shopOf(villager));
        assertFalse(villager.isInvulnerable());

        // The command links the villager Alex looks at.
        assertTrue(c.exec("Alex: /market admin shop link central")
                .contains(chat("Alex", "message.telsalio.linked", "central")));
        assertEquals("central", shopOf(villager));

        // Mistakes: an unknown shop, a linker bound to nothing, a player without permission.
        assertTrue(c.exec("Alex: /market admin shop link nope")
                .contains(chat("Alex", "message.telsalio.shop_not_found", "nope")));
        // This second linker comes from a plain give, so it carries no shop and goes to slot 1.
        c.exec("give Alex telsalio:shop_linker");
        c.exec("hold 1");
        // Sneak-clicking unlinks whatever shop the villager has, even with an unbound linker.
        assertTrue(use(villager, true).contains(chat("Alex", "message.telsalio.unlinked", "central")));
        assertTrue(use(villager, false).contains(chat("Alex", "message.telsalio.linker_unassigned")));
        // Level 0 takes away Alex's operator rights, so even the bound linker is refused and the
        // villager stays unlinked.
        c.player("Alex").setPermissionLevel(0);
        c.exec("hold 0");
        assertTrue(use(villager, false).contains(chat("Alex", "message.telsalio.no_permission")));
        assertEquals("", shopOf(villager));
    }

    @Test
    void linkerKeepsItsShopAcrossARestart() {
        boot();
        c.exec("Alex: /market admin shop linker central");
        // The restart reloads the world from disk, so the shop id must survive in the saved item
        // data.
        c.exec("restart");
        ItemStack linker = c.player("Alex").getInventory().items.get(0);
        assertTrue(linker.is(ModItems.SHOP_LINKER.get()));
        assertEquals("central", ShopLinkerItem.getShopId(linker));
        List<Component> tooltip = new ArrayList<>();
        linker.getItem().appendHoverText(linker, Item.TooltipContext.EMPTY, tooltip, TooltipFlag.NORMAL);
        assertEquals(Component.translatable("item.telsalio.shop_linker.shop", "central").getString(),
                tooltip.get(0).getString());
    }

    // ── J25 ──

    @Test
    void linkedVillagerStaysPutUnhurtAndSleepsInItsClosedHours() {
        boot();
        Mob villager = spawn();
        c.exec("Alex: /market admin shop link central");
        // Two ticks let the link apply the shop's name and invulnerability to the villager.
        c.exec("tick 2");
        double x = villager.getX(), z = villager.getZ();
        assertEquals("Central Store", villager.getCustomName().getString());
        assertTrue(villager.isInvulnerable());

        // Moving it 3 blocks east and ticking once must snap it back to the same X and Z.
        villager.moveTo(x + 3, villager.getY(), z, 0f, 0f);
        c.exec("tick 1");
        assertEquals(x, villager.getX(), 1e-9);
        assertEquals(z, villager.getZ(), 1e-9);
        float health = villager.getHealth();
        // c.attack reports false when Bob's hit does nothing.
        assertFalse(c.attack(c.player("Bob"), villager));
        villager.hurt(villager.level().damageSources().generic(), 5f);
        assertEquals(health, villager.getHealth());

        // Sleep schedule on (closed 13000-23000), a bed beside it, night.
        c.deliver(c.player("Alex"), new C2SUpdateVillagerConfigPacket(villager.getId(), "", 0, true, 13000, 23000));
        // The bed goes one block east of the villager so it can reach it.
        BlockPos bed = villager.blockPosition().offset(1, 0, 0);
        c.exec("bed " + bed.getX() + " " + bed.getY() + " " + bed.getZ());
        c.exec("time night");
        c.exec("tick 5");
        assertTrue(villager.isSleeping());
        assertEquals(bed, villager.getSleepingPos().orElseThrow());

        c.exec("hold 1");
        // A sleeping shop villager answers with an action bar message and opens no market.
        assertTrue(use(villager, false).contains("[bar Alex] "
                + Component.translatable("message.telsalio.villager_sleeping").getString()));
        assertFalse(c.player("Alex").containerMenu instanceof MarketMenu);

        c.exec("time day");
        c.exec("tick 5");
        assertFalse(villager.isSleeping());
        use(villager, false);
        assertInstanceOf(MarketMenu.class, c.player("Alex").containerMenu);

        // A link lost in an update while the shop tag survived: an ordinary villager again, free to walk.
        villager.getPersistentData().remove(ShopLinkHandler.TAG_SHOP);
        c.exec("tick 1");
        assertFalse(villager.isInvulnerable());
        assertTrue(villager.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue() > 0);
    }

    /** Alex's client: the registered renderer shows the synced skin; Zzz rise over the sleeping shop villager. */
    @Test
    void clientShowsTheSkinAndZzzOfASleepingShopVillager() {
        boot();
        Villager villager = (Villager) spawn();
        Minecraft mc = Minecraft.getInstance();
        // hostRenderer returns whatever renderer is registered for the villager type, which must
        // be the shop renderer.
        ShopVillagerRenderer renderer = assertInstanceOf(ShopVillagerRenderer.class, mc.hostRenderer(EntityType.VILLAGER));
        ResourceLocation vanilla = renderer.getTextureLocation(villager);
        c.exec("Alex: /market admin shop link central");
        // Mistake: a preset past the last one shows the vanilla skin.
        c.deliver(c.player("Alex"), new C2SUpdateVillagerConfigPacket(villager.getId(), "", 9, true, 13000, 23000));
        c.exec("tick 5");
        assertTrue(ClientVillagerConfig.de(villager.getId()).sleepSchedule());
        assertEquals(vanilla, renderer.getTextureLocation(villager));
        c.deliver(c.player("Alex"), new C2SUpdateVillagerConfigPacket(villager.getId(), "", 2, true, 13000, 23000));
        c.exec("tick 5");
        // Preset 2 maps to the preset_2 texture under the mod's villager presets folder.
        assertEquals(ResourceLocation.parse("telsalio:textures/entity/villager/presets/preset_2.png"),
                renderer.getTextureLocation(villager));

        BlockPos bed = villager.blockPosition().offset(1, 0, 0);
        c.exec("bed " + bed.getX() + " " + bed.getY() + " " + bed.getZ());
        c.exec("time night");
        // Thirty night ticks give the villager time to lie down and emit particles.
        c.exec("tick 30");
        List<Particle> zzz = mc.particleEngine.hostParticles();
        assertFalse(zzz.isEmpty());
        for (Particle p : zzz) {
            assertInstanceOf(ZzzParticle.class, p);
            double[] at = p.hostPosition();
            // Each particle must be within 2 blocks of the villager horizontally and within 1
            // block of a point one block above its feet.
            assertEquals(villager.getX(), at[0], 2.0);
            assertEquals(villager.getZ(), at[2], 2.0);
            assertEquals(villager.getY() + 1.0, at[1], 1.0);
        }
    }

    // ── J26 ──

    @Test
    void villagerTabSavesNameSkinAndHoursAndSyncsThem() {
        boot();
        Mob villager = spawn();
        c.exec("Alex: /market admin shop link central");

        // Mistake: a plain player's packet is refused and nothing changes.
        c.deliver(c.player("Bob"), new C2SUpdateVillagerConfigPacket(villager.getId(), "Nope", 1, false, 0, 0));
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains(chat("Bob", "message.telsalio.no_permission")));
        // leer reads the stored config; tieneNombre staying false shows Bob's name "Nope" never
        // landed.
        assertFalse(VillagerConfig.leer(villager).tieneNombre());

        // Alex, on the shop's Villager tab: name, next skin, opening hours on, Save.
        use(villager, false);
        c.exec("click Villager");
        // Clicking the empty name field focuses it so the typed text goes in.
        c.exec("click Leave empty");
        c.exec("type Bruno2");
        // TAB moves focus out of the name field before the skin arrow is clicked.
        c.exec("key TAB");
        // One click of the arrow moves the skin from preset 0 to 1.
        c.exec("click >");
        // Clicking the "Always open" toggle turns the sleep schedule on, as the assertion on
        // sleepSchedule below confirms.
        c.exec("click Always open");
        assertTrue(c.exec("click Save").contains(chat("Alex", "message.telsalio.villager_config_saved")));
        VillagerConfig saved = VillagerConfig.leer(villager);
        assertEquals("Bruno2", saved.customName);
        assertEquals(1, saved.skinPreset);
        assertTrue(saved.sleepSchedule);
        // The closing time saved is NOCHE_DESDE, since the test never edits the hours.
        assertEquals(VillagerConfig.NOCHE_DESDE, saved.cierraEn);

        // One tick applies the custom name to the entity and sends the new config to tracking
        // clients.
        c.exec("tick 1");
        assertEquals("Bruno2", villager.getCustomName().getString());
        // Alex's client, which tracks the villager, got the new config.
        assertEquals(new ClientVillagerConfig.Ajustes("Bruno2", 1, true, saved.cierraEn, saved.abreEn),
                ClientVillagerConfig.de(villager.getId()));
    }
}
